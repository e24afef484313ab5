/*
 * Checked exception holding a message and a title in package-visible fields; neither is passed to
 * Exception, so getMessage() returns null.
 */
package hr.fer.tel.nims.dsa.client.sipAgent;

public class SIPUserAgentException extends Exception {
    private static final long serialVersionUID = 1L;

    String errorTitle;
    String errorMessage;

    public SIPUserAgentException(String errorMessage, String errorTitle) {
        this.errorMessage = errorMessage;
        this.errorTitle = errorTitle;
    }
}
