/*
 * Starts the platform once for the whole class and checks it over HTTP: the loggedInUser endpoint
 * with and without Basic credentials, the registered servlet aliases and the published cookie
 * filter service, and the banner page when no discovery service is set. All tests share one
 * server.
 */
package net.galbenia.ajax.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import com.ibm.team.jfs.app.util.oauth.ICookieFilter;
import com.ibm.team.server.standin.PlatformServer;

import net.galbenia.ajax.service.TestPlatform.Answer;
import net.galbenia.ajax.service.internal.util.EnvironmentUtil;
import net.galbenia.ajax.service.sso.CookieFilter;

/** The bundle started on the platform with a local repository and no discovery service. */
class StartTest {
	static PlatformServer server;

	/**
	 * These hooks are static, so one server is started before the first test and stopped after the
	 * last.
	 */
	@BeforeAll
	static void start() throws Exception {
		server = TestPlatform.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	void loggedInUserAnswersTheSignedInUser() throws Exception {
		Answer answer = TestPlatform.call("GET", server.getUrl() + "/web/loggedInUser", "user", null);
		assertEquals(200, answer.status);
		assertTrue(answer.contentType.startsWith("text/plain"));
		assertEquals("user", answer.body);
	}

	@Test
	void loggedInUserWithoutCredentialsIsAMisconfiguration() throws Exception {
		// A null user sends no Authorization header; the message names /jts, the context path that
		// TestPlatform sets.
		Answer answer = TestPlatform.call("GET", server.getUrl() + "/web/loggedInUser", null, null);
		assertEquals(500, answer.status);
		assertEquals("Server authentication misconfiguration. The URI /jts/web/loggedInUser should be secured in web.xml.", answer.body);
	}

	@Test
	void everyAliasIsRegisteredAndTheCookieFilterIsPublished() throws Exception {
		assertTrue(EnvironmentUtil.hasLocalRepository());
		// containsAll only checks that these aliases are among those registered; others may exist
		// as well.
		assertTrue(server.getHttpService().getAliases().containsAll(java.util.List.of("/proxy", "/_compactRendering",
				"/web/loggedInUser", "/_theming", "/_ua", "/oauthCallback", "/oauthCompatibility")));
		BundleContext context = server.getBundleContext();
		ServiceReference<?> reference = context.getServiceReference(ICookieFilter.class.getName());
		// assertSame requires the registered service to be the singleton object itself, not an
		// equal copy.
		assertSame(CookieFilter.getInstance(), context.getService(reference));
	}

	@Test
	void bannerWithoutADiscoveryServiceLinksNowhere() throws Exception {
		// The path names the service by the binary name of a nested interface, hence the $.
		Answer answer = TestPlatform.call("GET", server.getUrl()
				+ "/service/net.galbenia.ajax.service.internal.composition.CompositionService$ICompositionService/banner.html", "user", null);
		assertEquals(200, answer.status, answer.body);
		// With no discovery service configured, the Projects link points to "#".
		assertTrue(answer.body.contains("<a href=\"#\">Projects</a>"), answer.body);
	}
}
