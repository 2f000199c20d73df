/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.repository.service.oauth;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Sends a request to another server with the current caller's credentials for it. */
public interface IAuthenticatingClientService {
    enum ProviderStatus { PROVIDER_OK, PROVIDER_REQUIRES_AUTH, PROVIDER_DENIED_AUTH }

    /**
     * @param writeChallenge true to write the authentication challenge to the current servlet response
     */
    ProviderStatus send(HttpHost target, HttpRequest request, boolean writeChallenge, IResponseProcessor processor)
            throws TeamRepositoryException, IOException;
}
