package org.obredor.samllib.crossplatform;

import java.time.Instant;

/**
 * The time type OpenSAML's messages take (java.time in OpenSAML 4).
 */
public final class SamlTimeUtils {

    private SamlTimeUtils() {
    }

    public static Instant now() {
        return Instant.now();
    }
}
