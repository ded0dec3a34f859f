/*
 * Starts the server from stubs/server as a child java process that shares one output stream for
 * output and errors. Its first line is read synchronously and must be "listening on " followed by
 * the port, which becomes the proxy port. A daemon thread then appends every later line to lines,
 * awaitLine polls that list, and stop ends the process.
 */
package com.mitaren.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the server stand-in from stubs/ as its own process on a free loopback port and points the
 * app's http.proxyHost and http.proxyPort at it.
 */
public class Server {

	public static final String EMAIL = "ann@example.com";
	public static final String PASSWORD = "secret";

	/**
	 * A copy-on-write list, so the reader thread can append while awaitLine iterates.
	 */
	public final List<String> lines = new CopyOnWriteArrayList<String>();
	public final File uploads;
	private final Process process;

	public Server() throws IOException {
		uploads = Files.createTempDirectory("uploads").toFile();
		// The account is passed as email, password and name joined by colons, the same EMAIL and
		// PASSWORD that tests sign in with.
		process = new ProcessBuilder("java", "stubs/server/MitarenServer.java", "0", uploads.getPath(),
				EMAIL + ":" + PASSWORD + ":Ann Lee").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Blocks until the process prints its first line; if the process ends first, first is null
		// and the substring call throws.
		String first = out.readLine();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", first.substring("listening on ".length()));
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					lines.add(line);
				}
			} catch (IOException e) {
				// the process ended
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** Waits up to five seconds for a printed line that contains the text. */
	public String awaitLine(String text) throws InterruptedException {
		// 500 rounds with a 10 ms sleep make about five seconds; each round rescans every line, so
		// a line printed before the call also matches.
		for (int i = 0; i < 500; i++) {
			for (String line : lines) {
				if (line.contains(text)) {
					return line;
				}
			}
			Thread.sleep(10);
		}
		// The failure message lists every line seen, showing what the server did print.
		throw new AssertionError("no line with '" + text + "' in " + lines);
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
