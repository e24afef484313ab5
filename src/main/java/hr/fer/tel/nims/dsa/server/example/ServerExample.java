/*
 * Runs a SignalingManager as a standalone process that prints each event together with the remote
 * client it concerns. The manager is started, a shutdown hook shuts it down when the JVM exits,
 * and the main thread then blocks for good.
 */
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
					public void handleSessionEstablishedEvent(String finalServiceProfile, String remoteClient) {
						System.out.println("EVENT sessionEstablished " + remoteClient + "\n" + finalServiceProfile);
					}
					public void handleSessionEstablishmentFailedEvent(String message, String remoteClient) {
						System.out.println("EVENT sessionEstablishmentFailed " + remoteClient + " " + message);
					}
					public void handleNetworkResourcesReleasedEvent(String remoteClient) {
						System.out.println("EVENT networkResourcesReleased " + remoteClient);
					}
					public void handleSessionUpdatedEvent(String newFinalServiceProfile, String remoteClient) {
						System.out.println("EVENT sessionUpdated " + remoteClient + "\n" + newFinalServiceProfile);
					}
					public void handleSessionUpdateFailedEvent(String message, String remoteClient) {
						System.out.println("EVENT sessionUpdateFailed " + remoteClient + " " + message);
					}
					public void handleSessionTerminatedEvent(String remoteClient) {
						System.out.println("EVENT sessionTerminated " + remoteClient);
					}
				});
		signalingManager.startSignalingManager();
		// The hook is the only place the manager is shut down, so ending the process normally, for
		// example with Ctrl-C, is what releases it.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				signalingManager.shutDownSignalingManager();
				System.out.println("Signaling manager shut down.");
			}
		});
		// A thread that joins itself waits for its own end, so this blocks until the thread is
		// interrupted and keeps the JVM alive.
		Thread.currentThread().join();
	}
}
