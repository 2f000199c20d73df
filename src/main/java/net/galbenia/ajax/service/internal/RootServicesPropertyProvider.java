/*
 * Fetches root-services data through RootServicesUtil on each call and writes it, with environment
 * flags and OAuth and friend domain lists, as JavaScript statements into a char array. start and
 * stop set and clear the bundle context that getRequiredProperty checks first. The fetch uses the
 * server's local address, while the browser-facing address is passed as the logical target and fed
 * to useDataServerRoot to decide whether _dataServerRoot is written. A failed fetch leaves fetched
 * values null, written as JavaScript null, and _oauthDomains as an empty array.
 */
package net.galbenia.ajax.service.internal;

import net.galbenia.ajax.service.internal.util.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.util.HostUtil;

import java.io.CharArrayWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.galbenia.ajax.model.IAjaxModuleHttpRequest;
import net.galbenia.ajax.model.IRequiredPropertyProvider;
import net.galbenia.ajax.service.internal.util.EnvironmentUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Builds a JavaScript fragment that assigns root-services values to net.galbenia.ajax properties.
 * Returns an empty array when not started or when no HTTP client service is registered.
 */
public class RootServicesPropertyProvider implements IRequiredPropertyProvider {

	private static final Log LOGGER = LogFactory.getLog(RootServicesPropertyProvider.class);
	/**
	 * Holds each root-services URL whose fetch has failed, so its warning is logged once; the
	 * synchronized wrapper lets concurrent requests share it.
	 */
	private static Set<String> errLogMap = Collections.synchronizedSet(new HashSet<String>());

	private BundleContext context;


	public char[] getRequiredProperty(String id, IAjaxModuleHttpRequest httpRequest) {
		if (context != null) {
			// Only the presence of the client service is checked; it is looked up by interface
			// name and not obtained with getService.
			ServiceReference sr = context.getServiceReference("com.ibm.team.http.client.IHttpClientService"); //$NON-NLS-1$
			if (sr != null) {
				String rootServices = null;
				String storageService = null;
				String queryService = null;
				String infoCenterRoot = null;
				String oauthRealmName = null;
				String viewletServiceRoot = null;
				String viewletWebUIRoot = null;
				List<String> oauthDomains = null;
				String rootServicesURL;
				String logicalRootServicesURL;

				// rootServices URL restricted to using local IP & ports 

				try {
					// The local IP and port send the fetch straight to this server; the logical
					// URL uses the host name and port the browser addressed. A context path of
					// /ccm gives a path of /ccm/rootservices in both.
					rootServicesURL = new URL(httpRequest.getScheme(), httpRequest.getLocalAddr(), httpRequest.getLocalPort(), 
												httpRequest.getContextPath() + "/rootservices").toString();
					// logical rootServices URL uses the logical hostname:port the browser is
					// connecting from
					logicalRootServicesURL = new URL(httpRequest.getScheme(), httpRequest.getServerName(), 
												httpRequest.getServerPort(), httpRequest.getContextPath() + "/rootservices").toString();
				} catch (MalformedURLException e) {
					// Rethrown unchecked, so the failure reaches the caller instead of producing
					// output.
					throw new RuntimeException(e);
				}				

				try {
					HttpHost logicalTarget = new HttpHost(httpRequest.getServerName(), httpRequest.getServerPort(), httpRequest.getScheme());
					RootServicesUtil rootServicesUtil = RootServicesUtil.instance(rootServicesURL, logicalTarget);
					rootServices = rootServicesUtil.getUrl();
					storageService = rootServicesUtil.getStorageService();
					queryService = rootServicesUtil.getQueryService();
					infoCenterRoot = rootServicesUtil.getInfoCenterRoot();
					oauthRealmName = rootServicesUtil.getOauthRealmName();
					viewletServiceRoot = rootServicesUtil.getViewletServiceRoot();
					viewletWebUIRoot = rootServicesUtil.getViewletWebUIRoot();
					oauthDomains = rootServicesUtil.getOauthDomains();
				}
				catch (Exception e) {
					// add returns true only on the first failure for a URL, so repeats stay
					// silent. Values read before the exception keep their results; the rest stay
					// null.
					if (errLogMap.add(rootServicesURL)) {
						LOGGER.warn("Error fetching root services information from " + rootServicesURL+": "+e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
	
				// generate the JavaScript properties assignment
				CharArrayWriter caw = new CharArrayWriter();
				caw.append("net.galbenia.ajax._rootServices = "); //$NON-NLS-1$
				// Each string value becomes a single-quoted literal, or bare null when absent,
				// followed by ";\n".
				if (rootServices == null) {
					caw.append("null"); //$NON-NLS-1$
				}
				else {
					caw.append("'" + rootServices + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				caw.append(";\n"); //$NON-NLS-1$
				caw.append("net.galbenia.ajax._storageService = "); //$NON-NLS-1$
				if (storageService == null) {
					caw.append("null"); //$NON-NLS-1$
				}
				else {
					caw.append("'" + storageService + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				caw.append(";\n"); //$NON-NLS-1$
				caw.append("net.galbenia.ajax._queryService = "); //$NON-NLS-1$
				if (queryService == null) {
					caw.append("null"); //$NON-NLS-1$
				}
				else {
					caw.append("'" + queryService + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				caw.append(";\n"); //$NON-NLS-1$
				caw.append("net.galbenia.ajax._infoCenterRoot = "); //$NON-NLS-1$
				if (infoCenterRoot == null) {
					caw.append("null"); //$NON-NLS-1$
				}
				else {
					caw.append("'" + infoCenterRoot + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				caw.append(";\n"); //$NON-NLS-1$
				caw.append("net.galbenia.ajax._oauthRealmName = "); //$NON-NLS-1$
				if (oauthRealmName == null) {
					caw.append("null"); //$NON-NLS-1$
				}
				else {
					caw.append("'" + oauthRealmName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				caw.append(";\n"); //$NON-NLS-1$

				caw.append("net.galbenia.ajax._viewletServiceRoot = "); //$NON-NLS-1$
				if (viewletServiceRoot == null) {
					caw.append("null"); //$NON-NLS-1$
				}
				else {
					caw.append("'" + viewletServiceRoot + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				caw.append(";\n"); //$NON-NLS-1$
				
				caw.append("net.galbenia.ajax._viewletWebUIRoot = "); //$NON-NLS-1$
				if (viewletWebUIRoot == null) {
					caw.append("null"); //$NON-NLS-1$
				}
				else {
					caw.append("'" + viewletWebUIRoot + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				caw.append(";\n"); //$NON-NLS-1$

				caw.append("net.galbenia.ajax._hasLocalRepository = "); //$NON-NLS-1$
				caw.append(EnvironmentUtil.hasLocalRepository() ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
				caw.append(";\n"); //$NON-NLS-1$

				caw.append("net.galbenia.ajax._proxyLegacyMode = "); //$NON-NLS-1$
				caw.append(EnvironmentUtil.isProxyLegacyMode() ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
				caw.append(";\n"); //$NON-NLS-1$

				// _dataServerRoot is written only when useDataServerRoot returns true, which
				// requires both URLs to be non-null.
				if(useDataServerRoot(logicalRootServicesURL, viewletServiceRoot)) {
					caw.append("net.galbenia.ajax._dataServerRoot = "); //$NON-NLS-1$
					if (viewletServiceRoot == null) {
						caw.append("null"); //$NON-NLS-1$
					}
					else {
						caw.append("'" + viewletServiceRoot + "'"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					caw.append(";\n"); //$NON-NLS-1$					
				}
				caw.append("net.galbenia.ajax._oauthDomains = ["); //$NON-NLS-1$
				if (oauthDomains != null) {
					// Copied so that appending slashes does not change the list RootServicesUtil
					// returned.
					oauthDomains = new ArrayList<String>(oauthDomains);
					fixAuthDomains(oauthDomains);
					// A comma goes before every element but the first, so two domains give
					// ['a/','b/'].
					boolean addComma = false;
					for (String curDomain : oauthDomains) {
						if (addComma) {
							caw.append(","); //$NON-NLS-1$
						}
						else {
							addComma = true;
						}
						caw.append("'" + curDomain + "'"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				caw.append("];\n"); //$NON-NLS-1$

				FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
				// Without a friends config the list is empty and _friendDomains is written as [].
				List<IFriend> friends = (friendsConfig != null) ? friendsConfig.getFriends() :
					new ArrayList<IFriend>();
				
				
				// Collects the domains of every friend in order, duplicates kept, into a new list,
				// then normalises them like the OAuth domains.
				oauthDomains = new ArrayList<String>();
				for (IFriend curFriend : friends) {
					oauthDomains.addAll(curFriend.getOauthDomainURIs());
				}
				fixAuthDomains(oauthDomains);
				
				caw.append("net.galbenia.ajax._friendDomains = ["); //$NON-NLS-1$
				boolean addComma = false;
				for (String curDomain : oauthDomains) {
					if (addComma) {
						caw.append(","); //$NON-NLS-1$
					}
					else {
						addComma = true;
					}
					caw.append("'" + curDomain + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				caw.append("];\n"); //$NON-NLS-1$

				context.ungetService(sr);
				return caw.toCharArray();
			}
		}
		return new char[0];
	}

	/**
	 * Appends "/" in place to each entry that lacks one, so "x/jts" becomes "x/jts/" and "x/jts/"
	 * is unchanged; the list must be mutable and its entries non-null.
	 */
	static void fixAuthDomains(List<String> oauthDomains) {
		for (int i = 0; i < oauthDomains.size(); i++) {
			if (!oauthDomains.get(i).endsWith("/")) { //$NON-NLS-1$
				oauthDomains.set(i, oauthDomains.get(i) + "/"); //$NON-NLS-1$
			}
		}
	}

	public void start(BundleContext context) throws Exception {
		// Once set, getRequiredProperty can produce output; stop clears it and calls then return
		// an empty array.
		this.context = context;

	}

	public void stop(BundleContext context) throws Exception {
		this.context = null;
	}
	
	/**
	 * Returns false when either string is null, when a local repository exists, or when either
	 * string fails URI parsing. Otherwise returns true when HostUtil.authorityEquiv reports the
	 * authorities different, or when they match and the data server path lies outside the context
	 * root.
	 */
	private boolean useDataServerRoot(String rootServicesStr, String dataServerStr) {
		if(rootServicesStr == null) {
			return false;
		}
		if(dataServerStr == null) {
			return false;
		}
		if(EnvironmentUtil.hasLocalRepository()) {
			return false;  // always use proxy servers when local repo installed
		}
		
		URI rootServicesUri = null;
		URI dataServerUri = null;
		try {
			rootServicesUri = new URI(rootServicesStr);
			dataServerUri = new URI(dataServerStr);			
		} catch (URISyntaxException e) {
		}
		boolean useDSR=false;
		
		if(rootServicesUri != null && dataServerUri != null) {
			// dataserver might be the same host & port as our proxy servers
			if(HostUtil.authorityEquiv(rootServicesUri, dataServerUri)) {
				String rootServicesPath = rootServicesUri.getPath();
				// The root-services string is built above to end in /rootservices, so indexOf
				// finds it; a path of /ccm/rootservices gives a context root of /ccm.
				String contextRoot = rootServicesPath.substring(0, rootServicesPath.indexOf("/rootservices")); //$NON-NLS-1$
				
				String dataServerPath = dataServerUri.getPath();
				// With context root /ccm, data server paths /ccm and /ccm/vs count as inside
				// (result false), while /vs and /ccmx count as outside (result true). An empty
				// context root makes any path starting with "/" count as inside.
				boolean dataServerInContextRoot = dataServerPath.equals(contextRoot) ||
					dataServerPath.matches("^" +  contextRoot +"/.*$"); //$NON-NLS-1$ //$NON-NLS-2$
				if(! dataServerInContextRoot) {
					useDSR = true;
				}
			} else {
				useDSR = true;
			}
		}
		
		return useDSR;
		

	}


}
