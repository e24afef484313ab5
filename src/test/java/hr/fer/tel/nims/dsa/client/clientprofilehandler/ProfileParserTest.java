/*
 * Pins down ProfileParser's matching and rewriting. An XmlElement matches by tag name plus, when
 * given, attribute names and values. Lookups return the first match in document order, and edits
 * return the whole document with a single-quoted UTF-8 declaration. Several cases call
 * getParameterValue first to show that an earlier lookup does not change later results.
 */
package hr.fer.tel.nims.dsa.client.clientprofilehandler;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

public class ProfileParserTest {

	static final String P = "<?xml version=\"1.0\"?><profile><cap name=\"audio\"><codec>PCMU</codec><rate>8000</rate></cap>"
			+ "<cap name=\"video\"><codec>H263</codec></cap><user>alice</user></profile>";
	/**
	 * The unchanged start of P as the parser writes it back, up to the end of the audio cap.
	 */
	static final String HEAD = "<?xml version='1.0' encoding='UTF-8'?><profile><cap name=\"audio\"><codec>PCMU</codec><rate>8000</rate></cap>";

	final ProfileParser parser = new ProfileParser();
	final XmlElement user = new XmlElement("user", "", null, null);
	final XmlElement video = new XmlElement("cap", "", new ArrayList(Arrays.asList("name")), new ArrayList(Arrays.asList("video")));

	@Test
	public void getParameterValueReturnsOnlyTheFirstMatchText() {
		assertEquals("alice", parser.getParameterValue(P, user));
		// An element with no attributes matches the first codec, PCMU, inside the audio cap.
		assertEquals("PCMU", parser.getParameterValue(P, new XmlElement("codec", "", null, null)));
		assertEquals("H263", parser.getParameterValue(P, video));
	}

	@Test
	public void getParameterAfterGetValueReturnsOnlyTheMatchingElement() {
		assertEquals("alice", parser.getParameterValue(P, user));
		assertEquals("<cap name=\"video\"><codec>H263</codec></cap>", parser.getParameter(P, video));
		assertEquals("<user>alice</user>", parser.getParameter(P, user));
	}

	@Test
	public void editAfterGetValueKeepsTheWholeDocument() {
		assertEquals("alice", parser.getParameterValue(P, user));
		assertEquals(HEAD + "<cap name=\"video\"><codec>H263</codec></cap><user>bob</user></profile>",
				parser.editParameters(P, user, new XmlElement("user", "bob", null, null)));
	}

	@Test
	public void addAfterGetValueInsertsUnderTheMatchingElement() {
		assertEquals("alice", parser.getParameterValue(P, user));
		LinkedList inserted = new LinkedList();
		inserted.add(new XmlElement("bw", "64", null, null));
		// The new bw element becomes the first child of the video cap, ahead of codec.
		assertEquals(HEAD + "<cap name=\"video\"><bw>64</bw><codec>H263</codec></cap><user>alice</user></profile>",
				parser.addParameters(P, video, inserted));
	}

	@Test
	public void editRenamesOnlyTheMatchingElement() {
		XmlElement second = new XmlElement("v", "", new ArrayList(Arrays.asList("id")), new ArrayList(Arrays.asList("2")));
		// Only the v with id 2 matches; the replacement takes its name, text and attributes.
		assertEquals("<?xml version='1.0' encoding='UTF-8'?><p><v id=\"1\">a</v><w id=\"3\">c</w></p>",
				parser.editParameters("<p><v id=\"1\">a</v><v id=\"2\">b</v></p>", second,
						new XmlElement("w", "c", new ArrayList(Arrays.asList("id")), new ArrayList(Arrays.asList("3")))));
	}

	@Test
	public void escapedAndNonAsciiTextIsWrittenBackAsXml() {
		// Entities in the source are decoded on reading and escaped again on writing, while é
		// stays a literal character.
		assertEquals("<v n=\"a&amp;b&quot;\">x &lt; y, caf\u00e9</v>",
				parser.getParameter("<p><v n=\"a&amp;b&quot;\">x &lt; y, caf\u00e9</v></p>", new XmlElement("v", "", null, null)));
	}
}
