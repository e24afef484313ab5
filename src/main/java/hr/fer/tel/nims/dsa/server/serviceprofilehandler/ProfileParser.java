package hr.fer.tel.nims.dsa.server.serviceprofilehandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * All state is static. parse() creates a fresh instance for the callbacks, and it works on the
 * same fields, so calls must not overlap across threads or instances.
 */
public class ProfileParser extends DefaultHandler implements ProfileInterface{
	
	static XmlElement existingTag;
	static XmlElement newTag;
	static List insertingTags;
	static String chooser;
	static StringReader is;
	static String result = "";
	static String source = "";
	/**
	 * parse() clears these flags, so no call sees a flag left set by the one before.
	 */
	static boolean foundRequestedTag = false;
	static boolean foundRequestedTagValue = false;
	/**
	 * editParameters keeps the names of the start tags it wrote, so each end tag repeats its own.
	 */
	static LinkedList openTags = new LinkedList();
	
	/**
	 * A malformed source ends the call with an IllegalArgumentException.
	 */
	private static void parse(){
		
		foundRequestedTag = false;
		foundRequestedTagValue = false;
		openTags.clear();
	  	DefaultHandler handler = new ProfileParser();
	  	SAXParserFactory factory = SAXParserFactory.newInstance();
	  	SAXParser saxParser = null;
	  	
		// Keep external entities and DTDs out of the parsed profiles
		try {
			// A feature the parser doesn't support is only printed, and parsing continues with the
			// parser's defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e1) {
			e1.printStackTrace();
		}
	  	
		try {
			saxParser = factory.newSAXParser();			
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e1) {
			e1.printStackTrace();
		}
		
		try {
			saxParser.parse(new InputSource(is), handler);
		} catch (SAXException e) {
			throw new IllegalArgumentException("The profile is not well-formed XML", e);
		} catch (IOException e) {
			e.printStackTrace();
		}	
		  	  
	}
	
	/**
	 * Method to emit the standard XML declaration at the head of the output.
	 */
	
	public void startDocument() throws SAXException { 
		// The two read operations return fragments, so only add and edit prepend a declaration.
		if (chooser.equals("getParameter") || chooser.equals("getParameterValue")){
			//skip
		}else{
			emit("<?xml version='1.0' encoding='UTF-8'?>");
		}
	}

	public void endDocument() throws SAXException {}
	
	public void startElement(String namespaceURI, String lName, String qName, Attributes attrs) throws SAXException {
		
		int matchingCounter = 0;
		
		/*
		 * Branch to handle the ADD operation
		 */
		String eName = lName;
		if (chooser.equals("addParameters")){
			// The default SAXParserFactory is not namespace aware and passes an empty local name,
			// so qName is used.
			if ("".equals(eName)){
				eName = qName;
			}
				emit("<" + eName);
		    if (attrs != null){
		    	for (int i = 0; i < attrs.getLength(); i++){
		    		String aName = attrs.getLocalName(i);
		    		if ("".equals(aName)){
		    			aName = attrs.getQName(i);
		    		}		    		
		    		emit(" ");
		    		emit(aName + "=\"" + escape(attrs.getValue(i)) + "\"");
		    	}
		    }
		    emit(">");
		    
		    /* Conditions to detect the correct tag */
		    if (existingTag.getTagAttributes().size() != 0){
				// Counts attributes of this element that equal a required name and value pair. The
				// element matches when the count equals the number of required pairs. For example,
				// required id="1" type="a" against id="1" type="a" extra="x" gives 2 of 2, so
				// extra attributes are ignored.
				for (int i = 0; i < existingTag.getTagAttributes().size(); i++){
					if ( qName.equals(existingTag.getTagName())){
						if (attrs != null){
							for (int j = 0; j < attrs.getLength(); j++){
					    		String aName = attrs.getLocalName(j);
					    		if ("".equals(aName)){
					    			aName = attrs.getQName(j);
					    		}
					    		String bName = attrs.getValue(j);
							    if (aName.equals(existingTag.getTagAttributes().get(i)) && (bName.equals(existingTag.getTagAttributesValues().get(i)))){
							    	matchingCounter++;
								}
					    	}
						}
					}
				}
			    // The inserted tags follow this element's opening tag as its first children. Each
			    // holds only its text value.
			    if (matchingCounter == existingTag.getTagAttributes().size()){
					// Code to insert XML tags in the right place
				    for (int k = 0; k < insertingTags.size(); k++){
					    emit("<" + ((XmlElement) insertingTags.get(k)).getTagName());
					    for (int j = 0; j < ((XmlElement) insertingTags.get(k)).getTagAttributes().size(); j++){
							emit(" " + ((XmlElement) insertingTags.get(k)).getTagAttributes().get(j));
							emit("=\"");
							emit((String) ((XmlElement) insertingTags.get(k)).getTagAttributesValues().get(j));
							emit("\"");
					    }	
					    emit(">");
					    emit(((XmlElement) insertingTags.get(k)).getTagValue());
					    emit("</" + ((XmlElement) insertingTags.get(k)).getTagName() + ">");
					}
				}
			}else{
				// With no required attributes, every element with this exact name receives the
				// insertions.
				if (qName.equals(existingTag.getTagName())){
				// Code to insert XML tags in the right place
				    for (int i = 0; i < insertingTags.size(); i++){
					    emit("<" + ((XmlElement) insertingTags.get(i)).getTagName());
					    for (int j = 0; j < ((XmlElement) insertingTags.get(i)).getTagAttributes().size(); j++){
							emit(" " + ((XmlElement) insertingTags.get(i)).getTagAttributes().get(j));
							emit("=\"");
							emit((String) ((XmlElement) insertingTags.get(i)).getTagAttributesValues().get(j));
							emit("\"");
					    }	
					    emit(">");
					    emit(((XmlElement) insertingTags.get(i)).getTagValue());
					    emit("</" + ((XmlElement) insertingTags.get(i)).getTagName() + ">");
					}		    
				}	
			}
		}else /*
			      * Branch to handle the EDIT operation
			      */		  	
			if (chooser.equals("editParameters")){
				if (qName.equals(existingTag.getTagName())){
					for (int i = 0; i < existingTag.getTagAttributes().size(); i++){
						if (attrs != null){
							for (int j = 0; j < attrs.getLength(); j++){
							   String aName = attrs.getLocalName(j);
							   if ("".equals(aName)){
								   aName = attrs.getQName(j);
							   }
							   String bName = attrs.getValue(j);
							   System.out.println(bName);
							   if (aName.equals(existingTag.getTagAttributes().get(i)) && (bName.equals(existingTag.getTagAttributesValues().get(i)))){
								   matchingCounter++;								   
							   }
						    }
					   }
				    }
				    // The replacement keeps only the matched attributes, renamed to newTag's pair
				    // at the same index, so newTag needs at least as many pairs as existingTag.
				    if (matchingCounter == existingTag.getTagAttributes().size()){
				    	if ("".equals(eName)){
							eName = qName;
						}	
				    	emit("<" + newTag.tagName);	
				    	openTags.add(newTag.tagName);
				    	for (int i = 0; i < existingTag.getTagAttributes().size(); i++){
							if (attrs != null){
								for (int j = 0; j < attrs.getLength(); j++){
								   String aName = attrs.getLocalName(j);
								   if ("".equals(aName)){
									   aName = attrs.getQName(j);
								   }	
								   String bName = attrs.getValue(j);
								   System.out.println(bName);
								   if (aName.equals(existingTag.getTagAttributes().get(i)) && (bName.equals(existingTag.getTagAttributesValues().get(i)))){
									   emit(" ");
									   emit(newTag.getTagAttributes().get(i) + "=\"" + newTag.getTagAttributesValues().get(i) + "\"");									   
								   }
							   }
						   }
					    }
				    	emit(">");
				    	// The next characters() chunk is replaced with newTag's value, wherever it
				    	// falls. endElement writes the closing tag with newTag's name.
				    	foundRequestedTag = true;
				    }
				}
				// Elements of another name, and those of the same name whose attributes don't
				// match, are copied unchanged.
				if (!qName.equals(existingTag.getTagName()) || matchingCounter != existingTag.getTagAttributes().size()){
					if ("".equals(eName)){
						eName = qName;
					}
					    emit("<" + eName);
					    openTags.add(eName);
				    if (attrs != null){
				    	for (int i = 0; i < attrs.getLength(); i++){
				    		String aName = attrs.getLocalName(i);
				    		if ("".equals(aName)){
				    			aName = attrs.getQName(i);
				    		}		    		
				    		emit(" ");
				    		emit(aName + "=\"" + escape(attrs.getValue(i)) + "\"");
				    	}
				    }
				    emit(">");		    	    
				}
			}
		
		/*
		 * Branch to handle the GET parameter operation
		 */
		if (chooser.equals("getParameter")){
			// While extracting, every nested start tag is copied.
			if (foundRequestedTag){
				if ("".equals(eName)){
					eName = qName;
				}
					emit("<" + eName);
			    if (attrs != null){
			    	for (int j = 0; j < attrs.getLength(); j++){
			    		String aName = attrs.getLocalName(j);
			    		if ("".equals(aName)){
			    			aName = attrs.getQName(j);
			    		}		    		
			    		emit(" ");
			    		emit(aName + "=\"" + escape(attrs.getValue(j)) + "\"");
			    	}
			    }
			    emit(">");
			}
			// With no required attributes, a name match starts extraction.
			if (qName.equals(existingTag.getTagName()) && existingTag.getTagAttributes().size() == 0){
				foundRequestedTag = true;				
			}					
			if (qName.equals(existingTag.getTagName())){
				for (int i = 0; i < existingTag.getTagAttributes().size(); i++){
					if (attrs != null){
						for (int j = 0; j < attrs.getLength(); j++){
						   String aName = attrs.getLocalName(j);
						   if ("".equals(aName)){
							   aName = attrs.getQName(j);
						   }
						   String bName = attrs.getValue(j);
						   System.out.println(bName);
						   if (aName.equals(existingTag.getTagAttributes().get(i)) && (bName.equals(existingTag.getTagAttributesValues().get(i)))){
							   matchingCounter++;								   
						   }
					   }
				   }
			    }
			    // With required attributes, extraction starts only when all of them match.
			    if (matchingCounter == existingTag.getTagAttributes().size()){
					if ("".equals(eName)){
						eName = qName;
					}	
				    	emit("<" + eName);
			   
				    	if (attrs != null){
				    		for (int j = 0; j < attrs.getLength(); j++){
				    			String aName = attrs.getLocalName(j);
				    			if ("".equals(aName)){
				    				aName = attrs.getQName(j);
				    			}		    		
				    			emit(" ");
				    			emit(aName + "=\"" + escape(attrs.getValue(j)) + "\"");
				    		}
				    	}
				    	emit(">");	    	
			    	foundRequestedTag = true;
			    }
			}
		}
		
		/*
		 * Branch to handle the GET parameter value operation
		 */
		if (chooser.equals("getParameterValue")){
			// In this mode no tags are written, only the text of the first matching element.
			if (qName.equals(existingTag.getTagName()) && existingTag.getTagAttributes().size() == 0){
				foundRequestedTagValue = true;				
			}					
			if (qName.equals(existingTag.getTagName())){
				for (int i = 0; i < existingTag.getTagAttributes().size(); i++){
					if (attrs != null){
						for (int j = 0; j < attrs.getLength(); j++){
						   String aName = attrs.getLocalName(j);
						   if ("".equals(aName)){
							   aName = attrs.getQName(j);
						   }
						   String bName = attrs.getValue(j);
						   System.out.println(bName);
						   if (aName.equals(existingTag.getTagAttributes().get(i)) && (bName.equals(existingTag.getTagAttributesValues().get(i)))){
							   matchingCounter++;								   
						   }
					   }
				   }
			    }
			    if (matchingCounter == existingTag.getTagAttributes().size()){
			    	foundRequestedTagValue = true;
			    }
			    return;
			}
		}
	}
	
	public void endElement(String namespaceURI, String sName,  String qName) throws SAXException {
		
		// In getParameter mode, closing tags are written only while extracting, and the requested
		// element's end stops extraction.
		if ((chooser.equals("getParameter") && foundRequestedTag) || !chooser.equals("getParameter")){
			if (existingTag.getTagName().equals(qName) && chooser.equals("getParameter")){
				emit("</" + qName + ">");
				foundRequestedTag = false;
			}else
				if (!chooser.equals("getParameterValue")){
					emit("</" + (chooser.equals("editParameters") ? openTags.removeLast() : qName) + ">");
				}else if (foundRequestedTagValue && existingTag.getTagName().equals(qName)){
					foundRequestedTag = true;
				}
		}
	}
	
	/**
	 * SAX may split one text node across several calls, so an edit replaces only the first chunk
	 * after the match.
	 */
	public void characters(char buf[], int offset, int len) throws SAXException {
		
		String s = new String(buf, offset, len);
		// The get modes filter text. add and edit write each chunk.
		if ((chooser.equals("getParameter") && foundRequestedTag) || (!chooser.equals("getParameter") && !chooser.equals("getParameterValue"))){
			// Written back as XML, so the characters SAX decoded are escaped again.
			s = escape(s);
			if (foundRequestedTag && !chooser.equals("getParameter")){
				s = newTag.getTagValue();
				foundRequestedTag = false;
			}
		emit(s);
		}else
			// In getParameterValue mode foundRequestedTag is set once the first match has ended.
			if (foundRequestedTagValue && !foundRequestedTag){
					emit(s);
		}
	}
		
	private void emit(String s) throws SAXException {	
		
		result += s;
		
	}
	
	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Method to be called within other methods to insert additional XML tags in order to 
	 * add parameters to an existing profile of some service.
	 * 
	 * @param source is the original source XML document to be parsed by SAX parser
	 * @param existingTag is the XmlElement instance representing the tag right after whose opening new tags will be inserted
	 * @param insertingTags is the list of those tags which are about to be inserted
	 * @return s is the new XML profile as a String object
	 *
	 */
	public String addParameters(String source,XmlElement existingTag,LinkedList insertingTags){
		result ="";
		// These set the shared static fields through this.
		this.source = source;
		this.existingTag = existingTag;
		this.insertingTags = insertingTags;
		chooser = "addParameters";
		is = new StringReader(source);		
		parse();	
		
		return result;	// String
	}
	
	/**
	 * Method to be called within other methods to edit an existing parameter 
	 * 
	 * @param source is the original source XML document to be parsed by SAX parser
	 * @param existingTag is the XmlElement instance representing the edited tag
	 * @param newTag is an XmlElement object with new parameter value
	 * @return s result the result of a parsing process
	 */	
	public String editParameters(String source,XmlElement existingTag,XmlElement newTag){
		
		result = "";
		this.source = source;
		this.newTag = newTag;
		this.existingTag = existingTag;
		is = new StringReader(source);
		chooser = "editParameters";
		parse();	
		
		return result;	// String
	}
	
	/**
	 * Method for getting a parameter
	 * 
	 * @param source the XML document to be parsed
	 * @param existingTag the requested tag
	 * @return Returns parameters encapsulated in tag
	 */
	public String getParameter(String source,XmlElement existingTag){		
		
		result ="";
		this.existingTag = existingTag;
		is = new StringReader(source);		
	    chooser = "getParameter";
	    parse();
	
	    return result;	// XML profile exctarcted from source
	}
	
	/**
	 * Method for getting a value of a parameter
	 * 
	 * @param source the XML document to be parsed
	 * @param existingTag the requested tag
	 * @return result
	 */
	public String getParameterValue(String source,XmlElement existingTag){
		
		result ="";
		this.existingTag = existingTag;
		is = new StringReader(source);		
	    chooser = "getParameterValue";
	    parse();
	    
	    return result;	// String
	}

}
