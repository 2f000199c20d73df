/*
 * Signs requests with the user's OAuth access token against the JTS and sends requests outside the
 * user's local auth realm through the JTS proxy. getCredentials builds credentials from the
 * FrontingRemoteUser's token and secret. Then AuthenticatingClientService.execute calls
 * rewriteRequest, which copies filtered browser cookies and may retarget the request at the proxy.
 * The client's request interceptor then calls processRequest, which adds the OAuth Authorization
 * header. JTS settings are static and shared by all instances; synchronized getters load them
 * lazily once through init.
 */
package net.galbenia.ajax.service.auth;

import net.galbenia.ajax.service.internal.util.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.BootstrapProperties;
import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.internal.util.TraceSupport;
import net.galbenia.ajax.service.internal.Friends;
import net.galbenia.ajax.service.internal.util.EnvironmentUtil;
import net.galbenia.ajax.service.sso.CookieFilter;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.HttpContext;

/**
 * {@link AuthProvider} subtype that delegates authentication to the JTS, signing requests with the
 * user's OAuth access token and routing requests outside the local auth realm through the JTS proxy.
 */
public class DelegatedAuthProvider extends AuthProvider<OAuthProvider.OAuthCredentials> {
	
	static final TraceSupport LOG = TraceSupport.create("net.galbenia.ajax.service/auth.DelegatedAuthProvider");
	
	/**
	 * Filled together by init; a null jtsConsumer means they have not been loaded yet.
	 */
	static String jtsProxy;
	static String jtsCheckAuth;
	static String jtsOAuthRealm;
	static OAuthConsumerProperties jtsConsumer;
	static OAuthProviderProperties jtsProvider;
	static IFriend jts;

	/**
	 * Used by rewriteRequest to decide whether a target URL is in the local auth realm.
	 */
	final RemoteUser user;
	
	DelegatedAuthProvider(RemoteUser user) {
		this.user = user;
	}
	
	@Override
	public void challengeCredentials(RemoteUser user) throws IOException {
		// Writes an OAuth authentication challenge to the user's own servlet response, using the
		// JTS consumer and provider settings.
		OAuthHelper.updateResponseForAuthentication(getJTSConsumerProps(), getJTSProviderProps(), user.request, user.response, null, false);
	}

	@Override
	public boolean equals(Object obj) {
		return false;
	}

	@Override
	public OAuthProvider.OAuthCredentials getCredentials(RemoteUser remoteUser) throws IOException {
		// Throws ClassCastException unless the user is a FrontingRemoteUser; the credentials keep
		// its servlet request so rewriteRequest can read its cookies and oauth_token parameter.
		FrontingRemoteUser frontingUser = (FrontingRemoteUser) remoteUser;
		return new OAuthProvider.OAuthCredentials(new OAuthAccessToken(frontingUser.token, frontingUser.secret), frontingUser.request);
	}
	
	@Override
	void processRequest(OAuthProvider.OAuthCredentials credentials, HttpRequest request, HttpContext context) throws IOException {
		try {
			// Without an access token the request goes out unsigned.
			if(credentials.accessToken != null) {
				// Replace any existing Authorization header with a freshly signed OAuth one.
				request.removeHeaders("Authorization");
				HttpHost target = null;
				OAuthHelper.addAuthorizationHeader(request, target, getJTSConsumerProps(), credentials.accessToken, true);
				
				if (AuthenticatingClientService.LOG.isTracing()) {
					AuthenticatingClientService.LOG.trace("OAuth Authorization header added: ", request.getFirstHeader("Authorization").toString());
				}
			}
		}catch(URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	HttpRequest rewriteRequest(OAuthProvider.OAuthCredentials credentials, HttpRequest request) {
		
		String original = request.getRequestLine().getUri();
		
		// Each Cookie header of the incoming browser request is filtered against the target URI; a
		// null result drops that cookie.
		Enumeration<String> cookies = credentials.request.getHeaders("Cookie");
		
		while(cookies.hasMoreElements()) {
			String cookie = cookies.nextElement();
			String filtered = CookieFilter.getInstance().filter(original, cookie);
			
			AuthenticatingClientService.LOG.trace("Cookie: ", cookie, "\nfiltered to: ", filtered);
			if(filtered != null) {
				request.addHeader("Cookie", filtered);
			}
		}
		
		// Targets in the local realm keep their URI and get only the cookies; everything else is
		// marked with X-Requested-With and sent through the proxy.
		if(user.isLocalAuthRealm(original)) {
			return request;
		} else {
			if(!request.containsHeader("X-Requested-With")) {
				request.addHeader("X-Requested-With", "1");
			}
		}
		
		String rewritten;
		try {
			// The whole original URI becomes one query value, so a target such as a/b?c=d is
			// appended as a%2Fb%3Fc%3Dd.
			rewritten = getJTSProxy() + URLEncoder.encode(original, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			throw new RuntimeException(e1);
		}
		
		RequestWrapper replacement;
		try {
			// Entity-enclosing requests get a wrapper that carries their body over to the proxied
			// request.
			if(request instanceof HttpEntityEnclosingRequest) {
				replacement = new EntityEnclosingRequestWrapper((HttpEntityEnclosingRequest) request);
			} else {
				replacement = new RequestWrapper(request);
			}
		} catch (ProtocolException e) {
			throw new RuntimeException(e);
		}

		// Pass the OAuth token of the original request on to the proxy.
		String requestToken = ServletUtil.queryParam(credentials.request, "oauth_token");
		if(requestToken != null) {
			try {
				rewritten += "&oauth_token=" + URLEncoder.encode(requestToken, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}			
		}
		
		replacement.setURI(URI.create(rewritten));
		// RequestWrapper.resetHeaders clears the wrapper's headers and copies them again from the
		// wrapped request, so the cookies and X-Requested-With added above are carried over.
		replacement.resetHeaders();
		return replacement;
	}
	
	@Override
	public boolean wasNotAuthenticated(HttpResponse response) throws IOException {
		// Status 200 or 302 counts as unauthenticated only when the auth-msg header says
		// authrequired. For 401 it counts unless WWW-Authenticate starts with DownstreamAuth; if
		// there is no WWW-Authenticate header, it counts only when X-jazz-web-oauth-url is
		// present. Every other status returns false.
		switch(response.getStatusLine().getStatusCode()) {
		case HttpServletResponse.SC_OK:
		case HttpServletResponse.SC_MOVED_TEMPORARILY: {
				Header header = response.getFirstHeader("X-com-ibm-team-repository-web-auth-msg");
				if(header != null && "authrequired".equals(header.getValue())) {
					return true;
				} else {
					return false;
				}
			}
		case HttpServletResponse.SC_UNAUTHORIZED: {
				if(response.containsHeader("WWW-Authenticate")) {
					return !response.getFirstHeader("WWW-Authenticate").getValue().startsWith("DownstreamAuth");
				} else {
					return response.containsHeader("X-jazz-web-oauth-url");
				}
			}
		default:
			return false;

		}
	}
	
	static synchronized String getJTSCheckAuth() {
		init();
		return jtsCheckAuth;
	}
	
	public static synchronized OAuthConsumerProperties getJTSConsumerProps() {
		init();
		return jtsConsumer;
	}
	
	static synchronized String getJTSOAuthRealm() {
		init();
		return jtsOAuthRealm;
	}

	public static synchronized OAuthProviderProperties getJTSProviderProps() {
		init();
		return jtsProvider;
	}
	
	public static synchronized IFriend getJTS() {
		init();
		return jts;
	}
	
	static synchronized String getJTSProxy() {
		init();
		return jtsProxy;
	}

	/**
	 * With a local repository, the JTS is the friend matching the discovery service URL; otherwise
	 * exactly one friend must be configured. Either failure throws IllegalStateException and
	 * leaves jtsConsumer null, so the next getter call runs init again.
	 */
	static void init() {
		if(jtsConsumer == null) {
			if(EnvironmentUtil.hasLocalRepository()) {
				final FriendsConfig config = FriendsConfig.getFriendsConfig();
				if(config != null) {
					jts = config.getFriendMatchForOauthDomain(BootstrapProperties.getDiscoveryServiceUrl());
				}
				if (jts == null) {
					LOG.error("Unable to find a friend entry for the JTS");
					throw new IllegalStateException("Unable to find a friend entry for the JTS");
				}
			} else {
				List<IFriend> friends = Friends.getFriends();
				
				if(friends.size() != 1) {
					LOG.error("Must have a single friend (the JTS) to use delegated auth");
					throw new IllegalStateException("Number of friends != 1");
				}
				
				jts = friends.get(0);
			}
			
			final OAuthProvider provider = new OAuthProvider(jts);

			jtsCheckAuth = RootServicesUtil
				.instance(jts.getRootServicesLocation().toString())
					.getService("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "jauthCheckAuthUrl");
			jtsOAuthRealm = RootServicesUtil
				.instance(jts.getRootServicesLocation().toString())
					.getOauthRealmName();
			// The first OAuth domain URI gives the proxy prefix, which is ready to have an encoded
			// target URI appended.
			jtsProxy = jts.getOauthDomainURIs().get(0)+"/proxy?uri=";
			
			
			jtsProvider = provider.provider;
			// jtsConsumer is assigned last because it is the guard tested at the top of init.
			jtsConsumer = provider.consumer;
		}
	}
}
