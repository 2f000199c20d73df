/*
 * Base for Apache HTTP request handlers that keep the client service passed to the constructor and
 * can build a RootServicesUtil for this server's own rootservices document from the incoming
 * servlet request.
 */
package net.galbenia.ajax.service.internal.http;

import com.ibm.team.http.client.IHttpClientService;
import net.galbenia.ajax.service.internal.util.RootServicesUtil;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpHost;
import org.apache.http.protocol.HttpRequestHandler;

public abstract class AbstractRequestHandler implements HttpRequestHandler {

	protected IHttpClientService httpClientService;

	public AbstractRequestHandler(IHttpClientService httpClientService) {
		this.httpClientService = httpClientService;
	}

	protected RootServicesUtil getRootServices(HttpServletRequest request) {
		URL externalTarget;
		try {
			externalTarget = new URL(request.getScheme(), request.getLocalAddr(), request.getLocalPort(), request.getContextPath() + "/rootservices");//$NON-NLS-1$
		} catch (MalformedURLException e) {
			// Wrapping the checked exception lets callers use this without a throws clause.
			throw new RuntimeException(e);
		}
		// The logical host keeps the server name and port the client addressed, which can differ
		// from the local socket address used above.
		HttpHost logicalHost = new HttpHost(request.getServerName(), request.getServerPort(), request.getScheme());
		return RootServicesUtil.instance(externalTarget.toString(), logicalHost);
	}
}
