/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;

public class TeamServiceRegistryException extends TeamRepositoryException {
    private static final long serialVersionUID = 1L;

    public TeamServiceRegistryException(String message) {
        super(message);
    }
}
