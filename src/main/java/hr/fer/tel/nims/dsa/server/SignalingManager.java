/*
 * Starts and stops a server-side SIP user agent built from a configuration file, and relays its
 * session events to an optional SignalingEventListener. The constructor only prepares the
 * configuration handler and the inner event adapter. startSignalingManager must run first, because
 * changeInServiceRequirements relies on the agents it creates. It loads the configuration, wires
 * the server and agent to each other, and starts the agent, ending the whole JVM with status -1 on
 * any failure. The inner adapter forwards each stack callback to the listener and drops it when
 * there is none.
 */
package hr.fer.tel.nims.dsa.server;

import hr.fer.tel.nims.dsa.server.sipagent.SIPUserAgent;
import hr.fer.tel.nims.dsa.server.sipagent.SIPUserAgentServer;
import hr.fer.tel.nims.dsa.server.sipinterface.SipInterface;

import java.io.IOException;

import javax.sip.InvalidArgumentException;
import javax.sip.SipException;

public class SignalingManager {

	private ConfigurationHandler configurationHandler;

	private SIPUserAgent sipUserAgent;
	private SIPUserAgentServer sipUserAgentServer;

	private SipInterfaceImpl sipInterfaceImpl;

	/**
	 * Without a listener, the adapter receives every event and discards it.
	 */
	public SignalingManager(String configurationFile) {
		configurationHandler = new ConfigurationHandler(configurationFile);
		sipInterfaceImpl = new SipInterfaceImpl(null);
	}

	public SignalingManager(String configurationFile,
			SignalingEventListener signalingEventListener) {
		configurationHandler = new ConfigurationHandler(configurationFile);
		sipInterfaceImpl = new SipInterfaceImpl(signalingEventListener);
	}

	public void startSignalingManager() {
		try {
			// This must succeed before the agents are built, since the agent is handed this
			// handler.
			configurationHandler.init();
		} catch (IOException ioe) {
			System.out
					.println("Could not find or read from the configuration file!\nError reading the configuration!");
			// System.exit ends the entire process, including the caller, so failures never return
			// to the code that called this method.
			System.exit(-1);
		} catch (IllegalArgumentException iae) {
			System.out.println(iae.getMessage() + "\nInvalid configuration argument!");
			System.exit(-1);
		}

		sipUserAgentServer = new SIPUserAgentServer(sipInterfaceImpl);
		sipUserAgent = new SIPUserAgent(sipUserAgentServer,
				configurationHandler, true);
		// This closes the two-way link, because the server is created before the agent exists.
		sipUserAgentServer.setSipUserAgent(sipUserAgent);

		try {
			sipUserAgent.start();
		} catch (SipException se) {
			System.out.println(se.getMessage());
			System.exit(-1);
		} catch (InvalidArgumentException iae) {
			// Any InvalidArgumentException from start is reported as a port clash, whatever its
			// actual cause.
			System.out
					.println(iae.getMessage()
							+ "\nThe specified transport port already taken by another application!");
			System.exit(-1);
		}

		System.out.println("\nSignaling manager successfully started...\n");
	}

	public void changeInServiceRequirements(String clientIpAddress,
			String newServiceConfiguration) {
		// Before startSignalingManager this field is null, so the call throws
		// NullPointerException.
		sipUserAgentServer.updateSipSession(clientIpAddress, newServiceConfiguration);
	}

	public void shutDownSignalingManager() {
		try {
			// Every exception is caught and only printed, including the NullPointerException
			// thrown when the manager was never started.
			sipUserAgent.stop();
		} catch (Exception e) {
			System.out.println("\nUnable to stop the signaling manager!\n");
		}
	}

	private class SipInterfaceImpl implements SipInterface {

		// May be null when the manager was created without a listener.
		private SignalingEventListener signalingEventListener;

		SipInterfaceImpl(SignalingEventListener sel) {
			signalingEventListener = sel;
		}

		@Override
		public void handleSipSessionEstablishmentFailedEvent(String message,
				String remoteClient) {
			if (signalingEventListener == null) {
				return;
			}
			// The message from the stack is replaced by fixed text; the same happens for update
			// failures.
			signalingEventListener
					.handleSessionEstablishmentFailedEvent(
							"\nSorry, you have failed to establish session, try again!\n",
							remoteClient);
		}

		@Override
		public void handleSipSessionEstablishedEvent(String finalServiceProfile,
				String remoteClient) {
			if (signalingEventListener == null) {
				return;
			}
			signalingEventListener.handleSessionEstablishedEvent(
					finalServiceProfile, remoteClient);
		}
		
		@Override
		public void handleNetworkResourcesReleasedEvent(
				String callId) {
			if (signalingEventListener == null) {
				return;
			}
			// The value arriving as callId is passed on as the listener's remoteClient argument.
			signalingEventListener.handleNetworkResourcesReleasedEvent(callId);	
		}
		
		@Override
		public void handleSipSessionUpdateFailedEvent(String message,
				String remoteClient) {
			if (signalingEventListener == null) {
				return;
			}
			signalingEventListener
					.handleSessionUpdateFailedEvent(
							"\nSorry, you have failed to update session, try again!\n",
							remoteClient);
		}

		@Override
		public void handleFinalServiceProfileChangedEvent(String newFinalServiceProfile,
				String message, String remoteClient) {
			// The message is printed even when there is no listener, unlike the other events.
			System.out.println(message);
			if (signalingEventListener == null) {
				return;
			}
			signalingEventListener.handleSessionUpdatedEvent(newFinalServiceProfile, remoteClient);
		}

		@Override
		public void handleSipSessionTerminatedEvent(String remoteClient) {
			if (signalingEventListener == null) {
				return;
			}
			signalingEventListener.handleSessionTerminatedEvent(remoteClient);
		}
	}
}
