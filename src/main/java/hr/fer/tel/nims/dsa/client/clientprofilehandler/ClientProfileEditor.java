/*
 * Builds a client profile, held as a string, by chaining calls to ProfileParser.addParameters.
 * Each public method first adds a container element with a name attribute under a fixed parent
 * such as cap, def or cfg. It then reuses that container as the selected element for a second call
 * that adds the container's children. The string returned by one call is the input to the next, so
 * the order of calls matters, and the result of the last call is returned. Leaf values go in
 * either as element text or as a single val attribute, and each method makes its own parser and
 * keeps no state between calls.
 */
package hr.fer.tel.nims.dsa.client.clientprofilehandler;

import java.util.ArrayList;
import java.util.LinkedList;

public class ClientProfileEditor{

	/**
	 * Dodavanje jedne sposobnosti (enkodera/dekodera) audio, video, model, application ili rtp
	 * @param source ogranicenja klijenta
	 * @param atributeValue ime capability
	 * @param nameOfCodec codec/encoding
	 * @param capability audio, video, model, application ili rtp
	 * @return
	 */
	public String addCapability(String source, String atributeValue, String nameOfCodec, String capability)
	{
		// The two element names depend on the capability kind, matched ignoring case. For any
		// other kind both stay empty, and the container and child are built with empty names.
		String parameter1="";
		String parameter2="";
		
		// Parallel lists: the attribute name at index i pairs with the value at index i. Here
		// there is one pair, name = atributeValue.
		ArrayList listOfAttributes = new ArrayList();
		ArrayList listOfAttributesValues = new ArrayList();
		
		if(capability.equalsIgnoreCase("audio"))
		{
			parameter1 = "audio:codec";
			parameter2 = "audio:encoding";
		}else if(capability.equalsIgnoreCase("video"))
		{
			parameter1 = "video:codec";
			parameter2 = "video:encoding";
		}else if(capability.equalsIgnoreCase("model"))
		{
			parameter1 = "model:type";
			parameter2 = "model:model-type";
		}else if(capability.equalsIgnoreCase("application"))
		{
			parameter1 = "application:type";
			parameter2 = "application:application-type";
		}else if(capability.equalsIgnoreCase("rtp"))
		{
			parameter1 = "rtp:udp";
			parameter2 = "rtp:network";
		}

		//Dodavanje xml elemenata
		listOfAttributes.add("name");
		listOfAttributesValues.add(atributeValue);
		
		// Selector for the parent that receives the container; it has no text and no attributes.
		XmlElement xmlElement = new XmlElement("cap", "", null, null);
		XmlElement xmlElement1 = new XmlElement(parameter1, "",listOfAttributes, listOfAttributesValues);	
		
		LinkedList list = new LinkedList();
		list.add(xmlElement1);
		
		ProfileParser profileManager = new ProfileParser();
		// First pass: only the named container is in the list. Its result string is kept, because
		// the second pass must run on it and not on the original source.
		String result = profileManager.addParameters(source, xmlElement, list);		
		
		//Pronadi element koji je dodan
		list.remove();
		
		// list.remove() above took out the head, the container and only item, so the list can be
		// refilled with children alone. The container then becomes the selector for the second
		// pass.
		xmlElement = xmlElement1;
		// Example: capability "video" and nameOfCodec "X" give a video:codec element with name =
		// atributeValue, then a child video:encoding whose text is "X".
		xmlElement1 = new XmlElement(parameter2, nameOfCodec,null, null);
		
		//Dodaj u listu
		list.add(xmlElement1);		
		
		// Second pass runs on the first pass's output, not on source, so the child is added next
		// to the container created above.
		result = profileManager.addParameters(result, xmlElement, list);	
		return result;
	}
	
	/**
	 * Dodaje Network Description capability
	 * @param source
	 * @param atributeValue
	 * @param bearer
	 * @param downBandwidth
	 * @param downDelay
	 * @param downJitter
	 * @param downLoss
	 * @param downBER
	 * @param upBandwidth
	 * @param upDelay
	 * @param upJitter
	 * @param upLoss
	 * @param upBER
	 * @return
	 */
	public String addNetworkCapability(String source, String atributeValue, String bearer, String downBandwidth,
			String downDelay, String downJitter, String downLoss, String downBER,
			String upBandwidth, String upDelay, String upJitter, String upLoss, String upBER)
	{
		
		ArrayList listOfAttributes = new ArrayList();
		ArrayList listOfAttributesValues = new ArrayList();
		
		//Dodavanje xml elemenata
		listOfAttributes.add("name");
		listOfAttributesValues.add(atributeValue);
		
		XmlElement xmlElement = new XmlElement("cap", "", null, null);
		// Same two-pass pattern as addCapability, with a fixed container name and ten leaf
		// children instead of one.
		XmlElement xmlElement1 = new XmlElement("network:description", "",listOfAttributes, listOfAttributesValues);	
		
		LinkedList list = new LinkedList();
		list.add(xmlElement1);
		
		ProfileParser profileManager = new ProfileParser();
		String result = profileManager.addParameters(source, xmlElement, list);		
		
		//Pronadi element koji je dodan
		list.remove();
		
		xmlElement = xmlElement1;
		// The children are added in the list's order: bearer first, then the five down-link
		// values, then the five up-link values. Each value is stored as element text.
		xmlElement1 = new XmlElement("network:bearer", bearer,null, null);		
		//Dodaj u listu
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("network:down-bandwidth", downBandwidth,null, null);
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("network:down-delay", downDelay,null, null);
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("network:down-jitter", downJitter,null, null);
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("network:down-loss", downLoss,null, null);
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("network:down-BER", downBER,null, null);
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("network:up-bandwidth", upBandwidth,null, null);
		list.add(xmlElement1);
		xmlElement1 = new XmlElement("network:up-delay", upDelay,null, null);
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("network:up-jitter", upJitter,null, null);
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("network:up-loss", upLoss,null, null);
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("network:up-BER", upBER,null, null);
		list.add(xmlElement1);	
		
		// One call adds all ten children under network:description, using the string that already
		// holds the container.
		result = profileManager.addParameters(result, xmlElement, list);	
		return result;
	}
	
	/**
	 * Dodaje User Preferences capability
	 * @param source
	 * @param atributeValue
	 * @param formats
	 * @param texturesQuality
	 * @param audioQuality
	 * @param videoQuality
	 * @param textQuality
	 * @param dataQuality
	 * @param degradationCode
	 * @return
	 */
	public String addUserPreferences(String source, String atributeValue, String formats,
			String texturesQuality, String audioQuality, String videoQuality, String textQuality,
			String dataQuality, String degradationCode)	
	{
		
		ArrayList listOfAttributes = new ArrayList();
		ArrayList listOfAttributesValues = new ArrayList();
		
		//Dodavanje xml elemenata
		listOfAttributes.add("name");
		listOfAttributesValues.add(atributeValue);
		
		XmlElement xmlElement = new XmlElement("cap", "", null, null);
		// Same two-pass pattern: user_prefs:description named by atributeValue is placed under
		// cap, then seven text-valued children go under it.
		XmlElement xmlElement1 = new XmlElement("user_prefs:description", "",listOfAttributes, listOfAttributesValues);	
		
		LinkedList list = new LinkedList();
		list.add(xmlElement1);
		
		ProfileParser profileManager = new ProfileParser();
		String result = profileManager.addParameters(source, xmlElement, list);		
		
		//Pronadi element koji je dodan
		list.remove();
		
		xmlElement = xmlElement1;
		xmlElement1 = new XmlElement("user_prefs:formats", formats,null, null);		
		//Dodaj u listu
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("user_prefs:textures-quality", texturesQuality,null, null);
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("user_prefs:audio-quality", audioQuality,null, null);
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("user_prefs:video-quality", videoQuality,null, null);
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("user_prefs:text-quality", textQuality,null, null);
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("user_prefs:data-quality", dataQuality,null, null);
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("user_prefs:degradation-code", degradationCode,null, null);
		list.add(xmlElement1);
		
		// Adds the seven preference children in one call, in the order listed: formats, then the
		// five quality values, then degradation-code.
		result = profileManager.addParameters(result, xmlElement, list);	
		return result;
	}	

	/**
	 * Dodaje Subscription capability
	 * @param source
	 * @param atributeValue
	 * @param budgetValue
	 * @param maxDownloadTimeValue
	 * @param minAcceptFramerateValue
	 * @return
	 */
	public String addSubscription(String source, String atributeValue, String budgetValue, String maxDownloadTimeValue,
			String minAcceptFramerateValue)	
	{
		
		ArrayList listOfAttributes = new ArrayList();
		ArrayList listOfAttributesValues = new ArrayList();
		
		//Dodavanje xml elemenata
		listOfAttributes.add("name");
		listOfAttributesValues.add(atributeValue);
		
		XmlElement xmlElement = new XmlElement("cap", "", null, null);
		// Same two-pass pattern, but each of the three children keeps its value in a val attribute
		// and has empty text.
		XmlElement xmlElement1 = new XmlElement("subs_data", "",listOfAttributes, listOfAttributesValues);	
		
		LinkedList list = new LinkedList();
		list.add(xmlElement1);
		
		ProfileParser profileManager = new ProfileParser();
		String result = profileManager.addParameters(source, xmlElement, list);		
		
		//Pronadi element koji je dodan
		list.remove();
		
		xmlElement = xmlElement1;
		
		//Atributi u listi
		ArrayList listOfAttributes1 = new ArrayList();
		// The name list holding only "val" is shared by the three children.
		ArrayList listOfAttributesValues1 = new ArrayList();
		
		listOfAttributes1.add("val");
		listOfAttributesValues1.add(budgetValue);
		
		// The budget element is created before the values list is replaced, so it keeps the list
		// holding budgetValue.
		xmlElement1 = new XmlElement("subs_data:budget", "",listOfAttributes1, listOfAttributesValues1);		
		//Dodaj u listu
		list.add(xmlElement1);
		
		//Atributi u listi
		listOfAttributesValues1 = new ArrayList();
		// A fresh values list is built for each child, so every child's value list holds exactly
		// one entry. Example: budgetValue "10" gives subs_data:budget with val="10".
		listOfAttributesValues1.add(maxDownloadTimeValue);

		xmlElement1 = new XmlElement("subs_data:max-download-time", "",listOfAttributes1, listOfAttributesValues1);
		list.add(xmlElement1);
		
		//Atributi u listi
		listOfAttributesValues1 = new ArrayList();
		listOfAttributesValues1.add(minAcceptFramerateValue);
		xmlElement1 = new XmlElement("subs_data:min-accept-framerate", "",listOfAttributes1, listOfAttributesValues1);
		list.add(xmlElement1);
		
		result = profileManager.addParameters(result, xmlElement, list);	
		return result;
	}	
	
	/**
	 * Dodaje terminal description capability
	 * @param source
	 * @param atributeValue
	 * @param model
	 * @param displWidth
	 * @param displHeight
	 * @param procType
	 * @param procMips
	 * @param memory
	 * @param colorDepth
	 * @param soundOption
	 * @param OSname
	 * @param OSvendor
	 * @param OSversion
	 * @param browser
	 * @param supportedSoftware
	 * @return
	 */
	public String addTerminalDescription(String source, String atributeValue, String model,
			String displWidth, String displHeight, String procType, String procMips,
			String memory, String colorDepth, String soundOption, String OSname,
			String OSvendor, String OSversion, String browser, String supportedSoftware)	
	{
		
		ArrayList listOfAttributes = new ArrayList();
		ArrayList listOfAttributesValues = new ArrayList();
		
		//Dodavanje xml elemenata
		listOfAttributes.add("name");
		listOfAttributesValues.add(atributeValue);
		
		// The container goes under def, not under cap as in the other capability methods.
		XmlElement xmlElement = new XmlElement("def", "", null, null);
		XmlElement xmlElement1 = new XmlElement("terminal:description", "",listOfAttributes, listOfAttributesValues);	
		
		LinkedList list = new LinkedList();
		list.add(xmlElement1);
		
		ProfileParser profileManager = new ProfileParser();
		String result = profileManager.addParameters(source, xmlElement, list);		
		
		//Pronadi element koji je dodan
		list.remove();
		
		xmlElement = xmlElement1;
		xmlElement1 = new XmlElement("terminal:model", model,null, null);		
		//Dodaj u listu
		list.add(xmlElement1);
		
		//Atributi u listi
		ArrayList listOfAttributes1 = new ArrayList();
		ArrayList listOfAttributesValues1 = new ArrayList();
		listOfAttributes1.add("val");
		listOfAttributesValues1.add(displWidth);
		
		// Display, processor speed, memory and colour depth go in a val attribute, as in
		// addSubscription. Model, processor type, sound, OS, browser and software go in as text.
		// Example: displWidth "176" gives terminal:displ-width with val="176" and empty text.
		xmlElement1 = new XmlElement("terminal:displ-width", "",listOfAttributes1, listOfAttributesValues1);
		list.add(xmlElement1);
		
		listOfAttributesValues1 = new ArrayList();
		listOfAttributesValues1.add(displHeight);
		
		xmlElement1 = new XmlElement("terminal:displ-height", "",listOfAttributes1, listOfAttributesValues1);
		list.add(xmlElement1);
		
		// Text-valued leaf, so it needs no new values list. The next attribute-valued child builds
		// its own.
		xmlElement1 = new XmlElement("terminal:proc-type", procType,null, null);
		list.add(xmlElement1);
		
		listOfAttributesValues1 = new ArrayList();
		listOfAttributesValues1.add(procMips);
		xmlElement1 = new XmlElement("terminal:proc-mips", "",listOfAttributes1, listOfAttributesValues1);
		list.add(xmlElement1);
		
		listOfAttributesValues1 = new ArrayList();
		listOfAttributesValues1.add(memory);
		xmlElement1 = new XmlElement("terminal:memory", "",listOfAttributes1, listOfAttributesValues1);
		list.add(xmlElement1);
		
		listOfAttributesValues1 = new ArrayList();
		listOfAttributesValues1.add(colorDepth);
		xmlElement1 = new XmlElement("terminal:color-depth", "",listOfAttributes1, listOfAttributesValues1);
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("terminal:sound-option", soundOption,null, null);
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("terminal:OSname", OSname,null, null);
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("terminal:OSvendor", OSvendor,null, null);
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("terminal:OSversion", OSversion,null, null);
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("terminal:browser", browser,null, null);
		list.add(xmlElement1);
		
		xmlElement1 = new XmlElement("terminal:supported-software", supportedSoftware,null, null);
		list.add(xmlElement1);
		
		// All fourteen terminal children are added in one call, in the order of the list.
		result = profileManager.addParameters(result, xmlElement, list);	
		return result;
	}	
	
	/**
	 * Dodaje component s alt elementom i referencom na user preferences
	 * @param source
	 * @param altValue
	 * @param userPrefs
	 * @param capability
	 * @return
	 */
	public String addComponent(String source, String altValue, String userPrefs, String capability)
	{
		ArrayList listOfAttributes = new ArrayList();
		ArrayList listOfAttributesValues = new ArrayList();
		
		//Dodavanje xml elemenata
		listOfAttributes.add("name");
		listOfAttributesValues.add(capability);
		
		// Builds a three-level chain in three passes, each pass using the previous pass's new
		// element as its selector. The chain is cfg, then component named by capability, then alt,
		// then user_prefs:description.
		XmlElement xmlElement = new XmlElement("cfg", "", null, null);
		XmlElement xmlElement1 = new XmlElement("component", "",listOfAttributes, listOfAttributesValues);	
		
		LinkedList list = new LinkedList();
		list.add(xmlElement1);
		
		ProfileParser profileManager = new ProfileParser();
		String result = profileManager.addParameters(source, xmlElement, list);		
		//Pronadi element koji je dodan
		list.remove();
		
		// The component just added becomes the selector for the alt element.
		xmlElement = xmlElement1;
		//Atributi u listi
		ArrayList listOfAttributesValues1 = new ArrayList();
		// alt reuses listOfAttributes, which still holds "name", so alt gets name = altValue.
		listOfAttributesValues1.add(altValue);		
		//Dodavanje xml elemenata
		xmlElement1 = new XmlElement("alt", "",listOfAttributes, listOfAttributesValues1);	
		//Dodaj u listu
		list.add(xmlElement1);
		// Second pass adds alt under the component in the string from the first pass.
		result = profileManager.addParameters(result, xmlElement, list);
		//Pronadi element koji je dodan
		list.remove();
		
		// After list.remove() empties the list, alt becomes the selector for the innermost
		// element.
		xmlElement = xmlElement1;		
		//Atributi u listi		
		listOfAttributesValues1 = new ArrayList();
		listOfAttributesValues1.add(userPrefs);		
		// A new name list is needed here: the innermost element carries ref rather than name,
		// pointing at a user preferences entry by the userPrefs value. Example: userPrefs "p1"
		// gives a user_prefs:description element with ref="p1".
		listOfAttributes = new ArrayList();
		listOfAttributes.add("ref");	
		//Dodavanje xml elemenata
		xmlElement1 = new XmlElement("user_prefs:description", "",listOfAttributes, listOfAttributesValues1);	
		//Dodaj u listu
		list.add(xmlElement1);		
		
		// Third pass places the reference under alt, and its result is the method's result.
		result = profileManager.addParameters(result, xmlElement, list);	
		return result;
	}
}
