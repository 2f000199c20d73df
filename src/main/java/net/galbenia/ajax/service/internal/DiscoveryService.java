package net.galbenia.ajax.service.internal;

import com.ibm.team.http.client.IHttpClientService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import net.galbenia.ajax.service.internal.util.XmlUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A Discovery Service object that provides access to a discovery resource.
 */
public class DiscoveryService {

	/**
	 * Keyed by the HTTP context itself, so each context gets one instance and its cached document
	 * across requests.
	 */
	private static Log logger = LogFactory.getLog(DiscoveryService.class);
	// Map between an HTTP context and a DiscoveryService instance
	// An HTTP context holds a DiscoveryResource attribute, the value of which
	// is the remote reference to the discovery resource
	private static final Map<HttpContext, DiscoveryService> instanceMap = new HashMap<HttpContext, DiscoveryService>();

	private IHttpClientService httpClientService;
	private HttpContext httpContext;

	private Document discoveryDoc;
	private InputStream discoveryStream;

	/**
	 * Construct a new Discovery Service
	 * @param httpClientService
	 * @param httpContext
	 */
	private DiscoveryService(IHttpClientService httpClientService, HttpContext httpContext) {
		// Used only when no discovery stream was given; the remote URL is read from this context
		// on first load.
		this.httpClientService = httpClientService;
		this.httpContext = httpContext;

	}

	/**
	 * Construct a new Discovery Service using a discovery stream
	 * @param discoveryStream
	 */
	private DiscoveryService(InputStream discoveryStream) {
		// A stream instance never touches the HTTP client; the stream is parsed once, on the first
		// document request.
		this.discoveryStream = discoveryStream;

	}

	/**
	 * Get or construct a new discovery service instance for the specified HTTP context
	 * An HTTP context holds a DiscoveryResource attribute, the value of which
	 * is the remote reference to the discovery resource
	 * @param httpClientService
	 * @param httpContext
	 */
	public static synchronized DiscoveryService instance(IHttpClientService httpClientService, HttpContext httpContext) {
		if (httpClientService == null) {
			throw new IllegalArgumentException("service must not be null");
		}
		if (httpContext == null) {
			throw new IllegalArgumentException("context must not be null");
		}

		DiscoveryService instance = null;
		// When a context is already mapped, the mapped instance is returned and the client service
		// passed now is ignored; the first one given for that context is kept.
		if (instanceMap.containsKey(httpContext)) {
			// Use the mapped discovery service
			instance = instanceMap.get(httpContext);
		} else {
			// Construct a new one and map it
			instance = new DiscoveryService(httpClientService, httpContext);
			instanceMap.put(httpContext, instance);
		}

		return instance;
	}

	/**
	 * Construct a new discovery service instance from a discovery stream
	 * @param discoveryStream
	 */
	public static DiscoveryService instance(InputStream discoveryStream) {
		if (discoveryStream == null) {
			throw new IllegalArgumentException("discoveryFile must not be null");
		}
		// Stream-based instances are not added to the map, so each call gives a separate instance
		// with its own cache.
		return new DiscoveryService(discoveryStream);
	}

	/**
	 * Get the Discovery Document that holds resource metadata
	 * @throws URISyntaxException
	 * @throws IOException
	 * @throws HttpException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public Document getDiscoveryDocument() throws URISyntaxException, IOException, HttpException, ParserConfigurationException, SAXException {
		// Loaded lazily and kept. A null result, as when the context has no discovery URL, is not
		// stored, so a later call tries again. A stream, when present, takes precedence over the
		// remote fetch.
		if (discoveryDoc == null) {
			if (discoveryStream != null) {
				discoveryDoc = getDiscoveryDocument(discoveryStream);
			} else {
				discoveryDoc = getDiscoveryDocument(httpClientService, httpContext);
			}
		}

		return discoveryDoc;
	}

	/**
	 * Return a subset of the discovery XML document. Based upon the tag requested.
	 * @param tagName
	 * @throws URISyntaxException
	 * @throws IOException
	 * @throws HttpException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public Document getDiscoveryNodes(String tagName) throws URISyntaxException, IOException, HttpException, ParserConfigurationException, SAXException {
		Document doc = this.getDiscoveryDocument();
		// A null document gives null rather than an empty subset; the handler turns that into a
		// 404.
		return (doc == null) ? null : documentFromNodeList(doc.getDocumentElement(), doc.getElementsByTagName(tagName));
	}

	/**
	 * Return a subset of the discovery XML document. Based upon the tag and
	 * namespace requested.
	 * @param namespace
	 * @param tagName
	 * @throws URISyntaxException
	 * @throws IOException
	 * @throws HttpException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public Document getDiscoveryNodes(String namespace, String tagName) throws URISyntaxException, IOException, HttpException, ParserConfigurationException, SAXException {
		Document doc = this.getDiscoveryDocument();
		return (doc == null) ? null : documentFromNodeList(doc.getDocumentElement(),doc.getElementsByTagNameNS(namespace, tagName));
	}


	/**
	 * Loads the Discovery Resource from a stream
	 * @throws URISyntaxException
	 * @throws IOException
	 * @throws HttpException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	private Document getDiscoveryDocument(InputStream discoveryStream) throws URISyntaxException, IOException, HttpException, ParserConfigurationException, SAXException {
		return XmlUtil.parse(discoveryStream);
	}

	/**
	 * Loads the Discovery Resource from a remote server
	 * @throws URISyntaxException
	 * @throws IOException
	 * @throws HttpException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	private Document getDiscoveryDocument(IHttpClientService httpClientService, HttpContext httpContext) throws URISyntaxException, IOException, HttpException, ParserConfigurationException, SAXException {
		Document doc = null;

		// Get the URL of the discovery resource from the HTTP context
		String targetUrl = (String) httpContext.getAttribute("net.galbenia.jfs.DiscoveryResource");
		// A missing attribute is logged and yields null instead of an exception.
		if (targetUrl != null) {
			try {
				// Construct the discovery resource request
				URI discoveryUri = new URI(targetUrl);
				HttpHost discoveryHost = new HttpHost(discoveryUri.getHost(), discoveryUri.getPort(), discoveryUri.getScheme());
				HttpRequest discoveryRequest = new BasicHttpRequest("GET", discoveryUri.toString());
				HttpResponse discoveryResponse = httpClientService.send(discoveryHost, discoveryRequest);
				doc = XmlUtil.parse(discoveryResponse.getEntity().getContent());

			} catch (URISyntaxException e) {
				logger.error("Invalid URI provided for the discovery resource");
				throw e;
			} catch (IOException e) {
				logger.error("IOException encountered while fetching discovery resource: " + e.getMessage());
				throw e;
			} catch (HttpException e) {
				logger.error("HttpException encountered while fetching discovery resource: " + e.getMessage());
				throw e;
			} catch (ParserConfigurationException e) {
				logger.error("ParserConfigurationException encountered while parsing the discovery resource: " + e.getMessage());
				throw e;
			} catch (SAXException e) {
				logger.error("SAXException encountered while parsing the discovery resource: " + e.getMessage());
				throw e;
			}
		} else {
			logger.error("No discovery resource was specifed in the HTTP context");
		}

		return doc;
	}

	/**
	 * Builds a new document whose root is a shallow copy of the original root (attributes kept,
	 * children dropped) holding deep copies of the matched nodes. With no matches the result is
	 * the bare root. A match nested inside another match is copied twice: once alone and once
	 * inside its ancestor.
	 */
	private Document documentFromNodeList(Node rootNode, NodeList list) throws ParserConfigurationException {
		Document responseDoc = XmlUtil.getNewXMLDoc();
		Node newRoot = responseDoc.importNode(rootNode, false);

		for (int i = 0; i < list.getLength(); i++) {
			Node importedNode = responseDoc.importNode(list.item(i), true);
			newRoot.appendChild(importedNode);
		}

		responseDoc.appendChild(newRoot);
		return responseDoc;
	}
}
