/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app;

/**
 * The state of the request being served. The handler set here lets a call to this server be
 * dispatched in process; the stand-in always sends over HTTP, so there is none to keep.
 */
public class ServletThreadContext {
    private static final ServletThreadContext CURRENT = new ServletThreadContext();

    public static ServletThreadContext getCurrent() {
        return CURRENT;
    }

    public void setServletDispatchingHandler(Object handler) {
        // nothing is dispatched in process
    }
}
