package net.galbenia.ajax.service.auth;

import com.ibm.team.jfs.app.AppModeUtil;
import com.ibm.team.jfs.app.auth.AuthenticationException;
import com.ibm.team.jfs.app.auth.Identity;
import com.ibm.team.jfs.app.auth.IdentityHelper;
import com.ibm.team.jfs.app.http.JfsHttpException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.BootstrapProperties;
import net.galbenia.ajax.internal.util.MultiValueMap;
import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.service.internal.util.RootServices;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;

/**
 * Remote user named by a "jauth" Authorization header, which is copied unchanged onto loopback
 * requests.
 */
public class JAuthUser extends RemoteUser {
	final String id;
	final String auth;

	/**
	 * A user relying on the JAuth Authorization header to be ammended to
	 * downstream requests. The user is identified by requesting a user
	 * principal from a trusted service.
	 *
	 * @param request initial request processed by proxy servlet
	 * @param response for reporting authentication failures
	 * @throws RemoteUserException if the user token could not be checked
	 * @see RemoteUser#forRequest(HttpServletRequest, HttpServletResponse)
	 */
	JAuthUser(HttpServletRequest request, HttpServletResponse response)
		throws RemoteUserException
	{
		super(request, response);

		auth = request.getHeader("Authorization");
		// Strips the scheme prefix, e.g. "jauth user_token= abc " gives "abc". A header not in
		// this form is used whole as the token.
		String token = auth.replaceFirst("jauth user_token=\\s*(\\S*)\\s*", "$1");
		// The token is checked against the service listed in the remote application's root
		// services.
		String checkTokenService = RootServices.
			remote(request).getService("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "jauthCheckTokenUrl");
		try {
			HttpGet checkTokenRequest = new HttpGet(checkTokenService +
				"?user_token=" + URLEncoder.encode(token, "UTF-8"));
			// Any I/O failure becomes RemoteUserException, including a reply without
			// user_principal. Nothing is written to the response here.
			id = AuthenticatingClientService.client
				.execute(checkTokenRequest, new ResponseHandler<String>() {

					public String handleResponse(HttpResponse response) throws IOException {
						MultiValueMap<String, String, List<String>> result = ServletUtil.parseEncodedForm(response);
						if (!result.containsKey("user_principal"))
							throw new IOException();
						// When the reply holds several principals, only the first is used.
						return result.get("user_principal").get(0);
					}
				});
		} catch (UnsupportedEncodingException e) {
			// Every JVM supports UTF-8, so this branch is not reached in practice.
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RemoteUserException(e);
		}
	}

	/**
	 * A user relying on the JAuth Authorization header to be ammended to
	 * downstream requests. The user is identified by looking him up in the
	 * identity pool.
	 *
	 * @param request initial request processed by proxy servlet
	 * @param response for reporting authentication failures
	 * @see RemoteUser#forRequest(HttpServletRequest, HttpServletResponse)
	 */
	JAuthUser(HttpServletRequest request, HttpServletResponse response,
		String userId, String authHeader)
		throws RemoteUserException
	{
		super(request, response);
		this.id = userId;
		this.auth = authHeader;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	void processLocalRequest(HttpRequest request, HttpContext context)
		throws IOException
	{
		// Replaces any Authorization header on the loopback request with the caller's own jauth
		// header.
		request.setHeader("Authorization", auth);
	}

	/**
	 * If the request contains an JAuth Authorization header, produces an
	 * authentication handle for the proxied user.
	 *
	 * @param request potential request from proxy
	 * @return proxied authenetication or <code>null</code>
	 * @throws RemoteUserException if the user could not be identified
	 */
	static RemoteUser create(HttpServletRequest request, HttpServletResponse response)
		throws RemoteUserException
	{
		String auth = request.getHeader("Authorization");
		// The prefix test is case-sensitive.
		if (auth != null && auth.startsWith("jauth")) {
			if (AppModeUtil.useDelegatedAuthentication())
				return createFromIdentityPool(request, response);
			return new JAuthUser(request, response);
		}
		return null;
	}

	private static JAuthUser createFromIdentityPool(HttpServletRequest request,
		HttpServletResponse response) throws RemoteUserException
	{
		try {
			Identity id = IdentityHelper.getIdentityFromRequest(IdentityHelper.wrapRequestForIdentity(request),
				DelegatedAuthProvider.getJTSConsumerProps(), BootstrapProperties.getDiscoveryServiceUrl());
			return new JAuthUser(request, response, id.getUserId(), request.getHeader("Authorization"));
		} catch (AuthenticationException e) {
			// Unlike FrontingRemoteUser, no challenge is prepared on the response before throwing.
			throw new RemoteUserException();
		} catch (JfsHttpException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
