package com.mivetec.esframework.core.Basic;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the stand-in server, stubs/MessagingServer.java, on a free loopback port and keeps the
 * lines it prints.
 */
class StandIn {
	final int port;
	private final Process process;
	private final List<String> lines = new ArrayList<String>();
	private int consumed, marked;

	StandIn(int maxLengthOfUserId) throws Exception {
		this(freePort(), maxLengthOfUserId);
	}

	StandIn(int port, int maxLengthOfUserId) throws Exception {
		this.port = port;
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "stubs/MessagingServer.java", "" + port, "" + maxLengthOfUserId)
				.redirectErrorStream(true).start();
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
					for (String line; (line = in.readLine()) != null;) {
						synchronized (lines) {
							lines.add(line);
							lines.notifyAll();
						}
					}
				} catch (Exception ignored) {
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
		await("listening on");
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	/** Skips what the server printed so far. */
	void mark() {
		synchronized (lines) {
			consumed = marked = lines.size();
		}
	}

	/** Waits for a line since the last mark containing every part given, matched or not. */
	void awaitSinceMark(String... parts) throws InterruptedException {
		find(marked, parts);
	}

	/** Waits for a line after the last one matched, containing every part given. */
	String await(String... parts) throws InterruptedException {
		synchronized (lines) {
			consumed = find(consumed, parts) + 1;
			return lines.get(consumed - 1);
		}
	}

	private int find(int from, String[] parts) throws InterruptedException {
		long end = System.currentTimeMillis() + 40000;
		synchronized (lines) {
			while (true) {
				for (int i = from; i < lines.size(); i++) {
					if (containsAll(lines.get(i), parts))
						return i;
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw new AssertionError("the stand-in did not print " + String.join(" ", parts) + " in " + lines);
				lines.wait(left);
			}
		}
	}

	/** True when a line since the last match holds every part given. */
	boolean printed(String... parts) {
		synchronized (lines) {
			for (int i = consumed; i < lines.size(); i++)
				if (containsAll(lines.get(i), parts))
					return true;
			return false;
		}
	}

	private static boolean containsAll(String line, String[] parts) {
		for (String p : parts)
			if (!line.contains(p))
				return false;
		return true;
	}

	void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
