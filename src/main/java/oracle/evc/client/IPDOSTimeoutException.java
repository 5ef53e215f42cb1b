package oracle.evc.client;

/**
 * Thrown when connecting to, or reading from, the IPD/OS server takes longer than the timeout.
 */
public class IPDOSTimeoutException extends Exception {

	public IPDOSTimeoutException(String message) {
		super(message);
	}
}
