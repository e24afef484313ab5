/*
 * Checks that SessionMapping, when two sessions share a remote host, still maps that host to the
 * newer call ID once the older session is removed.
 */
package hr.fer.tel.nims.dsa.server.sipagent;

import static org.junit.Assert.assertEquals;

import javax.sip.SipFactory;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;

import org.junit.Test;

public class SessionMappingTest {

	@Test
	public void removingAnOlderSessionKeepsTheHostOfANewerOne() throws Exception {
		AddressFactory addresses = SipFactory.getInstance().createAddressFactory();
		HeaderFactory headers = SipFactory.getInstance().createHeaderFactory();
		Address local = addresses.createAddress("sip:iptv@127.0.0.1:5070");
		Address remote = addresses.createAddress("sip:alice@127.0.0.2:5080");
		SessionMapping mapping = new SessionMapping();
		mapping.addSessionData(new SessionData(local, remote, headers.createCallIdHeader("older"), null, false));
		mapping.addSessionData(new SessionData(local, remote, headers.createCallIdHeader("newer"), null, false));
		mapping.removeSessionData("older");
		assertEquals("newer", mapping.getKey("127.0.0.2"));
	}
}
