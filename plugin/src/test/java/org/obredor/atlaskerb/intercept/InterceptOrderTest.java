package org.obredor.atlaskerb.intercept;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.apitokens.ApiTokenUtil;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestLicence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The request interceptor's filters as the descriptor mounts them, and the order of its steps. */
class InterceptOrderTest {

    private static final String HEADER = "X-Remote-User";

    private static void trustHeader(TestHost host) throws Exception {
        final KerbConfManager conf = host.bean(KerbConfManager.class);
        conf.setHeaderUsernameAttribute(HEADER);
        conf.setHeaderUsernameIpUnblockedList("127.0.0.1");
        conf.setApiTokensEnabled(true);
        conf.setApiTokenUserPermission(ApiTokenUtil.TokenUserPermission.ALL_USERS);
        host.addUser("alice", "alice-secret");
        host.addUser("bob", "bob-secret");
    }

    /** Without a licence the licence step passes every request down, before the header step can log anyone in. */
    @Test
    void licenceComesBeforeLogin() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            trustHeader(host);
            final TestHost.Browser admin = host.browser();
            admin.loginAsAdmin();
            assertEquals(200, admin.get("/plugins/servlet/no.obredor.kerberosauth/dashboard").statusCode());

            final HttpResponse<String> page = host.browser().get("/", HEADER, "alice");
            assertEquals(302, page.statusCode());
            assertTrue(page.headers().firstValue("Location").orElse("").contains("/login.jsp"));
        }
    }

    /** Already logged in beats the header; the header beats an API token. */
    @Test
    void stepsRunInTheCodesOrder() throws Exception {
        try (TestHost host = TestHost.start("jira", TestLicence::install)) {
            trustHeader(host);
            final TestHost.Browser browser = host.browser();
            assertTrue(browser.get("/", HEADER, "alice").body().contains("Logged in as alice"));
            assertTrue(browser.get("/", HEADER, "bob").body().contains("Logged in as alice"));

            final String token = "ksso-token " + host.bean(ApiTokenService.class).addToken("alice", "order", "", 3_600_000L);
            assertTrue(host.browser().get("/rest/api/2/myself", "Authorization", token).body().contains("Logged in as alice"));
            assertTrue(host.browser().get("/rest/api/2/myself", HEADER, "bob", "Authorization", token).body().contains("Logged in as bob"));
        }
    }
}
