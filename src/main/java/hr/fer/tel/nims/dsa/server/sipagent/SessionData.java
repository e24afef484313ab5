/*
 * Holds per-call state for one SIP session: the local and remote addresses, the Call-ID, the
 * latest transaction and dialog, and the final service profile as a parsed XML document.
 * Everything is set through plain accessors except the profile, which arrives as XML text and is
 * parsed by setFinalProfile. The numeric state and previousState are independent fields: setState
 * does not record the old value, so a caller that wants the history must call setPreviousState
 * first.
 */
package hr.fer.tel.nims.dsa.server.sipagent;

import hr.fer.tel.nims.dsa.server.profilehandling.ProfileManager;

import java.io.IOException;

import javax.sip.Dialog;
import javax.sip.Transaction;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/** Class SessionData represents a set of data associated with one live call. */
public class SessionData {

    private Address localAddress;

    private Address remoteAddress;

    private CallIdHeader callIdHeader;

    /**
     * Holds the transaction passed to the constructor until setLastTransaction replaces it.
     */
    private Transaction lastTransaction;

    /**
     * Starts false and changes only through setActive.
     */
    private boolean isSessionActive = false;

    /**
     * Fixed at construction; there is no setter.
     */
    private boolean isLocallyInitiated;

    /**
     * Null until setDialog is called, since the constructor does not take a dialog.
     */
    private Dialog dialog;

    // current state of the session: STARTED, IDLE or one of the
    // CHANGING_*_OCCURRED values indicating what was changed.
    private int state;

    /**
     * Values for state and previousState; within this class only STARTED is assigned, by the
     * constructor.
     */
    public static final int STARTED = 0;

    public static final int IDLE = 1;

    public static final int CHANGING_SERVICE_OCCURRED = 2;

    public static final int CHANGING_RESOURCE_OCCURRED = 3;

    public static final int CHANGING_CLIENT_OCCURRED = 4;

    // state the session was in before the last change.
    private int previousState;

    // set to true if OK was send to SIP client as answer to INVITE, set to
    // false otherwise.
    private boolean OKInviteSent;

    // final service profile for SIP client associated with this session
    private Document finalProfile;

    public SessionData(Address localAddress, Address remoteAddress,
            CallIdHeader callIdHeader, Transaction lastTransaction, boolean isLocallyInitiated) {
        // A new session begins with state and previousState both STARTED and no OK for INVITE
        // sent.
        this.state = STARTED;
        this.previousState = state;
        this.OKInviteSent = false;
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
        this.lastTransaction = lastTransaction;
        this.callIdHeader = callIdHeader;
        this.isLocallyInitiated = isLocallyInitiated;
    }

    public String getRemoteUser() {
        // The address must carry a SIP URI; the user, host and port getters cast to SipURI, which
        // throws ClassCastException for any other URI type.
        SipURI sipURI = (SipURI) remoteAddress.getURI();
        return sipURI.getUser();
    }

    public String getRemoteHost() {
        SipURI sipURI = (SipURI) remoteAddress.getURI();
        return sipURI.getHost();
    }

    public int getRemotePort() {
        SipURI sipURI = (SipURI) remoteAddress.getURI();
        return sipURI.getPort();
    }

    public String getCallId() {
        return callIdHeader.getCallId();
    }

    public CallIdHeader getCallIdHeader() {
        return callIdHeader;
    }

    public Transaction getLastTransaction() {
        return lastTransaction;
    }

    public void setLastTransaction(Transaction lastTransaction) {
        this.lastTransaction = lastTransaction;
    }

    public boolean isSessionActive() {
        return isSessionActive;
    }

    public void setActive(boolean active) {
        this.isSessionActive = active;
    }

    public boolean isLocallyInitiated() {
        return isLocallyInitiated;
    }

    public String getRemoteUserDisplayName() {
        return remoteAddress.getDisplayName();
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog d) {
        this.dialog = d;
    }

    public String getLocalUser() {
        SipURI sipURI = (SipURI) localAddress.getURI();
        return sipURI.getUser();
    }

    public String getLocalUserDisplayName() {
        return localAddress.getDisplayName();
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    public Address getLocalAddress() {
        return localAddress;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        // No range check: any int is stored, not just the constants above, and previousState is
        // left untouched.
        this.state = state;
    }

    public int getPreviousState() {
        return previousState;
    }

    public void setPreviousState(int previousState) {
        this.previousState = previousState;
    }

    public void setOKInviteSent(boolean is) {
        this.OKInviteSent = is;
    }

    public boolean getOKInviteSent() {
        return OKInviteSent;
    }

    public Document getFinalProfile() {
        return finalProfile;
    }

    /**
     * Null clears the profile. If parsing fails, the error is printed, the previous profile stays
     * in place and false is returned.
     */
    boolean setFinalProfile(String finalProfile) {
        if (finalProfile == null) {
            this.finalProfile = null;
        }
        else {
            try {
                // A fresh ProfileManager is built for each call.
                this.finalProfile = new ProfileManager().getDocumentFromString(finalProfile);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                return false;
            }
            catch (SAXException saxe) {
                saxe.printStackTrace();
                return false;
            }
        }
        // Reached after clearing with null as well as after a successful parse.
        return true;
    }
}
