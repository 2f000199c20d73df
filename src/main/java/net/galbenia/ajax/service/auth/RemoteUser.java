package net.galbenia.ajax.service.auth;

import com.ibm.team.jfs.app.http.util.HostUtil;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.service.internal.util.RootServices;

import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;
import org.eclipse.core.runtime.Assert;

/**
 * Identification and, potentially, authentication for a proxied request. Creators of remote
 * user objects must insure that {@link #processLocalRequest(HttpRequest, HttpContext)} will
 * not attempt to investigate or report on incoming credentials.
 *
 * @see #forRequest(HttpServletRequest, HttpServletResponse)
 */
public abstract class RemoteUser {
	final HttpServletRequest request;
	final HttpServletResponse response;
	final List<String> authRealms;
	/**
	 * Null until setRoles is called, and setRoles may also set it back to null. isUserInRole
	 * throws while it is null.
	 */
	Collection<String> roles = null;

	RemoteUser(HttpServletRequest request, HttpServletResponse response)  {
		this.request = request;
		this.response = response;
		authRealms = RootServices.remote(request).getOauthDomains();
		// Every subclass fails here when the root services give no OAuth domains.
		Assert.isNotNull(authRealms, "The local application's root services could not be fetched, contained invalid content, or was missing the required entry for jfs:oauthDomain");
	}

	public abstract String getId();

	LocalCredentials getLocalCredentials() {
		return new LocalCredentials();
	}

	/**
	 * Tests whether the user is a functional admin. Caution: you should ensure
	 * that functional access is justified by some specific action. This method
	 * will return <code>true</code> in contexts where the user has basic access
	 * but the request has not been fully validated to have been granted
	 * administrator access.
	 *
	 * @return
	 *      <code>true</code> whe the user has administrative access to aid in
	 *      application debugging, configuration, etc., within the context of
	 *      the current request.
	 */
	public boolean isFunctionalAdmin() {
		return false;
	}

	/**
	 * Tests if the user is a member of the given role, that is, if the user has
	 * been granted the particular role within the current context.
	 */
	public boolean isUserInRole(String role) {
		if (roles == null)
			throw new UnsupportedOperationException();
		return roles.contains(role);
	}

	protected void setRoles(Collection<String> roles) {
		this.roles = roles;
	}

	final boolean isLocalAuthRealm(String url) {
		if (urlInAuthDomains(url, authRealms))
			return true;
		String absoluteContext = ServletUtil.externalContext(request);
		if (!absoluteContext.endsWith("/"))
			absoluteContext += "/";
		return url.startsWith(absoluteContext);
	}

	abstract void processLocalRequest(HttpRequest request, HttpContext context)
		throws IOException;

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(\"" + getId() + "\")";
	}

	/**
	 * Looks up the implicitly identified remote user in the request. There may
	 * be any number of means to map identity from a request or the servlet
	 * configuration. This method chooses a single user based on some general
	 * guidelines. If no user information is forwarded, but authentication is
	 * desired, this forwards the request to /whoami to identify a proxied user.
	 *
	 * @throws RemoteUserException
	 *             if a user handle could not be found and the request was
	 *             challenged
	 */
	static RemoteUser forRequest(HttpServletRequest request, HttpServletResponse response)
		throws RemoteUserException, IOException
	{
		// Sources are tried in order: container, fronting, OAuth, JAuth, and the first non-null
		// wins. Only an OAuth failure is caught and turned into a challenge. Failures from the
		// others propagate.
		RemoteUser result = ContainerRemoteUser.create(request, response);
		boolean challenge = false;
		if (result == null)
			result = FrontingRemoteUser.create(request, response);
		if (result == null) {
			try {
				result = OAuthRemoteUser.create(request, response);
			} catch (RemoteUserException e) {
				challenge = true;
			}
		}
		if (result == null)
			result = JAuthUser.create(request, response);

		if (AuthenticatingClientService.LOG.isTracing())
			AuthenticatingClientService.LOG.trace("RemoteUser.forRequest() identified: ", String.valueOf(result));

		if (result == null) {
			/*
			 * Challenge requests referred by a page within this application's
			 * context on the same host.
			 */
			if (!challenge && request.getHeader("Referer") != null) {
				URI refererURI = URI.create(request.getHeader("Referer"));
				URI requestURI = URI.create(request.getRequestURL().toString());
				if (HostUtil.authorityEquiv(refererURI, requestURI) &&
					refererURI.getPath().
						startsWith(request.getContextPath() + "/"))
				{
					challenge = true;
				}
			}

			if (challenge) {
				try {
					// /whoami writes the response. The exception that follows tells the caller
					// that no user was found.
					request.getRequestDispatcher("/whoami").forward(request, response);
				} catch (ServletException se) {
					throw new RuntimeException(se);
				}
				throw new RemoteUserException();
			}
		}

		return result;
	}

	static boolean urlInAuthDomains(String url, List<String> oauthDomains) {
		URI uri = URI.create(url);
		for (String domain : oauthDomains) {
			if (!domain.endsWith("/"))
				domain += "/";
			URI domainUri = URI.create(domain);
			if (!HostUtil.authorityEquiv(domainUri, uri))
				continue;
			// domain is just host/port
			if (domainUri.getPath() == null)
				return true;
			// domain is a parent path of URL
			if (uri.getPath() != null &&
				uri.getPath().startsWith(domainUri.getPath()))
				return true;
		}
		return false;
	}

	/**
	 * Bound to the enclosing user so the loopback provider applies that user's own local
	 * authentication.
	 */
	class LocalCredentials extends Credentials {
		RemoteUser getRemoteUser() {
			return RemoteUser.this;
		}

		void processLocalRequest(HttpRequest request, HttpContext context)
			throws IOException
		{
			RemoteUser.this.processLocalRequest(request, context);
		}
	}

}
