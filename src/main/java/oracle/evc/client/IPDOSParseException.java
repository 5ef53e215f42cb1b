package oracle.evc.client;

/**
 * Thrown when a line received from the IPD/OS server is not in the expected format.
 */
public class IPDOSParseException extends Exception {

	public IPDOSParseException(String message) {
		super(message);
	}
}
