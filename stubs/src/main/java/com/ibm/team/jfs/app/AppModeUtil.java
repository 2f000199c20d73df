/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app;

import com.ibm.team.server.standin.Settings;

/** How the application runs: whether it delegates authentication to its team server. */
public class AppModeUtil {
    public static boolean useDelegatedAuthentication() {
        return Settings.flag("delegatedAuthentication");
    }
}
