/*
 * Servlet that takes a GET carrying an OAuth callback and a friend id and redirects the browser to
 * that friend's OAuth authentication URL. It answers 400 when the callback is missing or refused
 * by OAuthCallbackServlet.isAllowedCallback, or when no friend has the given id. The base URL is
 * rebuilt from the request URL's scheme and authority plus the context path.
 */
package net.galbenia.ajax.service.internal.http;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.util.oauth.OAuthAccessTokenStorageService;

import java.io.IOException;
import java.net.URI;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.TraceSupport;
import net.galbenia.ajax.internal.util.URIUtil;
import net.galbenia.ajax.servlets.LoggingHttpServlet;

@SuppressWarnings("nls")
public class OAuthCompatibilityServlet extends LoggingHttpServlet {

    static final TraceSupport LOG = TraceSupport.create("net.galbenia.ajax.service/AuthClient.oauth.dance");//$NON-NLS-1$

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        LOG.trace("doGet() entered");

    	String callbackURL = request.getParameter("oauth_callback");
    	if (callbackURL == null || !OAuthCallbackServlet.isAllowedCallback(request, callbackURL)) {
    		response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    		return;
    	}
        // Here the oauth_token parameter carries a friend id, and the user id comes from the
        // callback URL's own request_token_secret query parameter.
        String friendId = request.getParameter("oauth_token");
        String userId = URIUtil.queryParam(callbackURL, "request_token_secret");
    	
    	// The callback was checked before this append, so the check saw the URL as supplied.
    	callbackURL += "&oauth_token=bogus";	// append a placeholder oauth_token
    	
		IFriend friend = FriendsConfig.getFriendsConfig().getFriendById(friendId);
		if (friend == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		URI uri = URI.create(request.getRequestURL().toString());
		String baseUrl = uri.getScheme() + "://" + uri.getRawAuthority() + request.getContextPath();

		LOG.trace("Requesting Authentication URL for OAuth provider\n\n\tbaseURL: ", baseUrl);

		// The token storage service returns the provider URL that the browser is sent to next.
		String oauthURL = OAuthAccessTokenStorageService.instance().requestAuthenticationURL(friend, userId, null, baseUrl, callbackURL, false);

		LOG.trace("Sending redirect to: ", oauthURL);
		response.sendRedirect(oauthURL);
    }
}
