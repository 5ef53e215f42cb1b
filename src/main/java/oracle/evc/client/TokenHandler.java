package oracle.evc.client;

import java.util.Date;
import java.util.List;

/**
 * Receives the lines of the IPD/OS server, one callback a line, from IPDOSParser.
 */
public interface TokenHandler {

	/** "G": the server's answer to sign on. */
	public void handleGo(String clusterName, String majorVer, String minorVer, String build, Date clusterTime);

	/** "V kind id name": a view begins. */
	public void handleBeginView(int kind, int id, String name);

	/** "V .": the view ends. */
	public void handleEndView() throws IPDOSParseException;

	/** "B": a block of row updates begins. */
	public void handleBeginBlock() throws IPDOSParseException;

	/** "B .": the block ends. */
	public void handleEndBlock() throws IPDOSParseException;

	/** "H header": the header of the table defined next. */
	public void handleHeader(String header);

	/** "F fid heading...": defines table fid, a heading is NAME:format. */
	public void handleFormatID(int fid, List<String> headings) throws IPDOSParseException;

	/** "A value...": a row added to the current table. */
	public void handleRowAdd(List<String> columnData) throws IPDOSParseException;

	/** "A .": no more rows for the current table. */
	public void handleRowEnd();

	/** "U fid row value...": a row of table fid updated. */
	public void handleRowUpdate(int fid, int row, List<String> columnData) throws IPDOSParseException;

	/** "U fid .": no more updates for table fid. */
	public void handleUpdateEnd(int fid) throws IPDOSParseException;

	/** "T fid size": table fid keeps its first size rows. */
	public void handleRowTruncate(int fid, int size);

	/** "O fid column +|-": table fid is sorted by column. */
	public void handleSort(int fid, int column, boolean ascending);

	/** "N + node": the node is up. */
	public void handleNodeUp(String node);

	/** "N - node": the node is down. */
	public void handleNodeDown(String node);

	/** "N x node": the node is removed. */
	public void handleNodeRemoved(String node);

	/** "M name value": a macro is defined. */
	public void handleDefineMacro(String name, String value);

	/** "! text": an alert. */
	public void handleAlert(String msg);

	/** "E severity category name errno text": the server reports an error. */
	public void handleError(int severity, int category, String name, int errno, String txt) throws IPDOSException;
}
