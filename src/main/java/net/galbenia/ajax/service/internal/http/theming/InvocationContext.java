/*
 * Wraps one incoming HTTP request, its response and the HttpContext, and answers the questions the
 * theming code asks about that request. The servlet request and response, the root services
 * helper, the self root and the theme file root path are looked up on first access and cached in
 * fields for later calls. Path predicates take the request path from the _theming segment onward
 * and split it on slashes. They then test the HTTP method, the second segment and the segment
 * count to classify the request. Root service checks and the override attributes decide whether
 * the request may be processed at all.
 */
package net.galbenia.ajax.service.internal.http.theming;

import static net.galbenia.ajax.service.internal.http.theming.ThemingConstants.NS_THEMING;
import static net.galbenia.ajax.service.internal.http.theming.ThemingConstants.PATH_ACTIVE;
import static net.galbenia.ajax.service.internal.http.theming.ThemingConstants.PATH_THEMING;
import static net.galbenia.ajax.service.internal.http.theming.ThemingConstants.PATH_THEMING_SEGMENT;
import static net.galbenia.ajax.service.internal.http.theming.ThemingConstants.REQ_ACTIVE;
import static net.galbenia.ajax.service.internal.http.theming.ThemingConstants.REQ_ALL_THEME_CSS;
import static net.galbenia.ajax.service.internal.http.theming.ThemingConstants.REQ_ALL_THEME_JS;
import static net.galbenia.ajax.service.internal.http.theming.ThemingConstants.REQ_DISABLE;
import static net.galbenia.ajax.service.internal.http.theming.ThemingConstants.REQ_LIST;
import static net.galbenia.ajax.service.internal.http.theming.ThemingConstants.REQ_RESOURCE;
import static net.galbenia.ajax.service.internal.http.theming.ThemingConstants.REQ_SAVE;
import static net.galbenia.ajax.service.internal.http.theming.ThemingConstants.SLASH;
import static net.galbenia.ajax.service.internal.http.theming.ThemingConstants.THEME_FILE;

import net.galbenia.ajax.service.internal.util.RootServicesUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.service.internal.util.RequestUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

public class InvocationContext {


	private static Log logger = LogFactory.getLog(InvocationContext.class);

	private HttpRequest localRequest;
	private HttpResponse response;
	private HttpContext context;
	private HttpServletRequest servletRequest;
	/**
	 * Built on first use by getRootServicesUtil, then reused for every storage and query service
	 * lookup.
	 */
	private RootServicesUtil rootServicesUtil;
	private String mainNSFrontsideUrl;
	private String themeFileRootPath;
	/**
	 * Scheme, authority and context path of this request, cached once computed.
	 */
	private String selfRoot;
	private HttpServletResponse servletResponse;
	
	public InvocationContext (HttpRequest localRequest, HttpResponse response, HttpContext context) {
		this.localRequest = localRequest;
		this.response = response;
		this.context = context;
	}
	
	/**
	 * Reads the servlet request from a context attribute on the first call. If the attribute is
	 * absent the field stays null, and the lookup is repeated on the next call.
	 */
	public HttpServletRequest getServletRequest() {
		if (isNull(servletRequest)) {
			this.servletRequest = (HttpServletRequest)context.getAttribute("javax.servlet.servlet-request");
		}
		return this.servletRequest;
	}
	
	public HttpServletResponse getServletResponse() {
		if (isNull(servletResponse)) {
			this.servletResponse = (HttpServletResponse)context.getAttribute("javax.servlet.servlet-response");
		}
		return servletResponse;
	}
	
	public HttpRequest getLocalRequest() {
		return localRequest;
	}
	public HttpResponse getResponse() {
		return response;
	}
	public HttpContext getContext() {
		return context;
	}
	
	public void initRootServicesUtil() {
		try {
			HttpServletRequest servletRequest = getServletRequest();
			URL url = new URL(servletRequest.getScheme(), servletRequest.getLocalAddr(), servletRequest.getLocalPort(), servletRequest.getContextPath()+"/rootservices");
			HttpHost logicalHost = new HttpHost(servletRequest.getServerName(), servletRequest.getServerPort(), servletRequest.getScheme());
			this.rootServicesUtil = RootServicesUtil.instance(url.toString(), logicalHost);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds the helper lazily, so the first call needs the servlet request attribute to be
	 * present in the context.
	 */
	public RootServicesUtil getRootServicesUtil() {
		if (rootServicesUtil == null)
			initRootServicesUtil();
		return rootServicesUtil;
	}
	
	public String getStorageService() {
		return getRootServicesUtil().getStorageService();
	}
	
	public String getQueryService() {
		return getRootServicesUtil().getQueryService();
	}
	
	// Frontside URL is hard-coded
	public String getMainNSFrontsideUrl() {
		if (mainNSFrontsideUrl == null)
			mainNSFrontsideUrl = "/jazz/_theming/resources";
		return mainNSFrontsideUrl;
	}
	
	public String getSelfRoot() {
		if (isNull(selfRoot)) {
			URI reqUri;
			try {
				reqUri = new URI(localRequest.getRequestLine().getUri());
				selfRoot = reqUri.getScheme() + "://" + reqUri.getAuthority() + context.getAttribute("net.galbenia.ajax.service.ServletContextPath");
			} catch (URISyntaxException e) {
				logger.error("Incoming request has invalid URI.", e);
				throw new RuntimeException(e);
			}
		}
		return selfRoot;
	}
	
	
	private boolean isNull(Object obj) {
		if (obj == null)
			return true;
		else 
			return false;
	}

	/**
	 * For a self root R this caches R/_theming/themeFile/.
	 */
	public String getThemeFileRootPath() {
		if (isNull(themeFileRootPath))
			themeFileRootPath = getSelfRoot() + PATH_THEMING + SLASH + THEME_FILE + SLASH;
		return themeFileRootPath;
	}
	
	/**
	 * getSelfRoot either returns a concatenated string or throws, so this is true whenever it
	 * returns.
	 */
	public boolean hasSelfRoot() {
		 return !isNull(getSelfRoot());
	}
	
	public boolean hasStorageService() {
		return !isNull(getStorageService());
	}
	
	public boolean hasQueryService() {
		return !isNull(getQueryService());
	}
	
	/**
	 * All three must be present. The storage and query checks each go through the lazily built
	 * root services helper.
	 */
	public boolean hasGoodRootServices() {
		if (hasSelfRoot() && hasStorageService() && hasQueryService())
			return true;
		else
			return false;
	}
	
	/**
	 * hasGoodRootServices is evaluated first. Without good root services, only a GET carrying a JS
	 * or CSS override attribute is let through.
	 */
	public boolean isOkToProcessRequest() {
		if (hasGoodRootServices() || (isGet() && isThemeOverride()))
			return true;
		else 
			return false;
	}
	
	public boolean isThemeOverride() {
		if (isOverrideJS() || isOverrideCSS())
			return true;
		else
			return false;
		
	}
	
	/**
	 * An override is flagged by the attribute merely being present, whatever its value.
	 */
	public boolean isOverrideJS() {
		return !isNull(context.getAttribute("net.galbenia.ajax.theming._overrideJS"));
	}
	
	public boolean isOverrideCSS() {
		return !isNull(context.getAttribute("net.galbenia.ajax.theming._overrideCSS"));
	}
	
	/**
	 * Keeps the path from the first _theming occurrence onward, so /jazz/_theming/active/x gives
	 * _theming/active/x. On a URI syntax error it returns null. If _theming is absent, indexOf
	 * gives -1 and substring throws StringIndexOutOfBoundsException.
	 */
	public String getPathInfo() {
		String result = null;
		try {
			URI requestUri = new URI(getLocalRequest().getRequestLine().getUri());
			result = requestUri.getPath().substring(requestUri.getPath().indexOf(PATH_THEMING_SEGMENT));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public Header[] getCookieHeaders() {
		return getLocalRequest().getHeaders("Cookie");
	}
	
	public boolean isGet() {
		return "GET".equals(localRequest.getRequestLine().getMethod());
	}
	
	public boolean isDelete() {
		return "DELETE".equals(localRequest.getRequestLine().getMethod());
	}
	
	public boolean isPost() {
		return "POST".equals(localRequest.getRequestLine().getMethod());
	}
	
	/**
	 * Element 0 is always _theming and element 1 the request kind. _theming/resource/a/b.css gives
	 * [_theming, resource, a, b.css]. String.split drops trailing empty strings, so _theming/list/
	 * has length 2.
	 */
	public String[] getPathInfoArray() {
		return getPathInfo().split(SLASH);
	}
	
	public boolean isProperPathInfo() {
		if (getPathInfoArray().length >= 2)
			return true;
		else
			return false;
	}
	
	/**
	 * Any DELETE with exactly two segments matches. The second segment is not compared with any
	 * keyword.
	 */
	public boolean isDeleteTheme() {
		if (isDelete() && getPathInfoArray().length == 2)
			return true;
		else
			return false;
	}
	
	/**
	 * pathInfoArray[1] is read only after isProperPathInfo confirms a length of at least 2,
	 * because && short-circuits. POST _theming/save/Blue matches.
	 */
	public boolean isCreateTheme() {
		String [] pathInfoArray = getPathInfoArray();
		if (isPost() && isProperPathInfo() && REQ_SAVE.equals(pathInfoArray[1]) && pathInfoArray.length == 3)
			return true;
		else
			return false;
	}
	
	public boolean isSetActiveTheme() {
		String [] pathInfoArray = getPathInfoArray();
		if (isPost() && isProperPathInfo() && REQ_ACTIVE.equals(pathInfoArray[1]) && pathInfoArray.length == 3)
			return true;
		else
			return false;
	}
	
	/**
	 * Matches only a POST of exactly _theming/disable.
	 */
	public boolean isDisableTheme() {
		if (isPost() && isProperPathInfo() && REQ_DISABLE.equals(getPathInfoArray()[1]) && getPathInfoArray().length == 2)
			return true;
		else
			return false;
	}
	
	/**
	 * Extra segments after active are accepted, so any GET under _theming/active qualifies.
	 */
	public boolean isGetActiveTheme() {
		if (isGet() && isProperPathInfo() && REQ_ACTIVE.equals(getPathInfoArray()[1]))
			return true;
		else
			return false;
	}
	
	public boolean isGetThemeList() {
		if (isGet() && isProperPathInfo() && REQ_LIST.equals(getPathInfoArray()[1]))
			return true;
		else
			return false;
	}
	
	/**
	 * Needs more than three segments: _theming/resource/Blue/style.css has four and matches,
	 * _theming/resource/Blue does not.
	 */
	public boolean isGetThemeFile() {
		if (isGet() && isProperPathInfo() && REQ_RESOURCE.equals(getPathInfoArray()[1]) && getPathInfoArray().length > 3)
			return true;
		else
			return false;
	}
	
	public String getOverrideJsUri() {
		// Casts the raw attribute, so a non-String value would raise ClassCastException.
		return (String)context.getAttribute("net.galbenia.ajax.theming._overrideJS");
	}
	
	public String getOverrideCssUri() {
		return (String)context.getAttribute("net.galbenia.ajax.theming._overrideCSS");
	}
	
	/**
	 * Any segment count of two or more matches, so _theming/allThemeCSS/x also qualifies.
	 */
	public boolean isGetAllThemeCSS() {
		if (isGet() && isProperPathInfo() && REQ_ALL_THEME_CSS.equals(getPathInfoArray()[1]) && getPathInfoArray().length >= 2)
			return true;
		else
			return false;
	}
	
	public boolean isGetAllThemeJS() {
		if (isGet() && isProperPathInfo() &&   REQ_ALL_THEME_JS.equals(getPathInfoArray()[1]) && getPathInfoArray().length >= 2)
			return true;
		else
			return false;
	}
	
	public URI getActiveThemeUri() throws URISyntaxException {
		// For example, the storage service "S" gives "S/net.galbenia.ajax.theme/active".
		return new URI(getStorageService() + SLASH + NS_THEMING + SLASH + PATH_ACTIVE);
	}

	/**
	 * A missing query string returns false before parsing. Otherwise the result is true whenever a
	 * theme key is present.
	 */
	public boolean isPreview() throws URISyntaxException, UnsupportedEncodingException {
		if (getServletRequest().getQueryString() == null)
			return false;
		Map <String, List <String>> queryStringMap = RequestUtil.getQueryParams(getServletRequest().getQueryString());
		if (queryStringMap.containsKey("theme"))
			return true;
		else
			return false;
	}
	
	/**
	 * With ?theme=a&theme=b this returns a. The query string goes to the parser without the null
	 * check that isPreview makes.
	 */
	public String getPreviewTheme() throws UnsupportedEncodingException {
		Map <String, List <String>> queryStringMap = RequestUtil.getQueryParams(getServletRequest().getQueryString());
		if (queryStringMap.containsKey("theme"))
			return queryStringMap.get("theme").get(0);
			
		return null;
	}
	

	
	
}
