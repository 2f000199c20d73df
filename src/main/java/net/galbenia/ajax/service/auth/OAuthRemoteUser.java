package net.galbenia.ajax.service.auth;

import net.galbenia.ajax.service.internal.util.RootServicesUtil;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.service.internal.AjaxServices;
import net.galbenia.ajax.service.internal.util.RootServices;
import net.oauth.OAuthException;

import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Locally authenticated user. Providing delegated authentication to the remote service.
 */
class OAuthRemoteUser extends RemoteUser {
	final String id;
	final boolean isFunctionalAdmin;

	/**
	 * A user subject to authentication by the local OAuth implementation for use
	 * by downstream services, if any.
	 *
	 * @param request initial request processed by proxy servlet
	 * @param response for reporting authentication failures
	 * @throws RemoteUserException if the OAuth principal could not be determined
	 * @see RemoteUser#forRequest(HttpServletRequest, HttpServletResponse)
	 */
	OAuthRemoteUser(HttpServletRequest request, HttpServletResponse response)
		throws RemoteUserException
	{
		super(request, response);
		RootServicesUtil rootServices = RootServices.remote(request);
		OAuthHelper.OAuthPrincipal oauthPrincipal = oauthPrincipal(request, rootServices);
		// Fixed-size list backed by the principal's role array.
		List<String> roles = Arrays.asList(oauthPrincipal.getRoles());
		setRoles(roles);
		// An empty token and secret plus the JazzAdmins role make a functional admin acting for
		// the "user" query parameter. Every other principal is identified by its own name.
		if ("".equals(oauthPrincipal.getAccessToken()) && "".equals(oauthPrincipal.getTokenSecret())
			&& roles.contains("JazzAdmins"))
		{
			id = ServletUtil.queryParam(request, "user");
			isFunctionalAdmin = true;
		} else {
			id = oauthPrincipal.getName();
			isFunctionalAdmin = false;
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean isFunctionalAdmin() {
		return isFunctionalAdmin;
	}

	@Override
	void processLocalRequest(HttpRequest request, HttpContext context)
		throws IOException
	{
		try {
			// The key, secret and token for the "LocalOauthProvider" consumer are looked up per
			// user id and signed into the loopback request.
			IOAuthImplicitKeyService.KeyAndSecret keyAndSecret = AjaxServices.getImplicitKeyService().
				getKeyAndSecret("LocalOauthProvider", getId());
			String accessToken = AjaxServices.getImplicitKeyService().
				getAccessToken(keyAndSecret.key, getId());
			// The consumer secret is also passed as the token secret.
			OAuthHelper.addAuthorizationHeader(request, new OAuthConsumerProperties(keyAndSecret.key, keyAndSecret.secret),
				new OAuthAccessToken(accessToken, keyAndSecret.secret));
		} catch (OAuthException e) {
			throw new RuntimeException(e);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Looks up the OAuth principal of the request through the check-auth service.
	 */
	static OAuthHelper.OAuthPrincipal oauthPrincipal(HttpServletRequest request, RootServicesUtil services)
		throws RemoteUserException
	{
		// The check-auth URL comes from the remote root services. The principal is resolved with a
		// null consumer key.
		String checkAuthUrl = services.getService("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "jauthCheckAuthUrl");
		try {
			return OAuthHelper.getPrincipalFromServletRequest(request, checkAuthUrl, null);
		} catch (IOException e) {
			// forRequest catches this and challenges the request through /whoami.
			throw new RemoteUserException(e);
		}
	}

	/**
	 * If the request contains an OAuth Authorization header, produces an
	 * authentication handle for the proxied user.
	 *
	 * @param request potential request from proxy
	 * @return proxied authenetication or <code>null</code>
	 * @throws RemoteUserException if the OAuth principal could not be determined
	 */
	static RemoteUser create(HttpServletRequest request, HttpServletResponse response)
		throws RemoteUserException
	{
		String auth = request.getHeader("Authorization");
		// The prefix test is case-sensitive.
		if (auth != null && auth.startsWith("OAuth"))
			return new OAuthRemoteUser(request, response);
		return null;
	}
}
