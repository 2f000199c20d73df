/*
 * Authenticates requests that the proxy sends back to the local application by applying the remote
 * user's own local authentication. getCredentials wraps the user in LocalCredentials, and
 * processRequest hands the outgoing request to that user's processLocalRequest. A redirect is
 * followed only if its Location lies in one of the user's local OAuth domains or under this
 * application's external context.
 */
package net.galbenia.ajax.service.auth;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

/**
 * Credentials provider for requests proxied back to the local application. The
 * remote user's own local authentication is applied to such requests.
 */
class LoopbackAuthProvider extends AuthProvider<RemoteUser.LocalCredentials> {
	/**
	 * Single shared instance; equals matches only this object.
	 */
	static final LoopbackAuthProvider instance = new LoopbackAuthProvider();

	boolean allowRedirect(RemoteUser.LocalCredentials credentials,
		HttpResponse response, HttpContext context)
	{
		String location = response.getFirstHeader("Location").getValue();
		// Delegates to isLocalAuthRealm, which checks the configured OAuth domains first and then
		// the external context with a trailing slash added.
		return credentials.getRemoteUser().isLocalAuthRealm(location);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == instance)
			return true;
		return false;
	}

	@Override
	public RemoteUser.LocalCredentials getCredentials(RemoteUser user)
		throws IOException
	{
		return user.getLocalCredentials();
	}

	@Override
	void processRequest(RemoteUser.LocalCredentials credentials, HttpRequest request,
		HttpContext context)
		throws IOException
	{
		credentials.processLocalRequest(request, context);
	}
}
