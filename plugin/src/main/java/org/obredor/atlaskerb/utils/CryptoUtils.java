/*
 * Flags a secret as encrypted when it contains any listed algorithm marker as a substring; a null
 * secret counts as empty, so false.
 */
package org.obredor.atlaskerb.utils;

import io.vavr.collection.List;
import io.vavr.control.Option;

public class CryptoUtils {

    static final List<String> cryptoAlgoIndications = List.of("AES_CBC_PKCS5Padding",
        "DES_CBC_PKCS5Padding", "DESede_CBC_PKCS5Padding");

    public static boolean secretIndicatesEncryptedValue(String secret) {
        final String maybeSecret = Option.of(secret).getOrElse("");
        return cryptoAlgoIndications.map(maybeSecret::contains)
            .contains(true);
    }

}
