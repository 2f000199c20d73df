/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.repository.service.internal;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;

/** The request a REST service is serving, set by the host's dispatch. */
public class TeamServiceContext {
    private static final ThreadLocal<TeamServiceContext> CURRENT = new ThreadLocal<TeamServiceContext>();
    private static volatile ServletContext servletContext;

    private final HttpServletRequest request;
    private final HttpServletResponse response;

    private TeamServiceContext(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    /** Host side: binds the request to this thread (null clears it). */
    public static void setCurrent(HttpServletRequest request, HttpServletResponse response) {
        if (request == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(new TeamServiceContext(request, response));
        }
    }

    public static void setServletContext(ServletContext context) {
        servletContext = context;
    }

    public static TeamServiceContext getCurrent() {
        return CURRENT.get();
    }

    public static ServletContext getServletContext() {
        return servletContext;
    }

    /** Runs the work with the server's own rights; the stand-in has one process and no rights checks inside it. */
    public static <T> T runAsAdmin(ITransactionRunnable<T> runnable) throws TeamRepositoryException {
        return runnable.run();
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public boolean isUserInRole(String role) {
        return request.isUserInRole(role);
    }
}
