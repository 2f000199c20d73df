/*
 * Sends one GET per call to a discovery service, with the query URI as a URL-encoded type
 * parameter and an optional scope=includeExternal flag. A response that carries the auth-required
 * header, or any status other than 200, becomes a DiscoveryQueryException holding the status code.
 * On success the body is copied into memory before the finally block releases the response, so the
 * returned stream stays readable. Any other failure is wrapped in the same exception type, while
 * one already thrown is rethrown unchanged. The shorter overloads default the service URL to the
 * bootstrap setting and leave external scope off.
 */
package net.galbenia.ajax.service.internal.discovery;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.client.methods.JfsGet;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import net.galbenia.ajax.BootstrapProperties;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.protocol.HttpContext;

public class DiscoveryQuery {
    private static final String CONTENT_TYPE = "application/xml";

    public static InputStream query(JazzHttpClient httpClient, HttpContext httpContext, String query) {
        // Fails before any request is made when no service URL is configured.
        if (null == BootstrapProperties.getDiscoveryServiceUrl()) {
            throw new DiscoveryQueryException("Discovery service is unavailable (null)");
        }
        return query(BootstrapProperties.getDiscoveryServiceUrl(), httpClient, httpContext, query, false);
    }
    
    public static InputStream query(String discoveryService, JazzHttpClient httpClient, HttpContext httpContext, String query) {
        return query(discoveryService, httpClient, httpContext, query, false);
    }
    
    public static InputStream query(String discoveryService, JazzHttpClient httpClient, HttpContext httpContext, String query, boolean includeExternal) {
    	String discoveryQuery = null;
    	HttpResponse discoveryResponse = null;
        
        try {
            discoveryQuery = discoveryService + "?type=" + URLEncoder.encode(query, "UTF-8");
            if (includeExternal) {
                discoveryQuery += "&scope=includeExternal";
            }
            
            discoveryResponse = httpClient.execute(new JfsGet(discoveryQuery, CONTENT_TYPE), httpContext);
            int statusCode = discoveryResponse.getStatusLine().getStatusCode();
            
            // Detect a not-authorized response from the auth message header
            if (hasNotAuthorizedHeader(discoveryResponse)) {
                throw new DiscoveryQueryException("Not authorized: receiving X-com-ibm-team-repository-web-auth-msg:authrequired.", discoveryQuery, statusCode);
            }
            // Only exactly 200 passes; 204, or a redirect that is not followed, still throws.
            if (statusCode != 200) {
                throw new DiscoveryQueryException("HTTP status:" + getStatusMessage(discoveryResponse), discoveryQuery, statusCode);
            }

            // buffer the entity since the response is released in the finally block
            BufferedHttpEntity buf = new BufferedHttpEntity(discoveryResponse.getEntity());
            // The stream reads from the buffered copy, not from the connection.
            return buf.getContent();
        } catch (DiscoveryQueryException dqe) {
            // don't wrap existing exception, otherwise the error message would be cumulative
            throw dqe;
        } catch (Exception e) {
            // The message names the request URL, or the word null if the URL was never built.
            throw new DiscoveryQueryException(discoveryQuery, e);
        }
        finally {
            HttpResponseUtil.finalize(discoveryResponse);
        }
    }
    
    /**
     * Builds text such as 404:Not Found, or an empty string for a null response.
     */
    private static String getStatusMessage(HttpResponse response) {
    	if (null == response) {
    		return "";
    	}
		return response.getStatusLine().getStatusCode() + ":" + response.getStatusLine().getReasonPhrase();
	}

	/**
	 * getStatusCode returns -1 unless the three-argument constructor was given the HTTP status, so
	 * wrapped failures and the missing-URL case report -1.
	 */
	public static class DiscoveryQueryException extends RuntimeException {
        private int statusCode = -1;
        public DiscoveryQueryException(String message) {
            super("Unable to query JTS discovery : " + message);
        }

        public DiscoveryQueryException(String message, String discoveryQuery) {
        	this(message, discoveryQuery, -1);
        }

        public DiscoveryQueryException(String message, String discoveryQuery, int statusCode) {
            super("Unable to query JTS discovery :" + (discoveryQuery == null ? "null" : discoveryQuery) + ": " + message);
            this.statusCode = statusCode;
        }

        public DiscoveryQueryException(String discoveryQuery, Throwable t) {
            super("Unable to query JTS discovery :" + (discoveryQuery == null ? "null" : discoveryQuery) + ": " +  t.getLocalizedMessage(), t);
        }
        
        public int getStatusCode() {
            return this.statusCode;
        }
    }
    
    /**
     * Reads only the first header of that name and matches its value exactly and case-sensitively
     * against authrequired.
     */
    private static boolean hasNotAuthorizedHeader(HttpResponse response) throws IOException {
        Header header = response.getFirstHeader("X-com-ibm-team-repository-web-auth-msg");
        if (null == header) {
        	return false;
        }
        return "authrequired".equals(header.getValue());
    }
}
