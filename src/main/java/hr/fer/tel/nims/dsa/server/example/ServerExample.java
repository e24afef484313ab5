package hr.fer.tel.nims.dsa.server.example;

import hr.fer.tel.nims.dsa.server.SignalingEventListener;
import hr.fer.tel.nims.dsa.server.SignalingManager;

/**
 * Starts a SignalingManager with the given configuration (config/server.conf by default) and
 * prints every event it reports. Runs from the repository root until it is stopped.
 */
public class ServerExample {

	public static void main(String[] args) throws Exception {
		String configurationFile = args.length > 0 ? args[0] : "config/server.conf";
		final SignalingManager signalingManager = new SignalingManager(configurationFile,
				new SignalingEventListener() {
					public void handleSessionEstablishedEvent(String finalServiceProfile, String callId) {
						System.out.println("EVENT sessionEstablished " + callId + "\n" + finalServiceProfile);
					}
					public void handleSessionEstablishmentFailedEvent(String message, String callId) {
						System.out.println("EVENT sessionEstablishmentFailed " + callId + " " + message);
					}
					public void handleNetworkResourcesReleasedEvent(String callId) {
						System.out.println("EVENT networkResourcesReleased " + callId);
					}
					public void handleSessionUpdatedEvent(String newFinalServiceProfile, String callId) {
						System.out.println("EVENT sessionUpdated " + callId + "\n" + newFinalServiceProfile);
					}
					public void handleSessionUpdateFailedEvent(String message, String callId) {
						System.out.println("EVENT sessionUpdateFailed " + callId + " " + message);
					}
					public void handleSessionTerminatedEvent(String callId) {
						System.out.println("EVENT sessionTerminated " + callId);
					}
				});
		signalingManager.startSignalingManager();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				signalingManager.shutDownSignalingManager();
				System.out.println("Signaling manager shut down.");
			}
		});
		Thread.currentThread().join();
	}
}
