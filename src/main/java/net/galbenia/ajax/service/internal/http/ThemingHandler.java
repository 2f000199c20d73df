/*
 * Serves theming requests for a web UI. Each request is dispatched by kind: read the active theme
 * name, list themes, fetch one theme file, concatenate all theme CSS or JavaScript, upload a theme
 * as a zip, set the active theme, or delete a theme. Themes live in a remote storage service as
 * RDF documents, whose jfs:ThemeFile elements map file names to content types and storage URIs;
 * lookups by name go through a SPARQL query service. Storage calls go through sendLocalRequest,
 * which signs them with OAuth and turns 503 and 403 replies into exceptions that handle maps to
 * 204 responses. The parsed active theme and its ETag and Last-Modified values are cached in
 * static fields guarded by currentThemeLock; in a cluster, the cached ETag is compared with a
 * shared distributed value to decide whether the cache can still be used.
 */
package net.galbenia.ajax.service.internal.http;

import com.ibm.sistdase.json.JSONSerializer;
import com.ibm.team.http.client.IHttpClientService;
import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedDataService;
import com.ibm.team.jfs.app.distributed.IDistributedValue;
import com.ibm.team.jfs.app.distributed.LongValueSerializer;
import com.ibm.team.jfs.app.distributed.StringValueSerializer;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.galbenia.ajax.internal.util.Util;
import net.galbenia.ajax.service.auth.AuthenticatingClientService;
import net.galbenia.ajax.service.auth.RemoteUser;
import net.galbenia.ajax.service.auth.RemoteUserException;
import net.galbenia.ajax.service.internal.AjaxServices;
import net.galbenia.ajax.service.internal.OAuthRequiredException;
import net.galbenia.ajax.service.internal.http.theming.BadZipFileException;
import net.galbenia.ajax.service.internal.http.theming.Guards;
import net.galbenia.ajax.service.internal.http.theming.InvocationContext;
import net.galbenia.ajax.service.internal.http.theming.LoginRequiredException;
import net.galbenia.ajax.service.internal.http.theming.MissingOAuthImplicitKeyServiceException;
import net.galbenia.ajax.service.internal.http.theming.NotAuthorizedException;
import net.galbenia.ajax.service.internal.http.theming.ServiceUnavailableException;
import net.galbenia.ajax.service.internal.http.theming.ThemingResource;
import net.galbenia.ajax.service.internal.http.theming.ThemingUtil;
import net.galbenia.ajax.service.internal.nls.Messages;
import net.galbenia.ajax.service.internal.util.HttpUtil;
import net.galbenia.ajax.service.internal.util.XmlUtil;
import net.oauth.OAuthException;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ThemingHandler extends AbstractRequestHandler {
    
    /**
     * Authority name passed to the implicit key service for both the key-and-secret lookup and the
     * access-token lookup in sendLocalRequest.
     */
    private static final String ADMIN = "ADMIN"; // OAuth authority in use
    
	static private Log logger = LogFactory.getLog(ThemingHandler.class);

    /**
     * Set to false by init only after initMetadata returns normally. If initialization throws, the
     * next request that is not in override mode tries again. The field is not locked, so two first
     * requests can both enter initMetadata, which serializes them on namespaceLock.
     */
    static private Boolean isFirstPass = true;
    /**
     * Set to true only at the end of createRootNamespace, after it has posted the storage area.
     * When the area already exists, that method returns early and this stays false.
     */
    static private Boolean namespaceInit = false; // Initialize the namespace on first pass

    /**
     * Parsed RDF of the active theme, or null when the active name is "default" or the active
     * resource was just created. It is read and written under currentThemeLock. Readers that walk
     * its DOM lock on the document itself.
     */
    static private Document currentTheme = null;
    
    /**
     * Cluster-shared ETag of the "active" resource. It is created lazily in isCachedThemeValid,
     * and only when running in a cluster with a local ETag already cached. On a single node it
     * stays null, so every compareAndSet on it is skipped.
     */
    private static volatile IDistributedValue<String, DistributedOperationException> activeResourceEtag = null;
    /**
     * ETag of the "active" resource as last read by this node. Non-null means currentTheme
     * reflects that read. It is cleared by clearCurrentThemeCache and sent as If-Match by
     * setActiveTheme.
     */
    private static String activeResourceEtagCache = null;
    /**
     * Cluster-shared Last-Modified of the "active" resource. It is created alongside
     * activeResourceEtag, and getLastModified reports -1 while it is null.
     */
    private static volatile IDistributedValue<Long, DistributedOperationException> activeResourceLastModified = null;
    /**
     * Last-Modified parsed from the most recent read of the "active" resource. setActiveTheme uses
     * it as the expected old value when updating the shared holder.
     */
    private static Long activeResourceLastModifiedCache = null;
    
    private static final Object currentThemeLock = new Object();

    private static final Object namespaceLock = new Object();
        
    /**
     * Single shared flag holder read by other code through getCurrentThemingResource. It is
     * rewritten on every theme reload by updateThemingResource, and once by initOverrideResource.
     */
    private static ThemingResource currentThemeResource = new ThemingResource();
    
    /**
     * Text of the rdfs:label placed on the storage area that createRootNamespace creates.
     */
    private static final String THEME_STORAGE = "Storage of Themes (Files and Theme metadata)";
    private static final String DOT_RDF = ".rdf";
    private static final String CT_RDF = "application/rdf+xml";
    
    /**
     * Namespace bound to the dc prefix in the theme-list query.
     */
    private static final String XMLNS_DC ="http://purl.org/dc/terms/";

	public static ThemingResource getCurrentThemingResource() {
	    // Returns the shared instance itself, so callers see later flag changes made by
	    // updateThemingResource.
	    return currentThemeResource;
	}

	/**
	 * Per-handler flags recorded through is and put. Each storage or configuration error kind is
	 * logged once, however often it recurs.
	 */
	private ThemeHandlerState themeHandlerState = null;
	
	/**
	 * Static, so the first call to initOverrideResource on any handler instance decides whether
	 * the override flags are applied.
	 */
	private static boolean isOverrideResourceInitialized = false;
    
    public ThemingHandler(IHttpClientService httpClientService) {
        super(httpClientService);
        themeHandlerState = new ThemeHandlerState();
    }

    /**
     * Classifies the request, runs the one-time setup when needed, then dispatches to exactly one
     * operation. Checked exceptions from the operations are turned into status codes here:
     * OAuth-required gives 401 plus a header, storage 503 or 403 and a missing key service give
     * 204, login-required proxies whoami, and not-authorized gives 401. Anything else is logged
     * and rethrown as HttpException naming the request line.
     */
    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context)
            throws HttpException, IOException {
        
    	InvocationContext invocationContext = new InvocationContext(request, response, context);
    	
        // A request the context rejects gets a 404 with a localized message, before any storage
        // call is made.
        if (!invocationContext.isOkToProcessRequest()) {
            sendUnableToInitResponse(invocationContext);
            return;
        }
        
    	// Runs before the try block, so the override flags are set even when init or the operation
    	// later fails.
    	initOverrideResource(invocationContext);
        
        try {
            // With a CSS or JS override configured, the one-time storage setup (storage area and
            // "active" resource) is not run from here.
            if (!invocationContext.isOverrideCSS() && !invocationContext.isOverrideJS()) {
                init(invocationContext);
            }
            
            // The predicates are tested in this order and the first true one wins, so a request
            // matching several kinds is served by the earliest branch.
            if (invocationContext.isGetActiveTheme()) {
                handleActiveThemeRequest(invocationContext);
            } else if (invocationContext.isGetThemeList()) {
                getList(invocationContext);
            } else if (invocationContext.isGetThemeFile()) {
                getThemeFile(invocationContext);
            } else if (invocationContext.isGetAllThemeCSS()) {
                getAllThemeCSS(invocationContext);
            } else if (invocationContext.isGetAllThemeJS()) {
                getAllThemeJS(invocationContext);
            } else if (invocationContext.isCreateTheme()) {
                createTheme(invocationContext);
            } else if (invocationContext.isSetActiveTheme()) {
                setActiveTheme(invocationContext);
            } else if (invocationContext.isDeleteTheme()) {
                deleteTheme(invocationContext);
            } else if (invocationContext.isDelete() || invocationContext.isGet() || (invocationContext.isPost() && !invocationContext.isThemeOverride())) {
                HttpUtil.send400Response(invocationContext.getResponse(), "Unknown request path: " + invocationContext.getPathInfo());
            } else {
                handleUnimplementedMethod(invocationContext);
            }
        } catch (OAuthRequiredException e) {
            // The 401 carries the storage service URL in a custom header rather than a body.
            sendOAuthRequiredResponse(response, invocationContext.getStorageService());
        } catch (ServiceUnavailableException e) {
        	// A 503 from storage becomes 204 No Content, so theme requests come back empty instead
        	// of failing.
        	setEmptyOk(response);
        } catch (ForbiddenStorageAccessException e) {
        	// The flag makes the error log appear once per handler instance; every later
        	// occurrence still returns 204.
        	if(!themeHandlerState.is("forbidden.storage.access")) {
        		themeHandlerState.put("forbidden.storage.access",true);
        		logger.error("Bad storage state, the theming storage area has the wrong OAuth Key associated with it");
        	}
        	setEmptyOk(response);
        } catch (MissingOAuthImplicitKeyServiceException e) {
        	if(!themeHandlerState.is("missing.oauth.implicit.key.service")) {
        		themeHandlerState.put("missing.oauth.implicit.key.service", true);
        		logger.error("Bad configuration of ThemingHandler, missing OAuthImplicitKeyService");
        	}
        	setEmptyOk(response);
        } catch (LoginRequiredException e) {
            // The client receives whatever the whoami endpoint returns, copied by
            // sendLoginRequiredResponse.
            sendLoginRequiredResponse(invocationContext);
        } catch (NotAuthorizedException e) {
        	logger.warn("Someone has tried to access theming modification functions without Admin access");
            HttpUtil.send401Response(response, "Not Authorized");
        } catch (Exception e) {
        	logger.error("ERROR : " + request.getRequestLine(), e);
            // The cause is kept in the rethrown exception, so the original stack trace remains
            // available to the caller.
            throw new HttpException("ERROR: " + request.getRequestLine(), e);
        }        
    }
    
    /**
     * Turns off the banner and footer flags and sets the CSS and JS flags from the override
     * configuration. The flag below becomes true after the first call even when no override is
     * configured, so this block can run only for the first request handled.
     */
    private void initOverrideResource(InvocationContext invocationContext) {
    	// Configure Theming resource correctly at init time (once) 
    	if(!isOverrideResourceInitialized && (invocationContext.isOverrideCSS() || invocationContext.isOverrideJS())) {
            currentThemeResource.setAboveBanner(false);
            currentThemeResource.setFooterCenter(false);
            currentThemeResource.setFooterLeft(false);
            currentThemeResource.setFooterRight(false);
            currentThemeResource.setThemeCss(invocationContext.isOverrideCSS());
            currentThemeResource.setThemeJs(invocationContext.isOverrideJS());
    	}
    	isOverrideResourceInitialized = true;
    }
    
    private void init(InvocationContext invocationContext) throws HttpException, OAuthRequiredException, Exception {
        // Checked without locking; initMetadata repeats its own check under namespaceLock.
        if(isFirstPass) {
        	initMetadata(invocationContext);
        	isFirstPass = false;
        }       
    }
    
    /**
     * True only when a local ETag is cached and either the node is not clustered or the shared
     * ETag equals the local one. Example in a cluster: the first getCurrentTheme loads and caches
     * "e1" while the holders are still null. The next call creates the holders, reads null, and
     * the mismatch forces a reload, which seeds the holder with "e1". From then on, the values
     * match until another node stores "e2".
     */
    static public boolean isCachedThemeValid() throws Exception {
    	if(activeResourceEtagCache != null) {
	        IDistributedDataService distributedDataService = AjaxServices.getDistributedDataService();
	        if(!distributedDataService.isInCluster()) {
	        	return true;
	        } else {
	        	if(activeResourceEtag == null)
	        		activeResourceEtag = distributedDataService.getValueHolder(ThemingHandler.class.getName() + ".activeResourceEtag", new StringValueSerializer());
	        	if(activeResourceLastModified == null)
	        		activeResourceLastModified = distributedDataService.getValueHolder(ThemingHandler.class.getName() + ".activeResourceLastModified", new LongValueSerializer());
	        	if(activeResourceEtagCache.equals(activeResourceEtag.get()))
	        		return true;
	        }
    	}
        return false;
    }
    
    static public long getLastModified() throws Exception {
    	// The holder exists only after isCachedThemeValid has run in a cluster with a cached ETag;
    	// before that, or on a single node, the result is -1.
    	if(activeResourceLastModified == null)
    		return -1L;
    	return activeResourceLastModified.get();
    }
    
    private Document getCurrentTheme(InvocationContext invocationContext) throws Exception {
        // Holding the lock across the remote calls means concurrent requests wait for one reload
        // instead of each fetching the theme.
        synchronized (currentThemeLock) {
        	if (isCachedThemeValid())
        		return currentTheme;
            HttpResponse response = null;
            String themeName = null;
            try {
                // The "active" resource's body is a theme name on its first line, such as
                // "default" or a theme label; surrounding whitespace is trimmed.
                response = sendBasicJFSGet(invocationContext, invocationContext.getActiveThemeUri(), "text/plain");
                BufferedReader sr = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                themeName = sr.readLine();
                themeName = themeName == null ? null : themeName.trim();
                // A 404 means the "active" resource is missing. It is created with "default" and
                // no theme is used. This path returns before the ETag cache is set, so the next
                // call reads storage again.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                    initActiveTheme(invocationContext);
                    currentTheme = null;
                    updateThemingResource(null, invocationContext);
                    return currentTheme;
                }         
                
                Header lastModifiedHeader = response.getFirstHeader("Last-Modified");
                if( lastModifiedHeader != null && lastModifiedHeader.getValue() != null)
                	activeResourceLastModifiedCache = Util.parseTimeRFC2616(lastModifiedHeader.getValue());
                if (activeResourceLastModified != null)
                	activeResourceLastModified.compareAndSet(null, activeResourceLastModifiedCache);
                
                // The ETag header is required here; it becomes the key that isCachedThemeValid
                // compares against the cluster value.
                activeResourceEtagCache = response.getFirstHeader("ETag").getValue(); 
                if (activeResourceEtag != null) {
                	activeResourceEtag.compareAndSet(null, activeResourceEtagCache);
                }
            } finally {
                if (response != null) {
                    HttpResponseUtil.finalize(response);
                }
            }
            // "default" is the name stored for "no custom theme": no RDF is fetched, and the
            // resource flags fall back to the override settings.
            if ("default".equals(themeName)) {
                currentTheme = null;
                updateThemingResource(null, invocationContext);
            } else {
                currentTheme = getThemeFromName(invocationContext,themeName);
                updateThemingResource(currentTheme, invocationContext);
            }
            return currentTheme;
        }
    }

    /**
     * With no theme, only the override settings enable CSS or JS. With a theme, each banner or
     * footer flag is true when the RDF lists that exact HTML path. The CSS and JS flags are true
     * when any file of that content type exists or an override is set. Example: a theme containing
     * only css/main.css enables theme CSS and leaves every HTML flag false.
     */
    private void updateThemingResource(Document theme, InvocationContext invocationContext) {
        if (theme == null) {
            currentThemeResource.setAboveBanner(false);
            currentThemeResource.setFooterCenter(false);
            currentThemeResource.setFooterLeft(false);
            currentThemeResource.setFooterRight(false);
            currentThemeResource.setThemeCss(invocationContext.isOverrideCSS());
            currentThemeResource.setThemeJs(invocationContext.isOverrideJS());
        } else {
            currentThemeResource.setAboveBanner(containsFile(theme,"html/aboveBanner.html",invocationContext));
            currentThemeResource.setFooterCenter(containsFile(theme, "html/footerCenter.html",invocationContext));
            currentThemeResource.setFooterLeft(containsFile(theme, "html/footerLeft.html",invocationContext));
            currentThemeResource.setFooterRight(containsFile(theme,"html/footerRight.html",invocationContext));
            currentThemeResource.setThemeCss(containsFilesOfType(theme, "text/css",invocationContext) || invocationContext.isOverrideCSS()); 
            currentThemeResource.setThemeJs(containsFilesOfType(theme, "text/javascript",invocationContext) || invocationContext.isOverrideJS());
        }
    }
    
    private boolean containsFilesOfType(Document theme,String contentType,InvocationContext invocationContext) {
        // A storage URI that cannot be parsed counts as "no such files", so it never fails the
        // whole flag update.
        try {
            List<URI> uris = getFileUrisByContentType(theme,contentType,invocationContext);
            if (uris == null || uris.size() == 0) {
                return false;
            }
            return true;
        } catch(URISyntaxException e){
            return false;
        }
    }
    
    private boolean containsFile(Document theme,String filename,InvocationContext invocationContext) {
        // A file whose storage URI cannot be parsed is reported as absent.
        try {
            URI uri = lookupFileUri(theme,filename,invocationContext);
            if (uri != null) {
                return true;
            }
            return false;
        } catch(URISyntaxException e) {
            return false;
        }
    }
    
    /**
     * Takes two storage round trips: a SPARQL lookup of the theme URI by label, then a GET of the
     * RDF. The GET's status code is not checked before parsing the body.
     */
    private Document getThemeFromName(InvocationContext invocationContext, String themeName) throws Exception {
        URI themeURI = getThemeUriFromName(themeName,invocationContext);
        HttpResponse response = null;
        Document xmlDoc = null;
        try {
            response = sendBasicJFSGet(invocationContext, themeURI, CT_RDF);
            InputStream is = response.getEntity().getContent();
            
			 // Parse the theme RDF
            xmlDoc = XmlUtil.parse(is);
        } finally {
            if (response != null) {
                HttpResponseUtil.finalize(response);
            }
        }
        return xmlDoc;
    }

    private void sendUnableToInitResponse(InvocationContext invocationContext) {
        // Answers 404 with a localized "unable to initialize" message; no other headers are set.
        ThemingUtil.setStatusLine(invocationContext, HttpStatus.SC_NOT_FOUND);
        HttpUtil.setStringEntity(invocationContext.getResponse(), Messages.getClientString("ThemingHandler.handle.unableToInitialize", invocationContext.getServletRequest()));
    }
    
    /**
     * Fetches the whoami endpoint under this service's own root, with no cookies or OAuth header.
     * It copies status, body and all headers into the client response. The body is buffered into
     * memory before the remote response is finalized.
     */
    private void sendLoginRequiredResponse(InvocationContext invocationContext) throws HttpException, IOException {
        HttpResponse response = invocationContext.getResponse();
        String baseUri = invocationContext.getSelfRoot();
        URI whoamiUri = URI.create(baseUri+ "/whoami");
        HttpHost host = getHttpHostFromURI(whoamiUri);
        
        HttpRequest request = new BasicHttpRequest("GET", whoamiUri.toString());
        HttpResponse whoAmIresponse = null;
        try {
            whoAmIresponse = httpClientService.send(host, request);
            response.setStatusLine(whoAmIresponse.getStatusLine());
            response.setEntity(new BufferedHttpEntity(whoAmIresponse.getEntity()));
            response.setHeaders(whoAmIresponse.getAllHeaders());
        } finally {
            if (whoAmIresponse != null) {
                HttpResponseUtil.finalize(whoAmIresponse);
            }
        }
    }

    private void handleUnimplementedMethod(InvocationContext invocationContext) {
        ThemingUtil.setStatusLine(invocationContext, HttpStatus.SC_BAD_REQUEST);
        HttpRequest request = invocationContext.getLocalRequest();
        // The message names both the HTTP method and the path that had no handler.
        String errorMessage = ThemingUtil.Server.nlsify("ThemingHandler.common.unimplementedMethod", request.getRequestLine().getMethod(), invocationContext.getPathInfo());
        HttpUtil.setStringEntity(invocationContext.getResponse(), errorMessage);
    }
    
    private void sendOAuthRequiredResponse(HttpResponse response, String storageService) {
        response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
        // The header value is the storage service URL from the invocation context.
        response.setHeader("X-jazz-web-theming-oauth-url", storageService);
    }

    /**
     * Replies 200 text/plain with the active theme name encoded as UTF-8. Content-Length counts
     * bytes, not characters: a 5-character name with one accented letter is 6 bytes. Every
     * exception except OAuthRequiredException is turned into a 500 by
     * handleErrorFetchingActiveTheme, including the storage 503 and 403 exceptions that handle
     * would otherwise map to 204.
     */
    private void handleActiveThemeRequest(InvocationContext invocationContext) throws OAuthRequiredException {
        HttpResponse response = invocationContext.getResponse();
        HttpServletRequest servletRequest = invocationContext.getServletRequest();
        String activeTheme = null;
        try {
            activeTheme = getActiveThemeName(invocationContext);
            // Checked with Guards.shouldNotBeNull before the name is turned into bytes.
            Guards.shouldNotBeNull(activeTheme, "ERROR null returned for activeTheme");
            response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, Messages.getClientString("HttpStatus.ok", servletRequest));
            response.setHeader(HTTP.CONTENT_TYPE, "text/plain");
            byte[] themeBytes = activeTheme.getBytes("UTF-8");
			response.setHeader("Content-Length", new Integer(themeBytes.length).toString());
            ByteArrayInputStream inStream = new ByteArrayInputStream(themeBytes);
            BasicHttpEntity entity = new BasicHttpEntity();
            entity.setContent(inStream);
            response.setEntity(entity);
        } catch (Exception e) {
            handleErrorFetchingActiveTheme(invocationContext, e);
        }
    }
    
    private void handleErrorFetchingActiveTheme(InvocationContext invocationContext, Exception ex) throws OAuthRequiredException {
        // Only the OAuth case goes back to handle, so it can produce the 401 with the storage URL
        // header.
        if (ex instanceof OAuthRequiredException) {
            throw (OAuthRequiredException) ex;
        }
        HttpResponse response = invocationContext.getResponse();
        HttpServletRequest servletRequest = invocationContext.getServletRequest();
        logger.error(Messages.getServerString("ThemingHandler.common.errorFetchingActive"),ex);
        // The full error goes to the server log, while the client receives only the localized
        // generic message.
        invocationContext.getResponse().setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_INTERNAL_SERVER_ERROR, Messages.getClientString("HttpStatus.internalServerError", servletRequest));
        HttpUtil.setStringEntity(response, Messages.getClientString("ThemingHandler.common.errorFetchingActive", servletRequest));
    }


    /**
     * Builds a SPARQL query selecting the rdfs:label of every resource typed jfs:Theme. The four
     * PREFIX lines come first, each ending in a newline, followed by the SELECT and WHERE block.
     */
    private String getThemeListQuery() {
        StringBuffer sb = new StringBuffer();
        sb.append(getSparQLPrefixLine("http://galbenia.net/xmlns/foundation/1.0/", "jfs"));
        sb.append(getSparQLPrefixLine("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf"));
        sb.append(getSparQLPrefixLine("http://www.w3.org/2000/01/rdf-schema#", "rdfs"));
        sb.append(getSparQLPrefixLine(XMLNS_DC, "dc"));
        sb.append("SELECT ?label\n");
        sb.append("WHERE {\n");
        sb.append("?uri rdf:type jfs:Theme;\n");
        sb.append("  rdfs:label ?label.\n");
        sb.append("}");
        return sb.toString();
    }
    
    private URI getQueryURI(InvocationContext invocationContext,String query) throws UnsupportedEncodingException, URISyntaxException {
        // URLEncoder form-encodes the whole query: spaces become "+", newlines "%0A" and "<"
        // "%3C", so the query travels as one query parameter.
        String uri = invocationContext.getQueryService() + "?query=" + URLEncoder.encode(query,"UTF-8");
        return new URI(uri);
    }
    
    private String getSparQLPrefixLine(String namespace, String prefix) {
        return "PREFIX " + prefix + ": <" + namespace + ">" + "\n";
    }
    
    /**
     * The If-Match header makes the delete conditional on the ETag fetched just before by
     * deleteTheme.
     */
    private HttpResponse sendJFSDelete(InvocationContext invocationContext, URI uri,String etag) throws HttpException, IOException, URISyntaxException, OAuthException {
        HttpHost host = new HttpHost(uri.getHost(),uri.getPort(),uri.getScheme());
        HttpRequest request = new BasicHttpRequest("DELETE", uri.toString());
        request.setHeaders(invocationContext.getCookieHeaders());
        request.setHeader("If-Match",etag);
        return sendJfsRequest(invocationContext.getLocalRequest(), host, request, invocationContext.getContext());
    }
    
    /**
     * Builds the host from the URI's scheme, host and port, forwards the caller's cookies, and
     * sets Accept only when a content type is given. deleteTheme passes null for its ETag probe.
     */
    private HttpResponse sendBasicJFSGet(InvocationContext invocationContext, URI requestedUri,String contentType) throws HttpException, IOException, URISyntaxException, OAuthException {
        HttpHost host = new HttpHost(requestedUri.getHost(),requestedUri.getPort(),requestedUri.getScheme());
        HttpRequest request = new BasicHttpRequest("GET", requestedUri.toString());
        request.setHeaders(invocationContext.getCookieHeaders());
        if (contentType !=null) {
            request.setHeader("Accept",contentType);
        }
        return sendJfsRequest(invocationContext.getLocalRequest(), host, request, invocationContext.getContext());
    }

    /**
     * Queries storage for theme labels and answers 200 with a JSON array of names. For each Atom
     * entry it takes the first result element, and within it the first binding named "label", and
     * reads the text of that binding's first literal.
     */
    private void getList(InvocationContext invocationContext) throws HttpException, IOException, OAuthException {
        HttpResponse response = invocationContext.getResponse();
        HttpServletRequest servletRequest = invocationContext.getServletRequest();
        HttpResponse queryResponse = null;
        String queryString = null;
        try {
        	URI queryUri = getQueryURI(invocationContext, getThemeListQuery());
            logger.debug("Querying for list of themes : " + queryUri);
            logger.debug("Query for List of Themes : " + getThemeListQuery());
            queryResponse = sendBasicJFSGet(invocationContext, queryUri, "application/atom+xml");
            Reader queryResponseStream = logStream("getList", queryResponse.getEntity().getContent());
            Document xmlResp = null;
            int responseCode = queryResponse.getStatusLine().getStatusCode();
            // On a non-200 reply it logs the status and returns without writing a status or body
            // here.
            if (responseCode != HttpStatus.SC_OK) {
                logger.warn(queryResponse.getStatusLine().toString() + " FROM " + queryUri);
                return;
            }
            List<String> jsonArray = new ArrayList<String>();
            // Parser failures are logged and the names collected so far are still returned, which
            // is an empty array when parsing fails before the loop.
            try {
                 xmlResp = XmlUtil.parse(queryResponseStream);
                 NodeList entries = xmlResp.getElementsByTagName("entry");
                 for (int i = 0; i < entries.getLength(); i++) {
                     Element entryElement = (Element) entries.item(i);
                     NodeList results = entryElement.getElementsByTagName("result");
                     Element result = (Element)results.item(0);
                     NodeList bindings = result.getElementsByTagName("binding");
                     for (int j = 0; j < bindings.getLength(); j++) {
                         Element binding = (Element)bindings.item(j);
                         String name = binding.getAttribute("name");
                         if (name != null && name.equals("label")) {
                             NodeList literals = binding.getElementsByTagName("literal");
                             Element literal = (Element)literals.item(0);
                             String themeName = literal.getFirstChild().getNodeValue();
                             jsonArray.add(themeName);
                             break;
                         }
                     }
                 }
            } catch(ParserConfigurationException e) {
            	logger.error(Messages.getServerString("ThemingHandler.getList.parsingError"), e);
            } catch (SAXException e) {
            	logger.error(Messages.getServerString("ThemingHandler.getList.parsingError"), e);
            } 
            StringWriter sw = new StringWriter();
            try {
                response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, Messages.getClientString("HttpStatus.ok", servletRequest));
                response.addHeader(HTTP.CONTENT_TYPE, "text/json");
                // The list is serialized as a JSON string array, for example ["Blue","Dark"].
                JSONSerializer.serialize(sw, jsonArray);
                HttpUtil.setStringEntity(response, sw.toString());    
            } finally {
                sw.close();
            }
            
        } catch (URISyntaxException e) {
            logger.error(NLS.bind(Messages.getServerString("ThemingHandler.getList.queryUriError"), queryString),e);
            response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_INTERNAL_SERVER_ERROR, Messages.getClientString("HttpStatus.internalServerError", servletRequest));
            HttpUtil.setStringEntity(response, Messages.getClientString("ThemingHandler.getList.errorFetchingCollection", servletRequest));
            return;
        } finally {
            if (queryResponse != null) {
                HttpResponseUtil.finalize(queryResponse);
            }
        }
    }
    
    /**
     * With debug off, it wraps the stream in a UTF-8 reader without reading it. With debug on, it
     * reads the whole body, logs it and returns a reader over the copy. That copy is rebuilt line
     * by line, so line endings become "\n" and a trailing newline is added.
     */
    private Reader logStream(String label, InputStream content) throws IOException {
        if(!logger.isDebugEnabled()) {
            return new InputStreamReader(content,Charset.forName("UTF-8"));
        }
        String responseContent = convertStreamToString(content);
        logger.debug(label + ", Response from query : "+ responseContent);
        return new StringReader(responseContent);
    }
    
    /**
     * Reads the body as UTF-8 lines and returns the text of the first title element. The regex is
     * non-greedy and has no DOTALL flag, so a title that spans lines is not matched. Example:
     * "<title>A</title><title>B</title>" gives "A". With no match it returns the whole body. An
     * empty body or a read failure gives "undefined".
     */
    protected String getQueryResponse(InputStream is) {
        String TITLE_REGEX = "<title>(.+?)</title>";
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                while((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                is.close();
            }
        } catch(UnsupportedEncodingException ex) {
            return "undefined";
        } catch(IOException ex) {
        	return "undefined";
        }
        if (sb.length() == 0) {
        	return "undefined";
        }
        Pattern pattern = Pattern.compile(TITLE_REGEX);
        Matcher matcher = pattern.matcher(sb.toString());
        boolean matchFound = matcher.find();
        if(matchFound) {
            return matcher.group(matcher.groupCount());
        }
        return sb.toString();
    }

    private void getThemeFile(InvocationContext invocationContext) throws Exception {
        HttpResponse response = invocationContext.getResponse();
        // A split limit of 3 keeps any further slashes inside the third piece: "/seg/css/main.css"
        // splits into "", "seg" and "css/main.css".
        String themeFilePath = invocationContext.getPathInfo().split("/", 3)[2];
        Document theme = getTheme(invocationContext);
        // No theme yields 200 with an empty body, while a theme that lacks the requested file
        // yields 204.
        if(theme == null) {
            response.setStatusLine(HttpVersion.HTTP_1_1,HttpStatus.SC_OK);
            response.setEntity(new StringEntity(""));
            return;
        }
        URI fileUri = lookupFileUri(theme,themeFilePath,invocationContext);
        if(fileUri == null) {
            setEmptyOk(response);
            return;
        }
        // The content type recorded in the RDF is sent as the Accept header for the file fetch.
        String contentType = lookupContentType(theme,themeFilePath);
        HttpResponse themeFileResponse = null;
        try {
            themeFileResponse = sendBasicJFSGet(invocationContext, fileUri,contentType);
            response.setStatusLine(themeFileResponse.getStatusLine());
            response.setHeaders(themeFileResponse.getAllHeaders());
            // "-1" is not a valid HTTP date, so caches treat the response as already expired and
            // revalidate it.
            response.setHeader("Expires", "-1");
            response.setEntity(new BufferedHttpEntity(themeFileResponse.getEntity()));
        } finally {
            if(themeFileResponse != null)
                HttpResponseUtil.finalize(themeFileResponse);
        }
    }
    
    /**
     * A preview request loads the named theme fresh on each call and leaves the shared cache
     * untouched; the fetch must return 200, as checked by Guards.shouldBeEqual. Any other request
     * uses the cached active theme, which may be null.
     */
    private Document getTheme(InvocationContext invocationContext) throws Exception {
        Document result = null;
        if(invocationContext.isPreview()) {
            String themeName = invocationContext.getPreviewTheme();
            URI themeUri = getThemeUriFromName(themeName,invocationContext);
            HttpResponse response = null;
            try {
                response = sendBasicJFSGet(invocationContext, themeUri, CT_RDF);
                Reader responseStream = logStream("getThemeRDF", response.getEntity().getContent());
                Guards.shouldBeEqual(HttpStatus.SC_OK, response.getStatusLine().getStatusCode(), "ERROR Getting Theme RDF from URI : " + response.getStatusLine());
                result = XmlUtil.parse(responseStream);
            } finally {
                if(response != null) {
                    HttpResponseUtil.finalize(response);
                }
            }
        } else {
            result = getCurrentTheme(invocationContext);
        }
        return result;
    }

    private String lookupContentType(Document theme, String filePath) {
        // DOM documents are not guaranteed safe for concurrent reads, and currentTheme is shared
        // across requests, so lookups lock on the document.
        synchronized (theme) {
            Element elem = lookupThemeFileElement(theme,filePath);
            if(elem == null) {
                return null;
            }
            return elem.getAttribute("jfs:contentType");
        }
    }

    /**
     * Returns the first jfs:ThemeFile whose jfs:filename equals the path exactly, comparing
     * case-sensitively. When none matches, it returns null.
     */
    private Element lookupThemeFileElement(Document theme, String filePath) {
        NodeList themeFileNodes = theme.getElementsByTagName("jfs:ThemeFile");
        for (int i=0; i < themeFileNodes.getLength(); i++) {
            Element elem = (Element) themeFileNodes.item(i);
            if (elem.getAttribute("jfs:filename").equals(filePath)) {
                return elem;
            }
        }
        return null;
    }

    private void setEmptyOk(HttpResponse response) {
        try {
            // Despite the method name, the status sent is 204 No Content.
            response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_NO_CONTENT);
        } catch(Exception ex) {
            logger.error("Returning empty OK, how do I have an error here?",ex);
        }
    }

    private URI lookupFileUri(Document theme,String themeFilePath,InvocationContext invocationContext) throws URISyntaxException {
        synchronized (theme) {
            Element elem = lookupThemeFileElement(theme,themeFilePath);
            if(elem == null) {
                return null;
            }
            // The stored URI is rebased onto the current storage service by jpiToUrl before
            // parsing.
            return new URI(jpiToUrl(elem.getAttribute("jfs:storageURI"),invocationContext));
        }
    }

    /**
     * Concatenates every text/javascript file of the theme in document order, adding a newline
     * after each, and replies with the buffered bytes and their exact Content-Length. Example:
     * files "a()" and "b()" produce "a()\nb()\n", 8 bytes. With no theme the list is empty, so the
     * reply is 200 with an empty body. A non-200 file fetch fails the check in
     * Guards.shouldBeEqual.
     */
    private void getAllThemeJS(InvocationContext invocationContext) throws Exception {
        HttpResponse response = invocationContext.getResponse();
        HttpServletRequest servletRequest = invocationContext.getServletRequest();
        
        // In override mode the JavaScript comes from the override URI. If that URI cannot be
        // parsed, the error is only logged and nothing is written to the response.
        if(invocationContext.isOverrideJS()) {
            try {
                getThemeJSOverride(new URI(invocationContext.getOverrideJsUri()),invocationContext);
            } catch(URISyntaxException e) {
            	logger.error("Error creating URI: " + invocationContext.getOverrideJsUri(), e);
            }
            return;
        }
        
        ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
        Document theme = getTheme(invocationContext);
        List<URI> jsUris = getFileUrisByContentType(theme, "text/javascript",invocationContext);
        for (URI uri : jsUris) {
            HttpResponse jsResponse = null;
            InputStream is = null;
            try {
                jsResponse = sendBasicJFSGet(invocationContext, uri, "text/javascript");
                Guards.shouldBeEqual(HttpStatus.SC_OK, jsResponse.getStatusLine().getStatusCode());
                is = jsResponse.getEntity().getContent();
                byte[] buffer = new byte[4096];
                int bytesRead = 0;
                while ((bytesRead = is.read(buffer)) > 0) {
                    responseStream.write(buffer, 0, bytesRead);
                }
                responseStream.write("\n".getBytes("UTF-8"));
            } finally {
                if (is != null) {
                    is.close();
                }
                if (jsResponse != null) {
                    HttpResponseUtil.finalize(jsResponse);
                }
            }
        }
        byte[] responseBytes = responseStream.toByteArray();
        BasicHttpEntity responseEntity = new BasicHttpEntity();
        responseEntity.setContentLength(responseBytes.length);
        responseEntity.setContent(new ByteArrayInputStream(responseBytes));
        response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_OK,Messages.getClientString("HttpStatus.ok", servletRequest));
        response.setHeader(HTTP.CONTENT_TYPE, "text/javascript");
        response.setHeader("Expires", "-1");
        response.setEntity(responseEntity);
    }

    /**
     * Fetches the override URI with a plain client send: no cookies, no OAuth. A 200 reply is
     * buffered and returned as text/javascript. Any other status, and any HTTP or I/O failure,
     * becomes 404 "Not Found".
     */
    private void getThemeJSOverride(URI jsUri,InvocationContext invocationContext) {
        HttpRequest jsRequest = new BasicHttpRequest("GET", jsUri.toString());
        HttpHost jsHost = new HttpHost(jsUri.getHost(),jsUri.getPort(),jsUri.getScheme());
        HttpResponse jsResponse = null;
        HttpResponse response = invocationContext.getResponse();
        try {
            jsResponse = httpClientService.send(jsHost, jsRequest);
            if (jsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, "OK");
                response.setHeader(HTTP.CONTENT_TYPE, "text/javascript");
                response.setEntity(new BufferedHttpEntity(jsResponse.getEntity()));
            } else {
            	logger.warn("Problem fetching overridden theming JavaScript: " + jsResponse.getStatusLine().getStatusCode() + " - " + jsResponse.getStatusLine().getReasonPhrase());
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                HttpUtil.setStringEntity(response, "Not Found");
            }
        } catch (HttpException e) {
        	logger.warn("Error fetching overridden theming JavaScript",e);
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            HttpUtil.setStringEntity(response, "Not Found");
        } catch (IOException e) {
        	logger.warn("Error fetching overridden theming JavaScript",e);
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            HttpUtil.setStringEntity(response, "Not Found");
        } finally {
        if (jsResponse != null)
            HttpResponseUtil.finalize(jsResponse);
        }
    }

    /**
     * Same flow as getAllThemeJS, for text/css files and the CSS override URI.
     */
    private void getAllThemeCSS(InvocationContext invocationContext) throws Exception {
        HttpResponse response = invocationContext.getResponse();
        HttpServletRequest servletRequest = invocationContext.getServletRequest();
        if(invocationContext.isOverrideCSS()) {
            try {
                getThemeCSSOverride(new URI(invocationContext.getOverrideCssUri()),invocationContext);
            } 
            catch(URISyntaxException ex) {
            	logger.error("Error creating URI: " + invocationContext.getOverrideCssUri(), ex);
            }
            return;
        }
        ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
        Document theme = getTheme(invocationContext);
        List<URI> cssUris = getFileUrisByContentType(theme, "text/css",invocationContext);
        for (URI uri : cssUris) {
            HttpResponse cssResponse = null;
            InputStream is = null;
            try {

                cssResponse = sendBasicJFSGet(invocationContext, uri, "text/css");
                Guards.shouldBeEqual(HttpStatus.SC_OK, cssResponse.getStatusLine().getStatusCode());
                is = cssResponse.getEntity().getContent();
                byte[] buffer = new byte[4096];
                int bytesRead = 0;
                while ((bytesRead = is.read(buffer)) > 0) {
                    responseStream.write(buffer, 0, bytesRead);
                }
                responseStream.write("\n".getBytes("UTF-8"));
            } finally {
                if (is != null) {
                    is.close();
                }
                if (cssResponse != null) {
                    HttpResponseUtil.finalize(cssResponse);
                }
            }
        }
        byte[] responseBytes = responseStream.toByteArray();
        BasicHttpEntity responseEntity = new BasicHttpEntity();
        responseEntity.setContentLength(responseBytes.length);
        responseEntity.setContent(new ByteArrayInputStream(responseBytes));
        response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, Messages.getClientString("HttpStatus.ok", servletRequest));
        response.setHeader(HTTP.CONTENT_TYPE, "text/css");
        response.setHeader("Expires", "-1");
        response.setEntity(responseEntity);
    }

    /**
     * Returns storage URIs of every jfs:ThemeFile whose jfs:contentType exactly equals the given
     * type, in document order. A null theme gives an empty list. One unparsable storage URI makes
     * the whole call throw URISyntaxException.
     */
    private List<URI> getFileUrisByContentType(Document theme, String contentType,InvocationContext invocationContext) throws URISyntaxException {
        List<URI> result = new ArrayList<URI>();
        if(theme!=null) {
            synchronized (theme) {
                NodeList nodes = theme.getElementsByTagName("jfs:ThemeFile");
                for(int i=0; i < nodes.getLength(); i++) {
                    Element elem = (Element) nodes.item(i);
                    if(contentType.equals(elem.getAttribute("jfs:contentType"))) {
                        result.add(new URI(jpiToUrl(elem.getAttribute("jfs:storageURI"),invocationContext)));
                    }
                }
                return result;
            }
        } else {
            return result;
        }
    }

    /**
     * Returns "" for a null stream. Otherwise it reads UTF-8 lines, appending "\n" after each, and
     * closes the stream even when reading fails.
     */
    public String convertStreamToString(InputStream is) throws IOException {
        if(is != null) {
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                while((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                is.close();
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Same flow as getThemeJSOverride, serving text/css from the CSS override URI.
     */
    private void getThemeCSSOverride(URI cssUri,InvocationContext invocationContext) {
        HttpResponse response = invocationContext.getResponse();
        HttpRequest cssRequest = new BasicHttpRequest("GET", cssUri.toString());
        HttpHost cssHost = new HttpHost(cssUri.getHost(),cssUri.getPort(),cssUri.getScheme());
        HttpResponse cssResponse = null;
        try {
            cssResponse = httpClientService.send(cssHost,cssRequest);
            if(cssResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_OK,"OK");
                response.setHeader(HTTP.CONTENT_TYPE,"text/css");
                response.setEntity(new BufferedHttpEntity(cssResponse.getEntity()));
            }
            else {
            	logger.warn("Problem fetching overridden theming JavaScript: " + cssResponse.getStatusLine().getStatusCode() + " - " + cssResponse.getStatusLine().getReasonPhrase());
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                HttpUtil.setStringEntity(response, "Not Found");
            }
        } catch (HttpException e) {
        	logger.warn("Error fetching overridden theming JavaScript",e);
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            HttpUtil.setStringEntity(response, "Not Found");
        } catch (IOException e) {
        	logger.warn("Error fetching overridden theming JavaScript",e);
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            HttpUtil.setStringEntity(response, "Not Found");
        } finally {
        if (cssResponse != null)
            HttpResponseUtil.finalize(cssResponse);
        }
    }

    /**
     * Reports "default" when no theme document is cached; otherwise it returns the text of the
     * document's first rdfs:label element.
     */
    private String getActiveThemeName(InvocationContext invocationContext) throws Exception {
        Document currentTheme = getCurrentTheme(invocationContext);
        if (currentTheme == null) {
            return "default";
        } else {
            synchronized (currentTheme) {
                Element elem = (Element) currentTheme.getElementsByTagName("rdfs:label").item(0);
                return elem.getTextContent();
            }
        }
    }

    /**
     * Asks the authenticating client service for the remote user and requires the admin role named
     * in the call. A RemoteUserException is treated as not authorized, and handle turns the thrown
     * NotAuthorizedException into a 401.
     */
    private void checkAuthorization(InvocationContext invocationContext) throws NotAuthorizedException, IOException {
        HttpServletRequest servletRequest = invocationContext.getServletRequest();
        HttpServletResponse servletResponse = invocationContext.getServletResponse();
        boolean authorized = false;
        try {
	        RemoteUser user = AuthenticatingClientService.instance().getRemoteUser(servletRequest, servletResponse);
	        authorized = user.isUserInRole("JazzAdmins");
        } catch(RemoteUserException e) {
        	authorized=false;
        }
        if(!authorized) {
        	throw new NotAuthorizedException();
        }
    }
    
    /**
     * Imports an uploaded zip as a new theme under the label taken from path segment 2. Every
     * reply is text/html, with its message wrapped in a textarea element.
     */
    private void createTheme(InvocationContext invocationContext) throws HttpException, IOException, OAuthException {
        checkAuthorization(invocationContext);
        HttpServletRequest servletRequest = invocationContext.getServletRequest();
        HttpResponse response = invocationContext.getResponse();
        String label = (invocationContext.getPathInfoArray())[2];
        
        try {
        	logger.debug("Checking label exists");
            // Existence is decided by exceptions: getThemeUriFromName returns normally only when
            // the query finds exactly one match. Any failure, including a storage error or several
            // matches, is treated as "name free" and the import goes ahead.
            getThemeUriFromName(label,invocationContext); // This call will throw an exception if name doesn't exist
            logger.debug("Name exists!");
            response.addHeader(HTTP.CONTENT_TYPE, "text/html");
            response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_INTERNAL_SERVER_ERROR, Messages.getClientString("HttpStatus.internalServerError", servletRequest));
            HttpUtil.setStringEntity(response, "<textarea>"+ Messages.getClientString("ThemingHandler.createTheme.labelConflict", servletRequest) + "</textarea>");
            return;
        } catch(Exception e) {            
        	logger.debug("Name doesn't exist");
            // The first uploaded file part is used; a request that is not multipart, or has no
            // file part, gets a 400.
            InputStream zipStream = getZipStream(servletRequest);
            response.addHeader(HTTP.CONTENT_TYPE, "text/html");
            if (zipStream == null) {
                doBadZipStreamResponse(response,servletRequest);
                return;
            }
            HttpOperationStatus importThemeStatus;
            try {
                importThemeStatus = importThemingZip(invocationContext, label, zipStream);
            } catch (ParserConfigurationException e1) {
            	logger.error(Messages.getServerString("ThemingHandler.createTheme.errorImportingZip"),e1);
                response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_INTERNAL_SERVER_ERROR, Messages.getClientString("HttpStatus.internalServerError", servletRequest));
                HttpUtil.setStringEntity(response, "<textarea>" + Messages.getClientString("ThemingHandler.createTheme.errorImportingZip", servletRequest)+"</textarea>");
                return;
            } catch (TransformerException e1) {
            	logger.error(Messages.getServerString("ThemingHandler.createTheme.errorImportingZip"),e1);
                response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_INTERNAL_SERVER_ERROR, Messages.getClientString("HttpStatus.internalServerError", servletRequest));
                HttpUtil.setStringEntity(response, "<textarea>" + Messages.getClientString("ThemingHandler.createTheme.errorImportingZip", servletRequest)+"</textarea>");
                return;
            } catch (URISyntaxException e1) {
            	logger.error(Messages.getServerString("ThemingHandler.createTheme.errorImportingZip"),e1);
                response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_INTERNAL_SERVER_ERROR, Messages.getClientString("HttpStatus.internalServerError", servletRequest));
                HttpUtil.setStringEntity(response, "<textarea>" + Messages.getClientString("ThemingHandler.createTheme.errorImportingZip", servletRequest)+"</textarea>");
                return;
            } catch (BadZipFileException e1) {
            	logger.error("Bad file entry in .zip : " + e1.getMessage());
                doBadZipStreamResponse(response,servletRequest);
                return;
            }
            // The client receives the import status. A 409 is given the label-conflict message;
            // any other status shows the import's own explanation.
            response.setStatusLine(importThemeStatus.getStatusLine());
            if(importThemeStatus.getStatusLine().getStatusCode() == HttpStatus.SC_CONFLICT) {
                HttpUtil.setStringEntity(response, "<textarea>" + Messages.getClientString("ThemingHandler.createTheme.labelConflict", servletRequest)+"</textarea>");
            } else {
                HttpUtil.setStringEntity(response, "<textarea>" + importThemeStatus.getExplanation()+"</textarea>");
            }
        }
    }

    private void doBadZipStreamResponse(HttpResponse response,HttpServletRequest servletRequest) {
        response.addHeader(HTTP.CONTENT_TYPE, "text/html");
        response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_BAD_REQUEST, Messages.getClientString("HttpStatus.badRequest", servletRequest));
        HttpUtil.setStringEntity(response, "<textarea>" + Messages.getClientString("ThemingHandler.createTheme.errorExtractingZipStream", servletRequest)+"</textarea>");
    }

    /**
     * Uses the streaming upload API and returns the stream of the first part that is not a form
     * field. That stream is tied to the request body, so it must be read before anything else
     * consumes the request. The method returns null when the request is not multipart or has no
     * file part.
     */
    private InputStream getZipStream(HttpServletRequest servletRequest) throws HttpException, IOException {
        if (ServletFileUpload.isMultipartContent(servletRequest)) {
            ServletFileUpload upload = new ServletFileUpload();
            try {
                FileItemIterator iter = upload.getItemIterator(servletRequest);
                while (iter.hasNext()) {
                    FileItemStream item = iter.next();
                    if (!item.isFormField()) {
                        return item.openStream();
                    }
                }
            } catch (FileUploadException e) {
                throw new HttpException(Messages.getClientString("ThemingHandler.createTheme.errorParsingUpload", servletRequest), e);
            }
        }
        return null;
    }
    
    /**
     * PUTs the new name to the "active" resource. When an ETag is cached, it is sent as If-Match,
     * so a change made elsewhere since the last read makes the PUT fail. A non-200 reply, such as
     * a failed precondition, is copied to the client. Any exception becomes a 500 with a localized
     * message.
     */
    private void setActiveTheme(InvocationContext invocationContext) throws OAuthRequiredException, IOException {
    	checkAuthorization(invocationContext);
        HttpResponse response = invocationContext.getResponse();
        HttpRequest localRequest = invocationContext.getLocalRequest();
        HttpContext context = invocationContext.getContext();
        HttpServletRequest servletRequest = invocationContext.getServletRequest();
        HttpResponse setCurrentThemeResp = null;

        String themeName = (invocationContext.getPathInfoArray())[2];

        try {
        	String storageService = invocationContext.getStorageService();
            URI activeThemeUri = new URI(storageService + "/" + "net.galbenia.ajax.theme" + "/" + "active");
            HttpHost host = getHttpHostFromURI(activeThemeUri);
            HttpEntityEnclosingRequest setCurrentThemeRequest = new BasicHttpEntityEnclosingRequest("PUT", activeThemeUri.toString());
            setCurrentThemeRequest.setHeaders(invocationContext.getCookieHeaders());
            BasicHttpEntity entity = new BasicHttpEntity();
            byte[] content = themeName.getBytes("UTF-8");
            
            entity.setContent(new ByteArrayInputStream(content));
            entity.setContentLength(content.length);
            
            setCurrentThemeRequest.setEntity(entity);
            setCurrentThemeRequest.addHeader(HTTP.CONTENT_TYPE, "text/plain");
            if (activeResourceEtagCache != null)
                setCurrentThemeRequest.addHeader("If-Match", activeResourceEtagCache);
            setCurrentThemeResp = sendJfsRequest(localRequest, host, setCurrentThemeRequest, context);
            if( setCurrentThemeResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
                response.setStatusLine(HttpVersion.HTTP_1_1,HttpStatus.SC_OK, Messages.getClientString("HttpStatus.ok", servletRequest));
                HttpUtil.setStringEntity(response, Messages.getClientString("HttpStatus.ok", servletRequest));
                if (activeResourceLastModified != null) {
                	Long lastModified = Util.parseTimeRFC2616(setCurrentThemeResp.getFirstHeader("Last-Modified").getValue());
                	// The shared values are moved from the old cached values to the new ones, so
                	// other nodes see a new ETag and reload.
                	activeResourceLastModified.compareAndSet(activeResourceLastModifiedCache, lastModified);
                }
                if (activeResourceEtag != null) {
                	String etag = setCurrentThemeResp.getFirstHeader("ETag").getValue();
                	activeResourceEtag.compareAndSet(activeResourceEtagCache, etag);
                }
                // Clearing the local ETag first makes isCachedThemeValid false, so the reload
                // fetches the new theme and refreshes currentThemeResource.
                clearCurrentThemeCache();
                getCurrentTheme(invocationContext);
            } else {
                response.setStatusLine(setCurrentThemeResp.getStatusLine());
                response.setEntity(new BufferedHttpEntity(setCurrentThemeResp.getEntity()));
            }
        } catch (Exception e) {
        	logger.error(Messages.getServerString("ThemingHandler.setActiveTheme.errorSettingActive"), e);
            response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_INTERNAL_SERVER_ERROR, Messages.getClientString("HttpStatus.internalServerError", servletRequest));
            HttpUtil.setStringEntity(response, Messages.getClientString("ThemingHandler.setActiveTheme.errorSettingActive",servletRequest));
        } finally {
            HttpResponseUtil.finalize(setCurrentThemeResp);
        }
    }
    
    private void clearCurrentThemeCache() {
        // Runs under the same lock as getCurrentTheme, so a concurrent reload cannot interleave
        // with the reset.
        synchronized(currentThemeLock) {
            activeResourceEtagCache = null;
            currentTheme = null;
        }        
    }
    
    // Escapes a value for use inside a double-quoted SPARQL string literal
    private static String escapeSparqlLiteral(String value) {
        if (value == null) {
            return value;
        }
        // Backslashes are doubled before quotes are escaped; reversing the order would double the
        // backslash just added in front of a quote. Example: say "hi" becomes say \"hi\".
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }
    
    /**
     * Looks up the URI of the theme whose rdfs:label equals the name. Each prefix line already
     * ends in a newline, so the extra "\n" only adds blank lines, which SPARQL ignores. The reply
     * must contain exactly one entry, result, binding and uri element; the Guards checks fail
     * otherwise. The URI found is rebased by jpiToUrl.
     */
    private URI getThemeUriFromName(String themeName, InvocationContext invocationContext) throws Exception {
        StringBuffer query = new StringBuffer();

        query.append(getSparQLPrefixLine("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf") + "\n");
        query.append(getSparQLPrefixLine("http://www.w3.org/2000/01/rdf-schema#", "rdfs") + "\n");
        query.append(getSparQLPrefixLine("http://galbenia.net/xmlns/foundation/1.0/", "jfs") + "\n");

        query.append("SELECT ?uri\n");
        query.append("WHERE {\n");
        query.append("?uri rdf:type jfs:Theme;\n");
        // The name is escaped before being placed between double quotes, so quotes or backslashes
        // in it cannot end the literal early.
        query.append(" rdfs:label \"" + escapeSparqlLiteral(themeName) + "\"." + "\n");
        query.append("}");

        URI queryUri = getQueryURI(invocationContext,query.toString());

        HttpResponse response = null;
        try {
            response = sendBasicJFSGet(invocationContext, queryUri, "application/atom+xml");
            Reader responseStream = logStream("getThemeURI", response.getEntity().getContent());
            Document xmlResp = null;
            int responseCode = response.getStatusLine().getStatusCode();
            // A non-200 query reply throws HttpException, which createTheme reads as "name free".
            if(responseCode != HttpStatus.SC_OK) {
                throw new HttpException("ERROR getting Theme URI from Storage : " + response.getStatusLine());
            }
            xmlResp = XmlUtil.parse(responseStream);
            NodeList nodeList = xmlResp.getElementsByTagName("entry");
            Guards.shouldBeEqual(1, nodeList.getLength(),"NodeList size should be 1, was " + nodeList.getLength());
            Element entry = (Element) nodeList.item(0);
            nodeList = entry.getElementsByTagName("result");
            Guards.shouldBeEqual(1, nodeList.getLength(),"NodeList size should be 1, was " + nodeList.getLength());
            Element result = (Element) nodeList.item(0);
            nodeList = result.getElementsByTagName("binding");
            Guards.shouldBeEqual(1, nodeList.getLength(),"NodeList size should be 1, was " + nodeList.getLength());
            Element binding = (Element) nodeList.item(0);
            nodeList = binding.getElementsByTagName("uri");
            Guards.shouldBeEqual(1, nodeList.getLength(),"NodeList size should be 1, was " + nodeList.getLength());
            Element uriElem = (Element) nodeList.item(0);
            String uri = uriElem.getTextContent();
            Guards.shouldNotBeNull(uri);
            return new URI(jpiToUrl(uri,invocationContext));
        } finally {
            if(response != null) {
                HttpResponseUtil.finalize(response);
            }
        }
    }

    /**
     * Deletes a theme by name, taken from path segment 1. It first collects the theme RDF URI and
     * then each file's storage URI. Any failure during collection gives a 500 with no body. Each
     * URI is then fetched for its ETag and deleted with If-Match. The RDF is first in the list, so
     * a failed delete that stops the loop leaves the remaining files in storage after the theme
     * RDF is gone.
     */
    private void deleteTheme(InvocationContext invocationContext) throws OAuthException, HttpException, IOException, URISyntaxException {
    	checkAuthorization(invocationContext);
        HttpResponse response = invocationContext.getResponse();
        HttpServletRequest servletRequest = invocationContext.getServletRequest();
        String themeName = (invocationContext.getPathInfoArray())[1];
        Document theme = null;
        List<URI> urisToDelete = new ArrayList<URI>();
        try {
            try {
                urisToDelete.add(getThemeUriFromName(themeName,invocationContext));
                theme = getThemeFromName(invocationContext, themeName);
                NodeList fileNodes = theme.getElementsByTagName("jfs:ThemeFile");
                for(int i=0; i<fileNodes.getLength(); i++) {
                    Element elem = (Element)fileNodes.item(i);
                    urisToDelete.add(new URI(jpiToUrl(elem.getAttribute("jfs:storageURI"),invocationContext)));
                }
            } catch(Exception ex) {
            	logger.error(ex);
                throw new HttpException("Error deleting theme : " + ex.getMessage(),ex);
            }
        } catch (HttpException ex) {
            logger.error(NLS.bind(Messages.getServerString("ThemingHandler.deleteTheme.errorDeletingTheme"), themeName),ex);
            response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_INTERNAL_SERVER_ERROR, Messages.getClientString("HttpStatus.internalServerError", servletRequest));
            return;
        }
        for(URI uri : urisToDelete) {
            HttpResponse etagResponse = null;
            HttpResponse deleteResponse = null;
            try {
                etagResponse = sendBasicJFSGet(invocationContext, uri, null);
                String etag = etagResponse.getFirstHeader("ETag").getValue();
                deleteResponse = sendJFSDelete(invocationContext, uri, etag);
                int statusCode = deleteResponse.getStatusLine().getStatusCode();
                // Any status other than 200 throws HttpException, which ends the loop and reaches
                // handle's generic catch.
                if(statusCode != HttpStatus.SC_OK) {
                    throw new HttpException(deleteResponse.getStatusLine().toString());
                }
            } finally {
                if(etagResponse != null) {
                    HttpResponseUtil.finalize(etagResponse);
                }
                if(deleteResponse != null) {
                    HttpResponseUtil.finalize(deleteResponse);
                }
            }
        }
    }

    /**
     * Buffers the whole upload in memory and POSTs each zip file entry to the theme storage area.
     * The Location returned for each entry is recorded under the entry name. It then builds the
     * theme RDF from those locations and posts it. Entries refused by storage are listed in a 500
     * explanation; otherwise the status is 200 "OK". The RDF post's status is only logged.
     */
    private HttpOperationStatus importThemingZip(InvocationContext invocationContext, String label,InputStream fileStream) throws IOException, HttpException, URISyntaxException, TransformerException, ParserConfigurationException, OAuthException, BadZipFileException {
        HttpServletRequest servletRequest = invocationContext.getServletRequest();
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = fileStream.read(buffer)) > 0) {
            outStream.write(buffer, 0, bytesRead);
        }
        
        HttpOperationStatus responseStatus = null;
        
        // Put files in storage
        Map<String,URI> fileNameToStorageURL = new HashMap<String,URI>();
        ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(outStream.toByteArray()));
        ZipEntry curEntry = null;
        List<String> errors = new ArrayList<String>();
        HttpEntity entity;
        while((curEntry=zipStream.getNextEntry()) != null) {
            // The check is a plain substring test, so "../x.css", "css/../x.css" and even
            // "a..b.css" are all rejected.
            if(curEntry.getName().contains("..")) {
                throw new BadZipFileException(curEntry.getName());
            }
            if(curEntry.isDirectory()) {
                continue;
            }
            String fileName = curEntry.getName();
            // Reads only the current entry: ZipInputStream reports end of stream at the end of
            // each entry.
            entity = createEntityFromInputStream(zipStream);
            HttpResponse storeZipResponse = null;
            try {
                storeZipResponse = addResourceToStorage(invocationContext, curEntry.getName(), entity, false);
                // Only 201 counts as stored; any other status adds its reason phrase to the error
                // list, and that entry is left out of the RDF.
                if(storeZipResponse.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
                    errors.add(storeZipResponse.getStatusLine().getReasonPhrase());
                } else {
                    Header[] locationHeader = storeZipResponse.getHeaders("Location");
                    // With several Location headers the first is used and all are logged. With
                    // none, the loop body does not run, so the file is stored but not listed in
                    // the RDF.
                    if (locationHeader.length != 1) {
                    	logger.debug("Confusion sets in, the Location header has "+ locationHeader.length + " response values");
                        for (int i=0; i < locationHeader.length; i++) {
                            if (i==0) {
                                fileNameToStorageURL.put(fileName,new URI((locationHeader[0].getValue())));
                            }
                            logger.debug("Location value (" + i + ") : " + locationHeader[i].getValue());
                        }
                    } else {
                        fileNameToStorageURL.put(fileName,new URI(locationHeader[0].getValue()));
                    }
                }
            } finally {
                if(storeZipResponse != null) {
                    HttpResponseUtil.finalize(storeZipResponse);
                }
            }
        }
        
        //Create theme file, add to storage
        Document themeRDF = createThemeRDF(fileNameToStorageURL,label,invocationContext);
        String themeRDFString = XmlUtil.xmlDocToString(themeRDF);
        logger.debug("Created theme RDF : " + themeRDFString);
        HttpResponse response = null;
        try {
            // The ".rdf" suffix only selects the application/rdf+xml content type; with
            // isSetLocation false, no Name is sent and storage picks the location.
            response = addResourceToStorage(invocationContext, label + DOT_RDF, new StringEntity(themeRDFString,"UTF-8"), false);
            logger.debug("Theme creation response : " + response.getStatusLine().toString());
        } finally {
            HttpResponseUtil.finalize(response);
        }
        
        // Report entries that could not be stored
        if (errors.size() > 0) {
            // Each error goes on its own indented line: reasons "Forbidden" and "Bad Request" give
            // "\n  Forbidden\n  Bad Request".
            String errMsgs = new String();
            for (String curErr : errors){
                errMsgs+="\n  "+curErr;
            }
            responseStatus = new HttpOperationStatus(new BasicStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_INTERNAL_SERVER_ERROR, Messages.getClientString("HttpStatus.internalServerError", servletRequest)), NLS.bind(Messages.getClientString("ThemingHandler.importThemingZip.errorsStoringEntries", servletRequest), errMsgs));
            return responseStatus;
        }
        String responseOK = "OK";
        responseStatus = new HttpOperationStatus(new BasicStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, responseOK),responseOK);
        return responseStatus;
    }

    /**
     * Copies the rest of the stream into memory and returns a BasicHttpEntity over those bytes,
     * with Content-Length set to their count.
     */
    private HttpEntity createEntityFromInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) > 0) {
            outStream.write(buffer, 0, bytesRead);
        }
        BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContent(new ByteArrayInputStream(outStream.toByteArray()));
        entity.setContentLength(outStream.toByteArray().length);
        return entity;
    }

    /**
     * POSTs the entity to the theme storage area with the caller's cookies and a content type
     * derived from the file name. The response has already been passed to
     * HttpResponseUtil.finalize when it is returned; the callers here read only its status line
     * and headers.
     */
    private HttpResponse addResourceToStorage(InvocationContext invocationContext, String fileName, HttpEntity entity,boolean isSetLocation) throws URISyntaxException, HttpException, IOException, OAuthException {
        URI storageAreaURI = new URI(invocationContext.getStorageService() + "/" + "net.galbenia.ajax.theme");
        HttpEntityEnclosingRequest addResourceRequest = new BasicHttpEntityEnclosingRequest("POST", storageAreaURI.toString());
        addResourceRequest.setHeaders(invocationContext.getCookieHeaders());
        addResourceRequest.addHeader(HTTP.CONTENT_TYPE, getContentTypeFromFileName(fileName));
        // Only initActiveTheme passes true, so only the "active" resource is created under a
        // chosen name.
        if (isSetLocation) {
            addResourceRequest.addHeader("Name", fileName);
        }
        addResourceRequest.setEntity(entity);
        HttpResponse response = null;
        try {
        	HttpRequest localRq = invocationContext.getLocalRequest();
        	HttpHost storageHost = getHttpHostFromURI(storageAreaURI);
        	HttpContext context = invocationContext.getContext();
        	response = sendJfsRequest(localRq,storageHost, addResourceRequest, context);
        } finally {
            if (response != null) {
                HttpResponseUtil.finalize(response);
            }
        }
        return response;
    }

    private HttpHost getHttpHostFromURI(URI uri) {
        return new HttpHost(uri.getHost(),uri.getPort(),uri.getScheme());
    }
    
    /**
     * Maps a file name to a content type by its lower-cased suffix: "Logo.PNG" gives image/png,
     * and an unlisted suffix such as ".svg" gives text/plain. These types decide which files
     * getAllThemeCSS and getAllThemeJS pick up, so only ".css" and ".js" files are served as theme
     * styles and scripts.
     */
    private String getContentTypeFromFileName(String fileName) {
        String lcName = fileName.toLowerCase();
        if (lcName.endsWith(".bmp")) {
            return "image/bmp";
        } else if(lcName.endsWith(".css")) {
            return "text/css";
        } else if(lcName.endsWith(".gif")) {
            return "image/gif";
        } else if(lcName.endsWith(".htm") || lcName.endsWith(".html")) {
            return "text/html";
        } else if (lcName.endsWith(".jpg") || lcName.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lcName.endsWith(".png")) {
            return "image/png";
        } else if(lcName.endsWith(".js")) {
            return "text/javascript";
        } else if (lcName.endsWith(".rdf")) {
            return "application/rdf+xml";
        } else {
            return "text/plain";
        }
    }

    private void initMetadata(InvocationContext invocationContext) throws HttpException, OAuthRequiredException, LoginRequiredException {
        HttpServletRequest servletRequest = invocationContext.getServletRequest();
        // Serializes first-pass setup across handler threads.
        synchronized(namespaceLock) {
            if(!namespaceInit) {
                try {
                	createRootNamespace(invocationContext);
                	initActiveTheme(invocationContext);
                } catch (MissingOAuthImplicitKeyServiceException ex) {
                	// The missing-key, unavailable, forbidden and login exceptions are rethrown
                	// unchanged, so handle's dedicated catch blocks still apply; every other
                	// failure is wrapped with a localized message.
                	throw ex;
                } catch (HttpException e) {
                    throw getHttpException(Messages.getClientString("ThemingHandler.initMetadata.problemInitNamespace", servletRequest), e); 
                } catch (IOException e) {
                    throw getHttpException(Messages.getClientString("ThemingHandler.initMetadata.problemInitNamespace", servletRequest), e);
                } catch (TransformerException e) {
                	throw getHttpException(Messages.getClientString("ThemingHandler.initMetadata.problemInitNamespace", servletRequest), e);
                } catch (ParserConfigurationException e) {
                	throw getHttpException(Messages.getClientString("ThemingHandler.initMetadata.problemInitNamespace", servletRequest), e);
                } catch (URISyntaxException e) {
                	throw getHttpException(Messages.getClientString("ThemingHandler.initMetadata.problemInitNamespace", servletRequest), e);
                } catch (ServiceUnavailableException e) {
                	throw e;
                } catch (ForbiddenStorageAccessException e) {
                	throw e;
                } catch (LoginRequiredException e) {
                	throw e;
                } catch (Exception e) {
                    throw getHttpException(Messages.getClientString("ThemingHandler.initMetadata.problemInitNamespace", servletRequest), e);
                }              
            }
        }
    }

    private HttpException getHttpException(String message, Exception e) {
        // The cause's message is appended when present: "Problem" plus a cause reading "timeout"
        // gives "Problem: timeout".
        return e.getMessage() == null ? new HttpException(message, e) : new HttpException(message + ": "+ e.getMessage(), e);
    }

    /**
     * Creates the "net.galbenia.ajax.theme" storage area unless a GET on it already returns 200. Any
     * other status leads to a create attempt.
     */
    private void createRootNamespace(InvocationContext invocationContext) throws Exception {

        URI storageAreaURI = new URI(invocationContext.getStorageService() + "/" + "net.galbenia.ajax.theme");
        
        // Check for existence of root namespace
        HttpResponse checkResponse = null;
        try {
        	checkResponse = sendBasicJFSGet(invocationContext, storageAreaURI, CT_RDF);
        	logger.debug("Checking existence of storageArea : " + checkResponse.getStatusLine());
            int statusCode = checkResponse.getStatusLine().getStatusCode();
            // A 200 means the area already exists; nothing is created, and namespaceInit is left
            // unchanged.
            if(statusCode == HttpStatus.SC_OK) {
                return;
            } else if (statusCode == HttpStatus.SC_FORBIDDEN) {
            	logger.debug("AuthKey on storage area is wrong!");
            }
        } finally {
            if(checkResponse!=null) {
                HttpResponseUtil.finalize(checkResponse);
            }
        }

        // The storage area description is an RDF StorageArea element carrying the label and a
        // historyMode of "none".
        Document nsDoc = XmlUtil.getNewXMLDoc();
        Element nsElem = nsDoc.createElementNS("http://galbenia.net/xmlns/foundation/1.0/", "StorageArea");
        nsElem.setAttribute("xmlns","http://galbenia.net/xmlns/foundation/1.0/");
        nsElem.setAttribute("xmlns:rdf","http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        nsElem.setAttribute("xmlns:rdfs","http://www.w3.org/2000/01/rdf-schema#");
        nsElem.setAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#","rdf:about", "");
        Element labelElem = nsDoc.createElementNS("http://www.w3.org/2000/01/rdf-schema#","rdfs:label");

        labelElem.appendChild(nsDoc.createTextNode(THEME_STORAGE));
        nsElem.appendChild(labelElem);
        
        Element historyElem = nsDoc.createElementNS("http://galbenia.net/xmlns/foundation/1.0/", "historyMode");
        historyElem.appendChild(nsDoc.createTextNode("none"));
        nsElem.appendChild(historyElem);
        
        nsDoc.appendChild(nsElem);

        // create name space
        createNamespace(invocationContext, nsDoc, "net.galbenia.ajax.theme");
        // createNamespace only logs a reply other than 201 or 409, so this flag becomes true after
        // any reply to the post.
        namespaceInit = true;
    }

    /**
     * Leaves an existing "active" resource alone. Otherwise it creates one named "active"
     * containing "default". A 409 is accepted alongside 201; any other status throws
     * HttpException.
     */
    private void initActiveTheme(InvocationContext invocationContext) throws URISyntaxException, HttpException, IOException, OAuthException {
        // Check if active theme and if not create it
        HttpResponse checkResponse = null;
        HttpResponse response = null;
        try {
            checkResponse = sendBasicJFSGet(invocationContext, invocationContext.getActiveThemeUri(), "text/plain");
            int statusCode = checkResponse.getStatusLine().getStatusCode();
            if(HttpStatus.SC_OK == statusCode) {
                return;
            } else {
                String themeName = "default";
                HttpEntity entity = new StringEntity(themeName,"UTF-8");
                response = addResourceToStorage(invocationContext, "active", entity, true);
                statusCode = response.getStatusLine().getStatusCode();
                if(statusCode != HttpStatus.SC_CREATED && statusCode != HttpStatus.SC_CONFLICT) {
                    throw new HttpException("Error initializing active theme : " + response.getStatusLine().toString());
                }
            }
        } finally {
            if(checkResponse != null) {
                HttpResponseUtil.finalize(checkResponse);
            }
            if(response != null) {
                HttpResponseUtil.finalize(response);
            }
        }
    }

    /**
     * Builds the theme RDF: a jfs:Theme element with the label and one jfs:ThemeFile per stored
     * file. Each ThemeFile carries the file name, the content type derived from that name, and the
     * storage URI. The map is a HashMap, so the file order, and with it the concatenation order of
     * CSS and JS, does not follow the zip order.
     */
    private Document createThemeRDF(Map<String, URI> files, String themeName, InvocationContext invocationContext) throws ParserConfigurationException {
        Document nsDoc = XmlUtil.getNewXMLDoc();
        Element nsElem = nsDoc.createElementNS("http://galbenia.net/xmlns/foundation/1.0/", "jfs:Theme");
        
        addNamespaceWithPrefix(nsElem,"http://galbenia.net/xmlns/foundation/1.0/","jfs");
        addNamespaceWithPrefix(nsElem,"http://www.w3.org/1999/02/22-rdf-syntax-ns#","rdf");
        addNamespaceWithPrefix(nsElem,"http://www.w3.org/2000/01/rdf-schema#","rdfs");
        
        nsElem.setAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#","rdf:about", "");
        Element labelElem = nsDoc.createElementNS("http://www.w3.org/2000/01/rdf-schema#", "rdfs:label");
        labelElem.appendChild(nsDoc.createTextNode(themeName));
        nsElem.appendChild(labelElem);
        for (String fileName : files.keySet()) {
            String uri = files.get(fileName).toString();
            
            Element themeFileElem = nsDoc.createElementNS("http://galbenia.net/xmlns/foundation/1.0/", "jfs:ThemeFile");
            themeFileElem.setAttributeNS("http://galbenia.net/xmlns/foundation/1.0/", "jfs:filename", fileName);
            themeFileElem.setAttributeNS("http://galbenia.net/xmlns/foundation/1.0/", "jfs:contentType", getContentTypeFromFileName(fileName));
            themeFileElem.setAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "jfs:storageURI", uri);
            nsElem.appendChild(themeFileElem);
        }
        nsDoc.appendChild(nsElem);
        return nsDoc;
    }

    private void addNamespaceWithPrefix(Element node, String namespaceUri, String prefix) {
        String namespacePrefix = "xmlns:" + prefix;
        // The namespace declaration is added as a plain attribute, so the serialized document
        // declares the prefix.
        node.setAttribute(namespacePrefix,namespaceUri);
    }

    /**
     * POSTs the RDF description to the storage service root, with the namespace in a URL-encoded
     * Name header. A reply other than 201 or 409 is logged as an error but not thrown. The
     * returned status line is read from the response after it has been finalized.
     */
    private HttpOperationStatus createNamespace(InvocationContext invocationContext, Document nsDoc, String namespace)
            throws HttpException, IOException, URISyntaxException, TransformerException, OAuthException {
        URI postNamespaceUri = new URI(invocationContext.getStorageService());
        logger.debug("Creating namespace : " + postNamespaceUri);
        HttpHost host = new HttpHost(postNamespaceUri.getHost(),postNamespaceUri.getPort(),postNamespaceUri.getScheme()); 
        HttpEntityEnclosingRequest postNamespaceRequest = new BasicHttpEntityEnclosingRequest("POST", postNamespaceUri.toString());
        postNamespaceRequest.setEntity(new StringEntity(XmlUtil.xmlDocToString(nsDoc)));
        postNamespaceRequest.setHeaders(invocationContext.getCookieHeaders());
        postNamespaceRequest.addHeader(HTTP.CONTENT_TYPE, "application/rdf+xml");
        postNamespaceRequest.addHeader("Name", URLEncoder.encode(namespace,"UTF-8"));

        HttpResponse postNamespaceResponse = null;
        try {
        	postNamespaceResponse = sendJfsRequest(invocationContext.getLocalRequest(), host, postNamespaceRequest, invocationContext.getContext());
        	logger.debug("successfully sent postNamespace");
            if (postNamespaceResponse.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED && postNamespaceResponse.getStatusLine().getStatusCode() != HttpStatus.SC_CONFLICT) {
            	logger.error(NLS.bind(Messages.getServerString("ThemingHandler.createNamespace.errorCreatingNamespace"),
                              postNamespaceResponse.getStatusLine().getStatusCode(),
                              postNamespaceResponse.getStatusLine().getReasonPhrase()));
            }
        } finally {
            if (postNamespaceResponse != null) {
                HttpResponseUtil.finalize(postNamespaceResponse);
            }
        }
        return new HttpOperationStatus(postNamespaceResponse.getStatusLine(), postNamespaceResponse.getStatusLine().getReasonPhrase());
    }

    /**
     * Carries the status line and the message text that createTheme puts into its response.
     */
    private class HttpOperationStatus {
        private final StatusLine statusLine;
        private final String explanation;
        
        public HttpOperationStatus(StatusLine statusLine, String explanation) {            
            this.statusLine = statusLine;
            this.explanation = explanation;
        }
        
        public StatusLine getStatusLine() {
            return statusLine;
        }
        
        public String getExplanation() {
            return explanation;
        }
    }

	private HttpResponse sendJfsRequest(HttpRequest localRequest,
			HttpHost remoteHost,
			HttpRequest remoteRequest,
			HttpContext context)
			throws HttpException, IOException, URISyntaxException, OAuthException {
		// The local request argument is not passed on; every call is sent by sendLocalRequest.
		return sendLocalRequest(remoteHost, remoteRequest, context);
	}
	
    /**
     * Every storage call is signed with OAuth. It uses the implicit key for "net.galbenia.ajax.theme"
     * under the ADMIN authority, not the calling user's identity. The secret and the token are
     * masked in the debug output.
     */
    private HttpResponse sendLocalRequest(HttpHost remoteHost,HttpRequest request, HttpContext context) throws HttpException, IOException, URISyntaxException, OAuthException {
        HttpServletRequest attribute = (HttpServletRequest)context.getAttribute("javax.servlet.servlet-request");
        IOAuthImplicitKeyService.KeyAndSecret keyAndSecret = null;
        String accessTokenStr = null;
       
		// The key, secret and access token are looked up again on every call rather than cached.
		keyAndSecret = AjaxServices.getImplicitKeyService().getKeyAndSecret("net.galbenia.ajax.theme",ADMIN);
        logger.debug("keyAndSecret(key : "+keyAndSecret.key+", secret : ****)");
        accessTokenStr = AjaxServices.getImplicitKeyService().getAccessToken(keyAndSecret.key,ADMIN);
        logger.debug("accessTokenStr : ****");
  
        OAuthConsumerProperties consumerProps = new OAuthConsumerProperties(keyAndSecret.key,keyAndSecret.secret);
        OAuthAccessToken accessToken = new OAuthAccessToken(accessTokenStr,keyAndSecret.secret);
        OAuthHelper.addAuthorizationHeader(request, null, consumerProps, accessToken, false);
        HttpResponse result = httpClientService.send(remoteHost, request);

        StatusLine status = result.getStatusLine();
        logger.debug("Call status : " + status);
        
        // These two statuses become exceptions in every storage call, whichever operation makes
        // it; handle maps both to 204 unless a caller such as handleActiveThemeRequest catches
        // them first.
        if (status.getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE) {
            throw new ServiceUnavailableException();
        }
        
        if (status.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
            throw new ForbiddenStorageAccessException();
        }
        return result;
    }
    
	/**
	 * Rebases a stored theme URI onto the current storage service. Everything from
	 * "/net.galbenia.ajax.theme/" on is appended to the service root, so any prefix X in
	 * "X/net.galbenia.ajax.theme/abc" is replaced by the configured service root. Values without
	 * that segment, and null, are returned as they are.
	 */
	private static String jpiToUrl(String jpi, InvocationContext ctx) {
        if (jpi == null) {
            return jpi;
        }
        int index = jpi.indexOf("/net.galbenia.ajax.theme/");
        if (index != -1) {
            return ctx.getStorageService() + jpi.substring(index);
        } else {
            return jpi;
        }
    }
}
