package net.galbenia.ajax.service.internal.util;

import com.ibm.team.http.client.IHttpClientService;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.service.internal.AjaxServices;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fetch info from the root services document.  The url is either directly given
 * or built like this:  http[s]://<server>[:<port>]/<context>/rootservices
 */
public class RootServicesUtil {

	/* Constants used for parsing the XML document */
	private static final String INFOCENTER_ROOT = "infocenterRoot";
	private static final String COLON_SLASH_SLASH = "://";
	private static final String BASE_SERVICES = "baseServices";
	private static final String QUERY = "query";
	private static final String RESOURCE = "resource";
	private static final String STORAGE = "storage";
	private static final String OAUTH_ACCESS_TOKEN_URL = "oauthAccessTokenUrl";
	private static final String OAUTH_DOMAIN = "oauthDomain";
	private static final String OAUTH_REALM_NAME = "oauthRealmName";
	private static final String OAUTH_REQUEST_TOKEN_URL = "oauthRequestTokenUrl";
	private static final String OAUTH_USER_AUTHORIZATION_URL = "oauthUserAuthorizationUrl";
	private static final String JFS = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/";
	private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

	/** The outcome of fetching the document. */
	public interface IStatus {
		boolean isOK();
		Throwable getException();
	}
	
	
	private static Log logger = LogFactory.getLog(RootServicesUtil.class);
	private static Map<String, RootServicesUtil> instances = 
		new HashMap<String, RootServicesUtil>();
	private static final Object instancesLock = new Object();

	private IHttpClientService httpClientService = null;
	private String rootServicesUriStr = null;
	private Document rootServicesDoc = null;
	private HttpHost logicalHost = null;
	private Throwable failure = null;
	
	/**
	 * Constructor
	 * 
	 * @param httpClientService The service used to make the request to the root services
	 * @param rootServicesUriStr Root services URI string
	 */
	private RootServicesUtil(IHttpClientService httpClientService, String rootServicesUriStr) {
		this.httpClientService = httpClientService;
		this.rootServicesUriStr = rootServicesUriStr;
	}
	
	/**
	 * Returns the instance of RootServicesUtil for the server the request was
	 * made to. If none exists, one will be created.  
	 *  
	 * @param httpClientService The service used to make the request to the root services
	 * @param httpRequest The HttpRequest whose URI gives the server
	 * @param httpContext The HttpContext associated with the request 
	 * @return The RootServicesUtil instance, or null if the request URI is invalid
	 */
	public static RootServicesUtil instance(IHttpClientService httpClientService,
			HttpRequest httpRequest, HttpContext httpContext) {
		HttpServletRequest servletRequest = 
			(HttpServletRequest) httpContext.getAttribute("javax.servlet.servlet-request");
		RootServicesUtil value = null;
		try {
			URI reqUri = new URI(httpRequest.getRequestLine().getUri());
			String root = reqUri.getScheme() + COLON_SLASH_SLASH + 
				reqUri.getAuthority() + servletRequest.getContextPath();
			synchronized (instancesLock) {
				if (!instances.containsKey(root)) {
					value = new RootServicesUtil(httpClientService, root + "/rootservices");
					instances.put(root, value);
				} else {
					value = instances.get(root);
				}
			}
		} catch (URISyntaxException e) {
			logger.error("URISyntaxException while fetching URI from request");
		}
		return value;
	}
	
	/**
	 * Returns the instance of RootServicesUtil for the given root services url. If 
	 * none exists, one will be created.  
	 *  
	 * @param httpClientService The service used to make the request to the root services
	 * @param rootServicesUrl The url of the root services
	 * @return The RootServicesUtil instance, or null if the url has no "/rootservices" part
	 */
	public static RootServicesUtil instance(IHttpClientService httpClientService,
			String rootServicesUrl) {
		if (rootServicesUrl == null) {
			throw new IllegalArgumentException("rootServicesUrl must not be null");
		}
		int rootServicesIndex = rootServicesUrl.lastIndexOf("/rootservices");
		RootServicesUtil value = null;
		if (rootServicesIndex != -1) {
			String root = rootServicesUrl.substring(0, rootServicesIndex);
			synchronized (instancesLock) {
				if (!instances.containsKey(root)) {
					value = new RootServicesUtil(httpClientService, rootServicesUrl);
					instances.put(root, value);
				} else {
					value = instances.get(root);
				}
			}		
		}
		return value;
	}
	
	/**
	 * Returns the instance for the given root services url, fetched with the bound client service.
	 */
	public static RootServicesUtil instance(String rootServicesUrl) {
		return instance(rootServicesUrl, null);
	}

	/**
	 * Returns the instance for the given root services url, asked for as the logical host (sent
	 * as the Host of the request) when one is given.
	 */
	public static RootServicesUtil instance(String rootServicesUrl, HttpHost logicalHost) {
		String key = rootServicesUrl + " " + logicalHost;
		synchronized (instancesLock) {
			RootServicesUtil value = instances.get(key);
			if (value == null) {
				value = new RootServicesUtil(AjaxServices.getHttpClientService(), rootServicesUrl);
				value.logicalHost = logicalHost;
				instances.put(key, value);
			}
			return value;
		}
	}

	public String getUrl() {
		return rootServicesUriStr;
	}

	/**
	 * Returns the rdf:resource of the first element of that name, or null if there is none.
	 */
	public String getService(String namespaceUri, String localName) {
		initRootServicesDoc();
		if (rootServicesDoc != null) {
			NodeList list = rootServicesDoc.getElementsByTagNameNS(namespaceUri, localName);
			if (list.getLength() > 0) {
				return ((Element) list.item(0)).getAttributeNS(RDF, RESOURCE);
			}
		}
		return null;
	}

	public String getViewletServiceRoot() {
		return getService(JFS, "viewletServiceRoot");
	}

	public String getViewletWebUIRoot() {
		return getService(JFS, "viewletWebUIRoot");
	}

	public String getAboutServicesUrl() {
		return getService(JFS, "aboutServices");
	}

	/**
	 * Returns every OAuth domain, or null if the document cannot be had.
	 */
	public List<String> getOauthDomains() {
		initRootServicesDoc();
		if (rootServicesDoc == null) {
			return null;
		}
		List<String> domains = new ArrayList<String>();
		NodeList domainList = rootServicesDoc.getElementsByTagNameNS(JFS, OAUTH_DOMAIN);
		for (int i = 0; i < domainList.getLength(); i++) {
			domains.add(domainList.item(i).getTextContent().trim());
		}
		return domains;
	}

	/**
	 * Returns the infocenter root.
	 * 
	 * @return The infocenter root, or null if one cannot be found.
	 */
	public String getInfoCenterRoot() {
		initRootServicesDoc();
		String infoCenterRoot = null;
		if (rootServicesDoc != null) {
			NodeList infoCenterList = 
				rootServicesDoc.getElementsByTagNameNS("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/", INFOCENTER_ROOT);
			if (infoCenterList.getLength() > 0) {
				infoCenterRoot = ((Element)infoCenterList.item(0))
					.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", RESOURCE);
			}
		}
		return infoCenterRoot;
	}

	/**
	 * Returns the storage service.
	 * 
	 * @return The storage service, or null if one cannot be found.
	 */
	public String getStorageService() {
		initRootServicesDoc();
		String storageService = null;
		if (rootServicesDoc != null) {
			NodeList storageList = 
				rootServicesDoc.getElementsByTagNameNS("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", STORAGE);
			if (storageList.getLength() > 0) {
				storageService = ((Element)storageList.item(0))
					.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", RESOURCE);
			} else {
				// Check for base services document
				NodeList baseServicesList = 
					rootServicesDoc.getElementsByTagNameNS("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", BASE_SERVICES);
				if (baseServicesList.getLength() > 0) {
					// Fetch the storage service from the base services document
					String baseServicesUri = ((Element)baseServicesList.item(0))
						.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", RESOURCE);
					RootServicesUtil baseServices = RootServicesUtil.instance(httpClientService, baseServicesUri);
					storageService = baseServices == null ? null : baseServices.getStorageService();
				}
			}
		}
		return storageService;
	}
	
	/**
	 * Returns the query service.
	 * 
	 * @return The query service, or null if one cannot be found.
	 */
	public String getQueryService() {
		initRootServicesDoc();
		String queryService = null;
		if (rootServicesDoc != null) {
			NodeList queryList = 
				rootServicesDoc.getElementsByTagNameNS("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", QUERY);
			if (queryList.getLength() > 0) {
				queryService = ((Element)queryList.item(0))
					.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", RESOURCE);
			} else {
				// Check for base services document
				NodeList baseServicesList = 
					rootServicesDoc.getElementsByTagNameNS("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", BASE_SERVICES);
				if (baseServicesList.getLength() > 0) {
					// Fetch the query service from the base services document
					String baseServicesUri = ((Element)baseServicesList.item(0))
						.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", RESOURCE);
					RootServicesUtil baseServices = RootServicesUtil.instance(httpClientService, baseServicesUri);
					queryService = baseServices == null ? null : baseServices.getQueryService();
				}
			}
		}
		return queryService;	
	}
	
	public String getOauthRequestTokenUrl() {
		initRootServicesDoc();
		String requestTokenUrl = null;
		if (rootServicesDoc != null) {
			NodeList requestTokenList = 
				rootServicesDoc.getElementsByTagNameNS("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", OAUTH_REQUEST_TOKEN_URL);
			if (requestTokenList.getLength() > 0) {
				requestTokenUrl = ((Element)requestTokenList.item(0))
					.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", RESOURCE);
			}
		}
		return requestTokenUrl;	
	}
	
	public String getOauthUserAuthorizationUrl() {
		initRootServicesDoc();
		String userAuthorizationUrl = null;
		if (rootServicesDoc != null) {
			NodeList userAuthorizationList = 
				rootServicesDoc.getElementsByTagNameNS("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", OAUTH_USER_AUTHORIZATION_URL);
			if (userAuthorizationList.getLength() > 0) {
				userAuthorizationUrl = ((Element)userAuthorizationList.item(0))
					.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", RESOURCE);
			}
		}
		return userAuthorizationUrl;	
	}
	
	public String getOauthAccessTokenUrl() {
		initRootServicesDoc();
		String accessTokenUrl = null;
		if (rootServicesDoc != null) {
			NodeList accessTokenList = 
				rootServicesDoc.getElementsByTagNameNS("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", OAUTH_ACCESS_TOKEN_URL);
			if (accessTokenList.getLength() > 0) {
				accessTokenUrl = ((Element)accessTokenList.item(0))
					.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", RESOURCE);
			}
		}
		return accessTokenUrl;	
	}
	
	public String getOauthRealmName() {
		initRootServicesDoc();
		String realmName = null;
		if (rootServicesDoc != null) {
			NodeList realmList = 
				rootServicesDoc.getElementsByTagNameNS("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", OAUTH_REALM_NAME);
			if (realmList.getLength() > 0) {
				realmName = realmList.item(0).getFirstChild().getNodeValue();
			}
		}
		return realmName;	
	}
	
	public String getOauthDomain() {
		initRootServicesDoc();
		String domain = null;
		if (rootServicesDoc != null) {
			NodeList domainList = 
				rootServicesDoc.getElementsByTagNameNS("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", OAUTH_DOMAIN);
			if (domainList.getLength() > 0) {
				domain = domainList.item(0).getFirstChild().getNodeValue();
			}
		}
		return domain;	
	}
	
	/**
	 * Creates the root services document, if it doesn't already exist.
	 */
	public IStatus initRootServicesDoc() {
		synchronized (this) {
			if (rootServicesDoc == null) {
				rootServicesDoc = createRootServicesDoc();
			}
			final Throwable exception = rootServicesDoc == null ? failure : null;
			return new IStatus() {
				public boolean isOK() { return exception == null; }
				public Throwable getException() { return exception; }
			};
		}
	}
	
	/**
	 * Fetches and parses the root services document.
	 * 
	 * @return The Document for the root services document, or null on failure.
	 */
	private Document createRootServicesDoc() {
		Document xmlDoc = null;
		try {
			URI rootServicesUri = new URI(rootServicesUriStr);
			// Send a request to fetch the root services document
			HttpHost host = new HttpHost(rootServicesUri.getHost(),
					rootServicesUri.getPort(), rootServicesUri.getScheme());
			HttpRequest rootServicesRequest = 
				new BasicHttpRequest("GET", rootServicesUri.toString());
			if (logicalHost != null) {
				rootServicesRequest.setHeader("Host", logicalHost.toHostString());
			}
			HttpResponse rootServicesResponse = 
				httpClientService.send(host, rootServicesRequest);
			int statusCode = rootServicesResponse.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				// Parse the document
				xmlDoc = XmlUtil.parse(rootServicesResponse.getEntity().getContent());		
			} else {
				logger.error(statusCode + " response when fetching root services document");
				failure = new IOException(statusCode + " response when fetching root services document");
				httpClientService.finalizeResponse(rootServicesResponse);
			}
		} catch (Exception e) {
			logger.error("Error while fetching and parsing the root services document");
			failure = e;
		}
		return xmlDoc;
	}	
}
