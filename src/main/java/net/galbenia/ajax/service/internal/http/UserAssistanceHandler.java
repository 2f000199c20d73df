/*
 * Answers help lookups against an Information Center. The root comes from the discovery document,
 * or else from a JVM system property. After normalising "/.." segments, GET requests are routed by
 * their servlet path. /prefix/<id> probes the center with HEAD and returns the root when the topic
 * exists. /content/<id> fetches the topic and returns it as XML, or as JSON when the client
 * accepts only text/json. Every failure is reported through a 400 response.
 */
package net.galbenia.ajax.service.internal.http;

import com.ibm.team.http.client.IHttpClientService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.service.internal.nls.Messages;
import net.galbenia.ajax.service.internal.parser.XMLToJSONParser;
import net.galbenia.ajax.service.internal.util.HttpUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.HttpContext;
import org.xml.sax.SAXException;

public class UserAssistanceHandler extends AbstractRequestHandler {
	
    private static final String NLS_HTTP_STATUS_OK = "HttpStatus.ok"; //$NON-NLS-1$

	private static Log logger = LogFactory.getLog(UserAssistanceHandler.class);

	private static final String CMD_CONTENT = "content";

	private static final String CMD_PREFIX = "prefix";
	
	private static final String DOT = ".";
	
	private static final String EMPTY_STRING = "";
	
	private static final String PROP_INFOCENTERS = "net.galbenia.web.ua.infocenters";
	
	private static final String SLASH = "/";
	
	private static final String UTF_8 = "utf-8";
	
	/**
	 * Read once when the class loads, so changing the system property later has no effect.
	 */
	private static final String infoCenterProp;
	
	static {
		infoCenterProp = System.getProperty(PROP_INFOCENTERS);
		if (infoCenterProp != null) {
			logger.warn("Using deprecated JVM property " + PROP_INFOCENTERS + ".  Please use the discovery document property <jd:infocenterRoot> instead.");
		}
	}
	
	
	
	public UserAssistanceHandler(IHttpClientService clientService) {
		super(clientService);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.apache.http.protocol.HttpRequestHandler#handle(org.apache.http.HttpRequest
	 * , org.apache.http.HttpResponse, org.apache.http.protocol.HttpContext)
	 */
	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {

		// Relies on the wrapping servlet having placed the original servlet request in the
		// context.
		HttpServletRequest servletRequest = (HttpServletRequest) context.getAttribute(AbstractHandlerWrapperServlet.SERVLET_REQUEST);
		
		String infoCenterLocation = getRootServices(servletRequest).getInfoCenterRoot();

		// Deprecated fallback to the JVM property
		if ( infoCenterLocation == null )
			infoCenterLocation = infoCenterProp;
		
		if (infoCenterLocation != null) {
			
			// Normalize the URI by removing the /.. segments
			int index;
			while ((index = infoCenterLocation.indexOf("/..")) != -1) {
				int prevIndex = infoCenterLocation.substring(0, index).lastIndexOf("/");
				infoCenterLocation = infoCenterLocation.substring(0, prevIndex).concat(infoCenterLocation.substring(index + 3));
			}
	
	        String method = request.getRequestLine().getMethod();
	        // Non-GET requests return without touching the response, which keeps the 200 OK and
	        // empty body it arrived with from the wrapper.
	        if( "GET".equals(method)==false )
	        	return;
	        
	        handleGet(request, response, context, infoCenterLocation);
		}
		else
		{
			// Reached only when neither the discovery document nor the JVM property names a root.
			HttpUtil.send400Response(response, "Unable to initialize UserAssistanceHandler - no InfoCenter specified");
		}
	}
	
	public void handleGet(HttpRequest request, HttpResponse response, HttpContext context, String infoCenterLocation) throws HttpException, IOException {		
        HttpServletRequest servletRequest = (HttpServletRequest) context.getAttribute(AbstractHandlerWrapperServlet.SERVLET_REQUEST);
        String path = servletRequest.getPathInfo();
        
        // split the path into parts of the form /command[/id]
        if (path != null && path.length() > 0) {
	        // "/prefix/abc" splits to ["prefix", "abc"]; a bare "/" gives [""], which falls
	        // through to the unknown-command reply.
	        String[] pathParts = path.substring(1).split("/");
	        if (CMD_PREFIX.equals(pathParts[0]) && pathParts.length > 1) {
	        	boolean found = false;
	        	
	        	// check whether the Information Center knows the topic
	        	try {
					// The id is appended unencoded, so characters not allowed in a URI raise
					// URISyntaxException and a 400.
					URI infoCenterUri = new URI(infoCenterLocation + "/context?id=" + pathParts[1]);
					HttpRequest infoCenterRequest = new BasicHttpRequest("HEAD", infoCenterUri.toString());
					HttpResponse infoCenterResponse = httpClientService.send(new HttpHost(infoCenterUri.getHost(), infoCenterUri.getPort(), infoCenterUri.getScheme()), infoCenterRequest);
					// Only an exact 200 counts as found; redirects and errors leave found false,
					// and the reply is still 200 with an empty body.
					if (infoCenterResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
						found = true;
				} catch (URISyntaxException e) {
					HttpUtil.send400Response(response, "Unable to build URI to Information Center");
					return;
				}
				
				// build the response
				response.setHeader("Content-Type", "text/plain");
				// The reason phrase is localised for the requesting client through Messages.
				response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, Messages.getClientString(NLS_HTTP_STATUS_OK, servletRequest));
				
	        	if (found)
	        		HttpUtil.setStringEntity(response, infoCenterLocation);
	        	else
	        		HttpUtil.setStringEntity(response, EMPTY_STRING);
	        	
	        } else if (CMD_CONTENT.equals(pathParts[0])) {
	        	
	        	// sanity check to ensure topic param is appropriate and contains '.'
	        	if (pathParts.length == 2 && pathParts[1].indexOf(DOT) >= 0) {
		        	// acquire the topic from the info center
		        	InputStream is = null;
		        	try {
						URI infoCenterUri = new URI(infoCenterLocation + "/context?id=" + pathParts[1]);
						HttpRequest infoCenterRequest = new BasicHttpRequest("GET", infoCenterUri.toString());
						
						// add the accept headers
						for (Header curHeader : request.getAllHeaders()) {
							// pass on every header whose name starts with Accept
			    			if (curHeader.getName().toLowerCase().matches("accept.*"))
			    				infoCenterRequest.addHeader(curHeader);
			    		}
						
						HttpResponse infoCenterResponse = httpClientService.send(new HttpHost(infoCenterUri.getHost(), infoCenterUri.getPort(), infoCenterUri.getScheme()), infoCenterRequest);
						
						if (infoCenterResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							is = infoCenterResponse.getEntity().getContent();
						} else {
							// A non-200 answer releases the connection and leaves is null, so the
							// client gets the "Unable to find" 400.
							httpClientService.finalizeResponse(infoCenterResponse);
						}
					} catch (URISyntaxException e) {
						HttpUtil.send400Response(response, "Unable to build URI to Information Center");
					}
					
					// build the response
					if (is != null) {
						// check if we need to convert from XML to JSON
						Header acceptHeader = request.getFirstHeader("Accept");
						if(acceptHeader != null && acceptHeader.getValue().toLowerCase().equals("text/json"))
						{
							XMLToJSONParser parser = new XMLToJSONParser();
							try {
								
								String json = parser.parse(is);
								// No status line is set here, so the reply keeps the 200 OK
								// already on the response.
								response.setHeader("Content-Type", "text/json");
								HttpUtil.setStringEntity(response, json);
								
							} catch (SAXException e) {
								HttpUtil.send400Response(response, "Unable to parse response from Information Center");
							}
						} else {
							// just print out the Information Center's response
							byte[] buffer = new byte[4096];
							// Buffers the whole topic in memory and decodes it as UTF-8 whatever
							// charset the Information Center declared.
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							int len;
							while ((len = is.read(buffer)) != -1) {
								bytes.write(buffer, 0, len);
							}
							String content = bytes.toString(UTF_8);
							
							response.setHeader("Content-Type", "application/xml");
							response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, Messages.getClientString(NLS_HTTP_STATUS_OK, servletRequest));
							HttpUtil.setStringEntity(response, content);
						}
						is.close();
					} else
						HttpUtil.send400Response(response, "Unable to find " + pathParts[1] + " in any Information Center");
					
	        	} else
	        		HttpUtil.send400Response(response, "Unable to parse command: " + path);
	        } else
	        	HttpUtil.send400Response(response, "Unknown command: " + path);
        } else
        	HttpUtil.send400Response(response, "You must provide a command to the servlet");
	}
}
