package org.evletor.serberuhs;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.kerby.kerberos.kerb.type.ap.ApReq;
import org.apache.kerby.kerberos.kerb.type.ticket.Ticket;

/**
 * The readable part of a Kerberos AP-REQ: the service principal the ticket was issued for and the
 * encryption type and key version of its encrypted part, which say which keytab entry is needed.
 */
public class DecodedKerberosToken {
    private final String service;
    private final String host;
    private final String realm;
    private final int encType;
    private final int kvno;

    private DecodedKerberosToken(String service, String host, String realm, int encType, int kvno) {
        this.service = service;
        this.host = host;
        this.realm = realm;
        this.encType = encType;
        this.kvno = kvno;
    }

    /**
     * Accepts the Kerberos mechanism token with its GSS framing (RFC 4121: 0x60, mechanism OID,
     * two-byte token id) or a bare AP-REQ.
     */
    public static DecodedKerberosToken fromToken(byte[] kerberosToken) throws IOException {
        byte[] apReqBytes = kerberosToken;
        if (kerberosToken.length > 0 && (kerberosToken[0] & 0xFF) == 0x60) {
            KerberosTokenDecoder.Der outer = new KerberosTokenDecoder.Der(kerberosToken, 0);
            KerberosTokenDecoder.Der oid = new KerberosTokenDecoder.Der(kerberosToken, outer.start);
            // skip the two-byte token id (01 00 for AP-REQ)
            apReqBytes = Arrays.copyOfRange(kerberosToken, oid.end + 2, outer.end);
        }
        ApReq apReq = new ApReq();
        apReq.decode(apReqBytes);
        Ticket ticket = apReq.getTicket();
        List<String> names = ticket.getSname().getNameStrings();
        return new DecodedKerberosToken(names.isEmpty() ? null : names.get(0),
                names.size() > 1 ? names.get(1) : null,
                ticket.getRealm(),
                ticket.getEncryptedEncPart().getEType().getValue(),
                ticket.getEncryptedEncPart().getKvno());
    }

    public String getService() {
        return service;
    }

    public String getHost() {
        return host;
    }

    public String getRealm() {
        return realm;
    }

    public int getEncType() {
        return encType;
    }

    public int getKvno() {
        return kvno;
    }

    @Override
    public String toString() {
        return service + "/" + host + "@" + realm + " (enctype " + encType + ", kvno " + kvno + ")";
    }
}
