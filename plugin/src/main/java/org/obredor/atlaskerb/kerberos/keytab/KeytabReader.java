/*
 * Adapts the binary keytab reader and writer to this package's entry type: reads return the
 * package's KeytabEntry and writes accept it. A single Keytab instance, held for the reader's
 * lifetime, does all the parsing and serialising.
 */
package org.obredor.atlaskerb.kerberos.keytab;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.obredor.atlaskerb.keytab.Keytab;

/**
 * Reads and writes keytab files with their keys, through the binary reader/writer
 * {@link Keytab}, for merging, removing and generating entries.
 */
public class KeytabReader {
    private final Keytab keytab = new Keytab();

    public List<KeytabEntry> read(File file) throws IOException {
        return wrap(keytab.read(file));
    }

    public List<KeytabEntry> read(InputStream inputStream) throws IOException {
        return wrap(keytab.read(inputStream));
    }

    public void write(List<KeytabEntry> entries, OutputStream out) throws IOException {
        // Copying into a new list lets a list of the subclass be passed where the writer takes the
        // parent entry type. The entry order is kept.
        keytab.write(new ArrayList<>(entries), out);
    }

    private static List<KeytabEntry> wrap(List<org.obredor.atlaskerb.keytab.KeytabEntry> entries) {
        List<KeytabEntry> result = new ArrayList<>();
        for (org.obredor.atlaskerb.keytab.KeytabEntry e : entries) {
            // Rebuilds each parsed entry as the subclass from its five fields, keeping the order
            // of the file.
            result.add(new KeytabEntry(e.getPrincipalName(), e.getTimestamp(), e.getKeyVersion(), e.getEncType(), e.getKeyContents()));
        }
        return result;
    }
}
