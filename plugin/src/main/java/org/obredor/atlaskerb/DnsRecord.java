/*
 * Holds the result of a hostname lookup: the A record name and, when an A record was found, the
 * queried hostname as alias.
 */
package org.obredor.atlaskerb;

import org.apache.commons.codec.binary.StringUtils;

public class DnsRecord {
    private final String aRecord;
    private final String CNAMEalias;

    public DnsRecord(String aRecord, String CNAMEalias) {
        this.aRecord = aRecord;
        this.CNAMEalias = CNAMEalias;
    }

    public String getARecord() {
        return aRecord;
    }

    public String getCNAMEalias() {
        return CNAMEalias;
    }

    /**
     * True when there is no alias or the alias equals the A record name.
     */
    public boolean isHostnameARecord() {
        return CNAMEalias == null || StringUtils.equals(aRecord, CNAMEalias);
    }
}
