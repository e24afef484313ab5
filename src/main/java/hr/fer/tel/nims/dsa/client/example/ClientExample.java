/*
 * Places one call, or one registration, through a SignalingAgent and turns its events into a
 * process exit code. The listener callbacks run apart from main, which blocks on three latches.
 * The offer callback picks the first XML profile and accepts it, the established and terminated
 * events release main step by step, and either registration event releases the registration wait.
 * Exit status 0 means the awaited event came in time; 1 means a timeout.
 */
package hr.fer.tel.nims.dsa.client.example;

import hr.fer.tel.nims.dsa.client.SignalingAgent;
import hr.fer.tel.nims.dsa.client.SignalingAgentException;
import hr.fer.tel.nims.dsa.client.SignalingEventListener;
import hr.fer.tel.nims.dsa.client.sipAgent.SdpFileReader;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Calls a service on the server example, accepts the first offered profile, and ends the session
 * once it is established. Arguments: service URI, user name, client configuration, SDP file.
 * With "register" in place of the service URI it registers the user instead.
 */
public class ClientExample {

	static SignalingAgent agent;
	/**
	 * Each latch starts at one, so a single event releases its waiter and later events of the same
	 * kind change nothing.
	 */
	static final CountDownLatch established = new CountDownLatch(1);
	static final CountDownLatch terminated = new CountDownLatch(1);
	static final CountDownLatch registration = new CountDownLatch(1);

	/** The first XML document of an offer: from its declaration up to the next one, or the end. */
	public static String firstProfile(String offer) {
		// The offer needs at least one declaration: with none, start and next are both -1 and
		// substring(-1) throws. For "v=0 <?xml a?><p/> <?xml b?><q/>" the result is "<?xml
		// a?><p/>", with the space before the second declaration trimmed off.
		int start = offer.indexOf("<?xml");
		int next = offer.indexOf("<?xml", start + 1);
		return (next < 0 ? offer.substring(start) : offer.substring(start, next)).trim();
	}

	public static void main(String[] args) throws Throwable {
		String service = args.length > 0 ? args[0] : "sip:iptv@127.0.0.1:5070";
		String user = args.length > 1 ? args[1] : "alice";
		String configurationFile = args.length > 2 ? args[2] : "config/client.conf";
		String sdpFile = args.length > 3 ? args[3] : "sdpmediadescription/sdpParameters.txt";

		// The callbacks reach the agent through the static field, which holds it only after this
		// constructor returns.
		agent = new SignalingAgent(new SignalingEventListener() {
			public void handleSessionParameterOffer(String sdpParameters) {
				System.out.println("EVENT sessionParameterOffer\n" + sdpParameters);
				agent.acceptParameterOffer(firstProfile(sdpParameters));
			}
			public void handleSessionEstablishedEvent(String sessionDescription) {
				System.out.println("EVENT sessionEstablished\n" + sessionDescription);
				established.countDown();
			}
			public void handleSessionEstablishmentFailedEvent(String reason) {
				System.out.println("EVENT sessionEstablishmentFailed " + reason);
			}
			public void handleSessionTerminatedEvent() {
				System.out.println("EVENT sessionTerminated");
				terminated.countDown();
			}
			public void handleSessionUpdatedEvent(String sessionDescription) {
				System.out.println("EVENT sessionUpdated\n" + sessionDescription);
			}
			public void handleSessionUpdateFailedEvent(String reason) {
				System.out.println("EVENT sessionUpdateFailed " + reason);
			}
			public void handleServiceRequirementsChangedEvent(String serviceRequirements) {
				System.out.println("EVENT serviceRequirementsChanged " + serviceRequirements);
			}
			public void handleClientRegisteredEvent() {
				System.out.println("EVENT clientRegistered");
				registration.countDown();
			}
			public void handleClientRegistrationFailedEvent() {
				System.out.println("EVENT clientRegistrationFailed");
				registration.countDown();
			}
		}, configurationFile);
		if (service.equals("register")) {
			agent.register(user);
			// Both registration callbacks count the same latch down, so a failed registration also
			// exits 0 and only a 120-second timeout gives 1. The exit keeps main from going on to
			// the call.
			System.exit(registration.await(120, TimeUnit.SECONDS) ? 0 : 1);
		}
		agent.setServiceSIPURI(service);
		agent.setUserName(user);
		try (SdpFileReader sdp = new SdpFileReader(sdpFile)) {
			agent.establishSession(sdp.getFileText());
		}
		if (!established.await(30, TimeUnit.SECONDS)) {
			System.out.println("No session established.");
			System.exit(1);
		}
		agent.terminateSession();
		System.exit(terminated.await(30, TimeUnit.SECONDS) ? 0 : 1);
	}
}
