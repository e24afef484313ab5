/*
 * Declares the operations a client-side SIP negotiation handler provides: opening a dialog,
 * handling negotiation failure or success, an incoming call, and a negotiation in progress with
 * counter-offered profiles.
 */
package hr.fer.tel.nims.dsa.client.sipInitiator;

import hr.fer.tel.nims.dsa.client.sipAgent.SIPUserAgent;

import java.util.Vector;

import javax.sip.ResponseEvent;

public interface SipInitiator {

	public boolean establishDialog();
	
	public void sipNegotiationFailureHandling();
	
	public void sipNegotiationSuccessHandling();

	public void callIncoming(String callId, String requestServiceProfile);

	public void NegotiationInProgress(String callId, Vector counterOfferServiceProfiles, String serviceProfile, ResponseEvent responseEvent, SIPUserAgent sipUserAgent);
}
