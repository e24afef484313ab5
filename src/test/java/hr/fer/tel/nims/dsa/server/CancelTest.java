package hr.fer.tel.nims.dsa.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hr.fer.tel.nims.dsa.server.sipagent.SIPUserAgent;
import hr.fer.tel.nims.dsa.server.sipagent.SIPUserAgentServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * sipp (src/test/resources/cancel.xml) sends an INVITE to a real SignalingManager on 127.0.0.1
 * TCP 5370 and cancels it after the 183; the scenario passes only on the 487 and the 200. Each
 * case starts and stops its own server on the same address, in one JVM.
 */
public class CancelTest {

	@Test
	public void cancelOfAnUnansweredInvite() throws Exception {
		cancel("src/test/resources/cancel.xml");
	}

	/** The same INVITE without a body still gets the 183 with the service profiles. */
	@Test
	public void cancelOfAnInviteWithoutBody() throws Exception {
		// ISO-8859-1 maps every byte to one char and back, so the copy differs only by the removed
		// body lines. If those lines are not found verbatim, the copy equals cancel.xml.
		String scenario = new String(Files.readAllBytes(Paths.get("src/test/resources/cancel.xml")), "ISO-8859-1");
		Files.write(Paths.get("target/cancel-bodyless.xml"), scenario.replace("\n      v=0\n      s=cancel", "").getBytes("ISO-8859-1"));
		cancel("target/cancel-bodyless.xml");
	}

	static void cancel(String scenario) throws Exception {
		final CountDownLatch failed = new CountDownLatch(1);
		SignalingManager manager = new SignalingManager("src/test/resources/cancel-server.conf",
				new SignalingEventListener() {
					public void handleSessionEstablishmentFailedEvent(String message, String client) {
						if ("127.0.0.1".equals(client))
							failed.countDown();
					}
					public void handleSessionEstablishedEvent(String profile, String client) {}
					public void handleNetworkResourcesReleasedEvent(String client) {}
					public void handleSessionUpdatedEvent(String profile, String client) {}
					public void handleSessionUpdateFailedEvent(String message, String client) {}
					public void handleSessionTerminatedEvent(String client) {}
				});
		manager.startSignalingManager();
		try {
			assertEquals("sipp scenario failed, see target/sipp-cancel.log", 0, sipp(scenario, "target/sipp-cancel.log"));
			assertTrue("no establishment-failed event", failed.await(10, TimeUnit.SECONDS));
		} finally {
			// Shut down even on failure, so later cases can bind 5370 again.
			manager.shutDownSignalingManager();
		}
	}

	/** sipp (update-refused.xml) answers the UPDATE of a pushed profile with 488: the update failed. */
	@Test
	public void refusedUpdateOfAPushedProfile() throws Exception {
		final BlockingQueue events = new LinkedBlockingQueue();
		SignalingManager manager = new SignalingManager("src/test/resources/cancel-server.conf",
				new SignalingEventListener() {
					public void handleSessionEstablishmentFailedEvent(String message, String client) {}
					public void handleSessionEstablishedEvent(String profile, String client) { events.add("established " + client); }
					public void handleNetworkResourcesReleasedEvent(String client) {}
					public void handleSessionUpdatedEvent(String profile, String client) {}
					public void handleSessionUpdateFailedEvent(String message, String client) { events.add("updateFailed " + client); }
					public void handleSessionTerminatedEvent(String client) {}
				});
		manager.startSignalingManager();
		// sipp runs on its own thread because sipp() blocks until the process exits, while the
		// pushed change must be sent during its call.
		FutureTask<Integer> sipp = new FutureTask<Integer>(() -> sipp("src/test/resources/update-refused.xml", "target/sipp-update-refused.log"));
		new Thread(sipp).start();
		try {
			// poll gives null after 10 s, which fails the comparison instead of hanging.
			assertEquals("established 127.0.0.1", events.poll(10, TimeUnit.SECONDS));
			manager.changeInServiceRequirements("127.0.0.1", "<?xml version=\"1.0\"?><profile><def name=\"pushed\"/></profile>");
			assertEquals("updateFailed 127.0.0.1", events.poll(10, TimeUnit.SECONDS));
			// get waits for sipp to finish and yields its exit code.
			assertEquals("sipp scenario failed, see target/sipp-update-refused.log", 0, (int) sipp.get());
		} finally {
			manager.shutDownSignalingManager();
		}
	}

	static int sipp(String scenario, String log) throws Exception {
		// -m 1 stops sipp after one call; the 20-second wait bounds the run if sipp's own
		// 15-second timeout does not.
		Process sipp = new ProcessBuilder("sipp", "-sf", scenario, "-t", "t1",
				"-i", "127.0.0.1", "-p", "5390", "-m", "1", "-nostdin", "-timeout", "15s",
				"127.0.0.1:5370").redirectErrorStream(true)
				.redirectOutput(new File(log)).start();
		assertTrue("sipp did not finish", sipp.waitFor(20, TimeUnit.SECONDS));
		return sipp.exitValue();
	}

	/**
	 * An agent built to place calls (isClient false) declines an INVITE (decline.xml) and keeps no
	 * session for it, and its own INVITE names its port in the Contact.
	 */
	@Test
	public void callingAgent() throws Exception {
		ConfigurationHandler configuration = new ConfigurationHandler("src/test/resources/cancel-server.conf");
		configuration.init();
		// The server and the agent each need the other, so the server is built with null and wired
		// to the agent once the agent exists.
		SIPUserAgentServer server = new SIPUserAgentServer(null);
		SIPUserAgent agent = new SIPUserAgent(server, configuration, false);
		server.setSipUserAgent(agent);
		agent.start();
		// The socket is bound before placeCall so that the INVITE's TCP connection has a listener.
		try (ServerSocket callee = new ServerSocket(5391)) {
			assertEquals("sipp scenario failed, see target/sipp-decline.log", 0, sipp("src/test/resources/decline.xml", "target/sipp-decline.log"));
			// The session map is read while holding the server's lock.
			synchronized (server) {
				assertTrue(agent.getSessionDataMapping().isEmpty());
			}
			agent.placeCall("sip:bob@127.0.0.1:5391;transport=tcp", "alice", "Alice", null);
			Socket invite = callee.accept();
			BufferedReader in = new BufferedReader(new InputStreamReader(invite.getInputStream(), "UTF-8"));
			String line;
			// Skips header lines up to Contact. readLine returns null if the connection closes
			// first, and startsWith then throws.
			while (!(line = in.readLine()).startsWith("Contact:"))
				;
			// The Contact carries the display name and the agent's own port, 5370, not the
			// callee's 5391.
			assertEquals("Contact: \"Alice\" <sip:alice@127.0.0.1:5370>", line);
			invite.close();
		} finally {
			agent.stop();
		}
	}
}
