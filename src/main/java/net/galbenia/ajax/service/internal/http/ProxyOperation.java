package net.galbenia.ajax.service.internal.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.BootstrapProperties;
import net.galbenia.ajax.internal.util.TraceSupport;
import net.galbenia.ajax.service.auth.AuthProvider;
import net.galbenia.ajax.service.auth.AuthenticatingClientService;
import net.galbenia.ajax.service.auth.RemoteUser;
import net.galbenia.ajax.service.auth.RemoteUserException;
import net.galbenia.ajax.service.internal.nls.Messages;
import net.galbenia.ajax.servlets.UnloggedException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.params.CoreConnectionPNames;
import org.eclipse.osgi.util.NLS;

/**
 * The guts of a proxy operation.
 */
public class ProxyOperation {

	static final TraceSupport LOG = TraceSupport.create("net.galbenia.ajax.service/ProxyOperation");

	final HttpServletRequest request;

	final HttpServletResponse response;

	final String url;

	static final Collection<String> ENTITY_METHODS = Arrays.asList("POST", "PUT");

	/**
	 * Response headers not copied back to the client. Entries must stay lowercase because names
	 * are lowercased before the lookup. Most are hop-by-hop headers that describe one connection
	 * only. set-cookie is dropped so the remote server's cookies never reach the client.
	 */
	static final Collection<String> FILTERED_RESPONSE_HEADERS = Arrays.asList(
		"x-com-ibm-team-repository-web-auth-msg",
		"set-cookie",
		"connection",
		"keep-alive",
		"proxy-authenticate",
		"proxy-authorization",
		"te",
		"trailers",
		"transfer-encoding",
		"upgrade"
	);

	/**
	 * Request headers not forwarded, also compared in lowercase. authorization and cookie belong
	 * to the client's session with this server, since the auth provider authenticates the outgoing
	 * request itself. content-length is dropped because the entity carries the length, and
	 * HttpClient rejects a request that already has that header.
	 */
	static final Collection<String> FILTERED_REQUEST_HEADERS = Arrays.asList(
		"authorization",
		"host",
		"cookie",
		"connection",
		"keep-alive",
		"proxy-authenticate",
		"proxy-authorization",
		"te",
		"trailers",
		"transfer-encoding",
		"upgrade",
		"content-length"
	);

	/**
	 * Create a new proxy to handle the given request.
	 *
	 * @param request
	 *            The client's parsed request.
	 * @param response
	 *            The client's response writer.
	 * @param url
	 *            The URL to proxy. We leave it to the caller to determine this and do any validation.
	 */
	public ProxyOperation(HttpServletRequest request, HttpServletResponse response, String url) {
		this.request = request;
		this.response = response;
		this.url = url;

		if (LOG.isTracing())
			LOG.trace("Servlet Request: ", request.getRequestURL(), " QueryString:", request.getQueryString());
	}

	/**
	 * Proxy the current request to the remote URL.
	 */
	public void run() throws IOException {
		final String method = request.getMethod();

		LOG.trace("HTTP Request: ", method, " ", url);
		// The CSRF check runs before anything is built or sent, so a denied request never reaches
		// the remote side.
		if (!CsrfGuard.isCsrfSafe(request, url)) {
			LOG.trace("CSRF deny: ", method, " ", url);
			// The same proxy header is set on all three early exits: CSRF deny, not authenticated,
			// and no provider.
			response.setHeader("X-net-jazz-ajax-proxy", BootstrapProperties.getFrontsideUrl());
			response.sendError(HttpServletResponse.SC_FORBIDDEN, NLS.bind(Messages.getClientString("ProxyHandler.processDeniedResponse.CsrfDeny", request), url));
			return;
		}

		final HttpEntityEnclosingRequest proxyRequest = new BasicHttpEntityEnclosingRequest(method, url, HttpVersion.HTTP_1_1);

		// Client requests can pass this header value indicating the socket timeout value to use for the entire request.
		int timeout = 600000; // units in milliseconds
		// The header is in whole seconds, and the default is 600000 ms (10 minutes). "30" gives
		// 30000 ms. Non-numeric text is logged and keeps the default. Zero, negative values and
		// int overflow (2147484 * 1000 wraps to -2147483296) throw IllegalArgumentException out of
		// run.
		if (request.getHeader("X-socket-timeout") != null) {
			// units in seconds, must be an integer of at least 1
			try {
				timeout = Integer.parseInt(request.getHeader("X-socket-timeout")) * 1000;
				if (timeout < 1000)
					throw new IllegalArgumentException("X-socket-timeout header value can not be less than 1000");
			} catch (NumberFormatException e) {
				LOG.error(e, "X-socket-timeout header value could not be parsed");
			}
		}
		proxyRequest.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);

		// Client headers are added before provider.authenticate, so the provider's headers come
		// after the filtered client ones.
		proxyRequestHeaders(request, proxyRequest);

		// set request body
		if (ENTITY_METHODS.contains(method)) {
			final BasicHttpEntity entity = new BasicHttpEntity();
			// The body is streamed rather than buffered, so the entity is not repeatable.
			entity.setContent(request.getInputStream());
			// getContentLength is -1 when unknown, which HttpClient treats as unknown length.
			entity.setContentLength(request.getContentLength());
			proxyRequest.setEntity(entity);
		}

		AuthenticatingClientService client = AuthenticatingClientService.instance();

		RemoteUser user;
		try {
			user = client.getRemoteUser(request, response);
		} catch (RemoteUserException e) {
			// Not expected
			throw new RuntimeException(e);
		}

		// A null provider means no provider covers this URL, which leads to the 403 below.
		AuthProvider provider = client.authProviderForURL(user, url);
		if (provider != null) {
			provider.authenticate(proxyRequest, user);
			try {
				client.execute(proxyRequest, new ResponseHandler<Void>() {
					@Override
					public Void handleResponse(HttpResponse proxyResponse) throws ClientProtocolException, IOException {
						if (LOG.isTracing()) {
							LOG.trace("<--HTTP Response Status: ", String.valueOf(proxyResponse.getStatusLine()));
							for (Header header : proxyResponse.getAllHeaders()) {
								LOG.trace("<--HTTP Response HEADER: ", header.getName(), ": ", header.getValue());
							}
						}

						// Specific logic for each supported auth provider
						if (provider.wasNotAuthenticated(proxyResponse)) {
							LOG.trace("Was Not Authenticated");
							response.setHeader("X-net-jazz-ajax-proxy", BootstrapProperties.getFrontsideUrl());
							provider.challengeCredentials(user);
							return null;
						}

						// Report the remote status to the caller
						response.setStatus(proxyResponse.getStatusLine().getStatusCode());

						// Pass through HTTP headers
						proxyResponseHeaders(response, proxyResponse);

						// Pass through the response body
						final OutputStream output = response.getOutputStream();
						// The stream is closed even when there is no entity, which ends the reply
						// with an empty body.
						try {
							final HttpEntity entity = proxyResponse.getEntity();
							if (entity == null) {
								return null;
							}

							final byte[] buffer = new byte[8192];
							int len;
							final InputStream input = entity.getContent();

							while ((len = input.read(buffer)) != -1) {
								output.write(buffer, 0, len);
							}
						} finally {
							output.close();
						}

						return null;
					}
				});
			} catch (ClientProtocolException cpe) {
				// Special-case: allow protocol errors to get through unmolested
				throw cpe;
			} catch (IOException e) {
				throw new UnloggedException(e);
			}
		} else {
			String error = NLS.bind(Messages.getClientString("ProxyHandler.processDeniedResponse.whitelistMiss", request), url);
			response.setHeader("X-net-jazz-ajax-proxy", BootstrapProperties.getFrontsideUrl());
			response.sendError(HttpServletResponse.SC_FORBIDDEN, error);
		}
	}

	/**
	 * Figure out if the given request header name should be filtered. A gatekeeper method encapsulating the set of filtered request headers.
	 */
	static boolean filterRequestHeader(String name) {
		// The "$" test uses the name as given, and any such name is dropped.
		if (FILTERED_REQUEST_HEADERS.contains(name.toLowerCase()) || name.startsWith("$")) {
			return true;
		}
		return false;
	}

	/**
	 * Proxy headers from the client's HTTP request. Most headers are passed through, minus a few we don't want -- particularly the "authorization" header.
	 *
	 * @param request
	 *            the client's request
	 * @param proxyRequest
	 *            the proxied request
	 */
	static void proxyRequestHeaders(HttpServletRequest request, HttpRequest proxyRequest) {
		Enumeration<String> headers = request.getHeaderNames();
		while (headers.hasMoreElements()) {
			String name = headers.nextElement();
			if (filterRequestHeader(name)) {
				continue;
			}

			// Each value is added separately, so repeated headers keep every value in order.
			Enumeration<String> values = request.getHeaders(name);
			while (values.hasMoreElements()) {
				String value = values.nextElement();
				LOG.trace("-->HTTP Request HEADER: ", name, ": ", value);
				proxyRequest.addHeader(name, value);
			}
		}
	}

	/*
	 * Sets HTTP response headers from the HTTP response. Most headers are passed through, minus a few we don't want -- particularly the set of "hop-by-hop"
	 * headers.
	 */
	static void proxyResponseHeaders(HttpServletResponse response, HttpResponse proxyResponse) {
		for (Header header : proxyResponse.getAllHeaders()) {
			// addHeader keeps every occurrence of a repeated remote header.
			if (!FILTERED_RESPONSE_HEADERS.contains(header.getName().toLowerCase())) {
				response.addHeader(header.getName(), header.getValue());
			}
		}
	}
}
