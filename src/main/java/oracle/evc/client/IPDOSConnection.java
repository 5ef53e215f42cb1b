package oracle.evc.client;

/**
 * This class will contain the connection details like connect, disconnect and 
 * get Metrics. 
 *
 */
public interface IPDOSConnection {
	
	/**
	 * A constant which stores the Minimum Major Protocol Version.
	 */
	public static final int MIN_MAJOR_PROTOCOL_VERSION = 2;
	
	/**
	 * A constant which stores the Minimum Minor Protocol Version.
	 */
	public static final int MIN_MINOR_PROTOCOL_VERSION = 0;
	
	/**
	 * A constant which stores the MAXIMUM Major Protocol Version.
	 */
	public static final int MAX_MAJOR_PROTOCOL_VERSION = 2;
	
	/**
	 * A constant which stores the MAXIMUM Minor Protocol Version.
	 */
	public static final int MAX_MINOR_PROTOCOL_VERSION = 0;
	
	/**
	 * This interface method is responsible for sending metrics requests to the
	 * IPD/OS server over the current connection to obtain them.
	 * 
	 * @return IPDOSView 
	 *			When called to process the data from a raw packet it contains the collected data.
	 * @throws IPDOSParseException
	 * 		  when the received packet is not in correct format this exception will be thrown.
	 * @throws IPDOSException
	 * 		   when the connection is not successfully established.
	 */
	public IPDOSView getSample() throws IPDOSException, IPDOSParseException;
	
	/**
	 * This interface method is responsible for sending metrics requests to the
	 * IPD/OS server over the current connection to obtain them.
	 * 
	 * @return IPDOSView 
	 *			When called to process the data from a raw packet it contains the collected data.
	 * @throws IPDOSParseException
	 * 		  when the received packet is not in correct format this exception will be thrown.
	 * @throws IPDOSException
	 * 		   when the connection is not successfully established.
	 * @throws IPDOSTimeoutException
	 * 			 when the time is elapsed this exception will be thrown.
	 */

	public IPDOSView getSampleTimeout() throws IPDOSException, IPDOSParseException, IPDOSTimeoutException;				
	
	
	/**
	 * This interface method will disconnect the connection which is established already.
	 */
	public void disconnect();

}
