package hr.fer.tel.nims.dsa.server.sipinterface;

/**Interface SipInterface provides messages called externally about events
 * received  from SIP client.
 */
public interface SipInterface {

    /**This event comes from SIP Parser to DSA to signal that SIP session establishment
     * was unsuccessful.
     * @param sessionId SipSession id for which this event occurred. This ID is returned
     * to its user agent, and identifies it from all other user agents in DSA.
     * @param reason possible string value associated with session establishment
     * failure
     */

    public void handleSipSessionEstablishmentFailedEvent(String sessionId, String reason);

    /**This event comes from SIP Parser to DSA to signal that SIP session establishment
     * was successful. From this moment on, communication between SIP Parser and user
     * agent in DSA can begin.
     * @param sessionId SipSession id for which this event occurred. This ID is returned
     * to its user agent, and identifies it from all other user agents in DSA.
     * @param phoneNumber phone number of SIP client which wants to establish a session
     */

    public void handleSipSessionEstablishedEvent(String sessionId, String phoneNumber);

    /** This event comes from SIP Parser to DSA to signal that network resources
     * are released for session. DSA then erases all data it has related to
     * that session.
     * @param sessionId SipSession id for which this event occurred. This ID is returned
     * to its user agent, and identifies it from all other user agents in DSA.
     */

    public void handleNetworkResourcesReleasedEvent(String sessionId);

    /**This event comes from SIP Parser to DSA to signal that SIP session update
     * was unsuccessful.
     * @param sessionId SipSession id for which this event occurred. This ID is returned
     * to its user agent, and identifies it from all other user agents in DSA.
     * @param reason possible string value associated with session update
     * failure
     */

    public void handleSipSessionUpdateFailedEvent(String sessionId, String reason);

    /**This event comes from SIP Parser to DSA to signal that service (profile)
     * is changed as a result of ReInvite.
     * @param sessionId SipSession id for which this event occurred. This ID is returned
     * to its user agent, and identifies it from all other user agents in DSA.
     * @param finalProfile new final service (profile) for running session
     * @param deploy update for establishing new profile
     */

    public void handleFinalServiceProfileChangedEvent(String sessionId, String finalProfile, String deploy);

    /**This event comes from SIP Parser to DSA to signal that onging SIP session is
     * terminated.
     * @param sessionId SipSession id for which this event occurred. This ID is returned
     * to its user agent, and identifies it from all other user agents in DSA.
     */

    public void handleSipSessionTerminatedEvent(String sessionId);
}
