/*
 * Covers the service-account route to keys against the test LDAP server and KDC. The fetch form
 * first connects and lists the account's SPNs, then generates keys from the password, and then
 * imports them into the keytab. Every step posts the full account map merged with that step's
 * action flag. Two smaller tests check that the LDAP test page opens with no keytab and that a
 * failed authentication renders a single page.
 */
package org.obredor.atlaskerb.kerberos;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestKdc;
import org.obredor.atlaskerb.testhost.TestLdap;
import org.obredor.atlaskerb.testhost.TestLicence;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Against an Active Directory stand-in: the admin tests the LDAP connection and the SPN setup, then
 * generates the keytab from the service account's password, and a browser logs in with it.
 */
class ServiceAccountKeysTest {

    @Test
    void ldapTestThenKeysFromServiceAccountLogAliceIn() throws Exception {
        try (TestKdc kdc = TestKdc.start(); TestLdap ldap = TestLdap.start(); TestHost host = TestHost.start("jira", TestLicence::install)) {
            // The KDC and LDAP must agree on account, password and SPN: keys are derived from the
            // password, and the SPN list is read from LDAP.
            kdc.addAccountSpn("HTTP/localhost", "svc-sso@" + TestKdc.REALM, "svc-pw");
            ldap.addServiceAccount("svc-sso", "svc-pw", "HTTP/localhost");
            kdc.addUser("alice", "alice-pw");
            host.addUser("alice", "host-pw", "jira-software-users");
            final AdminPages admin = new AdminPages(host);
            final Map<String, String> account = Map.of("directory", "custom", "adServer", ldap.url(),
                    "serviceAccount", "svc-sso@" + TestKdc.REALM, "serviceAccountPassword", "svc-pw");

            // connect lists each SPN as a checkbox field named spn_ followed by the principal.
            final String found = admin.submitMultipart("fetch", merge(account, Map.of("connect", "1")), Map.of()).body();
            assertTrue(found.contains("name=\"spn_HTTP/localhost\""), found);
            // Only the checked SPN and enctype are used; the page shows the generated entry with
            // its kvno before anything is stored.
            final String keys = admin.submitMultipart("fetch", merge(account, Map.of("genkeys", "1", "spn_HTTP/localhost", "on",
                    "enctype_AES128-CTS-HMAC-SHA1-96", "on")), Map.of()).body();
            assertTrue(keys.contains("HTTP/localhost@EXAMPLE.COM kvno"), keys);
            // importkeys with the same selection writes the keys to the keytab, which the keytab
            // page then lists.
            admin.submitMultipart("fetch", merge(account, Map.of("importkeys", "1", "spn_HTTP/localhost", "on",
                    "enctype_AES128-CTS-HMAC-SHA1-96", "on")), Map.of());
            assertTrue(admin.open("keytab").contains("HTTP/localhost@EXAMPLE.COM"));

            // The LDAP test page takes its own field names for the same server and account.
            final String ldapTest = admin.submit("testldap", Map.of("directory", "custom", "ldapServerUrl", ldap.url(),
                    "ldapUsername", "svc-sso@" + TestKdc.REALM, "ldapPassword", "svc-pw")).body();
            assertTrue(ldapTest.contains("<span class=\"account\">svc-sso</span>"), ldapTest);

            // The imported key alone lets the filter accept a ticket the KDC issued for
            // HTTP/localhost.
            assertTrue(AdminPages.loginWithTicket(kdc, host).body().contains("Logged in as alice"));
        }
    }

    /**
     * Values in b replace those in a for the same key. The copy into a HashMap is needed because
     * Map.of results cannot be modified.
     */
    private static Map<String, String> merge(Map<String, String> a, Map<String, String> b) {
        final Map<String, String> all = new java.util.HashMap<>(a);
        all.putAll(b);
        return all;
    }

    /** The LDAP test page opens before any keytab is configured. */
    @Test
    void ldapTestPageOpensWithoutKeytab() throws Exception {
        try (TestHost host = TestHost.start("jira", TestLicence::install)) {
            // No content check: the test checks only that opening the page completes.
            new AdminPages(host).open("testldap");
        }
    }

    /** Keys asked for with a wrong password: the page says so, and is sent once. */
    @Test
    void wrongServiceAccountPasswordIsShownOnce() throws Exception {
        try (TestLdap ldap = TestLdap.start(); TestHost host = TestHost.start("jira", TestLicence::install)) {
            ldap.addServiceAccount("svc-sso", "svc-pw", "HTTP/localhost");
            final String page = new AdminPages(host).submitMultipart("fetch", Map.of("directory", "custom", "adServer", ldap.url(),
                    "serviceAccount", "svc-sso@" + TestKdc.REALM, "serviceAccountPassword", "wrong-pw", "genkeys", "1"), Map.of()).body();
            // indexOf equals lastIndexOf only when <h1> occurs at most once. Together with the
            // message check, this means the page body appears exactly once.
            assertTrue(page.contains("Authentication failed") && page.indexOf("<h1>") == page.lastIndexOf("<h1>"), page);
        }
    }
}
