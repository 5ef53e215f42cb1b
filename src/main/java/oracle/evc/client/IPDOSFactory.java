package oracle.evc.client;

/**
 * Creates connections to the IPD/OS server.
 */
public interface IPDOSFactory {

	/**
	 * Returns a new connection that waits without limit.
	 * @throws IPDOSException when the connection is not successfully established.
	 * @throws IPDOSParseException when the server's answer is not in the expected format.
	 */
	public IPDOSConnection getConnection() throws IPDOSException, IPDOSParseException;

	/**
	 * Returns a new connection whose connect and reads wait at most timeout seconds.
	 * @throws IPDOSException when the connection is not successfully established.
	 * @throws IPDOSParseException when the server's answer is not in the expected format.
	 * @throws IPDOSTimeoutException when connecting takes longer than the timeout.
	 */
	public IPDOSConnection getConnection(int timeout) throws IPDOSException, IPDOSParseException, IPDOSTimeoutException;
}
