/*
 * Runs a small HTTP server on the loopback address, on a port the system picks, for tests to call
 * as a remote site. Paths stored by put are served from a concurrent map that the test thread
 * fills while the server's threads read it. Otherwise /echo/<status> reflects the request back,
 * and any other path gets 404. Call stop when done.
 */
package net.galbenia.ajax.service;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A remote site on 127.0.0.1: /echo/&lt;status&gt; answers that status with the method, the Cookie and
 * Authorization it got and the body; any other path answers what was put there with {@link #put}.
 */
public class RemoteSite {
	public final HttpServer server;
	public final String url;
	private final Map<String, String[]> documents = new ConcurrentHashMap<String, String[]>();

	public RemoteSite() throws IOException {
		// Port 0 lets the system choose a free port; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		// The URL is built after start from the bound address, so it carries the real port and not
		// 0.
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Serves the text at the path with that status and content type, and the headers given as names and values. */
	public void put(String path, int status, String contentType, String text, String... headers) {
		// copyOf pads the three fixed fields with nulls to leave room for the headers, and
		// arraycopy then fills them in order; put("/a", 200, "text/plain", "hi", "ETag", "x")
		// stores ["200", "text/plain", "hi", "ETag", "x"].
		String[] document = java.util.Arrays.copyOf(new String[] { String.valueOf(status), contentType, text }, 3 + headers.length);
		System.arraycopy(headers, 0, document, 3, headers.length);
		documents.put(path, document);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String[] document = documents.get(path);
		int status;
		String body;
		if (document != null) {
			status = Integer.parseInt(document[0]);
			exchange.getResponseHeaders().add("Content-Type", document[1]);
			// Headers are read in name/value pairs from index 3; a trailing name without a value
			// is skipped, because i + 1 must stay in range.
			for (int i = 3; i + 1 < document.length; i += 2) {
				exchange.getResponseHeaders().add(document[i], document[i + 1]);
			}
			body = document[2];
		} else if (path.startsWith("/echo/")) {
			// /echo/302 answers 302; a non-numeric status throws NumberFormatException.
			status = Integer.parseInt(path.substring(6));
			exchange.getResponseHeaders().add("X-Remote", "yes");
			exchange.getResponseHeaders().add("Set-Cookie", "remote=1");
			body = exchange.getRequestMethod() + " cookie=" + first(exchange, "Cookie") + " auth=" + first(exchange, "Authorization")
					+ " body=" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		} else {
			status = 404;
			body = "";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// With HttpExchange, -1 means no body, while 0 would mean a chunked body.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String first(HttpExchange exchange, String header) {
		List<String> values = exchange.getRequestHeaders().get(header);
		// Repeated values are joined with commas; an absent header gives null, which the echo body
		// prints as "null".
		return values == null ? null : String.join(",", values);
	}

	public void stop() {
		server.stop(0);
	}
}
