/*
 * Reads the repository's own configuration files, SDP file and profile repository through the
 * server and client classes, and pins down what they produce: accepted and refused configurations,
 * defaults for left-out keys, descriptors left open, and the exact text of an offer. Files written
 * for the checks go under target.
 */
package hr.fer.tel.nims.dsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hr.fer.tel.nims.dsa.server.profilehandling.ProfileManager;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The shipped configuration files and repository data, read the way the libraries read them. */
public class ShippedDataTest {

	@Test
	public void configurationFilesAreAcceptedAndABadAddressIsRefused() throws Exception {
		new hr.fer.tel.nims.dsa.server.ConfigurationHandler("config/server.conf").init();
		hr.fer.tel.nims.dsa.client.ConfigurationHandler client = new hr.fer.tel.nims.dsa.client.ConfigurationHandler("config/client.conf");
		client.init();
		assertEquals("127.0.0.1:5070/TCP", client.getConfigurationProperties().getProperty(client.OUTBOUND_PROXY_PROPERTY));

		File bad = new File("target/bad-address.conf");
		String text = new String(Files.readAllBytes(Paths.get("config/client.conf")), StandardCharsets.UTF_8);
		try (FileWriter writer = new FileWriter(bad)) {
			writer.write(text.replace("IP_ADDRESS=127.0.0.1", "IP_ADDRESS=127.0.1"));
		}
		try {
			new hr.fer.tel.nims.dsa.server.ConfigurationHandler(bad.getPath()).init();
			fail("the server accepted a bad IP address");
		} catch (IllegalArgumentException e) {
			assertEquals("IP address value in the configuration file is invalid!", e.getMessage());
		}
		try {
			new hr.fer.tel.nims.dsa.client.ConfigurationHandler(bad.getPath()).init();
			fail("the client accepted a bad IP address");
		} catch (IllegalArgumentException e) {
			assertEquals("IP address value in the configuration file is invalid!", e.getMessage());
		}
	}

	@Test
	public void leftOutOptionalKeysTakeTheirDefaults() throws Exception {
		File conf = new File("target/minimal.conf");
		// Only NAME and IP_ADDRESS are set, so the port comes from the handlers' defaults: the
		// string "5060" on the server side and the int 5060 on the client side.
		Files.write(conf.toPath(), "NAME=minimal\nIP_ADDRESS=127.0.0.1\n".getBytes(StandardCharsets.UTF_8));
		hr.fer.tel.nims.dsa.server.ConfigurationHandler server = new hr.fer.tel.nims.dsa.server.ConfigurationHandler(conf.getPath());
		server.init();
		assertEquals("5060", server.getConfigurationProperties().getProperty(server.PORT_PROPERTY));
		Files.write(conf.toPath(), "NAME=minimal\nIP_ADDRESS=10.255.255.1\n".getBytes(StandardCharsets.UTF_8));
		hr.fer.tel.nims.dsa.client.ConfigurationHandler client = new hr.fer.tel.nims.dsa.client.ConfigurationHandler(conf.getPath());
		client.init();
		assertEquals(5060, client.getTransportPort());
	}

	@Test
	public void serviceProfilesLeaveNoFileOpen() throws Exception {
		// Counts open descriptors through /proc/self/fd, so this needs a Linux /proc. One
		// descriptor leaked per call would add 10 after the loop and fail the bound; up to 9 extra
		// are tolerated.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 10; i++) {
			new ProfileManager().getServiceProfiles("iptv");
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}

	@Test
	public void serviceProfilesAreTheSdpFollowedByEveryProfile() throws Exception {
		String offer = new ProfileManager().getServiceProfiles("iptv.example");
		String sdp = read("sdpmediadescription/sdpParameters.txt") + "\n";
		// Each file keeps its own text and gains one newline. The offer must therefore be the SDP
		// text, then the two iptv profiles in either order, with no other bytes.
		assertTrue(offer, offer.startsWith(sdp));
		String hd = read("serviceprofilerepository/iptv/profiles/hd.xml") + "\n";
		String sd = read("serviceprofilerepository/iptv/profiles/sd.xml") + "\n";
		String profiles = offer.substring(sdp.length());
		assertTrue(profiles, profiles.equals(hd + sd) || profiles.equals(sd + hd));
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}
}
