/*
 * Connects to the server through IPDOSFactoryImpl and takes N samples, N being the first argument
 * and 1 by default. With a second argument, connect and reads wait at most that many seconds. Each
 * view's kind and node set is printed, followed by each table's header and every row's number and
 * values. The program then disconnects. Any exception prints its class's simple name and message
 * and exits with status 1.
 */
import java.util.logging.Logger;

import oracle.evc.client.IPDOSConnection;
import oracle.evc.client.IPDOSFactoryImpl;
import oracle.evc.client.IPDOSRow;
import oracle.evc.client.IPDOSTable;
import oracle.evc.client.IPDOSView;

/**
 * Takes memory samples from the server named by IPDOS_SERVER and prints them.
 * Usage: java -cp target/classes -Djava.library.path=target/native examples/Sample.java N [timeout]
 */
public class Sample {

	public static void main(String[] args) {
		// This line is outside the try, so a non-numeric first argument ends the program with an
		// uncaught NumberFormatException rather than the handler's exit.
		int samples = args.length > 0 ? Integer.parseInt(args[0]) : 1;
		IPDOSFactoryImpl factory = new IPDOSFactoryImpl(Logger.getLogger("oracle.evc.client"));
		try {
			IPDOSConnection connection = args.length > 1
					? factory.getConnection(Integer.parseInt(args[1])) : factory.getConnection();
			for (int i = 1; i <= samples; i++) {
				IPDOSView view = connection.getSample();
				System.out.println("sample " + i + ": " + view.getKind() + ", nodes " + view.getNodes());
				for (IPDOSTable table : view.getTables()) {
					System.out.println("  " + table.getHeader());
					for (IPDOSRow row : table.getRows()) {
						System.out.println("    row " + row.getRow() + ": " + row.getValues());
					}
				}
			}
			// This line is only reached when every sample succeeded; an exception skips it and
			// exits directly.
			connection.disconnect();
		} catch (Exception e) {
			System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
			System.exit(1);
		}
	}
}
