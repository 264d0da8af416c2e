/*
 * Each test starts its own Jira host inside try-with-resources, so settings, users and tokens
 * never carry from one test to the next. The first test drives the admin token pages with form
 * posts and checks the saved values through KerbConfManager and ApiTokenService. It then lists,
 * purges and deletes tokens over REST. The second restricts a REST path to tokens and probes it
 * with password and token headers. The third calls TokenEndpointService directly to restore from
 * an empty backup.
 */
package org.obredor.atlaskerb.apitokens;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.atlassian.activeobjects.external.ActiveObjects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.config.ConfigNameSpaces;
import org.obredor.atlaskerb.restapi.access.RestrictAPIEndpoint;
import org.obredor.atlaskerb.restapi.access.TokenEndpointService;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestLicence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin's API token settings, the admin token REST resources, and REST paths restricted to tokens. */
class ApiTokenAdminTest {

    /**
     * Prefix of the plug-in's admin servlet; page names such as api-tokens-main are appended to
     * it.
     */
    private static final String ADMIN = "/plugins/servlet/no.obredor.kerberosauth/";
    /**
     * Ninety days in milliseconds is 90 × 86,400,000 = 7,776,000,000, past the int range, so the L
     * suffixes keep the product a long; the string form is what the forms and select options
     * carry.
     */
    private static final String NINETY_DAYS = String.valueOf(90L * 86400000L);

    /** Posts a form on an admin page with the page's CSRF token. */
    private static HttpResponse<String> submit(TestHost.Browser admin, String page, Map<String, String> form) throws Exception {
        final HttpResponse<String> response = admin.submit(ADMIN + page, form);
        // The status check carries the body as its message, so a form post that fails shows the
        // page it came back with.
        assertEquals(200, response.statusCode(), response.body());
        return response;
    }

    private static HttpResponse<String> send(TestHost host, TestHost.Browser browser, String method, String path) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(host.url(path))).method(method, HttpRequest.BodyPublishers.noBody()));
    }

    /** The admin enables tokens, grants a group with a maximum lifetime, sets the IP list, scheme and URLs; lists, deletes and purges tokens. */
    @Test
    void adminConfiguresAndManagesTokens() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            final TestHost.Browser admin = host.browser();
            admin.loginAsAdmin();
            // Each post carries one section's marker field, such as setApiTokens or
            // setIpRestrictions, with that section's values, and later posts must leave earlier
            // sections in place.
            submit(admin, "api-tokens-main", Map.of("setApiTokens", "true", "apiTokens", "on"));
            submit(admin, "api-tokens-main", Map.of("apiTokenUserPermission", "USER_GROUPS", "groupApiToken", "devs", "userMaxValidForGroup", NINETY_DAYS));
            final String page = submit(admin, "api-tokens-main", Map.of("setIpRestrictions", "true", "ipRestrictionType", "STRICT",
                    "token_ip_unblockedlist", "127.0.0.1", "token_ip_blockedlist", "")).body();
            // The page returned by the IP post still lists the devs group granted by the post
            // before it.
            assertTrue(page.contains("<td>devs</td>"), page);
            submit(admin, "api-tokens-main", Map.of("userMaxValidFor", NINETY_DAYS, "userMaxValidForCustom", ""));
            final String saved = admin.get(ADMIN + "api-tokens-main").body();
            // Reading the page back shows the 90-day maximum and USER_GROUPS as the selected
            // options.
            assertTrue(saved.contains("<option value=\"" + NINETY_DAYS + "\" selected>") && saved.contains("<option selected>USER_GROUPS</option>"), saved);
            submit(admin, "api-tokens-advanced-settings", Map.of("additional-bearer-key", "Bearer"));
            assertTrue(submit(admin, "api-tokens-access", Map.of("addUrl", "/plugins/servlet/reports")).body().contains("/plugins/servlet/reports"));

            final KerbConfManager conf = host.bean(KerbConfManager.class);
            assertTrue(conf.isApiTokensEnabled());
            assertEquals(ApiTokenUtil.TokenUserPermission.USER_GROUPS, conf.getApiTokenUserPermission());
            assertEquals(KerbConfManager.IpRestrictionType.STRICT, conf.getIpRestrictionConfig().getApiTokenRestrictionType());
            assertEquals("Bearer", conf.getAdditionalBearerKey());
            // alice joins devs after the grant, and her maximum lifetime comes back as the group's
            // 90 days in milliseconds.
            host.addUser("alice", "alice-secret", "devs");
            assertEquals(90L * 86400000L, host.bean(ApiTokenService.class).userGroupMaximumTimeRestriction("alice"));

            final ApiTokenService tokens = host.bean(ApiTokenService.class);
            // live lasts one day and old one millisecond; the 5 ms sleep makes sure old has
            // expired before the purge.
            tokens.addToken("alice", "live", "", 86400000L);
            tokens.addToken("alice", "old", "", 1L);
            Thread.sleep(5);
            // The admin also creates a token of their own through the internal resource, with a
            // custom lifetime of 7, so the admin list below holds three tokens.
            final HttpResponse<String> created = admin.send(HttpRequest.newBuilder(URI.create(host.url("/rest/ksso-internal/1.0/tokens")))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"tokenName\":\"mine\",\"validFor\":\"custom\",\"userMaxValidForCustom\":\"7\"}")));
            assertTrue(new JSONObject(created.body()).has("newApiToken"), created.body());
            final JSONArray all = new JSONObject(admin.get("/rest/ksso-api-tokens/latest/admin/tokens").body()).getJSONArray("allApiTokens");
            // Three: alice's live and expired tokens plus the admin's mine, so the admin list
            // spans users and still includes expired tokens.
            assertEquals(3, all.length());
            assertEquals(200, send(host, admin, "POST", "/rest/ksso-internal/1.0/tokens/remove-all-expired").statusCode());
            final String left = admin.get("/rest/ksso-internal/1.0/tokens?userNameFilter=alice").body();
            assertTrue(left.contains("live") && !left.contains("\"old\""), left);
            final int id = tokens.findTokensByUsername("alice").get(0).getID();
            assertEquals(200, send(host, admin, "DELETE", "/rest/ksso-api-tokens/1/admin/delete/" + id).statusCode());
            assertTrue(tokens.findTokensByUsername("alice").isEmpty());
        }
    }

    /** A restricted REST path needs a token, except from an unblocked client IP; the admin's message is shown. */
    @Test
    void restPathsRestrictedToTokens() throws Exception {
        try (TestHost host = TestHost.start("jira", TestLicence::install)) {
            final TestHost.Browser admin = host.browser();
            admin.loginAsAdmin();
            final KerbConfManager conf = host.bean(KerbConfManager.class);
            // Tokens are switched on and opened to all users on the bean directly, so alice may
            // hold the token minted below.
            conf.setApiTokensEnabled(true);
            conf.setApiTokenUserPermission(ApiTokenUtil.TokenUserPermission.ALL_USERS);
            submit(admin, "rest-api-access", Map.of("setRestriction", "true", "isRestApiRestrictedToTokens", "on"));
            submit(admin, "rest-api-access", Map.of("addRestUrl", "/api/2", "errorPageMessage", "Use a token."));
            host.addUser("alice", "alice-secret");
            final String token = host.bean(ApiTokenService.class).addToken("alice", "cli", "", 86400000L);

            // Basic credentials carrying alice's password rather than a token.
            final String password = "Basic " + java.util.Base64.getEncoder().encodeToString("alice:alice-secret".getBytes());
            final HttpResponse<String> blocked = host.browser().get("/rest/api/2/myself", "Authorization", password);
            // /rest/api/2/myself falls under the restricted /api/2 path, so access by password is
            // refused with 403.
            assertEquals(403, blocked.statusCode());
            assertEquals("Use a token.", conf.getLockedRestApiErrorPageMessage());
            assertTrue(host.browser().get("/rest/api/2/myself", "Authorization", "ksso-token " + token).body().contains("Logged in as alice"));
            // A path outside /api/2 is not blocked; any status other than 403 passes.
            assertFalse(host.browser().get("/rest/other", "Authorization", password).statusCode() == 403);

            final String page = submit(admin, "rest-api-access", Map.of("addUnblockedRestUrl", "/api/2/myself", "addUnblockedClientIP", "127.0.0.1")).body();
            assertTrue(page.contains("class=\"unblocked\""), page);
            assertFalse(host.browser().get("/rest/api/2/myself", "Authorization", password).statusCode() == 403);
        }
    }

    /** Restoring a backup that holds no restricted REST paths keeps the paths already restricted. */
    @Test
    void restoreWithoutRestrictedPathsKeepsThem() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            final TokenEndpointService endpoints = host.bean(TokenEndpointService.class);
            assertTrue(endpoints.addRestApiTokenEndpoint("/api/2").isRight());
            // Empty Properties with the API_TOKENS subset chosen stands for a backup that names no
            // restricted paths.
            endpoints.restoreEndpoints(new Properties(), Set.of(ConfigNameSpaces.ConfigSubset.API_TOKENS));
            assertEquals(1, host.bean(ActiveObjects.class).count(RestrictAPIEndpoint.class));
        }
    }
}
