/*
 * Maps a cleanup mode to its log directory name. JSM gets its own directory, and every other mode
 * shares the user one.
 */
package org.obredor.atlaskerb.utils;

import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;

public class CleanupUtils {

    public static String getCleanupDirName(CleanupMode cleanupMode) {

       // A null mode throws NullPointerException here.
       final String dirName = switch (cleanupMode) {
            case USERS -> "userCleanupLogsV2";
            case JSM -> "jsmLicenseCleanupLogsV2";
            default -> "userCleanupLogsV2";
        };

        return dirName;
    }
}
