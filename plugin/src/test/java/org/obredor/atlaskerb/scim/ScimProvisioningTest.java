/*
 * Tests one tenant's SCIM v2 endpoint, created once for the class, by sending SCIM requests with a
 * bearer token and then reading the host's directory through its beans to see what arrived. The
 * static fields base, directory and tenantId are set by readTenant at start and again after a
 * restart, so every helper follows the current host. Tests share the tenant and its directory, so
 * each uses its own user and group names. call checks the status and parses the JSON answer, and
 * member asks the directory for direct group members.
 */
package org.obredor.atlaskerb.scim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.obredor.atlaskerb.scim.ScimSupport.scim;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestLicence;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;

/** A SCIM client provisions users and groups into the host through the tenant the admin set up. */
class ScimProvisioningTest {
    /**
     * The bearer secret is given to the wizard as the tenant's application secret.
     */
    private static final String TOKEN = "scim-token-123";
    private static TestHost host;
    private static String base;
    private static Directory directory;
    private static TestHost.Browser admin;
    private static String tenantId;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start("jira", TestLicence::install);
        admin = host.browser();
        admin.loginAsAdmin();
        tenantId = ScimSupport.createTenant(admin, "Acme", TOKEN);
        readTenant();
    }

    /**
     * Reads the endpoint from the tenant page and finds the tenant's host directory by its
     * wizard-given name. It must run again after a restart so that base and directory come from
     * the new host.
     */
    private static void readTenant() throws Exception {
        final String page = admin.get(ScimSupport.ADMIN + "directory/" + tenantId).body();
        base = page.replaceAll("(?s).*id=\"scimBaseUrl\">([^<]*)<.*", "$1");
        directory = host.bean(DirectoryManager.class).findDirectoryByName("SCIM: Acme");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /**
     * Fails unless the status matches. An empty body, such as a 204 from DELETE, answers null, and
     * any other body must be a JSON object.
     */
    private static JSONObject call(String method, String path, String body, int expected) throws Exception {
        final var answer = scim(base + path, method, body, TOKEN);
        assertEquals(expected, answer.statusCode(), answer.body());
        return answer.body().isEmpty() ? null : new JSONObject(answer.body());
    }

    /**
     * Lists the user names that are direct children of the named group, with no limit on results,
     * and checks that the given user is among them. Nested membership is not followed.
     */
    private static boolean member(String user, String group) throws Exception {
        return host.bean(DirectoryManager.class).searchDirectGroupRelationships(directory.getId(), QueryBuilder.queryFor(String.class,
                EntityDescriptor.user()).childrenOf(EntityDescriptor.group()).withName(group).returningAtMost(EntityQuery.ALL_RESULTS)).contains(user);
    }

    @Test
    void provisionsUsersAndGroupsIntoTheHost() throws Exception {
        final DirectoryManager directories = host.bean(DirectoryManager.class);
        final String alice = call("POST", "/Users", "{\"userName\":\"alice\",\"externalId\":\"ext-a\",\"name\":{\"givenName\":\"Alice\",\"familyName\":\"A\"},"
                + "\"emails\":[{\"value\":\"alice@example.org\",\"primary\":true}],\"active\":true}", 201).getString("id");
        final String bob = call("POST", "/Users", "{\"userName\":\"bob\",\"displayName\":\"Bob B\",\"emails\":[{\"value\":\"bob@example.org\"}]}", 201).getString("id");
        assertEquals("alice@example.org", directories.findUserByName(directory.getId(), "alice").getEmailAddress());

        // PUT sends the whole user again, and only familyName changes, from A to Adams.
        call("PUT", "/Users/" + alice, "{\"userName\":\"alice\",\"externalId\":\"ext-a\",\"name\":{\"givenName\":\"Alice\",\"familyName\":\"Adams\"},"
                + "\"emails\":[{\"value\":\"alice@example.org\"}],\"active\":true}", 200);
        assertEquals("Adams", directories.findUserByName(directory.getId(), "alice").getLastName());

        final String devs = call("POST", "/Groups", "{\"displayName\":\"devs\",\"members\":[{\"value\":\"" + alice + "\"}]}", 201).getString("id");
        assertTrue(member("alice", "devs"));
        // A PatchOp add on the members path adds the second user while the first stays in the
        // group.
        call("PATCH", "/Groups/" + devs, "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],"
                + "\"Operations\":[{\"op\":\"add\",\"path\":\"members\",\"value\":[{\"value\":\"" + bob + "\"}]}]}", 200);
        assertTrue(member("bob", "devs"));

        // The op is given in mixed case and the boolean as the string "False", and both are
        // accepted: the user ends up inactive.
        call("PATCH", "/Users/" + bob, "{\"Operations\":[{\"op\":\"Replace\",\"path\":\"active\",\"value\":\"False\"}]}", 200);
        assertFalse(directories.findUserByName(directory.getId(), "bob").isActive());

        call("DELETE", "/Users/" + bob, null, 204);
        call("GET", "/Users/" + bob, null, 404);
        // Deleting the user also drops the user's group membership.
        assertFalse(member("bob", "devs"));
    }

    /** The host's directories come back after a restart: the tenant's directory, its users and memberships, the admin's password and last login. */
    @Test
    void keepsTheDirectoryItsUsersAndGroupsAcrossARestart() throws Exception {
        final String erin = call("POST", "/Users", "{\"userName\":\"erin\",\"emails\":[{\"value\":\"erin@example.org\"}]}", 201).getString("id");
        call("POST", "/Groups", "{\"displayName\":\"qa\",\"members\":[{\"value\":\"" + erin + "\"}]}", 201);
        final long directoryId = directory.getId();
        // restart answers a new host. Reassigning the static field lets stop close the host that
        // is actually running.
        host = host.restart();
        // The admin's last-login attribute, set by the login in start, survives the restart.
        assertTrue(host.bean(CrowdService.class).getUserWithAttributes(TestHost.ADMIN).getValue("login.lastLoginMillis") != null);
        admin = host.browser();
        admin.loginAsAdmin();
        readTenant();
        // The same directory id shows the tenant's directory was kept rather than recreated.
        assertEquals(directoryId, directory.getId());
        assertTrue(member("erin", "qa"));
        assertEquals("erin@example.org", call("GET", "/Users/" + erin, null, 200).getJSONArray("emails").getJSONObject(0).getString("value"));
    }

    @Test
    void refusesAWrongTokenAndAnUnknownTenant() throws Exception {
        assertEquals(401, scim(base + "/Users", "GET", null, "wrong").statusCode());
        assertEquals(401, scim(base + "/Users", "GET", null, null).statusCode());
        // The regex swaps the path segment before the trailing /v2, for example ".../scim/t1/v2"
        // becomes ".../scim/nosuch/v2". The right token on an unknown tenant answers 404, not 401.
        assertEquals(404, scim(base.replaceAll("/[^/]+/v2$", "/nosuch/v2") + "/Users", "GET", null, TOKEN).statusCode());
    }

    @Test
    void filtersAndPagesTheList() throws Exception {
        for (String name : new String[]{"f1", "f2", "f3"}) {
            call("POST", "/Users", "{\"userName\":\"" + name + "\",\"emails\":[{\"value\":\"" + name + "@filter.org\"}]}", 201);
        }
        // The filter names "F2" but matches the user f2, so the eq comparison on userName ignores
        // case.
        final String byName = URLEncoder.encode("userName eq \"F2\"", StandardCharsets.UTF_8);
        final JSONObject one = call("GET", "/Users?filter=" + byName, null, 200);
        assertEquals(1, one.getInt("totalResults"));
        assertEquals("f2", one.getJSONArray("Resources").getJSONObject(0).getString("userName"));

        final String composite = URLEncoder.encode("emails.value ew \"@filter.org\" and not (userName eq \"f1\")", StandardCharsets.UTF_8);
        // The filter keeps f2 and f3, so totalResults is 2. startIndex counts from 1, so
        // startIndex=2 with count=1 returns only the second match, f3. No other test's users end
        // in @filter.org.
        final JSONObject page = call("GET", "/Users?filter=" + composite + "&startIndex=2&count=1", null, 200);
        assertEquals(2, page.getInt("totalResults"));
        assertEquals(1, page.getJSONArray("Resources").length());
        assertEquals("f3", page.getJSONArray("Resources").getJSONObject(0).getString("userName"));

        // An unknown operator such as zz is answered with 400.
        assertEquals(400, scim(base + "/Users?filter=" + URLEncoder.encode("userName zz \"x\"", StandardCharsets.UTF_8), "GET", null, TOKEN).statusCode());
    }

    @Test
    void patchesAttributesAndMembersByPath() throws Exception {
        final String carol = call("POST", "/Users", "{\"userName\":\"carol\",\"name\":{\"givenName\":\"Carol\",\"familyName\":\"C\"},\"emails\":[{\"value\":\"carol@example.org\"}]}", 201).getString("id");
        final String dave = call("POST", "/Users", "{\"userName\":\"dave\",\"emails\":[{\"value\":\"dave@example.org\"}]}", 201).getString("id");
        // The first operation targets a sub-attribute by path. The second has no path and merges
        // its value object into the user.
        final JSONObject patched = call("PATCH", "/Users/" + carol, "{\"Operations\":[{\"op\":\"replace\",\"path\":\"name.familyName\",\"value\":\"Clark\"},"
                + "{\"op\":\"replace\",\"value\":{\"displayName\":\"Carol Clark\"}}]}", 200);
        assertEquals("Clark", patched.getJSONObject("name").getString("familyName"));
        assertEquals("Carol Clark", host.bean(DirectoryManager.class).findUserByName(directory.getId(), "carol").getDisplayName());

        final String ops = call("POST", "/Groups", "{\"displayName\":\"ops\",\"members\":[{\"value\":\"" + carol + "\"},{\"value\":\"" + dave + "\"}]}", 201).getString("id");
        // The Java escapes produce \" in the JSON, so the path reads members[value eq "<id>"].
        // Only the member with that id is removed.
        call("PATCH", "/Groups/" + ops, "{\"Operations\":[{\"op\":\"remove\",\"path\":\"members[value eq \\\"" + carol + "\\\"]\"}]}", 200);
        assertFalse(member("carol", "ops"));
        assertTrue(member("dave", "ops"));
        // An unknown op is rejected with 400.
        call("PATCH", "/Groups/" + ops, "{\"Operations\":[{\"op\":\"bogus\",\"path\":\"members\"}]}", 400);
    }

    @Test
    void servesTheTenantOnTheEmbeddedApiServerToo() throws Exception {
        final int port;
        // Binding port 0 makes the system pick a free port. The socket is closed again so that the
        // API server can bind that port.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final String page = "/plugins/servlet/no.obredor.kerberosauth/provisioning/api-server";
        final String csrf = admin.csrfToken(admin.get(page).body());
        // Enables the embedded API server on loopback at the chosen port, using the same CSRF
        // token form field as the admin pages.
        admin.post(page, java.util.Map.of("krb_token", csrf, "crowdApiEnabled", "on", "crowdApiAddress", "127.0.0.1", "crowdApiPort", String.valueOf(port)));
        call("POST", "/Users", "{\"userName\":\"api-user\",\"emails\":[{\"value\":\"api@example.org\"}]}", 201);
        // On the API server, the tenant's endpoint is /scim/{tenantId}/v2 and is reached with the
        // same bearer token.
        final var answer = scim("http://127.0.0.1:" + port + "/scim/" + tenantId + "/v2/Users?filter="
                + URLEncoder.encode("userName eq \"api-user\"", StandardCharsets.UTF_8), "GET", null, TOKEN);
        assertEquals(200, answer.statusCode(), answer.body());
        assertEquals(1, new JSONObject(answer.body()).getInt("totalResults"));
    }

    /** A replace of a complex attribute with some of its sub-attributes keeps the others. */
    @Test
    void replacesPartOfAComplexAttribute() throws Exception {
        final String gail = call("POST", "/Users", "{\"userName\":\"gail\",\"name\":{\"givenName\":\"Gail\",\"familyName\":\"Gray\"},"
                + "\"emails\":[{\"value\":\"gail@example.org\"}]}", 201).getString("id");
        final JSONObject patched = call("PATCH", "/Users/" + gail, "{\"Operations\":[{\"op\":\"replace\",\"path\":\"name\",\"value\":{\"givenName\":\"Gale\"}}]}", 200);
        assertEquals("Gale", patched.getJSONObject("name").getString("givenName"));
        // familyName was not in the replace value but keeps its earlier value.
        assertEquals("Gray", patched.getJSONObject("name").getString("familyName"));
    }
}
