package org.obredor.samllib;

import java.security.SecureRandom;

/**
 * SAML message IDs: an underscore (an ID must not start with a digit) and 160 random bits in hex.
 */
public class IdGenerator {

    private final SecureRandom random = new SecureRandom();

    public String next() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder("_");
        for (byte b : bytes) {
            id.append(String.format("%02x", b));
        }
        return id.toString();
    }
}
