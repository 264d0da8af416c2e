package org.obredor.atlaskerb;

import java.util.Collections;
import java.util.Set;

import javax.security.auth.kerberos.KerberosKey;

/**
 * The keys a password login to the KDC produced; {@link #LOGIN_FAILED} when the login failed.
 */
public class KeytabFetchResult {
    public static final KeytabFetchResult LOGIN_FAILED = new KeytabFetchResult(Collections.emptySet());

    private final Set<KerberosKey> keys;

    public KeytabFetchResult(Set<KerberosKey> keys) {
        this.keys = keys;
    }

    public Set<KerberosKey> getKeys() {
        return keys;
    }

    public boolean isLoginFailed() {
        return this == LOGIN_FAILED;
    }
}
