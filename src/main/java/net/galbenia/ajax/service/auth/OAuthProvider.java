/*
 * Signs proxied requests to a friend server with OAuth access tokens stored per user. The
 * constructor reads the friend's root services document for the request-token, authorization and
 * access-token URLs and pairs them with the friend's consumer key and secret. For each user,
 * getCredentials looks up a stored token, processRequest signs the outgoing request with it, and
 * rewriteRequest copies filtered cookies from the incoming servlet request. wasNotAuthenticated
 * reads the remote response, and challengeCredentials answers with 401 and a URL where the user
 * can authorize a token. Providers are equal exactly when their friend ids are equal.
 */
package net.galbenia.ajax.service.auth;

import net.galbenia.ajax.service.internal.util.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.util.oauth.OAuthAccessTokenStorageService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.service.sso.CookieFilter;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

/**
 * Security context and credentials handler for OAuth token-administered remote service.
 */
class OAuthProvider extends AuthProvider<OAuthProvider.OAuthCredentials> {
	/**
	 * Consumer key and secret used to sign every outgoing request.
	 */
	final OAuthConsumerProperties consumer;
	final OAuthProviderProperties provider;
	final IFriend friend;
	final String friendId;

	OAuthProvider(IFriend friend) {
		String friendsRootservice = friend.getRootServicesLocation().toString();
		RootServicesUtil rootServicesUtil = RootServicesUtil.instance(friendsRootservice);
		RootServicesUtil.IStatus status = rootServicesUtil.initRootServicesDoc();
		// If the root services document cannot be loaded, construction fails with an unchecked
		// exception and no provider exists for this friend.
		if (!status.isOK())
			throw new RuntimeException(status.getException());
		OAuthConsumerProperties oauthConsumerProps = new OAuthConsumerProperties(friend.getOauthConsumerKey(),
			friend.getOauthConsumerSecret());
		OAuthProviderProperties oauthProviderProps = new OAuthProviderProperties(
			rootServicesUtil.getOauthRequestTokenUrl(),
			rootServicesUtil.getOauthUserAuthorizationUrl(), rootServicesUtil.getOauthAccessTokenUrl());

		this.friend = friend;
		this.friendId = friend.getId();
		this.consumer = oauthConsumerProps;
		this.provider = oauthProviderProps;
	}

	boolean allowRedirect(OAuthCredentials credentials, HttpResponse response,
		HttpContext context)
	{
		String location = response.getFirstHeader("Location").getValue();
		for (String domain : friend.getOauthDomainURIs())
			if (location.startsWith(domain))
				return true;
		return false;
	}

	/**
	 * Responds with 401 and the URL at which the user can authorize an OAuth
	 * access token for the remote service.
	 */
	@Override
	public void challengeCredentials(RemoteUser user)
		throws IOException
	{
		String baseURL = ServletUtil.externalContext(user.request);
		// Passed on unchanged to the storage service, which builds it into the authorization URL.
		String chainedCallback = user.request.getHeader("X-jazz-proxy-chained-callback");

		// Request a new token from the Jazz service and redirect to authorize it
		user.response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

		// Only clients that send the auth-client-level header are treated as non-legacy.
		boolean legacyClient = true;
		if (user.request.getHeader("X-jazz-downstream-auth-client-level") != null)
			legacyClient = false;

		// The URL is tied to the friend, the user id and, for functional admins only, the context
		// query parameter.
		String authURL = OAuthAccessTokenStorageService.instance()
			.requestAuthenticationURL(friend, user.getId(), getContext(user),
				baseURL, chainedCallback, legacyClient);
		AuthenticatingClientService.LOG.trace("Setting X-jazz-web-oauth-url header to: ", authURL);
		user.response.setHeader("X-jazz-web-oauth-url", authURL);
		// send standard WWW-Authenticate header
		user.response.setHeader("WWW-Authenticate", "DownstreamAuth");
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof OAuthProvider) {
			OAuthProvider other = (OAuthProvider) obj;
			// Identity depends only on friendId, so two providers for the same friend are
			// interchangeable; hashCode uses the same field.
			return other.friendId.equals(friendId);
		}
		return false;
	}

	String getContext(RemoteUser user) {
		// Non-admins never get a context, so their tokens are stored and looked up without one.
		if (!user.isFunctionalAdmin())
			return null;
		return ServletUtil.queryParam(user.request, "context");
	}

	/**
	 * Looks up the OAuth access token for the remote service. Uses the oauth_token
	 * parameter from the request where present to identify the original authorization
	 * introduced.
	 */
	@Override
	public OAuthCredentials getCredentials(RemoteUser user) throws IOException {
		// The oauth_token parameter lets the storage service match the authorization the user just
		// completed.
		String requestToken = ServletUtil.queryParam(user.request, "oauth_token");
		OAuthAccessToken token = OAuthAccessTokenStorageService.instance()
			.getOAuthAccess(friend, user.getId(), getContext(user), requestToken);
		if (token != null) {
			AuthenticatingClientService.LOG.trace("Using OAuth Access Token: ", token.token);
			return new OAuthCredentials(token, user.request);
		}
		AuthenticatingClientService.LOG.trace("No OAuth Access Token Found");
		// Credentials are still returned without a token so that rewriteRequest can forward
		// cookies; processRequest then leaves the headers alone.
		return new OAuthCredentials(null, user.request);
	}

	@Override
	public int hashCode() {
		return friendId.hashCode();
	}

	/**
	 * Replaces the Authorization header with an OAuth one for the user's access
	 * token, if there is one.
	 */
	@Override
	void processRequest(OAuthCredentials credentials, HttpRequest request, HttpContext context)
		throws IOException
	{
		try {
			if (credentials.accessToken != null) {
				// Any Authorization header from the incoming request is removed so the remote sees
				// only the OAuth one.
				request.removeHeaders("Authorization");
				OAuthHelper.addAuthorizationHeader(request, consumer, credentials.accessToken, true);
				if (AuthenticatingClientService.LOG.isTracing())
					AuthenticatingClientService.LOG.trace("OAuth Authorization header added: ",
						request.getFirstHeader("Authorization").toString());
			}
		} catch (URISyntaxException e) { throw new RuntimeException(e); }
	}

	@Override
	HttpRequest rewriteRequest(OAuthCredentials credentials, HttpRequest request) {
		AuthenticatingClientService.LOG.trace("Adding SSO Cookies:");
		// With null credentials the request is returned unchanged and no cookies are added.
		if (credentials != null) {
			String targetURL = request.getRequestLine().getUri();
			Enumeration<String> cookies = credentials.request.getHeaders("Cookie");
			while (cookies.hasMoreElements()) {
				String cookie = cookies.nextElement();
				String filtered = CookieFilter.getInstance().filter(targetURL, cookie);
				AuthenticatingClientService.LOG.trace("Cookie: ", cookie, "\nfiltered to: ", filtered);
				// The filter drops a cookie for this target URL by returning null.
				if (filtered != null)
					request.addHeader("Cookie", filtered);
			}
		}
		return request;
	}

	@Override
	public String toString() {
		return "OAuthProvider:" + provider.userAuthorizationURL;
	}

	public boolean wasNotAuthenticated(HttpResponse response)
		throws IOException
	{
		// For 200 or 302, the auth-msg header value "authrequired" means not authenticated. For
		// 401, a WWW-Authenticate value that does not start with DownstreamAuth gives true and one
		// that does gives false. A 401 without that header gives true only when
		// X-jazz-web-oauth-url is present. All other statuses give false.
		switch (response.getStatusLine().getStatusCode()) {
		case HttpServletResponse.SC_OK:
		case HttpServletResponse.SC_MOVED_TEMPORARILY:
			Header header = response.getFirstHeader(
				"X-com-ibm-team-repository-web-auth-msg");
			if (header != null && "authrequired".equals(header.getValue()))
				return true;
			return false;
		case HttpServletResponse.SC_UNAUTHORIZED:
			/*
			 * Ignore failures which are not associated with our OAuth instance
			 */
			if (response.containsHeader(HttpHeaders.WWW_AUTHENTICATE))
				return !response.getFirstHeader(HttpHeaders.WWW_AUTHENTICATE).
					getValue().startsWith("DownstreamAuth");
			return response.containsHeader("X-jazz-web-oauth-url");
		default:
			return false;
		}
	}

	/**
	 * Token may be null; the servlet request is kept so that its Cookie headers can be copied onto
	 * the outgoing request.
	 */
	static class OAuthCredentials extends Credentials {
		final OAuthAccessToken accessToken;
		final HttpServletRequest request;

		OAuthCredentials(OAuthAccessToken accessToken, HttpServletRequest request) {
			this.accessToken = accessToken;
			this.request = request;
		}
	}
}
