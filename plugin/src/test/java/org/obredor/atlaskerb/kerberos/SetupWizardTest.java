/*
 * Posts the multi-step setup form on an unlicensed host and a DNS server, asserting which step
 * each post lands on. step sends the accumulated answers plus the current step name and next=1.
 * Each request therefore carries every earlier answer, and the response shows the following step
 * or its suggestion.
 */
package org.obredor.atlaskerb.kerberos;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.testhost.TestDns;
import org.obredor.atlaskerb.testhost.TestHost;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin walks the setup wizard; the realm is guessed from the domain's _kerberos TXT record (DNS stand-in). */
class SetupWizardTest {

    @Test
    void wizardGuessesRealmFromDnsAndEndsWithTheSummary() throws Exception {
        try (TestDns dns = TestDns.start(); TestHost host = TestHost.start("jira")) {
            // A TXT record for localhost holding example.com; the realm step must show it
            // upper-cased as EXAMPLE.COM along with the record it came from.
            dns.add("_kerberos.localhost. 300 IN TXT \"example.com\"");
            final AdminPages admin = new AdminPages(host);
            // Mutable map so answers can be added step by step.
            final Map<String, String> form = new HashMap<>(Map.of("directory", "manual"));

            assertTrue(step(admin, form, "start").contains("<span id=\"step\">ad</span>"));
            assertTrue(step(admin, form, "ad").contains("<span id=\"step\">serviceName</span>"));
            form.put("serviceName", "sso.example.com");
            final String realmStep = step(admin, form, "serviceName");
            assertTrue(realmStep.contains("<span id=\"suggestedRealm\">EXAMPLE.COM</span> (from the DNS record _kerberos.localhost)"), realmStep);
            form.put("realm", "EXAMPLE.COM");
            assertTrue(step(admin, form, "realm").contains("<span id=\"step\">account</span>"));
            form.put("account", "svc-sso");
            final String encryption = step(admin, form, "account");
            assertTrue(encryption.contains("Recommended encryption: AES"), encryption);
            form.put("enctype", "AES256-SHA1");
            final String summary = step(admin, form, "encryption");
            // The summary joins service HTTP, the entered host name, the realm and the chosen
            // enctype.
            assertTrue(summary.contains("HTTP/sso.example.com@EXAMPLE.COM with AES256-SHA1"), summary);
        }
    }

    private static String step(AdminPages admin, Map<String, String> form, String step) throws Exception {
        // Copies the answers so the step and next fields never enter the shared form.
        final Map<String, String> post = new HashMap<>(form);
        post.put("step", step);
        post.put("next", "1");
        return admin.submit("setup", post).body();
    }
}
