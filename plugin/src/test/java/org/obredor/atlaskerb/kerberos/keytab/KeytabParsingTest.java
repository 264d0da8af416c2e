/*
 * Parses a keytab exported by the test KDC with two readers. KeytabParser's KeytabInfo view is
 * checked entry by entry for principal parts, realm and kvno. The plugin's KeytabReader must
 * round-trip a subset of entries through write and read with keys intact. Dropping the first entry
 * and re-reading mirrors removing an entry from a stored keytab.
 */
package org.obredor.atlaskerb.kerberos.keytab;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.evletor.serberuhs.keytab.KeytabInfo;
import org.evletor.serberuhs.keytab.KeytabParser;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.testhost.TestKdc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Keytab parsing of a real keytab exported by the KDC, and the reader's write-back that merge and removal rely on. */
class KeytabParsingTest {

    @Test
    void parsesAndRewritesAKdcKeytab() throws Exception {
        try (TestKdc kdc = TestKdc.start()) {
            final byte[] keytab = kdc.serviceKeytab("HTTP/sso.example.com");

            final List<KeytabInfo> infos = new KeytabParser().parse(new ByteArrayInputStream(keytab));
            // The export holds one entry per encryption type, so more than one entry is expected.
            assertTrue(infos.size() > 1, "one entry per encryption type");
            for (KeytabInfo info : infos) {
                assertEquals("HTTP", info.getServicePart());
                assertEquals("sso.example.com", info.getHostPart());
                assertEquals(TestKdc.REALM, info.getRealm());
                // A newly created principal has key version 1.
                assertEquals(1, info.getKvno());
            }
            assertTrue(infos.stream().map(KeytabInfo::getEncType).collect(Collectors.toSet()).contains(17), "AES 128");

            final KeytabReader reader = new KeytabReader();
            final List<KeytabEntry> entries = reader.read(new ByteArrayInputStream(keytab));
            final ByteArrayOutputStream rewritten = new ByteArrayOutputStream();
            // Writes every entry but the first.
            reader.write(entries.subList(1, entries.size()), rewritten);
            final List<KeytabEntry> reread = reader.read(new ByteArrayInputStream(rewritten.toByteArray()));
            assertEquals(entries.size() - 1, reread.size());
            // Original entry 1 must come back as entry 0, so order is kept; key bytes are compared
            // by content.
            assertEquals(entries.get(1).getEntryKey(), reread.get(0).getEntryKey());
            assertArrayEquals(entries.get(1).getKeyContents(), reread.get(0).getKeyContents());
        }
    }
}
