/* Stand-in of the platform: the host's part, which starts and serves the bundle as the platform server would. */
package com.ibm.team.server.standin;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IResponseProcessor;

import net.galbenia.ajax.service.auth.AuthProvider;
import net.galbenia.ajax.service.auth.AuthenticatingClientService;
import net.galbenia.ajax.service.auth.RemoteUser;
import net.galbenia.ajax.service.auth.RemoteUserException;

/** The platform's REST services: /service/&lt;binary name of the service interface&gt;/&lt;rest&gt;. */
class RestServices extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private final Map<String, TeamRawService> services = new ConcurrentHashMap<String, TeamRawService>();

    /** Registers the service under the nested interface of it that extends ITeamRestService. */
    void register(TeamRawService service) {
        for (Class<?> nested : service.getClass().getDeclaredClasses()) {
            if (nested.isInterface() && ITeamRestService.class.isAssignableFrom(nested)) {
                services.put(nested.getName(), service);
                return;
            }
        }
        throw new IllegalArgumentException("No REST interface in " + service.getClass());
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
        int slash = path.indexOf('/', 1);
        TeamRawService service = services.get(slash < 0 ? path.substring(1) : path.substring(1, slash));
        if (service == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        TeamServiceContext.setCurrent(request, response);
        try {
            service.service(request.getMethod(), slash < 0 ? "/" : path.substring(slash), request, response);
        } finally {
            TeamServiceContext.setCurrent(null, null);
        }
    }

    /**
     * The platform's authenticating client: sends a request with the credentials that the current
     * caller has for the target, as the bundle's own client chooses them.
     */
    static class AuthenticatingClient implements IAuthenticatingClientService {
        /**
         * The target host is never used here: the request is run by the bundle's own client, so
         * the address in the request's URI alone decides where it goes.
         */
        public ProviderStatus send(HttpHost target, HttpRequest request, final boolean writeChallenge,
                final IResponseProcessor processor) throws TeamRepositoryException, IOException {
            TeamServiceContext context = TeamServiceContext.getCurrent();
            AuthenticatingClientService client = AuthenticatingClientService.instance();
            final RemoteUser user;
            try {
                user = client.getRemoteUser(context.getRequest(), context.getResponse());
            } catch (RemoteUserException e) {
                return ProviderStatus.PROVIDER_REQUIRES_AUTH;
            }
            final AuthProvider<?> provider = client.authProviderForURL(user, request.getRequestLine().getUri());
            if (provider == null) {
                if (writeChallenge) {
                    context.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
                }
                return ProviderStatus.PROVIDER_DENIED_AUTH;
            }
            provider.authenticate(request, user);
            final TeamRepositoryException[] failure = new TeamRepositoryException[1];
            ProviderStatus status = client.execute(request, new ResponseHandler<ProviderStatus>() {
                public ProviderStatus handleResponse(HttpResponse response) throws IOException {
                    if (provider.wasNotAuthenticated(response)) {
                        if (writeChallenge) {
                            provider.challengeCredentials(user);
                        }
                        return ProviderStatus.PROVIDER_REQUIRES_AUTH;
                    }
                    try {
                        processor.processResponse(response);
                    } catch (TeamRepositoryException e) {
                        failure[0] = e;
                    }
                    return ProviderStatus.PROVIDER_OK;
                }
            });
            if (failure[0] != null) {
                throw failure[0];
            }
            return status;
        }
    }
}
