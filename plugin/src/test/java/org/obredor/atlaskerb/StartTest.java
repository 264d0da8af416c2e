/*
 * Boots one Jira host with the plug-in before all tests and closes it after them, then checks the
 * plug-in from outside. The host-app factory must yield the Jira variant. The dashboard servlet
 * must give an admin 200 with the rendered page, an anonymous visitor a 302 to the host login page
 * with a destination parameter, and a logged-in user who is not an admin 401.
 */
package org.obredor.atlaskerb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.hostapp.JiraHostApp;
import org.obredor.atlaskerb.testhost.TestHost;

import standin.host.web.HostPages;

/** The start: the host boots with the plug-in, and the admin frame answers by who asks. */
class StartTest {
    private static final String DASHBOARD = "/plugins/servlet/no.obredor.kerberosauth/dashboard";
    private static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        // The host is shared by every test here, so a user added in one test, such as carol, stays
        // for the rest.
        host = TestHost.start("jira");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @Test
    void bootsWithThePluginComponents() {
        assertTrue(host.bean(HostAppFactory.class).getInstance() instanceof JiraHostApp);
    }

    @Test
    void adminGetsTheDashboardFromItsTemplate() throws Exception {
        final TestHost.Browser admin = host.browser();
        admin.loginAsAdmin();
        final HttpResponse<String> page = admin.get(DASHBOARD);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("id=\"dashboard\""));
    }

    @Test
    void anonymousGoesToTheHostLoginPage() throws Exception {
        final HttpResponse<String> page = host.browser().get(DASHBOARD);
        assertEquals(302, page.statusCode());
        // orElseThrow fails the test outright when the redirect carries no Location header.
        assertTrue(page.headers().firstValue("Location").orElseThrow().contains(HostPages.loginPage() + "?os_destination="));
    }

    @Test
    void loggedInNonAdminGets401() throws Exception {
        host.addUser("carol", "carol-secret", "jira-software-users");
        final TestHost.Browser carol = host.browser();
        carol.login(HostPages.loginPage(), "carol", "carol-secret");
        assertEquals(401, carol.get(DASHBOARD).statusCode());
    }
}
