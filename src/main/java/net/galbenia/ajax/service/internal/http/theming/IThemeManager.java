/*
 * Contract for managing themes. Setters inject the storage and query service URLs, the OAuth key
 * service and the HTTP client, and init is declared alongside them. Callers can then list themes,
 * read or set the active one, delete themes, fetch theme CSS, JS or single files, and create a
 * theme from a zip stream.
 */
package net.galbenia.ajax.service.internal.http.theming;

import com.ibm.team.http.client.IHttpClientService;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;

import java.io.InputStream;

import org.w3c.dom.Document;

public interface IThemeManager {
	
	public void setStorageUrl(String url);
	
	public void setQueryServiceUrl(String queryUrl);
	
	public void setKeyService(IOAuthImplicitKeyService keyService);
	
	public void setHttpClientService(IHttpClientService httpClientService);
	
	public void init() throws Exception;
	
	public String getActiveThemeName();
	
	public String[] getThemeList();
	
	/**
	 * Activation receives the request's InvocationContext, while the other operations take plain
	 * names or URIs.
	 */
	public void setActiveTheme(String themeName, InvocationContext context) throws Exception;
	
	public Document getActiveTheme() throws Exception;
	
	public void deleteTheme(String themeName) throws Exception;
	
	/**
	 * CSS and JS are fetched by namespace string, single theme files by URI.
	 */
	public String getThemeCSS(String namespace) throws Exception;
	
	public String getThemeJS(String namespace) throws Exception;
	
	public String getThemeFile(String fileUri) throws Exception;
	
	public void createTheme(String name, InputStream zipStream) throws Exception;
	
}
