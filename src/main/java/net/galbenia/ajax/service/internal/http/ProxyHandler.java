/*
 * Relays a client request to a target URL and writes the target's answer back into the client
 * response. The target comes from a context override attribute, a "uri" query parameter or a path
 * segment after "/proxy/". handle rejects requests that fail the CSRF check and looks up the
 * target's friend OAuth settings. It then chooses between forwardToUri and forwardToJTS.
 * forwardToUri checks the target against the whitelist, builds an outgoing request with filtered
 * headers and cookies, adds an OAuth Authorization header when an access token is available, and
 * follows redirects recursively up to MAX_REDIRECTS. forwardToJTS relays the request through the
 * single configured friend's own proxy endpoint and keeps that proxy's cookies packed in one local
 * cookie. The OAuth domains that getOAuthProperties adds to the shared whitelist decide which
 * later targets forwardToUri accepts.
 */
package net.galbenia.ajax.service.internal.http;

import com.ibm.team.http.client.IHttpClientService;
import net.galbenia.ajax.service.internal.util.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;
import com.ibm.team.jfs.app.util.oauth.OAuthCookieNames;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.BootstrapProperties;
import net.galbenia.ajax.service.internal.nls.Messages;
import net.galbenia.ajax.service.internal.util.EnvironmentUtil;
import net.galbenia.ajax.service.internal.util.HttpUtil;
import net.galbenia.ajax.service.internal.util.IJFAMProxyWhitelist;
import net.galbenia.ajax.service.internal.util.RequestUtil;
import net.galbenia.ajax.service.sso.CookieFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpDateGenerator;
import org.eclipse.osgi.util.NLS;

/**
 * Passes the HTTP client service to AbstractRequestHandler; this class reads it back as
 * httpClientService for send and finalizeResponse.
 */
public class ProxyHandler extends AbstractRequestHandler {

	/**
	 * Marker that getIWidgetProxyUrl looks for in the request path; the text after "/proxy" is
	 * turned into the target URL.
	 */
	private static final String PROXY_PATH = "/proxy";
	/**
	 * Initial redirect budget that handle gives forwardToUri. Each redirect that is followed
	 * lowers it by one, so five redirects are followed and a sixth ends in a cannot-redirect
	 * denied response.
	 */
	public static final int MAX_REDIRECTS = 5;

	/**
	 * Message keys resolved through Messages: as server strings for log warnings, or as client
	 * strings localized for the servlet request in response bodies.
	 */
	private static final String NLS_NO_PROXY_URI =
	    "ProxyHandler.extractProxyUri.noProxyUri"; //$NON-NLS-1$
	private static final String NLS_INVALID_URI =
	    "ProxyHandler.extractProxyUri.invalidUri"; //$NON-NLS-1$
	private static final String NLS_MISS_NOT_IN_LIST =
	    "ProxyHandler.WhiteList.notInWhitelist"; //$NON-NLS-1$
	private static final String NLS_WHITELIST_URI_ERROR =
	    "ProxyHandler.WhiteList.whiteListMalformedUriError"; //$NON-NLS-1$
	private static final String NLS_WHITELIST_MISS =
	    "ProxyHandler.processDeniedResponse.whitelistMiss"; //$NON-NLS-1$
	private static final String NLS_CANNOT_REDIRECT =
	    "ProxyHandler.processDeniedResponse.cannotRedirect"; //$NON-NLS-1$
	private static final String NLS_INVALID_FRONTING_APP =
	    "ProxyHandler.processDeniedResponse.invalidFrontingAppFrinds"; //$NON-NLS-1$
	private static final String NLS_TIMEOUT =
	    "ProxyHandler.processErrorResponse.timeout"; //$NON-NLS-1$
	private static final String NLS_EXCEPTION =
		"ProxyHandler.processErrorResponse.exception"; //$NON-NLS-1$
	private static final String NLS_AUTH_REQUESTED =
		"ProxyHandler.processOAuthAuthorizationRequiredResponse.authRequested"; //$NON-NLS-1$

	/**
	 * Volatile so that a service set through setProxyWhitelist is seen by request threads without
	 * locking; null means no configured whitelist entries.
	 */
	private volatile IJFAMProxyWhitelist proxyWhitelist;
	private static final Log LOG = LogFactory.getLog(ProxyHandler.class);

	/**
	 * Header that tells the client the provider's authorization URL on a locally built 401;
	 * isNotAuthorized also accepts it on a target's 401 as an authentication demand.
	 */
	private static final String X_OAUTH_AUTHORIZATION_URL = "X-jazz-web-oauth-url"; //$NON-NLS-1$

	/**
	 * Static, so setDirectProxyMode affects every handler instance; isDirectProxy also returns
	 * true without it when a local repository exists.
	 */
	private static boolean directProxyMode = false;

	/**
	 * Added to every response this handler builds itself (denied, OAuth-required, error), carrying
	 * the front-side URL, which sets them apart from relayed target responses.
	 */
	private static final String LOCAL_RESPONSE_HEADER = "X-net-jazz-ajax-proxy"; //$NON-NLS-1$

	public void setProxyWhitelist(IJFAMProxyWhitelist service) {
		this.proxyWhitelist = service;
	}

	/**
	 * Builds a new list from the whitelist service on every call. A missing service or a null
	 * array gives an empty list, and entries that fail URI parsing are logged and skipped, so one
	 * bad entry does not disable the others.
	 */
	private List<URI> getAuthConfigurationWhitelist() {
		ArrayList<URI> list = new ArrayList<URI>();
		if (proxyWhitelist == null)
			return list;
  	
		String[] uriStrs = proxyWhitelist.getProxyWhiteListUrls();
		if (uriStrs == null)
			return list;
		
		for (String uriStr : uriStrs) {
			try {
				list.add(new URI(uriStr));
			}
			catch (URISyntaxException e) {
				LOG.warn(NLS.bind(Messages.getServerString(NLS_WHITELIST_URI_ERROR), uriStr));
			}
		}
			
		return list;
	}

	/**
	 * Holds what forwardToUri needs to sign requests and to start authorization. The constructor
	 * throws IllegalArgumentException for a null consumer, provider or friend; the realm may be
	 * null and then appears as "null" in the WWW-Authenticate header.
	 */
	private class OAuthProperties {
		// NonNull
		public final OAuthConsumerProperties oauthConsumerProperties;
		public final OAuthProviderProperties oauthProviderProperties;
		public final IFriend friend; // NonNull
		public final String oauthRealm;

		public OAuthProperties(OAuthConsumerProperties oauthConsumerProperties,
		                       OAuthProviderProperties oauthProviderProperties,
		                       IFriend friend,
		                       String oauthRealm) {
			if (oauthConsumerProperties == null || oauthProviderProperties == null || friend == null)
				throw new IllegalArgumentException();
			this.oauthConsumerProperties = oauthConsumerProperties;
			this.oauthProviderProperties = oauthProviderProperties;
			this.friend = friend;
			this.oauthRealm = oauthRealm;
		}
	}

	private class Whitelist {

		private Set<String> allowedPaths = new HashSet<String>();
		
		/**
		 * Checks the collected local paths first and then the configured list, which is read and
		 * normalized again on every call. A URI that cannot be normalized is denied.
		 */
		public boolean allows(URI allowUri) {
			
			String allowUriStr = normalizeUri(allowUri);
			
			// if we can't normalize it, assume the worst
			if (allowUriStr == null)
				return false;
	
			// first, check against local servers
			synchronized (allowedPaths) {
				for (String path : allowedPaths)
					if (matchesPrefix(allowUriStr, path))
						return true;
			}
		
			// if we didn't see it, try the auth config list
			List<URI> authConfigWhitelist = getAuthConfigurationWhitelist();
			for (URI uri : authConfigWhitelist) {
				String normalizedUri = normalizeUri(uri);
				if (normalizedUri != null) {				
					if (matchesPrefix(allowUriStr, normalizedUri))
						return true;
				}
			}
			
			return false;
	
		}

		/**
		 * Stores the normalized form so that later checks in allows compare like with like;
		 * unparseable or hostless paths are logged and ignored.
		 */
		public void addPath(String path) {
			try {
				String normalizedUri = normalizeUri(new URI(path));
				if (normalizedUri != null) {
					synchronized (allowedPaths) {
						allowedPaths.add(normalizedUri);
					}
				}
			}
			catch (URISyntaxException e) {
				LOG.warn(NLS.bind(Messages.getServerString(NLS_WHITELIST_URI_ERROR), path));
			}
		}

		private boolean matchesPrefix(String uriStr, String prefix) {
			if (!uriStr.startsWith(prefix))
				return false;
			if (uriStr.length() == prefix.length() || prefix.endsWith("/")) //$NON-NLS-1$
				return true;
			return uriStr.charAt(prefix.length()) == '/';
		}

		/**
		 * Joins the host part from HttpUtil with the normalized path and drops query and fragment.
		 * Returns null, after a warning, when no host can be derived or the path cannot be
		 * rebuilt.
		 */
		private String normalizeUri(URI uri) {
			HttpHost host = HttpUtil.getHostForUri(uri);
			if (host == null) {
				LOG.warn(NLS.bind(Messages.getServerString(NLS_WHITELIST_URI_ERROR), uri));
				return null;
			}
			String path = uri.getPath();
			if (path != null) {
				try {
					// Rebuilding a URI from the path alone lets normalize() remove "." and ".."
					// segments. For example, "/a/../b" becomes "/b", so dot segments cannot make a
					// path look like it lies under an allowed "/a" prefix.
					path = new URI(null, null, path, null).normalize().getPath();
				}
				catch (URISyntaxException e) {
					LOG.warn(NLS.bind(Messages.getServerString(NLS_WHITELIST_URI_ERROR), uri));
					return null;
				}
			}
			return new StringBuilder().append(host.toURI()).append(path).toString();
		}

	}

	/**
	 * One matcher per handler. whitelistMisses records the hosts already warned about, so
	 * logWhitelistMiss logs each host once.
	 */
	private final Whitelist whitelist = new Whitelist();
	private final Set<HttpHost> whitelistMisses = new HashSet<HttpHost>();
	/**
	 * Parses the expires attributes of Set-Cookie headers in forwardToJTS; the instance is shared,
	 * so callers parse with a clone.
	 */
	private final DateFormat dateFormat;
	/**
	 * The epoch formatted in GMT, used as the expiry date that makes a client drop the
	 * access-token cookie.
	 */
	private final String THE_PAST;

	{
		// Pattern of HTTP dates such as "Thu, 01 Jan 1970 00:00:00 GMT"; Locale.US keeps the day
		// and month names in English whatever the server locale.
		dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US); //$NON-NLS-1$
		dateFormat.setTimeZone(HttpDateGenerator.GMT);
		THE_PAST = dateFormat.format(new Date(0));
	}

	public ProxyHandler(IHttpClientService httpClientService) {
		super(httpClientService);
	}

	/**
	 * Copies the method, uses the absolute target URI as the request line with HTTP/1.1, and
	 * reuses the original entity object for the body. Headers pass through isTransferableHeader.
	 * Cookie headers are reduced by CookieFilter for the target URI and dropped completely when
	 * the filter returns null.
	 */
	private static HttpRequest deriveProxyRequest(HttpRequest originalRequest, URI uri) {

		HttpRequest proxyRequest = null;

		String remoteUri = uri.toString();

		String method = originalRequest.getRequestLine().getMethod();

		if (originalRequest instanceof HttpEntityEnclosingRequest) {
			proxyRequest = new BasicHttpEntityEnclosingRequest(method, remoteUri, HttpVersion.HTTP_1_1);
			HttpEntity originalEntity =
			    ((HttpEntityEnclosingRequest) originalRequest).getEntity();
			((HttpEntityEnclosingRequest) proxyRequest).setEntity(originalEntity);
		}
		else {
			proxyRequest = new BasicHttpRequest(method, remoteUri, HttpVersion.HTTP_1_1);
		}

		for (Header header : originalRequest.getAllHeaders()) {
			if (isTransferableHeader(header)) {
				proxyRequest.addHeader(header);
			}
			else if ("Cookie".equalsIgnoreCase(header.getName())) { //$NON-NLS-1$
				String filteredCookies =
				    CookieFilter.getInstance().filter(uri.toString(), header.getValue());
				if (filteredCookies != null) {
					proxyRequest.addHeader("Cookie", filteredCookies); //$NON-NLS-1$
				}
			}
		}

		// Set timeout (milliseconds); the header gives it in seconds
		int timeout = 600000;
		if (originalRequest.containsHeader("X-socket-timeout")) { //$NON-NLS-1$
			try {
				timeout =
				    Integer.parseInt(originalRequest.getFirstHeader("X-socket-timeout").getValue()) * 1000; //$NON-NLS-1$
				if (timeout < 1000) {
					throw new IllegalArgumentException("X-socket-timeout header value can not be less than 1000"); //$NON-NLS-1$
				}
			}
			catch (NumberFormatException e) {
				LOG.error("X-socket-timeout header value could not be parsed", e); //$NON-NLS-1$
			}
		}
		// Stored on the request's own parameters, so the timeout applies to this one outgoing
		// request only.
		proxyRequest.getParams().setIntParameter("http.socket.timeout", timeout); //$NON-NLS-1$

		return proxyRequest;
	}

	/**
	 * Drops null headers, any Authorization whose value starts with "OAuth", names starting with
	 * "$", and Cookie, which deriveProxyRequest filters separately. All other headers, including
	 * Authorization with other schemes, are copied to the target.
	 */
	private static boolean isTransferableHeader(Header header) {

		if (header == null)
			return false;

		if ("Authorization".equalsIgnoreCase(header.getName())) { //$NON-NLS-1$
			return !header.getValue().startsWith("OAuth"); //$NON-NLS-1$
		}

		if (header.getName().startsWith("$")) { //$NON-NLS-1$
			return false;
		}

		if ("Cookie".equalsIgnoreCase(header.getName())) { //$NON-NLS-1$
			return false;
		}

		return true;
	}

	/**
	 * Sends through the shared client service to proxyHost. Every Set-Cookie from the target is
	 * removed before the response goes back, so target cookies never reach the client on this
	 * path.
	 */
	private HttpResponse executeRequest(
	        HttpHost proxyHost, URI proxyUri, HttpRequest proxyRequest, HttpContext context)
	        throws HttpException, IOException {

		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder().append("targetRequest:").append(proxyRequest.getRequestLine()).toString()); //$NON-NLS-1$
			for (Header h : proxyRequest.getAllHeaders()) {
				LOG.debug(new StringBuilder().append("    ").append(h.getName()).append(": ").append(h.getValue()).toString()); //$NON-NLS-1$
			}
		}

		HttpResponse targetResponse = this.httpClientService.send(proxyHost, proxyRequest);

		logResponse(targetResponse, "targetResponse"); //$NON-NLS-1$

		// Throw away Set-Cookie headers returned from the target server
		targetResponse.removeHeaders("Set-Cookie"); //$NON-NLS-1$

		return targetResponse;
	}

	/**
	 * Picks the target in this order: the context override attribute, the single-valued "uri"
	 * query parameter, then the iWidget path form. No result raises HttpException with the
	 * no-proxy-uri message, and an unparseable URI raises one with the invalid-uri message.
	 */
	private URI extractProxyUri(HttpRequest originalRequest, HttpContext context) throws HttpException {

		String proxyUrlStr = null;

		String overrideUrl =
		    (String) context.getAttribute("net.galbenia.ajax.service.ProxyUrlOverride"); //$NON-NLS-1$
		if (overrideUrl != null) {
			proxyUrlStr = overrideUrl;
		}
		else {
			String uriStr = originalRequest.getRequestLine().getUri();
			try {
				URI uri = new URI(uriStr);
				Map<String, String> params = RequestUtil.getSingleValueQueryParams(uri.getRawQuery());
				proxyUrlStr = params.get("uri"); //$NON-NLS-1$
				if (proxyUrlStr == null) {
					// See if it's a IWidget URL
					proxyUrlStr = getIWidgetProxyUrl(uriStr);
				}
			}
			catch (URISyntaxException e) {
				throw new HttpException(NLS.bind(Messages.getServerString(NLS_INVALID_URI), uriStr));
			}
			catch (UnsupportedEncodingException e) {
				throw new HttpException(e.getMessage(), e);
			}
		}

		if (proxyUrlStr == null) {
			throw new HttpException(Messages.getServerString(NLS_NO_PROXY_URI));
		}

		URI proxyUrl = null;
		try {
			proxyUrl = new URI(proxyUrlStr);
		}
		catch (URISyntaxException e) {
			throw new HttpException(NLS.bind(Messages.getServerString(NLS_INVALID_URI), proxyUrlStr));
		}

		return proxyUrl;

	}

	private static String getIWidgetProxyUrl(String path) {
		if (path == null)
			return null;
		int uriStart = path.indexOf(PROXY_PATH + "/"); //$NON-NLS-1$
		if (uriStart < 0)
			return null;
		path = path.substring(uriStart + PROXY_PATH.length());
		return path.replaceFirst("^/(https?)/", "$1://") //$NON-NLS-1$ //$NON-NLS-2$
		           .replaceFirst("(://[^/]+)%3[aA]", "$1:"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns null when there is no friends config, the URI matches no friend's OAuth domain, the
	 * friend lacks a root services location, or any of the three OAuth URLs is missing. A root
	 * services load failure is thrown: HttpHostConnectException as is, so handle answers 504, and
	 * other failures wrapped. Called from both handle and forwardToUri, so this lookup runs again
	 * for every redirect hop.
	 */
	OAuthProperties getOAuthProperties(URI proxyUri) throws HttpHostConnectException, HttpException {
		final FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();

		if (friendsConfig == null) {
			LOG.warn("getOAuthProperties - unable get friend config"); //$NON-NLS-1$
			return null;
		}

		final IFriend friend = friendsConfig.getFriendMatchForOauthDomain(proxyUri);
		if (friend == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder().append("getOAuthProperties - not a friend:").append(proxyUri).toString()); //$NON-NLS-1$
			}
			return null;
		}
		else if (friend.getRootServicesLocation() == null) {
			LOG.warn(new StringBuilder().append("getOAuthProperties - Invalid friend, no root service location:").append(proxyUri).toString()); //$NON-NLS-1$
			return null;
		}
		else {
			final String friendsRootservice = friend.getRootServicesLocation().toString();
			final RootServicesUtil rootServicesUtil = RootServicesUtil.instance(friendsRootservice);
			final RootServicesUtil.IStatus status = rootServicesUtil.initRootServicesDoc();
			if (!status.isOK()) {
				Throwable t = status.getException();
				LOG.warn(new StringBuilder().append("getOAuthProperties - Unable to load friend's root service document:").append(friendsRootservice).toString(), t); //$NON-NLS-1$
				// Kept as its own type because handle catches HttpHostConnectException separately
				// and maps it to a gateway timeout.
				if (t instanceof HttpHostConnectException) {
					throw (HttpHostConnectException) t;
				}
				else {
					throw new HttpException(t.getMessage(), t);
				}
			}

			final OAuthConsumerProperties oauthConsumerProps = new OAuthConsumerProperties(friend.getOauthConsumerKey(), friend.getOauthConsumerSecret());
			final String requestTokenUrl = rootServicesUtil.getOauthRequestTokenUrl();
			final String userAuthorizationUrl = rootServicesUtil.getOauthUserAuthorizationUrl();
			final String accessTokenUrl = rootServicesUtil.getOauthAccessTokenUrl();
			final String oauthRealm = rootServicesUtil.getOauthRealmName();

			// without all OAuth urls the request is processed as is => no OAuth properties
			OAuthProperties oauthProps = null;
			if (requestTokenUrl != null && userAuthorizationUrl != null && accessTokenUrl != null) {
				final OAuthProviderProperties oauthProviderProps = new OAuthProviderProperties(requestTokenUrl, userAuthorizationUrl, accessTokenUrl);
				oauthProps = new OAuthProperties(oauthConsumerProps, oauthProviderProps, friend, oauthRealm);
			}

			// add the oauth domains to the whitelist also
			final List<String> domains = rootServicesUtil.getOauthDomains();
			if (domains != null) {
				for (String oauthDomain : domains) {
					whitelist.addPath(oauthDomain);
				}
			}
			return oauthProps;
		}
	}

	/**
	 * Handles every failure itself. HttpHostConnectException becomes 504. Any other Throwable,
	 * including the HttpException for a missing or invalid target, becomes 500 with the exception
	 * message. Only ThreadDeath propagates.
	 */
	public void handle(HttpRequest request, HttpResponse response, HttpContext context)
	    throws HttpException, IOException {

		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder().append("handle:").append(request.getRequestLine()).toString()); //$NON-NLS-1$
			for (Header h : request.getAllHeaders()) {
				LOG.debug(new StringBuilder().append("    ").append(h.getName()).append(": ").append(h.getValue()).toString()); //$NON-NLS-1$
			}
		}

		try {
			URI proxyUri = extractProxyUri(request, context);

			// check for CSRF-ness
			if (!CsrfGuard.isCsrfSafe(request, proxyUri.toString())) {
				LOG.debug(new StringBuilder().append("CSRF unsafe:").append(request.getRequestLine()).toString()); //$NON-NLS-1$
				processDeniedResponse(
				    proxyUri, response, context, "ProxyHandler.processDeniedResponse.CsrfDeny"); //$NON-NLS-1$
				return;
			}

			OAuthProperties oauthProperties = getOAuthProperties(proxyUri);

			// Goes direct in direct-proxy mode or for OAuth friends; otherwise forwardToJTS hands
			// the request to the friend server's proxy.
			if (isDirectProxy() || oauthProperties != null) {
				forwardToUri(proxyUri, request, response, context, MAX_REDIRECTS);
			}
			else {
				forwardToJTS(proxyUri, request, response, context);
			}
		}
		catch (HttpHostConnectException e) {
			logException("Connection time out:", e); //$NON-NLS-1$
			processErrorResponse(response, context,
			                     HttpStatus.SC_GATEWAY_TIMEOUT, NLS_TIMEOUT, null);
		}
		catch (ThreadDeath td) {
			// Rethrown before the catch-all so that stopping a thread is not turned into an error
			// response.
			throw td;
		}
		catch (Throwable t) {
			logException("Unexpected exception:", t); //$NON-NLS-1$
			processErrorResponse(response, context,
			                     HttpStatus.SC_INTERNAL_SERVER_ERROR,
			                     NLS_EXCEPTION,
			                     t);
		}
	}

	/**
	 * True when a local repository exists or direct proxy mode was switched on.
	 */
	static boolean isDirectProxy() {
		if (!EnvironmentUtil.hasLocalRepository() && !directProxyMode) {
			return false;
		}
		return true;
	}

	public static void setDirectProxyMode(boolean standAlone) {
		directProxyMode = standAlone;
	}
	/**
	 * Reconstitutes the request with the given URI. This is used internally
	 * to recursively attempt redirects with potentially different URIs, since
	 * the incoming request URI is always the same, but the target
	 * URI of a redirect will be different.
	 */
	private void forwardToUri(URI proxyUri, HttpRequest request, HttpResponse response, HttpContext context, int redirectsLeft)
			throws HttpException, IOException {

		LOG.debug(new StringBuilder().append("forwardToUri:").append(proxyUri.toString()).toString()); //$NON-NLS-1$

		// Recomputed for each hop, because a redirect target may belong to a different friend or
		// to none. It also runs before the whitelist check, so the friend's OAuth domains are
		// already added when that check runs.
		OAuthProperties oauthProperties = getOAuthProperties(proxyUri);

		HttpHost proxyHost = HttpUtil.getHostForUri(proxyUri);

		// Applied on every hop, so a redirect to a host outside the whitelist is denied rather
		// than followed.
		if (!whitelist.allows(proxyUri)) {
			logWhitelistMiss(proxyUri);
			processDeniedResponse(
			        proxyUri, response, context, "ProxyHandler.processDeniedResponse.whitelistMiss"); //$NON-NLS-1$
			return;
		}

		OAuthCookieNames oauthCookieSet = null;

		// derive a request for the proxied URI
		HttpRequest proxyRequest = deriveProxyRequest(request, proxyUri);

		if (oauthProperties != null) {

			try {

				OAuthAccessToken accessToken = null;

				final String contextPath = (String) context.getAttribute("net.galbenia.ajax.service.ServletContextPath"); //$NON-NLS-1$
				// Cookie names are derived per friend and context path. The realm-mapping cookie
				// is added to every OAuth-handled response, whether or not a token is found.
				oauthCookieSet = new OAuthCookieNames(request, oauthProperties.friend, contextPath, new HashSet<IFriend>(FriendsConfig.getFriendsConfig().getFriends()));

				response.addHeader("Set-Cookie", oauthCookieSet.getRealmMappingCookie()); //$NON-NLS-1$

				// Token order: access-token cookies already sent by the client; otherwise an
				// authorized request token is exchanged, and the new access token is stored back
				// as cookies. With neither, the request goes out with its own credentials, and a
				// not-authorized reply then starts the authorization flow below.
				if (OAuthHelper.hasAccessToken(request, oauthCookieSet.getAccessTokenName(), oauthCookieSet.getAccessTokenSecretName())) {
					accessToken = OAuthHelper.getAccessTokenFromRequest(request, oauthCookieSet.getAccessTokenName(), oauthCookieSet.getAccessTokenSecretName());
				}
				else if (OAuthHelper.hasAuthorizedRequestToken(request)) {
					final OAuthRequestToken requestToken = OAuthHelper.getAuthorizedRequestTokenFromRequest(request);
					accessToken = OAuthHelper.exchangeRequestTokenForAccessToken(oauthProperties.oauthProviderProperties, oauthProperties.oauthConsumerProperties, requestToken);
					setAccessTokenAsCookies(response, accessToken, oauthCookieSet.getAccessTokenName(), oauthCookieSet.getAccessTokenSecretName(), contextPath);
				}

				if (accessToken != null) {
					// replace the credentials with the OAuth authorization header
					proxyRequest.removeHeaders("Authorization"); //$NON-NLS-1$
					proxyRequest.removeHeaders("Cookie"); //$NON-NLS-1$

					OAuthHelper.addAuthorizationHeader(proxyRequest, null, oauthProperties.oauthConsumerProperties, accessToken, true);
				}
			}
			catch (OAuthInvalidOrExpiredTokenException e) {
				// An invalid or expired token gets an authorization-required answer without any
				// call to the target.
				processOAuthAuthorizationRequiredResponse(request, response, context, oauthProperties, oauthCookieSet);
				return;
			}
			catch (URISyntaxException e) {
				throw new HttpException(e.getMessage(), e);
			}
			catch (JfsHttpException e) {
				throw new HttpException(e.getMessage(), e);
			}
		}

		HttpResponse proxyResponse = null;

		try {
			// here's where the proxied request is actually made to the remote
			// server
			// if the remote response is 401, setup response as OAuth
			// authorization
			// request and return
			proxyResponse = executeRequest(proxyHost, proxyUri, proxyRequest, context);

			// Only OAuth targets get the authorization flow; the target's response is then
			// released because none of it is passed on.
			if (oauthProperties != null && isNotAuthorized(proxyResponse)) {
				processOAuthAuthorizationRequiredResponse(request, response, context, oauthProperties, oauthCookieSet);
				httpClientService.finalizeResponse(proxyResponse);
				return;
			}

			// Example: handle starts with 5, and each followed redirect recurses with one less. A
			// redirect received at 0, or one with a missing or bad Location, gives a
			// cannot-redirect denied response. The redirect response is released only after the
			// recursive call returns.
			if (isRedirect(proxyResponse)) {
				URI newLocation = getLocation(proxyResponse);
				if (redirectsLeft > 0 && newLocation != null) {
					LOG.debug(new StringBuilder().append("redirecting:").append(newLocation).toString()); //$NON-NLS-1$
					redirectsLeft--;
					forwardToUri(newLocation, request, response, context, redirectsLeft);
					httpClientService.finalizeResponse(proxyResponse);
				}
				else {
					processDeniedResponse(
					        proxyUri, response, context, NLS_CANNOT_REDIRECT);
					httpClientService.finalizeResponse(proxyResponse);
				}
			}
			else {
				// The entity is handed on to the client response here, so this response is not
				// released.
				processProxyResponse(proxyResponse, response);
			}
		} catch (HttpException e) {
			if (proxyResponse != null) {
				httpClientService.finalizeResponse(proxyResponse);
			}
			throw e;
		} catch (IOException e) {
			if (proxyResponse != null) {
				httpClientService.finalizeResponse(proxyResponse);
			}
			throw e;
		} catch (RuntimeException re) {
			if (proxyResponse != null) {
				httpClientService.finalizeResponse(proxyResponse);
			}
			throw re;
		}
	}

	private void forwardToJTS(URI proxyUri, HttpRequest request, HttpResponse response, HttpContext context)
			throws HttpException, IOException {

		LOG.debug(new StringBuilder().append("forwardToJTS:").append(proxyUri.toString()).toString()); //$NON-NLS-1$

		// Get the JTS root services URI
		List<IFriend> friends = FriendsConfig.getFriendsConfig().getFriends();

		// Zero friends also land here and are denied in the same way.
		if (friends.size() != 1) {
			LOG.warn("forwardToJTS: invalid configuration. This fronting application has more than one friend"); //$NON-NLS-1$
			processDeniedResponse(
			    proxyUri, response, context, NLS_INVALID_FRONTING_APP);
			return;
		}

		URI rootServicesLocation = friends.get(0).getRootServicesLocation();

		String rootServicesPath = rootServicesLocation.getPath();

		String proxyPath = rootServicesPath.substring(0, rootServicesPath.lastIndexOf("/")) + "/proxy"; //$NON-NLS-1$ //$NON-NLS-2$

		// Create new Uri pointing to the proxy on the remote jts
		try {

			// Get the query parameters
			URI reqUri = new URI(request.getRequestLine().getUri());
			// Keeps all of the client's query parameters and only puts the single target under
			// "uri".
			Map<String, List<String>> queryParams;
			String rawQueryString = reqUri.getRawQuery();
			if (rawQueryString != null) {
				queryParams = RequestUtil.getQueryParams(rawQueryString);
			}
			else {
				queryParams = new HashMap<String, List<String>>();
			}

			// Add the requested proxyUri to the proxy request so it will be proxied to the desired location
			ArrayList<String> uriList = new ArrayList<String>();
			uriList.add(proxyUri.toString());
			queryParams.put("uri", uriList); //$NON-NLS-1$

			// Create the URI pointing to the remote jts proxy
			URI remoteProxyUri = new URI(rootServicesLocation.getScheme() + "://" + //$NON-NLS-1$
			        rootServicesLocation.getAuthority() + proxyPath + "?" + //$NON-NLS-1$
			        RequestUtil.getQueryString(queryParams));
			// A URI without an explicit port gives port -1, and proxyCookieName then gets no port
			// suffix.
			HttpHost remoteProxyHost =
			        new HttpHost(remoteProxyUri.getHost(),
			                                        remoteProxyUri.getPort(),
			                                        remoteProxyUri.getScheme());

			HttpRequest remoteProxyRequest = null;
			// Copy the original request to this new request
			if (request instanceof HttpEntityEnclosingRequest) {
				remoteProxyRequest =
				        new BasicHttpEntityEnclosingRequest(request.getRequestLine().getMethod(), remoteProxyUri.toString());
				HttpEntity originalEntity =
				        ((HttpEntityEnclosingRequest) request).getEntity();
				((HttpEntityEnclosingRequest) remoteProxyRequest).setEntity(originalEntity);
			} else {
				remoteProxyRequest =
				        new BasicHttpRequest(request.getRequestLine().getMethod(), remoteProxyUri.toString());
			}

			// Needed to convince the remote proxy to actually perform the proxy
			if (request.getFirstHeader("X-Requested-With") == null) { //$NON-NLS-1$
				remoteProxyRequest.addHeader("X-Requested-With", this.getClass().getName()); //$NON-NLS-1$
			}

			// Build the cookie name for keeping track of the proxy cookies that
			// are normally ignored by the local fronting application
			String proxyCookieName = "proxyCookiesFor" + remoteProxyHost.getHostName(); //$NON-NLS-1$
			if (remoteProxyHost.getPort() != -1) {
				proxyCookieName += ":" + remoteProxyHost.getPort(); //$NON-NLS-1$
			}

			String proxyCookieString = null;
			HashMap<String, String> proxyCookieValue = new HashMap<String, String>();

			// Copy the headers
			for (Header curHeader : request.getAllHeaders()) {
				// For the cookie header we must parse them and place them
				// into a cookie header for the request to the remote proxy
				if (curHeader.getName().toLowerCase().equals("Cookie".toLowerCase())) { //$NON-NLS-1$
					// Splits on ";" with an optional space. The stored proxy cookie is decoded
					// into its own Cookie header, and the full original header is then filtered
					// for the target and added again.
					String cookies[] = curHeader.getValue().split("; ?"); //$NON-NLS-1$
					for (String cookie : cookies) {
						String[] nameValue = cookie.split("=", 2); //$NON-NLS-1$
						if (nameValue[0].equals(proxyCookieName)) {
							proxyCookieString = URLDecoder.decode(nameValue[1], "utf-8"); //$NON-NLS-1$
							remoteProxyRequest.addHeader("Cookie", proxyCookieString); //$NON-NLS-1$
						}
					}

					// Apply the cookie filter and place back into the request
					// for processing by the remote proxy
					String filteredCookies = CookieFilter.getInstance().filter(proxyUri.toString(), curHeader.getValue());
					if (filteredCookies != null) {
						remoteProxyRequest.addHeader("Cookie", filteredCookies); //$NON-NLS-1$
					}
				} else {
					// Unlike deriveProxyRequest, every other header, Authorization included, is
					// copied unchanged.
					remoteProxyRequest.addHeader(curHeader);
				}
			}

			// Convert the proxy cookie string into a list of sub values keyed off of the name
			if (proxyCookieString != null) {
				String proxyCookies[] = proxyCookieString.split("; ?"); //$NON-NLS-1$
				for (String curCookie : proxyCookies) {
					String[] cookieNameValue = curCookie.split("=", 2); //$NON-NLS-1$
					proxyCookieValue.put(cookieNameValue[0], cookieNameValue[1]);
				}
			}

			// Convert the response status line and headers and copy them back to the new response
			HttpResponse remoteProxyResponse =
			        httpClientService.send(remoteProxyHost, remoteProxyRequest);

			// Convert and place the proxy response
			response.setStatusLine(remoteProxyResponse.getStatusLine());

			// Check for and convert and set-cookie headers so that the cookie properties are applied locally
			boolean updateCookie = false;
			for (Header curHeader : remoteProxyResponse.getAllHeaders()) {
				// For the remote proxy cookie set, convert the cookie to name value pairs so they can be recombined later
				if (curHeader.getName().toLowerCase().equals("set-cookie")) { //$NON-NLS-1$
					updateCookie = true;
					String setCookieString = curHeader.getValue();
					String[] setCookieParts = setCookieString.split("; ?"); //$NON-NLS-1$
					String cookieValue = setCookieParts[0];
					String[] cookieNameValue = cookieValue.split("=", 2); //$NON-NLS-1$

					// If the cookie expires add or remove the expired cookie
					// value from our local copy of the cookie string
					boolean cookieExpired = false;
					for (int i = 1; i < setCookieParts.length; i++) {
						String[] propNameValue = setCookieParts[i].split("=", 2); //$NON-NLS-1$
						if (propNameValue[0].equals("expires")) { //$NON-NLS-1$

							// Get the expire date and compare to now
							try {
								// Cloned because the formatter is a shared instance and
								// SimpleDateFormat keeps parse state that is not thread-safe.
								Date expireDate = ((DateFormat) dateFormat.clone()).parse(propNameValue[1]);
								Date curDate = new Date();
								// An expiry in the past removes the name from the map; that is how
								// the remote proxy deletes one of its cookies on the client.
								if (curDate.after(expireDate)) {
									// Expired so remove from the map o cookie values
									// we use to set the outgoing cookie string
									proxyCookieValue.remove(cookieNameValue[0]);
									cookieExpired = true;
								}
							} catch (ParseException e) {
								LOG.warn("Unable to parse expires date in set-cookie header: " + propNameValue[1]); //$NON-NLS-1$
							}
						}
					}

					// Add our current cookie name/value pair back to the map
					// if it hasn't expired
					if (!cookieExpired) {
						proxyCookieValue.put(cookieNameValue[0], cookieNameValue[1]);
					}
				}
				else {
					response.addHeader(curHeader);
				}
			}

			// Convert the cookie name value pairs back into the string and place
			// in the cookie parameter for the response.
			if (updateCookie) {
				String value = ""; //$NON-NLS-1$
				for (String curKey : proxyCookieValue.keySet()) {
					if (!value.equals("")) { //$NON-NLS-1$
						value += "; "; //$NON-NLS-1$
					}
					value += curKey + "=" + proxyCookieValue.get(curKey); //$NON-NLS-1$
				}

				response.addHeader("Set-Cookie", proxyCookieName + "=" + URLEncoder.encode(value, "utf-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}

			// Set the response entity
			response.setEntity(remoteProxyResponse.getEntity());
		} catch (URISyntaxException e) {
			throw new HttpException("Unable to build valid URI to remote proxy", e); //$NON-NLS-1$
		}
	}

	/**
	 * Rejects a null response or token, falls back to fixed names when a cookie name is empty, and
	 * writes the token and the secret as two Set-Cookie headers scoped to cookiePath.
	 */
	private void setAccessTokenAsCookies(HttpResponse response, OAuthAccessToken token, String tokenCookieName, String tokenSecretCoookieName, String cookiePath) {

		if (response == null) {
			throw new IllegalArgumentException("HttpResponse must not be null"); //$NON-NLS-1$
		}
		if (token == null) {
			throw new IllegalArgumentException("OAuthAccessToken must not be null"); //$NON-NLS-1$
		}

		String key = tokenCookieName;
		if (key == null || key.length() == 0)
			key = "jfs-oauth-access-token"; //$NON-NLS-1$
		setCookie(response, key, token.token, cookiePath);

		key = tokenSecretCoookieName;
		if (key == null || key.length() == 0)
			key = "jfs-oauth-access_token-secret"; //$NON-NLS-1$
		setCookie(response, key, token.secret, cookiePath);
	}

	/**
	 * Does nothing when response is null or key is empty. A null value gives "key=", and "; Path="
	 * is added only for a non-empty path.
	 */
	private void setCookie(HttpResponse response, String key, String value, String cookiePath) {
		if (response != null && (key != null && key.length() > 0)) {
			String cookieValue = key + "=" + ((value != null) ? value : ""); //$NON-NLS-1$ //$NON-NLS-2$
			if (cookiePath != null && cookiePath.length() > 0) {
				cookieValue += "; Path=" + cookiePath;	 //$NON-NLS-1$
			}
			response.addHeader("Set-Cookie", cookieValue); //$NON-NLS-1$
		}
	}

	/**
	 * Checking and adding under one lock means concurrent misses for the same host log a single
	 * warning.
	 */
	private void logWhitelistMiss(URI proxyUri) {
		// log a warning the first time we an unknown domain
		String proxyUriStr = proxyUri.toString();
		HttpHost proxyUriHost = HttpUtil.getHostForUri(proxyUri);
		synchronized (whitelistMisses) {
			if (whitelistMisses.contains(proxyUriHost))
				return;
			LOG.warn(NLS.bind(Messages.getServerString(NLS_MISS_NOT_IN_LIST), proxyUriStr));
			whitelistMisses.add(proxyUriHost);
		}
	}

	/**
	 * Removes the auth-msg header, then copies the status, the remaining headers (Set-Cookie was
	 * already removed in executeRequest) and the entity into the client response.
	 */
	private void processProxyResponse(HttpResponse proxyResponse, HttpResponse originalResponse) {
		// strip the auth-msg header from the proxied response
		proxyResponse.removeHeaders("X-com-ibm-team-repository-web-auth-msg"); //$NON-NLS-1$
		originalResponse.setStatusLine(proxyResponse.getStatusLine());
		for (Header header : proxyResponse.getAllHeaders()) {
			originalResponse.addHeader(header);
		}

		logResponse(proxyResponse, "proxyResponse - normal"); //$NON-NLS-1$
		originalResponse.setEntity(proxyResponse.getEntity());
	}

	/**
	 * Answers 403 with a localized message naming the target. "&" is replaced first, so the
	 * entities produced for "<" and ">" are not escaped a second time.
	 */
	private void processDeniedResponse(URI proxyUri, HttpResponse response, HttpContext context, String reasonCode) {

		HttpServletRequest servletRequest =
		    (HttpServletRequest) context.getAttribute("javax.servlet.servlet-request"); //$NON-NLS-1$
		String message =
		    NLS.bind(Messages.getClientString(reasonCode, servletRequest), proxyUri.toString());
		// Make a dumb attempt to HTML escape the message
		message =
		    message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
		response.setStatusCode(HttpStatus.SC_FORBIDDEN);
		response.setHeader(LOCAL_RESPONSE_HEADER, BootstrapProperties.getFrontsideUrl());
		logResponse(response, "proxyResponse - DeniedResponse"); //$NON-NLS-1$
		HttpUtil.setStringEntity(response, message);
	}

	/**
	 * Expires the access-token cookie with THE_PAST, fetches a new request token from the
	 * provider, and builds the authorization URL from the original request URI and that token. It
	 * then answers 401 with the local marker, the authorization URL header and a WWW-Authenticate
	 * realm. Wraps URISyntaxException and JfsHttpException in HttpException.
	 */
	private void processOAuthAuthorizationRequiredResponse(
	        HttpRequest request,
	        HttpResponse response,
	        HttpContext context,
	        OAuthProperties oauthProperties,
	        OAuthCookieNames oauthCookieSet) throws HttpException, IOException {

		HttpServletRequest servletRequest =
		    (HttpServletRequest) context.getAttribute("javax.servlet.servlet-request"); //$NON-NLS-1$

		// remove the access tokens cookie to get rid of invalid/expired tokens
		String cookieValue = oauthCookieSet.getAccessTokenName() + "=; expires=" + THE_PAST; //$NON-NLS-1$
		if (oauthCookieSet.getCookiePath() != null && oauthCookieSet.getCookiePath().length() > 0) {
			cookieValue += "; path=" + oauthCookieSet.getCookiePath(); //$NON-NLS-1$
		}
		response.addHeader("Set-Cookie", cookieValue); //$NON-NLS-1$

		OAuthRequestToken newToken = null;

		try {
			newToken = OAuthHelper.getNewRequestTokenFromProvider(oauthProperties.oauthProviderProperties, oauthProperties.oauthConsumerProperties);
		}
		catch (URISyntaxException e) {
			throw new HttpException(e.getMessage(), e);
		}
		catch (JfsHttpException e) {
			throw new HttpException(e.getMessage(), e);
		}

		final String authorizationURL = OAuthHelper.buildAuthorizationRedirectURL(oauthProperties.oauthProviderProperties,
		                                                                          request.getRequestLine().getUri(),
		                                                                          newToken);

		response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
		response.setHeader(LOCAL_RESPONSE_HEADER, BootstrapProperties.getFrontsideUrl());
		response.setHeader(X_OAUTH_AUTHORIZATION_URL, authorizationURL);
		response.setHeader("WWW-Authenticate", "OAuth realm=" + oauthProperties.oauthRealm); //$NON-NLS-1$ //$NON-NLS-2$

		final String message = Messages.getClientString(NLS_AUTH_REQUESTED,
		                                                servletRequest);

		logResponse(response, "proxyResponse - OAuthAuthorizationRequiredResponse"); //$NON-NLS-1$
		HttpUtil.setStringEntity(response, message);
	}

	/**
	 * Sets the given status, marks the response uncacheable, and writes "reason: exception
	 * message" as the body. Every "&", "<" and ">" is escaped character by character, so "a<b"
	 * becomes "a&lt;b"; a null exception message prints as "null".
	 */
	private void processErrorResponse(HttpResponse response, HttpContext context, int status, String reasonCode, Throwable t) {

		HttpServletRequest servletRequest =
		    (HttpServletRequest) context.getAttribute("javax.servlet.servlet-request"); //$NON-NLS-1$
		String reason = Messages.getClientString(reasonCode, servletRequest);

		response.setStatusCode(status);
		response.addHeader(LOCAL_RESPONSE_HEADER, BootstrapProperties.getFrontsideUrl());

		// error responses must not be cached
		response.addHeader("Cache-Control", "must-revalidate,no-cache,no-store"); //$NON-NLS-1$ //$NON-NLS-2$

		StringBuffer buf = new StringBuffer();
		buf.append(reason);
		if (t != null) {
			buf.append(": "); //$NON-NLS-1$
			buf.append(t.getMessage());
		}

		StringBuffer outBuf = new StringBuffer();
		for (int i = 0; i < buf.length(); i++) {
			switch (buf.charAt(i)) {
			case '&':
				outBuf.append("&amp;"); //$NON-NLS-1$
				break;
			case '<':
				outBuf.append("&lt;"); //$NON-NLS-1$
				break;
			case '>':
				outBuf.append("&gt;"); //$NON-NLS-1$
				break;
			default:
				outBuf.append(buf.charAt(i));
				break;
			}
		}

		logResponse(response, "proxyResponse - ErrorResponse"); //$NON-NLS-1$
		HttpUtil.setStringEntity(response, outBuf.toString());
	}

	/**
	 * Not authorized means a 200 or 302 whose auth-msg header is "authrequired", or a 401 with
	 * WWW-Authenticate or the OAuth URL header. A bare 401 and every other status count as
	 * authorized.
	 */
	private static boolean isNotAuthorized(HttpResponse response) {

		switch (response.getStatusLine().getStatusCode()) {
		default:
			return false;
		case HttpStatus.SC_OK:
		case HttpStatus.SC_MOVED_TEMPORARILY:
			// a 200 or 302 carrying the authrequired auth-msg header means
			// the target requires authentication
			final Header header = response.getFirstHeader("X-com-ibm-team-repository-web-auth-msg"); //$NON-NLS-1$
			if (header != null && "authrequired".equals(header.getValue())) { //$NON-NLS-1$
				return true;
			}
			return false;
		case HttpStatus.SC_UNAUTHORIZED:
			if (response.containsHeader("WWW-Authenticate") || response.containsHeader(X_OAUTH_AUTHORIZATION_URL)) { //$NON-NLS-1$
				return true;
			}
			return false;
		}
	}

	/**
	 * Does nothing unless debug logging is on, so callers may call it unconditionally.
	 */
	private static void logResponse(HttpResponse reponse, String title) {
		if (LOG.isDebugEnabled() == false)
			return;
		LOG.debug(new StringBuilder().append(title).append(": ").append(reponse.getStatusLine()).toString()); //$NON-NLS-1$
		for (Header h : reponse.getAllHeaders()) {
			LOG.debug(new StringBuilder().append("    ").append(h.getName()).append(": ").append(h.getValue()).toString()); //$NON-NLS-1$
		}
	}

	/**
	 * Returns null for a missing or unparseable Location header, logging the latter. A relative
	 * value is returned as parsed, without resolving it against the request URI.
	 */
	private static URI getLocation(HttpResponse response) {
		if (response == null)
			return null;
		Header header = response.getFirstHeader("Location"); //$NON-NLS-1$
		if (header == null)
			return null;
		String headerValue = header.getValue();
		try {

			return new URI(headerValue);
		}
		catch (URISyntaxException e) {
			LOG.warn(NLS.bind(Messages.getServerString(NLS_INVALID_URI), headerValue));
			return null;
		}
	}

	/**
	 * Only 301 and 302 count as redirects, and a 302 flagged "authrequired" does not, so
	 * isNotAuthorized or the normal relay handles it. Other 3xx codes go back to the client as
	 * they are.
	 */
	private static boolean isRedirect(HttpResponse response) {
		final boolean redirectStatus = response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY ||
		                               response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY;
		if (redirectStatus == false)
			return false;
		final Header header = response.getFirstHeader("X-com-ibm-team-repository-web-auth-msg"); //$NON-NLS-1$
		if (header == null)
			return true;
		return "authrequired".equals(header.getValue()) == false; //$NON-NLS-1$
	}

	/**
	 * Writes the short localized message at warn level and the full stack trace only at debug
	 * level.
	 */
	private static void logException(String message, Throwable t) {
		LOG.warn(new StringBuilder().append(message).append(": ").append(t.getLocalizedMessage()).toString()); //$NON-NLS-1$
		LOG.debug(message, t);
	}
}
