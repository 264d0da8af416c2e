package org.obredor.atlaskerb.kerberos.keytab;

import java.util.List;

/**
 * The keytab principal name; the reading and writing is done by {@link org.obredor.atlaskerb.keytab}.
 */
public class PrincipalName extends org.obredor.atlaskerb.keytab.PrincipalName {

    public PrincipalName(String realm, List<String> components, int nameType) {
        super(realm, components, nameType);
    }

    public static PrincipalName parse(String name, int nameType) {
        org.obredor.atlaskerb.keytab.PrincipalName parsed = org.obredor.atlaskerb.keytab.PrincipalName.parse(name, nameType);
        return new PrincipalName(parsed.getRealm(), parsed.getComponents(), nameType);
    }
}
