package net.galbenia.ajax.service.internal.http;

import com.ibm.team.http.client.IHttpClientService;

import java.io.IOException;
import java.util.Map;

import net.galbenia.ajax.service.internal.DiscoveryService;
import net.galbenia.ajax.service.internal.util.HttpUtil;
import net.galbenia.ajax.service.internal.util.RequestUtil;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.w3c.dom.Document;

/**
 * Handle requests for the discovery document
 */
public class DiscoveryHandler implements HttpRequestHandler {
	/**
	 * Query parameter names; only a single value of each is used.
	 */
	private static final String NAMESPACE = "namespace";
	private static final String TAG = "tag";
	private IHttpClientService httpClientService;

	public DiscoveryHandler(IHttpClientService httpClientService) {
		this.httpClientService = httpClientService;
	}

	/**
	 * The incoming context is the cache key, so documents are reused only for the same context
	 * object.
	 */
	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		// Get the parameters for the discovery request
		Map<String, String> params = RequestUtil.getSingleValueQueryParams(request);
		Document responseDoc = null;
		try {
			// The namespace is ignored unless a tag is also given; a tag alone matches by tag name
			// without namespace.
			if (params.containsKey(TAG)) {
				if (params.containsKey(NAMESPACE)) {
					// A sub-set of the discovery query belonging to the namespace&tag was requested
					responseDoc = DiscoveryService.instance(httpClientService, context).getDiscoveryNodes(params.get(NAMESPACE), params.get(TAG));
				} else {
					// A sub-set of the discovery query belonging to the tag was requested
					responseDoc = DiscoveryService.instance(httpClientService, context).getDiscoveryNodes(params.get(TAG));
				}
			} else {
				// The full discovery document was requested
				responseDoc = DiscoveryService.instance(httpClientService, context).getDiscoveryDocument();
			}
		} catch (Exception e) {
			// The discovery doc returned an error. Send back a 500.
			send500(response);
			return;
		}

		// Null means the context named no discovery resource; fetch and parse failures were
		// already reported as 500 above.
		if (responseDoc == null) {
			// No discovery document available. Send 404
			send404(response);
		} else {
			// everything's cool. stream back the discovery doc
			HttpUtil.respondWithXMLDoc(responseDoc, request, response);
		}
	}

	/**
	 * Set the response to 404
	 * @param response
	 */
	private void send404(HttpResponse response) {
		response.setStatusLine(HttpVersion.HTTP_1_1, 404, "Discovery Resource not found");
		HttpUtil.setStringEntity(response, "Discovery resource not found");
	}

	/**
	 * Set the response to 500
	 * @param response
	 */
	private void send500(HttpResponse response) {
		response.setStatusLine(HttpVersion.HTTP_1_1, 500, "Error fetching discovery resource");
		HttpUtil.setStringEntity(response, "Error fetching discovery resource");
	}

}
