package yes.api.client;

/**
 * A SOAP call that failed: no answer, or a fault from the server.
 */
public class SOAPClientException extends Exception {

	public SOAPClientException(String message, Throwable cause) {
		// The cause is null when the server returned a fault.
		super(message, cause);
	}
}
