/*
 * Holds one keytab entry's principal, timestamp, key version, encryption type and key bytes
 * exactly as given to the constructor, and builds a lookup string from them.
 */
package org.obredor.atlaskerb.keytab;

/**
 * Container for the keytab entry.
 */
public class KeytabEntry {
    private final PrincipalName principalName;
    private final int timestamp;
    private final int keyVersion;
    private final int encType;
    /**
     * Kept as the caller's array and returned by getKeyContents without a copy, so changes through
     * either reference are shared.
     */
    private final byte[] keyContents;

    public KeytabEntry(PrincipalName principalName, int timestamp, int keyVersion, int encType, byte[] keyContents) {
        this.principalName = principalName;
        this.timestamp = timestamp;
        this.keyVersion = keyVersion;
        this.encType = encType;
        this.keyContents = keyContents;
    }

    public int getEncType() {
        return encType;
    }

    public byte[] getKeyContents() {
        return keyContents;
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    public PrincipalName getPrincipalName() {
        return principalName;
    }

    public int getTimestamp() {
        return timestamp;
    }

    /**
     * Joins the principal's name, encryption type and key version with colons; an entry with type
     * 18 and version 3 ends in ":18:3".
     */
    public String getEntryKey() {
        StringBuilder sb = new StringBuilder();
        sb.append(principalName.getName()).append(":")
                .append(getEncType()).append(":").append(getKeyVersion());
        return sb.toString();
    }
}
