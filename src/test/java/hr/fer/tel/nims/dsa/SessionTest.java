package hr.fer.tel.nims.dsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hr.fer.tel.nims.dsa.client.SignalingAgent;
import hr.fer.tel.nims.dsa.client.SignalingAgentException;
import hr.fer.tel.nims.dsa.server.SignalingManager;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A real SignalingManager (127.0.0.1 TCP 5270) and SignalingAgent (5280) from the shipped
 * repository data. The methods run in name order: a session is set up and ended twice, then one
 * session takes the three in-session changes before it is ended. Then a second client (127.0.0.3
 * TCP 5480), whose requests all go to sipp on 5490, is called by and calls sipp
 * (src/test/resources/sipp-*.xml).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
	static final String CLIENT_IP = "127.0.0.2";
	static final BlockingQueue serverEvents = new LinkedBlockingQueue();
	static final BlockingQueue clientEvents = new LinkedBlockingQueue();
	static SignalingManager manager;
	static SignalingAgent agent;
	/** Name of the offered profile that the client accepts next. */
	static volatile String choice;

	@BeforeClass
	public static void start() throws Throwable {
		manager = new SignalingManager("src/test/resources/session-server.conf",
				new hr.fer.tel.nims.dsa.server.SignalingEventListener() {
					public void handleSessionEstablishedEvent(String profile, String client) { serverEvents.add("established " + client + " " + profile); }
					public void handleSessionEstablishmentFailedEvent(String message, String client) { serverEvents.add("establishmentFailed " + client); }
					public void handleNetworkResourcesReleasedEvent(String client) { serverEvents.add("resourcesReleased " + client); }
					public void handleSessionUpdatedEvent(String profile, String client) { serverEvents.add("updated " + client + " " + profile); }
					public void handleSessionUpdateFailedEvent(String message, String client) { serverEvents.add("updateFailed " + client); }
					public void handleSessionTerminatedEvent(String client) { serverEvents.add("terminated " + client); }
				});
		manager.startSignalingManager();
		agent = new SignalingAgent(new hr.fer.tel.nims.dsa.client.SignalingEventListener() {
			public void handleSessionParameterOffer(String offer) {
				clientEvents.add("offer " + offer);
				agent.acceptParameterOffer(profile(offer, choice));
			}
			public void handleSessionEstablishedEvent(String profile) { clientEvents.add("established " + profile); }
			public void handleSessionEstablishmentFailedEvent(String reason) { clientEvents.add("establishmentFailed"); }
			public void handleSessionTerminatedEvent() { clientEvents.add("terminated"); }
			public void handleSessionUpdatedEvent(String profile) { clientEvents.add("updated " + profile); }
			public void handleSessionUpdateFailedEvent(String reason) { clientEvents.add("updateFailed"); }
			public void handleServiceRequirementsChangedEvent(String requirements) { clientEvents.add("requirementsChanged"); }
			public void handleClientRegisteredEvent() { clientEvents.add("registered"); }
			public void handleClientRegistrationFailedEvent() { clientEvents.add("registrationFailed"); }
		}, "src/test/resources/session-client.conf");
	}

	/** The second client, as carol, calling sip:sipp@127.0.0.1:5490. */
	static SignalingAgent sippAgent;
	static final BlockingQueue sippEvents = new LinkedBlockingQueue();

	@BeforeClass
	public static void startSippClient() throws Throwable {
		sippAgent = new SignalingAgent(new hr.fer.tel.nims.dsa.client.SignalingEventListener() {
			public void handleSessionParameterOffer(String offer) {
				sippEvents.add("offer " + offer);
				sippAgent.acceptParameterOffer(offer);
			}
			public void handleSessionEstablishedEvent(String profile) { sippEvents.add("established"); }
			public void handleSessionEstablishmentFailedEvent(String reason) { sippEvents.add("establishmentFailed"); }
			public void handleSessionTerminatedEvent() { sippEvents.add("terminated"); }
			public void handleSessionUpdatedEvent(String profile) { sippEvents.add("updated"); }
			public void handleSessionUpdateFailedEvent(String reason) { sippEvents.add("updateFailed"); }
			public void handleServiceRequirementsChangedEvent(String requirements) { sippEvents.add("requirementsChanged"); }
			public void handleClientRegisteredEvent() {}
			public void handleClientRegistrationFailedEvent() {}
		}, "src/test/resources/sipp-client.conf");
		sippAgent.setUserName("carol");
		sippAgent.setServiceSIPURI("sip:sipp@127.0.0.1:5490");
	}

	@AfterClass
	public static void stop() {
		manager.shutDownSignalingManager();
	}

	/** The XML document of an offer that holds the named profile, up to the next declaration. */
	static String profile(String offer, String name) {
		String[] documents = offer.split("(?=<\\?xml)");
		for (int i = 1; i < documents.length; i++)
			if (documents[i].contains("<def name=\"" + name + "\""))
				return documents[i].trim();
		throw new AssertionError(name + " is not offered: " + offer);
	}

	/** The next event of a side, which must start with the given name; the rest is returned. */
	static String expect(BlockingQueue events, String name) throws InterruptedException {
		String event = (String) events.poll(10, TimeUnit.SECONDS);
		assertNotNull("no " + name + " event", event);
		assertTrue(event, event.startsWith(name));
		return event.substring(name.length());
	}

	/** Sets a session up with the named profile and checks both established events. */
	static void establish(String service, String profileName) throws Throwable {
		choice = profileName;
		agent.setServiceSIPURI("sip:" + service + "@127.0.0.1:5270");
		agent.establishSession("v=0\r\ns=client\r\n");
		String offer = expect(clientEvents, "offer ");
		assertTrue(offer, offer.startsWith("v=0") && offer.split("<\\?xml").length == 3);
		assertTrue(expect(clientEvents, "established ").contains("<def name=\"" + profileName + "\""));
		String server = expect(serverEvents, "established " + CLIENT_IP + " ");
		assertTrue(server, server.contains("<def name=\"" + profileName + "\""));
	}

	static void terminate() throws Throwable {
		agent.terminateSession();
		expect(serverEvents, "terminated " + CLIENT_IP);
		expect(clientEvents, "terminated");
	}

	@Test
	public void a_twoSessionsInARow() throws Throwable {
		agent.setUserName("alice");
		try {
			agent.establishSession("v=0\r\n");
			fail("a session without a service URI was started");
		} catch (SignalingAgentException e) {
			assertEquals("serviceSIPURI is not set.", e.getMessage());
		}
		establish("iptv", "iptv-sd");
		terminate();
		establish("music.example", "music-hifi");
		terminate();
	}

	@Test
	public void b1_serverPushesNewConfiguration() throws Throwable {
		establish("iptv", "iptv-hd");
		String pushed = "<?xml version=\"1.0\"?><profile><def name=\"pushed\"/></profile>";
		manager.changeInServiceRequirements(CLIENT_IP, pushed);
		assertTrue(expect(clientEvents, "updated ").contains("<def name=\"pushed\"/>"));
		assertTrue(expect(serverEvents, "updated " + CLIENT_IP + " ").contains("<def name=\"pushed\"/>"));
	}

	@Test
	public void b2_clientChangesProfile() throws Throwable {
		choice = "iptv-sd";
		agent.changeInClientProfile("v=0\r\ns=changed\r\n");
		expect(clientEvents, "offer ");
		assertTrue(expect(clientEvents, "updated ").contains("<def name=\"iptv-sd\""));
		assertTrue(expect(serverEvents, "updated " + CLIENT_IP + " ").contains("<def name=\"iptv-sd\""));
	}

	@Test
	public void b3_clientChangesServiceRequirements() throws Throwable {
		agent.changeInServiceRequirements("v=0\r\ns=requirements\r\n");
		expect(serverEvents, "resourcesReleased " + CLIENT_IP);
		expect(clientEvents, "requirementsChanged");
	}

	@Test
	public void b4_sessionEndsAfterTheChanges() throws Throwable {
		terminate();
		assertTrue(serverEvents.isEmpty() && clientEvents.isEmpty());
	}

	/** Starts sipp on 127.0.0.1 TCP 5490 with a scenario of src/test/resources, for one call. */
	static Process sipp(String scenario, String... remote) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("sipp", "-sf", "src/test/resources/" + scenario,
				"-t", "t1", "-i", "127.0.0.1", "-p", "5490", "-m", "1", "-nostdin", "-timeout", "15s"));
		cmd.addAll(Arrays.asList(remote));
		return new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File("target/" + scenario + ".log")).start();
	}

	static void assertSippPassed(Process sipp, String scenario) throws Exception {
		assertTrue("sipp did not finish", sipp.waitFor(20, TimeUnit.SECONDS));
		assertEquals("sipp failed, see target/" + scenario + ".log", 0, sipp.exitValue());
	}

	/** Waits until a started process listens on 127.0.0.1 TCP at the port. */
	public static void awaitListening(Process process, String name, int port) throws InterruptedException {
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (java.io.IOException e) {
				assertTrue(name + " does not listen on 127.0.0.1:" + port, i < 100 && process.isAlive());
				Thread.sleep(100);
			}
		}
	}

	/** Waits for a file that a sipp scenario touches when it gets that far. */
	static void awaitFile(String name) throws InterruptedException {
		for (int i = 0; !new File(name).exists(); i++) {
			assertTrue("sipp did not reach " + name, i < 100);
			Thread.sleep(100);
		}
	}

	/** sipp calls with no body; the answered call takes the client's re-INVITE, whose 200 sets it up. */
	@Test
	public void c1_clientAnswersACallWithoutBody() throws Throwable {
		new File("target/sipp-ringing").delete();
		new File("target/sipp-acked").delete();
		Process sipp = sipp("sipp-caller.xml", "127.0.0.3:5480");
		try {
			awaitFile("target/sipp-ringing");
			sippAgent.acceptParameterOffer("v=0\r\ns=answer\r\n");
			awaitFile("target/sipp-acked");
			// The caller's address has a display name, which the re-INVITE's URI must leave out.
			sippAgent.changeInClientProfile("v=0\r\ns=changed\r\n");
			expect(sippEvents, "established");
			assertSippPassed(sipp, "sipp-caller.xml");
		} finally {
			sipp.destroy();
		}
	}

	/** The client calls sipp, which answers the PRACK and sends an UPDATE without a body. */
	@Test
	public void c2_clientTakesAnswersWithoutBody() throws Throwable {
		Process sipp = sipp("sipp-callee.xml");
		try {
			awaitListening(sipp, "sipp", 5490);
			sippAgent.establishSession("v=0\r\ns=client\r\n");
			expect(sippEvents, "offer ");
			expect(sippEvents, "established");
			assertSippPassed(sipp, "sipp-callee.xml");
		} finally {
			sipp.destroy();
		}
	}

	/** With sipp gone, the INVITE cannot be sent, and the caller hears of it. */
	@Test
	public void c3_callThatCannotBeSentFails() throws Throwable {
		try {
			sippAgent.establishSession("v=0\r\ns=client\r\n");
			fail("a call to a next hop that is down was taken as placed");
		} catch (SignalingAgentException e) {
			assertEquals("Could not send message.", e.getMessage());
		}
	}
}
