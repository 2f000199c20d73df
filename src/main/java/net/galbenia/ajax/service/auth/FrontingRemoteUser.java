/*
 * Identifies a proxied user from an OAuth token and secret forwarded by a fronting service, but
 * only when the environment delegates authentication. create either reads an identity from the
 * identity pool or takes the access token from the request, falling back to the principal returned
 * by the check-auth lookup. When neither gives a token, the response is prepared as an
 * authentication challenge and RemoteUserException is thrown. The token also serves as the user's
 * id, and requests to the local application get no added authentication.
 */
package net.galbenia.ajax.service.auth;

import com.ibm.team.jfs.app.AppModeUtil;
import com.ibm.team.jfs.app.auth.AuthenticationException;
import com.ibm.team.jfs.app.auth.Identity;
import com.ibm.team.jfs.app.auth.IdentityHelper;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.BootstrapProperties;
import net.galbenia.ajax.service.internal.util.EnvironmentUtil;

import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Remote identity mapped to an explicit OAuth credential.
 */
public class FrontingRemoteUser extends RemoteUser {
	/**
	 * Access token of the proxied user, which getId also returns as the user's identity.
	 */
	String token;
	String secret;

	/**
	 * Roles may be null here, and isUserInRole then throws UnsupportedOperationException.
	 */
	FrontingRemoteUser(HttpServletRequest request, HttpServletResponse response,
		String token, String secret, Collection<String> roles)
	{
		super(request, response);
		this.token = token;
		this.secret = secret;
		setRoles(roles);
	}

	public String getId() {
		// String.valueOf turns a null token into the text "null" instead of returning null.
		return String.valueOf(token);
	}

	/**
	 * Fronting users have no local authentication
	 */
	void processLocalRequest(HttpRequest request, HttpContext context)
		throws IOException
	{}

	/**
	 * If the request contains a proxy OAuth header, produces an authentication
	 * handle for the proxied user.
	 *
	 * @param request potential request from proxy
	 * @return proxied authenetication or <code>null</code>
	 * @throws RemoteUserException
	 *             if no access token was found; the response is then prepared
	 *             for authentication
	 */
	static RemoteUser create(HttpServletRequest request, HttpServletResponse response)
		throws RemoteUserException
	{
		// Returning null lets forRequest go on to try the next kind of remote user.
		if (!EnvironmentUtil.isDelegatingAuthentication())
			return null;

		// In delegated mode the identity pool replaces the token lookup below entirely.
		if (AppModeUtil.useDelegatedAuthentication())
			return createFromIdentityPool(request, response);

		OAuthAccessToken accessToken = OAuthHelper.getAccessTokenFromRequest(request);
		// Roles stay null when the token comes straight from the request; only the principal
		// lookup supplies them.
		String[] roles = (String[]) null;
		if (accessToken == null) {
			// Fall back to the principal identified from the servlet request
			try {
				// An IOException from this lookup is swallowed, so accessToken stays null and the
				// challenge below runs.
				OAuthHelper.OAuthPrincipal principal = OAuthHelper.
					getPrincipalFromServletRequest(request, DelegatedAuthProvider.getJTSCheckAuth(),
						DelegatedAuthProvider.getJTSConsumerProps().consumerKey);
				accessToken = new OAuthAccessToken(principal.getAccessToken(), principal.getTokenSecret());
				roles = principal.getRoles();
			} catch (IOException fall_through) {
			}
		}
		// At this point neither the request nor the principal lookup produced a token.
		if (accessToken == null) { // challenge for authentication
			try {
				OAuthHelper.updateResponseForAuthentication(DelegatedAuthProvider.getJTSConsumerProps(),
					DelegatedAuthProvider.getJTSProviderProps(), request, response, null, false);
			} catch (IOException e) {
				// A failure while writing the challenge is rethrown unchecked, since callers only
				// expect RemoteUserException.
				throw new RuntimeException(e);
			}
			// Thrown after the response already carries the challenge, so the caller must not
			// write to it again.
			throw new RemoteUserException();
		}

		FrontingRemoteUser result = new FrontingRemoteUser(request, response,
			accessToken.token, accessToken.secret, (roles == null) ? null : Arrays.asList(roles));
		return result;
	}

	private static RemoteUser createFromIdentityPool(HttpServletRequest request,
		HttpServletResponse response) throws RemoteUserException
	{
		try {
			// The identity lookup needs the consumer properties and the discovery service URL to
			// reach the identity pool.
			Identity id = IdentityHelper.getIdentityFromRequest(IdentityHelper.wrapRequestForIdentity(request),
				DelegatedAuthProvider.getJTSConsumerProps(), BootstrapProperties.getDiscoveryServiceUrl());
			Set<String> roles = id.getRoles();
			RemoteUser result = new FrontingRemoteUser(request, response, id.getAuthToken(),
				id.getAuthSecret(), roles);
			result.setRoles(roles);
			return result;
		} catch (AuthenticationException e) {
			// challenge for authentication
			try {
				OAuthHelper.updateResponseForAuthentication(DelegatedAuthProvider.getJTSConsumerProps(),
					DelegatedAuthProvider.getJTSProviderProps(), request, response, null, false);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
			// Same challenge as in create: the response is prepared first and then the exception
			// signals that it was sent.
			throw new RemoteUserException();
		} catch (JfsHttpException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
