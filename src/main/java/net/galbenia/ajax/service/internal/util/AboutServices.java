/*
 * Looks up the about-services helper through the remote root services for the request, and caches
 * the instance name in static fields shared by every request, reloading it at most once per
 * timeout.
 */
package net.galbenia.ajax.service.internal.util;

import com.ibm.team.jfs.app.discovery.utils.AboutServicesUtil;

import javax.servlet.http.HttpServletRequest;

public class AboutServices
{
    /**
     * 600000 ms is ten minutes.
     */
    static final long TIMEOUT = 600000L;
    static long expires;
    static transient String instanceName;
    
    public static AboutServicesUtil forRequest(HttpServletRequest request)
    {
        try
        {
        	return AboutServicesUtil.instance(RootServices.remote(request).getAboutServicesUrl());
        }
        catch (Exception ex)
        {
            throw new RuntimeException();
        }
    }
    
    public static String getInstanceName(HttpServletRequest request)
    {
        // Cached instance name is refreshed once the timeout has elapsed
        if (expires < System.currentTimeMillis())
        {
            // The expiry is moved forward before the lookup, so if the lookup throws, no retry
            // happens for ten minutes and the previous name is returned (null on the first call).
            expires = System.currentTimeMillis() + TIMEOUT;
            instanceName = forRequest(request).getInstanceName();
        }
        return instanceName;
    }
}
