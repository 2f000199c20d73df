/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.repository.service;

import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.internal.TeamServiceContext;

/**
 * A REST service that handles raw servlet requests. The host hands it the path after the service name
 * (with its leading slash); by default it calls perform_&lt;METHOD&gt; with that path without the slash.
 */
public abstract class TeamRawService extends AbstractService implements Serializable {
    private static final long serialVersionUID = 1L;

    public void service(String method, String pathInfo, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String uri = pathInfo == null ? "" : pathInfo.startsWith("/") ? pathInfo.substring(1) : pathInfo;
        if ("GET".equals(method)) {
            perform_GET(uri, request, response);
        } else if ("POST".equals(method)) {
            perform_POST(uri, request, response);
        } else if ("PUT".equals(method)) {
            perform_PUT(uri, request, response);
        } else if ("DELETE".equals(method)) {
            perform_DELETE(uri, request, response);
        } else {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }

    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    /** The signed-in caller, or the guest contributor for an anonymous one. */
    public Contributor getAuthenticatedContributor() {
        String user = TeamServiceContext.getCurrent().getRequest().getRemoteUser();
        return user == null ? Contributor.GUEST : new Contributor(UUID.nameUUIDFromBytes(user.getBytes()));
    }
}
