/*
 * Checked throwable that SignalingAgent raises for configuration, SIP setup and messaging
 * failures, carrying a message, a cause, or both.
 */
package hr.fer.tel.nims.dsa.client;

/**
 * Extends Throwable directly rather than Exception, so a catch of Exception will not catch it.
 */
public class SignalingAgentException extends Throwable {

	private static final long serialVersionUID = 1L;

	public SignalingAgentException() {
        super();
    }
	
	public SignalingAgentException(String message) {
        super(message);
    }
	
	public SignalingAgentException(String message, Throwable cause) {
        super(message, cause);
    }
	
	public SignalingAgentException(Throwable cause) {
        super(cause);
    }
	
}
