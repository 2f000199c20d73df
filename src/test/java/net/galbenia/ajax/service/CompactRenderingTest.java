/*
 * Runs a local site with four canned answers and starts the server with proxy.whitelist set to
 * that site's /cr prefix. It then posts form-encoded uri lists to the compact rendering endpoint
 * and its REST service path, and checks the JSON entry given for each URI.
 */
package net.galbenia.ajax.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.ibm.team.server.standin.PlatformServer;

import net.galbenia.ajax.service.TestPlatform.Answer;

/** POST /_compactRendering and the CompactRenderingService REST service. */
class CompactRenderingTest {
	static RemoteSite site;
	static PlatformServer server;

	@BeforeAll
	static void start() throws Exception {
		site = new RemoteSite();
		// A presentation-namespace rendering whose large preview has a width but no height.
		site.put("/cr/jazz", 200, "application/x-jazz-compact-rendering; charset=UTF-8",
				"<jp:CompactRendering xmlns:jp='http://galbenia.net/xmlns/prod/jazz/presentation/1.0/'"
						+ " xmlns:dc='http://purl.org/dc/terms/' xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>"
						+ "<dc:title>Defect 1</dc:title><jp:abbreviation>D1</jp:abbreviation>"
						+ "<jp:icon rdf:resource='http://x/icon.gif'/>"
						+ "<jp:smallPreview rdf:resource='http://x/small' jp:preferred_width='200' jp:preferred_height='100'/>"
						+ "<jp:largePreview rdf:resource='http://x/large' jp:preferred_width='600'/></jp:CompactRendering>");
		// A Compact document whose small preview is a nested Preview resource.
		site.put("/cr/oslc", 200, "application/x-oslc-compact+xml",
				"<rdf:RDF xmlns:oslc='http://open-services.net/ns/core#' xmlns:dc='http://purl.org/dc/terms/'"
						+ " xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'><oslc:Compact>"
						+ "<dc:title>Task 2</dc:title><oslc:shortTitle>T2</oslc:shortTitle><oslc:icon rdf:resource='http://x/t.gif'/>"
						+ "<oslc:smallPreview><oslc:Preview><oslc:document rdf:resource='http://x/doc'/>"
						+ "<oslc:hintWidth>30em</oslc:hintWidth><oslc:hintHeight>10em</oslc:hintHeight>"
						+ "<oslc:initialHeight>5em</oslc:initialHeight></oslc:Preview></oslc:smallPreview></oslc:Compact></rdf:RDF>");
		// A 401 answer with an OAuth URL header, for the case where authorization is required.
		site.put("/cr/auth", 401, "text/plain", "", "X-jazz-web-oauth-url", "http://x/authorize");
		// An HTML page, which is not a compact rendering format.
		site.put("/cr/html", 200, "text/html", "<html/>");
		// Only URIs under site.url + /cr are listed, so site.url + /other stays outside.
		server = TestPlatform.start("proxy.whitelist", site.url + "/cr");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		site.stop();
	}

	static String form(String... uris) {
		StringBuilder form = new StringBuilder();
		for (String uri : uris) {
			// Each URI is URL-encoded as its own uri parameter and joined with &; with no URIs the
			// form is empty.
			form.append(form.length() == 0 ? "" : "&").append("uri=").append(URLEncoder.encode(uri, StandardCharsets.UTF_8));
		}
		return form.toString();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Map<String, Object>> post(String url, String form) throws Exception {
		Answer answer = TestPlatform.call("POST", url, "user", form, "Content-Type", "application/x-www-form-urlencoded");
		assertEquals(200, answer.status);
		// The charset suffix after ; is dropped before comparing.
		assertEquals("text/json", answer.contentType.split(";")[0]);
		// Gson reads JSON numbers into a raw Map as Double, which is why the expectations use
		// 200.0 and 500.0.
		return new Gson().fromJson(answer.body, Map.class);
	}

	@Test
	void eachUriGetsItsEntry() throws Exception {
		String jazz = site.url + "/cr/jazz", oslc = site.url + "/cr/oslc", auth = site.url + "/cr/auth";
		String html = site.url + "/cr/html", unlisted = site.url + "/other";
		Map<String, Map<String, Object>> json = post(server.getUrl() + "/_compactRendering", form(jazz, oslc, auth, html, unlisted));

		// largeHeight is removed before comparing, since the source gives no preferred height for
		// the large preview.
		assertEquals(Map.of("title", "Defect 1", "abbreviation", "D1", "icon", "http://x/icon.gif", "smallPreview", "http://x/small",
				"smallWidth", 200.0, "smallHeight", 100.0, "largePreview", "http://x/large", "largeWidth", 600.0),
				without(json.get(jazz).get("compactRendering"), "largeHeight"));
		assertEquals(Map.of("title", "Task 2", "shortTitle", "T2", "icon", "http://x/t.gif", "smallPreview",
				Map.of("document", "http://x/doc", "hintWidth", "30em", "hintHeight", "10em", "initialHeight", "5em")),
				json.get(oslc).get("oslcCompact"));
		assertEquals(Map.of("oauthRequired", true, "token", site.url.substring(7)), json.get(auth));
		// The HTML answer and the URI outside the /cr prefix each get an _err entry with code 500
		// instead of failing the whole request.
		assertEquals(500.0, ((Map<?, ?>) json.get(html).get("_err")).get("code"));
		assertEquals(500.0, ((Map<?, ?>) json.get(unlisted).get("_err")).get("code"));
	}

	@Test
	void noUriIsABadRequest() throws Exception {
		// A form without any uri parameter is answered 400 by both the endpoint and the REST
		// service path.
		assertEquals(400, TestPlatform.call("POST", server.getUrl() + "/_compactRendering", "user", "x=1",
				"Content-Type", "application/x-www-form-urlencoded").status);
		assertEquals(400, TestPlatform.call("POST", server.getUrl()
				+ "/service/net.galbenia.ajax.service.internal.CompactRenderingService$ICompactRenderingService", "user", "x=1",
				"Content-Type", "application/x-www-form-urlencoded").status);
	}

	@Test
	void restServiceLetsOnlyFriendOrWhitelistedUrisThrough() throws Exception {
		String jazz = site.url + "/cr/jazz", unlisted = site.url + "/other";
		Map<String, Map<String, Object>> json = post(server.getUrl()
				+ "/service/net.galbenia.ajax.service.internal.CompactRenderingService$ICompactRenderingService", form(jazz, unlisted));
		assertEquals("Defect 1", ((Map<?, ?>) json.get(jazz).get("compactRendering")).get("title"));
		assertEquals(500.0, ((Map<?, ?>) json.get(unlisted).get("_err")).get("code"));
	}

	static Map<?, ?> without(Object map, String key) {
		// A HashMap copy leaves the parsed map untouched, and Map equality compares only entries,
		// so the copy can still equal a Map.of.
		Map<?, ?> copy = new java.util.HashMap<Object, Object>((Map<?, ?>) map);
		copy.remove(key);
		return copy;
	}
}
