package oracle.evc.client;

import java.util.Set;

/**
 * One sample of a view received from the IPD/OS server: its tables and the nodes that are up.
 */
public class IPDOSView {

	/**
	 * The kinds of view the server serves; the id is the one sent in "R" and "V" lines.
	 */
	public enum ViewKind {
		MemoryMetrics(1);

		private final int m_id;

		ViewKind(int id) {
			this.m_id = id;
		}

		public int getId() {
			return this.m_id;
		}
	}

	private final int m_id;
	private final ViewKind m_kind;
	private final String m_name;
	private final Set<IPDOSTable> m_tables;
	private final Set<String> m_nodes;

	public IPDOSView(int id, ViewKind kind, String name, Set<IPDOSTable> tables, Set<String> nodes) {
		this.m_id = id;
		this.m_kind = kind;
		this.m_name = name;
		this.m_tables = tables;
		this.m_nodes = nodes;
	}

	public int getId() {
		return this.m_id;
	}

	public ViewKind getKind() {
		return this.m_kind;
	}

	public String getName() {
		return this.m_name;
	}

	public Set<IPDOSTable> getTables() {
		return this.m_tables;
	}

	public Set<String> getNodes() {
		return this.m_nodes;
	}
}
