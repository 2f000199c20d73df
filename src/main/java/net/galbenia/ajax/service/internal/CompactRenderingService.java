/*
 * Answers a POST by fetching compact renderings for a batch of resource URIs and returning them as
 * one JSON object keyed by URI. perform_POST groups the uri parameters by the friend server
 * matched for each one, then getCompactRendering sends one authenticated GET per URI through
 * IAuthenticatingClientService. Its response processor calls handleResponse, which picks a parser
 * from the reply's media type: parseCompactRendering reads the jp format and parseCompactXML reads
 * the OSLC compact format, both through the static XmlExtractor constants. A failure for one URI
 * becomes an _err entry for that URI only, and an authentication demand becomes oauthRequired plus
 * a token.
 */
package net.galbenia.ajax.service.internal;

import static net.galbenia.ajax.internal.util.XmlExtractor.integerExtractor;
import static net.galbenia.ajax.internal.util.XmlExtractor.nodeExtractor;
import static net.galbenia.ajax.internal.util.XmlExtractor.stringExtractor;
import static net.galbenia.ajax.internal.util.XmlExtractor.uriExtractor;

import com.ibm.sistdase.json.JSONSerializer;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IResponseProcessor;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.MultiValueMap;
import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.internal.util.TraceSupport;
import net.galbenia.ajax.internal.util.XmlExtractor;
import net.galbenia.ajax.internal.util.XmlNamespaceContext;
import net.galbenia.ajax.service.internal.util.XmlUtil;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CompactRenderingService extends TeamRawService {
	
	static final TraceSupport logger = TraceSupport.create(CompactRenderingService.class.toString());
	
	static final String OSLC_COMPACT_XML = "application/x-oslc-compact+xml";
	static final String JAZZ_COMPACT_RENDERING = "application/x-jazz-compact-rendering";
	/**
	 * Sent as the Accept header: OSLC compact XML has the default quality of 1 and the Jazz format
	 * has q=0.5, so a server offering both should choose OSLC.
	 */
	static final String ACCEPT_EITHER = OSLC_COMPACT_XML + ", " + JAZZ_COMPACT_RENDERING + "; q=0.5";
	
	/**
	 * Prefix bindings used by every extractor path below; paths must use these prefixes, whatever
	 * prefixes the fetched document itself declares.
	 */
	static final XmlNamespaceContext NAMESPACES = new XmlNamespaceContext(
		"dc", "http://purl.org/dc/terms/",
		"rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#",
		"oslc", "http://open-services.net/ns/core#",
		"jp", "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/" );
	
	/**
	 * Jazz-format paths begin at jp:CompactRendering, while the OSLC paths below begin with // and
	 * so find oslc:Compact at any depth.
	 */
	static final XmlExtractor<String> TITLE =
		stringExtractor("jp:CompactRendering/dc:title", NAMESPACES);
	static final XmlExtractor<String> ABBREVIATION =
		stringExtractor("jp:CompactRendering/jp:abbreviation", NAMESPACES);
	static final XmlExtractor<URI> ICON =
			uriExtractor("jp:CompactRendering/jp:icon/@rdf:resource", NAMESPACES);
	
	static final XmlExtractor<Element> PREVIEW_SMALL =
		nodeExtractor("jp:CompactRendering/jp:smallPreview", NAMESPACES);
	static final XmlExtractor<Element> PREVIEW_LARGE =
			nodeExtractor("jp:CompactRendering/jp:largePreview", NAMESPACES);
	/**
	 * These three are applied to a preview element found by PREVIEW_SMALL or PREVIEW_LARGE, not to
	 * the whole document.
	 */
	static final XmlExtractor<URI> PREVIEW_URI =
			uriExtractor("@rdf:resource", NAMESPACES);
	static final XmlExtractor<Integer> PREVIEW_WIDTH =
			integerExtractor("@jp:preferred_width", NAMESPACES);
	static final XmlExtractor<Integer> PREVIEW_HEIGHT =
			integerExtractor("@jp:preferred_height", NAMESPACES);
	
	static final XmlExtractor<String> OSLC_TITLE =
			stringExtractor("//oslc:Compact/dc:title", NAMESPACES);
	static final XmlExtractor<String> OSLC_SHORT_TITLE =
			stringExtractor("//oslc:Compact/oslc:shortTitle", NAMESPACES);
	static final XmlExtractor<String> OSLC_ICON =
			stringExtractor("//oslc:Compact/oslc:icon/@rdf:resource", NAMESPACES);
	static final XmlExtractor<Element> OSLC_SMALL = 
			nodeExtractor("//oslc:Compact/oslc:smallPreview/oslc:Preview", NAMESPACES);
	static final XmlExtractor<Element> OSLC_LARGE =
			nodeExtractor("//oslc:Compact/oslc:largePreview/oslc:Preview", NAMESPACES);
	/**
	 * These relative paths are applied to an oslc:Preview element found by OSLC_SMALL or
	 * OSLC_LARGE.
	 */
	static final XmlExtractor<String> OSLC_DOCUMENT =
			stringExtractor("oslc:document/@rdf:resource", NAMESPACES);
	static final XmlExtractor<String> OSLC_HINT_WIDTH =
			stringExtractor("oslc:hintWidth", NAMESPACES);
	static final XmlExtractor<String> OSLC_HINT_HEIGHT =
			stringExtractor("oslc:hintHeight", NAMESPACES);
	static final XmlExtractor<String> OSLC_INITIAL_WIDTH =
			stringExtractor("oslc:initialHeight", NAMESPACES);
	
	/**
	 * Puts an _err object with code 500 and the exception message into the given map and returns
	 * that same map, so callers can pass either a fresh map or one that is already partly filled.
	 */
	Map<String, Object> addErrorResponse(Exception e, Map<String, Object> json) {
		Map<String, Object> errObj = new HashMap<String, Object>();
		errObj.put("code", 500);
		errObj.put("message", e.getMessage());
		json.put("_err", errObj);
		return json;
	}
	
	@Override
	public void perform_POST(String postURI, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		
		// A request with no uri parameter at all gets a 400 with no JSON body.
		String[] uris = request.getParameterValues("uri");
		if (uris == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		MultiValueMap<IFriend, String, List<String>> providerMap =
			new MultiValueMap<IFriend, String, List<String>>();
		Map<String, Object> result = new HashMap<String, Object>();
		
		for (String uri : uris) {
			IFriend provider;
			// A failed friend lookup is treated like no match: the URI is recorded with a null
			// provider, and getCompactRendering later accepts it only if it is whitelisted.
			try {
				provider = FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(uri);
			} catch (Exception e) {
				provider = null;
			}
			providerMap.addValue(provider, uri);
		}
			
		// Results from all groups go into one map keyed by URL, so a URL repeated in the request
		// keeps only the last result stored for it.
		for (IFriend provider : providerMap.keySet()) {
			List<String> list = providerMap.get(provider);
			for (String url : list) {
				try {
					result.put(url, getCompactRendering(provider, url));
				} catch (ThreadDeath td) {
					throw td;
				} catch (Exception e) {
					result.put(url, addErrorResponse(e, new HashMap<String,Object>()));
				}
			}
		}
		
		response.setContentType("text/json");
		Writer output = ServletUtil.negotiateWriter(request, response);
		try {
			JSONSerializer.serialize(output, result);
		} finally {
			output.close();
		}
		
	}

	Map<String, Object> getCompactRendering(IFriend provider, String url)
			throws IOException, HttpException, TeamRepositoryException {
		
		final Map<String, Object> json = new HashMap<String, Object>();
		
		// The HttpException thrown here is caught in perform_POST and reported as this URL's _err
		// entry.
		if (provider == null && !AjaxServices.isWhitelisted(url))
			throw new HttpException("The URI is not served by a friend or whitelisted server: " + url);
		
		HttpUriRequest request = new HttpGet(url);
		request.setHeader("Accept", ACCEPT_EITHER);
		
		// The processor writes into the same json map that this method returns; a response
		// rejected by handleResponse adds an Invalid Response error instead of throwing.
		IResponseProcessor responseProcessor = new IResponseProcessor() {
			public void processResponse(HttpResponse response) throws IOException, TeamRepositoryException {
				if (! handleResponse(response, json)) {
					addErrorResponse(new HttpException("Invalid Response"), json);
				}
			}		  				  		
		};
		
		IAuthenticatingClientService authService = (IAuthenticatingClientService)
				getService(IAuthenticatingClientService.class);
		
		// The processor has already filled json by the time send returns. An authentication demand
		// adds oauthRequired and a token that is only the URL's authority, meaning its host and
		// port without scheme or path.
		switch (authService.send(null, request, false, responseProcessor)) {
			case PROVIDER_DENIED_AUTH:
			case PROVIDER_REQUIRES_AUTH:
				json.put("oauthRequired", true);
				json.put("token", URI.create(url).getAuthority());
				break;
			default:
				break;
		}

		return json;
	}

	boolean handleResponse(HttpResponse response, Map<String, Object> json) throws IOException {
		String contentType = getContentType(response);
		
		// Status is checked before content type; either mismatch returns false, and the caller
		// records it as an error rather than throwing.
		if (response.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK)
			return false;
		if (!JAZZ_COMPACT_RENDERING.equals(contentType)
				&& !OSLC_COMPACT_XML.equals(contentType))
			return false;
		
		// Any parse or extraction failure is wrapped in an IOException with the original as its
		// cause, so this method only ever declares IOException.
		try {
			Document xmlDoc = XmlUtil.parse(response.getEntity().getContent());
			if (JAZZ_COMPACT_RENDERING.equals(contentType))
				parseCompactRendering(xmlDoc, json);
			else
				parseCompactXML(xmlDoc, json);
			return true;
		} catch (Exception e) {
			IOException io = new IOException();
			io.initCause(e);
			throw io;
		}
	}

	/**
	 * OSLC data goes under oslcCompact. Title, shortTitle and icon are stored as whatever the
	 * extractors return, while each preview is added only if its element exists.
	 */
	void parseCompactXML(Document xmlDoc, Map<String, Object> json) {
		Map<String, Object> compactRendering = new HashMap<String, Object>();
		json.put("oslcCompact", compactRendering);
		compactRendering.put("title", OSLC_TITLE.extract(xmlDoc));
		compactRendering.put("shortTitle", OSLC_SHORT_TITLE.extract(xmlDoc));
		compactRendering.put("icon", OSLC_ICON.extract(xmlDoc));
		
		Element e = OSLC_SMALL.extract(xmlDoc);
		if (e != null)
			compactRendering.put("smallPreview", parseCompactXMLPreview(e));
		e = OSLC_LARGE.extract(xmlDoc);
		if (e != null)
			compactRendering.put("largePreview", parseCompactXMLPreview(e));
	}

	/**
	 * Copies the preview fields as raw strings with no numeric conversion, unlike the Jazz
	 * parser's integer widths and heights.
	 */
	Map<String, Object> parseCompactXMLPreview(Element element) {
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("document", OSLC_DOCUMENT.extract(element));
		result.put("hintWidth", OSLC_HINT_WIDTH.extract(element));
		result.put("hintHeight", OSLC_HINT_HEIGHT.extract(element));
		result.put("initialHeight", OSLC_INITIAL_WIDTH.extract(element));
		return result;
	}

	/**
	 * Jazz data goes under compactRendering. Unlike the OSLC parser, icon is left out when absent,
	 * and each preview's URI, width and height come from attributes of its preview element.
	 */
	void parseCompactRendering(Document xmlDoc, Map<String, Object> json) {
		Map<String, Object> compactRendering = new HashMap<String, Object>();
		json.put("compactRendering", compactRendering);
		String title = TITLE.extract(xmlDoc);
		compactRendering.put("title", title);
		String abbreviation = ABBREVIATION.extract(xmlDoc);
		compactRendering.put("abbreviation", abbreviation);
		URI icon = ICON.extract(xmlDoc);
		if (icon != null)
			compactRendering.put("icon", icon.toString());
		
		Element e = PREVIEW_SMALL.extract(xmlDoc);
		if (e != null) {
			compactRendering.put("smallPreview", PREVIEW_URI.extract(e).toString());
			compactRendering.put("smallWidth", PREVIEW_WIDTH.extract(e));
			compactRendering.put("smallHeight", PREVIEW_HEIGHT.extract(e));
		}
		
		e = PREVIEW_LARGE.extract(xmlDoc);
		if (e != null) {
			compactRendering.put("largePreview", PREVIEW_URI.extract(e).toString());
			compactRendering.put("largeWidth", PREVIEW_WIDTH.extract(e));
			compactRendering.put("largeHeight", PREVIEW_HEIGHT.extract(e));
		}
	}

	/**
	 * Appending ";" makes indexOf succeed even without parameters:
	 * "application/x-oslc-compact+xml; charset=UTF-8" and "application/x-oslc-compact+xml" both
	 * yield the bare type. Case and surrounding spaces are kept, so handleResponse's equality
	 * tests are exact.
	 */
	static String getContentType(HttpResponse response) {
		Header ct = response.getFirstHeader("Content-Type");
		if (ct != null && ct.getValue() != null) {
			// Strip any parameters such as charset from the media type
			String cts = ct.getValue() + ";";
			return cts.substring(0, cts.indexOf(";"));
		} else
			return null;
	}
	
	/**
	 * Declares no methods of its own beyond those of ITeamRestService.
	 */
	public static interface ICompactRenderingService extends ITeamRestService {
		
	}
}
