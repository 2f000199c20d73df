package net.galbenia.ajax.service.auth;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

/**
 * Collection of tasks performed on a module implementing a specific authorization scheme.
 * 
 * @param <T> The credential type, which identifies the authenticated session that has taken
 * place with the remote service.
 */
public abstract class AuthProvider<T extends Credentials> {

	/**
	 * Package-private constructor, so only classes in this package can subclass.
	 */
	AuthProvider() {}
	
	/**
	 * Allow the client to follow a redirect in this implementation.
	 * 
	 * @param credentials The credentials obtained with the current HTTP session.
	 * @param response The response from the redirect.
	 * @param context Current HTTP context for this request.
	 * @return True if this request should be redirected, false otherwise.
	 */
	boolean allowRedirect(T credentials, HttpResponse response, HttpContext context) {
		return false;
	}

	/**
	 * Both values travel as request parameters. The client's interceptor and redirect strategy
	 * read them back when the request is sent, and they act only if the provider is set.
	 */
	void authenticate(HttpRequest request, Credentials credentials) {
		AuthenticatingClientService.AUTH_CREDENTIALS_PARAM.set(request, credentials);
		AuthenticatingClientService.AUTH_PROVIDER_PARAM.set(request, this);
	}
	
	/**
	 * Instruct the current HTTP request to be performed with the given remote user.
	 * If credentials for this provider can't be found for the remote user, no
	 * attempt to authenticate will be made.
	 * 
	 * @param request Unsent HTTP request to be sent on the wire.
	 * @param user Remote user, corresponding to the Jazz UI user's current session.
	 * @throws IOException If credentials can't be computed from this provider.
	 */
	public void authenticate(HttpRequest request, RemoteUser user) throws IOException {
		T credentials = getCredentials(user);
		// A null from getCredentials attaches nothing, so the request goes out without this
		// provider's handling.
		if (credentials != null) {
			authenticate(request, credentials);
		}
	}
	
	/**
	 * No-op by default.
	 */
	public void challengeCredentials(RemoteUser user) throws IOException {
	}
	
	@Override
	public abstract boolean equals(Object obj);

	/**
	 * Returns credentials from the given user.
	 * 
	 * @param user User currently authenticated onto the remote service.
	 * @return Credentials corresponding to the given user, or null if there are none.
	 * @throws IOException If credentials cannot be computed.
	 */
	public abstract T getCredentials(RemoteUser user) throws IOException;

	/**
	 * Runs from the client's request interceptor just before sending. The default adds nothing.
	 */
	void processRequest(T credentials, HttpRequest request, HttpContext context) throws IOException {
	}	
	
	/**
	 * The returned request, not the argument, is the one executed.
	 */
	HttpRequest rewriteRequest(T credentials, HttpRequest request) {
		return request;
	}

	/**
	 * By default no response is treated as an authentication failure.
	 */
	public boolean wasNotAuthenticated(HttpResponse response) throws IOException {
		return false;
	}
}
