package hr.fer.tel.nims.dsa.client.clientprofilehandler;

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
 * SAX handler behind the profile operations. All working state is static, so each public method
 * sets the fields its mode reads and clears result before calling parse(). Two parses running at
 * once would share that state.
 */
public class ProfileParser extends DefaultHandler implements ProfileInterface {
    
    //Some predefined parameters that are in class scope for configuration ease. They are set only right before parsing.
    static XmlElement existingTag;
    static XmlElement newTag;
    static List insertingTags;
    static String chooser;
    static StringReader is;

    /**
     * Output buffer filled by emit(); it holds the returned string once parse() finishes.
     */
    static String result = "";
    static String source = "";
    /**
     * Set when a start tag matches existingTag. In editParameters it means the next text is
     * replaced; in getParameter it means tags and text are copied until the matching end tag; in
     * getParameterValue it is set when the first match ends, and stops further text.
     */
    static boolean foundRequestedTag = false;
    /**
     * Set only in getParameterValue mode once the requested element is found; characters() then
     * writes its text.
     */
    static boolean foundRequestedTagValue = false;
    /**
     * editParameters keeps the names of the start tags it wrote, so each end tag repeats its own.
     */
    static LinkedList openTags = new LinkedList();

    private static void parse() {
	//Flags are static, so clear what a previous parse may have left behind
	foundRequestedTag = false;
	foundRequestedTagValue = false;
	openTags.clear();

	// Callbacks read only static fields, so a fresh handler carries no state of its own.
	DefaultHandler handler = new ProfileParser();

	//Get a SAXParserFactory object
	SAXParserFactory factory = SAXParserFactory.newInstance();
	SAXParser saxParser = null;

	//Do not resolve external entities or DTDs
	try {
	    // If the factory rejects one of these features, the error is only printed and parsing goes
	    // on with the factory's defaults.
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	} catch (ParserConfigurationException | SAXException e) {
	    e.printStackTrace();
	}

	//Create a saxParser
	try {
	    saxParser = factory.newSAXParser();
	} catch (ParserConfigurationException e) {
	    e.printStackTrace();
	} catch (SAXException e) {
	    e.printStackTrace();
	}

	try {
	    // A malformed source ends the call with an IllegalArgumentException.
	    saxParser.parse(new InputSource(is), handler);
	} catch (SAXException e) {
	    throw new IllegalArgumentException("The profile is not well-formed XML", e);
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    @Override
    public void startDocument() throws SAXException {
	//if getParameter or getParameterValue used there is no need to write this
	if (!chooser.equals("getParameter") && !chooser.equals("getParameterValue")  ) {
	    // add and edit return a whole document, so they need the declaration; the get modes return
	    // a fragment or text.
	    emit("<?xml version='1.0' encoding='UTF-8'?>");
	}
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String lName, // local name
	    String qName, // qualified name
	    Attributes attrs) throws SAXException {

	// Counts pairs where an attribute of this element equals an expected attribute in both name
	// and value. A match needs the count to reach the expected size: expecting id="3" and reading
	// <item id="3" x="1"> gives 1 of 1, a match.
	int matchingCounter = 0;

	String eName = lName; // element name

	// Every start tag is copied; new children go right after the opening tag of the matching
	// element.
	if (chooser.equals("addParameters")) {
	    if ("".equals(eName)) {
		// newInstance() gives a factory that is not namespace aware by default, so the local name
		// arrives empty and qName is used.
		eName = qName; // namespaceAware = false
	    }
	    emit("<" + eName);
	    if (attrs != null) {
		for (int i = 0; i < attrs.getLength(); i++) {
		    String aName = attrs.getLocalName(i); // Attr name
		    if ("".equals(aName)) {
			aName = attrs.getQName(i);
		    }
		    emit(" ");
		    emit(aName + "=\"" + escape(attrs.getValue(i)) + "\"");
		}
	    }
	    emit(">");

	    //If the tag we want to change has no attributes, add it right after opening the tag.
	    //And if the tag has attributes, additionally check that all of the tag's attributes match the element's attributes.
	    //That way we ensure that we edit the correct tag.
	    if (existingTag.getTagAttributes().size() != 0) {
		// The name check sits inside the loop, so elements with another name keep a count of 0 and
		// never reach the expected size.
		for (int i = 0; i < existingTag.getTagAttributes().size(); i++) {
		    if (qName.equals(existingTag.getTagName())) {
			if (attrs != null) {
			    for (int j = 0; j < attrs.getLength(); j++) {
				String aName = attrs.getLocalName(j);
				if ("".equals(aName)) {
				    aName = attrs.getQName(j);
				}
				String bName = attrs.getValue(j);
				if (aName.equals(existingTag
					.getTagAttributes().get(i))
					&& bName.equals(existingTag
						.getTagAttributesValues()
						.get(i))) {
				    matchingCounter++;
				}
			    }
			}
		    }
		}
		if (matchingCounter == existingTag.getTagAttributes().size()) {
		    // Names and values of each inserted element's attributes are paired by index, so its
		    // values list needs at least as many entries as its names list.
		    for (int k = 0; k < insertingTags.size(); k++) {
			emit("<"
				+ ((XmlElement) insertingTags.get(k))
					.getTagName());
			for (int j = 0; j < ((XmlElement) insertingTags
				.get(k)).getTagAttributes().size(); j++) {
			    emit(" "
				    + ((XmlElement) insertingTags
					    .get(k)).getTagAttributes().get(j));
			    emit("=\"");
			    emit((String) ((XmlElement) insertingTags.get(k))
				    .getTagAttributesValues().get(j));
			    emit("\"");
			}

			emit(">");
			emit(((XmlElement) insertingTags.get(k)).getTagValue());
			emit("</"
				+ ((XmlElement) insertingTags.get(k))
					.getTagName() + ">");
		    }
		}
	    } else {
		// Without expected attributes, every element with this name receives the insertion.
		if (qName.equals(existingTag.getTagName())) {
		    for (int i = 0; i < insertingTags.size(); i++) {
			emit("<"
				+ ((XmlElement) insertingTags.get(i))
					.getTagName());
			for (int j = 0; j < ((XmlElement) insertingTags.get(i))
				.getTagAttributes().size(); j++) {
			    emit(" "
				    + ((XmlElement) insertingTags
					    .get(i)).getTagAttributes().get(j));
			    emit("=\"");
			    emit((String) ((XmlElement) insertingTags.get(i))
				    .getTagAttributesValues().get(j));
			    emit("\"");
			}

			emit(">");
			emit(((XmlElement) insertingTags.get(i)).getTagValue());
			emit("</"
				+ ((XmlElement) insertingTags.get(i))
					.getTagName() + ">");
		    }
		}
	    }
	} else if (chooser.equals("editParameters")) {

	    //If the tag we want to change has no attributes, change it rightaway.
	    //And if the tag has attributes, additionally check that all of the tag's attributes match the editing tag's attributes.
	    //That way we ensure that we edit the correct tag.
	    if (qName.equals(existingTag.getTagName())) {
		// Same name-and-value count as in addParameters, but only for elements with the requested
		// name.
		for (int i = 0; i < existingTag.getTagAttributes().size(); i++) {
		    if (attrs != null) {
			for (int j = 0; j < attrs.getLength(); j++) {
			    String aName = attrs.getLocalName(j);
			    if ("".equals(aName)) {
				aName = attrs.getQName(j);
			    }
			    String bName = attrs.getValue(j);
			    System.out.println(bName);
			    if (aName.equals(existingTag.getTagAttributes()
				    .get(i))
				    && bName.equals(existingTag
					    .getTagAttributesValues().get(i))) {
				matchingCounter++;
			    }
			}
		    }

		}
		if (matchingCounter == existingTag.getTagAttributes().size()) {
		    if ("".equals(eName)) {
			eName = qName; // namespaceAware = false
		    }
		    // The matching start tag is rewritten with newTag's name. Only attributes that matched
		    // existingTag are kept, each replaced by newTag's entry at the same index, so newTag
		    // needs at least as many attribute entries; other attributes are left out.
		    emit("<" + newTag.tagName);
		    openTags.add(newTag.tagName);
		    for (int i = 0; i < existingTag.getTagAttributes().size(); i++) {
			if (attrs != null) {
			    for (int j = 0; j < attrs.getLength(); j++) {
				String aName = attrs.getLocalName(j);
				if ("".equals(aName)) {
				    aName = attrs.getQName(j);
				}
				String bName = attrs.getValue(j);
				System.out.println(bName);
				if (aName.equals(existingTag.getTagAttributes()
					.get(i))
					&& bName.equals(existingTag
						.getTagAttributesValues().get(i))) {
				    emit(" ");
				    emit(newTag.getTagAttributes().get(i)
					    + "=\""
					    + newTag.getTagAttributesValues()
						    .get(i) + "\"");
				}
			    }
			}

		    }
		    emit(">");
		    // characters() uses this to replace the following text once with newTag's value.
		    foundRequestedTag=true;
		}

	    }
	    // Elements of another name, and those of the same name whose attributes don't match, are
	    // copied unchanged.
	    if (!qName.equals(existingTag.getTagName()) || matchingCounter != existingTag.getTagAttributes().size()) {
		if ("".equals(eName)) {
		    eName = qName; // namespaceAware = false
		}
		emit("<" + eName);
		openTags.add(eName);
		if (attrs != null) {
		    for (int i = 0; i < attrs.getLength(); i++) {
			String aName = attrs.getLocalName(i); // Attr name
			if ("".equals(aName)) {
			    aName = attrs.getQName(i);
			}
			emit(" ");
			emit(aName + "=\"" + escape(attrs.getValue(i)) + "\"");
		    }
		}
		emit(">");
	    }

	}

	if (chooser.equals("getParameter")) {
	    //First we emit the tag, and then check the tag
	    //This way we get the values that we want to return
            if(foundRequestedTag) {
		// Set by an earlier matching element, so this element is nested inside it and is copied
		// with its attributes.
		if ("".equals(eName)) {
		    eName = qName; // namespaceAware = false
		}
		emit("<" + eName);
		if (attrs != null) {
		    for (int j = 0; j < attrs.getLength(); j++) {
			String aName = attrs.getLocalName(j); // Attr name
			if ("".equals(aName))
			    aName = attrs.getQName(j);
			emit(" ");
			emit(aName + "=\"" + escape(attrs.getValue(j)) + "\"");
		    }
		}
		emit(">");
	    }
	    
	    //If the tag we want has no attributes, flush the result rightaway.
	    //And if the tag has attributes, additionally check that all of the tag's attributes match the getParameter tag's attributes.
	    //That way we ensure that we get the correct tag.            
	    if (qName.equals(existingTag.getTagName())) {
		if (existingTag.getTagAttributes().size() == 0) {
		    foundRequestedTag = true;
		}
	    }

	    if (qName.equals(existingTag.getTagName())) {
		for (int i = 0; i < existingTag.getTagAttributes().size(); i++) {

		    if (attrs != null) {
			for (int j = 0; j < attrs.getLength(); j++) {
			    String aName = attrs.getLocalName(j);
			    if ("".equals(aName)) {
				aName = attrs.getQName(j);
			    }
			    String bName = attrs.getValue(j);
			    System.out.println(bName);
			    if (aName.equals(existingTag.getTagAttributes()
				    .get(i))
				    && bName.equals(existingTag
					    .getTagAttributesValues().get(i))) {
				matchingCounter++;
			    }
			}
		    }

		}
		if (matchingCounter == existingTag.getTagAttributes().size()) {
		    if ("".equals(eName)) {
			eName = qName; // namespaceAware = false
		    }
		    emit("<" + eName);
		    if (attrs != null) {
			for (int j = 0; j < attrs.getLength(); j++) {
			    String aName = attrs.getLocalName(j); // Attr name
			    if ("".equals(aName)) {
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

	if (chooser.equals("getParameterValue")) {
	    //If the tag we want has no attributes, flush the result rightaway.
	    //And if the tag has attributes, additionally check that all of the tag's attributes match the getParameterValue tag's attributes.
	    //That way we ensure that we get the correct tag.    
	    if (qName.equals(existingTag.getTagName())) {
		if (existingTag.getTagAttributes().size() == 0) {
		    foundRequestedTagValue = true;
		}
	    }

	    if (qName.equals(existingTag.getTagName())) {
		for (int i = 0; i < existingTag.getTagAttributes().size(); i++) {

		    if (attrs != null) {
			for (int j = 0; j < attrs.getLength(); j++) {
			    String aName = attrs.getLocalName(j);
			    if ("".equals(aName)) {
				aName = attrs.getQName(j);
			    }
			    String bName = attrs.getValue(j);
			    System.out.println(bName);
			    if (aName.equals(existingTag.getTagAttributes()
				    .get(i))
				    && bName.equals(existingTag
					    .getTagAttributesValues().get(i))) {
				matchingCounter++;
			    }
			}
		    }

		}
		if (matchingCounter == existingTag.getTagAttributes().size()) {
		    foundRequestedTagValue = true;
		}
	    }
	}

    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String namespaceURI, String sName, // simple name
	    String qName // qualified name
    ) throws SAXException {
	//First we emit the tag, and then check the tag
	//This way we get the values that we want to return
	if ((chooser.equals("getParameter") && foundRequestedTag)
		|| !chooser.equals("getParameter")) {
	    // In getParameter mode the closing tag of the requested name ends the copy; nested end
	    // tags are written while the flag is set.
	    if (existingTag.getTagName().equals(qName)
		    && chooser.equals("getParameter")) {
		emit("</" + qName + ">");
		foundRequestedTag = false;
	    } else {
		// In getParameterValue mode no end tags are written; the first match's end stops the text.
		if(!chooser.equals("getParameterValue"))
		    emit("</" + (chooser.equals("editParameters") ? openTags.removeLast() : qName) + ">");
		else if (foundRequestedTagValue && existingTag.getTagName().equals(qName))
		    foundRequestedTag = true;
	    }

	}

    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char buf[], int offset, int len) throws SAXException {
	// SAX may deliver one text node in several calls, so a value can arrive in pieces.
	String s = new String(buf, offset, len);
	if ((chooser.equals("getParameter") && foundRequestedTag)
		|| (!chooser.equals("getParameter") && !chooser.equals("getParameterValue"))) {
	    // Written back as XML, so the characters SAX decoded are escaped again.
	    s = escape(s);
	    // Outside the get modes only editParameters sets this flag. The first text chunk after
	    // the rewritten tag becomes newTag's value and the flag is cleared, so later chunks are
	    // copied unchanged.
	    if (foundRequestedTag && !chooser.equals("getParameter")) {
		s = newTag.getTagValue();
		foundRequestedTag = false;
	    }
	    emit(s);
	}
	else {
	    if (foundRequestedTagValue && !foundRequestedTag) {
		emit(s);
	    }
	}
    }

    /**
     * Appends to the static result, the only place output is written.
     */
    private void emit(String s) throws SAXException {
	result = result + s;
    }

    private static String escape(String s) {
	return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Method for performing a 'addParameters' operation on the string
     * profile source representing XML. Return resulting XML string.
     * Uses SAX library.
     *
     * @param source - string representing XML
     * @param existingTag - node to insert to
     * @param insertingTags - list of nodes to insert
     * @return edited string representing XML
     */
    public String addParameters(String source, XmlElement existingTag,
	    LinkedList insertingTags) {
	// Cleared first because result is static and still holds the previous call's output.
	result = "";
	this.source = source;
	this.existingTag = existingTag;
	this.insertingTags = insertingTags;
	this.chooser = "addParameters";
	is = new StringReader(source);
	parse();
	return result;
    }

    /**
     * Method for performing a 'editParameters' operation on the string
     * profile source representing XML. Return resulting XML string.
     * Uses SAX library.
     *
     * @param source - string representing XML
     * @param existingTag - node to edit
     * @param newTag - new values of node to edit
     * @return edited string representing XML
     */
    public String editParameters(String source, XmlElement existingTag,
	    XmlElement newTag) {
	result = "";
	this.source = source;
	this.newTag = newTag;
	this.existingTag = existingTag;
	is = new StringReader(source);
	this.chooser = "editParameters";
	parse();
	return result;
    }

    /**
     * Method for performing a 'getParameter' operation on the string
     * profile source representing XML.
     * Uses SAX library.
     *
     * @param source - string representing XML
     * @param existingTag - node to get
     */
    public String getParameter(String source, XmlElement existingTag) {
	result = "";
	// Only existingTag and chooser are set; newTag and insertingTags keep earlier values, which
	// this mode does not read.
	this.existingTag = existingTag;
	is = new StringReader(source);
	this.chooser = "getParameter";
	parse();
	return result;
    }

    /**
     * Method for performing a 'getParameterValue' operation on the string
     * profile source representing XML.
     * Uses SAX library.
     *
     * @param source - string representing XML
     * @param existingTag - node to get the value from
     */
    public String getParameterValue(String source, XmlElement existingTag) {
	result = "";
	this.existingTag = existingTag;
	is = new StringReader(source);
	this.chooser = "getParameterValue";
	parse();
	return result;
    }

}
