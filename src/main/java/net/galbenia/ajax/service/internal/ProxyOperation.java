/*
 * Relays one servlet request to the URL given at construction and streams the answer back into the
 * servlet response. run builds an HTTP 1.1 request with the same method, copies the browser's
 * headers minus a filtered set, attaches the body for POST and PUT, and sends it through the
 * authenticating client service found in the OSGi registry. That service calls back the response
 * processor, which copies the status, the allowed headers and the body into the servlet response.
 * Authentication demands and repository failures are flagged with a header carrying the frontside
 * URL.
 */
package net.galbenia.ajax.service.internal;

import com.ibm.team.jfs.app.http.util.HostUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IResponseProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.BootstrapProperties;
import net.galbenia.ajax.internal.util.TraceSupport;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public class ProxyOperation {
    static final TraceSupport LOG = TraceSupport.create("net.galbenia.ajax.service/ProxyOperation");

    final HttpServletRequest request;
    final HttpServletResponse response;
    final String url;
    
    /**
     * Compared against the servlet method exactly as returned, so only these upper-case names get
     * a request body.
     */
    static final Collection<String> ENTITY_METHODS = Arrays.asList("POST", "PUT"); //$NON-NLS-1$ //$NON-NLS-2$
    
    /**
     * Names are lower case; proxyResponseHeaders lowercases each header name before the lookup, so
     * upstream cookies and hop-by-hop headers never reach the browser.
     */
    static final Collection<String> FILTERED_RESPONSE_HEADERS = Arrays.asList("x-com-ibm-team-repository-web-auth-msg", "set-cookie", "connection", "keep-alive", 
            "proxy-authenticate", "proxy-authorization",
            "te", "trailers", "transfer-encoding",
            "upgrade"
    );
    
    /**
     * Lower-case names matched case-insensitively by filterRequestHeader. Credentials, cookies and
     * host are not forwarded; content-length is dropped because the attached entity carries its
     * own length.
     */
    static final Collection<String> FILTERED_REQUEST_HEADERS = Arrays.asList("authorization", "host", "cookie", "connection", "keep-alive", 
            "proxy-authenticate", "proxy-authorization",
            "te", "trailers", "transfer-encoding",
            "upgrade", "content-length"
    );
    
    public ProxyOperation(HttpServletRequest request, HttpServletResponse response, String url) {
        this.request = request;
        this.response = response;
        this.url = url;


        if (LOG.isTracing()) {
            LOG.trace("Servlet Request: ", request.getRequestURL(), " QueryString:", request.getQueryString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    /**
     * Reads the servlet body and closes the servlet output, so one operation serves one exchange.
     */
    public void run() throws IOException {
      final String method = request.getMethod(); 
      LOG.trace("HTTP Request: ", method, " ", url); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      // This local shadows the servlet request field, which is reached below as this.request.
      BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest(method, url, HttpVersion.HTTP_1_1);
      // Default socket timeout is ten minutes; the header gives seconds, so "30" becomes 30000 ms.
      // Zero, a negative value, or one whose product overflows int (3000000 gives -1294967296)
      // ends below 1000, and the IllegalArgumentException leaves run uncaught; an unparseable
      // value is logged and the default kept.
      int timeout = 600000;
      if(this.request.getHeader("X-socket-timeout") != null) { //$NON-NLS-1$
        try {
          timeout = 1000 * Integer.parseInt(this.request.getHeader("X-socket-timeout")); //$NON-NLS-1$
          if(timeout < 1000)
            throw new IllegalArgumentException("X-socket-timeout header value can not be less than 1000"); //$NON-NLS-1$
        }catch (NumberFormatException e) {
          LOG.error(e, "X-socket-timeout header value could not be parsed"); //$NON-NLS-1$
        }
      }
      ((HttpEntityEnclosingRequest)request).getParams().setIntParameter("http.socket.timeout", timeout); //$NON-NLS-1$
      proxyRequestHeaders(this.request, request);
      // The servlet input is streamed, not buffered; getContentLength yields -1 when the length is
      // unknown.
      if(ENTITY_METHODS.contains(method)) {
          BasicHttpEntity entity = new BasicHttpEntity();
          entity.setContent(this.request.getInputStream());
          entity.setContentLength(this.request.getContentLength());
          ((HttpEntityEnclosingRequest)request).setEntity(entity);
      }

      try {
         IAuthenticatingClientService client = (IAuthenticatingClientService) OsgiServicesManager.INSTANCE.getServiceByClass(IAuthenticatingClientService.class);
         // Status is set before headers and body because the servlet response commits once output
         // is written. The entity is copied in 8 KB chunks, and the servlet output is closed even
         // if copying fails.
         IResponseProcessor responseProcessor = new IResponseProcessor() {
            public void processResponse(HttpResponse proxyResponse) throws IOException, TeamRepositoryException {
               if (LOG.isTracing()) {
                  LOG.trace("<--HTTP Response Status: ", String.valueOf(proxyResponse.getStatusLine())); //$NON-NLS-1$
                  for (Header header : proxyResponse.getAllHeaders()) {
                     LOG.trace("<--HTTP Response HEADER: ", header.getName(),": ", header.getValue()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                  }
               }
               response.setStatus(proxyResponse.getStatusLine().getStatusCode());
               proxyResponseHeaders(response, proxyResponse);
               OutputStream output = response.getOutputStream();
               try {
                  HttpEntity entity = proxyResponse.getEntity();
                  if (entity != null) {
                     final byte[] buffer = new byte[8192];
                     InputStream input = entity.getContent();
                     for (int len = 0; (len = input.read(buffer)) != -1;) {
                        output.write(buffer, 0, len);
                     }
                  }
               } finally {
                  output.close();
               }
            }
         };
         // The target host is taken from the URL; when the service reports that the provider
         // requires authentication, the frontside URL is attached as the X-net-jazz-ajax-proxy
         // header.
         if (IAuthenticatingClientService.ProviderStatus.PROVIDER_REQUIRES_AUTH == client.send(HostUtil.uriToHost(url), request, true, responseProcessor)) {
            LOG.trace("Was Not Authenticated"); //$NON-NLS-1$
            response.setHeader("X-net-jazz-ajax-proxy", BootstrapProperties.getFrontsideUrl());
         }
      } catch (TeamServiceRegistryException e) {
         throw new RuntimeException(e);
      } catch (TeamRepositoryException e) {
        // Repository failures become a 500 with the same header; if setting them throws
        // IllegalStateException, the error is dropped.
        try {
          response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          response.setHeader("X-net-jazz-ajax-proxy", BootstrapProperties.getFrontsideUrl());
        }catch (IllegalStateException ex) {
          // can't do anything
        }
      } catch (URISyntaxException e) {
         throw new RuntimeException(e);
      }
    }
    
    /**
     * The dollar check is on the raw name; every other match ignores case.
     */
    static boolean filterRequestHeader(String name) {
        return FILTERED_REQUEST_HEADERS.contains(name.toLowerCase()) || name.startsWith("$"); //$NON-NLS-1$
    }
    
    /**
     * Each value of a repeated header is added separately, so multi-valued headers keep all their
     * values in order.
     */
    static void proxyRequestHeaders(HttpServletRequest request, HttpRequest proxyRequest) {
        for(Enumeration<String> h = request.getHeaderNames(); h.hasMoreElements();) { 
            String name = h.nextElement();
            if (filterRequestHeader(name))
                continue;
            for(Enumeration<String> v = request.getHeaders(name); v.hasMoreElements();) { 
                String value =  v.nextElement();                
                LOG.trace("-->HTTP Request HEADER: ", name, ": ", value); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                proxyRequest.addHeader(name, value);
            }
        }
    }
    
    /**
     * addHeader keeps duplicate upstream headers instead of replacing them.
     */
    static void proxyResponseHeaders(HttpServletResponse response, HttpResponse proxyResponse) {
        for (Header header : proxyResponse.getAllHeaders()) {
            if (!FILTERED_RESPONSE_HEADERS.contains(header.getName().toLowerCase()))
                response.addHeader(header.getName(), header.getValue());
        }
    }
}
