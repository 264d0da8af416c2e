/*
 * Picks the cleanup mode from run attributes: JSM only when the attributes ask for a JSM cleanup,
 * otherwise users.
 */
package org.obredor.atlaskerb.usercleanup;

import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.RunAttributes;

public class CleanupUtilsShared {

    public static CleanupMode getCleanupMode(RunAttributes runAttributes) {
        // Null attributes default to user cleanup.
        if (runAttributes == null)
            return CleanupMode.USERS;
        if (runAttributes.isJsmCleanup())
            return CleanupMode.JSM;
        return CleanupMode.USERS;
    }
}
