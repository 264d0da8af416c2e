/*
 * Exercises the Kerberos admin pages end to end on a started host. An admin session from
 * AdminPages opens each page, checks the rendered HTML and submits the page's form with the CSRF
 * token. The test then reads the saved value back from KerbConfManager or watches it take effect
 * on later requests. Each test starts and closes its own host, so no setting carries over between
 * tests. The last test sends raw POSTs to check the CSRF token, and, once a marker file is in the
 * home directory, the Origin check.
 */
package org.obredor.atlaskerb.kerberos;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestKdc;
import org.obredor.atlaskerb.testhost.TestLicence;
import standin.host.crowd.EmbeddedDirectoryManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Kerberos admin pages, rendered from their templates and submitted with the CSRF token, as the start wires them. */
class KerberosAdminPagesTest {

    /** Disable and enable Kerberos; onboarding, new setup, support, usage counters and client failures. */
    @Test
    void disableEnableKerberosAndDiagnosticPages() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            final AdminPages admin = new AdminPages(host);
            final KerbConfManager config = host.bean(KerbConfManager.class);

            // The form value NO_USERS turns Kerberos off, and the page then shows the stored type
            // under a different name, DISABLE_ALL_USERS.
            admin.submit("kerberos-access", Map.of("userPermissionKerberos", "NO_USERS"));
            assertFalse(config.isKerberosEnabled());
            assertTrue(admin.open("kerberos-access").contains("<span id=\"userPermission\">DISABLE_ALL_USERS</span>"));
            // ALL_USERS turns Kerberos back on.
            admin.submit("kerberos-access", Map.of("userPermissionKerberos", "ALL_USERS"));
            assertTrue(config.isKerberosEnabled());

            assertTrue(admin.open("onboard").contains("Welcome"));
            // Skipping onboarding redirects to the dashboard page and hides the welcome message.
            assertTrue(admin.submit("onboard", Map.of("onboard_skip", "1")).headers().firstValue("Location").orElseThrow().endsWith("/dashboard"));
            assertFalse(config.showWelcomeMessage());
            assertTrue(admin.open("new-setup").contains("Set up single sign-on"));
            assertTrue(admin.open("support").contains("no.obredor.kerberosauth"));

            // A checkbox is sent as "on", as a browser sends a checked box.
            admin.submit("counters", Map.of("manualLoginLog", "on"));
            assertTrue(config.isManualLoginLogEnabled());
            // No login attempts have been counted yet, so the counter cell shows 0.
            assertTrue(admin.open("counters").contains("<td id=\"attempts\">0</td>"));
            admin.submit("failures", Map.of("enableFailureDetection", "on"));
            assertTrue(config.isClientFailureCollectionEnabled());
            assertTrue(admin.open("failures").contains("Collection is on"));
            assertTrue(admin.open("dashboard").contains("<span class=\"connectorType\">Entra ID</span>"));
        }
    }

    /** Who may use Kerberos, required groups, default groups from LDAP, crowd auto-add groups and group memberships. */
    @Test
    void accessAndGroupPages() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            final AdminPages admin = new AdminPages(host);
            final KerbConfManager config = host.bean(KerbConfManager.class);

            // SOME_USERS with usersInGroup stores the addInGroup group as the set allowed to use
            // Kerberos; the other group fields are sent empty, as the form would send them.
            admin.submit("kerberos-access", Map.of("userPermissionKerberos", "SOME_USERS", "usersInGroups", "usersInGroup",
                    "addInGroup", "jira-software-users", "removeInGroup", "", "addNotInGroup", "", "removeNotInGroup", ""));
            assertEquals(Set.of("jira-software-users"), config.getAllowKerberosLoginGroups());
            assertTrue(admin.open("kerberos-access").contains("ENABLE_SOME_USERS</span> GROUP ENABLE_USERS_IN_GROUP"));

            admin.submit("requiredgroups", Map.of("requiredGroups", "jira-software-users"));
            assertEquals(Set.of("jira-software-users"), config.getRequiredGroups());
            admin.submit("crowd-auto-add-groups", Map.of("crowdAutoAddGroups", "kerberos-users"));
            assertEquals("kerberos-users", config.getCrowdAutoAddGroups());

            // A connector directory named Company LDAP with an autoAddGroups attribute must exist
            // before its default groups can be enabled.
            final Directory ldap = host.bean(EmbeddedDirectoryManager.class).addDirectory(ImmutableDirectory.newBuilder().setName("Company LDAP")
                    .setType(DirectoryType.CONNECTOR).setActive(true).setAttributes(Map.of("autoAddGroups", "kerberos-users")).toDirectory());
            // The checkbox name ends with the directory's id, so the id returned by addDirectory
            // selects this directory.
            admin.submit("defaultGroupsFromLdap", Map.of("defaultGroupsEnable" + ldap.getId(), "on"));
            assertTrue(admin.open("defaultGroupsFromLdap").contains("checked> Company LDAP"));

            // Saving and then deleting the same required-group and added-group pair shows the
            // mapping appear on the page and then go away.
            admin.submit("kerberos-group-memberships", Map.of("action", "save", "requiredGroup", "jira-software-users", "addedGroup", "kerberos-users"));
            assertTrue(admin.open("kerberos-group-memberships").contains("kerberos-users"));
            admin.submit("kerberos-group-memberships", Map.of("action", "delete", "requiredGroup", "jira-software-users", "addedGroup", "kerberos-users"));
            assertFalse(admin.open("kerberos-group-memberships").contains("kerberos-users"));
        }
    }

    /** Who may use Kerberos and basic authentication: the pages show the saved rules, and saving them unchanged keeps them. */
    @Test
    void accessRulesSurviveSavingUnchanged() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            final AdminPages admin = new AdminPages(host);
            final KerbConfManager config = host.bean(KerbConfManager.class);
            // directoryActivated combined with usersNotInGroup and the OR criteria logic;
            // contractors becomes a disallowed group.
            admin.submit("kerberos-access", Map.of("userPermissionKerberos", "SOME_USERS", "directoryChoice", "directoryActivated",
                    "usersInGroups", "usersNotInGroup", "addNotInGroup", "contractors", "criteriaLogicDisabled", "OR",
                    "addInGroup", "", "removeInGroup", "", "removeNotInGroup", ""));
            assertTrue(admin.open("kerberos-access").contains("name=\"criteriaLogicDisabled\" value=\"OR\" checked"));
            // Resubmitting the rendered form unchanged must keep the stored rules:
            // DIRECTORY_OR_GROUP and the contractors set.
            admin.resubmit("kerberos-access", 0);
            assertEquals(KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY_OR_GROUP, config.getKerberosUserPermissionSome());
            assertEquals(Set.of("contractors"), config.getDisallowKerberosLoginGroups());

            admin.submit("basic-auth", Map.of("enableUsernameFromHeader", "on", "basicAuthIpRestrictionType", "DO_NOT_USE",
                    "directoryChoice", "directoryNotActivated", "usersInGroups", "usersInGroup", "addInGroup", "jira-software-users",
                    "removeInGroup", "", "addNotInGroup", "", "removeNotInGroup", ""));
            assertTrue(admin.open("basic-auth").contains("value=\"DO_NOT_USE\" checked"));
            admin.resubmit("basic-auth", 0);
            // directoryNotActivated with usersInGroup is stored as GROUP_DIRECTORY, with the added
            // group as the allowed set.
            assertEquals(KerbConfManager.BasicAuthUserPermissionType.GROUP_DIRECTORY, config.getBasicAuthPermissionType());
            assertEquals(Set.of("jira-software-users"), config.getAllowBasicAuthGroups());
        }
    }

    /** Remember-me cookies, texts, header size, username from header, and disabled password and basic-auth login. */
    @Test
    void loginMethodPagesTakeEffectInTheFilters() throws Exception {
        // A KDC and a host are both opened by the try and closed in reverse order.
        try (TestKdc kdc = TestKdc.start(); TestHost host = TestHost.start("jira", TestLicence::install)) {
            final AdminPages admin = new AdminPages(host);
            final KerbConfManager config = host.bean(KerbConfManager.class);
            host.addUser("bob", "bob-pw", "jira-software-users");

            // With remember-me cookies on, a Kerberos login must set seraph.rememberme.cookie.
            admin.submit("rememberme-cookies", Map.of("save-rememberme-cookies-setup", "1", "remembermeCookieEnabled", "on"));
            assertTrue(config.isRemembermeCookieEnabled());
            AdminPages.prepareKerberos(kdc, host);
            // The Negotiate header goes straight to the login page with os_destination=%2F, which
            // is the encoded path "/".
            final List<String> cookies = host.browser().get("/login.jsp?os_destination=%2F", "Authorization",
                    kdc.negotiateHeader("alice", "alice-pw", "HTTP/localhost")).headers().allValues("Set-Cookie");
            assertTrue(cookies.stream().anyMatch(c -> c.startsWith("seraph.rememberme.cookie=")), cookies.toString());
            admin.submit("customizable-texts", Map.of("traditionalLoginDisabledMessage", "Please use single sign-on",
                    "allTraditionalLoginDisabledMessage", "", "jsmCustomInfoBoxContent", ""));
            assertEquals("Please use single sign-on", config.getTraditionalLoginDisabledMessage());
            // The header-size page reports 16 KB.
            assertTrue(admin.open("maxheadersize").contains("16 KB"));

            // The username-from-header settings trust X-Remote-User only from 127.0.0.1.
            admin.submit("usernameFromHeader", Map.of("enableUsernameFromHeader", "on", "headerUsernameAttribute", "X-Remote-User",
                    "headerEmailAttribute", "", "headerUsernameIpUnblockedlist", "127.0.0.1"));
            final TestHost.Browser proxied = host.browser();
            // The header is sent only to the login page; the next request, without the header,
            // still shows bob, so that login created a session.
            proxied.get("/login.jsp", "X-Remote-User", "bob");
            assertTrue(proxied.get("/").body().contains("Logged in as bob"));

            // Password login is prevented through the licensed setting, with the group fields left
            // empty.
            admin.submit("disableLogin", Map.of("licensedTraditionalLoginPrevented", "on", "usersInGroups", "none", "addGroup", "", "removeGroup", ""));
            assertTrue(config.isTraditionalLoginPrevented());
            final TestHost.Browser withPassword = host.browser();
            withPassword.login("/login.jsp", "bob", "bob-pw");
            assertEquals(302, withPassword.get("/").statusCode(), "password login refused");

            final String basic = "Basic " + Base64.getEncoder().encodeToString("bob:bob-pw".getBytes(StandardCharsets.UTF_8));
            // Before the Basic-auth change, bob's credentials are not refused with 403.
            assertNotEquals(403, host.browser().get("/", "Authorization", basic).statusCode());
            // After doNotUseGroups is saved, the same credentials get 403.
            admin.submit("basic-auth", Map.of("basicAuthIpRestrictionType", "DO_NOT_USE", "directoryChoice", "directoryNotActivated",
                    "usersInGroups", "doNotUseGroups"));
            assertEquals(403, host.browser().get("/", "Authorization", basic).statusCode());
        }
    }

    /** The admin frame's CSRF rule: a POST needs the session's token, and with the origin check on, this host's Origin. */
    @Test
    void postsNeedTheTokenAndWithOriginCheckTheOrigin() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            final AdminPages admin = new AdminPages(host);
            final String page = AdminPages.ROOT + "crowd-auto-add-groups";
            // The token is read from the rendered page, so it belongs to this admin's session.
            final String token = admin.browser.csrfToken(admin.open("crowd-auto-add-groups"));
            // A POST with no token or with a wrong one is rejected with 400; only the session's
            // own token gets the 302 that follows a save.
            assertEquals(400, admin.browser.post(page, Map.of("crowdAutoAddGroups", "a")).statusCode());
            assertEquals(400, admin.browser.post(page, Map.of("crowdAutoAddGroups", "a", "krb_token", "forged")).statusCode());
            assertEquals(302, admin.browser.post(page, Map.of("crowdAutoAddGroups", "a", "krb_token", token)).statusCode());

            // createDirectories makes sure the home directory exists before the marker file is
            // created in it.
            final java.nio.file.Path home = Files.createDirectories(host.bean(HostAppFactory.class).getInstance().getHomeDirectory().toPath());
            // The marker file enable_csrf_origin_check.txt turns the Origin check on.
            Files.createFile(home.resolve("enable_csrf_origin_check.txt"));
            // The config is flushed so the new file is read now rather than from its cached state.
            host.bean(KerbConfManager.class).flushOneMinuteCache();
            // A request with the right token but an Origin from another host still gets 400.
            assertEquals(400, admin.browser.send(HttpRequest.newBuilder(URI.create(host.url(page))).header("Origin", "http://evil.example")
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("crowdAutoAddGroups=c&krb_token=" + token))).statusCode());
            // The helper's post with the same token is still accepted.
            assertEquals(302, admin.browser.post(page, Map.of("crowdAutoAddGroups", "b", "krb_token", token)).statusCode());
            // Only b is stored; the c from the rejected request never reached the config.
            assertEquals("b", host.bean(KerbConfManager.class).getCrowdAutoAddGroups());
        }
    }
}
