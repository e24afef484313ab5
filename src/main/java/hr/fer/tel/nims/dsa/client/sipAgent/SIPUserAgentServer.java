package hr.fer.tel.nims.dsa.client.sipAgent;

import gov.nist.javax.sip.Utils;

import hr.fer.tel.nims.dsa.client.SignalingEventListener;

import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ListIterator;
import java.util.Vector;

import javax.sip.ClientTransaction;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionDoesNotExistException;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.TransactionUnavailableException;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * <p>
 * Title: Demo client
 * </p> Abstracts all of the functionality of a SIP client.
 */

public class SIPUserAgentServer implements SipListener {

    /**
     * Snapshot of the session data taken when an incoming INVITE arrives; continueSIPNegotiation
     * and processPRACK put it back into the user agent before answering the call.
     */
    SessionData inviteSessionData;

    SIPUserAgent sipUserAgent;
    // How many times the user has tried to authorize to server.
    private int numberOfWrongAuthorizationAttempts;

    /**
     * Raw body of the most recent incoming INVITE; it is offered to the user when a PRACK arrives
     * without a body.
     */
    private String sdpParameters;

    /**
     * Parsed from the body of a 2xx response to our PRACK, then serialized back to a string for
     * the established and updated listener events.
     */
    private Document finalProfile;

    private SignalingEventListener sel;
    /* Client's response event, used to set up a session (media negotiation phase) */
    private ResponseEvent responseEvent;

    /* Konstruktor */
    public SIPUserAgentServer(SIPUserAgent sipUserAgent, SignalingEventListener sel) {
        this.sel = sel;
        this.sipUserAgent = sipUserAgent;
    }


    /* Metoda klase SipListener za primanje zahtjeva */
    public void processRequest(RequestEvent requestEvent) {
        // Entry point for every incoming request. Each handler drops the request silently when its
        // Call-ID or From header is missing.
        Request request = requestEvent.getRequest();
        System.out.println("Received message:");
        System.out.println("-------------------------------------");
        System.out.println(request.toString());
        System.out.println("-------------------------------------");

        // Identify the method
        String method = request.getMethod();
        // PRACK and UPDATE are matched by their literal method names. Any other method is ignored,
        // and no response is sent for it.
        if(method.equals(Request.INVITE))
            processINVITE(requestEvent);
        else if(method.equals(Request.ACK))
            processACK(requestEvent);
        else if(method.equals(Request.BYE))
            processBYE(requestEvent);
        else if(method.equals(Request.CANCEL))
            processCANCEL(requestEvent);
        else if(method.equals("PRACK"))
            processPRACK(requestEvent);
        else if(method.equals("UPDATE"))
            processUPDATE(requestEvent);
    }

    /*
     * Metoda klase SipListener za primanje odgovora Najprije se vide podaci o nasumicno dobivenom dijalogu,
     * i potom se u switch strukturi daljnje akcije razlikuju na temelju statusne kategorije odgovora.
     */
    public synchronized void processResponse(ResponseEvent responseEvent) {

        // Handles responses to our own requests. REGISTER responses are handled on their own; any
        // other response must match the current session's remote user, remote host and Call-ID, or
        // it is dropped.
        Response response = responseEvent.getResponse();
        ClientTransaction clientTransaction = responseEvent.getClientTransaction();
        System.out.println("Received message:");
        System.out.println("-------------------------------------");
        System.out.println(response.toString());
        System.out.println("-------------------------------------");

        // A response without a Call-ID or To header is dropped without being logged as an error.
        CallIdHeader callIdHeader = (CallIdHeader) response.getHeader(CallIdHeader.NAME);
        if(callIdHeader == null) {
            return;
        }
        String callId = callIdHeader.getCallId();

        // Get the destination address for the ACK
        ToHeader toHeader = (ToHeader) response.getHeader(ToHeader.NAME);
        if(toHeader == null) {
            return;
        }
        Address toAddress = toHeader.getAddress();
        SipURI sipURI = (SipURI) toAddress.getURI();
        // The display name is preferred over the URI user part. This name is used for logging and
        // is also passed to registerWithPassword.
        String user = toAddress.getDisplayName();
        if(user == null)
            user = sipURI.getUser();

        try {
            // Status classes are tested as ranges; for example, a 2xx is statusCode > 199 &&
            // statusCode < 300.
            int statusCode = response.getStatusCode();
            /*
             * The CSeq method tells which of the client's requests this response answers
             */
            CSeqHeader cSeq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
            // get the client sessionData
            SessionData sessionData = sipUserAgent.getSessionData();
            // A 2xx to our BYE ends the session for the listener.
            if(statusCode > 199 && statusCode < 300 && cSeq.getMethod().equals(Request.BYE)) {
                sel.handleSessionTerminatedEvent();
                // This clears only the local reference, not the user agent's session data. Because
                // BYE is not REGISTER, the null check below then returns, so nothing else is done
                // for this response.
                sessionData = null;
            }

            // Registration
            if(cSeq.getMethod().equals("REGISTER")) {
                // registration unsuccessful
                if(statusCode == Response.UNAUTHORIZED || statusCode == Response.PROXY_AUTHENTICATION_REQUIRED) {
                    // This allows three password retries. The counter goes 0, 1, 2, 3, and the
                    // fourth challenge ends the registration: the listener hears of the failure,
                    // the counter is reset for the next register, and the throw is caught at the
                    // end of this method and only printed.
                    if(numberOfWrongAuthorizationAttempts == 3) {
                        numberOfWrongAuthorizationAttempts = 0;
                        sel.handleClientRegistrationFailedEvent();
                        throw new SipException("Authorization unsuccessful.");
                    }

                    // Ask the user for the password
                    String password = ClientInputDialog.getPassword();
                    // Proceed
                    try {
                        // The counter goes up only after registerWithPassword returns. If that
                        // call throws a parse or argument exception, the attempt is not counted.
                        sipUserAgent.registerWithPassword(user, password, responseEvent);
                        numberOfWrongAuthorizationAttempts++;
                    } catch(InvalidArgumentException ex) {
                        ex.printStackTrace();
                    } catch(ParseException ex) {
                        ex.printStackTrace();
                    } catch(SipException ex) {
                        // The REGISTER could not be built or sent: the registration ends here.
                        ex.printStackTrace();
                        numberOfWrongAuthorizationAttempts = 0;
                        sel.handleClientRegistrationFailedEvent();
                    }
                } else if(statusCode > 199 && statusCode < 300) {
                    // A successful registration resets the retry budget for the next challenge.
                    numberOfWrongAuthorizationAttempts = 0;
                    try {
                        // Exceptions thrown by the listener are printed here so they do not stop
                        // the processing of this response.
                        sel.handleClientRegisteredEvent();
                    } catch(NullPointerException npe) {
                        npe.printStackTrace();
                    } catch(ClassCastException cce) {
                        cce.printStackTrace();
                    }
                } else if(statusCode > 299) {
                    // Any other final failure ends the registration.
                    numberOfWrongAuthorizationAttempts = 0;
                    sel.handleClientRegistrationFailedEvent();
                }

            } else {
                // Is this associated to an active client session?
                if(sessionData == null)
                    return;
                else if(!sipURI.getUser().equals(sessionData.getRemoteUser())
                        || !sipURI.getHost().equals(sessionData.getRemoteHost())
                        || !callId.equals(sessionData.getCallId())) {
                    // The response belongs to another dialog or peer, so it is ignored.
                    return;
                }
            }

            // Now we know the response is intended for a client request.
            // branch on the getMethod type of the request:

            /*
             * In the case of this uac being the initiator of the call it will want to send an ACK back first.
             * Following are the cases for the statusCode of the final response to the invite (if the call wasn't
             * setup):
             */
            if(cSeq.getMethod().equals(Request.INVITE) && statusCode > 199) {
                // Success
                if(statusCode > 199 && statusCode < 300) {
                    // Obtain the Route set from the response:
                    sessionData.setRouteSet(response);

                    // The ACK is built from the INVITE client transaction, so it reuses that
                    // transaction's Call-ID, CSeq number and From/To.
                    Request ack = clientTransaction.createAck();
                    // Force TCP transport in the ACK request URI
                    try {
                        SipURI requestURI = (SipURI) ack.getRequestURI();
                        // If the transport parameter cannot be set, the ACK is still sent with the
                        // Request-URI unchanged.
                        requestURI.setTransportParam("TCP");
                    } catch(ParseException pe) {
                        System.out
                                .println("Couldn't set the transport parameter to TCP in the ACK request!");
                        pe.printStackTrace();
                    }
                    // The Route headers copied by createAck are replaced with a route set built
                    // from this 2xx's Record-Route headers.
                    ack.removeHeader(RouteHeader.NAME);
                    ListIterator recordRouteHeaders = response.getHeaders(RecordRouteHeader.NAME);
                    if(recordRouteHeaders != null) {
                        // The Record-Route headers are collected first because a ListIterator can
                        // only be walked forward here.
                        Vector<RecordRouteHeader> v = new Vector<RecordRouteHeader>();
                        while(recordRouteHeaders.hasNext()) {
                            RecordRouteHeader routeHeader = (RecordRouteHeader) recordRouteHeaders
                                    .next();
                            v.addElement(routeHeader);
                        }
                        // Insert all addresses in reverse order in the array of Route headers
                        for(int k = v.size() - 1; k >= 0; k--) {
                            // A UAC uses the Record-Route list in reverse order. For example,
                            // Record-Route P1, P2, P3 becomes Route P3, P2, P1 in the ACK.
                            RouteHeader routeHeader = sipUserAgent.getHeaderFactory()
                                    .createRouteHeader(v.elementAt(k).getAddress());
                            ack.addHeader(routeHeader);
                        }
                    }
                    // The ACK to a 2xx is sent through the dialog.
                    clientTransaction.getDialog().sendAck(ack);
                    System.out.println("Sent message:");
                    System.out.println("-------------------------------------");
                    System.out.println(ack.toString());
                    System.out.println("-------------------------------------");
                    /*
                     * Remember the dialog of this session.
                     */
                    sessionData.setDialog(clientTransaction.getDialog());
                    /*
                     * This sessionData is now esspecialy active for listening and sending datagrams, or sending some
                     * UPDATE messages, but NOT anynore changing the session state with invite). It is marked so
                     * before the listener hears of it, so the listener may end the session at once.
                     */
                    sessionData.setActive(true);

                    // These values are read back from the ACK only for the log line below.
                    SipURI requestUri = (SipURI) ack.getRequestURI();
                    ToHeader ackToHeader = (ToHeader) ack.getHeader(ToHeader.NAME);
                    SipURI toUri = (SipURI) ackToHeader.getAddress().getURI();

                    System.out.println("-------------------------------------");
                    System.out.println("Session successfully setup with " + toUri.getUser() + " at "
                            + requestUri.getHost());
                    System.out.println("-------------------------------------");
                    /*
                     * If user is sending invite to setup session and there was NO session
                     * established previously
                     */
                    if(sessionData.getState() == SessionData.STARTED) {
                        System.out.println("----------------------");
                        System.out.println("Stanje je "+sessionData.getState());
                        System.out.println("----------------------");
                        
                        // The final profile is serialized at this point, so it must already be
                        // set, normally from the 2xx to our PRACK. If serialization fails, the
                        // listener receives null.
                        sessionData.setState(SessionData.IDLE);
                        sessionData.setPreviousState(SessionData.IDLE);
                        sel.handleSessionEstablishedEvent(getFinalProfileString());
                        
                        System.out.println("----------------------");
                        System.out.println("Stanje je "+sessionData.getState());
                        System.out.println("----------------------");
                    } /*
                       * If user is sending invite to update session parameters and there was a session established
                       * previously
                       */
                    else if(sessionData.getState() == SessionData.CHANGE_CLIENT_OCCURRED) {
                        /*
                         * If he sent UPDATE to allocate network resources he is IDLE now and a session was
                         * established previously.)
                         */
                        if(sessionData.getPreviousState() == SessionData.IDLE) {
                            // Only the state is reset here; the previous state is already IDLE.
                            sessionData.setState(SessionData.IDLE);
                            sel.handleSessionUpdatedEvent(getFinalProfileString());
                        } else if(sessionData.getPreviousState() == SessionData.CHANGE_SERVICE_OCCURRED) {

                            System.out.println("----------------------");
                            System.out.println("Stanje je "+sessionData.getState());
                            System.out.println("----------------------");
                            
                            // No listener event is raised on this path. The update is reported
                            // later, when a 2xx to UPDATE arrives in CHANGE_SERVICE_OCCURRED with
                            // previous state IDLE.
                            sessionData.setState(SessionData.CHANGE_SERVICE_OCCURRED);
                            sessionData.setPreviousState(SessionData.IDLE);
                            
                            System.out.println("----------------------");
                            System.out.println("Stanje je "+(sipUserAgent.getSessionData().getState()));
                            System.out.println("----------------------");
                        }
                    }
                } /* Failure */
                else if(statusCode > 299) {
                    // Acknowledge the failure response
                    Request ack = clientTransaction.createAck();
                    // A failure final response to INVITE is also acknowledged, using an ACK
                    // created from the same client transaction and sent through the dialog.
                    clientTransaction.getDialog().sendAck(ack);
                    System.out.println("Sent message:");
                    System.out.println("-------------------------------------");
                    System.out.println(ack.toString());
                    System.out.println("-------------------------------------");
                    System.out.println("-------------------------------------");
                    System.out.println("Failed to setup a session with " + user + " at "
                            + sessionData.getRemoteAddress());
                    System.out.println("-------------------------------------");
                    /* This is a session setup attempt */
                    if(sessionData.getState() == SessionData.STARTED) {
                        // STARTED means the session was never set up. The attempt is reported as
                        // failed, and the session data is cleared so that a new call can be made.
                        sel.handleSessionEstablishmentFailedEvent("\nA > 299 status code response to an INVITE has been received!\n");
                        // After this, only the local sessionData reference remains, and nothing
                        // below uses it.
                        sipUserAgent.setSessionData(null);
                    } else if(sessionData.getState() == SessionData.IDLE) {
                        // When IDLE, a failed INVITE leaves the session as it is and raises no
                        // event.
                        return;
                    } /* This is only to update the session parmateres. */

                    else {
                        // Any other state counts as a failed update. The session falls back to
                        // IDLE, with previous state IDLE.
                        sel.handleSessionUpdateFailedEvent("\nA > 299 status code response to an INVITE has been received!\n");
                        sessionData.setState(SessionData.IDLE);
                        sessionData.setPreviousState(SessionData.IDLE);
                    }

                }
            } else if(cSeq.getMethod().equals(Request.CANCEL)) {
                // A 2xx to our CANCEL ends the setup attempt only while the state is still 0. An
                // established session ignores it.
                if(statusCode > 199 && statusCode < 300) {
                    System.out.println("-------------------------------------");
                    System.out.println("Call to " + user + " at " + sessionData.getRemoteAddress()
                            + " has been cancelled");
                    System.out.println("-------------------------------------");
                    if(sessionData.getState() != SessionData.STARTED)
                        return;
                    sel.handleSessionEstablishmentFailedEvent("\nA > 199 and < 300 status code response to an CANCEL has been received!\n");
                    sipUserAgent.setSessionData(null);
                } else if(statusCode == Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST) {
                    // A 481 to our CANCEL is treated the same as a 2xx: the setup attempt is
                    // reported as failed and the session data is cleared.
                    System.out.println("-------------------------------------");
                    System.out.println("Call to " + user + " at " + sessionData.getRemoteAddress()
                            + " has been cancelled");
                    System.out.println("-------------------------------------");
                    // As with the 2xx case, only a session still STARTED is torn down.
                    if(sessionData.getState() != SessionData.STARTED)
                        return;
                    sel.handleSessionEstablishmentFailedEvent("\nA 481 status code response to an CANCEL has been received!\n");
                    sipUserAgent.setSessionData(null);
                }
            } else if(cSeq.getMethod().equals("PRACK") && statusCode > 199 && statusCode < 300) {
                // Neka bude tu (makar i ne treba primiti uspjesno)
                try {
                    // The body of the 2xx to our PRACK becomes the final profile and is also sent
                    // on unchanged in an UPDATE.
                    byte[] rawBody = response.getRawContent();
                    String body = rawBody == null ? null : new String(rawBody);
                    setFinalProfile(body);

                    // A failure to send the UPDATE is printed only. The final profile stays set.
                    sipUserAgent.sendUPDATE(body);
                } catch(SipException se) {
                    System.out.println("Could not send the UPDATE request!");
                    se.printStackTrace();
                }

            } else if(cSeq.getMethod().equals("UPDATE") && statusCode > 199 && statusCode < 300) {
                // State transitions on a 2xx to UPDATE: IDLE stays IDLE and raises the
                // resources-released event; CHANGE_SERVICE_OCCURRED with previous state IDLE
                // becomes IDLE and raises the updated event; with previous state
                // CHANGE_CLIENT_OCCURRED it becomes CHANGE_CLIENT_OCCURRED with previous state
                // IDLE; with previous state CHANGE_SERVICE_OCCURRED only the previous state is
                // reset to IDLE.
                if(sessionData.getState() == SessionData.IDLE) {
                    System.out.println("----------------------");
                    System.out.println("Stanje je "+sessionData.getState());
                    System.out.println("----------------------");
                    
                    // The state itself is not changed on this path; only the previous state is set
                    // to 1.
                    sessionData.setPreviousState(SessionData.IDLE);
                    sel.handleServiceRequirementsChangedEvent("\nNetwork resources released!\n");
                } else if(sessionData.getState() == SessionData.CHANGE_SERVICE_OCCURRED) {
                    // Which branch applies depends on the previous state recorded by processUPDATE
                    // or by an earlier response.
                    if(sessionData.getPreviousState() == SessionData.IDLE) {
                        System.out.println("----------------------");
                        System.out.println("Stanje je "+sessionData.getState());
                        System.out.println("----------------------");
                        
                        System.out.println("Successfully updated 2");
                        // The previous state is already 1 at this point, so only the state is
                        // reset.
                        sessionData.setState(SessionData.IDLE);
                        sel.handleSessionUpdatedEvent(getFinalProfileString());
                        
                        System.out.println("----------------------");
                        System.out.println("Stanje je "+(sipUserAgent.getSessionData().getState()));
                        System.out.println("----------------------");
                    } else if(sessionData.getPreviousState() == SessionData.CHANGE_CLIENT_OCCURRED) {

                        System.out.println("----------------------");
                        System.out.println("Stanje je "+(sipUserAgent.getSessionData().getState()));
                        System.out.println("----------------------");
                        
                        // This returns the session to CHANGE_CLIENT_OCCURRED, which a later 2xx to INVITE
                        // resolves.
                        sessionData.setState(SessionData.CHANGE_CLIENT_OCCURRED);
                        sessionData.setPreviousState(SessionData.IDLE);
                        
                        System.out.println("----------------------");
                        System.out.println("Stanje je "+(sipUserAgent.getSessionData().getState()));
                        System.out.println("----------------------");
                    } else if(sessionData.getPreviousState() == SessionData.CHANGE_SERVICE_OCCURRED) {
                        System.out.println("----------------------");
                        System.out.println("Stanje je "+(sipUserAgent.getSessionData().getState()));
                        System.out.println("----------------------");
                        
                        // The state stays at 2 while the previous state is cleared to 1.
                        sessionData.setPreviousState(SessionData.IDLE);
                        
                        System.out.println("----------------------");
                        System.out.println("Stanje je "+(sipUserAgent.getSessionData().getState()));
                        System.out.println("----------------------");

                    }

                }

            } /* Pocetna informacija da je odgovor usao u proces slanja */
            else if(statusCode > 99 && statusCode < 200) {

                /*
                 * Ringing is a provisional response to an INVITE, so it is only logged.
                 */
                if(statusCode == Response.RINGING) {
                    System.out.println("-------------------------------------");
                    System.out.println("Ringing...");
                    System.out.println("-------------------------------------");
                } else if(statusCode == Response.SESSION_PROGRESS) {
                    // The 183 carries the early dialog and route set. Both are stored before
                    // negotiation starts, so that the PRACK can be sent within that dialog.
                    sessionData.setRouteSet(response);
                    byte[] rawBody = response.getRawContent();
                    String body = rawBody == null ? null : new String(rawBody);
                    sessionData.setDialog(clientTransaction.getDialog());
                    
                    System.out.println("----------------------");
                    System.out.println("Stanje je "+(sessionData.getState()));
                    System.out.println("----------------------");
                    
                    // The response event is kept so that continueSIPNegotiation later answers with
                    // a PRACK instead of answering an incoming call.
                    NegotiationInProgress(body, null, null, responseEvent, null);
                }
            }
        } catch(TransactionDoesNotExistException tdne) {
            System.out.println("Couldn't send the bye message after the unsuccesful final response!");
            tdne.printStackTrace();
        } catch(SipException se) {
            System.out.println("Response received, but could not send ACK or BYE!");
            se.printStackTrace();
        }
        // The state is printed after every response, including those that were dropped above.
        if(sipUserAgent.getSessionData() != null)
            System.out.println("Stanje nakon primljenog odgovora je "+sipUserAgent.getSessionData().getState());
    }

    /*
     * Kad proteknu timeouti, spada se najprije transakcija na koje su oni vezani, i potom se, kad se transakcija na
     * koju se timeout odnosi nade, poziva metoda koja bi trebala vratiti sve na pocetno stanje. Pritom se misli na
     * postojanje slucajeva u kojima je transakcija zadana nedohvatljivom.
     */
    public void processTimeout(TimeoutEvent timeoutEvent) {

        // A timeout matters only when it belongs to the session's last recorded transaction.
        // Otherwise it is ignored.
        Transaction timedoutTransaction;

        // Server-side and client-side timeouts are compared against the same stored last
        // transaction.
        if(timeoutEvent.isServerTransaction())
            timedoutTransaction = timeoutEvent.getServerTransaction();
        else
            timedoutTransaction = timeoutEvent.getClientTransaction();

        // This should remove all data concerning the session state
        if(sipUserAgent.getSessionData() != null)
            if(timedoutTransaction.equals(sipUserAgent.getSessionData().getLastTransaction()))
                // Is it a timeout into an active sessionData? If it is so,
                // it has no influence of the sessionData state (?).
                if(sipUserAgent.getSessionData().isSessionActive()) {
                    // An active session survives a timeout; the timeout is only logged.
                    System.out.println("-------------------------------------");
                    System.out
                            .println("A timeout has occured on a transaction belonging to the current session!");
                    System.out.println("-------------------------------------");
                } else {
                    String user = sipUserAgent.getSessionData().getRemoteUserDisplayName();
                    if(user == null)
                        user = sipUserAgent.getSessionData().getRemoteUser();

                    System.out.println("-------------------------------------");
                    System.out.println("Failed to set up a session with " + user + " at "
                            + sipUserAgent.getSessionData().getRemoteAddress());
                    System.out.println("-------------------------------------");
                    // A timeout on a session that is not yet active counts as a failed setup, and
                    // the session data is cleared.
                    sel.handleSessionEstablishmentFailedEvent("\nTimeout received!\n");
                    sipUserAgent.setSessionData(null);
                }
    }

    public void processIOException(IOExceptionEvent exceptionEvent) {
    }

    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
    }

    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
    }

    /**
     * Handles an incoming INVITE. Only 486, 403 or 180 is sent from here; the final answer comes
     * later through continueSIPNegotiation or processPRACK.
     */
    private void processINVITE(RequestEvent inviteEvent) {
        try {
            // The lock on this object is held for the whole INVITE handling, as in the other
            // synchronized handlers.
            synchronized(this) {

                // Get the client invite
                Request invite = inviteEvent.getRequest();

                ServerTransaction inviteTransaction = null;
                // Returns the ServerTransaction associated to this request, null otherwise.
                inviteTransaction = inviteEvent.getServerTransaction();
                // The stack may deliver the INVITE without a server transaction, in which case one
                // is created here.
                if(inviteTransaction == null)
                    try {
                        inviteTransaction = sipUserAgent.getSipProvider().getNewServerTransaction(
                                invite);

                    } catch(TransactionAlreadyExistsException taee) {
                        // Maybe the transaction already existed.
                        taee.printStackTrace();
                    } catch(TransactionUnavailableException tue) {
                        // Only TransactionUnavailableException stops processing;
                        // TransactionAlreadyExistsException is printed and processing goes on.
                        tue.printStackTrace();
                        return;
                    }

                // GET THE CALIDHEADER FROM THE INVITE
                CallIdHeader callIdHeader = (CallIdHeader) invite.getHeader(CallIdHeader.NAME);
                if(callIdHeader == null) {
                    return;
                }

                String callId = callIdHeader.getCallId();
                // GET THE From ADDRESS FROM THE INVITE
                FromHeader fromHeader = (FromHeader) invite.getHeader(FromHeader.NAME);
                if(fromHeader == null) {
                    return;
                }
                Address fromAddress = fromHeader.getAddress();
                SipURI fromSipURI = (SipURI) fromAddress.getURI();
                String user = fromAddress.getDisplayName();
                if(user == null)
                    user = fromSipURI.getUser();

                ToHeader toHeader = (ToHeader) invite.getHeader(ToHeader.NAME);
                if(toHeader == null) {
                    return;
                }
                Address toAddress = toHeader.getAddress();
                SipURI toSipURI = (SipURI) toAddress.getURI();
                SessionData sessionData = sipUserAgent.getSessionData();
                // Only one session is kept at a time.
                if(sipUserAgent.getSessionData() != null) {
                    if(!fromSipURI.getUser().equals(sessionData.getRemoteUser())
                            || !fromSipURI.getHost().equals(sessionData.getRemoteHost())
                            || !callId.equals(sessionData.getCallId())) {
                        // An INVITE from any other peer or Call-ID while a session exists is
                        // answered with 486 Busy Here.
                        Response busy = sipUserAgent.getMessageFactory().createResponse(
                                Response.BUSY_HERE, invite);
                        inviteTransaction.sendResponse(busy);
                        System.out.println("Sent message:");
                        System.out.println("-------------------------------------");
                        System.out.println(busy.toString());
                        System.out.println("-------------------------------------");

                        return;
                    }
                    // A matching INVITE is a re-INVITE. It becomes the last transaction, which
                    // CANCEL and timeout handling look up.
                    sipUserAgent.getSessionData().setLastTransaction(inviteTransaction);
                } else {
                    // A new call is refused with 403 when the To user differs from our own user.
                    // If our user is null, any To user is accepted.
                    if(sipUserAgent.getUser() != null)
                        if(!sipUserAgent.getUser().equals(toSipURI.getUser())) {
                            Response forbidden = sipUserAgent.getMessageFactory().createResponse(
                                    Response.FORBIDDEN, invite);
                            inviteTransaction.sendResponse(forbidden);
                            System.out.println("Sent message:");
                            System.out.println("-------------------------------------");
                            System.out.println(forbidden.toString());
                            System.out.println("-------------------------------------");
                            return;
                        }
                    /* Stvori nov sessionData */
                    sipUserAgent.setSessionData(new SessionData(toAddress, fromAddress, callIdHeader,
                            inviteTransaction, false));
                }

                // The INVITE body is kept as the SDP offer that is shown to the user later.
                byte[] rawBody = invite.getRawContent();
                String body = rawBody == null ? null : new String(rawBody);
                // Uzmi sdp parametre sesije.
                setSdpParameters(body);
                // This must follow session creation, because setInviteSessionData reads the
                // session that was just stored.
                setInviteSessionData(sipUserAgent.getSessionData());
                // Only 180 Ringing is sent; the INVITE transaction stays open for the final
                // response.
                Response ringing = sipUserAgent.getMessageFactory().createResponse(
                        Response.RINGING, invite);
                inviteTransaction.sendResponse(ringing);
            }
        } catch(ParseException pe) {
            System.out.println("Invite received, but could not send response! Status code not supported!");
            pe.printStackTrace();
        } catch(SipException | InvalidArgumentException se) {
            System.out.println("Invite received, but could not send response!");
            se.printStackTrace();
        }
    }

    /**
     * An ACK from the session's peer marks the session active once its dialog is confirmed.
     */
    private synchronized void processACK(RequestEvent ackEvent) {
        Request ack = ackEvent.getRequest();
        ServerTransaction ackTransaction = ackEvent.getServerTransaction();

        // GET THE CALIDHEADER FROM THE ACK
        CallIdHeader callIdHeader = (CallIdHeader) ack.getHeader(CallIdHeader.NAME);
        if(callIdHeader == null) {
            return;
        }

        String callId = callIdHeader.getCallId();
        // GET THE From ADDRESS FROM THE ACK
        FromHeader fromHeader = (FromHeader) ack.getHeader(FromHeader.NAME);
        if(fromHeader == null) {
            return;
        }
        Address fromAddress = fromHeader.getAddress();
        SipURI sipURI = (SipURI) fromAddress.getURI();

        // GET THE DISPLAY NAME OF THE ACK
        String user = fromAddress.getDisplayName();
        if(user == null) {
            user = sipURI.getUser();
        }

        SessionData sessionData = sipUserAgent.getSessionData();
        if(sipUserAgent.getSessionData() != null) {
            if(!sipURI.getUser().equals(sessionData.getRemoteUser())
                    || !sipURI.getHost().equals(sessionData.getRemoteHost())
                    || !callId.equals(sessionData.getCallId())) {
                return;
            }
            // Storing the ACK as the last transaction means a later CANCEL sees a request that is
            // not an INVITE.
            sipUserAgent.getSessionData().setLastTransaction(ackTransaction);
            // If this ACK was received after a final response to an INVITE, then mark the sessionData as active.
            // If this ACK was received after a NON_2XX final response to an INVITE, then nothing must be done.
            /*
             * WHATS AN ESTABLISHED DIALOG? The "establised dialog" is a concept from 3261 (and 3262), which is a
             * dialog state for dialogs created by an UA Server. It is relative to the dialog state machine (which is
             * only a mind tool). The dialog is said to be "established" when it receives the ACK consecutive to a 2xx.
             * The "confirmed dialog" is a concept of the Dialog interface of JAIN SIP. It relative to the Dialog state
             * machine (also only a mind tool). The it receives the ACK consecutive to a 2xx.
             */
            DialogState dialogState = ackTransaction.getDialog().getState();

            // Only a CONFIRMED dialog, which follows a 2xx to the INVITE, activates the session.
            // An ACK to an error response leaves the session as it is.
            if(dialogState.getValue() == DialogState._CONFIRMED) {
                System.out.println("-------------------------------------");
                System.out.println("Session successfully set up with " + user + " at "
                        + sipURI.getHost());
                System.out.println("-------------------------------------");

                sipUserAgent.getSessionData().setActive(true);
            }
        }
    }

    /**
     * A BYE from the session's peer is answered with 200 OK, and the session data is cleared.
     */
    private synchronized void processBYE(RequestEvent byeEvent) {
        Request bye = byeEvent.getRequest();
        ServerTransaction byeTransaction = byeEvent.getServerTransaction();

        // GET THE CALIDHEADER FROM THE BYE
        CallIdHeader callIdHeader = (CallIdHeader) bye.getHeader(CallIdHeader.NAME);
        if(callIdHeader == null) {
            return;
        }

        String callId = callIdHeader.getCallId();
        // GET THE From ADDRESS FROM THE BYE
        FromHeader fromHeader = (FromHeader) bye.getHeader(FromHeader.NAME);
        if(fromHeader == null) {
            return;
        }
        Address fromAddress = fromHeader.getAddress();
        SipURI sipURI = (SipURI) fromAddress.getURI();

        // GET THE DISPLAY NAME OF THE BYE
        String user = fromAddress.getDisplayName();
        if(user == null) {
            user = sipURI.getUser();
        }

        SessionData sessionData = sipUserAgent.getSessionData();
        if(sipUserAgent.getSessionData() != null) {
            if(!sipURI.getUser().equals(sessionData.getRemoteUser())
                    || !sipURI.getHost().equals(sessionData.getRemoteHost())
                    || !callId.equals(sessionData.getCallId())) {
                return;
            }
            // The session is cleared even if the 200 OK could not be sent.
            try {
                Response response = sipUserAgent.getMessageFactory().createResponse(Response.OK, bye);
                byeTransaction.sendResponse(response);
                System.out.println("Sent message:");
                System.out.println("-------------------------------------");
                System.out.println(response.toString());
                System.out.println("-------------------------------------");
            } catch(ParseException pe) {
                pe.printStackTrace();
            } catch(SipException | InvalidArgumentException se) {
                se.printStackTrace();
                System.out.println("Bye received, but could not send response!");
            }
            System.out.println("-------------------------------------");
            System.out.println("Call to " + user + " at " + sessionData.getRemoteAddress()
                    + " has been terminated");
            System.out.println("-------------------------------------");
            /*
             * Session succesfully terminated, so set the session data to null When that is done, a user that
             * is already registered cam make another call.
             */
            sipUserAgent.setSessionData(null);
        }
    }

    /*
     * Cancels a pending INVITE transaction and answers the CANCEL.
     */
    private synchronized void processCANCEL(RequestEvent cancelEvent) {

        // A CANCEL is answered with 481 when there is no session, when it comes from another peer
        // or Call-ID, or when the session is already active.
        ServerTransaction cancelTransaction = cancelEvent.getServerTransaction();
        Request cancel = cancelEvent.getRequest();

        try {
            SessionData sessionData = sipUserAgent.getSessionData();
            // This check comes before header parsing, so a CANCEL with no session present gets a
            // 481 even when its headers are missing.
            if(sessionData == null) {
                Response response = sipUserAgent.getMessageFactory().createResponse(
                        Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, cancel);
                cancelTransaction.sendResponse(response);
                System.out.println("Sent message:");
                System.out.println("-------------------------------------");
                System.out.println(response.toString());
                System.out.println("-------------------------------------");
                return;
            }
            // GET THE CALIDHEADER FROM THE CANCEL
            CallIdHeader callIdHeader = (CallIdHeader) cancel.getHeader(CallIdHeader.NAME);
            if(callIdHeader == null) {
                return;
            }

            String callId = callIdHeader.getCallId();
            // GET THE From ADDRESS FROM THE CANCEL
            FromHeader fromHeader = (FromHeader) cancel.getHeader(FromHeader.NAME);
            if(fromHeader == null) {
                return;
            }
            Address fromAddress = fromHeader.getAddress();
            SipURI sipURI = (SipURI) fromAddress.getURI();

            // GET THE DISPLAY NAME OF THE CANCEL
            String user = fromAddress.getDisplayName();
            if(user == null) {
                user = sipURI.getUser();
            }

            // The same peer and Call-ID match is used as for the other requests.
            if(!sipURI.getUser().equals(sessionData.getRemoteUser())
                    || !sipURI.getHost().equals(sessionData.getRemoteHost())
                    || !callId.equals(sessionData.getCallId())) {
                Response response = sipUserAgent.getMessageFactory().createResponse(
                        Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, cancel);
                cancelTransaction.sendResponse(response);
                System.out.println("Sent message:");
                System.out.println("-------------------------------------");
                System.out.println(response.toString());
                System.out.println("-------------------------------------");
                return;
            }
            // An active session can no longer be cancelled, so the CANCEL is answered with 481.
            if(sessionData.isSessionActive()) {
                Response response = sipUserAgent.getMessageFactory().createResponse(
                        Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, cancel);
                cancelTransaction.sendResponse(response);
                System.out.println("Sent message:");
                System.out.println("-------------------------------------");
                System.out.println(response.toString());
                System.out.println("-------------------------------------");
            } else {
                // Send the final response to the invite
                ServerTransaction lastTransaction = (ServerTransaction) sessionData
                        .getLastTransaction();
                // The last transaction is cast to ServerTransaction; a ClassCastException is
                // caught at the end of this method.
                Request lastRequest = lastTransaction.getRequest();
                if(lastRequest.getMethod().equals(Request.INVITE)) {
                    // The pending INVITE is closed with 487 Request Terminated before the CANCEL
                    // itself is answered.
                    Response inviteResponse = sipUserAgent.getMessageFactory().createResponse(
                            Response.REQUEST_TERMINATED, lastRequest);
                    inviteResponse.setReasonPhrase("Request Terminated");
                    lastTransaction.sendResponse(inviteResponse);
                    System.out.println("Sent message:");
                    System.out.println("-------------------------------------");
                    System.out.println(inviteResponse.toString());
                    System.out.println("-------------------------------------");
                }
                // Send the OK final response to the CANCEL
                Response cancelResponse = sipUserAgent.getMessageFactory().createResponse(Response.OK,
                        cancel);
                // If sending the 487 throws, this 200 OK is not sent and the session data is kept.
                cancelTransaction.sendResponse(cancelResponse);
                System.out.println("Sent message:");
                System.out.println("-------------------------------------");
                System.out.println(cancelResponse.toString());
                System.out.println("-------------------------------------");
                // A successful cancel clears the session, so a new call can be accepted.
                sipUserAgent.setSessionData(null);
            }

        } catch(ParseException pe) {
            pe.printStackTrace();
            System.out.println("Cancel received, but could not send response!");
        } catch(SipException | InvalidArgumentException se) {
            se.printStackTrace();
        } catch(ClassCastException cce) {
            // These exceptions are printed only; no response is sent after them.
            cce.printStackTrace();
        }

    }

    /**
     * Handles a PRACK: a PRACK with a body answers the call, a PRACK without a body offers the stored SDP
     * parameters to the user.
     * 
     * @param prackEvent
     */
    private void processPRACK(RequestEvent prackEvent) {
        // A PRACK from a peer other than the session's peer, or with a different Call-ID, is
        // ignored.
        Request prack = prackEvent.getRequest();

        // GET THE CALIDHEADER FROM THE PRACK
        CallIdHeader callIdHeader = (CallIdHeader) prack.getHeader(CallIdHeader.NAME);
        if(callIdHeader == null) {
            return;
        }

        String callId = callIdHeader.getCallId();
        // GET THE From ADDRESS FROM THE PRACK
        FromHeader fromHeader = (FromHeader) prack.getHeader(FromHeader.NAME);
        if(fromHeader == null) {
            return;
        }
        Address fromAddress = fromHeader.getAddress();
        SipURI sipURI = (SipURI) fromAddress.getURI();

        // GET THE DISPLAY NAME OF THE PRACK
        String user = fromAddress.getDisplayName();
        if(user == null) {
            user = sipURI.getUser();
        }

        SessionData sessionData = sipUserAgent.getSessionData();
        if(sipUserAgent.getSessionData() != null) {
            if(!sipURI.getUser().equals(sessionData.getRemoteUser())
                    || !sipURI.getHost().equals(sessionData.getRemoteHost())
                    || !callId.equals(sessionData.getCallId())) {
                return;
            }
            ContentTypeHeader contentType = (ContentTypeHeader) prack.getHeader(ContentTypeHeader.NAME);
            byte[] bodyInBytes = prack.getRawContent();
            String body = bodyInBytes == null ? null : new String(bodyInBytes);
            try {
                // A PRACK without a Content-Type or without a body offers the stored SDP.
                if(contentType != null && body != null) {
                    // We have the answer, so the call can be answered once, with the session data
                    // saved when the INVITE arrived restored first if there is any.
                    if(inviteSessionData != null) {
                        sipUserAgent.setSessionData(inviteSessionData);
                        sipUserAgent.answerCall(body);
                    } else
                        sipUserAgent.answerCall(body);
                } else {
                    // We don't have an offer or answer for this PRACK. Let the user know about it.
                    callIncoming(user + "@" + sipURI.getHost(), sdpParameters);
                }
            } catch(TransactionDoesNotExistException tdne) {
                System.out.println("PRACK received, but could not send response!");
                tdne.printStackTrace();
            } catch(ParseException pe) {
                System.out.println("PRACK received, but could not send response!");
                pe.printStackTrace();
            } catch(SipException se) {
                System.out.println("PRACK received, but could not send response!");
                se.printStackTrace();
            } catch(InvalidArgumentException iae) {
                System.out.println("PRACK received, but could not send response!");
                iae.printStackTrace();
            }

        }
    }

    /**
     * RESPONSE TO THE UPDATE WITH 200 OK
     * 
     * @param updateEvent
     */
    private void processUPDATE(RequestEvent updateEvent) {
        // Handles an UPDATE from the session's peer. The state changes below happen before the
        // response is built, so they stand even if sending the response fails.
        Request update = updateEvent.getRequest();
        ServerTransaction updateTransaction = updateEvent.getServerTransaction();

        // GET THE CALIDHEADER FROM THE UPDATE
        CallIdHeader callIdHeader = (CallIdHeader) update.getHeader(CallIdHeader.NAME);
        if(callIdHeader == null) {
            return;
        }

        String callId = callIdHeader.getCallId();
        // GET THE From ADDRESS FROM THE UPDATE
        FromHeader fromHeader = (FromHeader) update.getHeader(FromHeader.NAME);
        if(fromHeader == null) {
            return;
        }
        Address fromAddress = fromHeader.getAddress();
        SipURI sipURI = (SipURI) fromAddress.getURI();

        // GET THE DISPLAY NAME OF THE UPDATE
        String user = fromAddress.getDisplayName();
        if(user == null) {
            user = sipURI.getUser();
        }

        SessionData sessionData = sipUserAgent.getSessionData();
        if(sipUserAgent.getSessionData() != null) {
            if(!sipURI.getUser().equals(sessionData.getRemoteUser())
                    || !sipURI.getHost().equals(sessionData.getRemoteHost())
                    || !callId.equals(sessionData.getCallId())) {
                return;
            }

            // State transitions on an incoming UPDATE: the session becomes
            // CHANGE_SERVICE_OCCURRED, with the state it was in (IDLE, CHANGE_SERVICE_OCCURRED or
            // CHANGE_CLIENT_OCCURRED) as previous state. Other states are left as they are.
            if(sessionData.getState() == SessionData.IDLE) {
                System.out.println("----------------------");
                System.out.println("Stanje je "+(sipUserAgent.getSessionData().getState()));
                System.out.println("----------------------");
                
                sessionData.setState(SessionData.CHANGE_SERVICE_OCCURRED);
                sessionData.setPreviousState(SessionData.IDLE);
                
                System.out.println("----------------------");
                System.out.println("Stanje je "+(sipUserAgent.getSessionData().getState()));
                System.out.println("----------------------");
            } else if(sessionData.getState() == SessionData.CHANGE_SERVICE_OCCURRED) {
                System.out.println("----------------------");
                System.out.println("Stanje je "+(sipUserAgent.getSessionData().getState()));
                System.out.println("----------------------");
                
                sessionData.setPreviousState(SessionData.CHANGE_SERVICE_OCCURRED);
                
                System.out.println("----------------------");
                System.out.println("Stanje je "+(sipUserAgent.getSessionData().getState()));
                System.out.println("----------------------");
            } else if(sessionData.getState() == SessionData.CHANGE_CLIENT_OCCURRED) {
                System.out.println("----------------------");
                System.out.println("Stanje je "+(sipUserAgent.getSessionData().getState()));
                System.out.println("----------------------");
                
                sessionData.setState(SessionData.CHANGE_SERVICE_OCCURRED);
                sessionData.setPreviousState(SessionData.CHANGE_CLIENT_OCCURRED);
                
                System.out.println("----------------------");
                System.out.println("Stanje je "+(sipUserAgent.getSessionData().getState()));
                System.out.println("----------------------");
            }

            // An UPDATE with a Content-Type and a body changes the session parameters. Any other
            // UPDATE releases network resources.
            ContentTypeHeader contentType = (ContentTypeHeader) update.getHeader(ContentTypeHeader.NAME);
            byte[] bodyInBytes = update.getRawContent();
            String body = bodyInBytes == null ? null : new String(bodyInBytes);
            Response response;
            try {
                // Check if an update is for releasing network resources or for updation the session parameters
                if(contentType != null && body != null) {
                    // update is for updating the session
                    setFinalProfile(body);
                    response = sipUserAgent.getMessageFactory().createResponse(
                            Response.OK, update, contentType, body);
                    // Set the To tag
                    ToHeader responseToHeader = (ToHeader) response.getHeader(ToHeader.NAME);
                    // The To tag reuses the dialog's local tag when a dialog is known. Otherwise a
                    // new tag is generated.
                    if((sessionData != null) && (sessionData.getDialog() != null))
                        responseToHeader.setTag(sessionData.getDialog().getLocalTag());
                    else {
                        responseToHeader.setTag(Utils.generateTag());
                    }
                    // Create the Contact header
                    SipURI responseContactURI = sipUserAgent.getAddressFactory().createSipURI(
                            sipUserAgent.getUser(), sipUserAgent.getSipStack().getIPAddress());
                    // The Contact header points at our user on the stack's IP address and the
                    // provider's listening port.
                    responseContactURI.setPort(sipUserAgent.getSipProvider().getListeningPoint().getPort());
                    Address responseContactAddress = sipUserAgent.getAddressFactory().createAddress(
                            sipUserAgent.getUser(), responseContactURI);
                    ContactHeader responseContactHeader = sipUserAgent.getHeaderFactory()
                            .createContactHeader(responseContactAddress);
                    // Add the Contact header to the response
                    response.addHeader(responseContactHeader);

                    // The 200 OK goes out before our own UPDATE, which carries the same body.
                    updateTransaction.sendResponse(response);
                    try {
                        // A failure to send our UPDATE is printed only; the 200 OK has already
                        // been sent.
                        sipUserAgent.sendUPDATE(body);
                    } catch(SipException se) {
                        System.out.println("Could not send the UPDATE request!");
                        se.printStackTrace();
                    }
                } else {
                    // Update is for releasing the resources
                    response = sipUserAgent.getMessageFactory().createResponse(Response.OK, update);
                    // Set the To tag
                    ToHeader responseToHeader = (ToHeader) response.getHeader(ToHeader.NAME);
                    // As above, the dialog's local tag when a dialog is known, else a new one.
                    if((sessionData != null) && (sessionData.getDialog() != null))
                        responseToHeader.setTag(sessionData.getDialog().getLocalTag());
                    else
                        responseToHeader.setTag(Utils.generateTag());

                    // Create the Contact header
                    SipURI responseContactURI = sipUserAgent.getAddressFactory().createSipURI(
                            sipUserAgent.getUser(), sipUserAgent.getSipStack().getIPAddress());
                    responseContactURI.setPort(sipUserAgent.getSipProvider().getListeningPoint().getPort());
                    Address responseContactAddress = sipUserAgent.getAddressFactory().createAddress(
                            sipUserAgent.getUser(), responseContactURI);
                    ContactHeader responseContactHeader = sipUserAgent.getHeaderFactory()
                            .createContactHeader(responseContactAddress);
                    // Add the Contact header to the response
                    response.addHeader(responseContactHeader);

                    updateTransaction.sendResponse(response);
                }
                if(response != null) {
                    System.out.println("Sent message:");
                    System.out.println("-------------------------------------");
                    System.out.println(response.toString());
                    System.out.println("-------------------------------------");
                }
            } catch(ParseException pe) {
                System.out.println("UPDATE received, but could not send response! Status code not supported!");
                pe.printStackTrace();
            } catch(SipException | InvalidArgumentException se) {
                System.out.println("UPDATE received, but could not send response!");
                se.printStackTrace();
            }
        }
    }

    protected void setSdpParameters(String sdpParameters) {
        this.sdpParameters = sdpParameters;
    }

    /**
     * @return Returns the finalProfile.
     */
    public Document getFinalProfile() {
        return finalProfile;
    }

    /**
     * @param profile The finalProfile to set, as a string.
     */
    void setFinalProfile(String profile) {
        // A null profile clears the document. A profile that fails to parse leaves the previous
        // document in place, because the assignment happens only on success.
        if(profile == null)
            finalProfile = null;
        else
            try {
                // A new ProfileManager is created for each call.
                ProfileManager profileManager = new ProfileManager();
                finalProfile = profileManager.stringToDocument(profile);
            } catch(IOException ioe) {
                ioe.printStackTrace();
            } catch(SAXException saxe) {
                saxe.printStackTrace();
            }
    }

    /*
     * Started when a 183 Session Progress response comes with a body.
     */
    protected void NegotiationInProgress(String sdpParameters, Vector AuthorizationToken, String callID,
            ResponseEvent responseEvent, SIPUserAgent sipUserAgent) {
        // Only the SDP and the response event are used here; the other arguments are ignored.
        this.responseEvent = responseEvent;
        sel.handleSessionParameterOffer(sdpParameters);
    }

    /**
     * Sends the user's SDP onward. With a pending 183 response event it is sent as a PRACK;
     * otherwise it answers the stored incoming INVITE.
     */
    public void continueSIPNegotiation(String sdpParameters) {
        try {
            System.out.println("Tu sam 3");
            // If there is a valid response event, continue with that negotiation (send PRACK)
            if(responseEvent != null) {
                if(sdpParameters == null)
                    System.out.println("SDP parametri su null!!!");
                // The PRACK reuses the 183 response event stored by NegotiationInProgress.
                sipUserAgent.sendPRACK(sdpParameters, responseEvent);
                // Else answer to the initial INVITE
            } else {
                // The INVITE snapshot is restored because the current session data may have been
                // replaced since the INVITE arrived.
                sipUserAgent.setSessionData(getInviteSessionData());
                sipUserAgent.answerCall(sdpParameters);
            }
        } catch(TransactionDoesNotExistException tdnee) {
            tdnee.printStackTrace();
        } catch(ParseException pe) {
            pe.printStackTrace();
        } catch(SipException se) {
            se.printStackTrace();
        } catch(InvalidArgumentException iae) {
            iae.printStackTrace();
        }
    }

    /**
     * Clearing the response event sends the user's next continueSIPNegotiation call down the
     * answerCall path instead of the PRACK path.
     */
    public void callIncoming(String caller, String sdpParameters) {
        /* Session is created only when INVITE is received */
        this.responseEvent = null;
        sel.handleSessionParameterOffer(sdpParameters);
    }

    /**
     * At the start of the session, immediately store some info from session data that may be lost later.
     * 
     * @param sessionData session data of the incoming INVITE
     */
    public void setInviteSessionData(SessionData sessionData) {
        // The first call stores a new SessionData built from the fields of the given session.
        // Later calls store the given object itself.
        if(inviteSessionData == null)
            inviteSessionData = new SessionData(sessionData.getLocalAddress(),
                    sessionData.getRemoteAddress(), sessionData.getCallIdHeader(), sessionData
                            .getLastTransaction(), sessionData.isLocallyInitiated());
        else
            inviteSessionData = sessionData;

    }

    /**
     * @return Returns the inviteSessionData.
     */
    public SessionData getInviteSessionData() {
        return inviteSessionData;
    }

    /**
     * Serializes the final profile with the default identity transformer. It returns null if the
     * transformer cannot be created or the transform fails.
     */
    private String getFinalProfileString() {
        StringWriter stringWriter;
        try {
            Source source = new DOMSource(getFinalProfile());
            stringWriter = new StringWriter();
            Result result = new StreamResult(stringWriter);
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            // The output goes into a StringWriter, so no file or stream needs closing.
            transformer.transform(source, result);
            return stringWriter.getBuffer().toString();
        } catch(TransformerConfigurationException e) {
            e.printStackTrace();
        } catch(TransformerException e) {
            e.printStackTrace();
        }
        return null;
    }
}
