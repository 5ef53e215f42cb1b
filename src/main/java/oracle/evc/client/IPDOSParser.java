package oracle.evc.client;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads one line of the IPD/OS server and calls the matching TokenHandler callback. Fields are
 * separated by one space; the last field of "H", "M", "!" and "E" is the rest of the line.
 */
public class IPDOSParser {
	/**
	 * Logger to log messages
	 */
	private final Logger m_logger;

	public IPDOSParser(Logger logger) {
		this.m_logger = logger;
	}

	/**
	 * Parses one line and calls its callback; what the callback throws passes on.
	 * @throws IPDOSParseException
	 * 			when the line is empty, its first field unknown, a field is missing or a number
	 * 			field is not a number.
	 */
	public void parse(String line, TokenHandler handler) throws IPDOSException, IPDOSParseException {
		if (line == null || line.isEmpty()) {
			throw new IPDOSParseException("Empty line");
		}
		m_logger.log(Level.FINEST, "parse : " + line);
		String[] fields = line.split(" ");
		boolean end = fields.length == 2 && fields[1].equals(".");
		switch (fields[0]) {
		case "G":
			require(fields, 5, line);
			handler.handleGo(fields[1], fields[2], fields[3], fields[4], new Date(1000 * toLong(fields[5])));
			break;
		case "V":
			if (end) {
				handler.handleEndView();
			} else {
				require(fields, 3, line);
				handler.handleBeginView(toInt(fields[1]), toInt(fields[2]), fields[3]);
			}
			break;
		case "B":
			if (end) {
				handler.handleEndBlock();
			} else {
				handler.handleBeginBlock();
			}
			break;
		case "H":
			handler.handleHeader(rest(line, 1));
			break;
		case "F":
			require(fields, 1, line);
			handler.handleFormatID(toInt(fields[1]), columns(fields, 2));
			break;
		case "A":
			require(fields, 1, line);
			if (end) {
				handler.handleRowEnd();
			} else {
				handler.handleRowAdd(columns(fields, 1));
			}
			break;
		case "U":
			require(fields, 2, line);
			if (fields.length == 3 && fields[2].equals(".")) {
				handler.handleUpdateEnd(toInt(fields[1]));
			} else {
				handler.handleRowUpdate(toInt(fields[1]), toInt(fields[2]), columns(fields, 3));
			}
			break;
		case "T":
			require(fields, 2, line);
			handler.handleRowTruncate(toInt(fields[1]), toInt(fields[2]));
			break;
		case "O":
			require(fields, 3, line);
			if (!fields[3].equals("+") && !fields[3].equals("-")) {
				throw new IPDOSParseException("Unknown sort order: " + line);
			}
			handler.handleSort(toInt(fields[1]), toInt(fields[2]), fields[3].equals("+"));
			break;
		case "N":
			require(fields, 2, line);
			if (fields[1].equals("+")) {
				handler.handleNodeUp(fields[2]);
			} else if (fields[1].equals("-")) {
				handler.handleNodeDown(fields[2]);
			} else if (fields[1].equals("x")) {
				handler.handleNodeRemoved(fields[2]);
			} else {
				throw new IPDOSParseException("Unknown node state: " + line);
			}
			break;
		case "M":
			require(fields, 1, line);
			handler.handleDefineMacro(fields[1], rest(line, 2));
			break;
		case "!":
			handler.handleAlert(rest(line, 1));
			break;
		case "E":
			require(fields, 4, line);
			handler.handleError(toInt(fields[1]), toInt(fields[2]), fields[3], toInt(fields[4]), rest(line, 5));
			break;
		default:
			throw new IPDOSParseException("Unknown line: " + line);
		}
	}

	/**
	 * Throws unless fields holds the first field and count more.
	 */
	private static void require(String[] fields, int count, String line) throws IPDOSParseException {
		if (fields.length <= count) {
			throw new IPDOSParseException("Missing field: " + line);
		}
	}

	/**
	 * Returns the rest of the line after its first count fields.
	 */
	private static String rest(String line, int count) throws IPDOSParseException {
		String[] fields = line.split(" ", count + 1);
		require(fields, count, line);
		return fields[count];
	}

	private static List<String> columns(String[] fields, int from) {
		return Arrays.asList(fields).subList(from, fields.length);
	}

	private static int toInt(String field) throws IPDOSParseException {
		try {
			return Integer.parseInt(field);
		} catch (NumberFormatException e) {
			throw new IPDOSParseException("Not a number: " + field);
		}
	}

	private static long toLong(String field) throws IPDOSParseException {
		try {
			return Long.parseLong(field);
		} catch (NumberFormatException e) {
			throw new IPDOSParseException("Not a number: " + field);
		}
	}
}
