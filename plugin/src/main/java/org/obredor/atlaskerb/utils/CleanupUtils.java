/*
 * Returns the log directory name for a cleanup mode. USERS and JSM each map to a fixed name, and
 * any other value throws a RuntimeException.
 */
package org.obredor.atlaskerb.utils;

import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;

public class CleanupUtils {
    public static String getCleanupDirName(CleanupMode cleanupMode) {
        String dirName;
        switch (cleanupMode) {
            case USERS:
                dirName = "userCleanupLogs";
                break;
            case JSM:
                dirName = "jsmLicenseCleanupLogs";
                break;
            // Any CleanupMode constant without a case fails here at run time.
            default:
                throw new RuntimeException("Unknown cleanup mode: " + cleanupMode);
        }
        return dirName;
    }
}
