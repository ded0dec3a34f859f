/*
 * Stand-in for the Mitaren server, for running the app and its tests on this machine. It is not
 * the real server: it holds the accounts given at its start in memory, signs them in and out with
 * an fbkr_token cookie, and stores every flashback upload it accepts in a folder of its own.
 *
 * Start: java stubs/server/MitarenServer.java <port, 0 for any free one> <upload folder> <email:password:Full Name>...
 * It listens on 127.0.0.1 and prints "listening on <port>" first. The app reaches it through
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, so requests arrive with the app's absolute
 * URLs (path "//signin" and so on).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MitarenServer {

	private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
	/** fbkr_token to user id */
	private final Map<String, Integer> tokens = new ConcurrentHashMap<>();
	private final Path uploads;
	private int uploadCount = 0;

	MitarenServer(Path uploads) {
		this.uploads = uploads;
	}

	public static void main(String[] args) throws IOException {
		MitarenServer server = new MitarenServer(Path.of(args[1]));
		for (int i = 2; i < args.length; i++) {
			String[] account = args[i].split(":", 3);
			server.accounts.put(account[0], new String[] { String.valueOf(i - 1), account[1], account[2] });
		}
		Files.createDirectories(server.uploads);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		http.createContext("/", server::handle);
		http.start();
		System.out.println("listening on " + http.getAddress().getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (path.endsWith("/signin")) {
				signIn(exchange, body);
			} else if (path.endsWith("/signout")) {
				signOut(exchange);
			} else if (path.endsWith("/addflashback")) {
				addFlashback(exchange, body);
			} else {
				reply(exchange, 404, "{\"success\":false,\"message\":\"not found\"}");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(exchange, 500, "{\"success\":false,\"message\":\"server error\"}");
		}
	}

	private void signIn(HttpExchange exchange, byte[] body) throws IOException {
		Map<String, String> form = new TreeMap<>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		String email = form.getOrDefault("email", "");
		String[] account = accounts.get(email);
		if (account == null || !account[1].equals(form.get("password"))) {
			System.out.println("sign in refused: " + email);
			reply(exchange, 401, "{\"success\":false,\"message\":\"Wrong email/password\"}");
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, Integer.valueOf(account[0]));
		String expires = DateTimeFormatter.ofPattern("EEE, dd-MMM-yy HH:mm:ss 'GMT'", Locale.US).format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(30));
		exchange.getResponseHeaders().add("Set-Cookie", "fbkr_token=" + token + "; Path=/; Expires=" + expires);
		System.out.println("signed in: " + email);
		reply(exchange, 200, "{\"success\":true,\"message\":\"signed in\",\"user\":{\"id\":" + account[0]
				+ ",\"username\":\"" + account[2] + "\",\"email\":\"" + email + "\"}}");
	}

	private void signOut(HttpExchange exchange) throws IOException {
		String token = token(exchange);
		if (token == null || tokens.remove(token) == null) {
			reply(exchange, 401, "{\"success\":false,\"message\":\"not signed in\"}");
			return;
		}
		System.out.println("signed out: token " + token);
		reply(exchange, 200, "{\"success\":true,\"message\":\"signed out\"}");
	}

	private void addFlashback(HttpExchange exchange, byte[] body) throws IOException {
		String token = token(exchange);
		Integer userId = (token == null) ? null : tokens.get(token);
		if (userId == null) {
			System.out.println("flashback refused: not signed in");
			reply(exchange, 401, "{\"success\":false,\"message\":\"not signed in\"}");
			return;
		}
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		Path folder;
		synchronized (this) {
			folder = uploads.resolve(String.valueOf(++uploadCount));
		}
		Files.createDirectories(folder);
		Map<String, String> fields = new TreeMap<>();
		String fileLine = "";
		for (byte[] part : split(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1))) {
			int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
			if (headerEnd < 0) {
				continue;
			}
			String headers = new String(part, 0, headerEnd, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(part, headerEnd + 4, part.length - 2);
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			if (fileName != null) {
				Files.write(folder.resolve(Path.of(fileName).getFileName()), content);
				fileLine = " file=" + fileName + " (" + content.length + " bytes)";
			} else {
				fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
		}
		StringBuilder stored = new StringBuilder();
		fields.forEach((k, v) -> stored.append(k).append('=').append(v).append('\n'));
		Files.writeString(folder.resolve("fields.txt"), stored);
		System.out.println("flashback " + folder.getFileName() + " from user " + userId + ": kind=" + fields.get("kind")
				+ " name=" + fields.get("name") + " text=" + fields.get("text") + " source=" + fields.get("source.name")
				+ " pageUrl=" + fields.get("pageUrl") + fileLine);
		reply(exchange, 201, "{\"success\":true,\"message\":\"flashback stored\"}");
	}

	private static String token(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] kv = cookie.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("fbkr_token")) {
					return kv[1];
				}
			}
		}
		return null;
	}

	private static String attribute(String headers, String name) {
		int start = headers.indexOf(" " + name + "=\"");
		if (start < 0) {
			start = headers.indexOf(";" + name + "=\"");
		}
		if (start < 0) {
			return null;
		}
		start += name.length() + 3;
		return headers.substring(start, headers.indexOf('"', start));
	}

	/** The parts between the boundary lines, each starting after its boundary's line end. */
	private static java.util.List<byte[]> split(byte[] body, byte[] boundary) {
		java.util.List<byte[]> parts = new java.util.ArrayList<>();
		int at = indexOf(body, boundary, 0);
		while (at >= 0) {
			int start = at + boundary.length + 2;
			int next = indexOf(body, boundary, start);
			if (next < 0) {
				break;
			}
			parts.add(java.util.Arrays.copyOfRange(body, start, next));
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
