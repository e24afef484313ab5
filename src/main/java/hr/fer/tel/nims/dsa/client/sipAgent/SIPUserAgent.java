/*
 * Runs a SIP client endpoint on the JAIN SIP API. It builds a stack from a configuration file,
 * registers with a registrar and answers its digest challenge, and places, answers, cancels, ends
 * and renegotiates one call at a time. Every send method builds its message from the factories and
 * the provider that start() creates, so start() must run first, and the listener object must be
 * set before start(). All state for the single current call lives in sessionData: placeCall
 * creates it, an incoming call must come in through setSessionData because nothing here builds one
 * with a server transaction, and hangupCall clears it. The listener object is also the lock taken
 * by answerCall, cancelCall and the decline path of hangupCall, so those steps do not interleave.
 */
package hr.fer.tel.nims.dsa.client.sipAgent;

import gov.nist.javax.sip.Utils;

import hr.fer.tel.nims.dsa.client.ConfigurationHandler;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.TooManyListenersException;
import java.util.Vector;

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
import javax.sip.TransactionDoesNotExistException;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AllowHeader;
import javax.sip.header.AuthorizationHeader;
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
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.swing.JOptionPane;

public class SIPUserAgent {

	boolean packFrame = false;

	/**
	 * Null until start() runs. Every method that sends a message reads its listening point for the
	 * Via port and transport, so calling one of them earlier throws NullPointerException.
	 */
	private SipProvider sipProvider;
	private SipStack sipStack;

	private AddressFactory addressFactory;
	private HeaderFactory headerFactory;
	private MessageFactory messageFactory;

	/**
	 * start() registers this object as the SIP listener, and answerCall, cancelCall and the
	 * decline path of hangupCall use it as their lock. It must be set through
	 * setSipUserAgentServer before start() and before those calls, since synchronizing on null
	 * throws NullPointerException.
	 */
	private SIPUserAgentServer sipUserAgentServer;

	/**
	 * Only register() sets this, and registerWithPassword() reads it for its To and request URIs,
	 * so a challenge can only be answered after register() has run.
	 */
	private String domain = null;

	/**
	 * when there is an incoming (or outgoing) call data about the event (and the peer)
	 * will be stored in sessionData
	 */
	private SessionData sessionData;

	/**
	 * Default SDP body. placeCall attaches it when it is non-null. answerCall uses it when there
	 * is neither an sdp argument nor an offer body, and sendReInvite falls back to it.
	 */
	private String sessionDescription;

	/**
	 * username in URI by which the local SIP UA is identified by the server
	 */
	private String localUserName;

	/**
	 * optional display name that will be shown on other UAs
	 */
	private String localUserDisplayName;

	/**
	 * URI of SIP dialog service for making calls and other services available on your SIP proxy server
	 */
	private String serviceSIPURI;

	/**
	 * Maps a four-bit value from 0 to 15 to its lower-case hex digit, for getMessageDigest.
	 */
	private static final char toHex[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	
	/**
	 * Loaded and initialised in the constructor; start() reads its stack properties, port and
	 * transport.
	 */
	private ConfigurationHandler configurationHandler;
		
	
	/**
	 * @param portNumber
	 * @param configurationFile
	 * @throws NullPointerException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public SIPUserAgent(int portNumber, String configurationFile) throws FileNotFoundException, IOException, NullPointerException {
		// Any exception from init() propagates out of the constructor, so no agent is built around
		// a handler whose init() failed.
		this.configurationHandler = new ConfigurationHandler(configurationFile);
		configurationHandler.init();
	}

	
	/**
	 * this method is used prepare everything for work. It will set SIP Stack parameters, listening points, 
	 * register listener which will be notified on an incoming SIP communication.
	 * 
	 * @throws PeerUnavailableException
	 * @throws SipException
	 * @throws ObjectInUseException
	 */
	public void start() throws PeerUnavailableException, SipException, ObjectInUseException {
		// setPathName selects the NIST implementation before any factory or stack is created. The
		// three factories are kept and used to build every later message.
		SipFactory sipFactory = SipFactory.getInstance();
		sipFactory.setPathName("gov.nist");
		this.addressFactory = sipFactory.createAddressFactory();
		this.headerFactory = sipFactory.createHeaderFactory();
		this.messageFactory = sipFactory.createMessageFactory();
		ListeningPoint listeningPoint = null;
		
		// Without stack properties no stack can be created, so the else branch fails start() with
		// a SipException.
		if(configurationHandler.getConfigurationProperties() != null){
			this.sipStack = sipFactory.createSipStack(configurationHandler.getConfigurationProperties());
			try {
				int port = configurationHandler.getTransportPort();
				System.out.println("Port je "+port);
				String transport = configurationHandler.getTransportProtocol();
				System.out.println("Transport je "+transport);
				// A port of 0 or a null transport means the configuration gave no usable listening
				// point, so no provider is created and start() fails.
				if (port != 0 && transport != null) {
					listeningPoint = sipStack.createListeningPoint(port, transport);
					sipProvider = sipStack.createSipProvider(listeningPoint);
				}else{
					throw new SipException("Stack configuration not loaded or invalid!");
				}
			} catch (NullPointerException npe) {
				// Any NullPointerException in this block is reported as a SipException.
				// ObjectInUseException passes through unchanged, and an invalid port or transport
				// gets the same message as a missing configuration.
				throw new SipException("Couldn't get listening point!");
			} catch (ObjectInUseException oiue) {
				throw oiue;
			} catch (InvalidArgumentException iae) {
				throw new SipException("Stack configuration not loaded or invalid!");
			}

			try {
				// Whatever sipUserAgentServer holds at this moment becomes the object that
				// receives incoming requests and responses, so it must be set before start(). A
				// second registration becomes a SipException.
				sipProvider.addSipListener(sipUserAgentServer);
			} catch (TooManyListenersException e) {
				throw new SipException("Error registering SipListener - SipListener already registered!");
			}
			
		}else{
			throw new SipException("Stack configuration not loaded or invalid!");
		}

		
		
	}

	/**
	 * sends a REGISTER request to the peer
	 * @param userName
	 * @param serviceSIPURI
	 * @param domain
	 * @throws InvalidArgumentException
	 * @throws ParseException
	 * @throws SipException
	 */
	public void register(String userName, String serviceSIPURI, String domain) throws InvalidArgumentException, ParseException,
			SipException {
			
		System.out.println("pocetak...");

		// Stored for registerWithPassword(), which builds its To and request URIs from it instead
		// of taking a domain argument.
		this.domain = domain;

		try {
			// The Via carries this stack's IP, the listening point's port and transport, and a
			// fresh branch, so the registrar's responses come back to this provider.
			String transport = sipProvider.getListeningPoint().getTransport();
			// this header is used to set path where to send response(s)
			ViaHeader viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(), sipProvider.getListeningPoint().getPort(),
					transport, Utils.generateBranchId());

			// this header is used to set address of the user being registered
			SipURI toURI = addressFactory.createSipURI(userName, domain);
			// To and From both name userName at domain. Only From gets a tag; the To tag is left
			// to the responder.
			Address toAddress = addressFactory.createAddress(userName, toURI);
			ToHeader toHeader = headerFactory.createToHeader(toAddress, null);

			// this header is used to set address of an endpoint where message
			// was
			// generated (client who generates register)
			SipURI fromSipURI = addressFactory.createSipURI(userName, domain);
			Address fromAddress = addressFactory.createAddress(userName, fromSipURI);
			FromHeader fromHeader = headerFactory.createFromHeader(fromAddress, Utils.generateTag());

			// request ID header
			CallIdHeader callIdHeader = sipProvider.getNewCallId();

			// used for sequencing
			CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(1, "REGISTER");

			ArrayList<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
			viaHeaders.add(viaHeader);

			// is a request URI
			SipURI registerURI = addressFactory.createSipURI(null, domain);

			// Create a new Request message
			Request register = messageFactory.createRequest(registerURI, "REGISTER", callIdHeader, cSeqHeader, fromHeader, toHeader,
					viaHeaders, headerFactory.createMaxForwardsHeader(70));

			// The request URI is sip: plus the domain with no user part. This first REGISTER uses
			// CSeq 1 and a new Call-ID; a 401 to it is answered by registerWithPassword with CSeq
			// 2.
			ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(register);
			// Sending through a client transaction lets the stack handle retransmission and match
			// the registrar's responses, which arrive at the listener.
			clientTransaction.sendRequest();

			System.out.println("Sent message: ");
			System.out.println(register.toString());

			System.out.println("+++++++++++++++++++++++");

		} catch (NullPointerException npe) {
			// These handlers rethrow each exception unchanged, so callers see the original type. A
			// NullPointerException arises, for example, when start() has not run.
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
	 * This method is used only to handle 401/407 responses.
	 * This method is supposed to be called after response is received with status code 401 or 407, 
	 * responseEvent object should contain response with digest for authentication
	 * 
	 * @param name
	 * @param password
	 * @param responseEvent
	 * @throws InvalidArgumentException
	 * @throws ParseException
	 * @throws SipException if the digest cannot be computed or the REGISTER cannot be sent
	 */
	public void registerWithPassword(String name, String password, ResponseEvent responseEvent) throws InvalidArgumentException,
			ParseException, SipException {

		// Precondition: register() has set domain and setUser() has set localUserName, because the
		// To, request and Contact URIs are built from them.
		Response response = responseEvent.getResponse();

		try {

			String transport = sipProvider.getListeningPoint().getTransport();
			// this header is used to set path where to send response(s)
			ViaHeader viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(), sipProvider.getListeningPoint().getPort(),
					transport, Utils.generateBranchId());

			// this header is used to set address of the user being registered
			SipURI toURI = addressFactory.createSipURI(name, domain);
			Address toAddress = addressFactory.createAddress(name, toURI);
			ToHeader toHeader = headerFactory.createToHeader(toAddress, null);
			Address address = toHeader.getAddress();
			SipURI sipURI = (SipURI) address.getURI();
			String host = sipURI.getHost();
			String user = sipURI.getUser();
			// The digest username is user@host taken from the To URI. With name u and domain d,
			// both A1 and the Authorization header carry u@d.
			String userName = user + "@" + host;

			// The From header is reused from the challenge response and given a new tag, so the
			// retried REGISTER keeps the original From address.
			FromHeader fromHeader = (FromHeader) response.getHeader("From");
			fromHeader.setTag(Utils.generateTag());

			// request ID header
			CallIdHeader callIdHeader = sipProvider.getNewCallId();

			// Only the WWW-Authenticate challenge is read; realm, nonce, qop, algorithm and opaque
			// below all come from it. If the response has no such header, the first use below
			// throws NullPointerException, which is rethrown unchanged.
			WWWAuthenticateHeader www = (WWWAuthenticateHeader) response.getHeader("WWW-Authenticate");

			// The new CSeq is one above the challenged request's: a 401 to CSeq 1 yields CSeq 2.
			// The Call-ID, however, is freshly generated above.
			CSeqHeader cseq = (CSeqHeader) response.getHeader("CSeq");

			// used for sequencing
			CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(cseq.getSequenceNumber() + 1, "REGISTER");

			ArrayList<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
			viaHeaders.add(viaHeader);

			// is a request URI
			SipURI registerURI = addressFactory.createSipURI(null, domain);

			Request register = messageFactory.createRequest(registerURI, "REGISTER", callIdHeader, cSeqHeader, fromHeader, toHeader,
					viaHeaders, headerFactory.createMaxForwardsHeader(70));
			// Unlike register(), this request carries a Contact for localUserName at this stack's
			// IP and listening port, asking for a 3600-second binding.
			SipURI contactURI = addressFactory.createSipURI(this.localUserName, sipStack.getIPAddress());
			contactURI.setPort(sipProvider.getListeningPoint().getPort());
			Address contactAddress = addressFactory.createAddress(this.localUserName, contactURI);
			ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);
			contactHeader.setExpires(3600);
			register.addHeader(contactHeader);

			// digest
			String A1 = userName + ":" + www.getRealm() + ":" + password;
			String A2 = "REGISTER" + ":" + registerURI.toString();
			// MD5 digest: HA1 hashes user:realm:password, and HA2 hashes REGISTER followed by the
			// string form of registerURI, i.e. REGISTER:sip:d for domain d. Each hash is a
			// 32-character lower-case hex string from getMessageDigest.
			String HA1 = getMessageDigest(A1, "MD5", "ASCII");
			String HA2 = getMessageDigest(A2, "MD5", "ASCII");
			// With qop, the response hash covers HA1:nonce:nc:cnonce:qop:HA2. The fixed nonce
			// count here must agree with nonceCount 1 set in the header, and the fixed client
			// nonce must agree with the value passed to setCNonce.
			String D = HA1 + ":" + www.getNonce() + ":" + "00000001" + ":" + "5af16df1" + ":" + www.getQop() + ":" + HA2;
			// A challenge without qop takes the older form MD5(HA1:nonce:HA2), with no qop, nonce
			// count or client nonce in the Authorization header.
			if (www.getQop() == null)
				D = HA1 + ":" + www.getNonce() + ":" + HA2;
			String KD = getMessageDigest(D, "MD5", "ASCII");

			// authorization header
			int nonceCount = 1;
			// The scheme is copied from the challenge. The header fields below must carry the same
			// username, realm, nonce and URI that went into the hash, or the server computes a
			// different response.
			AuthorizationHeader autHeader = headerFactory.createAuthorizationHeader(www.getScheme());
			autHeader.setUsername(userName);
			autHeader.setRealm(www.getRealm());
			autHeader.setNonce(www.getNonce());
			// A challenge may leave out algorithm and opaque (kamailio sends neither).
			if (www.getAlgorithm() != null)
				autHeader.setAlgorithm(www.getAlgorithm());
			// The client nonce, qop and nonce count are sent only when the challenge had qop,
			// matching the form of D that was hashed.
			if (www.getQop() != null)
				autHeader.setCNonce("5af16df1");
			if (www.getOpaque() != null)
				autHeader.setOpaque(www.getOpaque());
			// setURI uses the same registerURI whose string form went into A2.
			autHeader.setURI(registerURI);
			autHeader.setResponse(KD);
			if (www.getQop() != null) {
				autHeader.setQop(www.getQop());
				autHeader.setNonceCount(nonceCount);
			}
			register.addHeader(autHeader);

			// A new client transaction sends the authenticated REGISTER, and its responses again
			// reach the listener.
			ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(register);
			clientTransaction.sendRequest();

			System.out.println("Sent message: ");
			System.out.println(register.toString());

			System.out.println("+++++++++++++++++++++++");

		} catch (NullPointerException npe) {
			throw npe;
		} catch (InvalidArgumentException iae) {
			throw iae;
		} catch (ParseException pe) {
			throw pe;
		} catch (ClassCastException cce) {
			throw cce;
		} catch (NoSuchAlgorithmException e) {
			// A runtime without MD5 or ASCII support is reported as a SipException. Other
			// SipExceptions are logged and rethrown as they are.
			e.printStackTrace();
			throw new SipException("Could not compute the digest!");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new SipException("Could not compute the digest!");
		} catch (SipException e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * sets the name of the local user in case the start() method for configuring the NIST-SIP stack has already been called 
	 * (and the new name will be used for all outgoing messages), and in case there is currently no active session 
	 * (and there should not be any active sessions at all)
	 */
	protected boolean setUser(String userName, String userDisplayName) {
		// Identity changes are refused while a session exists, so the names used in Contact
		// headers stay fixed for a call. In that case it returns false and changes nothing.
		if (this.sessionData == null) {
			this.localUserName = userName;
			this.localUserDisplayName = userDisplayName;

			return true;
		}

		return false;
	}

	/**
	 * 
	 * @return string name sent in REGISTER 
	 */
	protected String getUser() {
		return this.localUserName;
	}

	
	/**
	 * places an outgoing call to some peer
	 * @param serviceURI
	 * @param userName
	 * @param userDisplayName
	 * @throws NullPointerException
	 * @throws InvalidArgumentException
	 * @throws ParseException
	 * @throws SipException
	 * @throws ClassCastException
	 */
	public void placeCall(String serviceURI, String userName, String userDisplayName) throws NullPointerException,
			InvalidArgumentException, ParseException, SipException, ClassCastException {
		
		// Overwrites the stored service URI, which becomes the To and request URI of the INVITE.
		this.serviceSIPURI = serviceURI;

		// From uses this stack's IP and listening port, not a registration domain, and gets a new
		// tag.
		SipURI fromSipURI = addressFactory.createSipURI(userName, sipStack.getIPAddress());
		fromSipURI.setPort(sipProvider.getListeningPoint().getPort());
		Address fromAddress = addressFactory.createAddress(userDisplayName, fromSipURI);
		FromHeader fromHeader = headerFactory.createFromHeader(fromAddress, Utils.generateTag());

		// createURI parses the service string. The cast throws ClassCastException when the result
		// is not a SIP URI, which this method declares.
		SipURI toURI = (SipURI) this.addressFactory.createURI(this.serviceSIPURI);
		Address toAddress = addressFactory.createAddress(toURI);
		ToHeader toHeader = headerFactory.createToHeader(toAddress, null);

		// The request URI is a clone, so setting transport=TCP on it leaves the To address without
		// that parameter. TCP is set whatever the listening point's transport is.
		SipURI requestURI = (SipURI) toURI.clone();
		requestURI.setTransportParam("TCP");

		String transport = sipProvider.getListeningPoint().getTransport();
		ViaHeader viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(), sipProvider.getListeningPoint().getPort(),
				transport, Utils.generateBranchId());

		CallIdHeader callIdHeader = sipProvider.getNewCallId();
		// A new Call-ID and CSeq 1 start the call. Later in-dialog requests take their CSeq from
		// the dialog's local sequence number plus one.
		CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(1, "INVITE");

		ArrayList<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
		viaHeaders.add(viaHeader);

		Request invite = messageFactory.createRequest(requestURI, "INVITE", callIdHeader, cSeqHeader, fromHeader, toHeader, viaHeaders,
				headerFactory.createMaxForwardsHeader(70));

		// The SDP body is attached only when setSessionDescription has supplied one; otherwise the
		// INVITE goes out with no offer.
		if (this.sessionDescription != null) {
			ContentLengthHeader contentLengthHeader = headerFactory.createContentLengthHeader(this.sessionDescription.length());
			ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");

			invite.setContentLength(contentLengthHeader);
			invite.setContent(this.sessionDescription, contentTypeHeader);
		}

		SipURI contactURI = addressFactory.createSipURI(userName, sipStack.getIPAddress());
		contactURI.setTransportParam("TCP");
		Address contactAddress = addressFactory.createAddress(userDisplayName, contactURI);
		contactURI.setPort(sipProvider.getListeningPoint().getPort());
		ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);
		invite.addHeader(contactHeader);

		// Require: 100rel makes the callee send its provisional responses reliably, and this side
		// acknowledges each one with sendPRACK. Allow: UPDATE tells the peer that UPDATE requests
		// are accepted.
		RequireHeader requireHeader = headerFactory.createRequireHeader("100rel");
		AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");
		invite.addHeader(requireHeader);
		invite.addHeader(allowHeader);

		ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(invite);

		// Session data is recorded before sending, so it is already in place for responses handled
		// after the request goes out. It keeps the client transaction that cancelCall later casts
		// and cancels.
		this.sessionData = new SessionData(fromAddress, toAddress, callIdHeader, clientTransaction, true);

		clientTransaction.sendRequest();

		System.out.println("Sent message:");
		System.out.println("-------------------------------------");
		System.out.println(invite.toString());
		System.out.println("-------------------------------------");
	}

	/**
	 * looks at the last transaction stored for the current session, and then determines whether an incoming 
	 * request is pending for answering
	 * if it is indeed the case, it sends a response with a given sdp content 
	 * @throws TransactionDoesNotExistException 
	 * @throws ParseException 
	 * @throws SipException
	 */
	public boolean answerCall(String sdp) throws TransactionDoesNotExistException, ParseException, SipException, InvalidArgumentException {
		// Holds the listener's lock across the whole check-and-respond, so other code using the
		// same lock cannot change the session or its pending transaction in between.
		synchronized (this.sipUserAgentServer) {
			try {
				/*
				 * does this session have incoming request that is not yet
				 * answered?
				 */
				if (this.sessionData == null) {
					return false;
				}

				// get the last request received
				ServerTransaction serverTransaction = (ServerTransaction) sessionData.getLastTransaction();
				// The last transaction must be the incoming INVITE's server transaction. For a
				// locally placed call it is a client transaction, and the cast throws
				// ClassCastException, which is not caught here.
				Request invite = serverTransaction.getRequest();
				ContentTypeHeader contentType = (ContentTypeHeader) invite.getHeader("Content-Type");
				byte[] bodyInBytes = invite.getRawContent();
				// A null raw body stays null, so the branches that echo the offer are skipped when
				// the INVITE has no body.
				String body = bodyInBytes == null ? null : new String(bodyInBytes);
				RequireHeader requireHeader = (RequireHeader) invite.getHeader("Require");

				// Any Require header, not only 100rel, selects the reliable 183 path; without one,
				// a final 200 OK is sent.
				if (requireHeader == null) {
					// curent request does not have the 'Require' header - send
					// a regular final response
					Response response;

					// Body choice, in order: the sdp argument, then the INVITE's own body with its
					// content type echoed back, then the stored sessionDescription, then no body.
					// Apart from the body, each branch builds the same 200 with a fresh To tag, a
					// TCP Contact for localUserName and Allow: UPDATE.
					if (sdp != null) {
						ContentTypeHeader cTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
						response = messageFactory.createResponse(Response.OK, invite, cTypeHeader, sdp);
						ToHeader toHeaderResponse = (ToHeader) response.getHeader("To");
						// A new To tag marks this side's half of the dialog. Without it, the
						// response could not establish a dialog.
						toHeaderResponse.setTag(Utils.generateTag());
						SipURI contactURI = addressFactory.createSipURI(this.localUserName, sipStack.getIPAddress());
						contactURI.setTransportParam("TCP");
						contactURI.setPort(sipProvider.getListeningPoint().getPort());
						Address contactAddress = addressFactory.createAddress(this.localUserDisplayName, contactURI);
						ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);
						response.addHeader(contactHeader);
						AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");
						response.addHeader(allowHeader);

						serverTransaction.sendResponse(response);
					} else if ((contentType != null) && (body != null)) {
						response = messageFactory.createResponse(Response.OK, invite, contentType, body);
						ToHeader toHeaderResponse = (ToHeader) response.getHeader("To");
						toHeaderResponse.setTag(Utils.generateTag());
						SipURI contactURI = addressFactory.createSipURI(this.localUserName, sipStack.getIPAddress());
						contactURI.setTransportParam("TCP");
						contactURI.setPort(sipProvider.getListeningPoint().getPort());
						Address contactAddress = addressFactory.createAddress(this.localUserDisplayName, contactURI);
						ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);
						response.addHeader(contactHeader);
						AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");
						response.addHeader(allowHeader);

						serverTransaction.sendResponse(response);
					} else if (this.sessionDescription != null) {
						ContentTypeHeader cTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
						response = messageFactory.createResponse(Response.OK, invite, cTypeHeader, this.sessionDescription);
						ToHeader toHeaderResponse = (ToHeader) response.getHeader("To");
						toHeaderResponse.setTag(Utils.generateTag());
						SipURI contactURI = addressFactory.createSipURI(this.localUserName, sipStack.getIPAddress());
						contactURI.setTransportParam("TCP");
						contactURI.setPort(sipProvider.getListeningPoint().getPort());
						Address contactAddress = addressFactory.createAddress(this.localUserDisplayName, contactURI);
						ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);
						response.addHeader(contactHeader);
						AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");
						response.addHeader(allowHeader);

						serverTransaction.sendResponse(response);
					} else {
						response = messageFactory.createResponse(Response.OK, invite);
						ToHeader toHeaderResponse = (ToHeader) response.getHeader("To");
						toHeaderResponse.setTag(Utils.generateTag());
						SipURI contactURI = addressFactory.createSipURI(this.localUserName, sipStack.getIPAddress());
						contactURI.setTransportParam("TCP");
						contactURI.setPort(sipProvider.getListeningPoint().getPort());
						Address contactAddress = addressFactory.createAddress(this.localUserDisplayName, contactURI);
						ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);
						response.addHeader(contactHeader);
						AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");
						response.addHeader(allowHeader);

						serverTransaction.sendResponse(response);
					}

					// After the response is sent, the server transaction's dialog is stored, so
					// hangupCall, sendPRACK, sendUPDATE and sendReInvite can build in-dialog
					// requests.
					Dialog dialog = serverTransaction.getDialog();
					this.sessionData.setDialog(dialog);

					if (response != null) {
						System.out.println("Sent message:");
						System.out.println("-------------------------------------");
						System.out.println(response.toString());
						System.out.println("-------------------------------------");
					}

					return true;
				} else {
					// curent request has the 'Require' header - must get a
					// reliable response
					Response response;

					// The same four-way body choice as above, but the response is 183 Session
					// Progress. It copies the INVITE's Require header and adds RSeq, so the peer
					// must acknowledge it with PRACK.
					if (sdp != null) {
						System.out.println("++++++++++++++++++++++++");
						System.out.println("ANSWER CALL METODA");
						System.out.println("SDP parametri su null, ALI LOKALNI NISU!");
						System.out.println("++++++++++++++++++++++++");
						System.out.println(this.sessionDescription);
						System.out.println("++++++++++++++++++++++++");
						System.out.println("++++++++++++++++++++++++");
						System.out.println("++++++++++++++++++++++++");

						ContentTypeHeader cTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
						response = messageFactory.createResponse(Response.SESSION_PROGRESS, invite, cTypeHeader, sdp);
						ToHeader toHeaderResponse = (ToHeader) response.getHeader("To");
						toHeaderResponse.setTag(Utils.generateTag());
						SipURI contactURI = addressFactory.createSipURI(this.localUserName, sipStack.getIPAddress());
						contactURI.setTransportParam("TCP");
						contactURI.setPort(sipProvider.getListeningPoint().getPort());
						Address contactAddress = addressFactory.createAddress(this.localUserDisplayName, contactURI);
						ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);
						response.addHeader(contactHeader);
						response.addHeader(requireHeader);

						// RSeq starts at 1. The caller's PRACK echoes it in RAck, together with
						// the INVITE's CSeq number and method.
						RSeqHeader rseqHeader = headerFactory.createRSeqHeader(1);
						response.addHeader(rseqHeader);
						AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");
						response.addHeader(allowHeader);

						serverTransaction.sendResponse(response);
					} else if ((contentType != null) && (body != null)) {
						response = messageFactory.createResponse(Response.SESSION_PROGRESS, invite, contentType, body);
						ToHeader toHeaderResponse = (ToHeader) response.getHeader("To");
						toHeaderResponse.setTag(Utils.generateTag());
						SipURI contactURI = addressFactory.createSipURI(this.localUserName, sipStack.getIPAddress());
						contactURI.setTransportParam("TCP");
						contactURI.setPort(sipProvider.getListeningPoint().getPort());
						Address contactAddress = addressFactory.createAddress(this.localUserDisplayName, contactURI);
						ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);
						response.addHeader(contactHeader);
						response.addHeader(requireHeader);

						RSeqHeader rseqHeader = headerFactory.createRSeqHeader(1);
						response.addHeader(rseqHeader);
						AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");
						response.addHeader(allowHeader);

						serverTransaction.sendResponse(response);
					} else if (this.sessionDescription != null) {
						ContentTypeHeader cTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
						response = messageFactory.createResponse(Response.SESSION_PROGRESS, invite, cTypeHeader, this.sessionDescription);
						ToHeader toHeaderResponse = (ToHeader) response.getHeader("To");
						toHeaderResponse.setTag(Utils.generateTag());
						SipURI contactURI = addressFactory.createSipURI(this.localUserName, sipStack.getIPAddress());
						contactURI.setTransportParam("TCP");
						contactURI.setPort(sipProvider.getListeningPoint().getPort());
						Address contactAddress = addressFactory.createAddress(this.localUserDisplayName, contactURI);
						ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);
						response.addHeader(contactHeader);
						response.addHeader(requireHeader);

						RSeqHeader rseqHeader = headerFactory.createRSeqHeader(1);
						response.addHeader(rseqHeader);
						AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");
						response.addHeader(allowHeader);

						serverTransaction.sendResponse(response);
					} else {
						response = messageFactory.createResponse(Response.SESSION_PROGRESS, invite);
						ToHeader toHeaderResponse = (ToHeader) response.getHeader("To");
						toHeaderResponse.setTag(Utils.generateTag());
						SipURI contactURI = addressFactory.createSipURI(this.localUserName, sipStack.getIPAddress());
						contactURI.setTransportParam("TCP");
						contactURI.setPort(sipProvider.getListeningPoint().getPort());
						Address contactAddress = addressFactory.createAddress(this.localUserDisplayName, contactURI);
						ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);
						response.addHeader(contactHeader);
						response.addHeader(requireHeader);

						RSeqHeader rseqHeader = headerFactory.createRSeqHeader(1);
						response.addHeader(rseqHeader);
						AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");
						response.addHeader(allowHeader);

						serverTransaction.sendResponse(response);
					}

					Dialog dialog = serverTransaction.getDialog();

					this.sessionData.setDialog(dialog);

					if (response != null) {
						System.out.println("Sent message:");
						System.out.println("-------------------------------------");
						System.out.println(response.toString());
						System.out.println("-------------------------------------");
					}

					return true;
				}	
			} catch (TransactionDoesNotExistException tdne) {
				// A missing transaction or a parse error is logged and returns false. A
				// SipException from sending is logged and falls through to the same false.
				// InvalidArgumentException is not caught and reaches the caller.
				System.out.println("Couldn't determine the invite request from the transactionId (or the corresponding response)!");
				tdne.printStackTrace();

				return false;
			} catch (ParseException pe) {
				pe.printStackTrace();

				return false;
			} catch (SipException se) {
				se.printStackTrace();				
			}
			return false;			
		}
	}

	/**
	 * sends a BYE in order to end an established call / session
	 * @throws SipException
	 * @throws ParseException
	 * @throws InvalidArgumentException
	 * @throws ClassCastException
	 */
	public boolean hangupCall() throws SipException, ParseException, InvalidArgumentException, ClassCastException {
		
			try {
				// check if there is an active session
				if (sessionData == null) {
					// With no session there is nothing to end.
					return false;
				}

				// An active session is ended with BYE. An unanswered outgoing call returns false,
				// since cancelCall handles that case, and an unanswered incoming call is declined.
				if (sessionData.isSessionActive()) {
					// send a BYE within the established dialog
					URI requestURI = sessionData.getRemoteAddress().getURI();
					// The To and From use the stored addresses with the dialog's remote and local
					// tags, so the BYE matches the dialog.
					ToHeader toHeader = headerFactory.createToHeader(sessionData.getRemoteAddress(), sessionData.getDialog()
							.getRemoteTag());

					FromHeader fromHeader = headerFactory.createFromHeader(sessionData.getLocalAddress(), sessionData.getDialog()
							.getLocalTag());

					String transport = sipProvider.getListeningPoint().getTransport();
					ViaHeader viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(), sipProvider
							.getListeningPoint().getPort(), transport, Utils.generateBranchId());

					CallIdHeader callIdHeader = sessionData.getCallIdHeader();
					// CSeq is one above the dialog's local sequence number: after an INVITE with
					// CSeq 1, the BYE carries 2.
					CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(sessionData.getDialog().getLocalSequenceNumber() + 1, "BYE");
					ArrayList<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
					viaHeaders.add(viaHeader);

					Request bye = messageFactory.createRequest(requestURI, "BYE", callIdHeader, cSeqHeader, fromHeader, toHeader,
							viaHeaders, headerFactory.createMaxForwardsHeader(70));

					ContentLengthHeader contentLengthHeader = headerFactory.createContentLengthHeader(0);
					bye.setContentLength(contentLengthHeader);

					ClientTransaction byeTransaction = sipProvider.getNewClientTransaction(bye);
					// Sending through the dialog ties the BYE to it within the stack, rather than
					// sending it as a stand-alone transaction.
					sessionData.getDialog().sendRequest(byeTransaction);

					System.out.println("Sent message:");
					System.out.println("-------------------------------------");
					System.out.println(byeTransaction.getRequest().toString());
					System.out.println("-------------------------------------");

					String user = sessionData.getRemoteUserDisplayName();

					if (user == null) {
						user = sessionData.getRemoteUser();
					}

					System.out.println("-------------------------------------");
					System.out.println("Session to " + user + " at " + sessionData.getRemoteAddress() + " terminated");
					System.out.println("-------------------------------------");

					// and now dispose of SessionData
					sessionData = null;

					return true;
				} else if (sessionData.isLocallyInitiated()) {
					return false;
				} else {
					// Only this branch takes the listener's lock. It then re-checks sessionData,
					// which may have been cleared between the first check and acquiring the lock.
					synchronized (this.sipUserAgentServer) {
						// the call hasn't been established yet - an invite
						// request has been received, now need to respond to it

						// make sure that we still have sessionData
						if (this.sessionData == null) {
							return false;
						}

						// The last transaction is the incoming INVITE's server transaction,
						// answered here with 603 Decline. sessionData is cleared afterwards, which
						// returns the agent to its initial state.
						ServerTransaction serverTransaction = (ServerTransaction) sessionData.getLastTransaction();
						Request request = serverTransaction.getRequest();

						Response decline = messageFactory.createResponse(Response.DECLINE, request);
						serverTransaction.sendResponse(decline);

						String user = sessionData.getRemoteUserDisplayName();

						if (user == null) {
							user = sessionData.getRemoteUser();
						}

						System.out.println("Sent message:");
						System.out.println("-------------------------------------");
						System.out.println(decline.toString());
						System.out.println("-------------------------------------");

						System.out.println("-------------------------------------");
						System.out.println("Call from " + user + " at " + sessionData.getRemoteAddress() + " has been rejected");
						System.out.println("-------------------------------------");

						// dispose of sessionData, restore the initial state
						sessionData = null;

						return true;
					}
				}
			} catch (NullPointerException npe) {
				// Every failure is logged and turned into false. sessionData is cleared only after
				// a successful send, so a failed hang-up leaves the session in place.
				npe.printStackTrace();
				System.out.println(npe.getMessage());
				
				return false;
			} catch (ParseException pe) {
				System.out.println("Error creating message! Session not terminated!");
				pe.printStackTrace();
				
				return false;
			} catch (InvalidArgumentException iae) {
				System.out.println("Error creating message! Session not terminated!");
				iae.printStackTrace();
				
				return false;
			} catch (SipException se) {
				System.out.println("Could not send message! Session not terminated!");
				se.printStackTrace();
				
				return false;
			} catch (ClassCastException cce) {
				System.out.println("Could not send message! Session not terminated!");
				cce.printStackTrace();
				
				return false;
			}
			
	}
	
	/**
	 * Sends a CANCEL in order to cancel a still unanswered, outgoing invite request
	 * @return canceled?
	 * @throws SipException
	 * @throws ClassCastException
	 */
	public boolean cancelCall() throws SipException, ClassCastException {
		// Uses the same lock as answerCall. CANCEL applies only to a locally placed call that is
		// not yet active; every other state returns false.
		synchronized (this.sipUserAgentServer) {
			// check if there is an active session
			if (sessionData == null) {
				return false;
			}

			if (sessionData.isSessionActive()) {
				return false;
			} else if (sessionData.isLocallyInitiated() == false) {
				return false;
			} else {
				try {
					String user = sessionData.getRemoteUserDisplayName();

					if (user == null) {
						user = sessionData.getRemoteUser();
					}

					// The last transaction is the outgoing INVITE's client transaction.
					// createCancel builds a CANCEL that matches it, and the CANCEL needs its own
					// client transaction to be sent.
					ClientTransaction inviteTransaction = (ClientTransaction) sessionData.getLastTransaction();
					Request cancel = inviteTransaction.createCancel();
					ClientTransaction cancelTransaction = sipProvider.getNewClientTransaction(cancel);
					cancelTransaction.sendRequest();

					System.out.println("Sent message:");
					System.out.println("-------------------------------------");
					System.out.println(cancel.toString());
					System.out.println("-------------------------------------");

					System.out.println("-------------------------------------");
					System.out.println("Cancelling call to " + user + " at " + sessionData.getRemoteAddress());
					System.out.println("-------------------------------------");

					// sessionData is not cleared here.
					return true;
				} catch (ClassCastException cce) {
					// Cast and send failures are logged and return false.
					System.out.println("Could not send message! Session not canceled!");
					cce.printStackTrace();
					return false;
				} catch (SipException se) {
					System.out.println("Could not send message! Session not canceled!");
					se.printStackTrace();					
				}
				return false;
			}
		}
	}

	
	/**
	 * Sends a PRACK request to peer. 
	 * @param sdp - local sdp description that can be atached if needed
	 * @param event
	 * @throws SipException
	 */
	public void sendPRACK(String sdp, ResponseEvent event) throws SipException {

		// The event must carry a reliable provisional response, because its CSeq and RSeq headers
		// feed the RAck below; an RSeq header is required.
		Response response = event.getResponse();

		if (this.sessionData == null) {
			throw new SipException("PRACK can only be sent after an initial request!");
		}

		// A dialog must exist, since the To and From tags and the CSeq come from it.
		if (this.sessionData.getDialog() == null) {
			throw new SipException("PRACK can only be sent after a reliableprovisional response has been received!");
		}

		// for creating requests
		try {
			// The clone gets transport=TCP for the request URI, while the To address is built from
			// the URI with its transport parameter removed.
			SipURI requestURI = (SipURI) sessionData.getRemoteAddress().getURI().clone();
			requestURI.setTransportParam("TCP");

			SipURI remoteSipURI = (SipURI) sessionData.getRemoteAddress().getURI();
			remoteSipURI.removeParameter("transport");

			Address remoteAddress = addressFactory.createAddress(remoteSipURI);

			ToHeader toHeader = headerFactory.createToHeader(remoteAddress, sessionData.getDialog().getRemoteTag());

			FromHeader fromHeader = headerFactory.createFromHeader(sessionData.getLocalAddress(), sessionData.getDialog()
					.getLocalTag());

			String transport = sipProvider.getListeningPoint().getTransport();
			ViaHeader viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(), sipProvider.getListeningPoint().getPort(),
					transport, Utils.generateBranchId());

			CallIdHeader callIdHeader = sessionData.getCallIdHeader();
			// CSeq is the dialog's local sequence number plus one, as for BYE and UPDATE.
			CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(sessionData.getDialog().getLocalSequenceNumber() + 1, "PRACK");

			// get the CSeq number of the 1xx reliable response
			CSeqHeader cseqHeader = (CSeqHeader) response.getHeader("CSeq");
			String method = cseqHeader.getMethod();
			int sequence = cseqHeader.getSequenceNumber();

			// the RSeq-specific part
			RSeqHeader rseqHeader = (RSeqHeader) response.getHeader("RSeq");
			int rSequence = rseqHeader.getSequenceNumber();
			// RAck joins the response's RSeq with its CSeq number and method: a 183 with RSeq 1 to
			// INVITE CSeq 1 gives RAck 1 1 INVITE.
			RAckHeader rackHeader = headerFactory.createRAckHeader(rSequence, sequence, method);

			ArrayList<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
			viaHeaders.add(viaHeader);

			Request prack = messageFactory.createRequest(requestURI, "PRACK", callIdHeader, cSeqHeader, fromHeader, toHeader,
					viaHeaders, headerFactory.createMaxForwardsHeader(70));

			// attach some body, if required (e.g. the local session
			// description)
			ContentLengthHeader contentLengthHeader = null;

			// With an sdp argument, the PRACK carries it as an application/sdp body; otherwise
			// Content-Length is set to 0 below.
			if (sdp != null) {
				contentLengthHeader = headerFactory.createContentLengthHeader(sdp.length());

				ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");

				prack.setContentLength(contentLengthHeader);
				prack.setContent(sdp, contentTypeHeader);
			}

			prack.addHeader(rackHeader);

			if (contentLengthHeader != null) {
				prack.setContentLength(contentLengthHeader);
			} else {
				contentLengthHeader = headerFactory.createContentLengthHeader(0);
				prack.setContentLength(contentLengthHeader);
			}

			prack.addHeader(contentLengthHeader);

			ClientTransaction prackTransaction = sipProvider.getNewClientTransaction(prack);
			Dialog dialog = prackTransaction.getDialog();

			// If no Route header is present, the route set is rebuilt from the response's
			// Record-Route headers in reverse order, as the calling side must: Record-Route P1, P2
			// becomes Route P2, then P1.
			if (prack.getHeader("Route") == null) {
				ListIterator recordRouteHeaders = response.getHeaders("Record-Route");

				if (recordRouteHeaders != null) {
					Vector<RecordRouteHeader> v = new Vector<RecordRouteHeader>();

					while (recordRouteHeaders.hasNext()) {
						v.addElement((RecordRouteHeader) recordRouteHeaders.next());
					}

					for (int k = v.size() - 1; k >= 0; k--) {
						RouteHeader routeHeader = headerFactory.createRouteHeader(v.elementAt(k).getAddress());
						prack.addHeader(routeHeader);
					}
				}

			}

			// When the new transaction belongs to a dialog, the PRACK is sent through that dialog;
			// otherwise the transaction sends it directly.
			if (dialog != null) {
				dialog.sendRequest(prackTransaction);
			} else {
				prackTransaction.sendRequest();
			}

			System.out.println("Sent message:");
			System.out.println("-------------------------------------");
			System.out.println(prack.toString());
			System.out.println("-------------------------------------");
		} catch (InvalidArgumentException iae) {
			// Header construction errors become a SipException, the only checked exception this
			// method declares.
			iae.printStackTrace();
			throw new SipException("Invalid header value!");
		} catch (ParseException pe) {
			pe.printStackTrace();
			throw new SipException("Invalid header value!");			
		}
	}
	
	
	/**
	 * Sends an UPDATE request to the peer, with sdp body if necessary
	 * @param sdp - local sdp description that can be atached if needed
	 * @throws SipException
	 */
	public void sendUPDATE(String sdp) throws SipException {

		// Like sendPRACK, this needs a session and a dialog, whose tags and local sequence number
		// build the headers.
		if (this.sessionData == null) {
			throw new SipException("UPDATE can only be sent after an initial request!");
		}

		if (this.sessionData.getDialog() == null) {
			throw new SipException("UPDATE can only be sent after a reliableprovisional response has been received!");
		}

		try {

			// The request URI and the To address are prepared exactly as in sendPRACK.
			SipURI requestURI = (SipURI) sessionData.getRemoteAddress().getURI().clone();
			requestURI.setTransportParam("TCP");

			SipURI remoteSipURI = (SipURI) sessionData.getRemoteAddress().getURI();
			remoteSipURI.removeParameter("transport");
			Address remoteAddress = addressFactory.createAddress(remoteSipURI);

			ToHeader toHeader = headerFactory.createToHeader(remoteAddress, sessionData.getDialog().getRemoteTag());

			FromHeader fromHeader = headerFactory.createFromHeader(sessionData.getLocalAddress(), sessionData.getDialog()
					.getLocalTag());

			String transport = sipProvider.getListeningPoint().getTransport();
			ViaHeader viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(), sipProvider.getListeningPoint().getPort(),
					transport, Utils.generateBranchId());

			CallIdHeader callIdHeader = sessionData.getCallIdHeader();
			// CSeq is one above the dialog's local sequence number, so a dialog at 2 gives an
			// UPDATE with CSeq 3.
			CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(sessionData.getDialog().getLocalSequenceNumber() + 1, "UPDATE");

			ArrayList<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
			viaHeaders.add(viaHeader);

			Request update = messageFactory.createRequest(requestURI, "UPDATE", callIdHeader, cSeqHeader, fromHeader, toHeader,
					viaHeaders, headerFactory.createMaxForwardsHeader(70));

			// attach some body, if required (e.g. the local session
			// description)
			ContentLengthHeader contentLengthHeader = null;

			// An sdp argument becomes the application/sdp body; a null one leaves the UPDATE with
			// Content-Length 0.
			if (sdp != null) {
				contentLengthHeader = headerFactory.createContentLengthHeader(sdp.length());

				ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");

				update.setContentLength(contentLengthHeader);

				update.setContent(sdp, contentTypeHeader);
			}

			if (contentLengthHeader != null) {
				update.setContentLength(contentLengthHeader);
			} else {
				contentLengthHeader = headerFactory.createContentLengthHeader(0);
				update.setContentLength(contentLengthHeader);
			}

			update.addHeader(contentLengthHeader);

			ClientTransaction updateTransaction = sipProvider.getNewClientTransaction(update);
			Dialog dialog = updateTransaction.getDialog();

			if (update.getHeader("Route") == null) {
				Vector routeSet = sessionData.getRouteSet();

				// The stored route set is added in stored order, unlike sendPRACK, which reverses
				// the response's Record-Route headers. Every element must be a RecordRouteHeader,
				// or the cast throws. A call this side answered has no stored route set.
				for (int k = 0; routeSet != null && k < routeSet.size(); k++) {
					RouteHeader routeHeader = headerFactory.createRouteHeader(((RecordRouteHeader) routeSet.elementAt(k))
							.getAddress());
					update.addHeader(routeHeader);
				}
			}

			// Sent within the transaction's dialog when there is one.
			if (dialog != null) {
				dialog.sendRequest(updateTransaction);
			} else {
				updateTransaction.sendRequest();
			}

			System.out.println("Sent message:");
			System.out.println("-------------------------------------");
			System.out.println(update.toString());
			System.out.println("-------------------------------------");
		} catch (InvalidArgumentException iae) {
			// Header construction errors are rethrown as a SipException.
			iae.printStackTrace();
			throw new SipException("Invalid header value!");
		} catch (ParseException pe) {
			pe.printStackTrace();
			throw new SipException("Invalid header value!");			
		}
	}
	
	/**
	 * Renegotiates an established call with an in-dialog INVITE; it requires a session that
	 * already has a dialog.
	 */
	public void sendReInvite(String userName, String userDisplayName, String sdpParams) throws SipException {

		if ((this.sessionData == null) || (this.sessionData.getDialog() == null)) {
			throw new SipException("A re-INVITE can be sent only after the dialog has been"
					+ "established!");
		}

		try {
			// The dialog builds the INVITE with its Call-ID, tags and next CSeq. The request URI,
			// Via, Contact and Route headers are then replaced below.
			Request reInvite = sessionData.getDialog().createRequest("INVITE");

			// The URI of the remote address, without its display name and angle brackets.
			String reqURI = sessionData.getRemoteAddress().getURI().toString();
			// The cast throws ClassCastException when the remote URI is not a SIP URI.
			SipURI requestURI = (SipURI) this.addressFactory.createURI(reqURI);
			reInvite.setRequestURI(requestURI);

			String transport = sipProvider.getListeningPoint().getTransport();
			ViaHeader viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(), sipProvider.getListeningPoint().getPort(),
					transport, Utils.generateBranchId());

			// setHeader replaces any Via already present with one for this listening point and a
			// fresh branch.
			reInvite.setHeader(viaHeader);

			// Like the initial INVITE, this asks for reliable provisional responses and advertises
			// UPDATE.
			RequireHeader requireHeader = headerFactory.createRequireHeader("100rel");
			reInvite.addHeader(requireHeader);

			AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");
			reInvite.addHeader(allowHeader);

			SipURI contactURI = addressFactory.createSipURI(userName, sipStack.getIPAddress());
			// Unlike placeCall, the Contact's transport follows the listening point instead of a
			// fixed TCP.
			contactURI.setTransportParam(transport);
			Address contactAddress = addressFactory.createAddress(userDisplayName, contactURI);
			contactURI.setPort(sipProvider.getListeningPoint().getPort());
			ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);
			// Replaces the Contact that createRequest already put there.
			reInvite.setHeader(contactHeader);

			// replace the Route header with the Route set
			reInvite.removeHeader("Route");
			// Route headers from createRequest are dropped and rebuilt from the stored route set,
			// in stored order. A call this side answered has no stored route set.
			Vector routeSet = this.sessionData.getRouteSet();

			for (int i = 0; routeSet != null && i < routeSet.size(); i++) {
				RecordRouteHeader recordRouteHeader = (RecordRouteHeader) routeSet.elementAt(i);
				RouteHeader routeHeader = headerFactory.createRouteHeader(recordRouteHeader.getAddress());
				reInvite.addHeader(routeHeader);
			}

			// attach some body, if required (e.g. the local session
			// description)
			if (sdpParams != null) {
				// Body order: the sdpParams argument, then the stored sessionDescription,
				// otherwise no body.
				ContentLengthHeader contentLengthHeader = headerFactory.createContentLengthHeader(sdpParams.length());

				ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");

				reInvite.setContentLength(contentLengthHeader);
				reInvite.setContent(sdpParams, contentTypeHeader);
			} else if (this.sessionDescription != null) {
				ContentLengthHeader contentLengthHeader = headerFactory.createContentLengthHeader(this.sessionDescription.length());

				ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");

				reInvite.setContentLength(contentLengthHeader);
				reInvite.setContent(this.sessionDescription, contentTypeHeader);
			}

			ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(reInvite);

			// The state change below happens only after this send succeeds, so a failed send
			// leaves the state as it was.
			sessionData.getDialog().sendRequest(clientTransaction);

			// remember the state the session was in before renegotiation
			if (sessionData.getState() == SessionData.IDLE) {
				// From IDLE or CHANGE_SERVICE_OCCURRED, the state moves to CHANGE_CLIENT_OCCURRED
				// and the old state is kept as the previous state. Any other state is left
				// unchanged.
				sessionData.setState(SessionData.CHANGE_CLIENT_OCCURRED);
				sessionData.setPreviousState(SessionData.IDLE);
			} else if (sessionData.getState() == SessionData.CHANGE_SERVICE_OCCURRED) {
				sessionData.setState(SessionData.CHANGE_CLIENT_OCCURRED);
				sessionData.setPreviousState(SessionData.CHANGE_SERVICE_OCCURRED);
			}

			System.out.println("Sent message:");
			System.out.println("-------------------------------------");
			System.out.println(reInvite.toString());
			System.out.println("-------------------------------------");
		} catch (ParseException pe) {
			// Parse and argument errors become a SipException.
			pe.printStackTrace();
			throw new SipException("Invalid header value!");
		} catch (InvalidArgumentException iae) {
			iae.printStackTrace();
			throw new SipException("Invalid header value!");
		}
		
	}

	/**
	 * @return SIP provider
	 */
	protected SipProvider getSipProvider() {
		return this.sipProvider;
	}

	/**
	 * 
	 * @return SIP Stack
	 */
	protected SipStack getSipStack() {
		return this.sipStack;
	}

	/**
	 * 
	 * @return instance of address factory
	 */
	protected AddressFactory getAddressFactory() {
		return this.addressFactory;
	}

	
	/**
	 * 
	 * @return message factory
	 */
	protected MessageFactory getMessageFactory() {
		return this.messageFactory;
	}

	
	/**
	 * 
	 * @return header factory
	 */
	protected HeaderFactory getHeaderFactory() {
		return this.headerFactory;
	}

	/**
	 * sets the {@link SessionData} of active session
	 * @param sessionData
	 */
	public void setSessionData(SessionData sessionData) {
		// Replaces the single current session. setUser is refused while it is non-null, and
		// hangupCall resets it to null.
		this.sessionData = sessionData;
	}

	
	/**
	 * 
	 * @return current session data
	 */
	public SessionData getSessionData() {
		return sessionData;
	}

	
	/**
	 * sets new sessionDescription (new SDP content) that has to be saved
	 * @param sessionDescription
	 */
	public void setSessionDescription(String sessionDescription) {
		// Read when the next INVITE, answer or re-INVITE is built; changing it does not alter
		// messages already sent.
		this.sessionDescription = sessionDescription;
	}

	
	/**
	 * 
	 * @return SDP session description that is used for sending initial INVITE
	 */
	public String getSessionDescription() {
		return sessionDescription;
	}

	
	/**
	 *method getMessageDigest
	 * 
	 * @return the hashed version of the given text string, using the given
	 *         algorithm and encoding types.
	 * 
	 * @param text
	 * @param algorithm
	 * @param encoding
	 * @exception NoSuchAlgorithmException
	 * @exception UnsupportedEncodingException
	 */
	public String getMessageDigest(String text, String algorithm, String encoding) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		char[] c = null;

		// A null text skips hashing and leaves c null, so the final new String on a null char
		// array throws NullPointerException.
		if (text != null) {
			// getInstance throws NoSuchAlgorithmException for an unknown algorithm name, and
			// getBytes throws UnsupportedEncodingException for an unknown charset. A null encoding
			// uses the platform default.
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] bytes = null;

			if (encoding == null) {
				bytes = text.getBytes();
			} else {
				bytes = text.getBytes(encoding);
			}

			md.update(bytes);

			byte[] raw = md.digest();
			int pos = 0;
			// Each digest byte becomes two hex characters, so MD5's 16 bytes give 32 characters.
			c = new char[raw.length * 2];

			for (int i = 0; i < raw.length; i++) {
				// The high nibble is shifted down and masked with 0xf, because the byte is signed
				// and the shift sign-extends. Byte 0xA7 is -89; -89 >> 4 is -6, and -6 & 0xf is
				// 10, which gives a. The low nibble 7 gives 7, so the pair is a7.
				c[pos++] = toHex[(raw[i] >> 4) & 0xf];
				c[pos++] = toHex[raw[i] & 0xf];
			}
		}

		return new String(c);
	}

	// ////////////////////////////////////////
	// toNonceCount
	// ////////////////////////////////////////
	public String toNonceCount(int n) {
		String result = null;
		String num = Integer.toString(n);

		// Prepends one zero per pass until num has eight characters: n = 1 takes seven passes and
		// gives 00000001, and n = 12345 gives 00012345. A value that already has eight or more
		// characters skips the loop, so the method returns null.
		for (int length = num.length(); length < 8; length++) {
			result = "0" + num;
			num = result;
		}

		return result;
	}

	// ////////////////////////////////////////
	// exit
	// ////////////////////////////////////////
	public void exit(Component frame, String message, String title) {
		// Blocks on a modal error dialog, then ends the whole JVM with status 501, so this method
		// never returns to its caller.
		JOptionPane.showMessageDialog(frame, message, title, JOptionPane.ERROR_MESSAGE);
		System.exit(501);
	}

	/**
	 * @return full SIP resource name, i.e. sip:service@provider.example
	 */
	public String getServiceSIPURI() {
		return serviceSIPURI;
	}


	/**
	 * set full SIP resource name, i.e. sip:service@provider.example
	 * @param serviceSIPURI
	 */
	public void setServiceSIPURI(String serviceSIPURI) {
		this.serviceSIPURI = serviceSIPURI;
	}


	public SIPUserAgentServer getSipUserAgentServer() {
		return sipUserAgentServer;
	}


	/**
	 * The same object is the listener registered in start() and the lock used by answerCall,
	 * cancelCall and hangupCall. Replacing it after start() changes the lock but not the
	 * registered listener.
	 */
	public void setSipUserAgentServer(SIPUserAgentServer sipUserAgentServer) {
		this.sipUserAgentServer = sipUserAgentServer;
	}
	
}
