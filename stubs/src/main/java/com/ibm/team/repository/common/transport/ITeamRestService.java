/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.repository.common.transport;

/** Marker of a REST service interface; the host serves it at /service/&lt;its binary name&gt;. */
public interface ITeamRestService {
}
