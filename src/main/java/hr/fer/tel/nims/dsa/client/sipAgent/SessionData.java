package hr.fer.tel.nims.dsa.client.sipAgent;

import java.util.ListIterator;
import java.util.Vector;

import javax.sip.Dialog;
import javax.sip.Transaction;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.RecordRouteHeader;
import javax.sip.message.Response;

/**
 * The SessionData encapsulates the data of a session with a remote user.
 * Class stores parameters like SIP address of users, CallIdHeader,
 * Dialog and other parameters.
 */
public class SessionData {

	/** Stores local caller's Address. */
	private Address localAddress;

	/** Stores calling party Address. */
	private Address remoteAddress;

	/**
	 * CallIdHeader of this session(dialog).
	 */
	private CallIdHeader callIdHeader;

	/**
	 * Last transaction of this session.
	 */
	private Transaction lastTransaction;

	/**
	 * Set to true if the session is active.
	 */
	private boolean isSessionActive = false;

	/**
	 * True if the session was initiated by the local user.
	 */
	private boolean isLocallyInitiated;
	
	/**
	 * Dialog of this session.
	 */
	private Dialog dialog;

	/**
	 * Route_set (from Record-Route headers of response)
	 */
	private Vector<RecordRouteHeader> routeSet;

	/** State constants. */
	public static final int STARTED = 0;
	
	public static final int IDLE = 1;
	
	public static final int CHANGE_SERVICE_OCCURRED = 2;
	
	public static final int CHANGE_CLIENT_OCCURRED = 3;

	/** State of the session. */
	private int state = STARTED;
	
	/** Previous state of the session. */
	private int previousState = STARTED;

	/**
	 * Constructs the SessionData.
	 * 
	 * @param localAddress
	 *            SIP address of the local user
	 * @param remoteAddress
	 *            SIP address of the remote user
	 * @param callIdHeader
	 *            Call ID of the session
	 * @param transaction
	 *            Transaction of the session
	 * @param isLocallyInitiated
	 *            True if session is locally initiated; otherwise false
	 */
	public SessionData(Address localAddress, Address remoteAddress,
			CallIdHeader callIdHeader, Transaction transaction,
			boolean isLocallyInitiated) {

		// dialog and routeSet stay null until their setters run. isSessionActive starts false.
		this.localAddress = localAddress;
		this.remoteAddress = remoteAddress;
		this.lastTransaction = transaction;
		this.callIdHeader = callIdHeader;
		this.isLocallyInitiated = isLocallyInitiated;
	}

	/**
	 * Gets the remote user.
	 * 
	 * @return the remote user
	 */
	public String getRemoteUser() {	
		// get SIP address user part for given SIP address
		SipURI sipURI = (SipURI) (remoteAddress.getURI());

		// The cast throws ClassCastException when the remote address URI is not a SIP URI. The
		// same holds for the other host, port and user getters.
		return sipURI.getUser();
	}

	/**
	 * Gets the remote host.
	 * 
	 * @return the remote host
	 */
	public String getRemoteHost() {
		// get SIP address host part for given SIP address
		SipURI sipURI = (SipURI) (remoteAddress.getURI());
		return sipURI.getHost();
	}

	public int getRemotePort() {
		// get SIP address port part for given SIP address
		SipURI sipURI = (SipURI) (remoteAddress.getURI());
		// SipURI.getPort returns -1 when the URI has no explicit port.
		return sipURI.getPort();
	}

	public String getCallId() {
		return callIdHeader.getCallId();
	}

	public CallIdHeader getCallIdHeader() {
		return this.callIdHeader;
	}

	public Transaction getLastTransaction() {
		return this.lastTransaction;
	}

	/**
	 * Each new transaction of the session replaces the previous one, so only the latest is kept.
	 */
	public void setLastTransaction(Transaction lastTransaction) {
		this.lastTransaction = lastTransaction;
	}

	/**
	 * Sets this session's route set from the Record-Route headers of the
	 * response, in reverse order.
	 * 
	 * @param response
	 *            The response to get set this session's route set from
	 */
	@SuppressWarnings("unchecked")
	public void setRouteSet(Response response) {
		ListIterator recordRouteHeaders = 
			response.getHeaders(RecordRouteHeader.NAME);
		// A null iterator leaves any earlier route set unchanged. An empty iterator gives an empty
		// route set.
		if (recordRouteHeaders != null) {
			Vector<RecordRouteHeader> v = new Vector<RecordRouteHeader>();
			while (recordRouteHeaders.hasNext()) {
				v.addElement((RecordRouteHeader) recordRouteHeaders
						.next());
			}
			// Headers are stored in reverse order of the response, e.g. Record-Route A, B, C gives
			// route set C, B, A.
			routeSet = new Vector<RecordRouteHeader>();
			for (int k = v.size() - 1; k >= 0; k--)
				routeSet.addElement(v.elementAt(k));
			
		}
	}

	/**
	 * Returns null until setRouteSet has run with a non-null header iterator.
	 */
	public Vector getRouteSet() {
		return routeSet;
	}

	public boolean isSessionActive() {
		return this.isSessionActive;
	}

	public void setActive(boolean active) {
		this.isSessionActive = active;
	}

	public boolean isLocallyInitiated() {
		return this.isLocallyInitiated;
	}

	/**
	 * Gets the remote user display name.
	 * 
	 * @return the remote user display name
	 */
	public String getRemoteUserDisplayName() {
		// The display name is null when the remote address has none.
		return remoteAddress.getDisplayName();
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Gets the local user.
	 * 
	 * @return the local user
	 */
	public String getLocalUser() {
		// get SIP address user part for given SIP address
		SipURI sipURI = (SipURI) (localAddress.getURI());
		return sipURI.getUser();
	}

	/**
	 * Gets the local display name.
	 * 
	 * @return the local display name
	 */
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

	/**
	 * Any int is accepted. Nothing checks it against the state constants, and previousState is not
	 * updated here.
	 */
	public void setState(int stateToSet) {
		state = stateToSet;
	}

	public int getPreviousState() {
		return previousState;
	}

	public void setPreviousState(int previousState) {
		this.previousState = previousState;
	}
}
