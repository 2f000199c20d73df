package net.galbenia.ajax.service.internal.http;

import com.ibm.team.jfs.app.auth.JazzTokenCookie;
import com.ibm.team.jfs.app.http.util.HostUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;
import com.ibm.team.jfs.app.util.oauth.OAuthAccessTokenStorageService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.internal.util.StreamUtil;
import net.galbenia.ajax.internal.util.TraceSupport;
import net.galbenia.ajax.service.auth.DelegatedAuthProvider;
import net.galbenia.ajax.service.internal.AjaxServices;
import net.galbenia.ajax.service.internal.util.EnvironmentUtil;
import net.galbenia.ajax.servlets.LoggingHttpServlet;

import org.eclipse.core.runtime.Assert;

/**
 * Servlet for the callback URL used in the OAuth "dance". It exchanges the
 * oauth_token and oauth_verifier for an access token and then either redirects
 * to the chained callback or sends the callback HTML.
 * <p>
 * In the delegated authentication case, it additionally:
 * <ol>
 <li>walks the cookies looking for the request token secret: the cookie name starts with
 * JAF_REQUEST_TOKEN_COOKIE_PREFIX and the rest of the name matches oauth_token; or uses
 * the param request_token_secret</li>
 <li>exchanges the request token, request token secret, and verifier for the access token (token
 * and secret)</li>
 <li>writes the appropriate set of cookies</li>
 </ol>
 */
public class OAuthCallbackServlet extends LoggingHttpServlet {
	static final TraceSupport LOG = TraceSupport
			.create("net.galbenia.ajax.service/AuthClient.oauth.dance");
	public OAuthCallbackServlet() {
		super();
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		String oauth_token = request.getParameter("oauth_token");
		String oauth_verifier = request.getParameter("oauth_verifier");
		
		OAuthAccessToken token = null;
		
		if (oauth_token != null) {
			LOG.trace("Exchanging oauth_token \"", oauth_token, "\"");
			if (EnvironmentUtil.isDelegatingAuthentication() && EnvironmentUtil.hasLocalRepository()) {
				// Can be both, if the app has a local repo and wants delegated auth
				token = doFrontingAppExchange(request, response, oauth_token, oauth_verifier);
				if (token == null) {
					token = OAuthAccessTokenStorageService.instance().doExchange(oauth_token, oauth_verifier);
				}
			} else if (EnvironmentUtil.isDelegatingAuthentication()) {
				// Assume this is in a fronting app
				token = doFrontingAppExchange(request, response, oauth_token, oauth_verifier);
			} else {
				token = OAuthAccessTokenStorageService.instance().doExchange(oauth_token, oauth_verifier);
				if (token == null) {
					LOG.trace("Unexpected null token returned from doExchange");
				} else {
					LOG.trace("Token returned from doExchange");	
				}
			}
		}
		
		String chainedCallback = request.getParameter(OAuthHelper.JAF_OAUTH_CHAINED_CALLBACK_PARM);
		if (token != null && chainedCallback != null && isAllowedCallback(request, chainedCallback)) {
			// Should go to the superior, no HTML necessary
			LOG.trace("Redirecting to chainedCallback: ", chainedCallback);
			response.sendRedirect(chainedCallback);
		} else {

			// We could set the language here for the text in the Javascript
			// block, but we don't.
			InputStream html = getClass().getResourceAsStream("OAuthCallback.html");
			Assert.isNotNull(html);
			try {
				final Reader reader = new InputStreamReader(html, "UTF-8");

				Writer writer = ServletUtil.negotiateWriter(request,
						response);
				response.setContentType("text/html");
				StreamUtil.pipe(reader, writer);
				LOG.trace("Callback HTML written");
			} finally {
				html.close();
			}
		}
	}
	
	// A callback may be a path on this server, or a URL of this server or of a whitelisted one.
	static boolean isAllowedCallback(HttpServletRequest request, String callback) {
		try {
			URI uri = new URI(callback);
			if (uri.getScheme() == null && uri.getRawAuthority() == null) {
				return true;
			}
			return HostUtil.authorityEquiv(uri, new URI(request.getRequestURL().toString())) || AjaxServices.isWhitelisted(callback);
		} catch (URISyntaxException e) {
			return false;
		}
	}

	// Exchanges the request token for an access token, using the secret from the
	// matching request token cookie or request parameter, and sets the access token cookies.
	static OAuthAccessToken doFrontingAppExchange(HttpServletRequest request, HttpServletResponse response, String request_token, String oauth_verifier) {
		
		Cookie[] cookies = request.getCookies();
		String secret = null;
		String requestTokenCookie = null;
		String cookieName = null;
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().startsWith(OAuthHelper.JAF_REQUEST_TOKEN_COOKIE_PREFIX)) {
					cookieName = cookie.getName();
					requestTokenCookie = 
						cookieName.substring(OAuthHelper.JAF_REQUEST_TOKEN_COOKIE_PREFIX.length());
					if (requestTokenCookie.equals(request_token)) {
						secret = cookie.getValue(); // the secret is the cookie value, not part of the name
						break;
					} else {
						requestTokenCookie = null;
					}
				}
			}
		}
		
		if (!request_token.equals(requestTokenCookie) && ServletUtil.queryParam(request, "request_token_secret") == null) { //$NON-NLS-1$
			return null;
		}
		
		String cookiePath = request.getContextPath();
		if (secret == null) {
			// From param
			secret = ServletUtil.queryParam(request, "request_token_secret"); //$NON-NLS-1$
		} else {
			ServletUtil.clearCookie(response, cookieName, cookiePath, OAuthHelper.shouldUseSecureModeForCookies());
		}
		OAuthRequestToken requestToken = new OAuthRequestToken(request_token, secret, oauth_verifier);
		try {
			OAuthAccessToken accessToken = OAuthHelper.exchangeRequestTokenForAccessToken(
					DelegatedAuthProvider.getJTSProviderProps(),
					DelegatedAuthProvider.getJTSConsumerProps(),
					requestToken);
			
			// Set all the cookies.
			setCookies(response, accessToken, cookiePath);
			return accessToken;
		} catch (Exception e) {
			LOG.trace("Exception during token exchange:\n", e.toString());
		}
		
		return null;
	}
	
	static void setCookies(HttpServletResponse response, OAuthAccessToken access, String path) {
		String encodedMapping = DelegatedAuthProvider.getJTS().getOauthDomainURIs().get(0) + "=0";
		try {
			encodedMapping = URLEncoder.encode(encodedMapping, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		
		boolean useSecure = OAuthHelper.shouldUseSecureModeForCookies();
		
		ServletUtil.setCookie(response, path, OAuthHelper.JAF_ACCESS_TOKEN, access.token, useSecure);
		ServletUtil.setCookie(response, path, OAuthHelper.JAF_ACCESS_TOKEN_SECRET, access.secret, useSecure);
		JazzTokenCookie jazzCookie = new JazzTokenCookie(access.token, access.secret, null);
		ServletUtil.setCookie(response, path, JazzTokenCookie.JAZZ_AUTH_TOKEN_COOKIE_NAME, jazzCookie.toString(), useSecure);
		// The realm mapping cookie is written as a raw Set-Cookie header
		final StringBuilder sb = new StringBuilder("jfs-oauth-realm-mapping=");
		sb.append(encodedMapping);
		sb.append("; path=");
		sb.append(path);
				
		if (useSecure) {
			sb.append("; Secure");
		}
		response.addHeader("Set-Cookie", sb.toString());
	}

	
}
