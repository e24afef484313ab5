package hr.fer.tel.nims.dsa.client;

/**
 * Callback interface given to SignalingAgent, which rejects null and passes it to
 * SIPUserAgentServer. String arguments carry SDP bodies or failure reasons as plain text. A
 * parameter offer can be answered through SignalingAgent.acceptParameterOffer with the accepted
 * SDP body.
 */
public interface SignalingEventListener {
	
	/** Handles SessionEstablishedEvent. 
	 * 
	 * @param sessionDescription
	 * 				Client's Session Description Protocol's parameters 
	 */
	public void handleSessionEstablishedEvent(String sessionDescription);
	
	/** 
	 * Handles SessionEstablishedFailedEvent.
	 * 
	 * @param reason
	 * 			Failure discription
	 */
	public void handleSessionEstablishmentFailedEvent(String reason);
	
	/** 
	 * Handles SessionTerminatedEvent. 
	 */
	public void handleSessionTerminatedEvent();
	
	/**
	 * Handles SessionUpdatedEvent.
	 * 
	 * @param sessionDescription
	 * 				Client's Session Description Protocol's parameters 
	 */
	public void handleSessionUpdatedEvent(String sessionDescription);
	
	/** 
	 * Handles SessionUpdateFailedEvent.
	 * 
	 * @param reason
	 * 			Failure discription
	 */
	public void handleSessionUpdateFailedEvent(String reason);
	
	/** 
	 * Handles ServiceRequirementsChangedEvent. 
	 * 
	 * @param serviceRequirements
	 * 				Service requirements for the client
	 * 
	 */
	public void handleServiceRequirementsChangedEvent(String serviceRequirements);
	
	/** 
	 * Handles ClientRegisteredEvent. 
	 */
	public void handleClientRegisteredEvent();
	
	/**
	 * Handles ClientRegistrationFailedEvent. 
	 */
	public void handleClientRegistrationFailedEvent();
	
	/** 
	 * Handles SessionParameterOffer. 
	 * 
	 * @param sdpParameters
	 * 				Acceptable set of session parameters (SDP Body)
	 */
	public void handleSessionParameterOffer(String sdpParameters);
}
