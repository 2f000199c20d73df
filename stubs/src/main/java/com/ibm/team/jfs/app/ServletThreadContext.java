/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app;

/**
 * Per-thread state of the request being served. The handler set here lets a call to this server be
 * dispatched in process; the stand-in always sends over HTTP, so it is only held.
 */
public class ServletThreadContext {
    private static final ThreadLocal<ServletThreadContext> CURRENT = new ThreadLocal<ServletThreadContext>() {
        @Override
        protected ServletThreadContext initialValue() {
            return new ServletThreadContext();
        }
    };

    private Object servletDispatchingHandler;

    public static ServletThreadContext getCurrent() {
        return CURRENT.get();
    }

    public void setServletDispatchingHandler(Object handler) {
        this.servletDispatchingHandler = handler;
    }

    public Object getServletDispatchingHandler() {
        return servletDispatchingHandler;
    }
}
