/*
 * Chooses the cleanup mode from dry-run attributes. A null argument and a false JSM flag both give
 * USERS. Only a set JSM flag gives JSM.
 */
package org.obredor.atlaskerb.cleanup;

import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;

public class CleanupUtilsShared {
    public static CleanupMode getCleanupMode(DryRunAttributes dryRunAttributes)
    {
        if (dryRunAttributes == null)
            return CleanupMode.USERS;

        if (dryRunAttributes.isJsmCleanup())
            return CleanupMode.JSM;

        return CleanupMode.USERS;
    }
}
