package net.galbenia.ajax.service.auth;

import com.ibm.team.jfs.app.AppModeUtil;
import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.HostUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.TraceSupport;
import net.galbenia.ajax.service.internal.AjaxServices;
import net.galbenia.ajax.service.internal.util.EnvironmentUtil;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * Single service for authenticated communication with remote servers.
 * 
 * <p>An {@link AuthProvider} is chosen for each remote URL and attached to the outgoing
 * request together with the user's credentials; the shared client then lets the provider
 * rewrite and sign the request before it is sent.
 */
public class AuthenticatingClientService {

	static final TraceSupport LOG = TraceSupport.create("net.galbenia.ajax.service/AuthClient");

	static final AuthenticatingClientService INSTANCE = new AuthenticatingClientService();
	
	/**
	 * Keys in the request's own params. They carry the provider and credentials from
	 * AuthProvider.authenticate to execute, the interceptor and the redirect strategy.
	 */
	static final HttpParam<AuthProvider> AUTH_PROVIDER_PARAM = new HttpParam<AuthProvider>("$Auth Provider Parameter$");
	static final HttpParam<Credentials> AUTH_CREDENTIALS_PARAM = new HttpParam<Credentials>("$Auth Credentials Parameter$");


	static class HttpParam<T> {
		
		final String name;
		HttpParam(String name) {
			this.name = name;
		}
		
		/**
		 * Unchecked cast: a value stored under the same name with another type fails with
		 * ClassCastException at the caller.
		 */
		@SuppressWarnings("unchecked")
		T get(HttpRequest request) {
			return (T) request.getParams().getParameter(name);
		}
		
		void set(HttpRequest request, T value) {
			request.getParams().setParameter(name, value);
		}
	}

	/**
	 * Buffers the whole body in memory on the first getInputStream call. Each call then returns a
	 * fresh stream over the same bytes, so the body can be read repeatedly.
	 */
	static class RepeatableHttpServletRequest extends HttpServletRequestWrapper  {
		
		public RepeatableHttpServletRequest(HttpServletRequest request) {
			super(request);
		}

		byte[] bytes;
		
		public ServletInputStream getInputStream() throws IOException { 

			// Only the first call drains the container's stream; later calls reuse the bytes.
			if(bytes == null) {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				ServletInputStream originalInput = super.getInputStream();
				
				int len;
				byte[] buffer = new byte[8192];
				
				while(-1 != (len = originalInput.read(buffer))) {
					output.write(buffer, 0, len);
				}

				bytes = output.toByteArray();
			}

			final ByteArrayInputStream input = new ByteArrayInputStream(bytes);
			return new ServletInputStream() {

				public int read() throws IOException {
					return input.read();
				}

				public int read(byte[] b) throws IOException {
					return input.read(b);
				}

				public int read(byte[] b, int off, int len) throws IOException {
					return input.read(b, off, len);
				}

				public boolean isFinished() {
					return input.available() == 0;
				}

				public boolean isReady() {
					return true;
				}

				public void setReadListener(ReadListener readListener) {
					throw new IllegalStateException("The buffered body is not read asynchronously");
				}
			};
		}

		
	    /**
	     * Returns a reader over the buffered body, using ISO-8859-1 if no character encoding is set.
	     */
	    @Override
	    public BufferedReader getReader() throws IOException {
	        String encoding = getCharacterEncoding();
	        if (encoding == null) {
	            // ISO-8859-1 is the servlet default when the request declares no encoding.
	            encoding = "ISO-8859-1";
	        }
	        return new BufferedReader(new InputStreamReader(getInputStream(), encoding));
	    }
		
	    @Override
	    public RequestDispatcher getRequestDispatcher(String path) {
	    	final RequestDispatcher dispatcher = super.getRequestDispatcher(path);
	    	// Included or forwarded targets receive the wrapped container request, not this
	    	// wrapper.
	    	return new RequestDispatcher() {
				
				public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
					if(request instanceof RepeatableHttpServletRequest) {
						request = ((RepeatableHttpServletRequest) request).getRequest();
					}
					dispatcher.include(request, response);					
				}
				
				public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException {
					if(request instanceof RepeatableHttpServletRequest) {
						request = ((RepeatableHttpServletRequest) request).getRequest();
					}
					dispatcher.forward(request, response);					
				}
			};
		}

	}
	
	/**
	 * Shared client for authenticated communication against remote servers.
	 * <p>
	 * Cookie handling is left to the {@link AuthProvider}s, which also sign each request
	 * and decide whether redirects are followed.
	 */
	static final HttpClient client;
	
	static {
		AbstractHttpClient jazzClient = new JazzHttpClient();
		
		// With both cookie interceptors removed, the client neither sends stored cookies nor keeps
		// Set-Cookie values. Cookies come only from what providers put on each request.
		jazzClient.removeRequestInterceptorByClass(RequestAddCookies.class);
		jazzClient.removeResponseInterceptorByClass(ResponseProcessCookies.class);
		// Turns redirect handling on. The strategy below still decides each redirect.
		jazzClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);
		jazzClient.addRequestInterceptor(new HttpRequestInterceptor() {
			
			public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
				AuthProvider provider = AUTH_PROVIDER_PARAM.get(request);
				if(provider != null) {
					provider.processRequest(AUTH_CREDENTIALS_PARAM.get(request), request, context);
				}
			}
		});
		
		jazzClient.setRedirectStrategy(new DefaultRedirectStrategy() {

			/**
			 * Do not follow redirects from services with a failed authentication signal;
			 * otherwise the request's provider decides.
			 */
			@Override
			public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
				// Only redirects the default strategy accepts are considered. The auth-message
				// header vetoes them, then the attached provider decides. With no provider,
				// redirects are never followed.
				if(super.isRedirected(request, response, context)) {
					if(response.containsHeader("X-com-ibm-team-repository-web-auth-msg")) {
						return false;
					}
					AuthProvider provider = AUTH_PROVIDER_PARAM.get(request);
					if(provider != null) {
						return provider.allowRedirect(AUTH_CREDENTIALS_PARAM.get(request), response, context);
					}
				}
				return false;
			}
		});
		
		client = jazzClient;
	}

	/**
	 * Returns null for an unparsable URL, or when no provider matches. With a local repository the
	 * order is: local realm, then an OAuth friend, then the whitelist. Without one, delegated auth
	 * is always used.
	 */
	public AuthProvider authProviderForURL(RemoteUser user, String url) {
		AuthProvider result = null;
		try {
			// Validates the URL.
			new URI(url);
			// Pick the implementation for the current context.
			if(EnvironmentUtil.hasLocalRepository()) {
				// If running surrounded by a Jazz server, we need to pair the correct
				// authentication technology onto the owner of the server.
				boolean localAuthRealm = user.isLocalAuthRealm(url);
				if(localAuthRealm) {
					if(AppModeUtil.useDelegatedAuthentication()) {
						result = new DelegatedAuthProvider(user);
					} else {
						result = LoopbackAuthProvider.instance;
					}
				} else {
					// Enumerate our friends for one matching the current context.
					IFriend friend = FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(url);
					if(friend != null) {
						result = new OAuthProvider(friend);
					} else {
						// Otherwise we don't know how to authenticate unless the server was whitelisted.
						if(AjaxServices.isWhitelisted(url)) {
							result = WhitelistedAuthProvider.instance;
						}
					}
				}
			} else {
				result = new DelegatedAuthProvider(user);
			}
		} catch(URISyntaxException e) {
			// There is no URL to work against, so no provider can be chosen.
		}
		if(LOG.isTracing()) {
			LOG.trace("Auth provider for:\n\t", url, "\n\t", String.valueOf(result));
		}
		return result;
	}
	
	/**
	 * Execute an HTTP request against a remote server. If an {@link AuthProvider} was attached
	 * to the request, it may rewrite the request before it is executed.
	 * 
	 * @param request Authenticated HTTP request.
	 * @param handler Callback to aid on the processing of the response, allowing clients to consume
	 * the response and generating them typesafe the desired return type T.
	 */
	public <T> T execute(HttpRequest request, ResponseHandler<T> handler) throws IOException {
		ServletThreadContext.getCurrent().setServletDispatchingHandler(null);
		AuthProvider provider = AUTH_PROVIDER_PARAM.get(request);
		if(provider != null) {
			// Rewriting may return a different request, for example one aimed at a proxy. The host
			// below is then taken from the rewritten URI.
			request = provider.rewriteRequest(AUTH_CREDENTIALS_PARAM.get(request), request);
		}
		try {
			// An unparsable request URI surfaces as an unchecked RuntimeException.
			HttpHost host = HostUtil.uriToHost(request.getRequestLine().getUri());
			return client.execute(host, request, handler);
		} catch(URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns the remote user that performed the given request if one exists, or null otherwise.
	 * The user is cached as an attribute of the request.
	 */
	public RemoteUser getRemoteUser(HttpServletRequest request, HttpServletResponse response) throws RemoteUserException, IOException {
		// Cached under the class name string. A null result is not cached, so forRequest runs
		// again on each call.
		RemoteUser result = (RemoteUser) request.getAttribute(RemoteUser.class.toString());
		if(result != null) {
			return result;
		} else {
			result = RemoteUser.forRequest(request, response);
			if(result != null) {
				request.setAttribute(RemoteUser.class.toString(), result);
			}
			return result;
		}
	}

	public static AuthenticatingClientService instance() {
		return INSTANCE;
	}
	
	/**
	 * Wraps form posts so that <code>HttpServletRequest.getInputStream()</code> may be
	 * called multiple times.
	 * 
	 * @param request Servlet request for which the wrapping is desired.
	 * @return A wrapped request if the request is a POST of type <code>application/x-www-form-urlencoded</code>,
	 * the given request otherwise.
	 */	
	public static HttpServletRequest wrapIfNecessary(HttpServletRequest request) {
		if(request instanceof RepeatableHttpServletRequest) {
			// The RuntimeException only supplies a stack trace for the warning. The existing
			// wrapper is returned unchanged.
			LOG.warn(new RuntimeException(), "Unnecessary call to wrapIfNecessary(...)");
		} else {
			// Only form-encoded POSTs are wrapped. The prefix match accepts a trailing charset
			// parameter, and both checks are case-sensitive.
			if( request.getMethod().equals("POST") &&
				request.getContentType() != null && 
				request.getContentType().startsWith("application/x-www-form-urlencoded")) {
					return new RepeatableHttpServletRequest(request);				
			}
		}
		return request;
	}
}
