/*
 * Checks the SPNEGO intercept filter end to end with a started KDC and host. With a licence, a
 * ticketed request yields a host session and one recorded success. Without a licence, the filter
 * leaves the request to the host and records nothing.
 */
package org.obredor.atlaskerb.kerberos;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestKdc;
import org.obredor.atlaskerb.testhost.TestLicence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A browser holding a Kerberos ticket from a real KDC is logged in by the intercept filter through SPNEGO. */
class KerberosSpnegoLoginTest {

    @Test
    void browserWithTicketGetsHostSession() throws Exception {
        try (TestKdc kdc = TestKdc.start(); TestHost host = TestHost.start("jira", TestLicence::install)) {
            AdminPages.prepareKerberos(kdc, host);
            final HttpResponse<String> home = AdminPages.loginWithTicket(kdc, host);
            assertEquals(200, home.statusCode());
            assertTrue(home.body().contains("Logged in as alice"), home.body());
            // Each test starts its own host, so exactly one success is expected from the single
            // login.
            assertEquals(1, host.bean(KerbConfManager.class).getStats().getSuccesses());
        }
    }

    @Test
    void withoutLicenceTheFilterPassesTheRequestOn() throws Exception {
        try (TestKdc kdc = TestKdc.start(); TestHost host = TestHost.start("jira")) {
            AdminPages.prepareKerberos(kdc, host);
            final HttpResponse<String> home = AdminPages.loginWithTicket(kdc, host);
            // A 302 from the host for an unauthenticated request. The sum being zero means the
            // filter counted neither an attempt nor a success.
            assertEquals(302, home.statusCode());
            assertEquals(0, host.bean(KerbConfManager.class).getStats().getAttempts() + host.bean(KerbConfManager.class).getStats().getSuccesses());
        }
    }
}
