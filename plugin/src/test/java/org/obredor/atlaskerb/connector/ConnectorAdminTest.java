/*
 * Exercises the connector admin pages of an issue tracker host, with ConnectorSupport supplying
 * each kind's form fields and the GSUITE key. All tests share one host, admin browser and CSRF
 * token, the token read once from an add page. add posts a new connector and returns its id from
 * the redirect. The tests cover each kind with a live connection check, rejected credentials, an
 * edit, the overview count and a delete, an unchanged re-save, and starting and stopping the API
 * server with its metrics endpoint.
 */
package org.obredor.atlaskerb.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.obredor.atlaskerb.connector.ConnectorSupport.ADMIN;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.testhost.TestHost;

/** The admin adds and edits each kind of connector with a live connection test, views the overview and deletes one. */
class ConnectorAdminTest {
    private static ConnectorSupport directories;
    private static TestHost host;
    private static TestHost.Browser admin;
    /**
     * One token, read in start, is sent with every post, so it must stay valid for the whole
     * session.
     */
    private static String csrf;

    @BeforeAll
    static void start() throws Exception {
        directories = new ConnectorSupport();
        host = TestHost.start("jira");
        admin = host.browser();
        admin.loginAsAdmin();
        // The OKTA add page is loaded only to read the CSRF token.
        csrf = admin.csrfToken(admin.get(ADMIN + "edit-connector?kind=OKTA").body());
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        directories.close();
    }

    private static String add(String kind, Map<String, String> fields) throws Exception {
        // Only GSUITE gets the key JSON; the null id asks for a new connector.
        final HttpResponse<String> saved = ConnectorSupport.postConnector(host, admin, csrf, kind, null, fields,
                kind.equals("GSUITE") ? directories.googleKeyJson : null);
        // A saved connector redirects with 302; on failure the body is shown.
        assertEquals(302, saved.statusCode(), saved.body());
        final String location = saved.headers().firstValue("Location").orElseThrow();
        assertTrue(location.contains(ADMIN + "connector/"), location);
        // The id is the last path segment of the redirect, e.g. a Location ending in connector/abc
        // gives abc.
        return location.substring(location.lastIndexOf('/') + 1);
    }

    @Test
    void addsEditsListsAndDeletesConnectorsOfEachKind() throws Exception {
        for (String kind : new String[]{"OKTA", "AZURE_AD", "KEYCLOAK", "GSUITE"}) {
            // Each kind's add page must render the edit-connector form.
            assertTrue(admin.get(ADMIN + "edit-connector?kind=" + kind).body().contains("id=\"edit-connector\""));
            final String id = add(kind, directories.form(kind));
            assertEquals(200, admin.get(ADMIN + "connector/" + id).statusCode());
        }
        final Map<String, String> wrongToken = new HashMap<>(directories.form("OKTA"));
        wrongToken.put("token", "wrong");
        final HttpResponse<String> refused = ConnectorSupport.postConnector(host, admin, csrf, "OKTA", null, wrongToken, null);
        // A refused connection test answers 200 with the form and a connection-error element
        // instead of redirecting, and the overview count below shows nothing was saved.
        assertTrue(refused.statusCode() == 200 && refused.body().contains("id=\"connection-error\""), refused.body());
        final Map<String, String> wrongSecret = new HashMap<>(directories.form("AZURE_AD"));
        wrongSecret.put("applicationSecret", "wrong");
        assertTrue(ConnectorSupport.postConnector(host, admin, csrf, "AZURE_AD", null, wrongSecret, null).body().contains("id=\"connection-error\""));

        final String okta = add("OKTA", directories.form("OKTA"));
        final Map<String, String> edited = new HashMap<>(directories.form("OKTA"));
        edited.put("domain", "renamed.okta.example");
        // An empty token on an edit keeps the stored one, so the live check still passes and the
        // save redirects.
        edited.put("token", "");
        assertEquals(302, ConnectorSupport.postConnector(host, admin, csrf, "OKTA", okta, edited, null).statusCode());
        assertTrue(admin.get(ADMIN + "edit-connector?id=" + okta).body().contains("value=\"renamed.okta.example\""));

        String overview = admin.get(ADMIN + "overview").body();
        // Four kinds plus the second OKTA make five, the refused posts adding none; splitting
        // yields one piece more than there are matches, hence minus one.
        assertEquals(5, overview.split("class=\"connector\"").length - 1, overview);
        // Deletion is a form post on the overview naming the operation and the connector id.
        admin.post(ADMIN + "overview", Map.of("krb_token", csrf, "operation", "deleteConnector", "deleteConnector", okta));
        overview = admin.get(ADMIN + "overview").body();
        assertEquals(4, overview.split("class=\"connector\"").length - 1);
        assertFalse(overview.contains("connector/" + okta + "\""));
    }

    @Test
    void anEditPageSavedUnchangedKeepsEverySetting() throws Exception {
        for (String kind : new String[]{"AZURE_AD", "GSUITE"}) {
            final Map<String, String> form = new HashMap<>(directories.form(kind));
            // Anomaly protection on with a 25 percent drop threshold, values the re-save must
            // keep.
            form.putAll(Map.of("syncAnomalyProtectionEnabled", "on", "abnormalDropThresholdPercent", "25"));
            final String id = add(kind, form);
            // User filtering is saved separately, with isAzure set for both kinds and a regex that
            // turns a@corp into a; the connector re-save must not wipe it.
            assertEquals(302, admin.post(ADMIN + "user-filtering", Map.of("krb_token", csrf, "connectorId", id, "isAzure", "1",
                    "objectTypeFilter", "USERS_GROUPS_MEMBERSHIPS", "usertype", "ALL", "usernameSelectionAttribute", "USER_PRINCIPAL_NAME",
                    "userLookupTransform", "REGEX", "regexLookup0", "^(.+)@corp$", "regexReplacement0", "$1")).statusCode());
            final String page = admin.get(ADMIN + "edit-connector?id=" + id).body();
            assertTrue(page.contains("name=\"syncAnomalyProtectionEnabled\" checked") && page.contains("value=\"25\""), page);
            // The form is posted back as the edit page renders it, so a setting the page does not
            // render would be lost here.
            final HttpResponse<String> saved = ConnectorSupport.postConnector(host, admin, csrf, kind, id, admin.formFields(ADMIN + "edit-connector?id=" + id, "abnormalDropThresholdPercent"), null);
            assertEquals(302, saved.statusCode(), saved.body());
            assertTrue(admin.get(ADMIN + "edit-connector?id=" + id).body().contains("value=\"25\""));
            final String filtering = admin.get(ADMIN + "user-filtering?id=" + id).body();
            // The filtering page must still show the regex and leave the security group filter
            // unchecked.
            assertTrue(filtering.contains("value=\"^(.+)@corp$\"") && !filtering.contains("name=\"securityGroupFilter\" checked"), filtering);
        }
    }

    @Test
    void enablesTheApiServerAndItsMetricsAnswer() throws Exception {
        final int port;
        // Binding port 0 and closing the socket yields a free port number for the API server.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // 70000 is above 65535, so the page shows the range error instead of redirecting.
        assertTrue(admin.post(ADMIN + "api-server", Map.of("krb_token", csrf, "crowdApiEnabled", "on", "crowdApiAddress", "127.0.0.1",
                "crowdApiPort", "70000")).body().contains("The port must be 1 to 65535."));
        assertEquals(302, admin.post(ADMIN + "api-server", Map.of("krb_token", csrf, "crowdApiEnabled", "on", "crowdApiAddress", "127.0.0.1",
                "crowdApiPort", String.valueOf(port))).statusCode());
        assertTrue(admin.get(ADMIN + "api-server").body().contains("<p id=\"state\">Running</p>"));
        // Called with a plain client, without the admin session, on the chosen port.
        final HttpResponse<String> metrics = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create("http://127.0.0.1:" + port + "/metrics/")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, metrics.statusCode(), metrics.body());
        // Leaving out crowdApiEnabled, as an unchecked box does, turns the server off.
        assertEquals(302, admin.post(ADMIN + "api-server", Map.of("krb_token", csrf, "crowdApiAddress", "127.0.0.1",
                "crowdApiPort", String.valueOf(port))).statusCode());
        assertTrue(admin.get(ADMIN + "api-server").body().contains("Not running"));
    }
}
