/*
 * m_handler is a dynamic proxy implementing TokenHandler that records each call as its method name
 * plus its argument list. The parse helper clears that record, parses one line and joins the calls
 * with ";". Each assertion therefore checks both which callback fired and the converted values it
 * received. The second test requires every malformed line to throw IPDOSParseException.
 */
package oracle.evc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * Each line kind reaches its callback with its fields converted; unreadable lines are refused.
 */
public class IPDOSParserTest {
	private final List<String> m_calls = new ArrayList<String>();
	private final TokenHandler m_handler = (TokenHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {TokenHandler.class}, (proxy, method, args) -> {
				// Methods without parameters get null args, recorded as "[]". Returning null is
				// enough because every TokenHandler method is void.
				m_calls.add(method.getName() + (args == null ? "[]" : Arrays.asList(args)));
				return null;
			});
	private final IPDOSParser m_parser = new IPDOSParser(Logger.getLogger("test"));

	private String parse(String line) throws Exception {
		m_calls.clear();
		m_parser.parse(line, m_handler);
		return String.join(";", m_calls);
	}

	@Test
	public void eachLineReachesItsCallback() throws Exception {
		// The last field is in seconds and is multiplied by 1000, so the expected Date is built
		// from the same digits followed by three zeros.
		assertEquals("handleGo[c1, 2, 0, b7, " + new Date(1797500000000L) + "]", parse("G c1 2 0 b7 1797500000"));
		assertEquals("handleBeginView[1, 5, MemoryMetrics]", parse("V 1 5 MemoryMetrics"));
		assertEquals("handleEndView[]", parse("V ."));
		assertEquals("handleBeginBlock[]", parse("B"));
		assertEquals("handleEndBlock[]", parse("B ."));
		assertEquals("handleHeader[PER-NODE DATA]", parse("H PER-NODE DATA"));
		// The fid becomes an int, and the headings stay strings from the third field on.
		assertEquals("handleFormatID[3, [NODE_NAME:s, FREE_MEMORY:d]]", parse("F 3 NODE_NAME:s FREE_MEMORY:d"));
		assertEquals("handleRowAdd[[n1, 42]]", parse("A n1 42"));
		assertEquals("handleRowEnd[]", parse("A ."));
		assertEquals("handleRowUpdate[3, 2, [n1, 42]]", parse("U 3 2 n1 42"));
		assertEquals("handleUpdateEnd[3]", parse("U 3 ."));
		assertEquals("handleRowTruncate[3, 10]", parse("T 3 10"));
		assertEquals("handleSort[3, 1, true]", parse("O 3 1 +"));
		assertEquals("handleSort[3, 1, false]", parse("O 3 1 -"));
		assertEquals("handleNodeUp[n1]", parse("N + n1"));
		assertEquals("handleNodeDown[n1]", parse("N - n1"));
		assertEquals("handleNodeRemoved[n1]", parse("N x n1"));
		// The macro name is one field; the value is the whole rest of the line, spaces included.
		assertEquals("handleDefineMacro[K, a b]", parse("M K a b"));
		assertEquals("handleAlert[disk is full]", parse("! disk is full"));
		assertEquals("handleError[2, 3, CRS, 17, no such view]", parse("E 2 3 CRS 17 no such view"));
	}

	@Test
	public void unreadableLinesAreRefused() {
		// Each line breaks a different rule: empty input, unknown kind, a missing field ("U 3",
		// "H", a "G" or "E" too short), a non-number ("x", "ten", "soon"), and an unknown sort
		// order or node state.
		for (String line : new String[] {null, "", "Z 1", "G c1 2 0 b7", "V 1 x MemoryMetrics", "U 3", "T 3 ten",
				"O 3 1 *", "N ? n1", "H", "E 2 3 CRS 17", "G c1 2 0 b7 soon"}) {
			// The line is passed as the assertion message, so a failure names the line that was
			// accepted.
			assertThrows(line, IPDOSParseException.class, () -> parse(line));
		}
	}
}
