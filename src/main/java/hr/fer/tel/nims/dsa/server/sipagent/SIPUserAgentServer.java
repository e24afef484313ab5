/*
 * Handles the SIP events the JAIN SIP stack delivers to one user agent. Incoming requests are
 * dispatched by method to handlers, and responses to this agent's own requests drive ACK sending
 * and session-state changes. Per-call state lives in SessionData records in the SIPUserAgent's
 * session mapping, keyed by Call-ID. Each handler checks the sender's user and host against the
 * record before acting. A second mapping keeps a copy of each incoming INVITE's data, so that a
 * later UPDATE can send the deferred 200 OK through establishDialog. Outcomes reach the service
 * layer through SipInterface callbacks, and setSipUserAgent must be called before events arrive.
 */
package hr.fer.tel.nims.dsa.server.sipagent;

import hr.fer.tel.nims.dsa.server.profilehandling.ProfileManager;
import hr.fer.tel.nims.dsa.server.sipinterface.SipInterface;

import java.text.ParseException;
import java.util.ListIterator;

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
import javax.sip.header.FromHeader;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Registered as the stack's SipListener. processResponse, processACK, processBYE and processCANCEL
 * are synchronized on this instance, while processINVITE holds the same lock only for its header,
 * transaction and state work.
 */
public class SIPUserAgentServer implements SipListener{

    /**
     * Supplies the provider, the message and header factories, the session mapping and the
     * isClient flag that every handler consults; it stays null until setSipUserAgent is called.
     */
    private SIPUserAgent sipUserAgent;
    /**
     * May be null; the INVITE, PRACK, UPDATE, response and timeout paths test it before calling
     * back, and the INVITE and PRACK paths skip their ringing or answering steps when it is null.
     */
    private SipInterface si;
    /**
     * Holds copies of incoming INVITE session data keyed by Call-ID; callIncoming writes entries,
     * establishDialog reads them, and processBYE removes them.
     */
    private SessionMapping inviteSessionMapping;

    /**
     * Only the service interface and the INVITE-copy mapping are set here; the agent arrives later
     * through setSipUserAgent.
     */
    public SIPUserAgentServer(SipInterface si){
        this.si = si;
        inviteSessionMapping = new SessionMapping();
    }
    
    /**
     * Logs the whole request, then picks a handler by exact, case-sensitive method name; any other
     * method, such as OPTIONS or INFO, is logged and left with no response.
     */
    public void processRequest(RequestEvent requestEvent) {
        Request request = requestEvent.getRequest();
        
        System.out.println("Received message:");
        System.out.println("-------------------------------------");
        System.out.println(request.toString());
        System.out.println("-------------------------------------");
        
        String method = request.getMethod();

        // Choose appropriate action based on the request
        if (method.equals("INVITE")) {
            // Only processINVITE lets InvalidArgumentException escape, so it is caught here; the
            // other handlers catch their own checked exceptions.
            try {
                processINVITE(requestEvent);
            } catch (InvalidArgumentException iae) {
                System.out.println("Invite received, but could not send response!");
                iae.printStackTrace();
            }
        } else if (method.equals("ACK")) {
            processACK(requestEvent);
        } else if (method.equals("BYE")) {
            processBYE(requestEvent);
        } else if (method.equals("CANCEL")) {
            processCANCEL(requestEvent);
        }else if(method.equals("PRACK")){
            processPRACK(requestEvent);
        }else if(method.equals("UPDATE")){
            processUPDATE(requestEvent);
        }
    }

    /**
     * Matches a response to its session by Call-ID and To header, then branches on the CSeq method
     * and status class. INVITE, UPDATE and PRACK final responses come first, then CANCEL
     * responses, and provisional responses come last.
     */
    public synchronized void processResponse(ResponseEvent responseEvent) {
        
        // Get appropriate transaction and response
        Response response = responseEvent.getResponse();
        ClientTransaction clientTransaction = responseEvent.getClientTransaction();
        
        System.out.println("Received message:");
        System.out.println("-------------------------------------");
        System.out.println(response.toString());
        System.out.println("-------------------------------------");

        // Get call ID header, abort if missing
        CallIdHeader callIdHeader = (CallIdHeader) response.getHeader(CallIdHeader.NAME);
        // Each missing mandatory header makes the method return silently, with nothing logged
        // beyond the printed response.
        if (callIdHeader == null) {
            return;
        }
        String callId = callIdHeader.getCallId();

        // Get to header, abort if missing
        ToHeader toHeader = (ToHeader) response.getHeader(ToHeader.NAME);
        if (toHeader == null) {
            return;
        }
        Address toAddress = toHeader.getAddress();
        SipURI toSipURI = (SipURI) toAddress.getURI();
        String user;
        // The display name is preferred and the URI user part is the fallback; the result is used
        // only in log lines.
        user = toAddress.getDisplayName();
        if (user == null) {
            user = toSipURI.getUser();
        }
        
        // Get from header, abort if missing
        FromHeader fromHeader = (FromHeader) response.getHeader(FromHeader.NAME);
        if (fromHeader == null) {
            return;
        }

        try {
            // Get the status code and cSeq header from the response
            int statusCode = response.getStatusCode();
            CSeqHeader cSeq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
            if(199 < statusCode && statusCode < 300 && cSeq.getMethod().equals("BYE")){
            }
            // Get the user URI from the session data repository
            SessionData sessionData = sipUserAgent.getSessionDataMapping().getSessionData(callId);
            // A response whose Call-ID has no session record is dropped, for example one arriving
            // after processBYE removed the call.
            if (sessionData == null) {
                return;
            }
            // For a response to a request this agent sent, the To header names the remote party,
            // so its user and host must equal the stored remote user and host or the response is
            // ignored.
            if (!toSipURI.getUser().equals(sessionData.getRemoteUser())
                    || !toSipURI.getHost().equals(sessionData.getRemoteHost())
                    || !callId.equals(sessionData.getCallId())) {
                return;
            }
            // Create an ACK request and send it, if the communication was successful
            if ((cSeq.getMethod().equals("INVITE") || cSeq.getMethod().equals("UPDATE") || cSeq.getMethod().equals("PRACK"))
                    && statusCode > 199) {
                if (199 < statusCode && statusCode < 300) {
                    if (cSeq.getMethod().equals("INVITE")) {
                        // The ACK's own Route headers are dropped and rebuilt from the request of
                        // the dialog's first transaction. That request's Route entries go in
                        // first, followed by its Record-Route entries, each turned into a new
                        // Route header in the order read.
                        Request ack = clientTransaction.createAck();
                        ack.removeHeader(RouteHeader.NAME);
                        
                        ListIterator routeHeaders = sessionData.getDialog().getFirstTransaction().getRequest().getHeaders("Route");
                        ListIterator recordRouteHeaders = sessionData.getDialog().getFirstTransaction().getRequest().getHeaders("Record-Route");
                        
                        if (routeHeaders != null) {
                            while (routeHeaders.hasNext()) {
                                RouteHeader routeHeader = sipUserAgent.getHeaderFactory().createRouteHeader(((RouteHeader) routeHeaders.next()).getAddress());
                                ack.addHeader(routeHeader);
                            }
                        }
                        if (recordRouteHeaders != null) {
                            while (recordRouteHeaders.hasNext()) {
                                RouteHeader routeHeader = sipUserAgent.getHeaderFactory().createRouteHeader(((RecordRouteHeader) recordRouteHeaders.next()).getAddress());
                                ack.addHeader(routeHeader);
                            }
                        }

                        // The ACK is sent through a new client transaction of its own rather than
                        // through the INVITE's transaction.
                        ClientTransaction ackTransaction = sipUserAgent.getSipProvider().getNewClientTransaction(ack);

                        ackTransaction.sendRequest();
                        
                        System.out.println("Sent message:");
                        System.out.println("-------------------------------------");
                        System.out.println(ack.toString());
                        System.out.println("-------------------------------------");

                        // Store the local state
                        if(!sessionData.isSessionActive()){
                            sessionData.setActive(true);
                            sessionData.setDialog(clientTransaction.getDialog());
                            
                            SipURI requestUri = (SipURI) ack.getRequestURI();
                            ToHeader ackToHeader = (ToHeader) ack.getHeader(ToHeader.NAME);
                            SipURI toUri = (SipURI) ackToHeader.getAddress().getURI();

                            System.out.println("-------------------------------------");
                            System.out.println("Session successfully setup with " + toUri.getUser() + " at " + requestUri.getHost());
                            System.out.println("-------------------------------------");
                            
                            // Inform the requested service of the acceptance of the invitation
                            if(si != null && !sipUserAgent.isClient){
                                si.handleSipSessionEstablishedEvent(null, null);
                            }
                        }
                    }else if(cSeq.getMethod().equals("PRACK")){
                    }else if(cSeq.getMethod().equals("UPDATE")){
                    }
                } else if (300 <= statusCode) {
                    // Only an INVITE is acknowledged; an UPDATE or a PRACK has no ACK
                    if (cSeq.getMethod().equals("INVITE")) {
                        // The ACK for a failure response is sent without the Route rebuilding used
                        // for 2xx.
                        Request ack = clientTransaction.createAck();
                        ClientTransaction ackTransaction = sipUserAgent.getSipProvider().getNewClientTransaction(ack);

                        ackTransaction.sendRequest();
                        
                        System.out.println("Sent message:");
                        System.out.println("-------------------------------------");
                        System.out.println(ack.toString());
                        System.out.println("-------------------------------------");
                    }
                    
                        System.out.println("-------------------------------------");
                        System.out.println("Failed to setup a session with " +user+" at "+sessionData.getRemoteAddress());
                        System.out.println("-------------------------------------");
                    
                    // A record still in STARTED has never been set up, so it reports establishment
                    // failure and is removed. Any other state reports a failed update, keeps the
                    // session, and resets both state and previous state to IDLE.
                    if(si != null){

                        // Inform the requested service that the conversation could not be established
                        if(sessionData.getState() == SessionData.STARTED){
                            si.handleSipSessionEstablishmentFailedEvent("\nA status code > 299 response to an INVITE, a PRACK or an UPDATE has been received!\n", sessionData.getRemoteHost());
                            sipUserAgent.getSessionDataMapping().removeSessionData(callId);
                        }else{
                            si.handleSipSessionUpdateFailedEvent("\nA status code > 299 response to an INVITE, a PRACK or an UPDATE has been received!\n", sessionData.getRemoteHost());
                            sessionData.setState(SessionData.IDLE);
                            sessionData.setPreviousState(SessionData.IDLE);
                        }
                    }
                }
            } else if (cSeq.getMethod().equals("CANCEL")) {
                // A 2xx or a 481 to a CANCEL both count as a completed cancellation and remove the
                // record; other statuses leave it in place.
                if (199 < statusCode && statusCode < 300) {
                    System.out.println("-------------------------------------");
                    System.out.println("Call to "+user+" at "+sessionData.getRemoteAddress()+" has been cancelled");
                    System.out.println("-------------------------------------");

                    sipUserAgent.getSessionDataMapping().removeSessionData(callId);
                } else if (statusCode == Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST) {
                    System.out.println("-------------------------------------");
                    System.out.println("Call to "+user+" at "+sessionData.getRemoteAddress()+" has been cancelled");
                    System.out.println("-------------------------------------");
                    
                    sipUserAgent.getSessionDataMapping().removeSessionData(callId);
                }
            } else if ((statusCode > 199 && statusCode < 300) || (statusCode > 299 && statusCode < 200)) {
            } else if (99 < statusCode && statusCode < 200) {
                if (statusCode == Response.RINGING) {
                    System.out.println("-------------------------------------");
                    System.out.println("Ringing...");
                    System.out.println("-------------------------------------");
                    sessionData.setDialog(clientTransaction.getDialog());
                }
            }
            
        } catch (TransactionDoesNotExistException tdne) {
            System.out.println("Couldn't send the bye message after the unsuccesful final response!");
            tdne.printStackTrace();
        } catch (SipException e) {
            System.out.println("Response received, but could not send ACK or BYE!");
            e.printStackTrace();
        }
    }

    /**
     * Finds the timed-out transaction on either side and its session by Call-ID. Only a timeout of
     * the session's last transaction counts, so timeouts of transactions already superseded by a
     * later request are ignored.
     */
    public void processTimeout(TimeoutEvent timeoutEvent) {
        Transaction timedoutTransaction;
        if (timeoutEvent.isServerTransaction()) {
            timedoutTransaction = timeoutEvent.getServerTransaction();
        } else {
            timedoutTransaction = timeoutEvent.getClientTransaction();
        }
        Request request = timedoutTransaction.getRequest();

        // Get call ID header, abort if missing
        CallIdHeader callIdHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
        if (callIdHeader == null) {
            return;
        }
        String callId = callIdHeader.getCallId();
    
        SessionData sessionData = sipUserAgent.getSessionDataMapping().getSessionData(callId);
        if (sessionData != null) {
            if (timedoutTransaction.equals(sessionData.getLastTransaction())) {
                // On an active session a timeout is only logged; the session and its state are
                // kept.
                if (sessionData.isSessionActive()) {
                    System.out.println("-------------------------------------");
                    System.out.println("A timeout has occured on a transaction belonging to the current session!");
                    System.out.println("-------------------------------------");
                } else {
                    String user = sessionData.getRemoteUserDisplayName();
                    if (user == null) {
                        user = sessionData.getRemoteUser();
                    }
                    System.out.println("-------------------------------------");
                    System.out.println("Failed to set up a session with " + user+" at "+sessionData.getRemoteAddress());
                    System.out.println("-------------------------------------");                  

                    if(si != null){

                        // Only a session still in STARTED is reported and removed; a failed
                        // re-setup in another state is just logged.
                        if(sessionData.getState() == SessionData.STARTED){
                            
                            // Inform the service about the failure
                            si.handleSipSessionEstablishmentFailedEvent("\nA timeout event has been receieved!\n", sessionData.getRemoteHost());
                            // Remove the session from the list
                            sipUserAgent.getSessionDataMapping().removeSessionData(callId);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * These three SipListener events cause no action in this class.
     */
    public void processIOException(IOExceptionEvent exceptionEvent) {
    }

    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
    }

    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
    }

    /**
     * Validates the INVITE, gets or creates its server transaction, then declines, rejects, or
     * records the call under the lock. Once the lock is released, callIncoming answers it.
     */
    private void processINVITE(RequestEvent inviteEvent) throws InvalidArgumentException{
        try {
            SessionData sessionData;
            synchronized (this) {
                Request invite = inviteEvent.getRequest();

                // Get call ID header, abort if missing
                CallIdHeader callIdHeader = (CallIdHeader) invite.getHeader(CallIdHeader.NAME);
                if (callIdHeader == null) {
                    return;
                }
                String callId = callIdHeader.getCallId();

                // Get from header, abort if missing
                FromHeader fromHeader = (FromHeader) invite.getHeader(FromHeader.NAME);
                if (fromHeader == null) {
                    return;
                }
                Address fromAddress = fromHeader.getAddress();
                SipURI sipURI = (SipURI) fromAddress.getURI();
                String user;
                user = fromAddress.getDisplayName();
                if (user == null) {
                    user = sipURI.getUser();
                }

                // Get the to header, abort if missing
                ToHeader toHeader = (ToHeader) invite.getHeader(ToHeader.NAME);
                if (toHeader == null) {
                    return;
                }
                Address toAddress = toHeader.getAddress();

                ServerTransaction inviteTransaction = null;
                
                // Check if the server transaction already exists
                inviteTransaction = inviteEvent.getServerTransaction();
                if (inviteTransaction == null) {
                    try {
                        inviteTransaction = sipUserAgent.getSipProvider().getNewServerTransaction(invite);
                    } catch (TransactionAlreadyExistsException taee) {
                        taee.printStackTrace();
                        return;
                    } catch (TransactionUnavailableException tue) {
                        tue.printStackTrace();
                        return;
                    }
                }

                // Decline the request when not acting as a client
                if (!sipUserAgent.isClient) {
                    Response decline = sipUserAgent.getMessageFactory().createResponse(Response.DECLINE, invite);
                    inviteTransaction.sendResponse(decline);
                    return;
                }

                // Get the user URI from the session data repository
                sessionData = sipUserAgent.getSessionDataMapping().getSessionData(callId);

                // If there is session data in the repository
                if (sessionData != null) {
                    // A record exists for this Call-ID but the From user or host differs from the
                    // stored remote party, so the INVITE is refused with 486 Busy Here and the
                    // record is left untouched.
                    if (!sipURI.getUser().equals(sessionData.getRemoteUser()) || !sipURI.getHost().equals(sessionData.getRemoteHost()) || !callId.equals(sessionData.getCallId())) {
                        Response busy = sipUserAgent.getMessageFactory().createResponse(Response.BUSY_HERE, invite);
                        inviteTransaction.sendResponse(busy);
                        
                        System.out.println("Sent message:");
                        System.out.println("-------------------------------------");
                        System.out.println(busy.toString());
                        System.out.println("-------------------------------------");
                            
                        return;
                    }

                    // A re-INVITE on a known call becomes the record's last transaction. Its state
                    // is saved as the previous state when it is IDLE, CHANGING_RESOURCE_OCCURRED
                    // or CHANGING_SERVICE_OCCURRED; otherwise the previous state is left as it
                    // was. The state then becomes CHANGING_CLIENT_OCCURRED.
                    sessionData.setLastTransaction(inviteTransaction);
                
                    if(sessionData.getState() == SessionData.IDLE){
                        sessionData.setPreviousState(SessionData.IDLE);
                    }else if(sessionData.getState() == SessionData.CHANGING_RESOURCE_OCCURRED){
                        sessionData.setPreviousState(SessionData.CHANGING_RESOURCE_OCCURRED);
                    }else if(sessionData.getState() == SessionData.CHANGING_SERVICE_OCCURRED){
                        sessionData.setPreviousState(SessionData.CHANGING_SERVICE_OCCURRED);
                    }
                    sessionData.setState(SessionData.CHANGING_CLIENT_OCCURRED);

                // If there is no session data in the repository
                } else {
                    // For an incoming call the To address is stored as the local side and the From
                    // address as the remote side, and the final false marks the session as not
                    // locally initiated, matching the argument order that setInviteSessionData
                    // copies.
                    sessionData = new SessionData(toAddress, fromAddress, callIdHeader, inviteTransaction, false);

                    // Add the session to the list
                    sipUserAgent.getSessionDataMapping().addSessionData(sessionData);
                }
            
                // Send ringing response
                if(si != null){
                    // 180 Ringing is sent only when a service interface exists, the same condition
                    // that gates callIncoming below.
                    Response ringing = sipUserAgent.getMessageFactory().createResponse(Response.RINGING, invite);
                    inviteTransaction.sendResponse(ringing);
                    
                    System.out.println("Sent message:");
                    System.out.println("-------------------------------------");
                    System.out.println(ringing.toString());
                    System.out.println("-------------------------------------");
                }
            }
            // Inform the requested service of a new incoming conversation
            if(si != null){
                callIncoming(sessionData);
            }

        } catch (ParseException pe) {
            System.out.println("Invite received, but could not send response! Status code not supported!");
            pe.printStackTrace();
        } catch (SipException se) {
            System.out.println("Invite received, but could not send response!");
            se.printStackTrace();
        } catch (ClassCastException cce) {
            System.out.println("Received a corrupt invitation! Ignoring...");
            cce.printStackTrace();
        }
    }

    /**
     * Completes an incoming INVITE or re-INVITE. The ACK's From must match the stored remote
     * party, and the ACK's server transaction becomes the record's last transaction before the
     * dialog state is checked.
     */
    private synchronized void processACK(RequestEvent ackEvent) {
        // Get appropriate transaction and request
        Request ack = ackEvent.getRequest();
        ServerTransaction ackTransaction = ackEvent.getServerTransaction();

        // Get call ID header, abort if missing
        CallIdHeader callIdHeader = (CallIdHeader) ack.getHeader(CallIdHeader.NAME);
        if (callIdHeader == null) {
            return;
        }
        String callId = callIdHeader.getCallId();

        // Get from header, abort if missing
        FromHeader fromHeader = (FromHeader) ack.getHeader(FromHeader.NAME);
        if (fromHeader == null) {
            return;
        }
        Address fromAddress = fromHeader.getAddress();
        SipURI fromSipURI = (SipURI) fromAddress.getURI();
        String user;
        user = fromAddress.getDisplayName();
        if (user == null) {
            user = fromSipURI.getUser();
        }

        // Get to header, abort if missing
        ToHeader toHeader = (ToHeader) ack.getHeader(ToHeader.NAME);
        if (toHeader == null) {
            return;
        }
        // Get the user URI from the session data repository
        SessionData sessionData = sipUserAgent.getSessionDataMapping().getSessionData(callId);
        if(sessionData == null)
            return;
        if(!fromSipURI.getUser().equals(sessionData.getRemoteUser()) || !fromSipURI.getHost().equals(sessionData.getRemoteHost()) || !callId.equals(sessionData.getCallId())){
            return;
        }
        
        sessionData.setLastTransaction(ackTransaction);

        // Set the current state to active
        DialogState dialogState = ackTransaction.getDialog().getState();
        // A confirmed dialog marks the session active. STARTED moves to IDLE before the
        // established callback runs, and IDLE reports a changed final profile. Any other state
        // only sets the active flag.
        if (dialogState.getValue() == DialogState._CONFIRMED) {
            System.out.println("-------------------------------------");
            System.out.println("Session successfully set up with " + user + " at " + fromSipURI.getHost());
            System.out.println("-------------------------------------");
            
            sessionData.setActive(true);

            if(sessionData.getState() == SessionData.STARTED){
                // Prints the final profile serialized by ProfileManager before the state changes.
                System.out.println("ISPIS ZA OGIJA "+new ProfileManager().getStringFromDocument(sessionData.getFinalProfile()));

                sessionData.setState(SessionData.IDLE);
                sessionData.setPreviousState(SessionData.IDLE);

                // Inform the requested service that the conversation has been established
                si.handleSipSessionEstablishedEvent(new ProfileManager().getStringFromDocument(sessionData.getFinalProfile()), sessionData.getRemoteHost());

            }else if(sessionData.getState() == SessionData.IDLE){
                
                si.handleFinalServiceProfileChangedEvent(new ProfileManager().getStringFromDocument(sessionData.getFinalProfile()), "\nSession updated!\n", sessionData.getRemoteHost());
            }
                
        } else {
            // With an unconfirmed dialog, a STARTED session reports establishment failure and is
            // removed, while an IDLE one reports a failed update and is kept.
            if(sessionData.getState() == SessionData.STARTED){
                si.handleSipSessionEstablishmentFailedEvent("\nSIP stack error!\nAn ACK has been received, but the session has not been properly established!\n", sessionData.getRemoteHost());
                sipUserAgent.getSessionDataMapping().removeSessionData(callId);
            }else if(sessionData.getState() == SessionData.IDLE){
                si.handleSipSessionUpdateFailedEvent("\nSIP stack error!\nAn ACK has been received, but the session has not been properly updated!\n", sessionData.getRemoteHost());
            }
        }
    }

    /**
     * Accepts a BYE only from the recorded remote party of a known Call-ID, and any other BYE is
     * ignored with no response. Once accepted, the teardown runs even if the 200 OK cannot be
     * sent.
     */
    private synchronized void processBYE(RequestEvent byeEvent) {
        // Get appropriate request and transaction
        Request bye = byeEvent.getRequest();
        ServerTransaction byeTransaction = byeEvent.getServerTransaction();

        // Get call ID header, abort if missing
        CallIdHeader callIdHeader = (CallIdHeader) bye.getHeader(CallIdHeader.NAME);
        if (callIdHeader == null) {
            return;
        }
        String callId = callIdHeader.getCallId();

        // Get from header, abort if missing
        FromHeader fromHeader = (FromHeader) bye.getHeader(FromHeader.NAME);
        if (fromHeader == null) {
            return;
        }
        Address fromAddress = fromHeader.getAddress();
        SipURI sipURI = (SipURI) fromAddress.getURI();
        String user;
        user = fromAddress.getDisplayName();
        if (user == null) {
            user = sipURI.getUser();
        }

        // Get the user URI from the session data repository
        SessionData sessionData = sipUserAgent.getSessionDataMapping().getSessionData(callId);
        if (sessionData != null) {
            if (!sipURI.getUser().equals(sessionData.getRemoteUser()) || !sipURI.getHost().equals(sessionData.getRemoteHost()) || !callId.equals(sessionData.getCallId())) {
                return;
            }

        } else {
            return;
        }

        // Create an ok response for the bye and send it
        try {
            // The 200 OK is sent on the server transaction the stack supplied with the event.
            Response response = sipUserAgent.getMessageFactory().createResponse(Response.OK, bye);
            byeTransaction.sendResponse(response);
            
            System.out.println("Sent message:");
            System.out.println("-------------------------------------");
            System.out.println(response.toString());
            System.out.println("-------------------------------------");
        } catch (ParseException pe) {
            pe.printStackTrace();
        } catch (SipException | InvalidArgumentException se) {
            se.printStackTrace();
            System.out.println("Bye received, but could not send response!");
        }
        
        System.out.println("-------------------------------------");
        System.out.println("Call to " + user + " at " + sessionData.getRemoteAddress() + " has been terminated");
        System.out.println("-------------------------------------");

        // Inform the requested service that the session has been terminated
        si.handleSipSessionTerminatedEvent(sessionData.getRemoteHost());

        // Remove the session from the list
        sipUserAgent.getSessionDataMapping().removeSessionData(callId);
        // Removing the INVITE copy as well stops a later call that reuses this Call-ID from
        // finding the old INVITE transaction in establishDialog.
        inviteSessionMapping.removeSessionData(callId);
    }

    /**
     * An unknown Call-ID, a sender that is not the recorded remote party, or an already active
     * session each get 481. Otherwise a pending INVITE is ended with 487, the CANCEL gets 200, the
     * service is told, and the record is removed.
     */
    private synchronized void processCANCEL(RequestEvent cancelEvent) {

        // Get appropriate transaction, request, response
        ServerTransaction cancelTransaction = cancelEvent.getServerTransaction();
        Request cancel = cancelEvent.getRequest();

        try {
            // Get call ID header, abort if missing
            CallIdHeader callIdHeader = (CallIdHeader) cancel.getHeader(CallIdHeader.NAME);
            if (callIdHeader == null) {
                return;
            }
            String callId = callIdHeader.getCallId();
        
            // Get the user URI from the session data repository
            SessionData sessionData = sipUserAgent.getSessionDataMapping().getSessionData(callId);
            if (sessionData == null) {
                Response response = sipUserAgent.getMessageFactory().createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, cancel);
                cancelTransaction.sendResponse(response);
                
                System.out.println("Sent message:");
                System.out.println("-------------------------------------");
                System.out.println(response.toString());
                System.out.println("-------------------------------------");
                
                return;
            }

            // Get from header, abort if missing
            FromHeader fromHeader = (FromHeader) cancel.getHeader(FromHeader.NAME);
            // Unlike the unknown-Call-ID case, a CANCEL without a From header gets no response at
            // all.
            if (fromHeader == null) {
                return;
            }
            Address fromAddress = fromHeader.getAddress();
            SipURI sipURI = (SipURI) fromAddress.getURI();
            String user;
            user = fromAddress.getDisplayName();
            if (user == null) {
                user = sipURI.getUser();
            }

            if (!sipURI.getUser().equals(sessionData.getRemoteUser()) || !sipURI.getHost().equals(sessionData.getRemoteHost()) || !callId.equals(sessionData.getCallId())) {
                Response response = sipUserAgent.getMessageFactory().createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, cancel);
                cancelTransaction.sendResponse(response);
                
                System.out.println("Sent message:");
                System.out.println("-------------------------------------");
                System.out.println(response.toString());
                System.out.println("-------------------------------------");
                
                return;
            }

            // Once the session is active there is nothing pending to cancel, so the CANCEL gets
            // 481 and the session continues.
            if (sessionData.isSessionActive()) {
                Response response = sipUserAgent.getMessageFactory().createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, cancel);
                cancelTransaction.sendResponse(response);
                
                System.out.println("Sent message:");
                System.out.println("-------------------------------------");
                System.out.println(response.toString());
                System.out.println("-------------------------------------");
                
            } else {
                // The last transaction is expected to be the pending server transaction. If it is
                // a client transaction, the cast throws, the exception is caught below, and no
                // response or callback follows.
                ServerTransaction lastTransaction = (ServerTransaction) sessionData.getLastTransaction();
                Request lastRequest = lastTransaction.getRequest();
                if (lastRequest.getMethod().equals("INVITE")) {
                    Response inviteResponse = sipUserAgent.getMessageFactory().createResponse(Response.REQUEST_TERMINATED, lastRequest);
                    // The reason phrase is set explicitly on the 487 before it goes out on the
                    // INVITE's own transaction.
                    inviteResponse.setReasonPhrase("Request Terminated");
                    lastTransaction.sendResponse(inviteResponse);
                    
                    System.out.println("Sent message:");
                    System.out.println("-------------------------------------");
                    System.out.println(inviteResponse.toString());
                    System.out.println("-------------------------------------");
                    
                }
                Response cancelResponse = sipUserAgent.getMessageFactory().createResponse(Response.OK, cancel);
                cancelTransaction.sendResponse(cancelResponse);
                
                System.out.println("Sent message:");
                System.out.println("-------------------------------------");
                System.out.println(cancelResponse.toString());
                System.out.println("-------------------------------------");
                
                // Inform the requested service about the cancellation
                si.handleSipSessionEstablishmentFailedEvent("\nA CANCEL has been received!\nSession is cancelled!\n", sessionData.getRemoteHost());

                // Remove the session from the list
                sipUserAgent.getSessionDataMapping().removeSessionData(callId);

            }
            
        } catch (ParseException pe) {
            pe.printStackTrace();
            System.out.println("Cancel received, but could not send response!");
        } catch (SipException | InvalidArgumentException se) {
            se.printStackTrace();
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }
    }

    /**
     * Follows the same header, transaction, decline and busy checks as processINVITE, creating a
     * record if none exists. It then stores the PRACK body as the session's final profile and
     * answers through the agent.
     */
    private void processPRACK(RequestEvent prackEvent) {
        try {
            // Get appropriate request and transaction
            Request prack = prackEvent.getRequest();

            // Get call ID header, abort if missing
            CallIdHeader callIdHeader = (CallIdHeader) prack.getHeader(CallIdHeader.NAME);
            if (callIdHeader == null) {
                return;
            }
            String callId = callIdHeader.getCallId();

            // Get from header, abort if missing
            FromHeader fromHeader = (FromHeader) prack.getHeader(FromHeader.NAME);
            if (fromHeader == null) {
                return;
            }
            Address fromAddress = fromHeader.getAddress();
            SipURI sipURI = (SipURI) fromAddress.getURI();
            String user;
            user = fromAddress.getDisplayName();
            if (user == null) {
                user = sipURI.getUser();
            }

            // Get to header, abort if missing
            ToHeader toHeader = (ToHeader) prack.getHeader(ToHeader.NAME);
            if (toHeader == null) {
                return;
            }
            Address toAddress = toHeader.getAddress();

            ServerTransaction prackTransaction = null;
            
            // Check if the server transaciton already exists
            prackTransaction = prackEvent.getServerTransaction();
            if (prackTransaction == null) {
                try {
                    prackTransaction = sipUserAgent.getSipProvider().getNewServerTransaction(prack);
                } catch (TransactionAlreadyExistsException taee) {
                    taee.printStackTrace();
                    return;
                } catch (TransactionUnavailableException tue) {
                    tue.printStackTrace();
                    return;
                }
            }

            // Decline the request when not acting as a client
            if (!sipUserAgent.isClient) {
                Response decline = sipUserAgent.getMessageFactory().createResponse(Response.DECLINE, prack);
                prackTransaction.sendResponse(decline);
                return;
            }

            // Get the user URI from the session data repository
            SessionData sessionData = sipUserAgent.getSessionDataMapping().getSessionData(callId);
            // If there is session data in the repository
            if (sessionData != null) {
                if (!sipURI.getUser().equals(sessionData.getRemoteUser()) || !sipURI.getHost().equals(sessionData.getRemoteHost()) || !callId.equals(sessionData.getCallId())) {
                    Response busy = sipUserAgent.getMessageFactory().createResponse(Response.BUSY_HERE, prack);
                    prackTransaction.sendResponse(busy);
                    
                    System.out.println("Sent message:");
                    System.out.println("-------------------------------------");
                    System.out.println(busy.toString());
                    System.out.println("-------------------------------------");
                    
                    return;
                }

                sessionData.setLastTransaction(prackTransaction);
            // If there is no session data in the repository
            } else { 
                sessionData = new SessionData(toAddress, fromAddress, callIdHeader, prackTransaction, false);

                // Add the session to the list
                sipUserAgent.getSessionDataMapping().addSessionData(sessionData);
            }

            byte[] bodyInBytes = prack.getRawContent();
            // The body bytes are decoded with the platform default charset, and a PRACK without a
            // body stores a null profile.
            String profile = bodyInBytes == null ? null : new String(bodyInBytes);
            System.out.println("\nFinal profile:\n"+profile);
            sessionData.setFinalProfile(profile);
            System.out.println("ISPIS ZA OGIJA "+new ProfileManager().getStringFromDocument(sessionData.getFinalProfile()));
            // Answer the PRACK
            if(si != null){
                // The PRACK is answered with a null body, and the answer is sent only when a
                // service interface exists.
                sipUserAgent.answerCall(null, prack);
            }
            
        } catch (ParseException pe) {
            System.out.println("Prack received, but could not send response! Status code not supported!");
            pe.printStackTrace();
        } catch (SipException se) {
            System.out.println("Invite received, but could not send response!");
            se.printStackTrace();
        } catch (ClassCastException cce) {
            System.out.println("Received a corrupt invitation! Ignoring...");
            cce.printStackTrace();
        } catch (InvalidArgumentException iae) {
            iae.printStackTrace();
        }

    }

    /**
     * Runs the session-state machine for UPDATE after the same header, transaction, decline and
     * busy checks as processPRACK. It answers the UPDATE, advances the state using the current and
     * previous state and whether the remote party originated the request, then sends the deferred
     * 200 OK to the INVITE if it is still pending.
     */
    public void processUPDATE(RequestEvent updateEvent) {
        try {
            // Get appropriate request and transaction
            Request update = updateEvent.getRequest();

            // Get call ID header, abort if missing
            CallIdHeader callIdHeader = (CallIdHeader) update.getHeader(CallIdHeader.NAME);
            if (callIdHeader == null) {
                return;
            }
            String callId = callIdHeader.getCallId();

            // Get from header, abort if missing
            FromHeader fromHeader = (FromHeader) update.getHeader(FromHeader.NAME);
            if (fromHeader == null) {
                return;
            }
            Address fromAddress = fromHeader.getAddress();
            SipURI sipURI = (SipURI) fromAddress.getURI();
            String user;
            user = fromAddress.getDisplayName();
            if (user == null) {
                user = sipURI.getUser();
            }

            // Get to header, abort if missing
            ToHeader toHeader = (ToHeader) update.getHeader(ToHeader.NAME);
            if (toHeader == null) {
                return;
            }
            Address toAddress = toHeader.getAddress();

            ServerTransaction updateTransaction = null;
            
            // Check if the server transaciton already exists
            updateTransaction = updateEvent.getServerTransaction();
            if (updateTransaction == null) {
                try {
                    updateTransaction = sipUserAgent.getSipProvider().getNewServerTransaction(update);
                } catch (TransactionAlreadyExistsException taee) {
                    taee.printStackTrace();
                    return;
                } catch (TransactionUnavailableException tue) {
                    tue.printStackTrace();
                    return;
                }
            }

            // Decline the request when not acting as a client
            if (!sipUserAgent.isClient) {
                Response decline = sipUserAgent.getMessageFactory().createResponse(Response.DECLINE, update);
                updateTransaction.sendResponse(decline);
                return;
            }

            // Get the user URI from the session data repository
            SessionData sessionData = sipUserAgent.getSessionDataMapping().getSessionData(callId);
            
            if (sessionData != null) {
                System.out.println("ISPIS ZA OGIJA "+new ProfileManager().getStringFromDocument(sessionData.getFinalProfile()));
            }

            // If there is session data in the repository
            if (sessionData != null) {
                if (!sipURI.getUser().equals(sessionData.getRemoteUser()) || !sipURI.getHost().equals(sessionData.getRemoteHost()) || !callId.equals(sessionData.getCallId())) {
                    Response busy = sipUserAgent.getMessageFactory().createResponse(Response.BUSY_HERE, update);
                    updateTransaction.sendResponse(busy);
                    
                    System.out.println("Sent message:");
                    System.out.println("-------------------------------------");
                    System.out.println(busy.toString());
                    System.out.println("-------------------------------------");
                    
                    return;
                }
                sessionData.setLastTransaction(updateTransaction);
            // If there is no session data in the repository
            } else {
                sessionData = new SessionData(toAddress, fromAddress, callIdHeader, updateTransaction, false);
                sipUserAgent.getSessionDataMapping().addSessionData(sessionData);
            }

            byte[] bodyInBytes = update.getRawContent();
            String body = bodyInBytes == null ? null : new String(bodyInBytes);
            // This is computed from the Via headers before any state changes; see
            // isRemoteUserOriginatingSender for the host and port comparison.
            boolean remoteUserOriginatingSender = isRemoteUserOriginatingSender(update,sessionData);

            // Answer the update and advance the session state
            if (si != null) {
                sipUserAgent.answerCall(null, update);
               
                // In IDLE, an UPDATE from the remote party reports released network resources
                // without changing state. An UPDATE from elsewhere moves the record to
                // CHANGING_RESOURCE_OCCURRED with previous state IDLE and forwards the body with
                // sendUpdate.
                if(sessionData.getState() == SessionData.IDLE){
                    if(remoteUserOriginatingSender){
                        
                        // Send NetworkResourcesReleased
                        si.handleNetworkResourcesReleasedEvent(sessionData.getRemoteHost());
                    }else{
                        sessionData.setState(SessionData.CHANGING_RESOURCE_OCCURRED);
                        sessionData.setPreviousState(SessionData.IDLE);
                        sipUserAgent.sendUpdate(body,callId);
                    }
                }else if(sessionData.getState() == SessionData.CHANGING_SERVICE_OCCURRED){
                    // For example, with state CHANGING_SERVICE_OCCURRED, previous state IDLE, and
                    // an UPDATE whose bottom Via matches the remote host and port, the body
                    // becomes the final profile and the state returns to IDLE. setFinalProfile's
                    // result then picks the changed-profile callback or the update-failed
                    // callback.
                    if(remoteUserOriginatingSender){
                        if(sessionData.getPreviousState() == SessionData.IDLE){

                            System.out.println("setam 1 "+body);
                            boolean profileSet = sessionData.setFinalProfile(body);
                            sessionData.setState(SessionData.IDLE);
                            if(profileSet)
                                si.handleFinalServiceProfileChangedEvent(new ProfileManager().getStringFromDocument(sessionData.getFinalProfile()), "\nSession updated or resources used for streaming released!\n", sessionData.getRemoteHost());
                            else
                                si.handleSipSessionUpdateFailedEvent("\nThe new final profile could not be read!\n", sessionData.getRemoteHost());
                        }else if(sessionData.getPreviousState() == SessionData.CHANGING_RESOURCE_OCCURRED){
                            // When another change was recorded as previous, that change becomes
                            // the current state and the previous state becomes IDLE, so the next
                            // matching UPDATE can finish it.
                            sessionData.setState(SessionData.CHANGING_RESOURCE_OCCURRED);
                            sessionData.setPreviousState(SessionData.IDLE);
                        }else if(sessionData.getPreviousState() == SessionData.CHANGING_CLIENT_OCCURRED){
                            sessionData.setState(SessionData.CHANGING_CLIENT_OCCURRED);
                            sessionData.setPreviousState(SessionData.IDLE);
                        }
                    }else{
                        sessionData.setState(SessionData.CHANGING_RESOURCE_OCCURRED);
                        sessionData.setPreviousState(SessionData.CHANGING_SERVICE_OCCURRED);

                        sipUserAgent.sendUpdate(body,callId);
                    }
                }else if(sessionData.getState() == SessionData.CHANGING_RESOURCE_OCCURRED){
                    // Here the origin of the request is not tested; the previous state alone
                    // decides whether the body is stored and the session finishes, or the previous
                    // change is resumed.
                    if(sessionData.getPreviousState() == SessionData.IDLE){

                        System.out.println("Setam 2"+body);
                        boolean profileSet = sessionData.setFinalProfile(body);
                        sessionData.setState(SessionData.IDLE);
                        if(profileSet)
                            si.handleFinalServiceProfileChangedEvent(new ProfileManager().getStringFromDocument(sessionData.getFinalProfile()), "\nSession updated!\n", sessionData.getRemoteHost());
                        else
                            si.handleSipSessionUpdateFailedEvent("\nThe new final profile could not be read!\n", sessionData.getRemoteHost());
                    }else if(sessionData.getPreviousState() == SessionData.CHANGING_SERVICE_OCCURRED){
                        sessionData.setState(SessionData.CHANGING_SERVICE_OCCURRED);
                        sessionData.setPreviousState(SessionData.IDLE);
                    }else if(sessionData.getPreviousState() == SessionData.CHANGING_CLIENT_OCCURRED){
                        sessionData.setState(SessionData.CHANGING_CLIENT_OCCURRED);
                        sessionData.setPreviousState(SessionData.IDLE);
                    }
                }else if(sessionData.getState() == SessionData.CHANGING_CLIENT_OCCURRED){
                    // From the remote party with previous state IDLE, the body is stored and the
                    // state returns to IDLE, but unlike the other branches no service callback
                    // follows and setFinalProfile's result is not checked.
                    if(remoteUserOriginatingSender){
                        if(sessionData.getPreviousState() == SessionData.IDLE){
                            System.out.println("Setam 3 "+body);
                            sessionData.setFinalProfile(body);
                            sessionData.setState(SessionData.IDLE);
                        }else if(sessionData.getPreviousState() == SessionData.CHANGING_SERVICE_OCCURRED){
                            sessionData.setState(SessionData.CHANGING_SERVICE_OCCURRED);
                            sessionData.setPreviousState(SessionData.IDLE);
                        }else if(sessionData.getPreviousState() == SessionData.CHANGING_RESOURCE_OCCURRED){
                            sessionData.setState(SessionData.CHANGING_RESOURCE_OCCURRED);
                            sessionData.setPreviousState(SessionData.IDLE);
                        }
                    }else{
                        // An UPDATE that does not come from the remote party moves the record to
                        // CHANGING_RESOURCE_OCCURRED, remembering CHANGING_CLIENT_OCCURRED as
                        // previous, and forwards the body.
                        sessionData.setState(SessionData.CHANGING_RESOURCE_OCCURRED);
                        sessionData.setPreviousState(SessionData.CHANGING_CLIENT_OCCURRED);
                        sipUserAgent.sendUpdate(body,callId);
                    }
                }
                // callIncoming clears this flag, so the first UPDATE after an INVITE sends the
                // empty 200 OK. The flag is set only when sending succeeds, so a failed attempt is
                // retried on the next UPDATE.
                if(!sessionData.getOKInviteSent()){
                    if(establishDialog(callId))
                        sessionData.setOKInviteSent(true);
                }
                
            }

        } catch (ParseException pe) {
            System.out.println("Update received, but could not send response! Status code not supported!");
            pe.printStackTrace();
        } catch (SipException se) {
            System.out.println("Update received, but could not send response!");
            se.printStackTrace();
        } catch (ClassCastException cce) {
            System.out.println("Received a corrupt invitation! Ignoring...");
            cce.printStackTrace();
        } catch (InvalidArgumentException iae) {
            iae.printStackTrace();
        }
    }

    public SIPUserAgent getSipUserAgent(){
        return sipUserAgent;
    }
    
    /**
     * Must be called before the stack delivers any event, since the handlers read the provider,
     * factories and session mapping through this reference.
     */
    public void setSipUserAgent(SIPUserAgent sipUserAgent){
        this.sipUserAgent = sipUserAgent;
    }
    
    /**
     * Saves a copy of the INVITE data for establishDialog and clears the live record's OK-sent
     * flag. It then answers the INVITE with the local user's service profiles as the body.
     */
    private void callIncoming(SessionData inviteSessionData) {
        try {
            // The copy keeps the INVITE server transaction even after PRACK or UPDATE replace the
            // live record's last transaction.
            setInviteSessionData(inviteSessionData);

            String sessionId = inviteSessionData.getCallId();
            SessionData sessionData = sipUserAgent.getSessionDataMapping().getSessionData(sessionId);
            if(sessionData != null)
                sessionData.setOKInviteSent(false);
            // Answer the call with the local user's service profiles
            answerCall(new ProfileManager().getServiceProfiles(inviteSessionData.getLocalUser()), inviteSessionData.getLastTransaction().getRequest());

        } catch(Exception e) {
            e.printStackTrace();
            // Refuse the INVITE and inform the requested service, as for a failure response
            try {
                // A failure to send the 500 response is only printed, so the service is still
                // informed below.
                ServerTransaction inviteTransaction = (ServerTransaction) inviteSessionData.getLastTransaction();
                inviteTransaction.sendResponse(sipUserAgent.getMessageFactory().createResponse(Response.SERVER_INTERNAL_ERROR, inviteTransaction.getRequest()));
            } catch(Exception re) {
                re.printStackTrace();
            }
            // Uses the same split as failure responses: a STARTED session reports establishment
            // failure and is removed, while any other state reports a failed update and resets to
            // IDLE.
            if(inviteSessionData.getState() == SessionData.STARTED){
                si.handleSipSessionEstablishmentFailedEvent("\nThe incoming call could not be answered!\n", inviteSessionData.getRemoteHost());
                sipUserAgent.getSessionDataMapping().removeSessionData(inviteSessionData.getCallId());
            }else{
                si.handleSipSessionUpdateFailedEvent("\nThe incoming call could not be answered!\n", inviteSessionData.getRemoteHost());
                inviteSessionData.setState(SessionData.IDLE);
                inviteSessionData.setPreviousState(SessionData.IDLE);
            }
        }
    }

    /**
     * Returns false when no INVITE copy exists for the Call-ID. Otherwise it points the live
     * record's last transaction back at the INVITE server transaction so that sendEmpty200OK
     * answers the INVITE, and returns that call's result, or false on a SIP or parse error.
     */
    private boolean establishDialog(String sessionId) {
        // Send the answer
        SessionData inviteSessionData = getInviteSessionData(sessionId);
        if(inviteSessionData == null)
            return false;
        SessionData sessionData = sipUserAgent.getSessionDataMapping().getSessionData(sessionId);
        sessionData.setLastTransaction(inviteSessionData.getLastTransaction());
        
        try {
            return sipUserAgent.sendEmpty200OK(sessionId);
        } catch (SipException se) {
            se.printStackTrace();
            return false;
        } catch (ParseException pe) {
            pe.printStackTrace();
            return false;
        }
    }
    
    /**
     * Forwards to the agent's answerCall and converts its three checked exceptions into a printed
     * stack trace and a false result.
     */
    private boolean answerCall(String responseBody, Request request) {
        try {
            return sipUserAgent.answerCall(responseBody, request);
        } catch (SipException se) {
            se.printStackTrace();
            return false;
        } catch (ParseException pe) {
            pe.printStackTrace();
            return false;
        } catch (InvalidArgumentException iae) {
            iae.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a fresh record from the local address, remote address, Call-ID header, last
     * transaction and locally-initiated flag, so later state changes on the live record do not
     * reach the copy.
     */
    private void setInviteSessionData(SessionData sessionData) {
        SessionData sessionDataCopy = new SessionData(sessionData.getLocalAddress(), sessionData.getRemoteAddress(), sessionData.getCallIdHeader(), sessionData.getLastTransaction(), sessionData.isLocallyInitiated());

        inviteSessionMapping.addSessionData(sessionDataCopy);
    }

    /**
     * Returns null when callIncoming has not stored a copy for this Call-ID, or when processBYE
     * has removed it.
     */
    private SessionData getInviteSessionData(String sessionId) {
        return inviteSessionMapping.getSessionData(sessionId);
    }

    /**
     * Finds the session through the client IP address, marks a service change, and sends a
     * re-INVITE carrying the new session description.
     */
    public void updateSipSession(String clientIpAddress, String sessionDescription) {
        
        String sessionId = sipUserAgent.getSessionDataMapping().getKey(clientIpAddress);
        SessionData sessionData = sipUserAgent.getSessionDataMapping().getSessionData(sessionId);
        
        // The current state is saved as previous only when it is IDLE, CHANGING_RESOURCE_OCCURRED
        // or CHANGING_CLIENT_OCCURRED. The state then becomes CHANGING_SERVICE_OCCURRED, which
        // processUPDATE later uses to decide how to finish.
        if(sessionData.getState() == SessionData.IDLE){
            sessionData.setPreviousState(SessionData.IDLE);
        }else if(sessionData.getState() == SessionData.CHANGING_RESOURCE_OCCURRED){
            sessionData.setPreviousState(SessionData.CHANGING_RESOURCE_OCCURRED);
        }else if(sessionData.getState() == SessionData.CHANGING_CLIENT_OCCURRED){
            sessionData.setPreviousState(SessionData.CHANGING_CLIENT_OCCURRED);
        }
        sessionData.setState(SessionData.CHANGING_SERVICE_OCCURRED);

        // If the re-INVITE cannot be sent, the failure is only printed and the state stays
        // CHANGING_SERVICE_OCCURRED.
        try {
            sipUserAgent.sendReInvite(sessionData.getLocalUser(), sessionData.getLocalUserDisplayName(), sessionDescription, sessionId);
        } catch (SipException se) {
            se.printStackTrace();
        }
    }

    /**
     * Gives classes in this package, and subclasses, access to the stored INVITE copies.
     */
    protected SessionMapping getInviteSessionMapping() {
        return inviteSessionMapping;
    }

    /**
     * Walks every Via header and keeps the last one, which is the bottom-most Via, the one the
     * originating client added. It returns true when that entry's host and port equal the stored
     * remote host and port. For example, a bottom Via of host A port 5070 matches a session whose
     * remote is host A port 5070, but not one stored with port 5060. With no Via iterator or no
     * Via header, the result is true.
     */
    private boolean isRemoteUserOriginatingSender(Request request, SessionData sessionData){
        ViaHeader viaHeader = null;
        ListIterator viaHeaders = request.getHeaders(ViaHeader.NAME);

        if (viaHeaders != null) {
            while (viaHeaders.hasNext()) {
                viaHeader = (ViaHeader) viaHeaders.next();
            }

            if (viaHeader != null) {
                if (viaHeader.getHost().equals(sessionData.getRemoteHost()) && viaHeader.getPort() == sessionData.getRemotePort()) {
                    return true;
                }
                return false;
            }else{
                return true;
            }
        }else{
            return true;
        }
    }

}
