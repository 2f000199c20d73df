/*
 * Registers a user-assistance servlet and a theming servlet on the OSGi HttpService under fixed
 * roots, and installs wrapped proxy and compact-rendering handlers as static legacy handlers on
 * ProxyServlet and CompactRenderingServlet. A single ProxyHandler is shared by the proxy servlet,
 * the compact-rendering handler and the theming handler. The OAuth and whitelist setters only
 * forward to handlers that register created, so they have effect only between register and
 * unregister. This register replaces the parent's entirely, so the parent's logged-in-user
 * endpoint is not registered here.
 */
package net.galbenia.ajax.service.internal;

import com.ibm.team.http.client.IHttpClientService;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;

import javax.servlet.ServletException;

import net.galbenia.ajax.service.internal.http.CompactRenderingHandler;
import net.galbenia.ajax.service.internal.http.CompactRenderingServlet;
import net.galbenia.ajax.service.internal.http.ProxyHandler;
import net.galbenia.ajax.service.internal.http.ProxyServlet;
import net.galbenia.ajax.service.internal.http.ThemingHandler;
import net.galbenia.ajax.service.internal.http.UserAssistanceHandler;
import net.galbenia.ajax.service.internal.util.IJFAMProxyWhitelist;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

public class ProxyRegistrar extends EndpointRegistrar {

	private static Log LOGGER = LogFactory.getLog(ProxyRegistrar.class);

	private IHttpClientService httpClientService;

	private static final String URI_THEMING_ROOT = URI_WEB_UI_SERVER_ROOT + "/_theming";   //$NON-NLS-1$
	private static final String URI_USER_ASSISTANCE_ROOT = URI_WEB_UI_SERVER_ROOT + "/_ua";   //$NON-NLS-1$

	private ThemingHandler themingHandler = null;
	private ProxyHandler proxyHandler = null;
	
	public ProxyRegistrar(HttpService httpService,
			IHttpClientService httpClientService) {
		super(httpService);
		// A null client service is rejected here with IllegalArgumentException, before any field
		// is set.
		checkHttpClientService(httpClientService);
		this.httpClientService = httpClientService;
	}

	private void checkHttpClientService(IHttpClientService httpClientService) {
		if (httpClientService != null) {
			return;
		}
		throw new IllegalArgumentException("httpClientService must not be null"); //$NON-NLS-1$
	}

	public void register() {
		// Errors are logged, not thrown, and steps are not rolled back: if theming registration
		// fails, the user-assistance servlet and both legacy handlers stay installed.
		try {
			// Register the user assistance servlet
			UserAssistanceHandler userAssistanceHandler = new UserAssistanceHandler(httpClientService);
			httpService.registerServlet(//
					URI_USER_ASSISTANCE_ROOT, //
					getWrapperServlet(userAssistanceHandler), //
					null, null
			);
	
			// Built before the compact-rendering and theming handlers because both take it as a
			// constructor argument.
			proxyHandler = new ProxyHandler(httpClientService);
			ProxyServlet.setLegacyHandler(getWrapperServlet(proxyHandler));

			CompactRenderingServlet.setLegacyHandler(getWrapperServlet(new CompactRenderingHandler(httpClientService, proxyHandler)));

			themingHandler = new ThemingHandler(httpClientService, proxyHandler);
			httpService.registerServlet(//
					URI_THEMING_ROOT, //
					getWrapperServlet(themingHandler), //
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

	/**
	 * Clearing the handler fields turns later setOAuthImplicitKeyService and setProxyWhitelist
	 * calls into no-ops.
	 */
	public void unregister() {
		httpService.unregister(URI_THEMING_ROOT);
		httpService.unregister(URI_USER_ASSISTANCE_ROOT);
		ProxyServlet.setLegacyHandler(null);
		CompactRenderingServlet.setLegacyHandler(null);
		themingHandler = null;
		proxyHandler = null;
	}

	/**
	 * The service is not stored here, so a value passed before register is not applied to the
	 * handler that register later creates.
	 */
	public void setOAuthImplicitKeyService(IOAuthImplicitKeyService implicitKeyService) {
		if (themingHandler != null) {themingHandler.setOAuthImplicitKeyService(implicitKeyService);}
	}

	public void setProxyWhitelist(IJFAMProxyWhitelist whitelist) {
		if (proxyHandler != null) {proxyHandler.setProxyWhitelist(whitelist);}
	}

}
