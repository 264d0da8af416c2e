package org.obredor.atlaskerb.keytab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Kerberos principal as a keytab stores it: name components, realm and name type.
 */
public class PrincipalName {
    private final String realm;
    private final List<String> components;
    private final int nameType;

    public PrincipalName(String realm, List<String> components, int nameType) {
        this.realm = realm;
        this.components = new ArrayList<>(components);
        this.nameType = nameType;
    }

    /**
     * Splits "HTTP/host.example.com@EXAMPLE.COM" at the last '@' into components and realm. A name
     * without '@' gets an empty realm.
     */
    public static PrincipalName parse(String name, int nameType) {
        int at = name.lastIndexOf('@');
        String realm = at < 0 ? "" : name.substring(at + 1);
        String components = at < 0 ? name : name.substring(0, at);
        return new PrincipalName(realm, Arrays.asList(components.split("/")), nameType);
    }

    /**
     * "HTTP/host.example.com@EXAMPLE.COM".
     */
    public String getName() {
        return String.join("/", components) + "@" + realm;
    }

    public String getRealm() {
        return realm;
    }

    public List<String> getComponents() {
        return components;
    }

    public int getNameType() {
        return nameType;
    }

    @Override
    public String toString() {
        return getName();
    }
}
