package net.galbenia.ajax.service.internal.util;

import net.galbenia.ajax.service.internal.util.RootServicesUtil;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpHost;

/**
 * Both factories fetch the root services document from the server's own local address. They differ
 * only in the logical host passed along with it.
 */
public class RootServices {
	

	
    /**
     * Returns a <code>RootServicesUtil</code> instance for the root services
     * document at the local address, using the local address and port
     * as the logical host.
     * 
     * @param request The HttpServletRequest
     * @return RootServicesUtil The local RootServicesUtil
     */
    public static RootServicesUtil local(HttpServletRequest request) {
        
        try {
			String rootServicesUrl = new URL(request.getScheme(), request.getLocalAddr(), request.getLocalPort(), request.getContextPath() + Constants.PATH_ROOT_SERVICES).toString();
			HttpHost logicalHost = new HttpHost(request.getLocalAddr(), request.getLocalPort(), request.getScheme());
	        return RootServicesUtil.instance(rootServicesUrl, logicalHost);
		} catch (MalformedURLException e) {
			// A bad scheme or port surfaces as an unchecked exception, so callers need no throws
			// clause.
			throw new RuntimeException(e);
		}
    }
    
    /**
     * Returns a <code>RootServicesUtil</code> instance for the root services
     * document at the local address, using the server name and port
     * of the client request as the logical host.
     * 
     * @param request The HttpServletRequest
     * @return RootServicesUtil The remote RootServicesUtil
     */
    public static RootServicesUtil remote(HttpServletRequest request) {
        
        try {
			String rootServicesUrl = new URL(request.getScheme(), request.getLocalAddr(), request.getLocalPort(), request.getContextPath() + Constants.PATH_ROOT_SERVICES).toString();
			// Unlike local(), the logical host comes from the server name and port the client
			// addressed.
			HttpHost logicalHost = new HttpHost(request.getServerName(), request.getServerPort(), request.getScheme());
	        return RootServicesUtil.instance(rootServicesUrl, logicalHost);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
    }

}
