/*
 * String constants for theming: message bundle keys, XML and RDF names, fragments of a Dublin Core
 * SPARQL query, request path keywords and file extensions. InvocationContext uses SLASH,
 * PATH_THEMING, PATH_THEMING_SEGMENT, THEME_FILE, NS_THEMING, PATH_ACTIVE and the REQ_ keywords to
 * build URIs and to classify request paths. Keys shared by several operations sit alongside keys
 * tied to a single one.
 */
package net.galbenia.ajax.service.internal.http.theming;

public class ThemingConstants { 
	// NLS message keys
	public static final String NLS_BAD_REQUEST = "HttpStatus.badRequest";
	/**
	 * These HttpStatus keys name generic status messages, separate from the handler-specific keys
	 * below.
	 */
	public static final String NLS_INTERNAL_SERVER_ERROR = "HttpStatus.internalServerError";
	public static final String NLS_NOT_FOUND = "HttpStatus.notFound";
	public static final String NLS_OK = "HttpStatus.ok";
	
	
	/**
	 * Handler keys follow the pattern ThemingHandler.<operation>.<detail>, with common for keys
	 * shared across operations.
	 */
	public static final String NLS_ERROR_FETCHING_ACTIVE = "ThemingHandler.common.errorFetchingActive";
	public static final String NLS_PARSING_ERROR = "ThemingHandler.getList.parsingError";
	public static final String NLS_QUERY_URI_ERROR = "ThemingHandler.getList.queryUriError";
	public static final String NLS_STORAGE_URI_ERROR = "ThemingHandler.getThemeFile.storageUriError";
	public static final String NLS_ERROR_FETCHING_JS = "ThemingHandler.getAllThemeJS.errorFetchingJS";
	public static final String NLS_JS_URI_PROBLEM = "ThemingHandler.getAllThemeJS.jsUriProblem";
	public static final String NLS_ERROR_FETCHING_CSS = "ThemingHandler.getAllThemeCSS.errorFetchingCSS";
	public static final String NLS_CSS_URI_PROBLEM = "ThemingHandler.getAllThemeCSS.cssUriProblem";
	public static final String NLS_ERROR_IMPORTING_ZIP = "ThemingHandler.createTheme.errorImportingZip";
	public static final String NLS_ERROR_SETTING_ACTIVE = "ThemingHandler.setActiveTheme.errorSettingActive";
	public static final String NLS_ERROR_DEACTIVATING = "ThemingHandler.disableActiveTheme.errorDeactivating";
	public static final String NLS_PROBLEM_DELETING_NAMESPACE = "ThemingHandler.deleteTheme.problemDeletingNamespace";
	public static final String NLS_PROBLEM_DELETING_ZIP = "ThemingHandler.deleteTheme.problemDeletingZip";
	public static final String NLS_ERROR_DELETING_THEME = "ThemingHandler.deleteTheme.errorDeletingTheme";
	public static final String NLS_ERROR_CREATING_NAMESPACE = "ThemingHandler.createNamespace.errorCreatingNamespace";
	public static final String NLS_ERROR_UNIMPLEMENTED_METHOD = "ThemingHandler.common.unimplementedMethod";
	public static final String NLS_UNABLE_TO_INIT = "ThemingHandler.handle.unableToInitialize";				   
	public static final String NLS_ERROR_FETCHING_COLLECTION = "ThemingHandler.getList.errorFetchingCollection";
	public static final String NLS_THEME_FILE_ERROR = "ThemingHandler.getThemeFile.themeFileError";
	public static final String NLS_LABEL_CONFLICT = "ThemingHandler.createTheme.labelConflict";
	public static final String NLS_ERROR_PARSING_UPLOAD = "ThemingHandler.createTheme.errorParsingUpload";
	public static final String NLS_ERROR_EXTRACTING_ZIP_STREAM = "ThemingHandler.createTheme.errorExtractingZipStream";
	public static final String NLS_ERRORS_STORING_ENTRIES = "ThemingHandler.importThemingZip.errorsStoringEntries";
	public static final String NLS_UNABLE_TO_CREATE_ENTRY = "ThemingHandler.storeZipEntry.unableToCreateEntry";
	public static final String NLS_PROBLEM_INIT_NAMESPACE = "ThemingHandler.initMetadata.problemInitNamespace";
	/**
	 * The only handler key without an operation segment in its middle.
	 */
	public static final String NLS_ERROR_NO_LOGIN_USERID = "ThemingHandler.noLoginUserID"; 
	
	
	
	
    /**
     * General-purpose strings used when building queries, headers and documents.
     */
    public static final String URI = "uri"; 
    public static final String UTF_8 = "UTF-8"; 
    /**
     * Header names spelled exactly as sent, so any change breaks clients expecting these names.
     */
    public static final String X_OAUTH_AUTHORIZATION_URL = "X-jazz-web-oauth-url"; 
    public static final String THEMING_OAUTH_HEADER = "X-jazz-web-theming-oauth-url"; 
    public static final String QUERY_EQUALS = "?query="; 
    /**
     * Namespace segment appended to the storage service URL, for example in the active theme URI
     * S/net.galbenia.ajax.theme/active.
     */
    public static final String NS_THEMING = "net.galbenia.ajax.theme"; 
    public static final String THEMING_LABEL = "Theming: "; 
    public static final String THEMING_ZIPS = "Theming Zips"; 
    public static final String NAME = "name"; 
    public static final String RDFS = "rdfs"; 
    public static final String TITLE = "title"; 
    public static final String BINDING = "binding"; 
    public static final String LINE_FEED = "\n"; 
    /**
     * Attribute and element names written with their prefixes, as they appear in RDF/XML.
     */
    public static final String XMLNS_COLON_RDF = "xmlns:rdf"; 
    public static final String XMLNS_COLON_RDFS = "xmlns:rdfs"; 
    public static final String XMLNS_COLON_DC = "xmlns:dc"; 
    public static final String XMLNS_COLON_JT = "xmlns:jt"; 
    public static final String XMLNS = "xmlns"; 
    public static final String RDF = "rdf"; 
    public static final String RDF_COLON_ABOUT = "rdf:about"; 
    public static final String RDF_COLON_RESOURCE = "rdf:resource"; 
    public static final String RDFS_COLON_LABEL = "rdfs:label"; 
    public static final String DC_COLON_TITLE = "dc:title"; 
    public static final String DOUBLE_SPACE = "  "; 
    public static final String SPACE = " "; 
    public static final String DOUBLE_QUOTE = "\""; 
    public static final String STAR = "*"; 
    /**
     * Fragments of a SPARQL SELECT query over Dublin Core terms: the prefix declaration,
     * projection of ?uri, the WHERE braces, the isPartOf and format patterns, and angle brackets
     * for wrapping a URI.
     */
    public static final String NS_QUERY_PREFIX = "PREFIX dc: <http://purl.org/dc/terms/>"; 
    public static final String NS_QUERY_SELECT = "SELECT ?uri"; 
    public static final String NS_QUERY_WHERE_OPEN = "WHERE {"; 
    public static final String NS_QUERY_ISPARTOF = "?uri dc:isPartOf"; 
    public static final String NS_QUERY_FORMAT = "?uri dc:format"; 
    public static final String NS_QUERY_URI_OPEN = "<"; 
    public static final String NS_QUERY_URI_CLOSE = ">"; 
    public static final String NS_QUERY_WHERE_CLOSE = "}"; 
    public static final String ENTRY = "entry"; 
    public static final String RESULT = "result"; 
    /**
     * Qualified element names for theme namespace, zip and current-theme links under the jt
     * prefix.
     */
    public static final String JT_COLON_THEMENS = "jt:themeNS"; 
    public static final String JT_COLON_THEMEZIP = "jt:themeZip"; 
    public static final String JT_COLON_CURRENTTHEME = "jt:currentTheme"; 
    /**
     * Also passed to String.split as a regex. A slash is not a regex metacharacter, so it splits
     * literally.
     */
    public static final String SLASH = "/"; 
    /**
     * Request keywords compared with the second path segment. REQ_ACTIVE and PATH_ACTIVE share the
     * text active, but one is matched in the request path and the other is appended to the storage
     * URI.
     */
    public static final String REQ_SAVE = "save"; 
    public static final String REQ_DISABLE = "disable"; 
    public static final String REQ_RESOURCE = "resource"; 
    public static final String PATH_ACTIVE = "active"; 
    public static final String REQ_ALL_THEME_CSS = "allThemeCSS"; 
    public static final String REQ_ALL_THEME_JS = "allThemeJS"; 
    public static final String REQ_LIST = "list"; 
    public static final String REQ_ACTIVE = "active"; 
    public static final String COLON_SLASH_SLASH = "://"; 
    public static final String UNKNOWN_REQUEST_PATH = "Unknown request path: "; 
    public static final String THEME_CURRENT = "_current"; 
    public static final String THEME_FILE = "themeFile"; 
    public static final String FRONTSIDE_URL = "frontsideURL"; 
    public static final String STORAGE_AREA = "StorageArea"; 
    public static final String DOT = "."; 
    /**
     * Extensions, each including its leading dot, so they can be compared directly with name
     * endings.
     */
    public static final String DOT_PNG = ".png"; 
    public static final String DOT_GIF = ".gif"; 
    public static final String DOT_JPG = ".jpg"; 
    public static final String DOT_JPEG = ".jpeg"; 
    public static final String DOT_BMP = ".bmp"; 
    public static final String DOT_CSS = ".css"; 
    public static final String DOT_ZIP = ".zip"; 
    public static final String DOT_JS = ".js"; 
    public static final String DOT_HTM = ".htm"; 
    public static final String DOT_HTML = ".html"; 
    public static final String TEXTAREA_OPEN = "<textarea>"; 
    public static final String TEXTAREA_CLOSE = "</textarea>"; 
    /**
     * Separator character between path parts.
     */
    public static final String PATH_SEPARATOR = "!"; 
    /**
     * PATH_THEMING carries a leading slash for building URLs such as the theme file root.
     * PATH_THEMING_SEGMENT has none and is searched for in request paths, so path info starts with
     * _theming.
     */
    public static final String PATH_THEMING = "/_theming"; 
    public static final String PATH_THEMING_SEGMENT = "_theming"; 
	
    
}
