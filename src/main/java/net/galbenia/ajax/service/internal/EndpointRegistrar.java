package net.galbenia.ajax.service.internal;

import net.galbenia.ajax.service.internal.http.AbstractHandlerWrapperServlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.service.internal.http.LoggedInUserHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * Registers the logged-in-user endpoint with the OSGi HttpService. Subclasses reuse
 * getWrapperServlet to bridge their own HttpRequestHandlers into servlets.
 */
public class EndpointRegistrar {

	private static Log LOGGER = LogFactory.getLog(EndpointRegistrar.class);

	/**
	 * Empty root, so each alias is just its path, e.g. "/web/loggedInUser".
	 */
	protected static final String URI_WEB_UI_SERVER_ROOT = "";   

	private static final String URI_LOGGED_IN_USER_HANDER = URI_WEB_UI_SERVER_ROOT + "/web/loggedInUser";  

	protected HttpService httpService;

	/**
	 * A null service is not rejected here. register() checks it, so the failure only shows up when
	 * registering.
	 */
	public EndpointRegistrar(HttpService httpService) {
		this.httpService = httpService;
	}

	private void checkHttpService(HttpService httpService) {
		if (httpService != null) {
			return;
		}
		throw new IllegalArgumentException("httpService must not be null"); //$NON-NLS-1$
	}
	
	/**
	 * Factory method for the ServletWrapper class that is used to service HTTP requests 
	 * that are going through the HTTP Bridge. 
	 */
	protected AbstractHandlerWrapperServlet getWrapperServlet(
			HttpRequestHandler handler) {
		// A null context is replaced by a new BasicHttpContext in setParentContext, so each
		// wrapper made this way gets its own context.
		return getWrapperServlet(handler, null);
	}

	/**
	 * Factory method for the ServletWrapper class that is used to service HTTP requests 
	 * that are going through the HTTP Bridge. 
	 */
	protected AbstractHandlerWrapperServlet getWrapperServlet(
			HttpRequestHandler handler, HttpContext httpContext) {
		// The wrapper copies servlet-side data into its parent context and each request's context
		// so the wrapped handler, which only sees HttpCore objects, can read it.
		AbstractHandlerWrapperServlet wrapper = new AbstractHandlerWrapperServlet() {
			// we're changing our scope from just requests to globals of the proxy
			private HttpContext parentContext; 			
			
			@Override
			protected void doWrappedService(HttpServletRequest servletRequest,
					HttpServletResponse servletResponse, HttpRequest httpRequest,
					HttpResponse httpResponse, HttpContext httpContext)
					throws ServletException, IOException {
				// pass the context path as a request parameter so that it can be
				// extracted on the server side
				HttpParams params = httpRequest.getParams();
				// HttpRequest carries no servlet context path, so it is passed on as a request
				// parameter.
				params.setParameter("com.ibm.team.jfs.request.context.path", servletRequest.getContextPath()); //$NON-NLS-1$ //$NON-NLS-2$
				httpRequest.setParams(params);
			
				// propagate data provided by the servlet request to the Service

				httpContext.setAttribute("net.galbenia.ajax.service.ServletPath", servletRequest.getServletPath()); //$NON-NLS-1$
				httpContext.setAttribute("net.galbenia.ajax.service.ServletContextPath", servletRequest.getContextPath()); //$NON-NLS-1$
				httpContext.setAttribute("net.galbenia.ajax.service.ServletRequestURI", servletRequest.getRequestURI()); //$NON-NLS-1$

				// The attributes are written before delegating, so the handler sees the values for
				// the current request.
				super.doWrappedService(servletRequest, servletResponse, httpRequest,
						httpResponse, httpContext);
			}
			
			@Override
			public void init(ServletConfig config) throws ServletException {
				// propagate some config info that we need on the server side to the parentContext
				// unfortunately we don't have the request here so we can't directly get the request headers
				  
				ServletContext cntx = config.getServletContext();
				// There is no request during init, so only context init parameters can be copied.
				// A parameter that is not configured is stored as null.
				parentContext.setAttribute("net.galbenia.jfs.OAuthProviders", cntx.getInitParameter("net.galbenia.jfs.OAuthProviders")); //$NON-NLS-1$ //$NON-NLS-2$
				parentContext.setAttribute("net.galbenia.jfs.ServerWhitelist", cntx.getInitParameter("net.galbenia.jfs.ServerWhitelist")); //$NON-NLS-1$ //$NON-NLS-2$
				parentContext.setAttribute("net.galbenia.ajax.theming._overrideCSS", cntx.getInitParameter("net.galbenia.ajax.theming._overrideCSS")); //$NON-NLS-1$ //$NON-NLS-2$
				parentContext.setAttribute("net.galbenia.ajax.theming._overrideJS", cntx.getInitParameter("net.galbenia.ajax.theming._overrideJS")); //$NON-NLS-1$ //$NON-NLS-2$

				super.init(config);
			}
			
			@Override
			public void setParentContext(HttpContext parentContext) {
				// doWrappedService and init write to parentContext without a null check, so it
				// must never stay null.
				if(parentContext == null) {
					parentContext = new BasicHttpContext();
				}
				this.parentContext = parentContext;
				super.setParentContext(parentContext);
				
			}
		};
		wrapper.setHttpRequestHandler(handler);
		// Must run before the servlet is registered, because init dereferences parentContext.
		wrapper.setParentContext(httpContext);
		return wrapper;
	}

	/**
	 * Throws IllegalArgumentException for a null service. Registration failures, such as an alias
	 * already in use, are only logged, and the caller carries on with the endpoint missing.
	 */
	public void register() {
		checkHttpService(httpService);

		try {	
			httpService.registerServlet(//
					URI_LOGGED_IN_USER_HANDER, //
					getWrapperServlet(new LoggedInUserHandler()), //
					null, null
			);
		}
		catch (ServletException e) {
			LOGGER.error("ServletException registering servlet", e); //$NON-NLS-1$
		}
		catch (NamespaceException e) {
			LOGGER.error("NamespaceException registering servlet", e); //$NON-NLS-1$
		}
	}

	public void unregister() {
		// httpService is not checked here.
		httpService.unregister(URI_LOGGED_IN_USER_HANDER);
	}
}
