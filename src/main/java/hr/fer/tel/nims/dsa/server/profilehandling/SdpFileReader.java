package hr.fer.tel.nims.dsa.server.profilehandling;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Returns a file's text line by line, with every line ending in "\n", including the last.
 */
public class SdpFileReader implements Closeable {

	// The separator appended after each line read from the file
	public static final String SDP_PARAMETER_SEPARATOR = "\n";
	
	// Read-ahead limit of the mark set in the constructors; getFileText() resets the reader to that mark
	public static final int SDP_MESSAGE_MAX_LENGTH = 1024;
	
	// A file object to obtain a stream of input data
	private FileReader fileReader; 
	
	// An auxiliary object needed because of the readLine() operation
	private BufferedReader bufferedReader;
	
	
	// Konstruktori
	public SdpFileReader(String filePath) throws FileNotFoundException, IOException {
		
		fileReader = new FileReader(filePath);
		bufferedReader = new BufferedReader(fileReader);
		
		// The mark lets getFileText be called more than once. After more than 1024 characters have
		// been read past it, reset() may fail with IOException.
		bufferedReader.mark(SDP_MESSAGE_MAX_LENGTH);
		
	}
	
	
	public SdpFileReader(File file) throws FileNotFoundException, IOException {
		
		fileReader = new FileReader(file);
		bufferedReader = new BufferedReader(fileReader);
		
		bufferedReader.mark(SDP_MESSAGE_MAX_LENGTH);
		
	}
	
	
	// Operations on SdpFileReader objects
	public String getFileText() throws IOException{
		
		StringBuffer fileText = new StringBuffer("");
		
		// On the first call nothing has been read yet, so this reset does not move the reader.
		bufferedReader.reset();
		
		String line = bufferedReader.readLine();
		
		while (line != null){
			
			fileText.append(line);
			fileText.append(SDP_PARAMETER_SEPARATOR);
			line = bufferedReader.readLine();
			
		}
		
		return fileText.toString();
		
	}
	
	
	/**
	 * Closes the file. getFileText can't be called after this.
	 */
	public void close() throws IOException {
		bufferedReader.close();
	}
	
	
	/**
	 * Always true; the file content is not inspected.
	 */
	public boolean isSDPFile() throws IOException {
		
		return true;
		
	}	
	
	
}
