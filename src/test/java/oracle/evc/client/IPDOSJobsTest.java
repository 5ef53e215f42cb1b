/*
 * Exercises IPDOSFactoryImpl against a real server process, started per test from
 * stubs/MetricsServer.java on the port named in IPDOS_SERVER. The @After method destroys that
 * process. The tests cover connecting, the first sample's contents against this machine's
 * hostname, a later sample, refusal after disconnect, and failure when no server runs.
 */
package oracle.evc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs of a caller, through IPDOSFactoryImpl, the native stand-in and the stand-in server at
 * IPDOS_SERVER, which each test starts itself.
 */
public class IPDOSJobsTest {
	private final IPDOSFactoryImpl m_factory = new IPDOSFactoryImpl(Logger.getLogger("test"));
	private Process m_server;

	private void startServer() throws Exception {
		// IPDOS_SERVER must look like host:port; for "localhost:7000" the server gets "7000".
		String port = System.getenv("IPDOS_SERVER").split(":")[1];
		m_server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MetricsServer.java", port)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the server prints its first line, so the connection is only tried once it
		// listens; null means the process ended first.
		assertNotNull(new BufferedReader(new InputStreamReader(m_server.getInputStream())).readLine());
	}

	@After
	public void stopServer() throws Exception {
		if (m_server != null) {
			m_server.destroy();
			m_server.waitFor();
		}
	}

	/**
	 * Requires exactly one table, headed PER-NODE DATA, holding exactly one row.
	 */
	private static IPDOSRow onlyRow(IPDOSView view) {
		assertEquals(1, view.getTables().size());
		IPDOSTable table = view.getTables().iterator().next();
		assertEquals("PER-NODE DATA", table.getHeader());
		assertEquals(1, table.getRows().size());
		return table.getRows().get(0);
	}

	@Test
	public void connects() throws Exception {
		startServer();
		m_factory.getConnection(5).disconnect();
	}

	@Test
	public void firstSampleHoldsThisMachinesMemory() throws Exception {
		startServer();
		IPDOSConnection connection = m_factory.getConnection();
		IPDOSView view = connection.getSample();
		// The server reads its hostname from this same file, so the node set and NODE_NAME should
		// both contain it.
		String host = Files.readString(Path.of("/proc/sys/kernel/hostname")).trim();
		assertEquals(IPDOSView.ViewKind.MemoryMetrics, view.getKind());
		assertTrue(view.getNodes().contains(host));
		IPDOSRow row = onlyRow(view);
		assertEquals(host, row.getValues().get("NODE_NAME"));
		// A d-format column is expected to arrive as an Integer, not a String.
		assertTrue(row.getValues().get("PHYSICAL_MEMORY") instanceof Integer);
		connection.disconnect();
	}

	@Test
	public void laterSampleUpdatesTheRow() throws Exception {
		startServer();
		IPDOSConnection connection = m_factory.getConnection(5);
		connection.getSample();
		// The later sample must still hold a single row numbered 0, so its row is updated in place
		// and not added.
		IPDOSRow row = onlyRow(connection.getSampleTimeout());
		assertEquals(0, row.getRow());
		assertTrue(row.getValues().get("FREE_MEMORY") instanceof Integer);
		connection.disconnect();
	}

	@Test
	public void sampleAfterDisconnectIsRefused() throws Exception {
		startServer();
		IPDOSConnection connection = m_factory.getConnection();
		connection.disconnect();
		assertEquals("Not connected", assertThrows(IPDOSException.class, connection::getSample).getMessage());
	}

	@Test
	public void connectWithoutServerFails() {
		// With no server listening, connecting fails with the same "Not connected" message as a
		// sample after disconnect.
		assertEquals("Not connected", assertThrows(IPDOSException.class, () -> m_factory.getConnection()).getMessage());
	}
}
