/*
 * Runs an Apache Kerby KDC over TCP on loopback in a temporary work directory and points the JDK
 * at the krb5.conf kept there. Tests create user principals with passwords, export random-keyed
 * service keytabs, or key a service principal from an account password. They then ask for a SPNEGO
 * token as a browser would: a JAAS password login gets a ticket-granting ticket and GSS-API turns
 * it into the first Negotiate token. Calling close stops the KDC and clears the krb5.conf
 * property.
 */
package org.obredor.atlaskerb.testhost;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.request.KrbIdentity;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionKey;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * Test helper: a real KDC (Apache Kerby) on 127.0.0.1, realm EXAMPLE.COM. It issues the service keytab and the
 * clients' tickets; the JDK's Kerberos (service and client side, same JVM) reads its krb5.conf.
 */
public final class TestKdc implements AutoCloseable {
    public static final String REALM = "EXAMPLE.COM";
    private final SimpleKdcServer kdc;
    private final File dir;

    private TestKdc(SimpleKdcServer kdc, File dir) {
        this.kdc = kdc;
        this.dir = dir;
    }

    public static TestKdc start() throws Exception {
        final File dir = Files.createTempDirectory("kdc").toFile();
        final SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcRealm(REALM);
        kdc.setAllowUdp(false);
        // The TCP port is found by opening and closing a socket before the KDC binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            kdc.setKdcTcpPort(free.getLocalPort());
        }
        kdc.init();
        kdc.start();
        System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getAbsolutePath());
        return new TestKdc(kdc, dir);
    }

    public void addUser(String name, String password) throws Exception {
        kdc.createPrincipal(name + "@" + REALM, password);
    }

    /** Creates the service principal with random keys and returns its keytab. */
    public byte[] serviceKeytab(String servicePrincipal) throws Exception {
        kdc.createPrincipal(servicePrincipal + "@" + REALM);
        // A nanoTime suffix keeps each export in its own file.
        final File keytab = new File(dir, "service-" + System.nanoTime() + ".keytab");
        kdc.exportPrincipal(servicePrincipal + "@" + REALM, keytab);
        return Files.readAllBytes(keytab.toPath());
    }

    /** As an AD domain controller keys an account's SPN: from the account's password, salted with its user principal name (AES 128). */
    public void addAccountSpn(String servicePrincipal, String accountPrincipal, String password) throws Exception {
        kdc.createPrincipal(servicePrincipal + "@" + REALM);
        final KrbIdentity identity = kdc.getIdentityService().getIdentity(servicePrincipal + "@" + REALM);
        // The generated keys are dropped, leaving only the password-derived key with version 1.
        identity.getKeys().clear();
        // KerberosKey derives the AES128 key from the password, salted from the given account
        // principal's name, so the service name plays no part in it.
        final KerberosKey key = new KerberosKey(new KerberosPrincipal(accountPrincipal), password.toCharArray(), "AES128");
        identity.addKey(new EncryptionKey(key.getKeyType(), key.getEncoded(), 1));
        identity.setKeyVersion(1);
        kdc.getIdentityService().updateIdentity(identity);
    }

    /** A browser's "Authorization: Negotiate ..." value: the user logs in with a password and asks for a service ticket. */
    public String negotiateHeader(String user, String password, String servicePrincipal) throws Exception {
        final Configuration config = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                // The refreshKrb5Config option makes each login reread krb5.conf, so a KDC started
                // after an earlier one is found at its new port.
                return new AppConfigurationEntry[]{new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("refreshKrb5Config", "true"))};
            }
        };
        final Subject subject = new Subject();
        new LoginContext("client", subject, callbacks -> {
            for (var callback : callbacks) {
                if (callback instanceof NameCallback nameCallback) {
                    nameCallback.setName(user + "@" + REALM);
                } else if (callback instanceof PasswordCallback passwordCallback) {
                    passwordCallback.setPassword(password.toCharArray());
                }
            }
        }, config).login();
        @SuppressWarnings("removal")
        final byte[] token = Subject.doAs(subject, (PrivilegedExceptionAction<byte[]>) () -> {
            final GSSManager manager = GSSManager.getInstance();
            // The target is a Kerberos principal name (1.2.840.113554.1.2.2.1) and the mechanism
            // SPNEGO (1.3.6.1.5.5.2), as a browser's Negotiate uses.
            final GSSContext context = manager.createContext(
                    manager.createName(servicePrincipal + "@" + REALM, new Oid("1.2.840.113554.1.2.2.1")),
                    new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
            // Only the first token is made, from empty input; no server reply is awaited.
            return context.initSecContext(new byte[0], 0, 0);
        });
        return "Negotiate " + Base64.getEncoder().encodeToString(token);
    }

    @Override
    public void close() throws Exception {
        kdc.stop();
        System.clearProperty("java.security.krb5.conf");
    }
}
