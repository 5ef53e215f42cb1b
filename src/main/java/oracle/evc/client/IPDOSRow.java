package oracle.evc.client;

import java.util.Map;

/**
 * One row of an IPDOSTable: its number and its values keyed by field name.
 */
public class IPDOSRow {
	private final int m_row;
	private final Map<String, Object> m_values;

	public IPDOSRow(int row, Map<String, Object> values) {
		this.m_row = row;
		this.m_values = values;
	}

	public int getRow() {
		return this.m_row;
	}

	public Map<String, Object> getValues() {
		return this.m_values;
	}
}
