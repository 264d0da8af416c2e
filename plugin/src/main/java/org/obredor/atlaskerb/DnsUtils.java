/*
 * Resolves a hostname with a DNS A-record query and wraps the result in a DnsRecord.
 */
package org.obredor.atlaskerb;

import org.apache.commons.lang3.StringUtils;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsUtils {
    public static DnsRecord lookup(String hostname) throws TextParseException {
        Lookup lookup = new Lookup(hostname, Type.A);

        org.xbill.DNS.Record[] records = lookup.run();

        // The first A record wins: its name, with the trailing dot stripped, becomes the A name
        // and the queried hostname the alias. If there are no results, or no A record among them,
        // the record holds the hostname itself and no alias.
        if(records != null) {
            for (org.xbill.DNS.Record record : records) {
                if (record instanceof ARecord) {
                    ARecord aRecord = (ARecord)record;
                    String aRecordName = aRecord.getName().toString();
                    if (aRecord.getName() != null) {
                        aRecordName = StringUtils.stripEnd(aRecordName, ".");
                    }
                    return new DnsRecord(aRecordName, hostname);
                }

            }

        }

        return new DnsRecord(hostname, null);

    }
}
