/*
 * Starts a server with localRepository set to false and checks that the environment reports
 * delegating authentication. It also checks that the current-contributor REST alias is registered
 * and that /web/loggedInUser answers the caller's name. The server is stopped in finally, so a
 * failed assertion does not leave it running for later classes.
 */
package net.galbenia.ajax.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.ibm.team.server.standin.PlatformServer;

import net.galbenia.ajax.service.internal.util.EnvironmentUtil;

/** The bundle started on a platform without a local repository. */
class DelegatingStartTest {
	@Test
	void startsInItsDelegatingMode() throws Exception {
		PlatformServer server = TestPlatform.start("localRepository", "false");
		try {
			assertFalse(EnvironmentUtil.hasLocalRepository());
			assertTrue(EnvironmentUtil.isDelegatingAuthentication());
			assertTrue(server.getHttpService().getAliases().contains(
					"/service/com.ibm.team.repository.common.internal.IContributorRestService/currentContributor"));
			assertEquals("admin", TestPlatform.call("GET", server.getUrl() + "/web/loggedInUser", "admin", null).body);
		} finally {
			server.stop();
		}
	}
}
