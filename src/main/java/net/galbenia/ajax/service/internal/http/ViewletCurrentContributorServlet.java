/*
 * Answers GET requests by forwarding them through ProxyOperation to one remote address. getUrl
 * looks up that address from the friends configuration entry matching the discovery service URL,
 * and caches it in a static field.
 */
package net.galbenia.ajax.service.internal.http;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.BootstrapProperties;
import net.galbenia.ajax.internal.util.TraceSupport;
import net.galbenia.ajax.service.auth.AuthenticatingClientService;
import net.galbenia.ajax.service.auth.RemoteUserException;
import net.galbenia.ajax.servlets.LoggingHttpServlet;

public class ViewletCurrentContributorServlet extends LoggingHttpServlet {

	static final TraceSupport LOG = TraceSupport.create("net.galbenia.ajax.service/ViewletCurrentContributorServlet");

	/**
	 * Shared by every instance of the servlet. It stays null until getUrl finds a friends
	 * configuration, so the lookup repeats on each call until then.
	 */
	static String url;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A RemoteUserException skips the proxy step and ends the request without writing a
		// response.
		try {
			LOG.trace("Proxying request to JTS service");
			// Just access remote user to allow it to be created lazily; result isn't needed
			AuthenticatingClientService.instance().getRemoteUser(request, response);
			new ProxyOperation(request, response, getUrl()).run();
		} catch (RemoteUserException e) {
			// Ignore for now
		}
	}

	static String getUrl() {
		if (url == null) {
			FriendsConfig config = FriendsConfig.getFriendsConfig();
			if (config != null) {
				IFriend jts = config.getFriendMatchForOauthDomain(BootstrapProperties.getDiscoveryServiceUrl());
				// Resolves the fixed service path against the matching friend's root services
				// location.
				url = jts.getRootServicesLocation().resolve("service/com.ibm.team.repository.common.internal.IContributorRestService/currentContributor").toString();
			}
		}
		return url;
	}
}
