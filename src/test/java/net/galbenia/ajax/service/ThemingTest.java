package net.galbenia.ajax.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.ibm.team.server.standin.PlatformServer;

import net.galbenia.ajax.service.TestPlatform.Answer;

/** /_theming, the ThemingService REST service and the current-theme module. */
@TestMethodOrder(MethodOrderer.MethodName.class) // the handler's round trip first, on the fresh platform
class ThemingTest {
	static PlatformServer server;
	static String theming;
	static String rest;

	@BeforeAll
	static void start() throws Exception {
		server = TestPlatform.start();
		theming = server.getUrl() + "/_theming";
		rest = server.getUrl() + "/service/net.galbenia.ajax.service.internal.theming.ThemingService$IThemingService";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/** A zip of the entries, given as names and texts. */
	static byte[] zip(String... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i + 1 < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	static final byte[] THEME = zipOrFail("css/theme.css", "body { color: blue; }", "js/theme.js", "var blue = true;",
			"images/logo.png", "PNG", "html/aboveBanner.html", "<b>above</b>");

	static byte[] zipOrFail(String... entries) {
		try {
			return zip(entries);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** POSTs the zip as a multipart form. */
	static Answer upload(String url, String user, byte[] zip) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()));
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"theme.zip\"\r\n"
				+ "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(zip);
		body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		connection.getOutputStream().write(body.toByteArray());
		return new Answer(connection);
	}

	@Test
	void themeRoundTripThroughTheHandler() throws Exception {
		assertEquals("[]", TestPlatform.call("GET", theming + "/list", "user", null).body);

		assertEquals(401, upload(theming + "/save/blue", "user", THEME).status);
		Answer saved = upload(theming + "/save/blue", "admin", THEME);
		assertEquals(200, saved.status, saved.body);
		assertEquals("<textarea>OK</textarea>", saved.body);
		Answer again = upload(theming + "/save/blue", "admin", THEME);
		assertEquals("<textarea>A theme with this label already exists.</textarea>", again.body);
		assertEquals(400, upload(theming + "/save/evil", "admin", zip("../escape.css", "x")).status);
		assertEquals("[\"blue\"]", TestPlatform.call("GET", theming + "/list", "user", null).body);

		Answer preview = TestPlatform.call("GET", theming + "/resource/css/theme.css?theme=blue", "user", null);
		assertEquals("body { color: blue; }", preview.body);
		assertTrue(preview.contentType.startsWith("text/css"));

		assertEquals(401, TestPlatform.call("POST", theming + "/active/blue", "user", "").status);
		// nothing has read the active theme yet
		assertEquals(200, TestPlatform.call("POST", theming + "/active/blue", "admin", "").status);
		assertEquals("blue", TestPlatform.call("GET", theming + "/active", "user", null).body);
		Answer logo = TestPlatform.call("GET", theming + "/resource/images/logo.png", "user", null);
		assertEquals("PNG", logo.body);
		assertEquals("image/png", logo.contentType);
		assertEquals("body { color: blue; }\n", TestPlatform.call("GET", theming + "/allThemeCSS", "user", null).body);
		assertEquals("var blue = true;\n", TestPlatform.call("GET", theming + "/allThemeJS?theme=blue", "user", null).body);

		String module = TestPlatform.call("GET", server.getUrl() + "/modules/jazz.app.theming.currentTheme", null, null).body;
		assertTrue(module.contains("aboveBanner: true") && module.contains("footerLeft: false") && module.contains("themeCss: true")
				&& module.contains("themeJs: true"), module);

		assertEquals(401, TestPlatform.call("DELETE", theming + "/blue", "user", null).status);
		assertEquals(200, TestPlatform.call("DELETE", theming + "/blue", "admin", null).status);
		assertEquals("[]", TestPlatform.call("GET", theming + "/list", "user", null).body);
	}

	@Test
	void themeRoundTripThroughTheRestService() throws Exception {
		assertEquals("default", TestPlatform.call("GET", rest + "/active", "user", null).body);
		assertEquals(200, TestPlatform.call("GET", rest + "/resource/css/a.css", "user", null).status);
		Answer saved = upload(rest + "/save/green", "admin", zipOrFail("css/a.css", "a {}", "js/a.js", "var a;"));
		assertEquals("<textarea>OK</textarea>", saved.body);
		assertEquals("[]", TestPlatform.call("GET", rest + "/list", "user", null).body.replace("\"green\"", ""));
		assertEquals("a {}", TestPlatform.call("GET", rest + "/resource/css/a.css?previewTheme=green", "user", null).body);

		assertEquals(200, TestPlatform.call("POST", rest + "/active/green", "user", "").status);
		assertEquals("default", TestPlatform.call("GET", rest + "/active", "user", null).body);
		TestPlatform.call("POST", rest + "/active/green", "admin", "");
		assertEquals("green", TestPlatform.call("GET", rest + "/active", "user", null).body);
		assertEquals("var a;", TestPlatform.call("GET", rest + "/allThemeJS", "user", null).body);
		TestPlatform.call("POST", rest + "/disable", "admin", "");
		assertEquals("default", TestPlatform.call("GET", rest + "/active", "user", null).body);
		TestPlatform.call("POST", rest + "/active/green", "admin", "");
		TestPlatform.call("DELETE", rest + "/green", "admin", null);
		assertEquals("default", TestPlatform.call("GET", rest + "/active", "user", null).body);
		assertEquals("[]", TestPlatform.call("GET", rest + "/list", "user", null).body);
	}
}
