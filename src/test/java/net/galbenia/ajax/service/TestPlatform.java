/*
 * Starts the platform either in the test's own JVM or, as a friend, in a child JVM, and makes HTTP
 * calls to either. Both read the same settings: a free port, context /jts, a temporary users file
 * and a local repository, overlaid with the caller's name/value pairs. call sends Basic
 * credentials whose password is the user id. Answer reads the status, type and body whether the
 * status is an error or not.
 */
package net.galbenia.ajax.service;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import com.ibm.team.server.standin.PlatformServer;

/** Starts the stand-in platform in process, on a free port of 127.0.0.1, and calls it over HTTP. */
public class TestPlatform {
	/** @param settings names and values; ${self} in a value stands for the platform's own URL */
	public static PlatformServer start(String... settings) throws Exception {
		PlatformServer server = new PlatformServer(settings(freePort(), settings));
		server.start();
		return server;
	}

	static Properties settings(int port, String... settings) throws IOException {
		Path users = Files.createTempFile("users", ".properties");
		// The password after each colon equals the user id, which is what call sends.
		Files.writeString(users, "admin: admin,JazzAdmins\nuser: user\n");
		Properties properties = new Properties();
		properties.setProperty("port", String.valueOf(port));
		properties.setProperty("context", "/jts");
		properties.setProperty("users", users.toString());
		properties.setProperty("localRepository", "true");
		for (int i = 0; i + 1 < settings.length; i += 2) {
			properties.setProperty(settings[i], settings[i + 1].replace("${self}", "http://127.0.0.1:" + port + "/jts"));
		}
		return properties;
	}

	/** Another instance of the platform, in its own process: the friend server of the one under test. */
	public static class Friend {
		public final Process process;
		public final String url;

		Friend(Process process, String url) {
			this.process = process;
			this.url = url;
		}

		public void stop() throws InterruptedException {
			process.destroy();
			process.waitFor();
		}
	}

	public static Friend startFriend(String... settings) throws Exception {
		int port = freePort();
		Path file = Files.createTempFile("friend", ".properties");
		try (java.io.Writer writer = Files.newBufferedWriter(file)) {
			// The child JVM reads this stored file, named as its only program argument.
			settings(port, settings).store(writer, null);
		}
		// The child reuses this JVM's java binary and class path; its output is discarded, so a
		// failed start leaves no log here.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), PlatformServer.class.getName(), file.toString())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		String url = "http://127.0.0.1:" + port + "/jts";
		// Polls /rootservices up to 600 times. It sleeps 100 ms only after an IOException such as
		// a refused connection, so waiting lasts about 60 seconds; a non-200 answer retries at
		// once.
		for (int i = 0; i < 600; i++) {
			try {
				if (call("GET", url + "/rootservices", null, null).status == 200) {
					return new Friend(process, url);
				}
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		// The child is destroyed so that it does not outlive a start that timed out.
		process.destroy();
		throw new IOException("The friend platform did not start");
	}

	/**
	 * The port is released when the socket closes, so another process could take it before the
	 * platform binds it.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** An answer: status, content type and body text. */
	public static class Answer {
		public final int status;
		public final String contentType;
		public final String body;
		public final HttpURLConnection connection;

		Answer(HttpURLConnection connection) throws IOException {
			this.connection = connection;
			this.status = connection.getResponseCode();
			this.contentType = connection.getContentType();
			// For a status of 400 or more, getInputStream throws, so the error stream is read; it
			// can be null when there is no body, which gives an empty body here.
			java.io.InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			byte[] bytes = input == null ? new byte[0] : input.readAllBytes();
			this.body = new String(bytes, StandardCharsets.UTF_8);
		}
	}

	/** @param user null for an anonymous call; the password is the user id */
	public static Answer call(String method, String url, String user, String body, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		// Redirects are not followed, so a test sees a 3xx answer and its headers itself.
		connection.setInstanceFollowRedirects(false);
		if (user != null) {
			connection.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
		}
		for (int i = 0; i + 1 < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		// The Answer constructor calls getResponseCode, which sends the request and reads the
		// answer.
		return new Answer(connection);
	}
}
