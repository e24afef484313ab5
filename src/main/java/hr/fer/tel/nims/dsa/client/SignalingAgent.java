package hr.fer.tel.nims.dsa.client;

import hr.fer.tel.nims.dsa.client.sipAgent.SIPUserAgent;
import hr.fer.tel.nims.dsa.client.sipAgent.SIPUserAgentServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;

import javax.sip.InvalidArgumentException;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.SipException;

/**
 * Front end over SIPUserAgent and SIPUserAgentServer. Set the service URI and user name before
 * establishSession. register takes its domain from DOMAIN in the configuration file.
 */
public class SignalingAgent {
	private SIPUserAgent sipUserAgent;
	private SIPUserAgentServer sipUserAgentServer;
	private String serviceSIPURI = null; /* Public service identities*/
	private SignalingEventListener sel;
	private String userName = null; /* Client identify*/
	private String domain = null;
	private String configurationFile;
	private ConfigurationHandler configurationHandler;
	
	/**
	 * Constructs the SignalingAgent and it initializes all SIP
	 * and SDP objects needed in Signaling Agent's job.
	 * 
	 * @param signalingEventListener
	 * 				Class that will handle all signaling events from a component
	 * @param configurationFile
	 * 				The name of the configuration file which contains 
	 * 				the settings of the SIP Agent
	 *     
	 * @throws SignalingAgentException, 
	 * 		if the configuration file contains invalid values
	 * 		if signalingEventListener is not set correctly
	 * 		if configuration file is not set correctly
	 * 		if configuration file wasn't found
	 * 		if PeerUnavailableException was caught durying SIP Initialization
	 * 		if ObjectInUseException was caught durying SIP Initialization
	 * 		if SipException was caught durying SIP Initialization
	 * 
	 */
	public SignalingAgent(
			SignalingEventListener signalingEventListener,
			String configurationFile) throws SignalingAgentException {
		
		this.configurationFile = configurationFile;
		configurationHandler = new ConfigurationHandler(configurationFile);
		// Configuration is loaded and validated before the argument checks. A bad file is
		// therefore reported even when the listener is also null.
		try {
			configurationHandler.init();
		} catch (IOException ioe) {
			throw new SignalingAgentException("Configuration file could not be found.");
		} catch (IllegalArgumentException iae) {
			throw new SignalingAgentException(iae.getMessage(), iae);
		}
		
		if (signalingEventListener == null) {
			throw new SignalingAgentException("SignalingEventListener is not set.");
		}
		
		if (configurationFile == null) {
			throw new SignalingAgentException("Configuration file is not set.");
		}
		
		try {
			sel = signalingEventListener;
			// The agent and server refer to each other: the server is built with the agent, then
			// handed back to it. start runs only after both are linked.
			sipUserAgent = new SIPUserAgent(0, this.configurationFile);
			sipUserAgentServer = new SIPUserAgentServer(sipUserAgent, sel);
			//Needed because of its use in sipUserAgent
			sipUserAgent.setSipUserAgentServer(sipUserAgentServer);
			sipUserAgent.start();
		} catch (FileNotFoundException fnfe){
			throw new SignalingAgentException("Could not find the configuration file.");
		} catch (NullPointerException npe) {
			throw new SignalingAgentException(npe.getCause());
		} catch (IOException ioe) {
			throw new SignalingAgentException(ioe.getCause());
		} catch (PeerUnavailableException pue) {
			throw new SignalingAgentException("Could not create stack or factories.", pue.getCause());
		} catch (ObjectInUseException oiue) {
			throw new SignalingAgentException(oiue.getCause());
		} catch (SipException se) {
			throw new SignalingAgentException("Could not send message.", se.getCause());
		}
	}
	
	/**
	 * Establishes the session.
	 * 
	 * @param sessionDescription
	 * 				Client's Session Description Protocol's parameters 
	 * 					
	 * @throws SignalingAgentException, 
	 * 		if Public service identity variable is not set correctly
	 * 		if userName variable is not set correctly
	 * 		if the INVITE could not be created or sent
	 * 
	 */
	public void establishSession(String sessionDescription) throws SignalingAgentException {
		
		// The description is stored before the URI and user name are checked, so it is kept even
		// when this call throws.
		sipUserAgent.setSessionDescription(sessionDescription);
		
		try {
			// The user name is passed for both name arguments of placeCall. Exceptions from
			// placeCall reach the caller as SignalingAgentException, as the missing fields do.
			if (serviceSIPURI != null && userName != null) {
				sipUserAgent.placeCall(serviceSIPURI, userName, userName);
			} else if (serviceSIPURI == null) {
				throw new SignalingAgentException("serviceSIPURI is not set.");
			} else if (userName == null) {
				throw new SignalingAgentException("userName is not set.");
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			throw new SignalingAgentException(e);
		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new SignalingAgentException("Could not create message.", e);
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
			throw new SignalingAgentException("Could not create message. Invalid arguments.", e);
		} catch (ParseException e) {
			e.printStackTrace();
			throw new SignalingAgentException("Could not create message.", e);
		} catch (SipException e) {
			e.printStackTrace();
			throw new SignalingAgentException("Could not send message.", e);
		}
	}
	
	/**
	 * Terminates the session.
	 * 				
	 * @throws SignalingAgentException, 
	 * 			if ClassCastException was caught durying terminating session
	 * 			if SipException was caught durying terminating session
	 * 			if ParseException was caught durying terminating session
	 * 			if InvalidArgumentException was caught durying terminating session
	 * 
	 */
	public void terminateSession() throws SignalingAgentException {			
		try {
			sipUserAgent.hangupCall();
		} catch (ClassCastException cce) {
			throw new SignalingAgentException("Could not send message.", cce.getCause());
		} catch (SipException se) {
			throw new SignalingAgentException("Could not send message.", se.getCause());
		} catch (ParseException pe) {
			throw new SignalingAgentException("Could not create message.", pe.getCause());
		} catch (InvalidArgumentException iae) {
			throw new SignalingAgentException("Could not create message. Invalid arguments.", iae.getCause());
		}
	}
	
	/**
	 * Notify any change in the local Client Profile (re-invite).
	 * 
	 * @param sessionDescription
	 * 			Client's Session Description Protocol's parameters 
	 * 			
	 * @throws SignalingAgentException, 
	 * 		if NullPointerException was caught durying notifying for the change in ClientProfile
	 * 		if ClassCastException was caught durying notifying for the change in ClientProfile
	 * 		if SipException was caught durying notifying for the change in ClientProfile
	 * 
	 */
	public void changeInClientProfile(String sessionDescription) throws SignalingAgentException {
		// As in establishSession, the description is stored first and is also passed to
		// sendReInvite.
		sipUserAgent.setSessionDescription(sessionDescription);
		try {
			sipUserAgent.sendReInvite(userName, userName, sessionDescription);
		} catch (NullPointerException npe) {
			throw new SignalingAgentException(npe.getCause());
		} catch (ClassCastException cce) {
			throw new SignalingAgentException("Could not create message.", cce.getCause());
		} catch (SipException se) {
			throw new SignalingAgentException("Could not send message.", se.getCause());
		}
	}
	
	/**
	 * Notify any change in the ServiceRequirements (UPDATE request).
	 * 
	 * @param sessionDescription
	 * 				Client's Session Description Protocol's parameters 
	 * 
	 * @throws SignalingAgentException, 
	 * 		if the method is called before the session has been established.
	 * 
	 */
	public void changeInServiceRequirements(String sessionDescription) throws SignalingAgentException {
		try {
			sipUserAgent.sendUPDATE(sessionDescription);
		} catch (SipException e) {
			throw new SignalingAgentException("changeInServiceRequirements method " +
					"can be called only after session" +
					"has been established.");
		}
	}

	/**
	 * Sets this User Agent's PublicServiceIdentity.
	 * 
	 * @param serviceSIPURI
	 * 			Provides information about known public service identities
	 * 
	 * @throws SignalingAgentException, 
	 * 		if serviceSIPURI format is not valid
	 * 
	 */
	public void setServiceSIPURI(String serviceSIPURI) throws SignalingAgentException {
		// validate the serviceSIPURI. Valid URI should start with sip:
		if (!serviceSIPURI.regionMatches(true, 0, "sip:", 0, 4)) {
			throw new SignalingAgentException("Wrong SIP URI format.");
		}
		this.serviceSIPURI = serviceSIPURI;
	}

	/**
	 * Sets this User Agent's userName.
	 * 
	 * @param userName
	 * 			Provides the user name
	 * 
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	
	/**
	 * Registers this User Agent.
	 * 
	 * @param userName
	 * 			Provides the user name
	 * @throws SignalingAgentException 
	 * 			if the message could not be created or sent
	 * 
	 */
	public void register(String userName) throws SignalingAgentException {
		// The domain is read again on every call, not cached at construction. The address of
		// record is "sip:" + user + "@" + domain, e.g. "sip:u1@d1" for user "u1" and domain "d1".
		domain = configurationHandler.getDomain();
		
		try {
			sipUserAgent.register(userName, "sip:" + userName + "@" + domain, domain);
		} catch (InvalidArgumentException iae) {
			throw new SignalingAgentException("Could not create message.", iae.getCause());
		} catch (ParseException pe) {
			throw new SignalingAgentException("Could not create message.", pe.getCause());
		} catch (SipException se) {
			throw new SignalingAgentException("Could not send message.", se.getCause());
		}
		
	}

	/**
	 * Accepts session parameter offer.
	 * 
	 * @param sdpParameters
	 * 			Session parameter offer (SDP Body)
	 * 
	 */
	public void acceptParameterOffer(String sdpParameters) {
		// Hands the chosen SDP body to the server so the pending negotiation can continue.
		sipUserAgentServer.continueSIPNegotiation(sdpParameters);
	}
}
