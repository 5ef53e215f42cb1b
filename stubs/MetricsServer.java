/*
 * Stand-in for the IPD/OS metrics server, which can't be had here. It speaks the line protocol of
 * IPDOSParser on 127.0.0.1, one thread a client, and reports this machine's memory from
 * /proc/meminfo, in kB, read afresh at each request. Start: java stubs/MetricsServer.java <port>
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class MetricsServer {

	public static void main(String[] args) throws IOException {
		ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("listening on " + listener.getLocalSocketAddress());
		for (;;) {
			Socket client = listener.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	/**
	 * Answers the requests of one client until it closes.
	 */
	static void serve(Socket client) {
		try (client;
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				PrintWriter out = new PrintWriter(client.getOutputStream())) {
			String host = Files.readString(Path.of("/proc/sys/kernel/hostname")).trim();
			for (String request; (request = in.readLine()) != null;) {
				String[] fields = request.split(" ");
				if (fields[0].equals("S")) {
					out.print("G " + host + " 2 0 stand-in-1 " + seconds() + "\n");
				} else if (fields[0].equals("R") && fields.length > 1) {
					out.print("V " + fields[1] + " 1 MemoryMetrics\nN + " + host + "\nH PER-NODE DATA\n"
							+ "F 1 NODE_NAME:s PHYSICAL_MEMORY:d FREE_MEMORY:d SWAP_TOTAL:d SWAP_IN_USE:d"
							+ " DATA_QUALITY_FLAG:d COLLECTION_TIMESTAMP:d\n"
							+ "A " + memory(host) + "\nA .\nV .\n");
				} else if (fields[0].equals("P")) {
					out.print("B\nU 1 0 " + memory(host) + "\nU 1 .\nB .\n");
				}
				out.flush();
			}
		} catch (IOException e) {
			System.err.println("client: " + e);
		}
	}

	/**
	 * Returns this machine's row of PER-NODE DATA, its columns separated by spaces.
	 */
	static String memory(String host) throws IOException {
		Map<String, Long> kB = new HashMap<String, Long>();
		for (String line : Files.readAllLines(Path.of("/proc/meminfo"))) {
			String[] fields = line.split("\\s+");
			kB.put(fields[0].replace(":", ""), Long.valueOf(fields[1]));
		}
		return host + " " + kB.get("MemTotal") + " " + kB.get("MemFree") + " " + kB.get("SwapTotal") + " "
				+ (kB.get("SwapTotal") - kB.get("SwapFree")) + " 0 " + seconds();
	}

	static long seconds() {
		return System.currentTimeMillis() / 1000;
	}
}
