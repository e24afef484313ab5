/*
 * Checks that addCapability wraps a codec or model value in a prefixed element carrying the given
 * name, placed as the first child of cap, and writes the document back with an XML declaration.
 */
package hr.fer.tel.nims.dsa.client.clientprofilehandler;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClientProfileEditorTest {

	@Test
	public void addCapabilityAfterGetValueNestsCodecUnderCap() {
		String source = "<profile><cap></cap><user>alice</user></profile>";
		// Parsing the same source first must not change where the editor inserts.
		assertEquals("alice", new ProfileParser().getParameterValue(source, new XmlElement("user", "", null, null)));
		assertEquals("<?xml version='1.0' encoding='UTF-8'?><profile><cap><audio:codec name=\"c1\">"
				+ "<audio:encoding>PCMU</audio:encoding></audio:codec></cap><user>alice</user></profile>",
				new ClientProfileEditor().addCapability(source, "c1", "PCMU", "audio"));
	}

	@Test
	public void addCapabilityOfAModelNestsItsModelType() {
		assertEquals("<?xml version='1.0' encoding='UTF-8'?><profile><cap><model:type name=\"m1\">"
				+ "<model:model-type>X1</model:model-type></model:type></cap></profile>",
				new ClientProfileEditor().addCapability("<profile><cap></cap></profile>", "m1", "X1", "model"));
	}
}
