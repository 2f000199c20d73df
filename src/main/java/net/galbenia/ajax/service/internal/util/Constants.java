/*
 * Shared string constants for the HTTP layer: header names, content-type values and their
 * parameter pieces, HTTP method tokens, XML namespace URIs, request paths, and keys for context
 * attributes. Most are literals, so the compiler inlines them into the classes that use them, and
 * changing one means recompiling those classes. The CT_SEP, CT_CHARSET, CT_EQ and CT_CHARSET_UTF8
 * pieces join a media type to its charset parameter. For example, CT_PLAIN + CT_SEP + CT_CHARSET +
 * CT_EQ + CT_CHARSET_UTF8 gives "text/plain; charset=utf-8", the same form
 * HttpUtil.getContentTypeHeader builds.
 */
package net.galbenia.ajax.service.internal.util;

/**
 * Has no instance state and no methods. The only values not fixed at compile time are the two
 * *_LEN fields, which are computed when the class is initialized.
 */
public class Constants {

	public final static String EMPTY_STRING = ""; //$NON-NLS-1$
	public final static String COOKIE_USER_NAME = "net-jazz-ajax-cookie-userName"; //$NON-NLS-1$
	public final static String REQUEST_HEADER_USER_ID = "X-com-ibm-team-userId"; //$NON-NLS-1$
	public final static String REQUEST_HEADER_PASSWORD = "X-com-ibm-team-password"; //$NON-NLS-1$
	public final static String RESPONSE_HEADER_AUTH_REQUIRED = "X-com-ibm-team-repository-web-auth-msg"; //$NON-NLS-1$
	public final static String AUTH_REQUIRED_KEY = "authrequired"; //$NON-NLS-1$
	public final static String CT_ATOM_XML = "application/atom+xml"; //$NON-NLS-1$
	/**
	 * Because of the type parameter, an exact string comparison against CT_ATOM_XML will not match
	 * this value.
	 */
	public final static String CT_ATOM_XML_ENTRY = "application/atom+xml;type=entry"; //$NON-NLS-1$
	public final static String CT_BMP = "image/bmp"; //$NON-NLS-1$
	public final static String CT_CSS = "text/css"; //$NON-NLS-1$
	public final static String CT_GIF = "image/gif"; //$NON-NLS-1$
	public final static String CT_HTML = "text/html"; //$NON-NLS-1$
	public final static String CT_JAVASCRIPT = "text/javascript"; //$NON-NLS-1$
	public final static String CT_JCR = "application/x-jazz-compact-rendering"; //$NON-NLS-1$
	public final static String CT_JPEG = "image/jpeg"; //$NON-NLS-1$
	/**
	 * HttpUtil.respondWithXMLDoc compares the Accept header against a literal with this same
	 * value. If this changes, that literal must change with it.
	 */
	public final static String CT_JSON = "text/json"; //$NON-NLS-1$
	public final static String CT_OCX = "application/x-oslc-compact+xml"; //$NON-NLS-1$
	public final static String CT_PLAIN = "text/plain"; //$NON-NLS-1$
	public final static String CT_PNG = "image/png"; //$NON-NLS-1$
	public final static String CT_RDF_XML = "application/rdf+xml"; //$NON-NLS-1$
	public final static String CT_XML = "application/xml"; //$NON-NLS-1$
	public final static String CT_ZIP = "application/x-zip-compressed"; //$NON-NLS-1$
	/**
	 * The separator includes a trailing space, so the joined header reads "type; charset=...", not
	 * "type;charset=...".
	 */
	public final static String CT_SEP = "; "; //$NON-NLS-1$
	public final static String CT_EQ = "="; //$NON-NLS-1$
	public final static String CT_CHARSET = "charset"; //$NON-NLS-1$
	/**
	 * This is lower case for use in header text. UTF8_ENCODING below is the upper-case form passed
	 * to Java encoding calls, and Java treats charset names case-insensitively.
	 */
	public final static String CT_CHARSET_UTF8 = "utf-8"; //$NON-NLS-1$

	public final static String HEADER_ACCEPT = "Accept"; //$NON-NLS-1$
	public final static String HEADER_AUTHORIZATION = "Authorization"; //$NON-NLS-1$
	public final static String HEADER_CONTENT_LENGTH = "Content-Length"; //$NON-NLS-1$
	public final static String HEADER_CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$
	public final static String HEADER_COOKIE = "Cookie"; //$NON-NLS-1$
	public final static String HEADER_ETAG = "ETag"; //$NON-NLS-1$
	public final static String HEADER_IF_MATCH = "If-Match"; //$NON-NLS-1$
	public final static String HEADER_IF_NONE_MATCH = "If-None-Match"; //$NON-NLS-1$
	public final static String HEADER_IS_STORAGE_AREA_RESTRICTED = "IsStorageAreaRestricted"; //$NON-NLS-1$
	public final static String HEADER_NAME = "Name"; //$NON-NLS-1$
	public final static String HEADER_SET_COOKIE = "Set-Cookie"; //$NON-NLS-1$
	public final static String HEADER_SLUG = "Slug"; //$NON-NLS-1$
	public final static String HEADER_WWW_AUTHENTICATE = "WWW-Authenticate"; //$NON-NLS-1$
	/**
	 * Despite the HEADER_ prefix, this and HEADER_REALM are tokens inside a WWW-Authenticate
	 * value, not header names.
	 */
	public final static String HEADER_WWW_AUTHENTICATE_OAUTH = "OAuth"; //$NON-NLS-1$
	public final static String HEADER_REALM = "realm"; //$NON-NLS-1$
	public final static String HEADER_CACHE_CONTROL = "Cache-Control"; //$NON-NLS-1$
	public final static String HEADER_REQUESTED_WITH = "X-Requested-With"; //$NON-NLS-1$
	public final static String HEADER_LAST_MODIFIED= "Last-Modified"; //$NON-NLS-1$
	
	/**
	 * HTTP method tokens are case-sensitive, so these must stay upper case.
	 */
	public final static String METHOD_GET = "GET"; //$NON-NLS-1$
	public final static String METHOD_PUT = "PUT"; //$NON-NLS-1$
	public final static String METHOD_POST = "POST"; //$NON-NLS-1$
	public final static String METHOD_DELETE = "DELETE"; //$NON-NLS-1$
	public final static String METHOD_HEAD = "HEAD"; //$NON-NLS-1$
	public final static String METHOD_OPTIONS = "OPTIONS"; //$NON-NLS-1$
	public final static String METHOD_TRACE = "TRACE"; //$NON-NLS-1$
	
	public final static String PATH_ROOT_SERVICES = "/rootservices"; //$NON-NLS-1$
	/**
	 * Namespace URIs match only as exact strings, so the trailing "/" or "#" on each entry is part
	 * of its identity.
	 */
	public final static String XMLNS_ATOM = "http://www.w3.org/2005/Atom"; //$NON-NLS-1$
	public final static String XMLNS_DC_ELEMENTS = "http://purl.org/dc/elements/1.1/"; //$NON-NLS-1$
	public final static String XMLNS_DC_TERMS = "http://purl.org/dc/terms/"; //$NON-NLS-1$
	public final static String XMLNS_INDEXING = "http://galbenia.net/xmlns/indexing/v0.6"; //$NON-NLS-1$
	public final static String XMLNS_JD = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/"; //$NON-NLS-1$
	public final static String XMLNS_JFS = "http://galbenia.net/xmlns/foundation/1.0/"; //$NON-NLS-1$
	public final static String XMLNS_JP = "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/"; //$NON-NLS-1$
	public final static String XMLNS_OSLC = "http://open-services.net/ns/core#"; //$NON-NLS-1$
	public final static String XMLNS_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$
	public final static String XMLNS_RDFS = "http://www.w3.org/2000/01/rdf-schema#"; //$NON-NLS-1$
	public final static String XMLNS_SPARQL_RESULTS = "http://www.w3.org/2005/sparql-results#"; //$NON-NLS-1$
	public final static String XMLNS_THEMING = "http://galbenia.net/xmlns/prod/jazz/theming/1.0/"; //$NON-NLS-1$
	public final static String XMLNS_USERDATA = "http://galbenia.net/xmlns/userdata/v0.6"; //$NON-NLS-1$
	public final static String XMLNS_XHTML = "http://www.w3.org/1999/xhtml"; //$NON-NLS-1$

	public final static String PATH_ROOT = "/"; //$NON-NLS-1$
	public final static String PATH_LOGIN = "/commands/login"; //$NON-NLS-1$
	public final static String PATH_LOGOUT = "/commands/logout"; //$NON-NLS-1$
	public final static String PATH_PROXY = "/proxy"; //$NON-NLS-1$
	/**
	 * Equals 6. For example, "/proxy/abc".substring(PATH_PROXY_LEN) gives "/abc". Because it calls
	 * length(), it is set at class initialization and is not inlined like the literals.
	 */
	public final static int PATH_PROXY_LEN = PATH_PROXY.length();
	public final static String PATH_USERDATA = "/userdata"; //$NON-NLS-1$
	/**
	 * Equals 9, the length of "/userdata". For example, "/userdata/x".substring(9) gives "/x".
	 */
	public final static int PATH_USERDATA_LEN = PATH_USERDATA.length();
	
	/**
	 * The CTX_ values serve only as lookup keys. Two keys with the same string would address the
	 * same entry.
	 */
	public final static String CTX_DISCOVERY = "net.galbenia.jfs.DiscoveryResource"; //$NON-NLS-1$
	public final static String CTX_OAUTH_PROVIDERS = "net.galbenia.jfs.OAuthProviders"; //$NON-NLS-1$
	public final static String CTX_WHITELIST = "net.galbenia.jfs.ServerWhitelist"; //$NON-NLS-1$
	public final static String CTX_CREDENTIALS = "net.galbenia.ajax.service.context.credentials"; //$NON-NLS-1$
	public final static String CTX_DO_LOGOUT = "net.galbenia.ajax.service.context.do-logout"; //$NON-NLS-1$
	public final static String CTX_PROXY_HANDLER = "net.galbenia.ajax.service.context.proxy-handler"; //$NON-NLS-1$
	public final static String CTX_PROXY_URL_OVERRIDE = "net.galbenia.ajax.service.ProxyUrlOverride"; //$NON-NLS-1$
	public final static String CTX_SERVLET_PATH = "net.galbenia.ajax.service.ServletPath"; //$NON-NLS-1$
	public final static String CTX_SERVLET_CONTEXT_PATH = "net.galbenia.ajax.service.ServletContextPath"; //$NON-NLS-1$
	public final static String CTX_SERVLET_REQUEST_URI = "net.galbenia.ajax.service.ServletRequestURI"; //$NON-NLS-1$
	public final static String CTX_THEME_OVERRIDE_CSS = "net.galbenia.ajax.theming._overrideCSS"; //$NON-NLS-1$
	public final static String CTX_THEME_OVERRIDE_JS = "net.galbenia.ajax.theming._overrideJS"; //$NON-NLS-1$
	
	
	/**
	 * HttpUtil.getHostForUri uses this as the default scheme when a URI has none. It is also the
	 * only scheme that gets port 80 there.
	 */
	public final static String PROTOCOL_HTTP = "http"; //$NON-NLS-1$
	public final static String PROTOCOL_HTTPS = "https"; //$NON-NLS-1$
	
	public final static String UTF8_ENCODING = "UTF-8";
	public final static String NEWLINE = "\n";
	public final static String UNDEFINED = "undefined";
}
