/*
 * Starts a host, registers one SAML identity provider through IdpConfManager, and drives the
 * plug-in's REST endpoints with a single browser, first without login and then as admin. The one
 * test runs in a fixed order: the anonymous refusal, then ping, server time, group search and
 * provider ids, then adding, renaming, reading and deleting a managed group, and last taking and
 * restoring a configuration snapshot. Later steps depend on earlier ones: the managed-group paths
 * use the provider added at the start, and the restore uses the id returned by the snapshot call.
 */
package org.obredor.atlaskerb.rest;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.testhost.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The REST API of the plug-in: ping, server time, groups, IdP ids and managed groups, configuration snapshots. */
class RestInfoTest {

    /**
     * Base of every REST path here; it already ends with a slash, so the endpoint paths appended
     * to it carry no leading slash.
     */
    private static final String API = "/rest/ksso-api/1.0/";

    /**
     * Builds an absolute URL on the host and sends it with a JSON content type through the given
     * browser; a null json sends no body, as the snapshot and DELETE calls do, otherwise the
     * string is the body.
     */
    private static HttpResponse<String> send(TestHost host, TestHost.Browser browser, String method, String path, String json) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(host.url(API + path))).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)));
    }

    @Test
    void adminUsesTheRestApi() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            host.bean(IdpConfManager.class).addIdpConfiguration(IdpConfigurationBuilder.saml("idp1", IdpConfiguration.Kind.GENERIC)
                    .setName("Corporate").setIdpUrl("https://idp.example/sso").setIdpEntityId("https://idp.example").setSigningCerts(java.util.List.of()).setEnabled(true).build());
            final TestHost.Browser admin = host.browser();
            // Before login the provider id list is answered with 403, so the endpoint is refused
            // to a browser without an admin login.
            assertEquals(403, admin.get(API + "idp/ids").statusCode());
            admin.loginAsAdmin();

            assertEquals("pong", new JSONObject(admin.get(API + "ping/").body()).getString("response"));
            // The cron expression, with %3F standing for the question mark, fires at noon, so the
            // reported UTC time must end at twelve o'clock with zero minutes, seconds and
            // milliseconds.
            assertTrue(new JSONObject(admin.get(API + "server-time/?cron=0+0+12+*+*+%3F").body()).getString("dateTimeUTC").endsWith("T12:00:00.000Z"));
            assertTrue(admin.get(API + "get-user-groups?query=jira-adm").body().contains("\"name\":\"jira-administrators\""));
            assertEquals("idp1", new JSONArray(admin.get(API + "idp/ids").body()).getJSONObject(0).getString("id"));

            // Managed-group changes answer 204, success with no body; this one gives idp1 the
            // managed group staff.
            assertEquals(204, send(host, admin, "POST", "managedgroups", "{\"idpId\":\"idp1\",\"addManagedGroup\":\"staff\"}").statusCode());
            // The PUT on staff with addManagedGroup people leaves people in the list and staff
            // gone: a GET on staff answers 404 while one on people answers 204.
            assertEquals(204, send(host, admin, "PUT", "managedgroups/idp1/groups/staff", "{\"addManagedGroup\":\"people\"}").statusCode());
            assertTrue(admin.get(API + "managedgroups/idp1/groups").body().contains("people"));
            assertEquals(404, admin.get(API + "managedgroups/idp1/groups/staff").statusCode());
            assertEquals(204, admin.get(API + "managedgroups/idp1/groups/people").statusCode());
            assertEquals(204, send(host, admin, "DELETE", "managedgroups/idp1/groups/people", null).statusCode());

            // The id from the snapshot answer is kept for the restore below, and the listed
            // snapshot must carry the description given in the query.
            final String id = new JSONObject(send(host, admin, "POST", "config/snapshot/?description=before", null).body()).getString("id");
            final JSONObject listed = new JSONArray(admin.get(API + "config/snapshot/").body()).getJSONObject(0);
            assertEquals("before", listed.getString("description"));
            // The restore asks for no new snapshot first; the body goes into the failure message
            // if the status is not 200.
            final HttpResponse<String> restored = send(host, admin, "POST", "config/snapshot/restore/" + id + "?makeSnapshot=false", null);
            assertEquals(200, restored.statusCode(), restored.body());
        }
    }
}
