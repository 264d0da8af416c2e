package org.obredor.atlaskerb.kerberos.keytab;

import org.obredor.atlaskerb.keytab.PrincipalName;

/**
 * One keytab entry, principal with key; see {@link org.obredor.atlaskerb.keytab.KeytabEntry}.
 */
public class KeytabEntry extends org.obredor.atlaskerb.keytab.KeytabEntry {

    public KeytabEntry(PrincipalName principalName, int timestamp, int keyVersion, int encType, byte[] keyContents) {
        super(principalName, timestamp, keyVersion, encType, keyContents);
    }
}
