package hr.fer.tel.nims.dsa.server.profilehandling;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Builds one SDP text for a service: the shared media description, then the text of every XML file
 * in the service's profiles directory.
 */
public class ProfileManager {

	/**
	 * A string containing a complete list of service profiles for the service in the SDP format 
	 */
	String serviceProfiles = "";
	/**
	 * The repository path of service profile files
	 */
	private String serviceRepository = "serviceprofilerepository";
	private String sdpMediaDescription = "sdpmediadescription" + File.separator + "sdpParameters.txt";
	
	public ProfileManager(){
		
	}
	

	
	/**
	 * Only the part of the name before the first dot names the directory, e.g. "chat.v2" reads
	 * serviceprofilerepository/chat/profiles. Returns null if the media description can't be read,
	 * and throws FileNotFoundException if the profiles path is not a directory.
	 */
	public String getServiceProfiles(String service) throws NullPointerException, FileNotFoundException, IOException, SAXException {
		// Strip everything from the first dot on
		if ( service.indexOf(".") != -1)
			service = service.substring(0, service.indexOf("."));
		
		
		// Relative to the working directory, with the platform's separator between the parts.
		String profilesDirectory = serviceRepository + File.separator + service + File.separator + "profiles";
		
		SdpFileReader sdpFile = new SdpFileReader(sdpMediaDescription);
		
		try {
			// Assigned rather than appended, so text from an earlier call is dropped here.
			serviceProfiles = sdpFile.getFileText();
		}
		catch (NullPointerException npe){
			npe.printStackTrace();
			return null;
		}
		catch (FileNotFoundException fnfe){
			fnfe.printStackTrace();
			return null;
		}
		catch (IOException ioe){
			ioe.printStackTrace();
			return null;
		}
		finally {
			sdpFile.close();
		}
			
		// getFileText already ends each line with "\n", so this adds an empty line between
		// sections.
		serviceProfiles += "\n";
		

		// Get a list of all XML files in the service's profiles directory
		File[] files = ( (new File(profilesDirectory)).listFiles(new XmlFilenameFilter() ) );
		
		// listFiles() returns null if the path doesn't denote a directory. In that case
		// profiles can't be found and this fact is signaled to the caller method.
		if (files == null)
			throw new FileNotFoundException();
		
		// Process the files...
		for (int i = 0; i < files.length; i++){
			// listFiles gives no order guarantee, so profiles appear in whatever order the file
			// system returns them.
			try (SdpFileReader profileFile = new SdpFileReader(files[i])) {
				serviceProfiles += profileFile.getFileText();
			}
			serviceProfiles += "\n";
		}

		return serviceProfiles;
	}
	
	// This method finds an XML header within a given text, and creates a Document object based on that XML header
	// It must be called with carefully written arguments. Specifically, the String argument musn't contain an XML 
	// body if it contains no XML header. Zero XML headers are acceptable, but exactly one is expected.
	public Document getDocumentFromString(String string) throws IOException, SAXException {
		
		
		// Create, initialize and open an Document object which will become the result of this method
		Document document = null;
		
		// Create a StringReader object to give us access to operation "mark" on a string
		StringReader stringReader = new StringReader(string);
		
		// A hook to detect whether the while statement will be finished by an XML header or by the end of stream 
		boolean foundHeader = false;
		
		// Every '<'...'>' run is scanned. The mark is set before each character is read, so when
		// the header matches, the mark sits just before its '<'.
		int charRead;
		
		// Create a buffer StringBuffer object to hold the values of the String (in order to test them against our XML version header String)
		String header = new String();
				
		// Remember the position before each character read, so the reader can be reset to the start of the header
		stringReader.mark(1);
		charRead = stringReader.read();
		
		while ( ( foundHeader != true ) && ( charRead != -1 ) ) {
			
		    if ( charRead == '<') {
		    	
		    	// header is not cleared between tags, so the test below sees the text of every tag
		    	// scanned so far.
		    	charRead = stringReader.read();
			    	while ( ( charRead != -1 ) && ( charRead != '>' ) ){
			    		header +=  ((char)charRead + ""); 
			    		charRead = stringReader.read();
			    	}
			    
			    // The match needs the closing '>' and version="1.0" in double quotes. A string
			    // with no such declaration yields a null Document, not an exception.
			    if ( ( charRead == '>' ) && (header.contains("?xml version=\"1.0\"")) ) {
			    	foundHeader = true;
			    	System.out.println("Nasao sam header");
			    }
			    				    
		    }
		
		    if ( foundHeader != true  ){
				// StringReader ignores the read-ahead limit, so reset() works however long the
				// header is.
				stringReader.mark(1);
				charRead = stringReader.read();
		    }
		    
		}
		    			
		// If an XML header has been found...
		if ( foundHeader == true ){
			// ...reset the reader to the beginning of the header. This will serve 
	    	// as a source for our DOM parser.
	    	stringReader.reset();
	    	
	    	DOMParser parser = new DOMParser();
	    	// Keep external entities and DTDs out of the parsed document
	    	parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    	// Text before the header is skipped; the parser reads the string from the header to
	    	// the end.
	    	parser.parse(new InputSource(stringReader));
	    	document = parser.getDocument();
	    	
	    }
		    
		try{
			stringReader.close();
		}
		catch(NullPointerException npe){
			System.out.println("There was a problem closing a stream.\n\tContinuing...\n");
		}			
		
		// Return the created Document object
		return document;
		
	}
	
	// This method converts a previously created org.w3c.dom.Document object to a String object
	public String getStringFromDocument(Document document) {
        try {
        	// Create an DOM input (constructor) and another DOM output (constructor)
            DOMSource domSource = new DOMSource(document);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            
            
            TransformerFactory tf = TransformerFactory.newInstance();
            // A transformer without a stylesheet copies the document unchanged, using the default
            // output properties. Any TransformerException gives null.
            Transformer transformer = tf.newTransformer();
            
            
            // transform() writes the document object to the result, here a StringWriter
            transformer.transform(domSource, result);
            
            // Return the written document as a String
            return writer.toString();
            
        }
        catch (TransformerException ex) {
        	
        	ex.printStackTrace();
            
            System.out.println("\nUnable to convert a Document object to a String object!\n");
            
            return null;
            
        }
        
    }

	
}
