/*
 * Turns a snapshot zip filename into its id by cutting at the last ".zip"; null becomes an empty
 * string.
 */
package org.obredor.atlaskerb.rest.util;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class SnapshotRestUtils {

    @NotNull
    public static String getIdFromZipFilename(String snapshotFilename) {
        return Optional.ofNullable(snapshotFilename).map(s -> {
            // The > 0 test leaves a name starting with ".zip" unchanged; because lastIndexOf
            // matches anywhere, "a.zip.bak" gives "a".
            if (s.lastIndexOf(".zip") > 0) {
                return s.substring(0, s.lastIndexOf(".zip"));
            }
            return s;
        }).orElse("");
    }
}
