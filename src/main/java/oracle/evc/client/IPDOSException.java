package oracle.evc.client;

/**
 * Thrown when the connection to the IPD/OS server fails or the server reports an error.
 */
public class IPDOSException extends Exception {

	public IPDOSException(String message) {
		super(message);
	}
}
