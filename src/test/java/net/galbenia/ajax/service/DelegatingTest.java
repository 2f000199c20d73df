/*
 * Runs a friend server, registered with consumer key fkey and its secret, and a server without a
 * local repository whose friend, discovery and OAuth settings point at that friend, both for the
 * whole class. Tests go through /proxy to the friend's /whoami and through the current-contributor
 * service, checking that a signed-in caller's identity reaches the friend. They also check that an
 * anonymous caller gets a 401 with an authorization URL, and that the OAuth callback turns the
 * request-token secret, from a cookie or a parameter, into token cookies. cookies collects the
 * live Set-Cookie pairs so they can be replayed as a Cookie header.
 */
package net.galbenia.ajax.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpCookie;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.team.server.standin.PlatformServer;

import net.galbenia.ajax.service.TestPlatform.Answer;

/** An instance F without a local repository in front of its delegation server J. */
class DelegatingTest {
	static TestPlatform.Friend jts;
	static PlatformServer server;

	@BeforeAll
	static void start() throws Exception {
		// The consumer registered on the friend uses the same key and secret given to the server
		// in its friend.jts settings below.
		jts = TestPlatform.startFriend("consumer.fkey.secret", "fsecret");
		server = TestPlatform.start("localRepository", "false", "friend.jts.rootServices", jts.url + "/rootservices",
				"friend.jts.consumerKey", "fkey", "friend.jts.consumerSecret", "fsecret", "friend.jts.oauthDomains", jts.url,
				"discoveryServiceUrl", jts.url + "/discovery");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		jts.stop();
	}

	static String proxy(String url) {
		return server.getUrl() + "/proxy?uri=" + URLEncoder.encode(url, StandardCharsets.UTF_8);
	}

	@Test
	void proxiedRequestsGoThroughTheDelegationServer() throws Exception {
		Answer answer = TestPlatform.call("GET", proxy(jts.url + "/whoami"), "user", null, "X-Requested-With", "x");
		assertEquals(200, answer.status);
		assertEquals("user", answer.body);
	}

	@Test
	void anonymousCallersAreChallengedThenTheCallbackSetsTheTokenCookies() throws Exception {
		Answer challenge = TestPlatform.call("GET", proxy(jts.url + "/whoami"), null, null, "X-Requested-With", "x");
		assertEquals(401, challenge.status);
		// The 401 carries the friend's authorization URL in a header. The first live cookie set
		// with it holds the request-token secret, which the parameter test reads as well.
		String authorizationUrl = challenge.connection.getHeaderField("X-jazz-web-oauth-url");
		assertTrue(authorizationUrl.startsWith(jts.url + "/oauth-authorize?oauth_token="), authorizationUrl);
		String requestTokenCookie = cookies(challenge).get(0);

		// Authorizing at the friend as admin redirects to this server's callback. That Location is
		// followed by hand, with only the request-token cookie and no user.
		String callback = TestPlatform.call("GET", authorizationUrl, "admin", null).connection.getHeaderField("Location");
		Answer exchanged = TestPlatform.call("GET", callback, null, null, "Cookie", requestTokenCookie);
		assertEquals(200, exchanged.status);
		List<String> tokenCookies = cookies(exchanged);
		assertTrue(tokenCookies.stream().anyMatch(c -> c.startsWith("jaf_oauth_token=")), tokenCookies.toString());
		assertNotNull(exchanged.connection.getHeaderField("Set-Cookie"));

		// Still anonymous, but replaying the token cookies, the proxied call reaches the friend as
		// admin, the user who authorized.
		Answer answer = TestPlatform.call("GET", proxy(jts.url + "/whoami"), null, null, "X-Requested-With", "x",
				"Cookie", String.join("; ", tokenCookies));
		assertEquals("admin", answer.body);
	}

	@Test
	void theRequestTokenSecretMayComeAsAParameter() throws Exception {
		Answer challenge = TestPlatform.call("GET", proxy(jts.url + "/whoami"), null, null, "X-Requested-With", "x");
		// The split happens at the first = only, so a secret that itself contains = stays whole.
		String secret = cookies(challenge).get(0).split("=", 2)[1];
		String callback = TestPlatform.call("GET", challenge.connection.getHeaderField("X-jazz-web-oauth-url"), "user", null)
				.connection.getHeaderField("Location");
		// The secret passed as request_token_secret, with no cookie, is enough for the exchange to
		// set the token cookie.
		Answer exchanged = TestPlatform.call("GET", callback + "&request_token_secret=" + URLEncoder.encode(secret, StandardCharsets.UTF_8), null, null);
		assertTrue(cookies(exchanged).stream().anyMatch(c -> c.startsWith("jaf_oauth_token=")), cookies(exchanged).toString());
	}

	@Test
	void currentContributorIsTheDelegationServersAnswer() throws Exception {
		Answer answer = TestPlatform.call("GET", server.getUrl()
				+ "/service/com.ibm.team.repository.common.internal.IContributorRestService/currentContributor", "user", null,
				"X-Requested-With", "x");
		assertEquals(200, answer.status);
		assertTrue(answer.body.contains("\"userId\":\"user\""), answer.body);
	}

	@Test
	void delegatedAuthenticationTakesTheIdentityFromThePool() throws Exception {
		// The setting is changed on the running server and reset in finally, so the other tests in
		// the class keep running without delegated authentication.
		server.getSettings().setProperty("delegatedAuthentication", "true");
		try {
			Answer answer = TestPlatform.call("GET", proxy(jts.url + "/whoami"), "admin", null, "X-Requested-With", "x");
			assertEquals("admin", answer.body);
		} finally {
			server.getSettings().setProperty("delegatedAuthentication", "false");
		}
	}

	/**
	 * Parses every Set-Cookie header into name=value pairs and skips cookies with max-age 0, which
	 * delete rather than set a cookie. A cookie with no Max-Age reports -1 and is kept, and an
	 * answer without the header gives an empty list.
	 */
	static List<String> cookies(Answer answer) {
		List<String> result = new ArrayList<String>();
		for (String header : answer.connection.getHeaderFields().getOrDefault("Set-Cookie", List.of())) {
			for (HttpCookie cookie : HttpCookie.parse(header)) {
				if (cookie.getMaxAge() != 0) {
					result.add(cookie.getName() + "=" + cookie.getValue());
				}
			}
		}
		return result;
	}
}
