package oracle.evc.client;

import java.util.List;

/**
 * One table of an IPDOSView: the fid and header it was defined with, the format and name of each
 * field, and the rows of the current sample.
 */
public class IPDOSTable {
	private final int m_fid;
	private final String m_header;
	private final List<String> m_formats;
	private final List<String> m_fieldNames;
	private final List<IPDOSRow> m_rows;

	public IPDOSTable(int fid, String header, List<String> formats, List<String> fieldNames, List<IPDOSRow> rows) {
		this.m_fid = fid;
		this.m_header = header;
		this.m_formats = formats;
		this.m_fieldNames = fieldNames;
		this.m_rows = rows;
	}

	public int getFid() {
		return this.m_fid;
	}

	public String getHeader() {
		return this.m_header;
	}

	public List<String> getFormats() {
		return this.m_formats;
	}

	public List<String> getFieldNames() {
		return this.m_fieldNames;
	}

	public List<IPDOSRow> getRows() {
		return this.m_rows;
	}
}
