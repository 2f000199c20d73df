/*
 * Writes HttpCore responses: plain-text 400/401 replies, and a DOM document sent as XML or as JSON
 * depending on the request's Accept header. It also derives a context URL from a servlet request
 * and an HttpHost from a URI. The InputStream overload of respondWithXMLDoc parses the input into
 * a Document and hands it to the Document overload. That overload reads the first Accept header
 * and calls the private worker, which serializes, sets headers, status and entity. Parse and
 * conversion failures are printed and rethrown as HttpException.
 */
package net.galbenia.ajax.service.internal.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;

import net.galbenia.ajax.service.internal.parser.XMLToJSONParser;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EncodingUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class HttpUtil {
    private static final String OK     = "OK"; //$NON-NLS-1$
    private static final String UTF_8 = "UTF-8"; //$NON-NLS-1$

    /**
     * The message is encoded as UTF-8 bytes. No Content-Type is set here, so callers must set one
     * that declares utf-8.
     */
    public static void setStringEntity(HttpResponse response, String message) {
        byte[] messageAsBytes = EncodingUtils.getBytes(message, UTF_8);
        response.setEntity(new ByteArrayEntity(messageAsBytes));
    }	
    
    /**
     * For example, ("text/plain", "utf-8") gives the header value "text/plain; charset=utf-8".
     */
    static Header getContentTypeHeader(String contentType, String encoding) {
		return new BasicHeader(Constants.HEADER_CONTENT_TYPE, contentType
				+ "; " + Constants.CT_CHARSET + "=" + encoding);
	}    

	public static void send400Response(HttpResponse response, String message) {
		response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
		response.setHeader(getContentTypeHeader(Constants.CT_PLAIN, "utf-8"));
        // percent-encode markup characters so the echoed message cannot be rendered as HTML
        message = message.replace("<","%3C");
        message = message.replace(">","%3E");
        // Tracing "a</b>" through these steps gives "a%3C/b>", then "a%3C/b%3E", then
        // "a%3C%2Fb%3E". A null message throws NullPointerException at the first replace.
        message = message.replace("/","%2F");

        setStringEntity(response, message);
	}
	public static void send401Response(HttpResponse response, String message) {
		response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
		response.setHeader(getContentTypeHeader(Constants.CT_PLAIN, "utf-8"));
		setStringEntity(response, message);
	}
	public static String getContextUrl(HttpServletRequest request) throws MalformedURLException {
		URL url = new URL(request.getScheme(), request.getServerName(), request.getServerPort(), request.getContextPath());
		return url.toExternalForm();
	}
  	public static HttpHost getHostForUri(URI requestUri) {
		HttpHost host = null;
		String hostStr = requestUri.getHost();
		String scheme = requestUri.getScheme() != null ?
											requestUri.getScheme() :
												Constants.PROTOCOL_HTTP;
		// When the URI has no port, only the scheme "http" gets 80. Any other scheme, "https" or
		// not, gets 443.
		int port = requestUri.getPort() != -1 ?
									requestUri.getPort() : 
										Constants.PROTOCOL_HTTP.equals(scheme) ? 80 : 443;		        			
		// A URI without a host, such as the relative "/path", yields null, and callers must handle
		// that.
		if (hostStr != null) {
			host = new HttpHost(hostStr, port, scheme);
		}
		return host;
	}
	
	private static void respondWithXMLDoc(Document xmlDoc, HttpResponse response,
												Header accept) throws HttpException {
		if (accept != null && accept.getValue().equals("text/json")) { //$NON-NLS-1$
			XMLToJSONParser parser = new XMLToJSONParser();
			try {
				String json = parser.parse(new ByteArrayInputStream(XmlUtil.xmlDocToString(xmlDoc).getBytes("UTF-8")));
				// The length counts UTF-8 bytes, not characters; for example, "é" counts as 2.
				response.setHeader(Constants.HEADER_CONTENT_LENGTH, new Integer(json.getBytes("UTF-8").length).toString());
				response.setHeader(Constants.HEADER_CONTENT_TYPE, "text/json");
				HttpEntity entity = new InputStreamEntity(new ByteArrayInputStream(json.getBytes("UTF-8")), json.getBytes("UTF-8").length);
			
				// Status and entity are set only after conversion succeeds. On an exception the
				// headers above may already be set, but the response carries no 200 status or body
				// from this method.
				response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, HttpUtil.OK);	
				response.setEntity(entity);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new HttpException(ex.getMessage(), ex);
			}
		} else {
			try {
				String content = XmlUtil.xmlDocToString(xmlDoc);
				response.setHeader(Constants.HEADER_CONTENT_LENGTH, new Integer(content.getBytes("UTF-8").length).toString());
				response.setHeader(Constants.HEADER_CONTENT_TYPE, "application/xml");
				HttpEntity entity = new InputStreamEntity(new ByteArrayInputStream(content.getBytes("UTF-8")), content.getBytes("UTF-8").length);        		
				response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, HttpUtil.OK);	
				response.setEntity(entity);
			}catch (Exception ex) {
				ex.printStackTrace();
				throw new HttpException(ex.getMessage(), ex);
			}		
		}
	}
	public static void respondWithXMLDoc(Document xmlDoc, HttpRequest request,
									HttpResponse response) throws HttpException {
		Header accept = request.getFirstHeader(Constants.HEADER_ACCEPT);
		respondWithXMLDoc(xmlDoc, response, accept);
	}
	
	public static void respondWithXMLDoc(InputStream xmlDocIS, HttpRequest request,
											HttpResponse response) throws HttpException {
		Document xmlDoc = null;
		try {
			 // Every parse failure is rethrown, so the delegation below runs only after parse
			 // returns.
			 xmlDoc = XmlUtil.parse(xmlDocIS);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new HttpException(e.getMessage(), e);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new HttpException(e.getMessage(), e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new HttpException(e.getMessage(), e);
		}
		respondWithXMLDoc(xmlDoc, request, response);
	}
}
