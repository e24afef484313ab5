/*
 * Drives SIP registration end to end against a kamailio child process and the Swing password
 * prompt that the client shows. register starts a registration and then loops on the event thread.
 * Each round it finds the showing option panes, types the password and presses the first button,
 * until the expected latch fires. The listener only counts the two registration latches down.
 * kamcmd then reads kamailio's location table through the control socket in the work directory, to
 * see whether the contact was stored.
 */
package hr.fer.tel.nims.dsa.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hr.fer.tel.nims.dsa.SessionTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Registers against kamailio (src/test/resources/kamailio-registrar.cfg, 127.0.0.1 TCP 5160,
 * password "secret") and answers the Swing password prompt. Needs kamailio and a display
 * (e.g. Xvfb :99 with DISPLAY=:99).
 */
public class RegistrationTest {
	/**
	 * Absolute because it is passed to kamailio after -w and also used for the log file and the
	 * control socket path.
	 */
	private static final File WORK = new File("target/kamailio").getAbsoluteFile();
	private static Process kamailio;
	private static SignalingAgent agent;
	/**
	 * Replaced by each register call and read by the listener, which may run on another thread,
	 * hence volatile.
	 */
	private static volatile CountDownLatch registered, failed;

	@BeforeClass
	public static void start() throws Throwable {
		assertFalse("a display is needed for the password prompt (DISPLAY)", GraphicsEnvironment.isHeadless());
		WORK.mkdirs();
		kamailio = new ProcessBuilder("kamailio", "-DD", "-E", "-w", WORK.getPath(), "-f",
				new File("src/test/resources/kamailio-registrar.cfg").getAbsolutePath())
				.redirectErrorStream(true).redirectOutput(new File(WORK, "kamailio.log")).start();
		// Polls up to 100 times, 100 ms apart, and fails early if kamailio exits.
		SessionTest.awaitListening(kamailio, "kamailio", 5160);
		agent = new SignalingAgent(new Listener(), "src/test/resources/registration-client.conf");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (kamailio != null) {
			kamailio.destroy();
			kamailio.waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void rightPasswordRegisters() throws Throwable {
		assertEquals(1, register("alice", "secret", true));
		String out = kamcmd("ul.lookup", "location", "alice");
		assertTrue(out, out.contains("sip:127.0.0.1:5180"));
	}

	@Test
	public void threeWrongPasswordsFail() throws Throwable {
		assertEquals(3, register("bob", "wrong", false));
		assertFalse(kamcmd("ul.lookup", "location", "bob").contains("sip:127.0.0.1:5180"));
	}

	/** Registers user, answers every prompt with password until the expected event; returns the prompts answered. */
	private static int register(String user, String password, boolean expectRegistered) throws Throwable {
		// Fresh latches for each call; done is the one the caller expects, and the other is
		// checked at the end.
		registered = new CountDownLatch(1);
		failed = new CountDownLatch(1);
		CountDownLatch done = expectRegistered ? registered : failed;
		agent.register(user);
		int prompts = 0;
		long end = System.currentTimeMillis() + 20000;
		// Each round waits 100 ms for the event, then answers whatever prompt is showing, for 20
		// seconds in all.
		while (!done.await(100, TimeUnit.MILLISECONDS)) {
			assertTrue("no registration event", System.currentTimeMillis() < end);
			// A one-element array lets the lambda on the event thread report back, since a
			// captured local must be effectively final.
			final boolean[] answered = new boolean[1];
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class) : null;
					if (pane != null) {
						find(pane, JTextField.class).setText(password);
						find(pane, JButton.class).doClick(); // OK comes first
						answered[0] = true;
					}
				}
			});
			// At most one count per round, even if several windows were answered in it.
			if (answered[0])
				prompts++;
		}
		// The other latch must still be at one, which means the other registration event never
		// fired.
		assertEquals("the other event fired", 1, (expectRegistered ? failed : registered).getCount());
		return prompts;
	}

	private static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			// Only children are checked, not c itself. A match in an earlier child's subtree wins
			// over later siblings, and null means no match at any depth.
			T t = type.isInstance(k) ? type.cast(k) : k instanceof Container ? find((Container) k, type) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	private static String kamcmd(String... args) throws Exception {
		// Builds kamcmd -s unix:<WORK>/kamailio-ctl.sock followed by args.
		String[] cmd = new String[args.length + 3];
		cmd[0] = "kamcmd";
		cmd[1] = "-s";
		cmd[2] = "unix:" + new File(WORK, "kamailio-ctl.sock");
		System.arraycopy(args, 0, cmd, 3, args.length);
		File out = new File(WORK, "kamcmd.out");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		// Output goes to a file that each call overwrites; it is read back once the process has
		// ended.
		return new String(Files.readAllBytes(out.toPath()), "UTF-8");
	}

	private static class Listener implements SignalingEventListener {
		public void handleClientRegisteredEvent() { registered.countDown(); }
		public void handleClientRegistrationFailedEvent() { failed.countDown(); }
		public void handleSessionEstablishedEvent(String sessionDescription) {}
		public void handleSessionEstablishmentFailedEvent(String reason) {}
		public void handleSessionTerminatedEvent() {}
		public void handleSessionUpdatedEvent(String sessionDescription) {}
		public void handleSessionUpdateFailedEvent(String reason) {}
		public void handleServiceRequirementsChangedEvent(String serviceRequirements) {}
		public void handleSessionParameterOffer(String sdpParameters) {}
	}
}
