/*
 * Runs an Apache HttpCore request handler inside a servlet container. Each servlet request is
 * rebuilt as an HttpCore request and passed through the request interceptors. It then goes to the
 * handler with a fresh context, its response passes through the response interceptors, and the
 * result is copied back onto the servlet response. One interceptor processor is shared by every
 * request this servlet serves. The handler must be set, by constructor or setter, before the first
 * request arrives. The servlet request and response are stored in the context so handlers can
 * reach the container's view of the call.
 */
package net.galbenia.ajax.service.internal.http;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestInterceptorList;
import org.apache.http.protocol.HttpResponseInterceptorList;

public abstract class AbstractHandlerWrapperServlet extends HttpServlet implements HttpRequestInterceptorList, 
																			HttpResponseInterceptorList {
	private static final String OK = "OK";
	/**
	 * Set by the one-argument constructor or setHttpRequestHandler; service calls it
	 * unconditionally, so it must not be null when requests arrive.
	 */
	private HttpRequestHandler handler;
	/**
	 * Optional; when set, each per-request context is created as its child, so attribute lookups
	 * that miss locally fall back to it while new attributes stay per request.
	 */
	private HttpContext parentContext;
	/**
	 * Holds both interceptor lists; every interceptor method below delegates here, so changes
	 * affect all later requests.
	 */
	private BasicHttpProcessor httpProcessor = new BasicHttpProcessor();
	
	/**
	 * Preserve the exact path to the servlet - including the application context path
	 */
	public static final String SERVLET_CONTEXT_PATH = "javax.servlet.context-path"; //$NON-NLS-1$

	public static final String SERVLET_PATH_INFO = "javax.servlet.path-root"; //$NON-NLS-1$

	/**
	 * Equivalent to HttpServletRequest.getServletPath()
	 */
	public static final String SERVLET_SERVLET_PATH = "javax.servlet.servlet-path"; //$NON-NLS-1$

	public static final String SERVLET_SESSION = "javax.servlet.session"; //$NON-NLS-1$

	/**
	 * The original HttpServletRequest
	 */
	public static final String SERVLET_REQUEST = "javax.servlet.servlet-request"; //$NON-NLS-1$

	/**
	 * The original HttpServletResponse
	 */
	public static final String SERVLET_RESPONSE = "javax.servlet.servlet-response"; //$NON-NLS-1$

	private static final String METHOD_GET = "GET";

	private static final String METHOD_HEAD = "HEAD";

	private static final String METHOD_DELETE = "DELETE";

	private static final String METHOD_TRACE = "TRACE";

	private static final String CONTENT_LENGTH = "Content-Length";

	private static final String CONTENT_TYPE = "Content-Type";

	private static final String CONTENT_ENCODING = "Content-Encoding";

	public AbstractHandlerWrapperServlet() {
		
	}
	
	public void setParentContext(HttpContext parentContext) {
		this.parentContext = parentContext;
	}
	
	public AbstractHandlerWrapperServlet(HttpRequestHandler handler) {
		super();
		this.handler = handler;
	}

	public HttpRequestHandler getHttpRequestHandler() {
		return handler;
	}
	
	public void setHttpRequestHandler(HttpRequestHandler handler) {
		this.handler = handler;
	}

	protected void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
		// Set up the HttpCore request, response and context
		HttpRequest httpRequest = getApacheCoreHttpRequest(servletRequest);
		// Starts as 200 OK, so a handler that never sets a status produces a 200 reply.
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, OK);
		HttpContext httpContext = parentContext == null ? 
				new BasicHttpContext() : 
				new BasicHttpContext(parentContext);
		doWrappedService(servletRequest, servletResponse, httpRequest, response, httpContext);
	}

	protected void doWrappedService(HttpServletRequest servletRequest, HttpServletResponse servletResponse, HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) throws ServletException, IOException {
		// Put the servlet objects into the context
		httpContext.setAttribute(SERVLET_REQUEST, servletRequest);
		// Stored before any interceptor runs, so request interceptors as well as the handler can
		// read both servlet objects.
		httpContext.setAttribute(SERVLET_RESPONSE, servletResponse);
		
		// Order matters: request interceptors see the request before the handler, and response
		// interceptors see the handler's response before it is copied out.
		try {
			httpProcessor.process(httpRequest, httpContext);
			handler.handle(httpRequest, httpResponse, httpContext);
			httpProcessor.process(httpResponse, httpContext);
			processHttpResponse(servletResponse, httpResponse);
		} catch (HttpException e) {
			// On an HttpException processHttpResponse is skipped, so nothing from the HttpCore
			// response reaches the client; the container handles the ServletException.
			throw new ServletException(e);
		}
	}
	/**
	 * Any method except these four gets an entity-enclosing request, so POST, PUT and OPTIONS all
	 * carry a body stream; the comparison is case-sensitive.
	 */
	private static boolean isEntityMessage(String method) {
		return !method.equals(METHOD_GET) &&
			   !method.equals(METHOD_HEAD) &&
			   !method.equals(METHOD_DELETE) &&
			   !method.equals(METHOD_TRACE);
	}
	private HttpRequest getApacheCoreHttpRequest(HttpServletRequest httpServletRequest) throws IOException {
		String method = httpServletRequest.getMethod();
		String uri = httpServletRequest.getRequestURL().toString();
		if ( httpServletRequest.getQueryString() != null ){
			uri = uri.concat("?" + httpServletRequest.getQueryString()); //$NON-NLS-1$
		}
		HttpRequest httpRequest = (isEntityMessage(method)) ?
			new BasicHttpEntityEnclosingRequest(method, uri) :
			new BasicHttpRequest(method, uri);
		// Copy the servlet request headers
		for (Enumeration headerNames = httpServletRequest.getHeaderNames(); headerNames.hasMoreElements(); ) {
			// Every value of every header is added separately, so repeated headers such as two
			// Accept lines stay as two headers.
			String headerName = (String) headerNames.nextElement();
			for (Enumeration headerVals = httpServletRequest.getHeaders(headerName); headerVals.hasMoreElements(); ) {
				httpRequest.addHeader(headerName, (String) headerVals.nextElement());
			}
		}
		if (httpRequest instanceof BasicHttpEntityEnclosingRequest) {
			BasicHttpEntity entity = new BasicHttpEntity();
			// The body is the container's input stream itself, so the handler can read it only
			// once.
			entity.setContent(httpServletRequest.getInputStream());
			Header contentLength = httpRequest.getFirstHeader(CONTENT_LENGTH);
			if (contentLength!=null) {
				// Without a Content-Length header the entity length stays unknown; a non-numeric
				// value makes parseLong throw NumberFormatException out of service.
				entity.setContentLength(Long.parseLong(contentLength.getValue()));
			}
			// These get null when the header is absent, leaving the entity without a type or
			// encoding.
			entity.setContentType(httpRequest.getFirstHeader(CONTENT_TYPE));
			entity.setContentEncoding(httpRequest.getFirstHeader(CONTENT_ENCODING));
			((BasicHttpEntityEnclosingRequest) httpRequest).setEntity(entity);
		}
		return httpRequest;
	}

	private void processHttpResponse(HttpServletResponse httpServletResponse, HttpResponse httpResponse) throws IOException {
		// Only the status code is copied; the reason phrase of the HttpCore status line is not
		// sent.
		httpServletResponse.setStatus(httpResponse.getStatusLine().getStatusCode());
		for (Header header : httpResponse.getAllHeaders()) {
			// addHeader keeps repeated names; headers are copied before the body because writing
			// to the output stream can commit the response.
			httpServletResponse.addHeader(header.getName(), header.getValue());
		}
		HttpEntity entity = httpResponse.getEntity();
		if (entity!=null) {
			// The entity streams straight to the client; no Content-Length is added here unless
			// the handler or an interceptor set one.
			entity.writeTo(httpServletResponse.getOutputStream());
		}
	}

	/**
	 * These final overloads and the methods below all forward to the shared processor,
	 * implementing both interceptor-list interfaces.
	 */
	public final void addInterceptor(HttpRequestInterceptor interceptor, int index) { httpProcessor.addInterceptor(interceptor, index); }
	public final void addInterceptor(HttpRequestInterceptor interceptor) { httpProcessor.addInterceptor(interceptor); }
	public final void addInterceptor(HttpResponseInterceptor interceptor, int index) { httpProcessor.addInterceptor(interceptor, index); }
	public final void addInterceptor(HttpResponseInterceptor interceptor) { httpProcessor.addInterceptor(interceptor); }

	public void addRequestInterceptor(HttpRequestInterceptor itcp, int index) { httpProcessor.addRequestInterceptor(itcp, index); }
	public void addRequestInterceptor(HttpRequestInterceptor itcp) { httpProcessor.addRequestInterceptor(itcp); }
	public void addResponseInterceptor(HttpResponseInterceptor itcp, int index) { httpProcessor.addResponseInterceptor(itcp, index); }
	public void addResponseInterceptor(HttpResponseInterceptor itcp) { httpProcessor.addResponseInterceptor(itcp); }
	public void clearInterceptors() { httpProcessor.clearInterceptors(); }
	public void clearRequestInterceptors() { httpProcessor.clearRequestInterceptors(); }
	public void clearResponseInterceptors() { httpProcessor.clearResponseInterceptors(); }
	public HttpRequestInterceptor getRequestInterceptor(int index) { return httpProcessor.getRequestInterceptor(index); }
	public int getRequestInterceptorCount() { return httpProcessor.getRequestInterceptorCount(); }
	public HttpResponseInterceptor getResponseInterceptor(int index) { return httpProcessor.getResponseInterceptor(index); }
	public int getResponseInterceptorCount() { return httpProcessor.getResponseInterceptorCount(); }
	public void removeRequestInterceptorByClass(Class clazz) { httpProcessor.removeRequestInterceptorByClass(clazz); }
	public void removeResponseInterceptorByClass(Class clazz) { httpProcessor.removeResponseInterceptorByClass(clazz); }
	/**
	 * Delegates to BasicHttpProcessor.setInterceptors, which replaces the current lists with the
	 * interceptors in the given list.
	 */
	public void setInterceptors(List list) { httpProcessor.setInterceptors(list); }

}
