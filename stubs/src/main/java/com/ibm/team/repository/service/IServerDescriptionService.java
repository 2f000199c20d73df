/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.repository.service;

/** Describes this server: its public root and the team server it belongs to. */
public interface IServerDescriptionService {
    /** The team server's URI, ending with a slash. */
    String getJazzTeamServerURI();

    /** The discovery service of the team server, or null. */
    String getJazzTeamServerDiscoveryService();

    String getPublicUriRoot();
}
