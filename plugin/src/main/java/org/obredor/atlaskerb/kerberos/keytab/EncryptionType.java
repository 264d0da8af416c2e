/*
 * Presents the entries of the shared encryption type table as a type of this keytab package,
 * forwarding every getter to the wrapped entry. The constructor is private, so instances come only
 * from the two static factories.
 */
package org.obredor.atlaskerb.kerberos.keytab;

import java.util.ArrayList;
import java.util.List;

/**
 * The known Kerberos encryption types, for keytab pages; the table is
 * {@link org.obredor.atlaskerb.EncryptionType}.
 */
public class EncryptionType {
    private final org.obredor.atlaskerb.EncryptionType type;

    private EncryptionType(org.obredor.atlaskerb.EncryptionType type) {
        this.type = type;
    }

    public static List<EncryptionType> getKnownEncryptionTypes() {
        // Builds a new list on each call, with one fresh wrapper per known type, in the order the
        // table returns them.
        List<EncryptionType> types = new ArrayList<>();
        for (org.obredor.atlaskerb.EncryptionType known : org.obredor.atlaskerb.EncryptionType.getKnownEncryptionTypes()) {
            types.add(new EncryptionType(known));
        }
        return types;
    }

    /**
     * Null for an unknown value.
     */
    public static EncryptionType byEncType(int encType) {
        org.obredor.atlaskerb.EncryptionType known = org.obredor.atlaskerb.EncryptionType.byEncType(encType);
        // Each call makes a new wrapper, and this class keeps Object equality, so two lookups of
        // the same value are not equal to each other.
        return known == null ? null : new EncryptionType(known);
    }

    public String getName() {
        return type.getName();
    }

    public String getKtpassName() {
        return type.getKtpassName();
    }

    public String getHumanReadableName() {
        return type.getHumanReadableName();
    }

    public int getMask() {
        return type.getMask();
    }

    public int getEnctype() {
        return type.getEnctype();
    }

    public String getKerberosKeyName() {
        return type.getKerberosKeyName();
    }
}
