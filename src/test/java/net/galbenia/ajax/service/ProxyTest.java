package net.galbenia.ajax.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.util.oauth.OAuthAccessTokenStorageService;
import com.ibm.team.server.standin.PlatformServer;

import net.galbenia.ajax.service.TestPlatform.Answer;
import net.galbenia.ajax.service.sso.CookieFilter;

/** /proxy, /proxy/logout, the ProxyService REST service, the whitelist and the SSO cookie filter. */
class ProxyTest {
	static RemoteSite site;
	static PlatformServer server;
	static String proxy;
	static final String[] XHR = { "X-Requested-With", "XMLHttpRequest" };

	@BeforeAll
	static void start() throws Exception {
		site = new RemoteSite();
		// Same site under the localhost name: it is whitelisted for proxying but outside the SSO
		// realm, which onlyRealmCookiesGoToRealmMembers relies on.
		String localhost = site.url.replace("127.0.0.1", "localhost");
		server = TestPlatform.start("proxy.whitelist", site.url + "/echo," + localhost + "/echo",
				"discoveryServiceUrl", "${self}/discovery",
				"sso.realmMembers", site.url + "/", "sso.cookieNames", "LtpaToken2",
				"gadget.whitelist", "https://good.example/gadgets");
		proxy = server.getUrl() + "/proxy";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		site.stop();
	}

	@Test
	void whitelistedGetComesBackWithTheRemoteStatusHeadersAndBody() throws Exception {
		Answer answer = TestPlatform.call("GET", proxy + "?uri=" + site.url + "/echo/202", "user", null, XHR);
		assertEquals(202, answer.status);
		assertEquals("yes", answer.connection.getHeaderField("X-Remote"));
		// The remote's own X-Remote header comes back, no Set-Cookie does, and the echo shows that
		// no cookie or authorization went out.
		assertNull(answer.connection.getHeaderField("Set-Cookie"));
		assertEquals("GET cookie=null auth=null body=", answer.body);
	}

	@Test
	void whitelistedPostSendsItsBody() throws Exception {
		// The form body goes out unchanged with the POST, and the remote's 201 comes back as the
		// status.
		Answer answer = TestPlatform.call("POST", proxy + "?uri=" + site.url + "/echo/201", "user", "a=1&b=2",
				"X-Requested-With", "x", "Content-Type", "application/x-www-form-urlencoded");
		assertEquals(201, answer.status);
		assertEquals("POST cookie=null auth=null body=a=1&b=2", answer.body);
	}

	@Test
	void pathFormReachesTheSameSite() throws Exception {
		String hostAndPort = site.url.substring("http://".length()).replace(":", "%3A");
		Answer answer = TestPlatform.call("GET", proxy + "/http/" + hostAndPort + "/echo/200", "user", null, XHR);
		assertEquals(200, answer.status);
		assertTrue(answer.body.startsWith("GET "));
	}

	@Test
	void urlsThatNoProviderCoversAreRefused() throws Exception {
		Answer answer = TestPlatform.call("GET", proxy + "?uri=" + site.url + "/other", "user", null, XHR);
		assertEquals(403, answer.status);
		// The refusal names this server's URL in the X-net-jazz-ajax-proxy header, and the REST
		// service refuses the same target.
		assertEquals(server.getUrl(), answer.connection.getHeaderField("X-net-jazz-ajax-proxy"));
		String rest = server.getUrl() + "/service/net.galbenia.ajax.service.internal.ProxyService$IProxyService";
		assertEquals(403, TestPlatform.call("GET", rest + "?uri=" + site.url + "/other", "user", null, XHR).status);
	}

	@Test
	void anonymousCallersReferredByAPageOfThisContextAreChallenged() throws Exception {
		// With no user and no marker header, but a Referer from this server's /web page, the proxy
		// challenges with Basic instead of refusing.
		Answer answer = TestPlatform.call("GET", proxy + "?uri=" + site.url + "/echo/200", null, null,
				"Referer", server.getUrl() + "/web/page");
		assertEquals(401, answer.status);
		assertTrue(answer.connection.getHeaderField("WWW-Authenticate").startsWith("Basic"));
	}

	@Test
	void crossSiteRequestsWithoutMarkersAreRefused() throws Exception {
		// Without X-Requested-With, the Referer decides: a page on another host is refused, while
		// a page on this server is let through.
		Answer answer = TestPlatform.call("GET", proxy + "?uri=" + site.url + "/echo/200", "user", null,
				"Referer", "http://elsewhere.example/page");
		assertEquals(403, answer.status);
		Answer sameSite = TestPlatform.call("GET", proxy + "?uri=" + site.url + "/echo/200", "user", null,
				"Referer", server.getUrl() + "/page");
		assertEquals(200, sameSite.status);
	}

	@Test
	void localRealmGoesOutWithTheCallersOwnCredentials() throws Exception {
		// This server's own URL is not in proxy.whitelist, yet it is reached with the caller's
		// credentials, so /whoami answers admin.
		Answer answer = TestPlatform.call("GET", proxy + "?uri=" + server.getUrl() + "/whoami", "admin", null, XHR);
		assertEquals(200, answer.status);
		assertEquals("admin", answer.body);
	}

	@Test
	void logoutRemovesTheCallersTokens() throws Exception {
		// A minimal friend with id jts, used only as the key under which the token is stored and
		// looked up.
		IFriend friend = new IFriend() {
			public String getId() { return "jts"; }
			public java.net.URI getRootServicesLocation() { return null; }
			public java.util.List<String> getOauthDomainURIs() { return java.util.List.of(); }
			public String getOauthConsumerKey() { return null; }
			public String getOauthConsumerSecret() { return null; }
		};
		OAuthAccessTokenStorageService tokens = OAuthAccessTokenStorageService.instance();
		tokens.storeOauthAccess("user", friend, null, new OAuthAccessToken("t", "s"));
		// Logout answers an empty 200 and removes the stored token for user. The REST logout below
		// does the same after a token is stored again.
		Answer answer = TestPlatform.call("GET", proxy + "/logout", "user", null, XHR);
		assertEquals(200, answer.status);
		assertEquals("", answer.body);
		assertNull(tokens.getOAuthAccess(friend, "user", null, null));

		tokens.storeOauthAccess("user", friend, null, new OAuthAccessToken("t", "s"));
		String rest = server.getUrl() + "/service/net.galbenia.ajax.service.internal.ProxyService$IProxyService";
		assertEquals(200, TestPlatform.call("GET", rest + "/logout", "user", null).status);
		assertNull(tokens.getOAuthAccess(friend, "user", null, null));
	}

	@Test
	void restProxyAnswersTheSame() throws Exception {
		String rest = server.getUrl() + "/service/net.galbenia.ajax.service.internal.ProxyService$IProxyService";
		Answer answer = TestPlatform.call("GET", rest + "?uri=" + site.url + "/echo/202", "user", null);
		assertEquals(202, answer.status);
		assertEquals("GET cookie=null auth=null body=", answer.body);
		String hostAndPort = site.url.substring("http://".length()).replace(":", "%3A");
		// The REST service also accepts the path form.
		assertEquals(202, TestPlatform.call("GET", rest + "/http/" + hostAndPort + "/echo/202", "user", null).status);
	}

	@Test
	void onlyRealmCookiesGoToRealmMembers() throws Exception {
		// Only LtpaToken2, named in sso.cookieNames, goes to the realm member, and the session and
		// other cookies are dropped. The localhost name, outside the realm, gets no cookie at all.
		String cookies = "JSESSIONID=a; LtpaToken2=b; other=c";
		Answer member = TestPlatform.call("GET", proxy + "?uri=" + site.url + "/echo/200", "user", null,
				"X-Requested-With", "x", "Cookie", cookies);
		assertEquals("GET cookie=LtpaToken2=b auth=null body=", member.body);
		String other = site.url.replace("127.0.0.1", "localhost");
		Answer stranger = TestPlatform.call("GET", proxy + "?uri=" + other + "/echo/200", "user", null,
				"X-Requested-With", "x", "Cookie", cookies);
		assertEquals("GET cookie=null auth=null body=", stranger.body);
	}

	@Test
	void gadgetsAreWhitelistedFromThisServerAndTheProviderList() {
		CookieFilter filter = CookieFilter.getInstance();
		// Gadgets on this server and those under the gadget.whitelist prefix pass, while any other
		// host does not.
		assertTrue(filter.isGadgetWhitelisted(server.getUrl() + "/gadgets/a.xml"));
		assertTrue(filter.isGadgetWhitelisted("https://good.example/gadgets/a.xml"));
		assertFalse(filter.isGadgetWhitelisted("http://bad.example/gadgets/a.xml"));
		// For the realm member, the gadget filter passes no cookie, while the plain filter still
		// yields one for the same cookie string.
		assertNull(filter.filterGadget(site.url + "/", "LtpaToken2=b"));
		assertNotNull(filter.filter(site.url + "/x", "LtpaToken2=b"));
	}
}
