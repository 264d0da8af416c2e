/*
 * Reads a keytab stream with Kerby and yields one KeytabInfo per key entry. Each result pairs that
 * entry's encryption type and key version with its principal's realm and its parts.
 */
package org.evletor.serberuhs.keytab;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.kerby.kerberos.kerb.keytab.Keytab;
import org.apache.kerby.kerberos.kerb.keytab.KeytabEntry;
import org.apache.kerby.kerberos.kerb.type.base.PrincipalName;

/**
 * Lists the entries of a MIT keytab file (format 0x0501/0x0502), read with Apache Kerby.
 */
public class KeytabParser {

    public List<KeytabInfo> parse(InputStream is) throws IOException {
        Keytab keytab = Keytab.loadKeytab(is);
        List<KeytabInfo> infos = new ArrayList<>();
        for (PrincipalName principal : keytab.getPrincipals()) {
            List<String> parts = principal.getNameStrings();
            for (KeytabEntry entry : keytab.getKeytabEntries(principal)) {
                // For principal HTTP/web/x@R the service part is "HTTP" and the host part "web/x";
                // a one-part principal gets a null host part, an empty one an empty service part.
                infos.add(new KeytabInfo(parts.isEmpty() ? "" : parts.get(0),
                        parts.size() > 1 ? String.join("/", parts.subList(1, parts.size())) : null,
                        principal.getRealm(),
                        entry.getKey().getKeyType().getValue(),
                        entry.getKvno()));
            }
        }
        return infos;
    }
}
