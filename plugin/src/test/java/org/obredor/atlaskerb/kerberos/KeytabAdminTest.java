/*
 * Walks the keytab admin page through its whole life cycle with one admin browser: upload, merge
 * of a second keytab, removal of that keytab's entries picked out of the rendered form, and
 * finally configuration by a file path. Between removal and the path step it uses the test page: a
 * Negotiate header built for the uploaded service principal must be accepted and resolved to a
 * host account.
 */
package org.obredor.atlaskerb.kerberos;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestKdc;
import org.obredor.atlaskerb.testhost.TestLicence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin uploads, merges, removes and sets a keytab by path, then tests a Kerberos login from the test page. */
class KeytabAdminTest {

    @Test
    void uploadMergeRemoveSetByPathAndTestLogin() throws Exception {
        try (TestKdc kdc = TestKdc.start(); TestHost host = TestHost.start("jira", TestLicence::install)) {
            final AdminPages admin = new AdminPages(host);
            // Before any keytab exists, the config page redirects instead of rendering.
            assertEquals(302, admin.browser.get(AdminPages.ROOT + "config").statusCode(), "no keytab: config sends to setup");

            // After an upload the response redirects to the test page; stripping everything up to
            // the last slash of Location leaves test?keytab.
            assertEquals("test?keytab", admin.submitMultipart("keytab", Map.of(), Map.of("file", kdc.serviceKeytab("HTTP/localhost")))
                    .headers().firstValue("Location").orElseThrow().replaceAll(".*/", ""));
            assertTrue(admin.open("keytab").contains("HTTP/localhost@EXAMPLE.COM"));

            // Merge keeps the existing entries and adds those of the second keytab, so both
            // principals must be listed.
            admin.submitMultipart("keytab", Map.of("replace_or_merge", "merge"), Map.of("file", kdc.serviceKeytab("HTTP/other.example.com")));
            String page = admin.open("keytab");
            assertTrue(page.contains("HTTP/localhost@EXAMPLE.COM") && page.contains("HTTP/other.example.com@EXAMPLE.COM"), page);

            // Each removal button carries a principal in its value with @ escaped as &#64;. Every
            // match for the other host is unescaped and removed by its own post, so none of that
            // keytab's entries remain.
            final Matcher otherKeys = Pattern.compile("name=\"remove-key-entry\" value=\"([^\"]*other[^\"]*)\"").matcher(page);
            while (otherKeys.find()) {
                admin.submitMultipart("keytab", Map.of("remove-key-entry", otherKeys.group(1).replace("&#64;", "@")), Map.of());
            }
            page = admin.open("keytab");
            assertTrue(page.contains("HTTP/localhost@EXAMPLE.COM"));
            assertFalse(page.contains("HTTP/other.example.com"), page);
            // The config page lists the principal of the remaining keytab.
            assertTrue(admin.open("config").contains("HTTP/localhost@EXAMPLE.COM"));

            // The admin's browser holds a ticket for alice: the test page negotiates it and finds her account.
            kdc.addUser("alice", "alice-pw");
            host.addUser("alice", "host-pw", "jira-software-users");
            final String result = admin.browser.get(AdminPages.ROOT + "test", "Authorization",
                    kdc.negotiateHeader("alice", "alice-pw", "HTTP/localhost")).body();
            // Both the SPNEGO result and the resolved user name are read from fixed span ids on
            // the test page.
            assertTrue(result.contains("<span id=\"spNegoResult\">AUTHORIZED</span>") && result.contains("<span id=\"user\">alice</span>"), result);

            // A keytab for a third principal is written to a temporary file; submitting its path
            // makes the config point at that file.
            final Path onDisk = Files.write(Files.createTempFile("service", ".keytab"), kdc.serviceKeytab("HTTP/path.example.com"));
            admin.submitMultipart("keytab", Map.of("path", onDisk.toString()), Map.of());
            // Compared as a File, so the saved path must match the submitted path string exactly.
            assertEquals(onDisk.toFile(), host.bean(KerbConfManager.class).getKeytabFile());
            assertTrue(admin.open("keytab").contains("HTTP/path.example.com@EXAMPLE.COM"));
        }
    }
}
