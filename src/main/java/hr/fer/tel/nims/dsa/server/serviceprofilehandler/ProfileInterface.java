/*
 * Declares four operations that each take an XML source string and return text: adding, editing
 * and reading elements, which ProfileParser implements.
 */
package hr.fer.tel.nims.dsa.server.serviceprofilehandler;

import java.util.LinkedList;

public interface ProfileInterface {
		
	
	public String addParameters(String source,XmlElement existingTag,LinkedList insertingTags);
	
	public String editParameters(String source,XmlElement existingTag,XmlElement newTag);
	
	public String getParameter(String source,XmlElement existingTag);
	
	public String getParameterValue(String source,XmlElement existingTag);
	
}
