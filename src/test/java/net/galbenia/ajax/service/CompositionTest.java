/*
 * Starts one platform server for the whole class and checks over HTTP what the composition
 * service, the banner endpoint service, and the module and web resources answer. The server is
 * configured with discovery, help, viewlet, frame-option and friend settings. The HTTP tests call
 * TestPlatform.call with a method, URL, user name (null for anonymous) and body, plus optional
 * header name and value pairs. They then read status, content type, body and connection headers
 * from the returned Answer. The server and the composition service URL are static state set once
 * in start, read by those tests, and the server is shut down in stop after all of them. One test
 * calls the frame-options validator directly, without HTTP.
 */
package net.galbenia.ajax.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.ibm.team.server.standin.PlatformServer;

import net.galbenia.ajax.service.TestPlatform.Answer;
import net.galbenia.ajax.service.internal.XFrameOptionsValidator;

/** The banner composition and endpoint services, X-Frame-Options, and the bootstrap and banner web modules. */
class CompositionTest {
	/**
	 * Shared by every test in the class, so all of them run against the single configuration built
	 * in start.
	 */
	static PlatformServer server;
	static String composition;

	@BeforeAll
	static void start() throws Exception {
		// Settings go in as alternating key and value arguments. ${self} is replaced by this
		// server's own URL, as the help root asserted in menuScriptIsFilledAndCachedByLocale
		// shows. The module setting sameorigin and the application setting deny are checked
		// separately in modulesAreServedWithETagAndFrameOption.
		server = TestPlatform.start("discoveryServiceUrl", "${self}/discovery", "discovery.services", "stubs/discovery.xml",
				"infocenterRoot", "${self}/help", "moduleXFrameOptions", "sameorigin", "applicationXFrameOptions", "deny",
				"viewletServiceRoot", "${self}/viewlets", "viewletWebUIRoot", "${self}/viewlet-ui",
				"friend.ccm.oauthDomains", "http://127.0.0.1:9/ccm", "friend.ccm.rootServices", "http://127.0.0.1:9/ccm/rootservices");
		// The path ends with the nested interface's binary name, including the $ separator.
		// Resource names such as /banner.html and /navbar.html are appended to it.
		composition = server.getUrl() + "/service/net.galbenia.ajax.service.internal.composition.CompositionService$ICompositionService";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	void bannerAsHtmlShowsTheGearOnlyToAdministrators() throws Exception {
		// For a plain user, selected=projects marks the Projects item, whose link matches the one
		// the discovery-backed endpoint service reports. logoutUrl becomes the href around the
		// user name.
		Answer user = TestPlatform.call("GET", composition + "/banner.html?username=bob&logoutUrl=/out&selected=projects", "user", null);
		assertEquals(200, user.status);
		assertTrue(user.contentType.startsWith("text/html"));
		assertTrue(user.body.contains("<li class=\"selected\"><a href=\"http://127.0.0.1:8080/ccm/web/projects\">Projects</a>"), user.body);
		assertTrue(user.body.contains("<a href=\"/out\">bob</a>"), user.body);
		assertTrue(user.body.contains("href=\"http://127.0.0.1:8080/jts/dashboards\""), user.body);
		// The administrator gear is still in the markup for a non-admin, only hidden by an inline
		// style.
		assertTrue(user.body.contains("style=\"display: none;\""));
		assertTrue(user.body.contains("\"" + server.getUrl() + "/web/net.galbenia.ajax.service/jazzone/ui/graphics/jazz-logo-small.png\""));
		// For admin, requested through banner-top.html, nothing is hidden and the server admin
		// link from discovery appears.
		Answer admin = TestPlatform.call("GET", composition + "/banner-top.html", "admin", null);
		assertFalse(admin.body.contains("display: none;"));
		assertTrue(admin.body.contains("href=\"http://127.0.0.1:8080/ccm/admin\""));
	}

	@Test
	void bannerAsJsonpTellsWhetherTheCallerIsLoggedIn() throws Exception {
		// With a callback parameter, the banner comes back as JSONP. The named function, which may
		// be dotted, is called with the HTML as a quoted string and an object whose isLoggedIn
		// says whether a user was given.
		Answer answer = TestPlatform.call("GET", composition + "/banner.html?callback=app.show", "user", null);
		assertTrue(answer.contentType.startsWith("application/javascript"));
		assertTrue(answer.body.startsWith("app.show(\""), answer.body);
		assertTrue(answer.body.endsWith(", {\"isLoggedIn\":true});"), answer.body);
		Answer anonymous = TestPlatform.call("GET", composition + "/banner.html?callback=show", null, null);
		assertTrue(anonymous.body.endsWith(", {\"isLoggedIn\":false});"), anonymous.body);
	}

	@Test
	void navbarTakesOnlyHttpHrefs() throws Exception {
		// Hrefs passed as parameters replace the discovered ones when they are http or https.
		// Items with no href parameter, such as reports, keep the URL from discovery.
		Answer answer = TestPlatform.call("GET", composition + "/navbar.html?navbarTitle=Plans&selected=reports"
				+ "&trackAndPlanHref=http://tp/&dashboardsHref=https://db/", "user", null);
		assertEquals(200, answer.status);
		assertTrue(answer.body.contains("<div class=\"jazzone-navbar-title\">Plans</div>"), answer.body);
		assertTrue(answer.body.contains("<a href=\"http://tp/\">Track and Plan</a>"), answer.body);
		assertTrue(answer.body.contains("<a href=\"https://db/\">Dashboards</a>"), answer.body);
		// The selected item carries an empty style attribute, which the exact match depends on.
		assertTrue(answer.body.contains("<li class=\"selected\" style=\"\"><a href=\"http://127.0.0.1:8080/rs/reports\">Reports</a>"),
				answer.body);
		// A javascript: scheme in reportsHref fails the whole request with 400; the href is not
		// silently dropped.
		assertEquals(400, TestPlatform.call("GET", composition + "/navbar.html?reportsHref=javascript:alert(1)", "user", null).status);
	}

	@Test
	void stylesheetHasAnETagAndAnswers304ToIt() throws Exception {
		Answer css = TestPlatform.call("GET", composition + "/jazzone-banner.css", null, null);
		assertEquals(200, css.status);
		assertTrue(css.contentType.startsWith("text/css"));
		assertTrue(css.body.contains(".jazzone-banner"));
		// The ETag from jazzone-banner.css is replayed against jaas.css. The 304 shows that both
		// names answer with the same validator.
		String etag = css.connection.getHeaderField("ETag");
		assertEquals(304, TestPlatform.call("GET", composition + "/jaas.css", null, null, "If-None-Match", etag).status);
	}

	@Test
	void menuScriptIsFilledAndCachedByLocale() throws Exception {
		Answer script = TestPlatform.call("GET", composition + "/BannerMenu.js?callback=menuReady", null, null);
		assertEquals(200, script.status);
		// infoCenterRoot is filled from the infocenterRoot setting with ${self} already replaced
		// by the server URL.
		assertTrue(script.body.contains("infoCenterRoot: \"" + server.getUrl() + "/help\""), script.body);
		assertTrue(script.body.contains("help: \"Help\""), script.body);
		// The script ends by invoking the callback from the query, guarded by a check that it
		// exists.
		assertTrue(script.body.endsWith("if (menuReady) menuReady();"), script.body);
		String etag = script.connection.getHeaderField("ETag");
		// Menu.js with the same callback answers 304 to the ETag that BannerMenu.js gave.
		assertEquals(304, TestPlatform.call("GET", composition + "/Menu.js?callback=menuReady", null, null, "If-None-Match", etag).status);
	}

	@Test
	void badPathsAndCallbacksAreRefused() throws Exception {
		// The bare service URL, with no resource name, is a bad request, while an unknown resource
		// name is not found.
		assertEquals(400, TestPlatform.call("GET", composition, null, null).status);
		assertEquals(404, TestPlatform.call("GET", composition + "/nothing.html", null, null).status);
		// alert(1) is refused as a callback, while the dotted name app.show in the JSONP test is
		// accepted.
		assertEquals(400, TestPlatform.call("GET", composition + "/banner.html?callback=alert(1)", null, null).status);
	}

	@Test
	void endpointsComeFromTheDiscoveryService() throws Exception {
		Answer answer = TestPlatform.call("GET", server.getUrl()
				+ "/service/net.galbenia.ajax.service.internal.composition.BannerEndpointService$IBannerEndpointService", null, null);
		assertEquals(200, answer.status);
		// Gson reads the JSON object into a Map of strings, so the equality checks the exact key
		// set as well as each URL.
		assertEquals(Map.of("allProjects", "http://127.0.0.1:8080/ccm/web/projects", "myStuff", "http://127.0.0.1:8080/jts/dashboards",
				"reports", "http://127.0.0.1:8080/rs/reports", "cmServerAdmin", "http://127.0.0.1:8080/ccm/admin",
				"myStuffTrackPlan", "http://127.0.0.1:8080/ccm/web/mystuff"), new Gson().fromJson(answer.body, Map.class));
	}

	@Test
	void frameOptionsAreValidated() {
		// Each property key maps to its own status. DENY and ALLOW-FROM followed by a URL pass,
		// ALLOW-FROM alone gets its own message, and any other word is named in the invalid-value
		// message.
		Map<String, IStatus> statuses = new XFrameOptionsValidator().validateProperties(
				Map.of("a", "DENY", "b", "ALLOW-FROM https://x/", "c", "ALLOW-FROM", "d", "EVERYWHERE"), true);
		assertTrue(statuses.get("a").isOK());
		assertTrue(statuses.get("b").isOK());
		assertEquals("ALLOW-FROM must be followed by a URL.", statuses.get("c").getMessage());
		assertTrue(statuses.get("d").getMessage().startsWith("EVERYWHERE is not a valid X-Frame-Options value"));
	}

	@Test
	void modulesAreServedWithETagAndFrameOption() throws Exception {
		// Modules are served under /modules/ by dotted name. The context-root module takes the
		// moduleXFrameOptions setting upper-cased, so sameorigin becomes SAMEORIGIN, and its body
		// returns /jts.
		Answer root = TestPlatform.call("GET", server.getUrl() + "/modules/net.galbenia.ajax.contextRoot", null, null);
		assertEquals(200, root.status);
		assertEquals("SAMEORIGIN", root.connection.getHeaderField("X-Frame-Options"));
		assertTrue(root.body.contains("return '/jts';"), root.body);
		assertEquals(304, TestPlatform.call("GET", server.getUrl() + "/modules/net.galbenia.ajax.contextRoot", null, null,
				"If-None-Match", root.connection.getHeaderField("ETag")).status);
		// Each pair is a module name suffix and text its body must contain. rootServices, storage,
		// query and oauthDomains derive from this server's URL, friendDomains comes from
		// friend.ccm.oauthDomains, and the viewlet roots come from their settings with ${self}
		// replaced.
		for (String[] module : new String[][] { { "rootServices", server.getUrl() + "/rootservices" },
				{ "storageService", server.getUrl() + "/storage" }, { "queryService", server.getUrl() + "/query" },
				{ "infoCenterRoot", server.getUrl() + "/help" }, { "oauthDomains", server.getUrl() + "/" },
				{ "oauthRealmName", "Jazz" }, { "hasLocalRepository", "true" }, { "isDelegatingAuthentication", "false" },
				{ "friendDomains", "http://127.0.0.1:9/ccm" }, { "viewletServiceRoot", server.getUrl() + "/viewlets" },
				{ "viewletWebUIRoot", server.getUrl() + "/viewlet-ui" }, { "dataServerRoot", "net.galbenia.ajax._dataServerRoot" } }) {
			Answer answer = TestPlatform.call("GET", server.getUrl() + "/modules/net.galbenia.ajax." + module[0], null, null);
			assertEquals(200, answer.status, module[0]);
			assertTrue(answer.body.contains(module[1]), module[0] + ": " + answer.body);
		}
		Answer html = TestPlatform.call("GET", server.getUrl() + "/modules/jazzone.ui.Banner.html", null, null);
		// The Banner template is wrapped in a dojo.cache call with the HTML as an escaped string.
		// Its logo path starts with /jts rather than the server URL, and message placeholders are
		// left unexpanded.
		assertTrue(html.body.startsWith("\n;dojo.cache(\"jazzone.ui\", \"Banner.html\", \"<div class=\\\"jazzone-banner\\\">"), html.body);
		assertTrue(html.body.contains("/jts/web/net.galbenia.ajax.service/jazzone/ui/graphics/jazz-logo-small.png"), html.body);
		assertTrue(html.body.contains("${messages.projectsLinkLabel}"), html.body);
		assertTrue(TestPlatform.call("GET", server.getUrl() + "/modules/jazzone.ui.BannerMenu", null, null).body
				.contains("jazzone.ui.BannerMenu = {"));
		assertTrue(TestPlatform.call("GET", server.getUrl() + "/modules/jazzone.ui.Banner", null, null).body
				.contains("dojo.declare(\"jazzone.ui.Banner\""));
		assertEquals(404, TestPlatform.call("GET", server.getUrl() + "/modules/no.such.module", null, null).status);
		Answer css = TestPlatform.call("GET", server.getUrl() + "/web/net.galbenia.ajax.service/jazzone/ui/jazzone-banner.css", null, null);
		assertTrue(css.contentType.startsWith("text/css") && css.body.contains(".jazzone-banner"));
		// Resources under /web/ take the applicationXFrameOptions setting, so they answer DENY
		// where modules answer SAMEORIGIN.
		assertEquals("DENY", css.connection.getHeaderField("X-Frame-Options"));
	}
}
