package net.galbenia.ajax.service.internal.http;

import com.ibm.team.jfs.app.util.oauth.OAuthAccessTokenStorageService;

import java.io.IOException;
import java.net.URI;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.service.auth.AuthenticatingClientService;
import net.galbenia.ajax.service.auth.RemoteUser;
import net.galbenia.ajax.service.auth.RemoteUserException;
import net.galbenia.ajax.service.internal.util.EnvironmentUtil;
import net.galbenia.ajax.servlets.LoggingHttpServlet;

import org.eclipse.core.runtime.Assert;

/**
 * Proxy the current request to a remote target service.
 */
public class ProxyServlet extends LoggingHttpServlet {

	static final long serialVersionUID = 0L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The request is wrapped before the user lookup so the lookup sees the wrapped request.
		request = AuthenticatingClientService.wrapIfNecessary(request);

		RemoteUser user;
		try {
			user = AuthenticatingClientService.instance().getRemoteUser(request, response);
		} catch (RemoteUserException e) {
			//Error message has already been issued
			return;
		}

		// Try to handle the logout case first
		final String pathInfo = request.getPathInfo();
		// Logout is checked before any URL is built, so "/logout" is never proxied.
		if ("/logout".equals(pathInfo)) {
			doLogout(request, response, user);
			return;
		}

		// Now we can get the proxy URL
		String url;
		// The "uri" query parameter takes precedence over the path.
		url = ServletUtil.queryParam(request, "uri");
		if (null == url) {
			if (pathInfo == null) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			url = pathInfo
					.replaceFirst("^/(https?)/", "$1://")	// fixup URL scheme
					.replaceFirst("(://[^/]+)%3[aA]", "$1:");
		}

		// A path without a leading "/http/" or "/https/" stays relative and fails here.
		Assert.isTrue(URI.create(url).isAbsolute(), "URL must be absolute, but was: " + url);

		new ProxyOperation(request, response, url).run();
	}

	void doLogout(HttpServletRequest request, HttpServletResponse response, RemoteUser user) {
		// Nothing is written to the response in either case.
		if (user != null && !EnvironmentUtil.isDelegatingAuthentication()) {
			OAuthAccessTokenStorageService.instance().removeOauthAccess(user.getId());
		}

		// If we're using external auth, ignore the logout request
	}
}
