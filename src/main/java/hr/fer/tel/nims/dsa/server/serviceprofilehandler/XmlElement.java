/*
 * Holds one element's name, text value and two parallel lists of attribute names and values, which
 * ProfileParser pairs by index when matching and writing tags.
 */
package hr.fer.tel.nims.dsa.server.serviceprofilehandler;

import java.util.ArrayList;

/**
 * Helper class as an XML element definition. 
 */
public class XmlElement {
	
	/**
	 * XML element name
	 */
	String tagName;
	/**
	 * XML element value
	 */
	String tagValue;
	/**
	 * XML element attributes
	 */
	ArrayList tagAttributes;
	/**
	 * XML element attributes values
	 */
	ArrayList tagAttributesValues;
		
	/**
	 * Null attribute lists become empty lists, so callers can take size() without a null check;
	 * the given lists are stored, not copied.
	 */
	public XmlElement(String tagName,String tagValue,ArrayList tagAttributes,ArrayList tagAttributesValues){
		this.tagValue = tagValue;
		this.tagName = tagName;
		if (tagAttributes == null){
			tagAttributes = new ArrayList();
		}
		this.tagAttributes = tagAttributes;
		if(tagAttributesValues == null){
			tagAttributesValues = new ArrayList();
		}
		this.tagAttributesValues = tagAttributesValues;
	}
	
	public void setTagName(String tagName){
		this.tagName = tagName;
	}
	
	public void setTagValue(String tagValue){
		this.tagValue = tagValue;
	}
	
	/**
	 * Unlike the constructor, the setters store null as given, and ProfileParser expects both
	 * lists to line up index for index.
	 */
	public void setTagAttributes(ArrayList tagAttributes){
		this.tagAttributes = tagAttributes;
	}
	
	public void setTagAttributesValues(ArrayList tagAttributesValues){
		this.tagAttributesValues = tagAttributesValues;
	}
	
	public String getTagName(){
		return tagName;
	}
	
	public String getTagValue(){
		return tagValue;
	}
	
	public ArrayList getTagAttributes(){
		return tagAttributes;
	}
	
	public ArrayList getTagAttributesValues(){
		return tagAttributesValues;
	}	
}
