/*
 * Accepts a string only when non-null and shorter than 255 characters; null yields false.
 */
package org.obredor.atlaskerb.utils;

import io.vavr.control.Option;

public class DatabaseUtils {

    public static boolean isValidAOVarcharEntry(String submitted) {
        return Option.of(submitted)
            .map(str -> str.length() < 255)
            .getOrElse(false);
    }
}
