/*
 * Drives the SCIM admin pages through a logged-in browser against one host that is started once
 * for the whole class, and checks what those pages change. The helpers page and post share the
 * static csrf field. page refreshes the token from each page it reads, and post sends that token
 * with its form, so a test must read a page before its first post. Tenants are created through
 * ScimSupport, and their SCIM endpoint is read from the tenant page, so a test can mix admin
 * actions with SCIM client calls. Each test makes its own tenants under distinct names, because
 * the edit page refuses a name another tenant already has.
 */
package org.obredor.atlaskerb.scim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.obredor.atlaskerb.scim.ScimSupport.ADMIN;
import static org.obredor.atlaskerb.scim.ScimSupport.scim;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestLicence;

import com.atlassian.crowd.manager.directory.DirectoryManager;

/** The admin sets up and edits SCIM tenants, then browses and cleans what a SCIM client provisioned. */
class ScimAdminTest {
    private static TestHost host;
    private static TestHost.Browser admin;
    /**
     * Holds the last CSRF token found on any admin page. It stays null until page finds one, and a
     * later page without a token leaves it unchanged.
     */
    private static String csrf;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start("jira", TestLicence::install);
        admin = host.browser();
        // The admin pages expect a logged-in admin session, and page fails on any status other
        // than 200.
        admin.loginAsAdmin();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /**
     * Fetches a page under ADMIN, fails with the body as the message unless the status is 200, and
     * keeps the page's CSRF token if it has one.
     */
    private static String page(String path) throws Exception {
        final var answer = admin.get(ADMIN + path);
        assertEquals(200, answer.statusCode(), answer.body());
        final String token = admin.csrfToken(answer.body());
        csrf = token != null ? token : csrf;
        return answer.body();
    }

    private static String post(String path, String... pairs) throws Exception {
        // Map.of throws on a null value, so post fails until some page has supplied a token. A
        // pair named krb_token would overwrite the token.
        final Map<String, String> form = new HashMap<>(Map.of("krb_token", csrf));
        // Pairs are read two at a time as name then value, so ("tenantId", "t1", "kind",
        // "GENERIC") becomes tenantId=t1 and kind=GENERIC. An odd count throws on the last name.
        for (int i = 0; i < pairs.length; i += 2) {
            form.put(pairs[i], pairs[i + 1]);
        }
        final var answer = admin.post(ADMIN + path, form);
        assertTrue(answer.statusCode() == 302 || answer.statusCode() == 200, answer.statusCode() + " " + answer.body());
        // A redirect answers its Location, so callers can check the query parameters it carries. A
        // 200 answers the body, where form errors appear.
        return answer.statusCode() == 302 ? answer.headers().firstValue("Location").orElseThrow() : answer.body();
    }

    private static String endpoint(String tenantId) throws Exception {
        // With (?s), .* crosses lines, so the whole page is replaced by the text of the element
        // with id scimBaseUrl. If that element is absent, nothing matches and the whole page comes
        // back.
        return page("directory/" + tenantId).replaceAll("(?s).*id=\"scimBaseUrl\">([^<]*)<.*", "$1");
    }

    @Test
    void wizardThenEditsNameAuthGroupProtectionAndEvents() throws Exception {
        final String tenantId = ScimSupport.createTenant(admin, "Beta", "beta-token-1");
        final String base = endpoint(tenantId);
        // This is the tenant's only group, so the group-protection save below reports exactly one
        // shadowed group.
        assertEquals(201, scim(base + "/Groups", "POST", "{\"displayName\":\"jira-administrators\"}", "beta-token-1").statusCode());

        // Loading the edit form refreshes csrf before the form is posted.
        page("edit-scim-directory?tenantId=" + tenantId);
        post("edit-scim-directory", "tenantId", tenantId, "kind", "GENERIC", "directoryName", "Beta Two", "applicationSecret", "");
        assertTrue(page("directory/" + tenantId).contains("SCIM directory Beta Two"));
        ScimSupport.createTenant(admin, "Beta Rival", "rival-token-1");
        // The rival tenant now owns the name, so renaming to it answers the form again with an
        // error instead of redirecting.
        assertTrue(post("edit-scim-directory", "tenantId", tenantId, "kind", "GENERIC", "directoryName", "Beta Rival").contains("exists already"));

        page("advanced-scim-settings?tenantId=" + tenantId);
        // Choosing BASIC answers a dialog that shows a generated secret in the element with id
        // newSecret. That secret is posted back with actionSaveCredentials to store it.
        final String dialog = post("advanced-scim-settings", "tenantId", tenantId, "scimAuthMethod", "BASIC", "actionSavePressed", "1");
        final String password = dialog.replaceAll("(?s).*id=\"newSecret\">([^<]*)<.*", "$1");
        post("advanced-scim-settings", "tenantId", tenantId, "scimAuthMethod", "BASIC", "plainTextPassword", password, "actionSaveCredentials", "1");
        // The tenant id serves as the Basic user name. The header is the Base64 of
        // "tenantId:password".
        final String basic = "Basic " + Base64.getEncoder().encodeToString((tenantId + ":" + password).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, admin.send(HttpRequest.newBuilder(URI.create(base + "/Users")).header("Authorization", basic)).statusCode());
        // Once BASIC is saved, the bearer token from the wizard is refused.
        assertEquals(401, scim(base + "/Users", "GET", null, "beta-token-1").statusCode());

        final String saved = post("advanced-scim-settings", "tenantId", tenantId, "protectAdminGroups", "on", "shadowGroupPrefix", "scim-",
                "softCleanMemberships", "on", "actionSaveGroupProtection", "1");
        // The redirect reports the count in its query, which here is 1 for the admin group created
        // above.
        assertTrue(saved.endsWith("shadowedGroups=1"), saved);
        assertTrue(page("groups?tenantId=" + tenantId).contains("(shadow)"));
        // A prefix containing a slash is rejected, and the redirect carries the error instead of a
        // count.
        assertTrue(post("advanced-scim-settings", "tenantId", tenantId, "shadowGroupPrefix", "bad/prefix", "actionSaveGroupProtection", "1")
                .contains("groupProtectionError="));

        final String events = page("events/" + tenantId);
        // The SCIM group creation earlier in this test is logged as "POST Groups".
        assertTrue(events.contains("POST Groups"), events);
        post("events/" + tenantId, "clear", "1");
        assertFalse(page("events/" + tenantId).contains("class=\"event\""));
        // The empty path is the ADMIN root itself.
        assertTrue(page("").contains(">Beta Two</a>"), "the SCIM configuration URL shows the provisioning overview");
        post("overview", "operation", "removeScimDirectoryConfig", "tenantId", tenantId);
        assertFalse(page("overview").contains(">Beta Two</a>"));
    }

    @Test
    void browsesCleansAndRestoresSoftCleanedMemberships() throws Exception {
        final String tenantId = ScimSupport.createTenant(admin, "Gamma", "gamma-token-1");
        final String base = endpoint(tenantId);
        // The id that SCIM assigns is what group members refer to in their value field.
        final String erin = new JSONObject(scim(base + "/Users", "POST", "{\"userName\":\"erin\",\"emails\":[{\"value\":\"erin@example.org\"}]}", "gamma-token-1").body()).getString("id");
        scim(base + "/Users", "POST", "{\"userName\":\"frank\",\"emails\":[{\"value\":\"frank@example.org\"}]}", "gamma-token-1");
        scim(base + "/Groups", "POST", "{\"displayName\":\"testers\",\"members\":[{\"value\":\"" + erin + "\"}]}", "gamma-token-1");
        page("advanced-scim-settings?tenantId=" + tenantId);
        // Only soft cleaning is enabled here. The empty prefix and the absence of
        // protectAdminGroups leave group protection off.
        post("advanced-scim-settings", "tenantId", tenantId, "softCleanMemberships", "on", "shadowGroupPrefix", "", "actionSaveGroupProtection", "1");

        final String users = page("users?tenantId=" + tenantId);
        assertTrue(users.contains("erin") && users.contains("frank"));
        assertTrue(page("group?tenantId=" + tenantId + "&group-name=testers").contains("<li class=\"member\">erin</li>"));

        // The wizard names the host directory "SCIM: " followed by the tenant name, and this
        // lookup depends on that.
        final long directoryId = host.bean(DirectoryManager.class).findDirectoryByName("SCIM: Gamma").getId();
        // Soft cleaning is called directly on the bean and is expected to answer true. The
        // membership then disappears from the group page and is listed on the user page until it
        // is restored.
        assertTrue(host.bean(ScimConfManager.class).softCleanMembership(directoryId, "erin", "testers"));
        assertFalse(page("group?tenantId=" + tenantId + "&group-name=testers").contains("<li class=\"member\">erin</li>"));
        assertTrue(page("user?tenantId=" + tenantId + "&username=erin").contains("<li class=\"soft-cleaned\">testers</li>"));
        post("user", "tenantId", tenantId, "username", "erin", "restoreSoftCleaned", "1");
        assertTrue(page("group?tenantId=" + tenantId + "&group-name=testers").contains("<li class=\"member\">erin</li>"));

        post("users", "tenantId", tenantId, "operation", "deleteUser", "userName", "frank");
        assertFalse(page("users?tenantId=" + tenantId).contains("frank"));
        post("groups", "tenantId", tenantId, "operation", "deleteGroup", "groupName", "testers");
        assertFalse(page("groups?tenantId=" + tenantId).contains("testers"));
    }

    /** On the tenant step of the setup wizard, Cancel leaves the wizard while the name is still empty. */
    @Test
    void wizardCancelsWithTheNameEmpty() throws Exception {
        // page also picks up the wizard's CSRF token, which the posts below use.
        final String tenantId = ScimSupport.hidden(page("setup-scim?kind=GENERIC"), "tenantId");
        post("setup-scim", "tenantId", tenantId, "scimBaseUrlEndpointEnabled", "on", "next", "1");
        // Cancelling with an empty name is accepted, and the redirect goes to the ADMIN root.
        assertTrue(post("setup-scim", "tenantId", tenantId, "directoryName", "", "applicationSecret", "", "cancel", "1").endsWith(ADMIN));
    }
}
