/*
 * Tests IPDOSConnectionImpl directly, without a network, through ScriptedReader: connect and send
 * always succeed, and readLine plays back a fixed queue of lines. Each test builds a connection
 * from a script whose first line is the sign-on answer. It then checks what getSample and
 * getSampleTimeout return or throw: version refusal, a sticky server error, timeout mapping,
 * out-of-order lines and per-format number conversion.
 */
package oracle.evc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.logging.Logger;

import org.junit.Test;

import oracle.evc.io.lread;

/**
 * The rules of IPDOSConnectionImpl, through a reader that plays back the server's lines.
 */
public class IPDOSConnectionTest {
	/**
	 * The version fields are 2 and 0, which the connection accepts; changing the minor field to 1
	 * makes construction fail.
	 */
	private static final String GO = "G c1 2 0 b7 1797500000";
	/**
	 * Defines seven columns, so a row with only two values ("A n1 1") must be refused for its
	 * column count.
	 */
	private static final String FORMAT = "F 1 NODE_NAME:s PHYSICAL_MEMORY:d FREE_MEMORY:d SWAP_TOTAL:d"
			+ " SWAP_IN_USE:d DATA_QUALITY_FLAG:d COLLECTION_TIMESTAMP:d";

	/**
	 * Returns the lines in turn; when they run out, a read times out.
	 */
	static class ScriptedReader extends lread {
		private final Deque<String> m_lines;
		/**
		 * Starts as success, so getErrorCode reports success until a read finds the queue empty.
		 */
		private int m_code = crfmJNIret_SUCC;

		ScriptedReader(String... lines) {
			m_lines = new ArrayDeque<String>(Arrays.asList(lines));
		}

		@Override
		public boolean connect(String cnode_name, int timeout) {
			return true;
		}

		@Override
		public void disconnect() {
		}

		@Override
		public String readLine() {
			// The timeout code is set before poll returns null, so the connection sees a null line
			// together with crfmJNIret_TIMEOUT.
			m_code = m_lines.isEmpty() ? crfmJNIret_TIMEOUT : crfmJNIret_SUCC;
			return m_lines.poll();
		}

		@Override
		public boolean send(String msg) {
			return true;
		}

		@Override
		public String getErrorText() {
			return "";
		}

		@Override
		public int getErrorCode() {
			return m_code;
		}

		@Override
		public String getNodeName() {
			return "n1";
		}
	}

	private static IPDOSConnectionImpl connect(String... lines) throws Exception {
		// Construction already reads the sign-on answer, so a bad "G" line fails here rather than
		// at the first sample.
		return new IPDOSConnectionImpl(new ScriptedReader(lines), Logger.getLogger("test"), 1);
	}

	@Test
	public void serverVersionOtherThanTwoZeroIsRefused() {
		IPDOSException e = assertThrows(IPDOSException.class, () -> connect("G c1 2 1 b7 1797500000"));
		assertEquals("Protocol version not supported", e.getMessage());
	}

	@Test
	public void serverErrorIsRethrownByEveryLaterCall() throws Exception {
		IPDOSConnectionImpl connection = connect(GO, "E 2 3 CRS 17 no such view");
		IPDOSException e = assertThrows(IPDOSException.class, connection::getSample);
		// The "E" fields name, errno and text combine as name-errno:text, e.g. CRS, 17 and "no
		// such view" give "CRS-17:no such view".
		assertEquals("CRS-17:no such view", e.getMessage());
		// The very same exception object comes back from the other sample method, so the error is
		// stored and rethrown, not rebuilt.
		assertSame(e, assertThrows(IPDOSException.class, connection::getSampleTimeout));
	}

	@Test
	public void readTimeoutIsTimeoutExceptionOrReadTimeout() throws Exception {
		IPDOSConnectionImpl connection = connect(GO);
		assertThrows(IPDOSTimeoutException.class, connection::getSampleTimeout);
		// After the script runs out, getSampleTimeout throws IPDOSTimeoutException, while
		// getSample reports the same condition as IPDOSException "Read Timeout".
		assertEquals("Read Timeout", assertThrows(IPDOSException.class, connection::getSample).getMessage());
	}

	@Test
	public void linesOutOfPlaceAreRefused() throws Exception {
		// Each case starts with the expected message, followed by the lines after sign-on.
		String[][] cases = {
				{"B while waiting for B .", "B", "B"},
				{"U outside of B block", "U 1 0 n1"},
				{"F outside of V", FORMAT},
				{"Required fields missing from table PER-NODE DATA", "V 1 1 M", "H PER-NODE DATA", "F 1 NODE_NAME:s"},
				{"Incorrect number of column for format", "V 1 1 M", "H PER-NODE DATA", FORMAT, "A n1 1"}};
		for (String[] lines : cases) {
			// Cloning keeps lines[0] as the expected message while the script's first slot becomes
			// the sign-on line.
			String[] script = lines.clone();
			script[0] = GO;
			IPDOSConnectionImpl connection = connect(script);
			assertEquals(lines[0], assertThrows(IPDOSParseException.class, connection::getSampleTimeout).getMessage());
		}
	}

	@Test
	public void tableOfAnotherHeaderIsReadInEachColumnsBase() throws Exception {
		// The heading formats choose the base: "1f" under x is 31, "17" under o is 15 and "12"
		// under d is 12.
		IPDOSConnectionImpl connection = connect(GO, "V 1 1 M", "H PER-DISK DATA", "F 2 NAME:s MASK:x MODE:o COUNT:d",
				"A sda 1f 17 12", "A .", "V .");
		IPDOSRow row = connection.getSampleTimeout().getTables().iterator().next().getRows().get(0);
		assertEquals(Arrays.asList(31, 15, 12), Arrays.asList(row.getValues().get("MASK"), row.getValues().get("MODE"),
				row.getValues().get("COUNT")));
	}
}
