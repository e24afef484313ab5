package hr.fer.tel.nims.dsa.client.clientprofilehandler;

import java.util.LinkedList;

/**
 * Every operation takes the profile as a string and returns a new string; callers must keep the
 * returned value.
 */
public interface ProfileInterface
{
	/**
	 * Vraca vrijednost parametra
	 * @param profileString
	 * @param selectedXmlElement
	 * @return
	 */
	public String getParameter(String profileString, XmlElement selectedXmlElement);
	
	/**
	 * Dodaje novi element s pripadajucim atributima
	 * @param profileString
	 * @param selectedXmlElement	
	 * @param list
	 * @return
	 */
	public String addParameters(String profileString, XmlElement selectedXmlElement, LinkedList list);
	
	/**
	 * Uredjuje vrijednost parametra
	 * @param profileString
	 * @param selectedXmlElement
	 * @param newXmlElement
	 * @return
	 */
	public String editParameters(String profileString, XmlElement selectedXmlElement, XmlElement newXmlElement);
}
