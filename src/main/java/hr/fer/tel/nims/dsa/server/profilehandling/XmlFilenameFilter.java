package hr.fer.tel.nims.dsa.server.profilehandling;

import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;

/**
 * Used for filtering XML files
 */
public class XmlFilenameFilter implements FilenameFilter {
		
	public boolean accept(File dir, String name){
		
		String extension = null;
		// the last dot-separated token of the filename is taken as its extension
		StringTokenizer tok = new StringTokenizer(name, ".");
		while (tok.hasMoreTokens()) extension = tok.nextToken();
		
        // Only the text after the last dot counts, compared ignoring case: "a.b.XML" passes. A
        // name with no dot is its own extension, so "xml" passes. A name made only of dots has no
        // token and is rejected.
        if (extension == null) return false;
        else if (extension.equalsIgnoreCase("xml")) return true;
        else return false;
    }
	
}
