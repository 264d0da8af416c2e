package org.obredor.atlaskerb.kerberos;

import java.net.URI;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestKdc;
import org.obredor.atlaskerb.testhost.TestLicence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 1: a browser holding a Kerberos ticket from a real KDC is logged in by the intercept filter through SPNEGO. */
class KerberosSpnegoLoginTest {

    @Test
    void browserWithTicketGetsHostSession() throws Exception {
        System.setProperty("org.slf4j.simpleLogger.log.org.obredor.atlaskerb.intercept", "trace");
        try (TestKdc kdc = TestKdc.start(); TestHost host = TestHost.start("jira", TestLicence::install)) {
            kdc.addUser("alice", "alice-pw");
            host.addUser("alice", "host-pw", "jira-software-users");
            host.bean(KerbConfManager.class).setKeytabContent(kdc.serviceKeytab("HTTP/localhost"));

            final TestHost.Browser browser = host.browser();
            final URI loginPage = URI.create(browser.get("/").headers().firstValue("Location").orElseThrow());
            final HttpResponse<String> login = browser.get(loginPage.getRawPath() + "?" + loginPage.getRawQuery(), "Authorization", kdc.negotiateHeader("alice", "alice-pw", "HTTP/localhost"));
            final HttpResponse<String> home = browser.get("/");
            assertEquals(200, home.statusCode(), login.statusCode() + " " + login.headers().map() + login.body());
            assertTrue(home.body().contains("Logged in as alice"), home.body());
            assertEquals(1, host.bean(KerbConfManager.class).getStats().getSuccesses());
        }
    }
}
