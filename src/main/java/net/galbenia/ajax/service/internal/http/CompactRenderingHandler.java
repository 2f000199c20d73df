/*
 * Serves a compact-rendering endpoint that takes one or more uri query values, fetches a compact
 * rendering for each and answers with one JSON object keyed by those URI strings. handle checks
 * the request path, then for each URI calls getCompactRendering, which uses friend configuration,
 * the request context and OAuth domains to choose between a direct send through the HTTP client
 * service and an in-process call to the ProxyHandler via this servlet's /proxy path. Both fetch
 * paths first ask for the OSLC compact format, with the older compact-rendering format as a
 * fallback. If the reply is not a 200 with one of those two content types, they retry once asking
 * only for the older format. The XML reply is parsed into nested maps by a parser chosen from its
 * content type. The checked failures caught in handle become per-URI error or OAuth entries
 * instead of failing the whole reply.
 */
package net.galbenia.ajax.service.internal.http;

import com.ibm.sistdase.json.JSONSerializer;
import com.ibm.team.http.client.IHttpClientService;
import net.galbenia.ajax.service.internal.util.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.http.util.HostUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.galbenia.ajax.service.internal.OAuthRequiredException;
import net.galbenia.ajax.service.internal.nls.Messages;
import net.galbenia.ajax.service.internal.util.EnvironmentUtil;
import net.galbenia.ajax.service.internal.util.HttpUtil;
import net.galbenia.ajax.service.internal.util.RequestUtil;
import net.galbenia.ajax.service.internal.util.XmlUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * HTTP request handler to handle requests for compact rendering.
 */
public class CompactRenderingHandler extends AbstractRequestHandler {
	
	/**
	 * Shared by all instances; the isDebugEnabled checks around it keep the request, response and
	 * XML dumps from being built unless debug logging is on.
	 */
	private static Log logger = LogFactory.getLog(CompactRenderingHandler.class);
	
	/**
	 * Keys into the message bundle; NLS_NOT_FOUND and NLS_OK are localized for the client through
	 * the servlet request, while the others are read with getServerString, even
	 * NLS_REQUEST_NOT_ALLOWED_TOO_MANY_SEGMENTS, which is sent back as a response body.
	 */
	private static final String NLS_NOT_FOUND = "HttpStatus.notFound"; //$NON-NLS-1$
	private static final String NLS_OK = "HttpStatus.ok"; //$NON-NLS-1$

	private static final String NLS_FRIENDS_CONFIG_NOT_INIT = "CompactRenderingHandler.handle.friendsConfigNotInit"; //$NON-NLS-1$
	private static final String NLS_REQUEST_NOT_ALLOWED = "CompactRenderingHandler.handle.requestNotAllowed"; //$NON-NLS-1$
	private static final String NLS_REQUEST_NOT_ALLOWED_TOO_MANY_SEGMENTS = "CompactRenderingHandler.handle.requestNotAllowedTooManySegments"; //$NON-NLS-1$
	private static final String NLS_REQUEST_FAILED_REMOTE = "CompactRenderingHandler.handle.remoteFailed"; //$NON-NLS-1$
	private static final String NLS_REQUEST_FAILED_LOCAL = "CompactRenderingHandler.handle.localFailed"; //$NON-NLS-1$
	/**
	 * Both are bound with the Accept value that was tried as first argument and then either the
	 * status code or the content type received; see getResponseDetails.
	 */
	private static final String NLS_RESPONSE_DETAILS_STATUS = "CompactRenderingHandler.handle.responseDetailsStatus"; //$NON-NLS-1$
	private static final String NLS_RESPONSE_DETAILS_CONTENT = "CompactRenderingHandler.handle.responseDetailsContent"; //$NON-NLS-1$
	
	/**
	 * Keys of the JSON reply and local names of XML elements and attributes; TITLE, ICON,
	 * SMALL_PREVIEW and several others serve as both, so renaming one changes the XML lookup and
	 * the JSON output together.
	 */
	private static final String _ERR = "_err"; //$NON-NLS-1$
	private static final String CODE = "code"; //$NON-NLS-1$
	private static final String COLON_SLASH_SLASH = "://"; //$NON-NLS-1$
	private static final String ICON = "icon"; //$NON-NLS-1$
	private static final String LARGE_HEIGHT = "largeHeight"; //$NON-NLS-1$
	private static final String INITIAL_LARGE_HEIGHT = "initialLargeHeight"; //$NON-NLS-1$
	private static final String LARGE_WIDTH = "largeWidth"; //$NON-NLS-1$
	private static final String LARGE_PREVIEW = "largePreview"; //$NON-NLS-1$
	private static final String MESSAGE = "message"; //$NON-NLS-1$
	private static final String OAUTH_REQUIRED = "oauthRequired"; //$NON-NLS-1$
	private static final String PREFERRED_WIDTH = "preferred_width"; //$NON-NLS-1$
	private static final String PREFERRED_HEIGHT = "preferred_height"; //$NON-NLS-1$
	private static final String INITIAL_HEIGHT = "initialHeight"; //$NON-NLS-1$
	private static final String RESOURCE = "resource"; //$NON-NLS-1$
	private static final String SMALL_HEIGHT = "smallHeight"; //$NON-NLS-1$
	private static final String INITIAL_SMALL_HEIGHT = "initialSmallHeight"; //$NON-NLS-1$
	private static final String SMALL_WIDTH = "smallWidth"; //$NON-NLS-1$
	private static final String SMALL_PREVIEW = "smallPreview"; //$NON-NLS-1$
	private static final String TITLE = "title"; //$NON-NLS-1$
	private static final String ABBREVIATION = "abbreviation"; //$NON-NLS-1$
	private static final String TOKEN = "token"; //$NON-NLS-1$
	/**
	 * URI names both this String constant and the java.net.URI type; Java resolves each use by
	 * context, so queryParams.get(URI) reads the constant while new URI(...) builds the class.
	 */
	private static final String URI = "uri"; //$NON-NLS-1$
	private static final String COMPACT_RENDERING = "compactRendering"; //$NON-NLS-1$
	private static final String OSLC_COMPACT = "oslcCompact"; //$NON-NLS-1$
	private static final String SHORT_TITLE = "shortTitle"; //$NON-NLS-1$
	private static final String DOCUMENT = "document"; //$NON-NLS-1$
	private static final String HINT_WIDTH = "hintWidth"; //$NON-NLS-1$
	private static final String HINT_HEIGHT = "hintHeight"; //$NON-NLS-1$
	
	/**
	 * Target of getCompactRenderingProxy: URIs routed through the proxy are handed to this handler
	 * in-process rather than sent over the network.
	 */
	private ProxyHandler proxyHandler;

	/**
	 * The client service is passed to the superclass and is later used as httpClientService for
	 * direct sends and for finalizing responses.
	 */
	public CompactRenderingHandler(IHttpClientService httpClientService, ProxyHandler proxyHandler) {
		super(httpClientService);
		this.proxyHandler = proxyHandler;
	}

	/**
	 * Once the path and uri checks pass, this always writes a JSON body, even if every URI failed;
	 * per-URI outcomes live inside the body, and the response status is not set on that path.
	 */
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		
		// Needed for client-localized messages and, on the proxy path, to rebuild this server's
		// own URL.
		HttpServletRequest servletRequest = (HttpServletRequest) context.getAttribute("javax.servlet.servlet-request"); //$NON-NLS-1$

		Map<String, List<String>> queryParams = RequestUtil.getQueryParams(request);
	
		// Accepts the path when the marker is absent or when nothing follows "_compactRendering/";
		// for example "/ctx/_compactRendering/" passes while "/ctx/_compactRendering/extra" gets a
		// 403. An unparsable request URI leaves validUrl false and is refused the same way.
		boolean validUrl = false;
		URI uri;
		try {
			uri = new URI(request.getRequestLine().getUri());
			String path = uri.getPath();
			int index = path.indexOf("_compactRendering/"); //$NON-NLS-1$		
			if (index == -1 || path.substring(index).length() == "_compactRendering/".length()){//$NON-NLS-1$
				validUrl = true;
			}
		} catch (URISyntaxException e) {
			//ignore
		}

		if (!validUrl) {
			response.setStatusCode(HttpStatus.SC_FORBIDDEN);
			HttpUtil.setStringEntity(response, Messages.getServerString(NLS_REQUEST_NOT_ALLOWED_TOO_MANY_SEGMENTS));
			return;
		}

		// Several uri parameters may be given; a missing or empty list yields a bare 400 with no
		// body.
		List<String> uris = queryParams.get(URI);
		if (uris == null || uris.size() == 0) {
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			return;
		}
		
		// Keyed by the URI string as given, so a URI repeated in the query is fetched again and
		// its later result replaces the earlier one.
		Map<String, Object> responseObj = new HashMap<String, Object>();
		for (String uriStr : uris) {
			Map<String, Object> curObj = new HashMap<String, Object>();
			try {
				// Only the caller's Cookie and Authorization headers are forwarded to the
				// compact-rendering source; they are collected again on each pass of the loop.
				List<Header> reqHeaders = new ArrayList<Header>();
				for (Header curHeader : request.getHeaders("Cookie")) { //$NON-NLS-1$
					reqHeaders.add(curHeader);
				}
				for (Header curHeader : request.getHeaders("Authorization")) { //$NON-NLS-1$
					reqHeaders.add(curHeader);
				}
				Document xmlDoc = null;
				// getCompactRendering returns null when HttpUtil finds no host for the URI; xmlDoc
				// then stays null and the entry below becomes a 404 error.
				HttpResponse crResponse = getCompactRendering(servletRequest, request, uriStr, context, reqHeaders.toArray(new Header[reqHeaders.size()]));
				if (crResponse != null) {
					// Parse failures surface as ParserConfigurationException or SAXException and
					// end up as 500 entries through the catch blocks below.
					xmlDoc = XmlUtil.parse(crResponse.getEntity().getContent());
				}
				
				if (xmlDoc != null) {
					// The document is turned back into a string only for debug logging; a
					// transform failure is ignored so logging never changes the result.
					if (logger.isDebugEnabled()) {
						try {
							logger.debug("Response body from request to " + uriStr + ":\n" + XmlUtil.xmlDocToString(xmlDoc)); //$NON-NLS-1$ //$NON-NLS-2$
						} catch (TransformerException e) {
							//ignore
						}
					}
					// Parameters after ';' are already stripped by getContentType, so only the
					// bare type picks the parser; anything other than the older type, including
					// the OSLC type, goes to parseOslcCompactXML.
					String contentType = getContentType(crResponse);

					if (contentType.equals("application/x-jazz-compact-rendering")) { //$NON-NLS-1$
						parseCompactRenderingXML(curObj, xmlDoc, uriStr);
					} else {
						parseOslcCompactXML(curObj, xmlDoc, uriStr);
					}
					responseObj.put(uriStr, curObj);
				} else {
					logger.debug("XML document in response to request for " + uriStr + " is null"); //$NON-NLS-1$ //$NON-NLS-2$
					// Entry shape for this case: {"_err": {"code": 404, "message": localized
					// not-found text}}.
					Map<String, Object> errObj = new HashMap<String, Object>();
					errObj.put(CODE, HttpStatus.SC_NOT_FOUND);
					errObj.put(MESSAGE, Messages.getClientString(NLS_NOT_FOUND, servletRequest));
					curObj.put(_ERR, errObj);
					responseObj.put(uriStr, curObj);
				}
			} catch (OAuthRequiredException e) {				
				addOAuthRequiredResponse(uriStr, responseObj);
			} catch (HttpException e) {
				addErrorResponse(uriStr, e, responseObj);
			} catch (IOException e) {
				addErrorResponse(uriStr, e, responseObj);
			} catch (URISyntaxException e) {
				addErrorResponse(uriStr, e, responseObj);
			} catch (ParserConfigurationException e) {
				addErrorResponse(uriStr, e, responseObj);
			} catch (SAXException e) {
				addErrorResponse(uriStr, e, responseObj);
			}
		}
		
		// Serialized only after every URI is processed, so all entries go out together in one
		// object.
		response.addHeader(HTTP.CONTENT_TYPE, "text/json"); //$NON-NLS-1$
		StringWriter sw = new StringWriter();
		try {
			JSONSerializer.serialize(sw, responseObj);
			HttpUtil.setStringEntity(response, sw.toString());
		} finally {
			sw.close();
		}
	}

	/**
	 * Reads the older compact-rendering format: the dc terms title is expected exactly once, while
	 * abbreviation, icon and the two previews may be missing. getElementsByTagNameNS matches at
	 * any depth, so a duplicate nested anywhere in the document counts toward the total. A count
	 * outside the allowed range is logged and that key is left out of the map; the URI itself does
	 * not fail.
	 */
	private void parseCompactRenderingXML(Map<String, Object> curObj, Document xmlDoc, String uri) {
		Map<String, Object> cr = new HashMap<String, Object>();
		
		NodeList titleTags = xmlDoc.getElementsByTagNameNS("http://purl.org/dc/terms/", TITLE); //$NON-NLS-1$
		if (titleTags.getLength() == 1) {
			cr.put(TITLE, titleTags.item(0).getTextContent());
		} else {
			logger.error("Error: " + titleTags.getLength() + " \"" + TITLE + "\" tags were found, expecting 1.  Request URI: " + uri);  //$NON-NLS-1$//$NON-NLS-2$
		}

		NodeList abbrevTags = xmlDoc.getElementsByTagNameNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", ABBREVIATION); //$NON-NLS-1$
		if (abbrevTags.getLength() == 1) {
			cr.put(ABBREVIATION, abbrevTags.item(0).getTextContent());
		} else if (abbrevTags.getLength() > 1) {
			logger.error("Error: " + abbrevTags.getLength() + " \"" + ABBREVIATION + "\" tags were found, expecting 0 or 1.  Request URI: " + uri);  //$NON-NLS-1$//$NON-NLS-2$
		}

		NodeList iconTags = xmlDoc.getElementsByTagNameNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", ICON); //$NON-NLS-1$
		if (iconTags.getLength() == 1) {
			// The icon URL comes from the element's rdf:resource attribute, not from its text.
			cr.put(ICON, ((Element) iconTags.item(0)).getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", RESOURCE)); //$NON-NLS-1$
		} else if (iconTags.getLength() > 1) {
			logger.error("Error: " + iconTags.getLength() + "\"" + ICON + "\" tags were found, expecting 0 or 1.  Request URI: " + uri);  //$NON-NLS-1$//$NON-NLS-2$
		}

		NodeList smallPreviewTags = xmlDoc.getElementsByTagNameNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", SMALL_PREVIEW); //$NON-NLS-1$
		// A preview contributes its URL plus up to three integers: preferred_width becomes
		// smallWidth, preferred_height smallHeight and initialHeight initialSmallHeight. An
		// attribute that fails Integer.parseInt, such as "200px", is logged as a warning and only
		// that key is dropped.
		if (smallPreviewTags.getLength() == 1) {
			cr.put(SMALL_PREVIEW, ((Element) smallPreviewTags.item(0)).getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", RESOURCE)); //$NON-NLS-1$
			if (((Element) smallPreviewTags.item(0)).hasAttributeNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", PREFERRED_WIDTH)) { //$NON-NLS-1$
				try {
					cr.put(SMALL_WIDTH, Integer.parseInt(((Element) smallPreviewTags.item(0)).getAttributeNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", PREFERRED_WIDTH))); //$NON-NLS-1$
				} catch (NumberFormatException e) {
					logger.warn("Unable to parse integer from small preview's preferred width attribute: \"" + ((Element) smallPreviewTags.item(0)).getAttributeNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", PREFERRED_WIDTH) + "\".  Compact rendering URL: " + uri); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
				}
			}
			if (((Element) smallPreviewTags.item(0)).hasAttributeNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", PREFERRED_HEIGHT)) { //$NON-NLS-1$
				try {
					cr.put(SMALL_HEIGHT, Integer.parseInt(((Element) smallPreviewTags.item(0)).getAttributeNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", PREFERRED_HEIGHT)));  //$NON-NLS-1$
				} catch (NumberFormatException e) {
					logger.warn("Unable to parse integer from small preview's preferred height attribute: \"" + ((Element) smallPreviewTags.item(0)).getAttributeNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", PREFERRED_HEIGHT) + "\".  Compact rendering URL: " + uri); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
			if (((Element) smallPreviewTags.item(0)).hasAttributeNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", INITIAL_HEIGHT)) { //$NON-NLS-1$
				try {
					cr.put(INITIAL_SMALL_HEIGHT, Integer.parseInt(((Element) smallPreviewTags.item(0)).getAttributeNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", INITIAL_HEIGHT)));  //$NON-NLS-1$
				} catch (NumberFormatException e) {
					logger.warn("Unable to parse integer from small preview's initial height attribute: \"" + ((Element) smallPreviewTags.item(0)).getAttributeNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", INITIAL_HEIGHT) + "\".  Compact rendering URL: " + uri); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		} else if (smallPreviewTags.getLength() > 1) {
			logger.error("Error: " + smallPreviewTags.getLength() + "\"" + SMALL_PREVIEW + "\" tags were found, expecting 0 or 1.  Request URI: " + uri);  //$NON-NLS-1$//$NON-NLS-2$
		}

		NodeList largePreviewTags = xmlDoc.getElementsByTagNameNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", LARGE_PREVIEW); //$NON-NLS-1$
		// Same handling as the small preview, with the integers stored under largeWidth,
		// largeHeight and initialLargeHeight.
		if (largePreviewTags.getLength() == 1) {
			cr.put(LARGE_PREVIEW, ((Element) largePreviewTags.item(0)).getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", RESOURCE)); //$NON-NLS-1$
			if (((Element) largePreviewTags.item(0)).hasAttributeNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", PREFERRED_WIDTH)) { //$NON-NLS-1$
				try {
					cr.put(LARGE_WIDTH, Integer.parseInt(((Element) largePreviewTags.item(0)).getAttributeNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", PREFERRED_WIDTH))); //$NON-NLS-1$
				} catch (NumberFormatException e) {
					logger.warn("Unable to parse integer from large preview's preferred width attribute: \"" + ((Element) largePreviewTags.item(0)).getAttributeNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", PREFERRED_WIDTH) + "\".  Compact rendering URL: " + uri); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
				}
			}
			if (((Element) largePreviewTags.item(0)).hasAttributeNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", PREFERRED_HEIGHT)) { //$NON-NLS-1$
				try {
					cr.put(LARGE_HEIGHT, Integer.parseInt(((Element) largePreviewTags.item(0)).getAttributeNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", PREFERRED_HEIGHT)));  //$NON-NLS-1$
				} catch (NumberFormatException e) {
					logger.warn("Unable to parse integer from large preview's preferred height attribute: \"" + ((Element) largePreviewTags.item(0)).getAttributeNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", PREFERRED_HEIGHT) + "\".  Compact rendering URL: " + uri); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
			if (((Element) largePreviewTags.item(0)).hasAttributeNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", INITIAL_HEIGHT)) { //$NON-NLS-1$
				try {
					cr.put(INITIAL_LARGE_HEIGHT, Integer.parseInt(((Element) largePreviewTags.item(0)).getAttributeNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", INITIAL_HEIGHT)));  //$NON-NLS-1$
				} catch (NumberFormatException e) {
					logger.warn("Unable to parse integer from large preview's initial height attribute: \"" + ((Element) largePreviewTags.item(0)).getAttributeNS("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", INITIAL_HEIGHT) + "\".  Compact rendering URL: " + uri); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		} else if (largePreviewTags.getLength() > 1) {
			logger.error("Error: " + largePreviewTags.getLength() + "\"" + LARGE_PREVIEW + "\" tags were found, expecting 0 or 1.  Request URI: " + uri);  //$NON-NLS-1$//$NON-NLS-2$
		}
		
		// Everything sits under compactRendering, which tells the client which format was parsed.
		curObj.put(COMPACT_RENDERING, cr);
	}

	/**
	 * Reads the OSLC compact format, where every element is optional, so a missing title is silent
	 * and only counts above one are logged. Unlike the older format, each preview becomes a nested
	 * map built by parseOslcPreviewXML, giving smallPreview: {document, hintWidth, ...} instead of
	 * flat width and height keys.
	 */
	private void parseOslcCompactXML(Map<String, Object> curObj, Document xmlDoc, String uri) {
		Map<String, Object> cr = new HashMap<String, Object>();
		
		NodeList titleTags = xmlDoc.getElementsByTagNameNS("http://purl.org/dc/terms/", TITLE); //$NON-NLS-1$
		if (titleTags.getLength() == 1) {
			cr.put(TITLE, titleTags.item(0).getTextContent());
		} else if (titleTags.getLength() > 1) {
			logger.error("Error: " + titleTags.getLength() + " \"" + TITLE + "\" tags were found, expecting 0 or 1.  Request URI: " + uri);  //$NON-NLS-1$//$NON-NLS-2$
		}

		// Short title, icon and the previews are looked up in the OSLC core namespace, while the
		// title above still comes from dc terms.
		NodeList shortTitleTags = xmlDoc.getElementsByTagNameNS("http://open-services.net/ns/core#", SHORT_TITLE); //$NON-NLS-1$
		if (shortTitleTags.getLength() == 1) {
			cr.put(SHORT_TITLE, shortTitleTags.item(0).getTextContent());
		} else if (shortTitleTags.getLength() > 1) {
			logger.error("Error: " + shortTitleTags.getLength() + " \"" + SHORT_TITLE + "\" tags were found, expecting 0 or 1.  Request URI: " + uri);  //$NON-NLS-1$//$NON-NLS-2$
		}

		NodeList iconTags = xmlDoc.getElementsByTagNameNS("http://open-services.net/ns/core#", ICON); //$NON-NLS-1$
		if (iconTags.getLength() == 1) {
			cr.put(ICON, ((Element) iconTags.item(0)).getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", RESOURCE)); //$NON-NLS-1$
		} else if (iconTags.getLength() > 1) {
			logger.error("Error: " + iconTags.getLength() + "\"" + ICON + "\" tags were found, expecting 0 or 1.  Request URI: " + uri);  //$NON-NLS-1$//$NON-NLS-2$
		}

		NodeList smallPreviewTags = xmlDoc.getElementsByTagNameNS("http://open-services.net/ns/core#", SMALL_PREVIEW); //$NON-NLS-1$
		if (smallPreviewTags.getLength() == 1) {
			Map<String, Object> childObj = new HashMap<String, Object>();
			// The previewType string is used only in the log messages of parseOslcPreviewXML.
			parseOslcPreviewXML(childObj, (Element) smallPreviewTags.item(0), uri, "smallPreview");  //$NON-NLS-1$
			cr.put(SMALL_PREVIEW, childObj);
		} else if (smallPreviewTags.getLength() > 1) {
			logger.error("Error: " + smallPreviewTags.getLength() + "\"" + SMALL_PREVIEW + "\" tags were found, expecting 0 or 1.  Request URI: " + uri);  //$NON-NLS-1$//$NON-NLS-2$
		}

		NodeList largePreviewTags = xmlDoc.getElementsByTagNameNS("http://open-services.net/ns/core#", LARGE_PREVIEW); //$NON-NLS-1$
		if (largePreviewTags.getLength() == 1) {
			Map<String, Object> childObj = new HashMap<String, Object>();
			parseOslcPreviewXML(childObj, (Element) largePreviewTags.item(0), uri, "largePreview"); //$NON-NLS-1$
			cr.put(LARGE_PREVIEW, childObj);
		} else if (largePreviewTags.getLength() > 1) {
			logger.error("Error: " + largePreviewTags.getLength() + "\"" + LARGE_PREVIEW + "\" tags were found, expecting 0 or 1.  Request URI: " + uri);  //$NON-NLS-1$//$NON-NLS-2$
		}
		
		curObj.put(OSLC_COMPACT, cr);
	}
	
	/**
	 * Fills curObj from one preview element, searching only that element's descendants so each
	 * preview's children are read separately. The document URL is expected exactly once;
	 * hintWidth, hintHeight and initialHeight are optional and kept as raw element text, so a
	 * value such as "400px" passes through unchanged instead of being parsed as in the older
	 * format.
	 */
	private void parseOslcPreviewXML(Map<String, Object> curObj, Element previewNode, String uri, String previewType) {
		NodeList documentTags = previewNode.getElementsByTagNameNS("http://open-services.net/ns/core#", DOCUMENT); //$NON-NLS-1$
		if (documentTags.getLength() == 1) {
			curObj.put(DOCUMENT, ((Element) documentTags.item(0)).getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", RESOURCE)); //$NON-NLS-1$
		} else {
			logger.error("Error: " + documentTags.getLength() + " \"" + DOCUMENT + "\" tags were found in the \"" + previewType + "\", expecting 1.  Request URI: " + uri);  //$NON-NLS-1$//$NON-NLS-2$
		}

		NodeList widthTags = previewNode.getElementsByTagNameNS("http://open-services.net/ns/core#", HINT_WIDTH); //$NON-NLS-1$
		if (widthTags.getLength() == 1) {
			curObj.put(HINT_WIDTH, widthTags.item(0).getTextContent());
		} else if (widthTags.getLength() > 1) {
			logger.error("Error: " + widthTags.getLength() + " \"" + HINT_WIDTH + "\" tags were found in the \"" + previewType + "\", expecting 0 or 1.  Request URI: " + uri);  //$NON-NLS-1$//$NON-NLS-2$
		}

		NodeList heightTags = previewNode.getElementsByTagNameNS("http://open-services.net/ns/core#", HINT_HEIGHT); //$NON-NLS-1$
		if (heightTags.getLength() == 1) {
			curObj.put(HINT_HEIGHT, heightTags.item(0).getTextContent());
		} else if (heightTags.getLength() > 1) {
			logger.error("Error: " + heightTags.getLength() + " \"" + HINT_HEIGHT + "\" tags were found in the \"" + previewType + "\", expecting 0 or 1.  Request URI: " + uri);  //$NON-NLS-1$//$NON-NLS-2$
		}

		NodeList initialTags = previewNode.getElementsByTagNameNS("http://open-services.net/ns/core#", INITIAL_HEIGHT); //$NON-NLS-1$
		if (initialTags.getLength() == 1) {
			curObj.put(INITIAL_HEIGHT, initialTags.item(0).getTextContent());
		} else if (initialTags.getLength() > 1) {
			logger.error("Error: " + initialTags.getLength() + " \"" + INITIAL_HEIGHT + "\" tags were found in the \"" + previewType + "\", expecting 0 or 1.  Request URI: " + uri);  //$NON-NLS-1$//$NON-NLS-2$
		}
	}

	/**
	 * Every caught fetch or parse failure is reported as 500 whatever its cause; for example an
	 * HttpException built after a 404 reply still shows code 500, with the exception's own
	 * message.
	 */
	private void addErrorResponse(String uri, Exception e, Map<String, Object> responseObj) {
		Map<String, Object> errObj = new HashMap<String, Object>();
		Map<String, Object> mainObj = new HashMap<String, Object>();
		errObj.put(CODE, HttpStatus.SC_INTERNAL_SERVER_ERROR);
		errObj.put(MESSAGE, e.getMessage());
		mainObj.put(_ERR, errObj);
		responseObj.put(uri, mainObj);			
	}

	/**
	 * The token is the authority part of the requested URI, so for host h and port 9443 it is
	 * "h:9443"; if the URI cannot be parsed the entry carries oauthRequired alone.
	 */
	private void addOAuthRequiredResponse(String uri, Map<String, Object> responseObj) {
		Map<String, Object> resp = new HashMap<String, Object>();
		resp.put(OAUTH_REQUIRED, true);
		try {
			URI uriObj = new URI(uri);
			resp.put(TOKEN, uriObj.getAuthority());
		} catch (URISyntaxException e) {
			// ignore
		}
		responseObj.put(uri, resp);	
	}

	/**
	 * Chooses between the proxy and a direct send and returns null only when HttpUtil reports no
	 * host for crUriStr. The request URI must contain "_compactRendering", because its path before
	 * that marker is taken as this server's context path.
	 */
	protected HttpResponse getCompactRendering(HttpServletRequest servletRequest, HttpRequest request,
			String crUriStr, HttpContext context, Header[] headers) throws HttpException, IOException,
			URISyntaxException, ParserConfigurationException, SAXException, OAuthRequiredException {
		HttpResponse result = null;
		URI crUri = new URI(crUriStr);
		HttpHost crUriHost = HttpUtil.getHostForUri(crUri);
		String reqUriStr = request.getRequestLine().getUri();
		URI reqUri = new URI(reqUriStr);

		if (crUriHost != null) {
			// A missing friends configuration is only logged; the friend check below is then
			// skipped and routing falls to the OAuth-domain logic.
			FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
			if (friendsConfig == null) {
				logger.warn(Messages.getServerString(NLS_FRIENDS_CONFIG_NOT_INIT));
			}
			// For "/ctx/_compactRendering/" this gives "/ctx/", keeping the trailing slash so it
			// compares with crContext cut the same way below.
			String reqContext = reqUri.getPath().substring(0, reqUri.getPath().indexOf("_compactRendering")); //$NON-NLS-1$
			String crContext = crUri.getPath();

			// get context path in case it is of the form: contextpath/<appArea>/etc.
			if (crContext.length() > 1) {
				// Worked example: for "/ctx/app/item", substring(1) is "ctx/app/item", the slash
				// is at index 3, and substring(0, 5) yields "/ctx/". A path with no second slash,
				// such as "/ctx", stays whole and so never equals a reqContext that ends in a
				// slash.
				int index = crContext.substring(1).indexOf('/');
				if (index > 0) {
					// + 2 because index is 0 based, then we have to include the leading slash
					crContext = crContext.substring(0, index + 2);
				}
			}
			// True only when both the authority and the first path segment match, meaning the
			// target lives in this same server context; the context comparison ignores case.
			boolean reqMatchesCr = HostUtil.authorityEquiv(reqUri, crUri) && crContext.equalsIgnoreCase(reqContext);
			
			// A friend URI inside this context skips the proxy and reaches the direct branch
			// below, because reqMatchesCr seeds authEquiv.
			if (friendsConfig != null && friendsConfig.getFriendMatchForOauthDomain(crUriStr) != null) {
				// friends outside this context go through the proxy handler
				if (!reqMatchesCr) {
					result = getCompactRenderingProxy(context, crUri, headers, servletRequest, false);
				}
			}
			
			// Still null here when no friend matched or the target is in this context.
			if (result == null) {
				// Now get the compacts. First check if they're in a known OAuth domain
				boolean authEquiv = reqMatchesCr;
				// Outside this context, an OAuth domain from the root services matches when the
				// authority agrees and either the domain has no path or the target path starts
				// with it; with domain path "/ccm", a target "/ccm/res/1" matches and "/qm/res/1"
				// does not. The first match ends the search.
				if (!authEquiv) {
					RootServicesUtil rsu = getRootServices((HttpServletRequest)context.getAttribute("javax.servlet.servlet-request")); //$NON-NLS-1$
					List<String> oauthDomains = rsu.getOauthDomains();
					if (oauthDomains != null) {
						for (String curDomain : oauthDomains) {
							URI domainUri = new URI(curDomain);
							if (HostUtil.authorityEquiv(domainUri, crUri)) {
								if (domainUri.getPath() == null) {
									// no need to check the path
									authEquiv = true;
									break;
								} else if (crUri.getPath() != null && crUri.getPath().startsWith(domainUri.getPath())) {
									// the path matches the oauth domain path
									authEquiv = true;
									break;
								}
							}
						}
					}
				}
				// Order of fallbacks: a matching context or OAuth domain goes direct; otherwise a
				// server with a local repository refuses the URI with an HttpException that handle
				// turns into a 500 entry; otherwise the proxy is used.
				if (authEquiv) {
					// send it to the server directly
					result = getCompactRenderingDirect(crUri, crUriHost, headers, false);
				} else if (EnvironmentUtil.hasLocalRepository()) {
					throw new HttpException(NLS.bind(Messages.getServerString(NLS_REQUEST_NOT_ALLOWED), crUriStr));
				} else {
					// send it to the java proxy
					result = getCompactRenderingProxy(context, crUri, headers, servletRequest, false);
				}
			}
		}
		return result;
	}
	
	/**
	 * Sends the fetch in-process to proxyHandler as a GET to this server's own /proxy URL, while
	 * the real target travels in the ProxyUrlOverride context attribute. The first call (legacy
	 * false) asks for OSLC compact with the older type at q=0.5; if the reply is not valid it
	 * calls itself once with legacy true, asking only for the older type. A legacy call returns
	 * its reply whatever it holds, so the outer call judges it and throws an HttpException
	 * describing both replies when neither is valid.
	 */
	private HttpResponse getCompactRenderingProxy(HttpContext context, URI crUri, Header[] headers, HttpServletRequest servletRequest, boolean legacy) throws HttpException, IOException, ParserConfigurationException, SAXException, OAuthRequiredException {
		HttpResponse proxyResponse = null;
		HttpResponse legacyResponse = null;
		try {
			String contextPath = (String) context.getAttribute("net.galbenia.ajax.service.ServletContextPath"); //$NON-NLS-1$
			URI servletRequestUri;
			servletRequestUri = new URI(servletRequest.getRequestURL().toString());
			// Built from the scheme and authority of the incoming servlet URL plus the servlet
			// context path, so the proxy sees a request addressed to its own mount point.
			String fullUri = servletRequestUri.getScheme() + COLON_SLASH_SLASH +
					servletRequestUri.getAuthority() + contextPath + "/proxy"; //$NON-NLS-1$
			HttpRequest proxyRequest = new BasicHttpRequest("GET", fullUri); //$NON-NLS-1$
			proxyRequest.setHeaders(headers);
			proxyRequest.addHeader("Accept", legacy ? "application/x-jazz-compact-rendering" : "application/x-oslc-compact+xml,application/x-jazz-compact-rendering; q=0.5"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			proxyRequest.addHeader("X-Requested-With", CompactRenderingHandler.class.getName()); //$NON-NLS-1$
			// Starts as a 200 placeholder that proxyHandler fills in; the status check below reads
			// whatever the handler left in it.
			proxyResponse = new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, Messages.getClientString(NLS_OK, servletRequest));
			HttpParams params = proxyRequest.getParams();
			// The context path is set both as a request parameter here and as an attribute on the
			// derived context below.
			params.setParameter("com.ibm.team.jfs.request.context.path", contextPath); //$NON-NLS-1$
			
			proxyRequest.setParams(params);
			// Wrapping the caller's context keeps its attributes readable by the proxy, while the
			// attributes set here stay on this derived context only.
			HttpContext proxyContext = new BasicHttpContext(context);
			proxyContext.setAttribute("net.galbenia.ajax.service.ServletContextPath", contextPath); //$NON-NLS-1$
			proxyContext.setAttribute("net.galbenia.ajax.service.ProxyUrlOverride", crUri.toString()); //$NON-NLS-1$
			if (logger.isDebugEnabled()) {
				logger.debug("Sending request for " + crUri.toString() + " through the proxy becaues it matches a friend"); //$NON-NLS-1$ //$NON-NLS-2$
				RequestLine rl = proxyRequest.getRequestLine();
				StringBuffer sb = new StringBuffer();
				sb.append("Outgoing request:\n"); //$NON-NLS-1$
				sb.append("  " + rl.getMethod() + " " + rl.getUri()); //$NON-NLS-1$ //$NON-NLS-2$
				for (Header curHeader : proxyRequest.getAllHeaders()) {
					sb.append("\n  " + curHeader.getName() + ": " + getLoggableHeaderValue(curHeader)); //$NON-NLS-1$ //$NON-NLS-2$
				}
				logger.debug(sb.toString());
			}
			proxyHandler.handle(proxyRequest, proxyResponse, proxyContext);
			if (logger.isDebugEnabled()) {
				StringBuffer sb = new StringBuffer();
				RequestLine rl = proxyRequest.getRequestLine();
				sb.append("Response to " + rl.getMethod() + " request for " + rl.getUri() + "\n");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				StatusLine sl = proxyResponse.getStatusLine();
				sb.append("  " + sl.getStatusCode() + " " + sl.getReasonPhrase()); //$NON-NLS-1$ //$NON-NLS-2$
				for (Header curHeader : proxyResponse.getAllHeaders()) {
					sb.append("\n  " + curHeader.getName() + ": " + getLoggableHeaderValue(curHeader)); //$NON-NLS-1$ //$NON-NLS-2$
				}
				logger.debug(sb.toString());
			}
			// 401 is checked before the format fallback, so an unauthorized first reply raises
			// OAuthRequiredException without a legacy retry.
			int storedRespStatusCode = proxyResponse.getStatusLine().getStatusCode();
			if (storedRespStatusCode == HttpStatus.SC_UNAUTHORIZED) {
				// In the event of an OAuth service OAuthRequiredException contains crUri
				throw new OAuthRequiredException(crUri);
			}
			if (!legacy) {
				// if the new format didn't work, try the old format
				if (!isResponseValid(proxyResponse)) {
					legacyResponse = getCompactRenderingProxy(context, crUri, headers, servletRequest, true);
					if (isResponseValid(legacyResponse)) {
						return legacyResponse;
					}
				} else {
					return proxyResponse;
				}
			} else {
				return proxyResponse;
			}
		} catch (URISyntaxException e) {
			logger.error("Unexpected exception creating URI from incoming servlet request: " + servletRequest.getRequestURI(), e); //$NON-NLS-1$
		} finally {
			// Runs on every exit path of this call; any exception it throws is swallowed so it
			// does not replace the real outcome.
			try {
				httpClientService.finalizeResponse(proxyResponse);
			} catch (Exception e) {
				// ignore
			}
		}
		// If we get here we have a problem
		throw new HttpException(getErrorMessage(proxyResponse, legacyResponse, true));			
	}

	/**
	 * Same two-step format negotiation as the proxy path, but sent by the HTTP client service
	 * straight to crUriHost. There is no 401 check here, so an unauthorized reply just counts as
	 * invalid and leads to the legacy retry and then to an HttpException built with isRemote
	 * false.
	 */
	private HttpResponse getCompactRenderingDirect(URI crUri, HttpHost crUriHost, Header[] headers, boolean legacy) throws HttpException, IOException,
			ParserConfigurationException, SAXException {
		HttpResponse crResponse = null;
		HttpResponse legacyResponse = null;
		
		try {
			// The absolute URI is the request target; setHeaders puts the forwarded Cookie and
			// Authorization headers on the new request, and Accept is added on top of them.
			HttpRequest crRequest = new BasicHttpRequest("GET", crUri.toString()); //$NON-NLS-1$
			crRequest.setHeaders(headers);
			crRequest.addHeader("Accept", legacy ? "application/x-jazz-compact-rendering" : "application/x-oslc-compact+xml,application/x-jazz-compact-rendering; q=0.5"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (logger.isDebugEnabled()) {
				logger.debug("Sending request for " + crUri.toString() + " directly"); //$NON-NLS-1$ //$NON-NLS-2$
				RequestLine rl = crRequest.getRequestLine();
				StringBuffer sb = new StringBuffer();
				sb.append("Outgoing request:\n"); //$NON-NLS-1$
				sb.append("  " + rl.getMethod() + " " + rl.getUri()); //$NON-NLS-1$ //$NON-NLS-2$
				for (Header curHeader : crRequest.getAllHeaders()) {
					sb.append("\n  " + curHeader.getName() + ": " + getLoggableHeaderValue(curHeader)); //$NON-NLS-1$ //$NON-NLS-2$
				}
				logger.debug(sb.toString());
			}
			crResponse = httpClientService.send(crUriHost, crRequest);
			if (logger.isDebugEnabled()) {
				StringBuffer sb = new StringBuffer();
				RequestLine rl = crRequest.getRequestLine();
				sb.append("Response to " + rl.getMethod() + " request for " + rl.getUri() + "\n");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				StatusLine sl = crResponse.getStatusLine();
				sb.append("  " + sl.getStatusCode() + " " + sl.getReasonPhrase()); //$NON-NLS-1$ //$NON-NLS-2$
				for (Header curHeader : crResponse.getAllHeaders()) {
					sb.append("\n  " + curHeader.getName() + ": " + getLoggableHeaderValue(curHeader)); //$NON-NLS-1$ //$NON-NLS-2$
				}
				logger.debug(sb.toString());
			}
			if (!legacy) {
				// if the new format didn't work, try the old format
				if (!isResponseValid(crResponse)) {
					legacyResponse = getCompactRenderingDirect(crUri, crUriHost, headers, true);
					if (isResponseValid(legacyResponse)) {
						return legacyResponse;
					}
				} else {
					return crResponse;					
				}
			} else {
				return crResponse;
			}
		} finally {
			try {
				httpClientService.finalizeResponse(crResponse);
			} catch (Exception e) {
				// ignore
			}
		}
		// Reached only when the first reply was invalid and the legacy retry was too; both replies
		// are described in the message.
		throw new HttpException(getErrorMessage(crResponse, legacyResponse, false));
	}

	// Credential headers are masked in debug output
	private String getLoggableHeaderValue(Header header) {
		// Names are compared without case, so "cookie" is masked too; Set-Cookie is included
		// because response headers are logged through the same method.
		String name = header.getName();
		if ("Cookie".equalsIgnoreCase(name) || "Authorization".equalsIgnoreCase(name) || "Set-Cookie".equalsIgnoreCase(name)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return "***"; //$NON-NLS-1$
		}
		return header.getValue();
	}

	/**
	 * Starts with the remote text for the proxy path (true) or the local text for the direct path
	 * (false), then appends details for each reply present; a null reply, as after a URI syntax
	 * failure, is skipped. The Accept strings repeat the ones sent so each detail shows which
	 * negotiation it belongs to.
	 */
	private String getErrorMessage(HttpResponse normalResponse, HttpResponse legacyResponse, boolean isRemote) {
		StringBuilder result = new StringBuilder(isRemote ? Messages.getServerString(NLS_REQUEST_FAILED_REMOTE) : Messages.getServerString(NLS_REQUEST_FAILED_LOCAL));
		if (normalResponse != null) {
			result.append(getResponseDetails(normalResponse, "application/x-oslc-compact+xml,application/x-jazz-compact-rendering; q=0.5")); //$NON-NLS-1$
		}
		if (legacyResponse != null) {
			result.append(getResponseDetails(legacyResponse, "application/x-jazz-compact-rendering")); //$NON-NLS-1$
		}
		return result.toString();
	}

	/**
	 * A non-200 reply is described by its status; a 200 reply can only have failed isResponseValid
	 * on its content type, so that type is reported instead, for example text/html for a 200 HTML
	 * page.
	 */
	private String getResponseDetails(HttpResponse response, String accept) {
		int status = response.getStatusLine().getStatusCode();
		if (status != HttpStatus.SC_OK) {						
			return NLS.bind(Messages.getServerString(NLS_RESPONSE_DETAILS_STATUS), new String[]{accept, String.valueOf(status)});
		}
		return NLS.bind(Messages.getServerString(NLS_RESPONSE_DETAILS_CONTENT), new String[]{accept, getContentType(response)});
	}

	/**
	 * Valid means status 200 and a bare content type equal to one of the two compact types; the
	 * match is exact and case-sensitive, so "application/x-oslc-compact+xml; charset=UTF-8" passes
	 * after stripping, while an upper-case variant does not.
	 */
	private boolean isResponseValid(HttpResponse response) {
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			return false;
		}
		String contentType = getContentType(response);
		if (contentType == null) {
			return false;
		} else if (contentType.equals("application/x-jazz-compact-rendering")) { //$NON-NLS-1$
			return true;
		} else if (contentType.equals("application/x-oslc-compact+xml")) { //$NON-NLS-1$
			return true;
		} else {
			return false;
		}	
	}

	/**
	 * Takes the first Content-Type header and cuts it at the first ';' without trimming, so
	 * "text/xml; charset=UTF-8" gives "text/xml", but a space before the ';' would stay in the
	 * result; returns null when the header or its value is missing.
	 */
	private String getContentType(HttpResponse response) {
		Header contentType = response.getFirstHeader(HTTP.CONTENT_TYPE);
		if (contentType == null || contentType.getValue() == null) {
			return null;
		}
		String value = contentType.getValue();
		int index = value.indexOf(";"); //$NON-NLS-1$
		if (index != -1) {
			value = value.substring(0, index);
		}
		return value;
	}
	
}
