package hr.fer.tel.nims.dsa.server;

/**
 * Receives session events from SignalingManager, each with the host of the remote client. For the
 * two failure events, the message is fixed text set by SignalingManager rather than the stack's
 * own. Calls arrive only when a listener was passed to the SignalingManager constructor.
 */
public interface SignalingEventListener {

	/**
	 * Method should handle the event which occurs when the signaling manager
	 * has successfully established SIP session.
	 * 
	 * @param finalServiceProfile
	 *            represents final service profile.
	 * @param remoteClient
	 *            represents the host of the remote client, as
	 *            changeInServiceRequirements takes it.
	 */
	void handleSessionEstablishedEvent(String finalServiceProfile,
			String remoteClient);

	/**
	 * Method should handle the event which occurs when the signaling manager
	 * has failed to establish SIP session.
	 * 
	 * @param message
	 *            represents pre-formated error message.
	 * @param remoteClient
	 *            represents the host of the remote client, as
	 *            changeInServiceRequirements takes it.
	 */
	void handleSessionEstablishmentFailedEvent(String message, String remoteClient);

	/**
	 * Method should handle the event which is sent from the signaling manager
	 * to notify the interested management components to release previously
	 * allocated network resources (which main purpose was to protect
	 * established SIP session).
	 * 
	 * @param remoteClient
	 *            represents the host of the remote client, as
	 *            changeInServiceRequirements takes it.
	 */
	void handleNetworkResourcesReleasedEvent(String remoteClient);

	/**
	 * Method should handle the event which occurs when currently established SIP
	 * dialog's session is updated.
	 * 
	 * @param newFinalServiceProfile
	 *            represents final service profile which will be established.
	 * @param remoteClient
	 *            represents the host of the remote client, as
	 *            changeInServiceRequirements takes it.
	 */
	void handleSessionUpdatedEvent(String newFinalServiceProfile, String remoteClient);

	/**
	 * Method should handle the event which occurs when updating currently
	 * established SIP dialog's session fails.
	 * 
	 * @param message
	 *            represents pre-formated error message.
	 * @param remoteClient
	 *            represents the host of the remote client, as
	 *            changeInServiceRequirements takes it.
	 */
	void handleSessionUpdateFailedEvent(String message, String remoteClient);

	/**
	 * Method should handle the event which occurs when user agent client
	 * terminates SIP dialog and associated call session.
	 * 
	 * @param remoteClient
	 *            represents the host of the remote client, as
	 *            changeInServiceRequirements takes it.
	 */
	void handleSessionTerminatedEvent(String remoteClient);

}
