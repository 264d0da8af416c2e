/*
 * Serves DNS over UDP on loopback from a per-name map of records and points both resolvers of the
 * process at itself through system properties. One daemon thread answers each query. It echoes the
 * question, adds records of the asked type, follows CNAMEs a few hops and reports NXDOMAIN when
 * nothing matched. Records can be added while the thread runs; close clears the properties and
 * closes the socket, which ends the thread.
 */
package org.obredor.atlaskerb.testhost;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

/**
 * Test helper: a stand-in DNS server on 127.0.0.1 (UDP) answering from records the test adds. The plug-in's two DNS
 * clients are pointed at it by their settings: dnsjava by the system property dns.server, JNDI DNS by
 * java.naming.provider.url = dns://127.0.0.1:port.
 */
public final class TestDns implements AutoCloseable {
    private final DatagramSocket socket;
    /**
     * Keys are lower-cased names, so lookups ignore case.
     */
    private final Map<String, List<Record>> records = new ConcurrentHashMap<>();

    private TestDns() throws Exception {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        final Thread thread = new Thread(this::serve, "test-dns");
        thread.setDaemon(true);
        thread.start();
        System.setProperty("dns.server", "127.0.0.1:" + socket.getLocalPort());
        System.setProperty("java.naming.provider.url", "dns://127.0.0.1:" + socket.getLocalPort());
        // dnsjava caches its resolver settings, so both are refreshed for the new dns.server to
        // take effect.
        org.xbill.DNS.ResolverConfig.refresh();
        org.xbill.DNS.Lookup.refreshDefault();
    }

    public static TestDns start() throws Exception {
        return new TestDns();
    }

    /** Adds a record in zone-file form, e.g. "sso.example.com. 300 IN A 127.0.0.1". */
    public void add(String zoneLine) throws Exception {
        final String[] parts = zoneLine.trim().split("\\s+", 5);
        final Record record = Record.fromString(Name.fromString(parts[0]), org.xbill.DNS.Type.value(parts[3]),
                org.xbill.DNS.DClass.IN, Long.parseLong(parts[1]), parts[4], Name.root);
        // Copy-on-write lists let the serve thread iterate while a test adds records.
        records.computeIfAbsent(record.getName().toString().toLowerCase(), k -> new CopyOnWriteArrayList<>()).add(record);
    }

    private void serve() {
        final byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            try {
                final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                final Message query = new Message(java.util.Arrays.copyOf(packet.getData(), packet.getLength()));
                final Record question = query.getQuestion();
                final Message answer = new Message(query.getHeader().getID());
                answer.getHeader().setFlag(Flags.QR);
                answer.getHeader().setFlag(Flags.AA);
                answer.addRecord(question, Section.QUESTION);
                Name name = question.getName();
                // Follows a CNAME chain for at most five names. For example, asking A for www,
                // where www has a CNAME to sso, adds the CNAME, moves to sso, adds its A record
                // and stops once no CNAME is met.
                for (int hops = 0; hops < 5; hops++) {
                    Name next = null;
                    for (Record record : records.getOrDefault(name.toString().toLowerCase(), List.of())) {
                        if (record.getType() == question.getType() || record.getType() == org.xbill.DNS.Type.CNAME) {
                            answer.addRecord(record, Section.ANSWER);
                            if (record instanceof org.xbill.DNS.CNAMERecord cname) {
                                next = cname.getTarget();
                            }
                        }
                    }
                    if (next == null) {
                        break;
                    }
                    name = next;
                }
                // Also NXDOMAIN when the name exists only with other record types.
                if (answer.getSectionArray(Section.ANSWER).length == 0) {
                    answer.getHeader().setRcode(Rcode.NXDOMAIN);
                }
                final byte[] wire = answer.toWire();
                socket.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
            } catch (Exception e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }

    @Override
    public void close() {
        System.clearProperty("dns.server");
        System.clearProperty("java.naming.provider.url");
        socket.close();
        org.xbill.DNS.ResolverConfig.refresh();
        org.xbill.DNS.Lookup.refreshDefault();
    }
}
