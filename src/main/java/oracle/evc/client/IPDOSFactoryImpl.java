package oracle.evc.client;

import java.util.logging.Logger;

/**
 * This class creates IPDOSConnection objects.
 *
 */
public class IPDOSFactoryImpl implements IPDOSFactory {
	/**
	 * Each getConnection call builds and connects a new connection with this logger. Nothing is
	 * pooled or reused.
	 */
	Logger m_logger = null;


	public IPDOSFactoryImpl(Logger logger) {
		m_logger = logger;
		}


	/**
	 * This is the method will return the connection Object with default timeout value
	 * 
	 * @return IPDOSConnection
	 * 			IPDOSConnection object.
	 * @throws IPDOSParseException 
	 * @throws IPDOSException
	 * 			exception that will be thrown when the connection is
	 * 			not successfully established.
	 */
	public  IPDOSConnection getConnection() throws IPDOSException, IPDOSParseException {
		// No timeout: a connect timeout reaches the caller as IPDOSException.
		return new IPDOSConnectionImpl(this.m_logger);				
	}
	
	
	/**
	 * This is the method will return the connection Object
	 *@param timeout
	 *			connection timeout as an integer value.
	 * @throws IPDOSTimeoutException 
	 * @throws IPDOSParseException 
	 * @throws IPDOSException
	 * 			exception that will be thrown when the connection is
	 * 			not successfully established.
	 */
	public IPDOSConnection getConnection(int timeout) throws IPDOSException, IPDOSParseException, IPDOSTimeoutException {
		// With a timeout, a connect timeout propagates as IPDOSTimeoutException.
		return new IPDOSConnectionImpl(this.m_logger, timeout);				
	}


}
