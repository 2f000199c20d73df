/*
 * Handles raw REST calls in one of two ways. A /logout path clears the caller's stored OAuth
 * access. Any other request is forwarded through ProxyOperation to a target URL, which must be
 * absolute before forwarding starts. That target comes from the uri query parameter, or is rebuilt
 * from the path when that parameter is absent.
 */
package net.galbenia.ajax.service.internal;

import com.ibm.team.jfs.app.util.oauth.OAuthAccessTokenStorageService;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.ServletUtil;

import org.eclipse.core.runtime.Assert;

public class ProxyService extends TeamRawService {
	static final long serialVersionUID = 0L;

	public interface IProxyService extends ITeamRestService {
	}
	
	@Override
	public void service(String method, String pathInfo, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		if ("/logout".equals(pathInfo)) {
			doLogout(req, resp, req.getRemoteUser());
			return;
		}
		String uri = ServletUtil.queryParam(req, "uri");
		if (uri == null) {
			// path form: /http/host%3Aport/... -> http://host:port/...
			uri = pathInfo.replaceFirst("^/(https?)/", "$1://");
			uri = uri.replaceFirst("(://[^/]+)%3[aA]", "$1:");
		}
		Assert.isTrue(URI.create(uri).isAbsolute(), "URL must be absolute, but was: " + uri);
		new ProxyOperation(req, resp, uri).run();
	}

	void doLogout(HttpServletRequest req, HttpServletResponse resp, String user) {
		OAuthAccessTokenStorageService service = OAuthAccessTokenStorageService.instance();
		service.removeOauthAccess(user);
	}
}
