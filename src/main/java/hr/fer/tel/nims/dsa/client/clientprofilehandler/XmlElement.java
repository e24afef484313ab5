package hr.fer.tel.nims.dsa.client.clientprofilehandler;

import java.util.ArrayList;

/**
 * @file XmlElement.java
 *
 * @brief This class represents one element in XML and it's attributes.
 */
public class XmlElement {
    /**
     * Fields are package-private; ProfileParser reads tagName directly as well as through the
     * getter.
     */
    String tagName;
    String tagValue;
    /**
     * tagAttributes and tagAttributesValues are parallel lists: value i belongs to attribute name
     * i. For id="3" the lists are ["id"] and ["3"].
     */
    ArrayList tagAttributes;
    ArrayList tagAttributesValues;
    
    /**
     * Constructor of the class.
     * 
     * @param tagName - name of this XML element
     * @param tagValue - value of this XML element
     * @param tagAttributes - list of this XML element's attributes
     * @param tagAttributesValues - value associated with this XML element's atributes
     */
    public XmlElement(String tagName, String tagValue,
	    ArrayList tagAttributes, ArrayList tagAttributesValues) {
	this.tagValue = tagValue;
	this.tagName = tagName;
	// Null becomes an empty list so ProfileParser can call size(). An empty list there means the
	// element is matched by name only.
	if (tagAttributes == null) {
	    tagAttributes = new ArrayList();
	}
	this.tagAttributes = tagAttributes;
	if (tagAttributesValues == null) {
	    tagAttributesValues = new ArrayList();
	}
	this.tagAttributesValues = tagAttributesValues;
    }

    /**
     * Puts <code>tagName</code> to this XML element.
     * 
     * @param tagName - name of this XML element
     */
    public void setTagName(String tagName) {
	this.tagName = tagName;
    }
    
    /**
     * Puts <code>tagValue</code> to this XML element.
     * 
     * @param tagValue - value of this XML element
     */
    public void setTagValue(String tagValue) {
	this.tagValue = tagValue;
    }
    
    /**
     * Puts <code>tagAttributes</code> list to this XML element.
     * 
     * @param tagAttributes - list of this XML element's attributes
     */
    public void setTagAttributes(ArrayList tagAttributes) {
	// Stored as given, null included, unlike in the constructor.
	this.tagAttributes = tagAttributes;
    }
    
    /**
     * Puts <code>tagAttributesValues</code> list to this XML element.
     * 
     * @param tagAttributesValues - value associated with this XML element's atributes
     */
    public void setTagAttributesValues(ArrayList tagAttributesValues) {
	this.tagAttributesValues = tagAttributesValues;
    }
    
    /**
     * Returns XML element's name.
     * 
     * @return This XML element's name
     */
    public String getTagName() {
	return tagName;
    }

    /**
     * Returns XML element's value.
     * 
     * @return This XML element's value
     */
    public String getTagValue() {
	return tagValue;
    }

    /**
     * Returns a list of XML element's attributes.
     * 
     * @return This XML element's list of attributes.
     */    
    public ArrayList getTagAttributes() {
	return tagAttributes;
    }

    /**
     * Returns a list of XML element's attributes values.
     * 
     * @return This XML element's list of attributes values.
     */    
    public ArrayList getTagAttributesValues() {
	return tagAttributesValues;
    }
}
