/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.repository.service.oauth;

import java.io.IOException;

import org.apache.http.HttpResponse;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Handles the remote answer that IAuthenticatingClientService.send got. */
public interface IResponseProcessor {
    void processResponse(HttpResponse response) throws IOException, TeamRepositoryException;
}
