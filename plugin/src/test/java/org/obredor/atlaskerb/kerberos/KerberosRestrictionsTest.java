/*
 * Drives the plugin's admin forms against a started KDC and host, then checks that each saved
 * restriction changes what the login filter does on the next request. All steps share one host, so
 * each restriction is undone before the next block (IP rules back to unrestricted, user agent
 * removed); otherwise later login checks would fail for the wrong reason. The final block reads
 * the saved flags back from the KerbConfManager bean rather than through a login.
 */
package org.obredor.atlaskerb.kerberos;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestKdc;
import org.obredor.atlaskerb.testhost.TestLicence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Restrictions set on the admin pages take effect in the SPNEGO filter. */
class KerberosRestrictionsTest {

    @Test
    void restrictionsTakeEffectInTheFilter() throws Exception {
        // Try-with-resources closes in reverse order, so the host shuts down before the KDC it
        // depends on.
        try (TestKdc kdc = TestKdc.start(); TestHost host = TestHost.start("jira", TestLicence::install)) {
            AdminPages.prepareKerberos(kdc, host);
            final AdminPages admin = new AdminPages(host);
            final KerbConfManager config = host.bean(KerbConfManager.class);

            admin.submit("iprestrict", Map.of("iprestrict", "1", "global_type", "STRICT", "global_unblockedlist", "10.0.0.0/8",
                    "global_blockedlist", "", "rest_type", "UNRESTRICTED", "rest_unblockedlist", "", "rest_blockedlist", ""));
            assertFalse(loggedIn(AdminPages.loginWithTicket(kdc, host)), "127.0.0.1 is outside the allowed range");
            admin.submit("ip-proxy-rule", Map.of("forwarded", "YES", "proxyCount", "1"));
            assertTrue(loggedIn(AdminPages.loginWithTicket(kdc, host, "X-Forwarded-For", "10.1.2.3")), "the proxy's client address is allowed");
            // Resets both global and REST rules to unrestricted so the IP range cannot block the
            // user-agent checks below.
            admin.submit("iprestrict", Map.of("iprestrict", "1", "global_type", "UNRESTRICTED", "global_unblockedlist", "",
                    "global_blockedlist", "", "rest_type", "UNRESTRICTED", "rest_unblockedlist", "", "rest_blockedlist", ""));

            // Blocks the user agent the test's requests carry, so a login with a valid ticket is
            // refused.
            admin.submit("useragentrestrict", Map.of("addUserAgent", "Java-http-client", "removeUserAgent", ""));
            assertFalse(loggedIn(AdminPages.loginWithTicket(kdc, host)), "user agent disabled");
            // Removing the same entry must restore ticket login, showing that the list edit is
            // reversible.
            admin.submit("useragentrestrict", Map.of("addUserAgent", "", "removeUserAgent", "Java-http-client"));
            assertTrue(loggedIn(AdminPages.loginWithTicket(kdc, host)));

            // In force-login mode an anonymous request gets no anonymous page: it gets a Negotiate
            // challenge plus a redirect to the login page.
            admin.submit("force-login", Map.of("require_login_saved", "1", "require_login", "on", "login_mode", "force_login"));
            final HttpResponse<String> anonymous = host.browser().get("/");
            assertEquals("Negotiate", anonymous.headers().firstValue("WWW-Authenticate").orElse(""), "the filter asks for a ticket");
            assertTrue(anonymous.headers().firstValue("Location").orElseThrow().endsWith("/login.jsp"), "forced to the login page");

            // The saves below have no login check; their effect is verified only through the
            // config getters afterwards.
            admin.submit("restapi", Map.of("kerberosRestAuthEnabled", "on", "excludedPaths", "/rest/api/2/serverInfo"));
            admin.submit("disable-kerberos-jsm", Map.of("kerberosJsmEnabled", "on"));
            admin.submit("disable-kerberos-knowledgebase", Map.of());
            admin.submit("bitbucketscm", Map.of("kerberosScm", "1", "kerberosScmEnabled", "on", "kerberosUrlTypes", "http"));
            admin.submit("webdav", Map.of("enable", "Enable"));
            admin.submit("shared-redirect-rules", Map.of("instantlyRedirectBasedOnRememberedUsername", "on", "redirectProgressDelay", "3"));
            // One combined assertion, so a single false flag fails it without saying which one.
            assertTrue(config.isKerberosRestAuthEnabled() && config.isKerberosJsmEnabled() && config.isBitbucketKerberosScmUrlsEnabled()
                    && config.isWebdavEnabled() && config.shouldHideUsernameField());
            // The knowledge-base form is posted with no fields, so its checkbox is absent and the
            // flag reads false.
            assertFalse(config.isKerberosKnowledgeBaseEnabled());
        }
    }

    /**
     * Requires both a 200 and the host's banner, so a redirect or error page fails even if its
     * body mentions the user.
     */
    private static boolean loggedIn(HttpResponse<String> home) {
        return home.statusCode() == 200 && home.body().contains("Logged in as alice");
    }
}
