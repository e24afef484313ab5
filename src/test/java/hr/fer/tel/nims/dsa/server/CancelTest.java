package hr.fer.tel.nims.dsa.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * sipp (src/test/resources/cancel.xml) sends an INVITE to a real SignalingManager on 127.0.0.1
 * TCP 5370 and cancels it after the 183; the scenario passes only on the 487 and the 200.
 */
public class CancelTest {

	@Test
	public void cancelOfAnUnansweredInvite() throws Exception {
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
			Process sipp = new ProcessBuilder("sipp", "-sf", "src/test/resources/cancel.xml", "-t", "t1",
					"-i", "127.0.0.1", "-p", "5390", "-m", "1", "-nostdin", "-timeout", "15s",
					"127.0.0.1:5370").redirectErrorStream(true)
					.redirectOutput(new File("target/sipp-cancel.log")).start();
			assertTrue("sipp did not finish", sipp.waitFor(20, TimeUnit.SECONDS));
			assertEquals("sipp scenario failed, see target/sipp-cancel.log", 0, sipp.exitValue());
			assertTrue("no establishment-failed event", failed.await(10, TimeUnit.SECONDS));
		} finally {
			manager.shutDownSignalingManager();
		}
	}
}
