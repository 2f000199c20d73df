package net.galbenia.ajax.service.internal;

import com.ibm.team.http.client.IHttpClientService;
import com.ibm.team.jfs.app.distributed.IDistributedDataService;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import net.galbenia.ajax.service.internal.util.IJFAMProxyWhitelist;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.TraceSupport;
import net.galbenia.ajax.service.internal.http.AbstractHandlerWrapperServlet;
import net.galbenia.ajax.service.internal.http.CompactRenderingServlet;
import net.galbenia.ajax.service.internal.http.LoggedInUserHandler;
import net.galbenia.ajax.service.internal.http.OAuthCallbackServlet;
import net.galbenia.ajax.service.internal.http.OAuthCompatibilityServlet;
import net.galbenia.ajax.service.internal.http.ProxyServlet;
import net.galbenia.ajax.service.internal.http.ThemingHandler;
import net.galbenia.ajax.service.internal.http.UserAssistanceHandler;
import net.galbenia.ajax.service.internal.http.ViewletCurrentContributorServlet;
import net.galbenia.ajax.service.internal.util.EnvironmentUtil;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * DS (declarative service) component activate and deactivate methods
 * 
 * <p>
 * Captured references:
 * <ul>
 * <li>HttpService
 * <li>IHttpClientService
 * <li>IJFAMProxyWhitelist
 * <li>IDistributedDataService
 * <li>IOAuthImplicitKeyService
 * </ul>
 * </p>
 */
public class AjaxServices {
    volatile ThemingHandler themingHandler;

    volatile ProxyServlet proxyServlet;

    /**
     * The bind methods on the component instance set these fields, but they are read through
     * static getters. Volatile makes a bound or cleared service visible to request threads.
     */
    static volatile HttpService httpService;
    
    static volatile IHttpClientService httpClientService;
    
    /**
     * Servlet paths
     */
    static final String USER_ASSISTANCE = "/_ua";
    static final String PROXY = "/proxy";

    public static final String OAUTH_CALLBACK = "/oauthCallback";
    static final String OAUTH_COMPATIBILITY = "/oauthCompatibility";

    // Viewlet current contributor
    static final String CURRENT_CONTRIBUTOR = "/service/com.ibm.team.repository.common.internal.IContributorRestService/currentContributor";

    static final String COMPACT_RENDERING = "/_compactRendering";

    static final String LOGGED_IN_USER = "/web/loggedInUser";
    static final String THEMING = "/_theming";
    
    static final TraceSupport LOG = TraceSupport.create(AjaxServices.class.getName());

	static volatile IDistributedDataService dataService;
	static volatile IJFAMProxyWhitelist whitelist;
    static volatile IOAuthImplicitKeyService implicitKeyService;

    /**
     * Registers the servlets provided by this component.
     */
    public synchronized void activate() {
        // All registrations share one try block. The first failure skips every later registration,
        // and servlets already registered stay registered. The error is logged and not rethrown.
        try {
            LOG.trace("Activating");

            // The handler gets whatever httpClientService is bound when activation runs.
            this.themingHandler = new ThemingHandler(httpClientService);

           // The instance is also kept in proxyServlet until deactivation.
           httpService.registerServlet(PROXY, proxyServlet = new ProxyServlet(), null, null);
           httpService.registerServlet(COMPACT_RENDERING, new CompactRenderingServlet(), null, null);

            // Add servlets to handle the services at the following URLs
           httpService.registerServlet(LOGGED_IN_USER, getWrapperServlet(new LoggedInUserHandler(), null), null, null);
           httpService.registerServlet(THEMING, getWrapperServlet(this.themingHandler, null), null, null);
           httpService.registerServlet(USER_ASSISTANCE, getWrapperServlet(new UserAssistanceHandler(httpClientService), null), null, null);

    		// Register the OAuth servlets
           httpService.registerServlet(OAUTH_CALLBACK, new OAuthCallbackServlet(), null, null);
           httpService.registerServlet(OAUTH_COMPATIBILITY, new OAuthCompatibilityServlet(), null, null);
            
            // Keep this condition the same as the one in deactivate. Otherwise CURRENT_CONTRIBUTOR
            // is left registered, or unregister is called for a path that was never registered.
            if (!EnvironmentUtil.hasLocalRepository()) {
                // register handler to synthesize a call to the currentContributor service in viewlet mode
            	httpService.registerServlet(CURRENT_CONTRIBUTOR, new ViewletCurrentContributorServlet(), null, null);
            }
        } catch (ServletException e) {
            LOG.error(e, "Unable to register required servlets");
        } catch (NamespaceException e) {
            LOG.error(e, "Unable to register required servlets");
        }
    }

    /**
     * Unregister our handlers and release references
     */
    public synchronized void deactivate() {
        LOG.trace("Deactivating");

        // release resources

        try {
        	httpService.unregister(USER_ASSISTANCE);
        	httpService.unregister(THEMING);
        	httpService.unregister(LOGGED_IN_USER);
        	httpService.unregister(COMPACT_RENDERING);
        	httpService.unregister(PROXY);
        	httpService.unregister(OAUTH_CALLBACK);
            httpService.unregister(OAUTH_COMPATIBILITY); 
 
        	if (!EnvironmentUtil.hasLocalRepository()) {
        		httpService.unregister(CURRENT_CONTRIBUTOR);
        	}
        } catch (IllegalArgumentException e) {
            LOG.error(e, "Attempted to unregister a servlet that was not registered");
        }

        // The references are cleared only after the servlets using them have been unregistered.
        this.themingHandler = null;
        this.proxyServlet = null;
    }

    /**
     * @param httpHandler
     *            an HTTP request handler to wrap
     * @param parentContext
     *            the parent context for request handling
     * @return a new servlet wrapping the http request handler
     */
    AbstractHandlerWrapperServlet getWrapperServlet(HttpRequestHandler httpHandler, final HttpContext parentContext) {
        AbstractHandlerWrapperServlet servlet = new AbstractHandlerWrapperServlet() {
        	// This field shadows the final parameter of the same name. It is only assigned through
        	// setParentContext.
        	private HttpContext parentContext;
        	
            @Override
            protected void doWrappedService(HttpServletRequest req, HttpServletResponse resp, HttpRequest wrappedRequest, HttpResponse wrappedResponse, HttpContext context)
            throws ServletException, IOException {
                // pass the context path to the wrapped request
                HttpParams params = wrappedRequest.getParams();
                // The wrapped handler reads the servlet context path from this request parameter.
                params.setParameter("com.ibm.team.jfs.request.context.path", req.getContextPath()); //$NON-NLS-1$
                wrappedRequest.setParams(params);
                
                // pass request path information through the http context
                context.setAttribute("net.galbenia.ajax.service.ServletPath", req.getServletPath());
                context.setAttribute("net.galbenia.ajax.service.ServletContextPath", req.getContextPath());
				context.setAttribute("net.galbenia.ajax.service.ServletRequestURI",req.getRequestURI());
            	
            	super.doWrappedService(req, resp, wrappedRequest, wrappedResponse, context);
            }
        	
      		@Override
      		public void init(ServletConfig servletConfig) throws ServletException {
      			// initialize the parent context with servlet initialization parameters 
      	        ServletContext c = servletConfig.getServletContext();
      	        // A missing init parameter gives null here, and null is what gets passed to
      	        // setAttribute.
      	        this.parentContext.setAttribute("net.galbenia.jfs.OAuthProviders", c.getInitParameter("net.galbenia.jfs.OAuthProviders"));
      	        this.parentContext.setAttribute("net.galbenia.jfs.ServerWhitelist", c.getInitParameter("net.galbenia.jfs.ServerWhitelist"));
      	       
      	        this.parentContext.setAttribute("net.galbenia.ajax.theming._overrideCSS", c.getInitParameter("net.galbenia.ajax.theming._overrideCSS"));
      	        this.parentContext.setAttribute("net.galbenia.ajax.theming._overrideJS", c.getInitParameter("net.galbenia.ajax.theming._overrideJS"));
      	        // The attributes are filled in before super.init runs.
      	        super.init(servletConfig);
      		}

      		@Override
      		public void setParentContext(HttpContext parentContext)
      		{
      			// A null parent is replaced with a fresh BasicHttpContext, so init and
      			// doWrappedService can always write attributes without a null check.
      			if (parentContext == null) {
      				parentContext = new BasicHttpContext();
      			}
      			this.parentContext = parentContext;
      			super.setParentContext(parentContext);
      		}
        };

        servlet.setHttpRequestHandler(httpHandler);
        // This must run before the servlet is registered. The HTTP service calls init during
        // registerServlet, and init writes into parentContext.
        servlet.setParentContext(parentContext);

        return servlet;
    }

	/**
	 * @param dataService the distributed data service to set
	 */
	public void setDistributedDataService(IDistributedDataService dataService) {
		LOG.trace("setting service: " + dataService);
		AjaxServices.dataService = dataService;
	}
	
    /**
     * @param service the HTTP Client Service
     */
    public synchronized void setHttpClient(IHttpClientService service) {
        LOG.trace("setting service: " + service); //$NON-NLS-1$
        httpClientService = service;
    }
    
    public void setHttpService(HttpService service) {
        LOG.trace("setting service: " + service); //$NON-NLS-1$
        httpService = service;
    }
    
    /**
     * @param service the OAuth Implicit Key Service
     */
    public synchronized void setImplicitKeyService(IOAuthImplicitKeyService service) {
        LOG.trace("setting service: " + service); //$NON-NLS-1$
        implicitKeyService = service;
    }
    
    /**
     * @param service the proxy whitelist
     */
    public synchronized void setWhitelist(IJFAMProxyWhitelist service) {
        LOG.trace("setting service: " + service); //$NON-NLS-1$
        whitelist = service;
    }
    
	/**
	 * @param dataService the distributed data service to unset
	 */
	public void unsetDistributedDataService(IDistributedDataService dataService) {
		LOG.trace("unset service: " + dataService);
		// The argument is ignored, and the field is cleared whatever instance is passed.
		AjaxServices.dataService = null;
	}
	
	/**
	 * @param service the HTTP Client Service to unset
	 */
    public synchronized void unsetHttpClient(IHttpClientService service) {
        LOG.trace("unset service: " + service); //$NON-NLS-1$
        // The argument is ignored, and the field is cleared whatever instance is passed.
        httpClientService = null;
    }
    
    public void unsetHttpService(HttpService service) {
    	LOG.trace("unset service: " + service);
    	httpService = null;
    }
	
    /**
     * @param service the OAuth Implicit Key Service to unset
     */
    public synchronized void unsetImplicitKeyService(IOAuthImplicitKeyService service) {
        LOG.trace("unset service: " + service); //$NON-NLS-1$
        implicitKeyService = null;
    }

    /**
     * @param service the proxy whitelist to unset
     */
    public synchronized void unsetWhitelist(IJFAMProxyWhitelist service) {
        LOG.trace("unset service: " + service); //$NON-NLS-1$
        whitelist = null;
    }
    
    /**
     * @return the distributed data service
     */
    public static IDistributedDataService getDistributedDataService() {
    	// An unbound service is reported by throwing IllegalStateException. getImplicitKeyService
    	// instead returns null.
    	if (dataService == null) {
    		throw new IllegalStateException("The required OSGi service com.ibm.team.jfs.app.distributed.IDistributedDataService is not available");
    	}
    	return dataService;
    }

    /**
     * @return the HTTP client service, or null while it is unbound
     */
    public static IHttpClientService getHttpClientService() {
        return httpClientService;
    }

    /**
     * @return the OAuth implicit key service
     */
    public static IOAuthImplicitKeyService getImplicitKeyService() {
        // This is null while the service is unbound, so callers must check for it.
        return implicitKeyService;
    }
    
    /**
     * @param url the URL to check
     * @return true if the given URL is among the white listed URLs.
     */
    public static boolean isWhitelisted(String url) {
        try {
            // No bound whitelist means no URL is whitelisted.
            return whitelist != null && whitelist.isWhitelisted(url);
        } catch (Exception e) {
            // Any exception from the whitelist check is treated as not whitelisted.
            return false;
        }
    }
}
