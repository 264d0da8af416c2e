/*
 * Starts an UnboundID in-memory LDAP server on a loopback port. The server carries an AD-style
 * root DSE and holds the domain and Users container entries. Tests then add accounts with
 * addServiceAccount and addUser, and point clients at url(). An operation interceptor rewrites any
 * simple bind whose DN contains "@" into a bind as the entry with that userPrincipalName. The
 * interceptor reaches the server through a one-element array, which start fills only after the
 * server is built from the config that holds the interceptor.
 */
package org.obredor.atlaskerb.testhost;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.net.InetAddress;

/**
 * Test helper: an in-memory LDAP directory (UnboundID) shaped like the Active Directory domain EXAMPLE.COM: its root
 * DSE names the default naming context, accounts carry sAMAccountName, userPrincipalName and servicePrincipalName,
 * and a bind with a user principal name (svc@EXAMPLE.COM) binds as that account, as the domain controller does.
 */
public final class TestLdap implements AutoCloseable {
    public static final String BASE = "DC=example,DC=com";
    private final InMemoryDirectoryServer server;

    private TestLdap(InMemoryDirectoryServer server) {
        this.server = server;
    }

    public static TestLdap start() throws Exception {
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // A null schema turns off schema checking, so AD attributes such as sAMAccountName and
        // msDS-SupportedEncryptionTypes can be stored without defining them.
        config.setSchema(null);
        // Port 0 lets the system choose a free port; url() reads back the port actually bound.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        config.setRootDSEEntry(new Entry("dn: ", "objectClass: top", "defaultNamingContext: " + BASE, "domainFunctionality: 7",
                "namingContexts: " + BASE));
        // The anonymous interceptor can only capture effectively final locals, and the server does
        // not exist yet, so this holder is filled once the server is built.
        final InMemoryDirectoryServer[] self = new InMemoryDirectoryServer[1];
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                final SimpleBindRequest bind = request.getRequest();
                // A bind DN without "@", or one whose UPN matches no entry, passes through
                // unchanged.
                if (bind.getBindDN().contains("@")) {
                    try {
                        final Entry account = self[0].searchForEntry(BASE, com.unboundid.ldap.sdk.SearchScope.SUB,
                                com.unboundid.ldap.sdk.Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
                        if (account != null) {
                            // The password is carried over as given, so the server still checks it
                            // against the found entry's userPassword.
                            request.setRequest(new SimpleBindRequest(account.getDN(), bind.getPassword().getValue()));
                        }
                    } catch (Exception e) {
                        // A search error, such as two entries sharing the same userPrincipalName,
                        // surfaces as an unchecked exception because this interceptor method
                        // declares none.
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
        final InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // Set before startListening, so the first bind already finds a server to search.
        self[0] = server;
        // The base and Users entries come first because every account DN added later sits under
        // CN=Users.
        server.add(new Entry("dn: " + BASE, "objectClass: top", "objectClass: domain", "dc: example"));
        server.add(new Entry("dn: CN=Users," + BASE, "objectClass: top", "objectClass: container", "cn: Users"));
        server.startListening();
        return new TestLdap(server);
    }

    /** An AD service account holding the given SPNs, AES keys enabled. */
    public void addServiceAccount(String samAccountName, String password, String... spns) throws Exception {
        // 66048 is NORMAL_ACCOUNT (512) plus DONT_EXPIRE_PASSWORD (65536). 24 is AES128 (8) plus
        // AES256 (16), the AES keys the Javadoc names.
        final Entry entry = new Entry("dn: CN=" + samAccountName + ",CN=Users," + BASE, "objectClass: top", "objectClass: person",
                "objectClass: user", "cn: " + samAccountName, "sAMAccountName: " + samAccountName,
                "userPrincipalName: " + samAccountName + "@" + TestKdc.REALM, "userPassword: " + password,
                "userAccountControl: 66048", "msDS-SupportedEncryptionTypes: 24", "msDS-KeyVersionNumber: 1");
        // With no SPNs the entry gets no servicePrincipalName attribute at all.
        for (String spn : spns) {
            entry.addAttribute("servicePrincipalName", spn);
        }
        // Adding a second account with the same sAMAccountName fails, since its DN already exists.
        server.add(entry);
    }

    /** A user account: its sAMAccountName is the Kerberos name, uid the name the host knows it by. */
    public void addUser(String samAccountName, String uid) throws Exception {
        server.add(new Entry("dn: CN=" + samAccountName + ",CN=Users," + BASE, "objectClass: top", "objectClass: person",
                "objectClass: user", "cn: " + samAccountName, "sAMAccountName: " + samAccountName, "uid: " + uid,
                "userPrincipalName: " + samAccountName + "@" + TestKdc.REALM));
    }

    public String url() {
        return "ldap://127.0.0.1:" + server.getListenPort();
    }

    @Override
    public void close() {
        // Passing true also closes connections that are still open.
        server.shutDown(true);
    }
}
