package org.obredor.atlaskerb;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.obredor.atlaskerb.kerberos.keytab.EncryptionType;
import org.evletor.serberuhs.keytab.KeytabInfo;

/**
 * A model of a Kerberos keytab file, consisting of multiple keytab entries
 */
public class Keytab {
    private final List<KeytabInfo> entries;

    public Keytab(List<KeytabInfo> entries) {
        this.entries = entries;
    }


    /**
     * Get entries in the keytab
     */
    public List<KeytabInfo> getEntries() {
        return entries;
    }

    /**
     * Get the encryption type for this entry, as an enum
     */
    public EncryptionType getEncryptionType(KeytabInfo keytabInfo) {
        return EncryptionType.byEncType(keytabInfo.getEncType());
    }

    /**
     * Check if there is an HTTP entry for the given host name
     */
    public boolean hasEntryForHost(String localHostName) {
        // A null host name matches no entry.
        if (localHostName == null) {
            return false;
        }
        for (KeytabInfo entry : entries) {
            // Both the service part and the host are compared ignoring case.
            if ("HTTP".equalsIgnoreCase(entry.getServicePart())) {
                if (entry.getHostPart() != null && entry.getHostPart().equalsIgnoreCase(localHostName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Check if there are any AES 256 entries in the keytab
     */
    public boolean hasAES256() {
        for (KeytabInfo entry : entries) {
            // enctype 18 is AES 256
            if (entry.getEncType() == 18) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if keytab has support for the supplied encryption type for a service principal
     */
    public boolean supportsEncryptionTypeForSPN(String spn, Integer encType) {
        // The spn is compared case-sensitively and without realm, as built by nameWithoutRealm, so
        // "HTTP/host1" matches entries from every realm.
        for (KeytabInfo entry : entries) {
            String entrySpn = nameWithoutRealm(entry);
            if (entrySpn.equals(spn)) {
                if (encType == entry.getEncType()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Check if keytab has support for the supplied kvno for a service principal
     */
    public boolean supportsKvnoForSPN(String spn, Integer kvno) {
        for (KeytabInfo entry : entries) {
            String entrySpn = nameWithoutRealm(entry);
            if (entrySpn.equals(spn)) {
                if (kvno == entry.getKvno()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Get the kvnos for a particular service principal in the keytab
     */
    public Set<Integer> kvnosForSPN(String spn) {
        // TreeSet returns the kvnos in ascending order with duplicates removed; it is empty when
        // no entry matches.
        Set<Integer> kvnos = new TreeSet<>();
        for (KeytabInfo entry : entries) {
            String entrySpn = nameWithoutRealm(entry);
            if (entrySpn.equals(spn)) {
                kvnos.add(entry.getKvno());
            }
        }
        return kvnos;
    }

     /**
     * Get the key for the entry
     */
    public String entryKey(KeytabInfo keytabInfo) {
        // Unique per principal, realm, encryption type and kvno, e.g. "HTTP/host1@REALM:18:3".
        return nameWithoutRealm(keytabInfo) + "@" + keytabInfo.getRealm() + ":" + keytabInfo.getEncType() + ":" + keytabInfo.getKvno();
    }

    /**
     * Get the name of the supplied entry
     */
    public String nameOf(KeytabInfo keytabInfo) {
        return nameWithoutRealm(keytabInfo) + "@" + keytabInfo.getRealm();
    }

    /**
     * Gives "service/host", or just the service part when the entry has no host part.
     */
    public String nameWithoutRealm(KeytabInfo keytabInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append(keytabInfo.getServicePart());
        if (keytabInfo.getHostPart() != null) {
            sb.append("/").append(keytabInfo.getHostPart());
        }
        return sb.toString();

    }

    /**
     * Get the realms configured for this keytab
     */
    public Set<String> realms() {
        // LinkedHashSet keeps each realm once, in the order of its first entry.
        Set<String> realms = new LinkedHashSet<>();
        for (KeytabInfo entry : entries) {
            realms.add(entry.getRealm());
        }

        return realms;
    }
}
