/*
 * Runs one friend server and one server with a local repository whose friend.jts settings point at
 * it. The server also has two local consumers, fc and fa, the latter marked as a functional admin.
 * Tests drive the proxy's OAuth flow to the friend: a 401 with a DownstreamAuth challenge and an
 * authorization URL, authorization that redirects to /oauthCallback, and the callback page, after
 * which proxied calls reach the friend as the caller. Others cover the chained callback, the
 * compatibility redirect, and callers who bring their own OAuth signature or jauth token. Stored
 * tokens persist across tests on the shared servers, so one test logs admin out before running the
 * flow again.
 */
package net.galbenia.ajax.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;
import com.ibm.team.server.standin.PlatformServer;

import net.galbenia.ajax.service.TestPlatform.Answer;

/** OAuth with a friend server J, from an instance F with a local repository, and callers who bring their own credentials. */
class FriendOAuthTest {
	static TestPlatform.Friend jts;
	static PlatformServer server;
	/**
	 * Header pair passed as the varargs tail of TestPlatform.call to mark calls as script
	 * requests.
	 */
	static final String[] XHR = { "X-Requested-With", "x" };

	@BeforeAll
	static void start() throws Exception {
		jts = TestPlatform.startFriend("consumer.fkey.secret", "fsecret");
		server = TestPlatform.start("friend.jts.rootServices", jts.url + "/rootservices", "friend.jts.consumerKey", "fkey",
				"friend.jts.consumerSecret", "fsecret", "friend.jts.oauthDomains", jts.url,
				"consumer.fc.secret", "fcsecret", "consumer.fa.secret", "fasecret", "consumer.fa.functionalAdmin", "true");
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
	void friendUrlIsChallengedThenAuthorizedThenSigned() throws Exception {
		Answer challenge = TestPlatform.call("GET", proxy(jts.url + "/whoami"), "user", null, XHR);
		assertEquals(401, challenge.status);
		assertEquals("DownstreamAuth", challenge.connection.getHeaderField("WWW-Authenticate"));
		String authorizationUrl = challenge.connection.getHeaderField("X-jazz-web-oauth-url");
		assertTrue(authorizationUrl.startsWith(jts.url + "/oauth-authorize?oauth_token="), authorizationUrl);

		Answer authorized = TestPlatform.call("GET", authorizationUrl, "user", null);
		assertEquals(302, authorized.status);
		String callback = authorized.connection.getHeaderField("Location");
		assertTrue(callback.startsWith(server.getUrl() + "/oauthCallback?"), callback);

		// Only the verifier in the callback is replaced. The page still answers 200, but no access
		// token results, so the next proxied call is challenged again.
		Answer badVerifier = TestPlatform.call("GET", callback.replaceFirst("oauth_verifier=[^&]*", "oauth_verifier=bad"), "user", null);
		assertEquals(200, badVerifier.status);
		assertEquals(401, TestPlatform.call("GET", proxy(jts.url + "/whoami"), "user", null, XHR).status);

		// the bad verifier used the request token up: authorize a new one
		challenge = TestPlatform.call("GET", proxy(jts.url + "/whoami"), "user", null, XHR);
		// A fresh challenge and authorization give a callback with a valid verifier.
		callback = TestPlatform.call("GET", challenge.connection.getHeaderField("X-jazz-web-oauth-url"), "user", null)
				.connection.getHeaderField("Location");
		Answer page = TestPlatform.call("GET", callback, "user", null);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("authorized"));

		Answer signed = TestPlatform.call("GET", proxy(jts.url + "/whoami"), "user", null, XHR);
		assertEquals(200, signed.status);
		assertEquals("user", signed.body);
	}

	@Test
	void chainedCallbackIsFollowedOnlyOnThisServer() throws Exception {
		// A chained callback on another host is not followed: the plain authorized page is shown
		// instead of a redirect.
		Answer elsewhere = authorizeWithChainedCallback("https://elsewhere.example/next");
		assertEquals(200, elsewhere.status);
		assertTrue(elsewhere.body.contains("authorized"));
		// Logging admin out drops the token just stored, so the second run is challenged again and
		// reaches the callback.
		TestPlatform.call("GET", server.getUrl() + "/proxy/logout", "admin", null, XHR);

		// A chained callback on this server's own URL is answered with a redirect to it, and the
		// proxied call then carries admin.
		Answer redirect = authorizeWithChainedCallback(server.getUrl() + "/next");
		assertEquals(302, redirect.status);
		assertEquals(server.getUrl() + "/next", redirect.connection.getHeaderField("Location"));
		assertEquals("admin", TestPlatform.call("GET", proxy(jts.url + "/whoami"), "admin", null, XHR).body);
	}

	static Answer authorizeWithChainedCallback(String chainedCallback) throws Exception {
		// Requests a challenge carrying the chained callback header, authorizes it at the friend
		// as admin, and follows the returned Location, answering what the callback gives.
		Answer challenge = TestPlatform.call("GET", proxy(jts.url + "/whoami"), "admin", null, "X-Requested-With", "x",
				"X-jazz-proxy-chained-callback", chainedCallback);
		String callback = TestPlatform.call("GET", challenge.connection.getHeaderField("X-jazz-web-oauth-url"), "admin", null)
				.connection.getHeaderField("Location");
		return TestPlatform.call("GET", callback, "admin", null);
	}

	@Test
	void compatibilityRedirectsToTheFriendsAuthorization() throws Exception {
		// oauth_token names the friend by id, and oauth_callback is URL-encoded. The callback must
		// point at this server and the friend id must be known, otherwise the answer is 400.
		String compatibility = server.getUrl() + "/oauthCompatibility?oauth_token=jts&oauth_callback=";
		Answer answer = TestPlatform.call("GET", compatibility
				+ URLEncoder.encode(server.getUrl() + "/cb?request_token_secret=user", StandardCharsets.UTF_8), "user", null);
		assertEquals(302, answer.status);
		assertTrue(answer.connection.getHeaderField("Location").startsWith(jts.url + "/oauth-authorize?oauth_token="));
		assertEquals(400, TestPlatform.call("GET", compatibility
				+ URLEncoder.encode("https://elsewhere.example/cb?request_token_secret=user", StandardCharsets.UTF_8), "user", null).status);
		assertEquals(400, TestPlatform.call("GET", compatibility.replace("=jts&", "=unknown&")
				+ URLEncoder.encode(server.getUrl() + "/cb?request_token_secret=user", StandardCharsets.UTF_8), "user", null).status);
	}

	@Test
	void oauthSignedCallersAreIdentifiedThroughCheckAuth() throws Exception {
		String base = server.getUrl();
		// This server acts as its own OAuth provider at its three endpoints, with fc as the
		// consumer.
		OAuthProviderProperties provider = new OAuthProviderProperties(base + "/oauth-request-token", base + "/oauth-authorize",
				base + "/oauth-access-token");
		OAuthConsumerProperties consumer = new OAuthConsumerProperties("fc", "fcsecret");
		OAuthRequestToken requestToken = OAuthHelper.getNewRequestToken(provider, consumer, null);
		// Authorizing the request token as user answers the verifier as the body, which the
		// exchange below needs.
		String verifier = TestPlatform.call("GET", base + "/oauth-authorize?oauth_token=" + requestToken.token, "user", null).body;
		OAuthAccessToken token = OAuthHelper.exchangeRequestTokenForAccessToken(provider, consumer,
				new OAuthRequestToken(requestToken.token, requestToken.secret, verifier));

		String url = proxy(base + "/whoami");
		Answer signed = TestPlatform.call("GET", url, null, null, "X-Requested-With", "x", "Authorization",
				OAuthHelper.authorization("GET", url, "fc", "fcsecret", token.token, token.secret));
		assertEquals("user", signed.body);

		// The functional-admin consumer signs with no token and names the user to act for in the
		// user parameter, which is part of the signed URL.
		String forUser = url + "&user=user";
		Answer functionalAdmin = TestPlatform.call("GET", forUser, null, null, "X-Requested-With", "x", "Authorization",
				OAuthHelper.authorization("GET", forUser, "fa", "fasecret", null, null));
		assertEquals("user", functionalAdmin.body);
	}

	@Test
	void jauthCallersAreIdentifiedThroughCheckToken() throws Exception {
		// The body reads user_token= followed by the value, and the prefix is cut off so only the
		// value remains.
		String userToken = TestPlatform.call("GET", server.getUrl() + "/jauth-issue-token", "admin", null).body.substring("user_token=".length());
		Answer answer = TestPlatform.call("GET", proxy(server.getUrl() + "/whoami"), null, null, "X-Requested-With", "x",
				"Authorization", "jauth user_token=" + userToken);
		assertEquals("admin", answer.body);
		Answer unknown = TestPlatform.call("GET", proxy(server.getUrl() + "/whoami"), null, null, "X-Requested-With", "x",
				"Authorization", "jauth user_token=unknown");
		// the caller is not identified, and nothing goes out
		assertEquals("", unknown.body);
	}
}
