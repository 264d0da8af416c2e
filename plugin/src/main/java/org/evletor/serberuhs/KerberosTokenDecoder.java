/*
 * Finds the Kerberos mechanism token in a Negotiate token by walking its DER encoding with the
 * small Der reader. Raw NTLM is refused first. Then the first child of the outer 0x60 element, the
 * mechanism OID, decides the path: an already-Kerberos token is returned whole, and a SPNEGO
 * NegTokenInit has its mechTypes and mechToken fields read. Der checks every length against the
 * array and throws IOException, while the two mechanism exceptions tell NTLM apart from other
 * non-Kerberos offers.
 */
package org.evletor.serberuhs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.evletor.serberuhs.exceptions.NoKerberosMechException;
import org.evletor.serberuhs.exceptions.NtlmTokenException;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Takes the Kerberos mechanism token out of the token a browser sends after "Negotiate ": either a
 * SPNEGO NegTokenInit (RFC 4178) or a bare Kerberos GSS token (RFC 4121), which is returned as is.
 */
public final class KerberosTokenDecoder {

    /**
     * Package-visible because SpNego builds its acceptor mechanisms from these two OIDs.
     */
    static final String SPNEGO_OID = "1.3.6.1.5.5.2";
    static final String KRB5_OID = "1.2.840.113554.1.2.2";
    private static final String KRB5_MS_OID = "1.2.840.48018.1.2.2";
    private static final String NTLM_OID = "1.3.6.1.4.1.311.2.2.10";
    private static final byte[] NTLM_SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);

    private KerberosTokenDecoder() {
    }

    public static byte[] parseKerberosTokenFromSpnego(byte[] token)
            throws IOException, NtlmTokenException, NoKerberosMechException, SpNego.DirectNtlmTokenException {
        // Checked before any DER parsing, since an NTLM message starts with the "NTLMSSP\0"
        // signature and is not DER.
        if (isNtlm(token)) {
            throw new SpNego.DirectNtlmTokenException("Client sent a raw NTLM token");
        }
        Der outer = new Der(token, 0);
        if (outer.tag != 0x60) {
            throw new NoKerberosMechException("Token is not a SPNEGO NegTokenInit (tag " + outer.tag + ")");
        }
        Der oid = new Der(token, outer.start);
        String mech = oid.oid();
        // A bare Kerberos GSS token already is the mechanism token, so it goes back unchanged,
        // framing and all.
        if (KRB5_OID.equals(mech) || KRB5_MS_OID.equals(mech)) {
            return token;
        }
        if (!SPNEGO_OID.equals(mech)) {
            throw new NoKerberosMechException("Unknown mechanism " + mech);
        }
        // The NegTokenInit is the [0] element right after the OID, and its one child is the
        // SEQUENCE whose fields are walked below.
        Der negTokenInit = new Der(token, oid.end);
        if (negTokenInit.tag != 0xA0) {
            throw new NoKerberosMechException("SPNEGO token is not a NegTokenInit");
        }
        Der seq = new Der(token, negTokenInit.start);
        List<String> mechTypes = new ArrayList<>();
        byte[] mechToken = null;
        // Only [0] mechTypes and [2] mechToken are read; any other context tag is stepped over by
        // jumping to that field's end.
        for (int pos = seq.start; pos < seq.end; ) {
            Der field = new Der(token, pos);
            if (field.tag == 0xA0) {
                Der list = new Der(token, field.start);
                for (int p = list.start; p < list.end; ) {
                    Der m = new Der(token, p);
                    mechTypes.add(m.oid());
                    p = m.end;
                }
            } else if (field.tag == 0xA2) {
                mechToken = new Der(token, field.start).value();
            }
            pos = field.end;
        }
        // NTLM is reported when it is the first offered mechanism or when the mechToken carries
        // the NTLM signature, even if Kerberos is also listed.
        if ((!mechTypes.isEmpty() && NTLM_OID.equals(mechTypes.get(0))) || (mechToken != null && isNtlm(mechToken))) {
            throw new NtlmTokenException("SPNEGO token wraps an NTLM token");
        }
        if (mechToken == null || !(mechTypes.contains(KRB5_OID) || mechTypes.contains(KRB5_MS_OID))) {
            throw new NoKerberosMechException("SPNEGO token has no Kerberos mechanism token, offered: " + mechTypes);
        }
        return mechToken;
    }

    private static boolean isNtlm(byte[] token) {
        return token.length >= NTLM_SIGNATURE.length
                && Arrays.equals(Arrays.copyOf(token, NTLM_SIGNATURE.length), NTLM_SIGNATURE);
    }

    /**
     * One DER element at a position: its tag, where its contents start and where it ends.
     */
    static final class Der {
        final byte[] data;
        final int tag;
        final int start;
        final int end;

        Der(byte[] data, int pos) throws IOException {
            if (pos + 2 > data.length) {
                throw new IOException("Truncated DER element at " + pos);
            }
            this.data = data;
            this.tag = data[pos] & 0xFF;
            int len = data[pos + 1] & 0xFF;
            int p = pos + 2;
            // Long form: the low seven bits count the length bytes, at most three here, read
            // big-endian; for 82 01 2C that gives n = 2 and len = 300, with contents starting four
            // bytes after pos.
            if (len > 0x80) {
                int n = len & 0x7F;
                if (n > 3 || p + n > data.length) {
                    throw new IOException("Bad DER length at " + pos);
                }
                len = 0;
                for (int i = 0; i < n; i++) {
                    len = (len << 8) | (data[p++] & 0xFF);
                }
            } else if (len == 0x80) {
                // 0x80 is the indefinite-length form, which sets no end, so it is refused.
                throw new IOException("Indefinite DER length at " + pos);
            }
            this.start = p;
            this.end = p + len;
            if (end > data.length) {
                throw new IOException("DER element at " + pos + " runs past the token");
            }
        }

        byte[] value() {
            return Arrays.copyOfRange(data, start, end);
        }

        String oid() throws IOException {
            if (tag != 0x06) {
                throw new IOException("Expected an OID, found tag " + tag);
            }
            try {
                // The Oid byte constructor takes the DER encoding with its tag and length, so the
                // slice begins two bytes before the contents.
                return new Oid(Arrays.copyOfRange(data, start - 2, end)).toString();
            } catch (GSSException e) {
                throw new IOException("Bad OID", e);
            }
        }
    }
}
