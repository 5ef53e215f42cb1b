package oracle.evc.client;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.evc.io.lread;

/**
 * Connection that is also the parser's TokenHandler. Each line read is parsed, and the handle*
 * callbacks below fill the per-view and per-packet fields. getSampleTimeout then builds an
 * IPDOSView from them.
 */
public class IPDOSConnectionImpl implements IPDOSConnection, TokenHandler {
	/**
	 * Reader Object to read
	 */
	private final lread m_reader;
	private final IPDOSParser m_parser;

	
	/**
	 * State Variable to determine if connected or not
	 */
	boolean m_connected = false;

	/**
	 * Logger to log messages
	 */
	private final Logger m_logger;

	/**
	 * Variable to get the connection timeout
	 */
	private int m_timeout = 0;
	
	/**
	 * Major Minor version of the server we connect to
	 */
	private int m_ServerMajorVersion = 0;
	private int m_ServerMinorVersion = 0;
	
	private String m_clustername;
	private String m_build;
	private Date m_clusterTime;
	
	/**
	 * Store persistent error
	 */
	private IPDOSException m_error = null;
	
	/**
	 * Store persistent receive timeout error
	 */
	private IPDOSTimeoutException m_timeoutError = null;

	
	/**
	 * The first request sends "R" with the MemoryMetrics view id; every later request sends "P"
	 * instead.
	 */
	private boolean m_firstPacket = true;			// first packet flag
	
	/**
	 * Format specifiers are single characters taken from the end of each heading. processRowData
	 * converts a column by this character.
	 */
	Set<String> m_formatSpecs = new HashSet<String>() {{add("d"); add("o"); add("x"); add("X"); add("f"); add("g"); add("s"); add("A");}};
	// field-name:format
	private Map<String,List<String>> m_expectedFieldNames = new HashMap<String,List<String>>() {{
		// Keyed by table header. handleFormatID rejects a table whose field names lack any name
		// listed for its header.
		put ("PER-NODE DATA", new ArrayList<String>() {{
			add ("NODE_NAME"); 
			add("PHYSICAL_MEMORY"); 
			add("FREE_MEMORY"); 
			add("SWAP_TOTAL"); 
			add("SWAP_IN_USE"); 
			add("DATA_QUALITY_FLAG"); 
			add("COLLECTION_TIMESTAMP");
		}}); 
	}};

	
	// per-view
	private IPDOSView.ViewKind m_kind;
	/**
	 * Per-view fields are not reset by clearTemporaryPacketState, so a "U" line in a later packet
	 * can update a fid defined by an earlier one.
	 */
	private int m_vid = -1;
	private String m_viewName;
	private Set<String> m_nodes = new HashSet<String>();
	private Map<Integer, List<String>> m_formats = new HashMap<Integer, List<String>>();
	/**
	 * The "F" handler binds this header to the fid that follows.
	 */
	private String m_header;		// header for current table (saved until fid found)
	private Map<Integer, String> m_headers = new HashMap<Integer, String>();
	private Map<Integer, List<String>> m_fieldNames = new HashMap<Integer, List<String>>();
	

	
	// per-packet
	private boolean m_endBlockExpected;
	private boolean m_endViewExpected;
	private int m_currentFid;
	private int m_currentRow;
	private Set<IPDOSTable> m_tables;
	private Map<Integer, List<IPDOSRow>> m_rows;

	

	/**
	 * Creates the connection and connects to the server.
	 * @param logger : logger to log messages
	 * @throws IPDOSException 
	 * @throws IPDOSParseException 
	 */
	public IPDOSConnectionImpl(Logger logger) throws IPDOSException, IPDOSParseException {
		// Without a timeout, a connect timeout reaches the caller as a plain IPDOSException.
		this(null, logger);
	}

	/**
	 * Creates the connection and connects to the server.
	 * @param logger : logger to log messages
	 * @param timeout : connection timeout
	 * @throws IPDOSTimeoutException 
	 * @throws IPDOSException 
	 * @throws IPDOSParseException 
	 */
	public IPDOSConnectionImpl(Logger logger, int timeout) throws IPDOSException, IPDOSParseException, IPDOSTimeoutException {
		this(null, logger, timeout);
	}

	

	/**
	 * Creates the connection and connects to the server.
	 * @param reader : reader to use, a new one is created when null
	 * @param logger : logger to log messages
	 * @param timeout : connection timeout
	 * @throws IPDOSTimeoutException 
	 * @throws IPDOSException 
	 * @throws IPDOSParseException 
	 */
	IPDOSConnectionImpl(lread reader, Logger logger, int timeout) throws IPDOSException, IPDOSParseException, IPDOSTimeoutException {
		// create an instance of the lread class if none was given
		// and connect to the Native Connection
		m_parser = new IPDOSParser(logger);
		if (reader == null) {
			reader = new lread();
		}
		this.m_reader = reader;
		m_logger = logger;
		this.m_timeout = timeout;		
		// m_connected is still false here, so connect() always runs; connect() throws if it is
		// already true.
		if (!this.m_connected) {
			this.m_connected = connect();
		}
		
	}

	
	/**
	 * Creates the connection and connects to the server without a timeout.
	 * @param reader : reader to use, a new one is created when null
	 * @param logger : logger to log messages
	 * @throws IPDOSException 
	 * @throws IPDOSParseException 
	 */
	IPDOSConnectionImpl(lread reader, Logger logger) throws IPDOSException, IPDOSParseException {
		// create an instance of the lread class if none was given
		// and connect to the Native Connection
		try {
			m_parser = new IPDOSParser(logger);
			if (reader == null) {
				reader = new lread();
			}
			this.m_reader = reader;
			m_logger = logger;
			m_timeout = 0;		
			if (!m_connected) {
				m_connected = connect();
			}
		} catch (IPDOSTimeoutException e) {
			// Turns the timeout into IPDOSException, so callers of this constructor handle only
			// that type.
			throw new IPDOSException("Connection timeout");
		}
		
	}
	
	
	/**
	 * This method will get a sample of the metrics view.
	 * 
	 */
	public IPDOSView getSample() throws IPDOSException, IPDOSParseException {
		// Stores the converted timeout in m_error, so every later call rethrows this same
		// exception.
		try {
			return getSampleTimeout();
		} catch (IPDOSTimeoutException e) {
			m_error = new IPDOSException("Read Timeout");
			throw m_error;
		}
		
	}
	
	
	/**
	 * This method will get the view kind as specified.
	 * 
	 */
	public IPDOSView getSampleTimeout() throws IPDOSException, IPDOSParseException, IPDOSTimeoutException {
		// Make sure connected
		if ( !this.m_connected || this.m_error != null || this.m_timeoutError != null) {
			// Errors are sticky: once m_error or m_timeoutError is set, every later call rethrows
			// it and nothing is sent. Recovery needs a new connection.
			if (this.m_error != null) {
				throw m_error;
			}
			if (this.m_timeoutError != null) {
				throw this.m_timeoutError;
			}
			this.m_error  = new IPDOSException("Not connected");
			throw m_error;
		}
		String readline = null;
		// Resets the per-packet state and the end-block flag before each request.
		this.clearTemporaryPacketState();

		if (!this.m_firstPacket) {
			m_logger.log(Level.FINEST, "Sending P");
			if (!this.m_reader.send("P")) {
				this.m_error = new IPDOSException("send P failed: " + this.m_reader.getErrorText());
				throw m_error;
			}
			
			
		} else { // first packet, do not send P, set flag to false
			m_logger.log(Level.FINEST, "Sending R");
			if (!this.m_reader.send("R " + IPDOSView.ViewKind.MemoryMetrics.getId())) {
				this.m_error = new IPDOSException("send R failed: " + this.m_reader.getErrorText());
				throw m_error;
				}
			this.m_firstPacket = false;
		}

		// start the processing packets

		for (;;)
		{
			readline = this.m_reader.readLine();
			if (readline == null) {
				// The reader returns null with crfmJNIret_TIMEOUT on a read timeout, kept apart from
				// other failures. Any other null is treated as a lost connection.
				if (this.m_reader.getErrorCode() == lread.crfmJNIret_TIMEOUT) {
				// read timeout
					this.m_timeoutError = new IPDOSTimeoutException("Receive time out");
					throw m_timeoutError;
				}
				this.m_error = new IPDOSException("Not connected");
				throw m_error;
			}

			// Parsing comes first so the handlers process the terminating line and set
			// m_endBlockExpected before it is tested.
			this.m_parser.parse (readline, this);
			// Inside a "B" block only "B ." ends the packet; otherwise "V ." does. Exact string
			// match, so a trailing space does not end the loop.
			if ((this.m_endBlockExpected && (readline.equals("B ."))) 
					|| (!this.m_endBlockExpected && (readline.equals("V .")))) {
					break;
			}
				
		}
		// handleEndBlock leaves the flag set so the check above can see it; it is cleared here
		// instead.
		this.m_endBlockExpected = false;
		// convert each fid to a table of the view and return that view
		for (Integer i: m_headers.keySet()) {
			IPDOSTable table = new IPDOSTable(i, m_headers.get(i), m_formats.get(i), m_fieldNames.get(i), m_rows.get(i));
			this.m_tables.add(table);
		}

		return new IPDOSView( this.m_vid,  this.m_kind,  this.m_viewName,  this.m_tables,  this.m_nodes);
	}
	

	/**
	 * This method connects to the server and checks the protocol version.
	 * @throws IPDOSTimeoutException 
	 * @throws IPDOSException 
	 * @throws IPDOSParseException 
	 */
	private boolean connect() throws IPDOSException, IPDOSParseException, IPDOSTimeoutException {		
		// Connecting twice on one instance is refused.
		if ((this.m_reader == null) || (this.m_connected)) {
			disconnect();
			throw new IPDOSException("CRS-0000 connect failed.");
		}
		this.m_connected = this.m_reader.connect("", this.m_timeout);
		// The error code is checked before the result, so a timeout gets its own exception type.
		if (this.m_reader.getErrorCode() == lread.crfmJNIret_TIMEOUT) {
			// connect timeout
			throw new IPDOSTimeoutException("Connection Timed out");
		} 
		if (this.m_reader.getErrorCode() == lread.crfmJNIret_NCONN) {
			throw new IPDOSException("Not connected");
		}
		if (!this.m_connected) {
			throw new IPDOSException ("Connect failed");
		}


		if (!this.m_reader.send("S" + " " + "WLM" + " " + "30103" + " " +
				"clientnode" + " " + "5000" + " " + MAX_MAJOR_PROTOCOL_VERSION + " " +
				MIN_MINOR_PROTOCOL_VERSION + " "+ MAX_MAJOR_PROTOCOL_VERSION + 
				" " + MIN_MINOR_PROTOCOL_VERSION)) {
			disconnect();
			m_error = new IPDOSException("Send S failed");
			throw m_error;		
		}

		m_logger.log(Level.FINEST, "Connected to node: " + this.m_reader.getNodeName());

		
		// Reads exactly one reply line. The "G" handler sets the server version; if the reply is
		// not "G", the version stays 0.0 and fails the check below.
		try {
			this.m_parser.parse (this.m_reader.readLine(), this);		// G response set in handler
		} catch (IPDOSException | IPDOSParseException | RuntimeException e) {
			disconnect();
			throw e;
		}
		
		// Only 2.0 is accepted at present; for example, a server reporting 2.1 or 1.0 is
		// disconnected.
		if ((this.m_ServerMajorVersion >= MIN_MAJOR_PROTOCOL_VERSION) && 
				(this.m_ServerMajorVersion <= MAX_MAJOR_PROTOCOL_VERSION) && 
				(this.m_ServerMinorVersion >= MIN_MINOR_PROTOCOL_VERSION) &&
				(this.m_ServerMinorVersion <= MAX_MINOR_PROTOCOL_VERSION)) {
			m_logger.log(Level.FINEST, "Protocol version check ok. Server version " + this.m_ServerMajorVersion + 
					"." + this.m_ServerMinorVersion);

			m_logger.log(Level.FINEST, "Sending G ? command");

			// "G ?" is sent only after the version check passes.
			if (!this.m_reader.send("G ?")) {
				disconnect();
				m_error = new IPDOSException("Send G failed");
				throw m_error;
			}
		} else {
			m_logger.log(Level.FINEST, "Protocol version check failed. Server version " + this.m_ServerMajorVersion + 
					"." + this.m_ServerMinorVersion + ". Acceptable version" + " range is " + MIN_MAJOR_PROTOCOL_VERSION + 
					"." + MIN_MINOR_PROTOCOL_VERSION + " to " + MAX_MAJOR_PROTOCOL_VERSION + "." +
					MAX_MINOR_PROTOCOL_VERSION);
			this.disconnect();
			throw new IPDOSException("Protocol version not supported");
		}
		
		return true;
			
		}


	/**
	 * This method is used to close the connection. <br>
	 * 
	 */
	public  void disconnect() {
		
		if(this.m_reader != null) {
			this.m_reader.disconnect();
			// The constructors always set a reader, so this always clears m_connected.
			this.m_connected = false;	
		}
	}
	
	/**
	 * Garbage collection method will disconnect the underlying connection.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try {
			disconnect();
		} finally {
			super.finalize();
		}
	}
	
	/**
	 * Clears only per-packet state; fids, formats, headers and nodes persist across packets.
	 */
	private void clearTemporaryPacketState() {
		this.m_currentFid = -1;
		this.m_currentRow = -1;
		this.m_tables = new HashSet<IPDOSTable>();
		this.m_rows = new HashMap<Integer, List<IPDOSRow>>();
		this.m_endBlockExpected = false;
		this.m_endViewExpected = false;
	}

	
	/**
	 * Converts one row for m_currentFid and appends it under m_currentRow. The column count must
	 * equal the format count. A value that does not parse as a number in its column's base makes
	 * valueOf throw NumberFormatException, which is unchecked and not an IPDOSParseException.
	 */
	private void processRowData(List<String> columnData) throws IPDOSParseException {
		List<String> expectedFormats = this.m_formats.get(m_currentFid);
		List<String> expectedFields = this.m_fieldNames.get(m_currentFid);
		if (expectedFormats.size() != columnData.size()) {
			throw new IPDOSParseException("Incorrect number of column for format");
		}
		Map<String, Object> underlyingMap = new HashMap<String, Object>();
		int c=0;
		for (String string : columnData) {
			char format = expectedFormats.get(c).charAt(0);
			switch (format) {
            case 'd':
            case 'o':
            case 'x':
            case 'X':
            	underlyingMap.put(expectedFields.get(c), Integer.valueOf(string, format == 'd' ? 10 : format == 'o' ? 8 : 16));
            	break;
            case 'f':
            case 'g':
            	underlyingMap.put(expectedFields.get(c), Double.valueOf(string));
            	break;
            case 's':
            	underlyingMap.put(expectedFields.get(c), string);
            	break;
            // 'A' columns are left out of the row map.
            case 'A':
            	// not yet supported
            	break;
            }
			c++;
			}
		if (this.m_rows.get(this.m_currentFid) == null) {
			this.m_rows.put(this.m_currentFid, new ArrayList<IPDOSRow>());
		}
		this.m_rows.get(this.m_currentFid).add(new IPDOSRow(this.m_currentRow, underlyingMap));
	}
	

	@Override
	public void handleAlert(String msg) {
		m_logger.log(Level.FINEST, "handleAlert : " + msg);
		// ignore this for now

	}


	@Override
	public void handleBeginBlock() throws IPDOSParseException {
		m_logger.log(Level.FINEST, "Begin Raw Sample : ");
		// Blocks do not nest: a second "B" before "B ." is rejected.
		if (this.m_endBlockExpected) {
			throw new IPDOSParseException("B while waiting for B .");
		}
		this.m_endBlockExpected = true;
	}


	@Override
	public void handleEndBlock() throws IPDOSParseException {
		// end Raw Sample
		m_logger.log(Level.FINEST, "End Raw Sample : ");
		// The flag stays set so getSampleTimeout can recognise "B ." as the packet end.
		if (!this.m_endBlockExpected) {
			throw new IPDOSParseException("B end without B begin");
		}
	}


	@Override
	public void handleDefineMacro(String name, String value) {
		m_logger.log(Level.FINEST, "handleDefineMacro : name=" + name + ", value=" + value);
		// ignore this for now
	}


	@Override
	public void handleError(int severity, int category, String name,
			int errno, String txt) throws IPDOSException {
		// Any server error becomes the sticky m_error, ending use of this connection.
		this.m_error = new IPDOSException(name + "-" + errno + ":" + txt);
		throw m_error;
		}


	@Override
	public void handleFormatID(int fid, List<String> headings) throws IPDOSParseException {
		m_logger.log(Level.FINEST, "handleFormatID : fid=" + fid + ", headings=" + headings);
		// "F" is valid only between a view's begin and end.
		if (!this.m_endViewExpected) {
			throw new IPDOSParseException("F outside of V");
		}
		if (this.m_header != null) {
			m_headers.put(fid, this.m_header);
		}
		// The name is the text before the first ':', and the format is the last character. For
		// example, "FREE_MEMORY:d" gives the name FREE_MEMORY and the format "d".
		for (String heading : headings) {
			List<String> names = this.m_fieldNames.get(fid);
			List<String> formats = this.m_formats.get(fid);
			if (names == null) {
				this.m_fieldNames.put(fid, new ArrayList<String>());
				names = this.m_fieldNames.get(fid);
			}
			if (formats == null) {
				this.m_formats.put(fid, new ArrayList<String>());
				formats = this.m_formats.get(fid);
			}
			names.add(heading.substring(0, heading.indexOf(':')));
			String formatString = heading.substring(heading.length()-1);
			if (!this.m_formatSpecs.contains(formatString)) {
				throw new IPDOSParseException("Invalid format specifier");
			}
			formats.add(formatString);
		}
		// validate that the required fields are present; a header that is not listed requires none
		if (!this.m_fieldNames.get(fid).containsAll(this.m_expectedFieldNames.getOrDefault(this.m_headers.get(fid), new ArrayList<String>()))) {
			throw new IPDOSParseException("Required fields missing from table " + this.m_headers.get(fid));
		}
		
		// Following "A" rows go to this fid, numbered from 0.
		this.m_currentFid = fid;
		this.m_currentRow = 0;
		
	}


	@Override
	public void handleGo(String clusterName, String majorVer, String minorVer,
			String build, Date clusterTime) {
		m_logger.log(Level.FINEST, "handleGo : clusterName=" + clusterName + ", majorVer=" + majorVer + ", minorVer=" +
				minorVer + ", build=" + build + ", clusterTime=" + clusterTime);
		// A non-numeric version string makes Integer.valueOf throw NumberFormatException.
		this.m_ServerMajorVersion = Integer.valueOf(majorVer);
		this.m_ServerMinorVersion = Integer.valueOf(minorVer);
		this.m_clustername = clusterName;
		this.m_build = build;
		this.m_clusterTime = clusterTime;
	}


	@Override
	public void handleHeader(String header) {
		m_logger.log(Level.FINEST, "handleHeader : header=" + header);
		this.m_header = header;
		// this is supposed to be the header of the table coming next
	}


	@Override
	public void handleNodeUp(String node) {
		m_logger.log(Level.FINEST, "handleNodeUp : node=" + node);
		this.m_nodes.add (node);
	}


	@Override
	public void handleNodeDown(String node) {
		m_logger.log(Level.FINEST, "handleNodeDown : node=" + node);
		this.m_nodes.remove(node);
	}


	@Override
	public void handleNodeRemoved(String node) {
		m_logger.log(Level.FINEST, "handleNodeRemoved : node=" + node);
		this.m_nodes.remove(node);
		}


	@Override
	public void handleUpdateEnd(int fid) throws IPDOSParseException {
		m_logger.log(Level.FINEST, "handleUpdateEnd : fid=" + fid);
		// ignore this
	}

	@Override
	public void handleBeginView(int kind, int id, String name) {
		m_logger.log(Level.FINEST, "handleBeginView : kind=" + kind +
				", Id=" + id + ", name=" +name);
		for (IPDOSView.ViewKind viewKind : IPDOSView.ViewKind.values()) {
			if (viewKind.getId() ==  kind) {
				this.m_kind = viewKind;
				break;
			}
		}
		this.m_vid = id;
		this.m_viewName = name;
		// Allows "F" lines until the view ends.
		this.m_endViewExpected = true;
	}


	@Override
	public void handleEndView() throws IPDOSParseException {
		m_logger.log(Level.FINEST, "handleEndView :");
		if (!this.m_endViewExpected) {
			throw new IPDOSParseException("View end without view start");
			}
		this.m_endViewExpected = false;
	}


	@Override
	public void handleRowAdd(List<String> columnData) throws IPDOSParseException {
		m_logger.log(Level.FINEST, "handleRowAdd : columnData=" + columnData);
		processRowData(columnData);
		// Rows added with "A" are numbered 0, 1, 2… in arrival order within the current fid.
		this.m_currentRow++;
	}


	@Override
	public void handleRowUpdate(int fid, int row, List<String> columnData) throws IPDOSParseException {
		m_logger.log(Level.FINEST, "handleRowUpdate : fid=" + fid + ", row=" + row + ", columnData=" +
				columnData);
		// "U" must be inside a block and name a fid already defined by "F".
		if (!this.m_endBlockExpected) {
			throw new IPDOSParseException("U outside of B block");
		}
		if (this.m_formats.get(fid) == null) {
			throw new IPDOSParseException("Unknown fid" + fid);
		}
		this.m_currentFid = fid;
		// Redirects the current fid and row so processRowData stores the update under them.
		this.m_currentRow = row;
		processRowData(columnData);
	}


	@Override
	public void handleRowTruncate(int fid, int size) {
		m_logger.log(Level.FINEST, "handleRowTruncate : fid=" + fid + ", row=" + size);
		// ignore this for now
	}
	
	@Override
	public void handleRowEnd() {
		m_logger.log(Level.FINEST, "handleRowEnd :");
		// ignore this for now
	}


	@Override
	public void handleSort(int fid, int column, boolean ascending) {
		m_logger.log(Level.FINEST, "handleSort : fid=" + fid + ", column=" +
				column + ", ascending=" + ascending);
		// ignore this for now
		}

}
