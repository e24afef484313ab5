package hr.fer.tel.nims.dsa.client.sipAgent;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * SdpFileReader class will be in charge of reading SDP file.
 * 
 */
public class SdpFileReader implements Closeable {


    /**
     * Stream reader for given SDP file.
     */
    private FileReader fileReader;
    
    /**
     * Buffered stream reader in order to have an access for methods that 
     * aren't available through FileReader class. 
     */
    private BufferedReader bufferedReader;
    
    /** SDP parameter separator string. */
    public static final String SDP_PARAMETER_SEPARATOR = "\n";
    
    /** SDP Message Length. */
    public static final int SDP_MESSAGE_MAX_LENGTH = 1024;
    
    /**
     * Constructor for SdpFile class that takes SDP file path as an argument.
     * 
     * @param filePath
     *            String that represents a path to the SDP file
     * @throws IOException 
     * @throws FileNotFoundException 
     */
    public SdpFileReader(String filePath) throws FileNotFoundException, IOException {
        super();

        fileReader = new FileReader(filePath);
        // The mark set next lets reset() go back only while at most SDP_MESSAGE_MAX_LENGTH (1024)
        // characters have been read. Reading more and calling getFileText again makes reset throw
        // IOException.
        bufferedReader = new BufferedReader(fileReader);
        
        // mark the start of the file so it can be read again
        bufferedReader.mark(SDP_MESSAGE_MAX_LENGTH);
    }

    /**
     * Constructor for SdpFile class that takes SDP file as an argument.
     * 
     * @param file
     *            SDP file that will be read.
     * @throws IOException 
     * @throws FileNotFoundException 
     */
    public SdpFileReader(File file) throws FileNotFoundException, IOException {
        super();
        
        fileReader = new FileReader(file);
        bufferedReader = new BufferedReader(fileReader);
        
        // mark the start of the file so it can be read again
        bufferedReader.mark(SDP_MESSAGE_MAX_LENGTH);
    }

    /**
     * Gets text from the SDP file.
     * 
     * @return text from the SDP file
     * @throws IOException 
     */
    public String getFileText() throws IOException {
        // readLine strips "\n", "\r" and "\r\n", and every line gets "\n" appended, including the
        // last. E.g. "v=0\r\ns=x" becomes "v=0\ns=x\n".
        StringBuffer fileText = new StringBuffer("");
        String separator = SDP_PARAMETER_SEPARATOR;
        
        // first move the reader to the first character in the file
        bufferedReader.reset();

        // read the file while full message isn't read
        String nextLine = bufferedReader.readLine();
        while (nextLine != null) {
            // append line to the text
            fileText.append(nextLine);
            // add a separator at the end of each line
            fileText.append(separator);
            
            // read next line from file
            nextLine = bufferedReader.readLine();
        }

        // An empty file yields "". The reader is left at end of file until the next reset.
        return fileText.toString();
    }

    /**
     * Closes the SDP file. getFileText can't be called after this.
     * 
     * @throws IOException 
     */
    public void close() throws IOException {
        bufferedReader.close();
    }

    /**
     * Checks if given file is an SDP file or not.
     * 
     * @return true if given file is an SDP file, false otherwise 
     * @throws IOException 
     */
    public boolean isSDPFile() throws IOException {
        
        // TODO needs implemented functionality
        
        return true;
    }
}
