package hr.fer.tel.nims.dsa.server.sipagent;

import gov.nist.javax.sip.Utils;

import hr.fer.tel.nims.dsa.server.ConfigurationHandler;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Properties;
import java.util.TooManyListenersException;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.Transaction;
import javax.sip.TransactionDoesNotExistException;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AllowHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.RAckHeader;
import javax.sip.header.RSeqHeader;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.RequireHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Wraps a single JAIN SIP stack with one provider and one listening point. It places and answers
 * calls with reliable provisionals, PRACK and UPDATE, and tracks each call as SessionData in
 * sessionDataMapping.
 */
public class SIPUserAgent {

	private ConfigurationHandler configurationHandler;
	
	/**
	 * When true, placeCall returns without sending anything; every other method works the same.
	 */
	boolean isClient;
	
	//------- SIP stack objects
	private SipProvider sipProvider;
	private SipStack sipStack;
	private AddressFactory addressFactory;
	private HeaderFactory headerFactory;
	private MessageFactory messageFactory;
	
	private SIPUserAgentServer sipUserAgentServer;
	
	/**
	 * Queried with the Call-ID string in answerCall and sendPRACK, and with a sessionId in
	 * sendReInvite, sendUpdate and sendEmpty200OK.
	 */
	private SessionMapping sessionDataMapping;
	
	// ------- default session parameters for calls initiated here (they will be placed in every 
	// outgoing invite, if no session parameters are supplied)
	private String sdpParameters;
	
	private String localUserName;
	private String localUserDisplayName;

	
	/**
	 * @param sipUserAgentServer the SipListener
	 * @param configurationHandler the handler containing the stack configuration
	 */
	public SIPUserAgent(SIPUserAgentServer sipUserAgentServer, ConfigurationHandler configurationHandler, boolean isClient){
		
		this.isClient = isClient;
		this.sipUserAgentServer = sipUserAgentServer;
		this.configurationHandler = configurationHandler;
		this.sessionDataMapping = new SessionMapping();

	}
	
	/**
	 * Initialize the SIPUserAgent.
	 * @throws SipException
	 * @throws ObjectInUseException
	 * @throws InvalidArgumentException
	 */
	public void start() throws SipException, ObjectInUseException, InvalidArgumentException {

		SipFactory sipFactory = SipFactory.getInstance();
		// Selects the NIST implementation; it has to be set before the factories and the stack are
		// created, since they are loaded from this path.
		sipFactory.setPathName("gov.nist");
		
		addressFactory = sipFactory.createAddressFactory();
		headerFactory = sipFactory.createHeaderFactory();
		messageFactory = sipFactory.createMessageFactory();
		
		// Null properties mean the configuration was not loaded, and start fails before any stack
		// is created.
		Properties stackProperties = configurationHandler.getConfigurationProperties();
		if(stackProperties != null){
			sipStack = sipFactory.createSipStack(stackProperties);
			ListeningPoint listeningPoint = null;
			
			int port = 0;
			String transport = null;
			try {
				port = Integer.valueOf(stackProperties.getProperty(configurationHandler.PORT_PROPERTY));
				transport = stackProperties.getProperty(configurationHandler.TRANSPORT_PROPERTY);
				// A port of 0 or a missing transport is treated as configuration that was not
				// loaded.
				if(port == 0 || transport == null)
					throw new SipException("Stack configuration not loaded or invalid!");
				
				// Each start creates exactly one listening point, which stop relies on when it
				// removes only the first one.
				listeningPoint = sipStack.createListeningPoint(port, transport);
				sipProvider = sipStack.createSipProvider(listeningPoint);
			} catch (NullPointerException npe) {
				throw new SipException("Couldn't get listening point!");
			} catch (ObjectInUseException oiue) {
				throw oiue;
			} catch (InvalidArgumentException iae) {
				throw iae;
			} catch (PeerUnavailableException pue) {
				throw new SipException("Stack could not be initialized!");
			}
			
			System.out.println("SIP User Agent started @ port: " + port);
			
			try {
				// Registered only after the provider exists; a provider accepts a single listener,
				// so a second registration is reported as TooManyListenersException.
				sipProvider.addSipListener(sipUserAgentServer);
			} catch (TooManyListenersException tmle) {
				throw new SipException("Error registering SipListener - SipListener already registered!");
			}
			
		} else
			throw new SipException("Stack configuration not loaded or invalid!");
 
	}
	
	/**
	 *  Stop the SIPUserAgent.
	 * @throws Exception 
	 */
	public void stop() throws Exception {
		
		// Both session maps are cleared first, so stop also resets them when start never ran or
		// failed.
		sessionDataMapping.clearAll();
		sipUserAgentServer.getInviteSessionMapping().clearAll();
		
		// After a full stop sipStack is null, so further calls only clear the maps again.
		if(sipStack == null)
			return;
		
		if(sipProvider != null){
			// The provider is removed before the listening point because the stack refuses to
			// delete a listening point still attached to a provider.
			sipProvider.removeSipListener(sipUserAgentServer);
			try {
				sipStack.deleteSipProvider(sipProvider);
			} catch (ObjectInUseException oiue) {
				oiue.printStackTrace();
				throw new Exception("Couldn't stop the stack - provider in use!");
			}
			
			Iterator listeningPoints = sipStack.getListeningPoints(); 
			// Only the first listening point is removed; start creates just one.
			if(listeningPoints != null && listeningPoints.hasNext()){
				ListeningPoint listeningPoint = (ListeningPoint) listeningPoints.next();
				try {
					sipStack.deleteListeningPoint(listeningPoint);
				} catch (ObjectInUseException oiue) {
					oiue.printStackTrace();
					throw new Exception("Couldn't stop the stack - listening point in use!");
				}
			}
			sipStack = null;
		}
	}
	
	/**
	 * Initiate a call.
	 * @param sipURI - the URI of the callee
	 * @param user
	 * @param displayName
	 * @param sdpParameters
	 * @throws NullPointerException
	 * @throws InvalidArgumentException
	 * @throws ParseException
	 * @throws SipException
	 * @throws ClassCastException
	 */
	public void placeCall(String sipURI, String user, String displayName, String sdpParameters) 
			throws NullPointerException, InvalidArgumentException, ParseException, SipException, ClassCastException {
		
		// Instances created with isClient true never place calls; the method returns without
		// sending anything and without reporting it.
		if (isClient == true)
			return;
		
		try {
			
			SipURI fromSipURI = addressFactory.createSipURI(user, sipStack.getIPAddress());
			
			fromSipURI.setPort(sipProvider.getListeningPoint().getPort());
			Address fromAddress = addressFactory.createAddress(displayName, fromSipURI);
			FromHeader fromHeader = headerFactory.createFromHeader(fromAddress, Utils.generateTag());
			
			// The callee URI must be a SIP or SIPS URI; any other scheme fails this cast and the
			// ClassCastException is rethrown to the caller.
			SipURI toURI = (SipURI) addressFactory.createURI(sipURI);
			Address toAddress = addressFactory.createAddress(toURI);
			// The To tag is left empty; the callee supplies it in its response and it becomes the
			// dialog's remote tag.
			ToHeader toHeader = headerFactory.createToHeader(toAddress, null);
			
			// Cloned so the Request-URI and the To address are separate objects and later changes
			// to one leave the other intact.
			URI requestURI = (URI) toURI.clone();
			
			
			String transport = sipProvider.getListeningPoint().getTransport();
			
			ViaHeader viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(), sipProvider.getListeningPoint().getPort(), transport , Utils.generateBranchId());
			CallIdHeader callIdHeader = sipProvider.getNewCallId();
			CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(1, Request.INVITE);
			
			// Require 100rel obliges the callee to send its provisional responses reliably, and
			// each of them is then acknowledged through sendPRACK.
			RequireHeader requireHeader = headerFactory.createRequireHeader("100rel");
			
			// Advertises UPDATE so the callee may modify the session with it before or after
			// answering.
			AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");
			
			ArrayList viaHeaders = new ArrayList();
			viaHeaders.add(viaHeader);
			
			Request invite = messageFactory.createRequest(requestURI, 
					Request.INVITE, 
					callIdHeader, 
					cSeqHeader, 
					fromHeader, 
					toHeader, 
					viaHeaders, 
					headerFactory.createMaxForwardsHeader(70));
			
			// The argument takes precedence over this.sdpParameters, and with both null the INVITE
			// has no body. Content-Length comes from String.length(), a count of chars, so it
			// equals the byte count only for single-byte text; a 150-character ASCII body gives
			// 150.
			if(sdpParameters != null) {
				ContentLengthHeader contentLengthHeader = headerFactory.createContentLengthHeader(sdpParameters.length());
				ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
				invite.setContentLength(contentLengthHeader);
				invite.setContent(sdpParameters, contentTypeHeader);
			} else {
				if(this.sdpParameters != null){ // if no parameters were given, use default
					ContentLengthHeader contentLengthHeader = headerFactory.createContentLengthHeader(this.sdpParameters.length());
					ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
					invite.setContentLength(contentLengthHeader);
					invite.setContent(this.sdpParameters, contentTypeHeader);
				}
			}
			SipURI contactURI = addressFactory.createSipURI(user, sipStack.getIPAddress());
			contactURI.setPort(sipProvider.getListeningPoint().getPort());
			
			Address contactAddress = addressFactory.createAddress(displayName, contactURI);
			ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);
			invite.addHeader(contactHeader);
			
			invite.addHeader(requireHeader);
			
			invite.addHeader(allowHeader);
			
			ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(invite);
			
			SessionData sessionData = new SessionData(fromAddress, toAddress, callIdHeader, clientTransaction, true);
			// The session is registered before sendRequest so that a response delivered to the
			// listener can already find it by Call-ID.
			sessionDataMapping.addSessionData(sessionData);
			
			clientTransaction.sendRequest();
			
			System.out.println("Sent message:");
			System.out.println("-------------------------------------");
			System.out.println(invite.toString());
			System.out.println("-------------------------------------");
			
			
		}catch (NullPointerException npe) {
			throw npe;
		} catch (InvalidArgumentException iae) {
			throw iae;
		} catch (ParseException pe) {
			throw pe;
		} catch (ClassCastException cce) {
			throw cce;
		}
	}
	

	/**
	 * Sends a session modification (as an UPDATE request) on the dialog with sessionId. 
	 * @param user
	 * @param displayName
	 * @param sdpParameters
	 * @param sessionId
	 * @throws SipException
	 */
	public void sendReInvite(String user, String displayName, String sdpParameters, String sessionId) throws SipException {
		
		// sessionId is the key into sessionDataMapping; answerCall and sendPRACK query the same
		// map with the Call-ID string.
		SessionData sessionData = sessionDataMapping.getSessionData(sessionId);
		
		// An established dialog is required, since the tags and the CSeq below are taken from it.
		if(sessionData == null || sessionData.getDialog() == null){
			throw new SipException("A re-INVITE can be sent only after the dialog has been established!");
		}
		
		try {
			SipURI requestURI = (SipURI) sessionData.getRemoteAddress().getURI().clone();
			// The request URI always gets transport=TCP, whatever transport the listening point
			// uses.
			requestURI.setTransportParam("TCP");
			
			// Tags come from the dialog so the far end matches the request to the existing dialog.
			ToHeader toHeader = headerFactory.createToHeader(sessionData.getRemoteAddress(), sessionData.getDialog().getRemoteTag());
			
			FromHeader fromHeader = headerFactory.createFromHeader(sessionData.getLocalAddress(), sessionData.getDialog().getLocalTag());
			
			String transport = sipProvider.getListeningPoint().getTransport();
			
			ViaHeader viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(), sipProvider.getListeningPoint().getPort(), transport , Utils.generateBranchId());
			CallIdHeader callIdHeader = sessionData.getCallIdHeader();
			CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(sessionData.getDialog().getLocalSequenceNumber(), Request.UPDATE);
			
			RequireHeader requireHeader = headerFactory.createRequireHeader("100rel");
		
			ArrayList viaHeaders = new ArrayList();
			viaHeaders.add(viaHeader);
			
			// Sent as an UPDATE despite the method name.
			Request reInvite = messageFactory.createRequest(requestURI, 
					Request.UPDATE, 
					callIdHeader, 
					cSeqHeader, 
					fromHeader, 
					toHeader, 
					viaHeaders, 
					headerFactory.createMaxForwardsHeader(70));
			if(sdpParameters != null) {
				ContentLengthHeader contentLengthHeader = headerFactory.createContentLengthHeader(sdpParameters.length());
				ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
				reInvite.setContentLength(contentLengthHeader);
				reInvite.setContent(sdpParameters, contentTypeHeader);
			} else {
				if(this.sdpParameters != null){ // if no parameters were given, use default
					ContentLengthHeader contentLengthHeader = headerFactory.createContentLengthHeader(this.sdpParameters.length());
					ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
					reInvite.setContentLength(contentLengthHeader);
					reInvite.setContent(this.sdpParameters, contentTypeHeader);
				}
			}
			
			SipURI contactURI = addressFactory.createSipURI(user, sipStack.getIPAddress());
			contactURI.setTransportParam(transport);
			contactURI.setPort(sipProvider.getListeningPoint().getPort());
			
			Address contactAddress = addressFactory.createAddress(displayName, contactURI);
			ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);
			reInvite.addHeader(contactHeader);
			
			reInvite.addHeader(requireHeader);
			
			// eliminate the routeHeader leftover from the previous request - necessary?
			reInvite.removeHeader("Route");
			
			// if there's a Record-Route header, add Route headers
			ListIterator recordRouteHeaders = sessionData.getDialog().getFirstTransaction().getRequest().getHeaders("Record-Route");
			if(recordRouteHeaders != null){
				while(recordRouteHeaders.hasNext()){
					RouteHeader routeHeader = headerFactory.createRouteHeader(((RecordRouteHeader) recordRouteHeaders.next()).getAddress());
					reInvite.addHeader(routeHeader);
				}
			}
			
			ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(reInvite);
			
			// Sent through the dialog rather than through the transaction, so the stack handles it
			// as an in-dialog request.
			sessionData.getDialog().sendRequest(clientTransaction);
			
			System.out.println("Sent message:");
			System.out.println("-------------------------------------");
			System.out.println(reInvite.toString());
			System.out.println("-------------------------------------");
		
		} catch (InvalidArgumentException iae) {
			iae.printStackTrace();
			throw new SipException("Invalid header value!");
		} catch (ParseException pe) {
			pe.printStackTrace();
			throw new SipException("Invalid header value!");
		}
	}

	
	/**
	 * Answers the incoming INVITE with 200 OK, or with a reliable 183 if the INVITE has a Require header.
	 * @param sdpParameters
	 * @param request
	 * @return
	 * @throws TransactionDoesNotExistException
	 * @throws ParseException
	 * @throws SipException
	 * @throws InvalidArgumentException 
	 */
	public boolean answerCall(String sdpParameters, Request request) throws TransactionDoesNotExistException, ParseException, SipException, InvalidArgumentException {
		
		try {
			// find out from the request in the argument what is the incoming INVITE transaction
			SessionData sessionData = sessionDataMapping.getSessionData((((CallIdHeader)request.getHeader("Call-ID")).getCallId()));
			
			if(sessionData == null)
				return false;
			
			// The session's last transaction must be the server transaction of the incoming
			// INVITE; any other transaction type fails this cast with a ClassCastException, which
			// is not caught here.
			ServerTransaction lastTransaction = (ServerTransaction) sessionData.getLastTransaction();	
			
			Request invite = lastTransaction.getRequest();
			
			// get the SDP body for the incoming message
			ContentTypeHeader contentType = (ContentTypeHeader) invite.getHeader(ContentTypeHeader.NAME);
			byte [] bodyInBytes = invite.getRawContent();
			// body is null for a request without a body; the echo branches below win whenever the
			// sdpParameters argument is null and the request carried a Content-Type and a body.
			String body = bodyInBytes == null ? null : new String(bodyInBytes);
		
			
			// without a Require header the call is answered with 200 OK, otherwise with a reliable 183
			RequireHeader requireHeader = (RequireHeader) invite.getHeader("Require");
			// Any Require header, not only one naming 100rel, sends the call down the reliable 183
			// path below.
			if(requireHeader == null){
				
				// on the incoming INVITE that doesn't have Require: 100rel options don't have to be applied - no PRACK needed
				Response response;
				// Body precedence, the same in both the 200 and the 183 paths: the sdpParameters
				// argument, then the incoming INVITE's own body echoed back, then the default
				// this.sdpParameters, then no body.
				if(sdpParameters != null) { // creating a 200 OK response with SDP body
					ContentTypeHeader responseCTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
		
					response = messageFactory.createResponse(Response.OK, invite, responseCTypeHeader, sdpParameters);
					
					// A 200 OK response always received a tag in its To header
					ToHeader responseToHeader = (ToHeader) response.getHeader("To");
					// The To tag is the dialog's local tag, or a new one that becomes it.
					responseToHeader.setTag(getLocalTag(lastTransaction));
					
					// add the Contact header
					SipURI responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
					// The Contact of every response advertises TCP and the listening-point port,
					// built from localUserName and localUserDisplayName.
					responseContactURI.setTransportParam("TCP");
					responseContactURI.setPort(sipProvider.getListeningPoint().getPort());
					Address responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
					ContactHeader responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
					response.addHeader(responseContactHeader);
					
					// Add the Allow header - so it can support UPDATE requests.
					AllowHeader allowHeader = headerFactory.createAllowHeader(Request.UPDATE);
					response.addHeader(allowHeader);
					
					lastTransaction.sendResponse(response);

				}else if ((contentType != null && body != null)){ // create a response with the incoming invite's body
					response = messageFactory.createResponse(Response.OK, invite, contentType, body);
					
					
					
					// add the Contact header
					ToHeader responseToHeader = (ToHeader) response.getHeader("To");
					responseToHeader.setTag(getLocalTag(lastTransaction));
					SipURI responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
					responseContactURI.setTransportParam("TCP");
					responseContactURI.setPort(sipProvider.getListeningPoint().getPort());
					Address responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
					ContactHeader responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
					response.addHeader(responseContactHeader);
				
					// Add the Allow header - so it can support UPDATE requests.
					AllowHeader allowHeader = headerFactory.createAllowHeader(Request.UPDATE);
					response.addHeader(allowHeader);
					
					lastTransaction.sendResponse(response);
			
				}else if(this.sdpParameters != null){ // no SDP parameters were supplied - default will be used
					ContentTypeHeader responseCTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
					
					response = messageFactory.createResponse(Response.OK, invite, responseCTypeHeader, this.sdpParameters);
					
					// A 200 OK response always received a tag in its To header
					ToHeader responseToHeader = (ToHeader) response.getHeader("To");
					responseToHeader.setTag(getLocalTag(lastTransaction));
					
					// add the Contact header
					SipURI responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
					responseContactURI.setTransportParam("TCP");
					responseContactURI.setPort(sipProvider.getListeningPoint().getPort());
					Address responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
					ContactHeader responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
					response.addHeader(responseContactHeader);
					
					// Add the Allow header - so it can support UPDATE requests.
					AllowHeader allowHeader = headerFactory.createAllowHeader(Request.UPDATE);
					response.addHeader(allowHeader);
					
					lastTransaction.sendResponse(response);
					
				} else {
					response = messageFactory.createResponse(Response.OK, invite);
					
					// A 200 OK response always received a tag in its To header
					ToHeader responseToHeader = (ToHeader) response.getHeader("To");
					responseToHeader.setTag(getLocalTag(lastTransaction));
					
					// add the Contact header
					SipURI responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
					responseContactURI.setTransportParam("TCP");
					responseContactURI.setPort(sipProvider.getListeningPoint().getPort());
					Address responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
					ContactHeader responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
					response.addHeader(responseContactHeader);
					
					// Add the Allow header - so it can support UPDATE requests.
					AllowHeader allowHeader = headerFactory.createAllowHeader(Request.UPDATE);
					response.addHeader(allowHeader);
					
					lastTransaction.sendResponse(response);
					
				}
				
				
				// answering the call establishes the dialog, so put that in SessionData object
				sessionData.setDialog(lastTransaction.getDialog());
				
			if(response != null){	
				System.out.println("Sent message:");
				System.out.println("-------------------------------------");
				System.out.println(response.toString());
				System.out.println("-------------------------------------");
			}
				return true;
			}
			
			Response response;
			if(sdpParameters != null) { // creating a 183 response with SDP body
				ContentTypeHeader responseCTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
	
				response = messageFactory.createResponse(Response.SESSION_PROGRESS, invite, responseCTypeHeader, sdpParameters);
				
				// A 183 response might receive a To header tag
				ToHeader responseToHeader = (ToHeader) response.getHeader("To");
				responseToHeader.setTag(getLocalTag(lastTransaction));
				
				// add the Contact header
				SipURI responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
				responseContactURI.setTransportParam("TCP");
				responseContactURI.setPort(sipProvider.getListeningPoint().getPort());
				Address responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
				ContactHeader responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
				response.addHeader(responseContactHeader);
				
				// add Require: 100 rel option to indicate that reliable provisionals have to be applied
				response.addHeader(requireHeader);
				
				// add RSeq header
				RSeqHeader rseqHeader = headerFactory.createRSeqHeader(1);
				response.addHeader(rseqHeader);
				
				// Add the Allow header - so it can support UPDATE requests.
				AllowHeader allowHeader = headerFactory.createAllowHeader(Request.UPDATE);
				response.addHeader(allowHeader);
				
				
				sendReliableProvisionalResponse(lastTransaction, response);

			}else if ((contentType != null && body != null)){ // create a response with the incoming invite's body
				response = messageFactory.createResponse(Response.SESSION_PROGRESS, invite, contentType, body);
				
				
				
				// A 183 response might receive a To header tag
				ToHeader responseToHeader = (ToHeader) response.getHeader("To");
				responseToHeader.setTag(getLocalTag(lastTransaction));
				
				// add the Contact header
				SipURI responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
				responseContactURI.setTransportParam("TCP");
				responseContactURI.setPort(sipProvider.getListeningPoint().getPort());
				Address responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
				ContactHeader responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
				response.addHeader(responseContactHeader);
				
				// add Require: 100 rel option to indicate that reliable provisionals have to be applied
				response.addHeader(requireHeader);
				
				// add RSeq header
				RSeqHeader rseqHeader = headerFactory.createRSeqHeader(1);
				response.addHeader(rseqHeader);
		
				// Add the Allow header - so it can support UPDATE requests.
				AllowHeader allowHeader = headerFactory.createAllowHeader(Request.UPDATE);
				response.addHeader(allowHeader);
				
				sendReliableProvisionalResponse(lastTransaction, response);
		
			}else if(this.sdpParameters != null){ // no SDP parameters were supplied - default will be used
				ContentTypeHeader responseCTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
				
				response = messageFactory.createResponse(Response.SESSION_PROGRESS, invite, responseCTypeHeader, this.sdpParameters);
				
				// A 183 response might receive a To header tag
				ToHeader responseToHeader = (ToHeader) response.getHeader("To");
				responseToHeader.setTag(getLocalTag(lastTransaction));
				
				// add the Contact header
				SipURI responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
				responseContactURI.setTransportParam("TCP");
				responseContactURI.setPort(sipProvider.getListeningPoint().getPort());
				Address responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
				ContactHeader responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
				response.addHeader(responseContactHeader);
				
				// add Require: 100 rel option to indicate that reliable provisionals have to be applied
				response.addHeader(requireHeader);
				
				// add RSeq header
				RSeqHeader rseqHeader = headerFactory.createRSeqHeader(1);
				response.addHeader(rseqHeader);
			
				// Add the Allow header - so it can support UPDATE requests.
				AllowHeader allowHeader = headerFactory.createAllowHeader(Request.UPDATE);
				response.addHeader(allowHeader);
				
				sendReliableProvisionalResponse(lastTransaction, response);
				
			} else {
				response = messageFactory.createResponse(Response.SESSION_PROGRESS, invite);
				
				// A 183 response might receive a To header tag
				ToHeader responseToHeader = (ToHeader) response.getHeader("To");
				responseToHeader.setTag(getLocalTag(lastTransaction));
				
				// add the Contact header
				SipURI responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
				responseContactURI.setTransportParam("TCP");
				responseContactURI.setPort(sipProvider.getListeningPoint().getPort());
				Address responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
				ContactHeader responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
				response.addHeader(responseContactHeader);
				
				// add Require: 100 rel option to indicate that reliable provisionals have to be applied
				response.addHeader(requireHeader);
				
				// add RSeq header
				RSeqHeader rseqHeader = headerFactory.createRSeqHeader(1);
				response.addHeader(rseqHeader);
				
				// Add the Allow header - so it can support UPDATE requests.
				AllowHeader allowHeader = headerFactory.createAllowHeader(Request.UPDATE);
				response.addHeader(allowHeader);
				
				sendReliableProvisionalResponse(lastTransaction, response);
				
			}
			
			
			// answering the call establishes the dialog, so put that in SessionData object
			sessionData.setDialog(lastTransaction.getDialog());
			
		if(response != null){
			System.out.println("Sent message:");
			System.out.println("-------------------------------------");
			System.out.println(response.toString());
			System.out.println("-------------------------------------");
		}
			return true;
		
		} catch (TransactionDoesNotExistException tdne) {
			System.out.println("Couldn't determine the invite request from the transactionId (or the corresponding response)!");
			tdne.printStackTrace();
			return false;
		} catch (ParseException pe) {
			pe.printStackTrace();
			return false;
		} catch (SipException se) {
			se.printStackTrace();
			return false;
		} 

	}
	
	/**
	 * A dialog keeps one local tag: the first tagged response sets it and later ones reuse it.
	 */
	private String getLocalTag(Transaction transaction) {
		Dialog dialog = transaction.getDialog();
		if (dialog != null && dialog.getLocalTag() != null)
			return dialog.getLocalTag();
		return Utils.generateTag();
	}

	/**
	 * The stack sends a reliable provisional response, and matches its PRACK, on the dialog's
	 * first transaction; for a re-INVITE that place is given to the re-INVITE's own transaction.
	 */
	private void sendReliableProvisionalResponse(ServerTransaction transaction, Response response) throws SipException {
		Dialog dialog = transaction.getDialog();
		if (dialog.getFirstTransaction() != transaction) {
			try {
				Field firstTransaction = dialog.getClass().getDeclaredField("firstTransaction");
				firstTransaction.setAccessible(true);
				firstTransaction.set(dialog, transaction);
			} catch (Exception e) {
				throw new SipException("Could not send the reliable provisional response!", e);
			}
		}
		dialog.sendReliableProvisionalResponse(response);
	}

	protected SipProvider getSipProvider() {
		return sipProvider;
	}
	
	protected AddressFactory getAddressFactory() {
		return addressFactory;
	}

	protected MessageFactory getMessageFactory() {
		return messageFactory;
	}
	
	protected HeaderFactory getHeaderFactory() {
		return headerFactory;
	}
	
	public String getSdpParameters() {
		return sdpParameters;
	}

	
	/**
	 * Create and send PRACK.
	 * @param finalSDP - the entire PRACK body
	 * @param responseEvent - the event with the reliable provisional response being acknowledged
	 * @throws SipException
	 */
	public void sendPRACK(String finalSDP, ResponseEvent responseEvent) throws SipException {
		
		Response response = responseEvent.getResponse();
		
		// The session is looked up by the Call-ID of the provisional response, so it must be one
		// that placeCall registered.
		SessionData sessionData = sessionDataMapping.getSessionData(((CallIdHeader)(response.getHeader(CallIdHeader.NAME))).getCallId());
		if(sessionData == null){
			throw new SipException("PRACK can only be sent after an initial request!");
		}
		
		// The dialog must already have been stored from the reliable provisional response, since
		// the PRACK is built from its tags.
		if(sessionData.getDialog() == null ){
			throw new SipException("PRACK can only be sent after a reliable provisional response has been received!");
		} 
		
		
		try {
			SipURI requestURI = (SipURI) sessionData.getRemoteAddress().getURI().clone();
			requestURI.setTransportParam("TCP");
			
			ToHeader toHeader = headerFactory.createToHeader(sessionData.getRemoteAddress(), sessionData.getDialog().getRemoteTag());
			FromHeader fromHeader = headerFactory.createFromHeader(sessionData.getLocalAddress(), sessionData.getDialog().getLocalTag());
			
			String transport = sipProvider.getListeningPoint().getTransport();
			ViaHeader viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(), sipProvider.getListeningPoint().getPort(), transport , Utils.generateBranchId());
			CallIdHeader callIdHeader = sessionData.getCallIdHeader();
			// The PRACK takes the dialog's local sequence number plus one, and the dialog counter
			// is then advanced so a later UPDATE continues from it; after an INVITE with CSeq 1
			// the PRACK carries CSeq 2 and the counter becomes 2.
			CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(sessionData.getDialog().getLocalSequenceNumber() + 1, Request.PRACK);
			sessionData.getDialog().incrementLocalSequenceNumber();
			
			CSeqHeader cseqHeader = (CSeqHeader)response.getHeader(CSeqHeader.NAME);
			String method = cseqHeader.getMethod();
			int sequence = cseqHeader.getSequenceNumber();
			
			// The response must carry an RSeq header; without one getSequenceNumber is called on
			// null and a NullPointerException escapes the SipException wrapping below.
			RSeqHeader rseqHeader = (RSeqHeader)response.getHeader(RSeqHeader.NAME);
			int rSequence = rseqHeader.getSequenceNumber();
			
			// RAck echoes the RSeq, the CSeq number and the CSeq method of the provisional
			// response being acknowledged; a 183 with RSeq 1 and CSeq 1 INVITE yields RAck 1 1
			// INVITE.
			RAckHeader rackHeader = headerFactory.createRAckHeader(rSequence, sequence, method);
			
			ArrayList viaHeaders = new ArrayList();
			viaHeaders.add(viaHeader);
		
			Request prack = messageFactory.createRequest(requestURI, 
														Request.PRACK,
														callIdHeader,
														cSeqHeader,
														fromHeader,
														toHeader,
														viaHeaders,
														headerFactory.createMaxForwardsHeader(70));
			
			ContentLengthHeader contentLengthHeader = null;
			// An empty finalSDP yields Content-Length 0 with no Content-Type and no body; null
			// falls back to the default SDP, and with both null Content-Length 0 is set further
			// down.
			if(finalSDP != null) { 
				contentLengthHeader = headerFactory.createContentLengthHeader(finalSDP.length());
				prack.setContentLength(contentLengthHeader);		    

				if (finalSDP.length() != 0) {
					ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader(
							"application", "sdp");
					prack.setContent(finalSDP, contentTypeHeader);
				}
			} else if(this.sdpParameters != null){
				contentLengthHeader = headerFactory.createContentLengthHeader(this.sdpParameters.length());
				ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
				prack.setContentLength(contentLengthHeader);
				prack.setContent(this.sdpParameters, contentTypeHeader);
			}
			
			prack.addHeader(rackHeader);
			
			if(contentLengthHeader != null){
				prack.setContentLength(contentLengthHeader);
			} else {
				contentLengthHeader = headerFactory.createContentLengthHeader(0);
				prack.setContentLength(contentLengthHeader);
			}
			
			prack.addHeader(contentLengthHeader);
			
			// eliminate the routeHeader leftover from the previous request - necessary?
			prack.removeHeader("Route");
			
			// if there's a Record-Route header, add Route headers
			Request firstRequest = sessionData.getDialog().getFirstTransaction().getRequest();
			// The route set is rebuilt from the dialog's first request: its Record-Route entries
			// first, then its own Route entries, each in their original order.
			ListIterator recordRouteHeaders = firstRequest.getHeaders("Record-Route");
			ListIterator routeHeaders = firstRequest.getHeaders("Route");
			if(recordRouteHeaders != null){
				while(recordRouteHeaders.hasNext()){
					RouteHeader routeHeader = headerFactory.createRouteHeader(((RecordRouteHeader) recordRouteHeaders.next()).getAddress());
					prack.addHeader(routeHeader);
				}
			}
			if(routeHeaders != null){
				while(routeHeaders.hasNext()){
					RouteHeader routeHeader = headerFactory.createRouteHeader(((RouteHeader) routeHeaders.next()).getAddress());
					prack.addHeader(routeHeader);
				}
			}
			
			// Sent as a plain client transaction through the provider, not through
			// dialog.sendRequest as in sendReInvite.
			ClientTransaction prackTransaction = sipProvider.getNewClientTransaction(prack);
			prackTransaction.sendRequest();
			
			System.out.println("Sent message:");
			System.out.println("-------------------------------------");
			System.out.println(prack.toString());
			System.out.println("-------------------------------------");
			
		}	catch (InvalidArgumentException iae) {
			iae.printStackTrace();
			throw new SipException("Invalid header value!");
		} catch (ParseException pe) {
			pe.printStackTrace();
			throw new SipException("Invalid header value!");
		}
		
	}
	
	/**
	 * Create and send an UPDATE.
	 * @param finalSDP the entire UPDATE body
	 * @param sessionId the session on which UPDATE will be sent
	 * @throws SipException
	 */
	public void sendUpdate(String finalSDP, String sessionId) throws SipException {
			
		// The session and its dialog are used without checks; an unknown sessionId or a session
		// without a dialog ends in a NullPointerException.
		SessionData sessionData = sessionDataMapping.getSessionData(sessionId);

		try {
			SipURI requestURI = (SipURI) sessionData.getRemoteAddress().getURI().clone();
			requestURI.setTransportParam("TCP");
			
			ToHeader toHeader = headerFactory.createToHeader(sessionData.getRemoteAddress(), sessionData.getDialog().getRemoteTag());
			FromHeader fromHeader = headerFactory.createFromHeader(sessionData.getLocalAddress(), sessionData.getDialog().getLocalTag());
			
			String transport = sipProvider.getListeningPoint().getTransport();
			ViaHeader viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(), sipProvider.getListeningPoint().getPort(), transport , Utils.generateBranchId());
			CallIdHeader callIdHeader = sessionData.getCallIdHeader();
			
			// Same rule as the PRACK: CSeq is the dialog counter plus one and the counter is
			// advanced, so an UPDATE sent after a PRACK with CSeq 2 carries CSeq 3.
			CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(sessionData.getDialog().getLocalSequenceNumber() + 1, Request.UPDATE);
			sessionData.getDialog().incrementLocalSequenceNumber();
			
			ArrayList viaHeaders = new ArrayList();
			viaHeaders.add(viaHeader);

			
			Request update = messageFactory.createRequest(requestURI, 
					Request.UPDATE, 
					callIdHeader, 
					cSeqHeader, 
					fromHeader, 
					toHeader, 
					viaHeaders, 
					headerFactory.createMaxForwardsHeader(70));
	
			ContentLengthHeader contentLengthHeader = null;
			// Unlike sendPRACK, an empty finalSDP here still sets Content-Type application/sdp,
			// with Content-Length 0.
			if(finalSDP != null) {
				contentLengthHeader = headerFactory.createContentLengthHeader(finalSDP.length());
				ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
				update.setContentLength(contentLengthHeader);
				update.setContent(finalSDP, contentTypeHeader);
			} else if(sdpParameters != null){ // if no parameters were given, use default
				contentLengthHeader = headerFactory.createContentLengthHeader(sdpParameters.length());
				ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
				update.setContentLength(contentLengthHeader);
				update.setContent(sdpParameters, contentTypeHeader);
			}
			
			if(contentLengthHeader != null){
				update.setContentLength(contentLengthHeader);
			} else {
				contentLengthHeader = headerFactory.createContentLengthHeader(0);
				update.setContentLength(contentLengthHeader);
			}
			
			update.addHeader(contentLengthHeader);
			
			// eliminate the routeHeader leftover from the previous request - necessary?
			update.removeHeader("Route");
			
			// if there's a Record-Route header, add Route headers
			Request firstRequest = sessionData.getDialog().getFirstTransaction().getRequest();
			ListIterator recordRouteHeaders = firstRequest.getHeaders("Record-Route");
			ListIterator routeHeaders = firstRequest.getHeaders("Route");
			if(recordRouteHeaders != null){
				while(recordRouteHeaders.hasNext()){
					RouteHeader routeHeader = headerFactory.createRouteHeader(((RecordRouteHeader) recordRouteHeaders.next()).getAddress());
					update.addHeader(routeHeader);
				}
			}
			if(routeHeaders != null){
				while(routeHeaders.hasNext()){
					RouteHeader routeHeader = headerFactory.createRouteHeader(((RouteHeader) routeHeaders.next()).getAddress());
					update.addHeader(routeHeader);
				}
			}
			
			// Create a new Client Transaction.
			ClientTransaction updateTransaction = sipProvider.getNewClientTransaction(update);
			updateTransaction.sendRequest();
			
			System.out.println("Sent message:");
			System.out.println("-------------------------------------");
			System.out.println(update.toString());
			System.out.println("-------------------------------------");
	
		} catch (InvalidArgumentException iae) {
			iae.printStackTrace();
			throw new SipException("Invalid header value!");
		} catch (ParseException pe) {
			pe.printStackTrace();
			throw new SipException("Invalid header value!");
		}
	}
	
	
	/**
	 * Send an empty 200 OK responding to the last request of the specified session.
	 * @param sessionId The session whose last request gets the response
	 * @return False in case of error, else true
	 * @throws TransactionDoesNotExistException
	 * @throws ParseException
	 * @throws SipException
	 */
	public boolean sendEmpty200OK(String sessionId) throws TransactionDoesNotExistException, ParseException, SipException {
		
		SessionData sessionData = sessionDataMapping.getSessionData(sessionId);
		
		try {
			if(sessionData == null)
				return false;
			
			// The same precondition as in answerCall applies: the last transaction must be a
			// server transaction. A missing session returns false before it is read.
			ServerTransaction lastTransaction = (ServerTransaction) sessionData.getLastTransaction();
			
			Request request = lastTransaction.getRequest();
			
			// The response carries no body.
			Response response = messageFactory.createResponse(Response.OK, request);
			
			// add a tag to the To header
			ToHeader responseToHeader = (ToHeader) response.getHeader("To");
			responseToHeader.setTag(getLocalTag(lastTransaction));
			
			// Add the Contact header.
			SipURI responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
			responseContactURI.setTransportParam("TCP");
			responseContactURI.setPort(sipProvider.getListeningPoint().getPort());
			Address responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
			ContactHeader responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
			response.addHeader(responseContactHeader);
			
			// Add the Allow header - so it can support UPDATE requests.
			AllowHeader allowHeader = headerFactory.createAllowHeader(Request.UPDATE);
			response.addHeader(allowHeader);
			
			lastTransaction.sendResponse(response);
			
			// Get the dialog so it can be stored in the SessionData object
			sessionData.setDialog(lastTransaction.getDialog());
			if(response != null){
				System.out.println("Sent message:");
				System.out.println("-------------------------------------");
				System.out.println(response.toString());
				System.out.println("-------------------------------------");
			}
			return true;
			
		} catch (TransactionDoesNotExistException tdne) {
			System.out.println("Couldn't determine the request from the transactionId (or the corresponding response)!");
			tdne.printStackTrace();
			return false;
		} catch (ParseException pe) {
			pe.printStackTrace();
			return false;
		} catch (SipException | InvalidArgumentException se) {
			se.printStackTrace();
			return false;
		} 
		
	}

	
	public SIPUserAgentServer getSipUserAgentServer() {
		return sipUserAgentServer;
	}
	
	public SessionMapping getSessionDataMapping() {
		return sessionDataMapping;
	}

}
