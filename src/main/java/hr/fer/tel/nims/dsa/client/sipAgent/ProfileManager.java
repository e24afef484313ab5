/*
 * Turns an XML string into a DOM Document with the Xerces parser, but only after it finds the
 * exact declaration <?xml version="1.0"?>; text before that declaration is skipped, and a string
 * without it gives null.
 */
package hr.fer.tel.nims.dsa.client.sipAgent;

import java.io.IOException;
import java.io.StringReader;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProfileManager {

	public Document stringToDocument(String pocXMLMessage) throws IOException, SAXException {
			Document doc = null;
			StringReader sReader = new StringReader(pocXMLMessage);

			String header = new String();
			boolean headerFound = false;

			/*
			 * Look for the XML declaration; the mark stays just before its '<'
			 * so parsing starts from there.
			 */
			sReader.mark(1);
			int nextChar = sReader.read();

			// The scan stops at the declaration or at the end of the string, where read() returns
			// -1.
			while (!headerFound && nextChar != -1) {
				if (nextChar == '<') {
					nextChar = sReader.read();
					while (nextChar != -1 && nextChar != '>') {
						header += (char) nextChar;
						nextChar = sReader.read();
					}
					// The tag text must match exactly and be closed by '>', so a declaration such
					// as <?xml version='1.0'?> with single quotes is not recognised.
					if (nextChar == '>' && header.compareTo("?xml version=\"1.0\"?") == 0) {
						headerFound = true;
						System.out.println("Nasao sam header!");
					}
				}
				// Re-marking stops once the declaration is found, so reset() can return to its
				// '<'.
				if (!headerFound)
					sReader.mark(1);
				nextChar = sReader.read();
			}
			if (headerFound) {
				// read from the beginning of the document
				sReader.reset();

				DOMParser parser = new DOMParser();
				// no external entities or DTDs are loaded
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				parser.parse(new InputSource(sReader));
				System.out.println("Parsiram dokument");
				doc = parser.getDocument();
			}
			try {
				sReader.close();
				System.out.println("zatvorio sam stream");
			} catch (NullPointerException npe) {					
				System.out.println("There was a problem closing a stream.\n\tContinuing...\n");	
			}
			
			// This is null when no declaration was found.
			return doc;
	}


}
