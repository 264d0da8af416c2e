/*
 * Each test starts a fresh Jira host, switches tokens on through KerbConfManager, and works as
 * real users. The user helper creates a user in a group of their own and logs them in. rest sends
 * JSON requests through that user's browser, and createToken mints a token over REST and returns
 * its value. The tests cover the user page, the latest and v1 REST payloads, and the three
 * Authorization header forms. They also cover the rules that refuse a token (expiry, the IP list
 * and group membership) and the group bound on the lifetime of new tokens.
 */
package org.obredor.atlaskerb.apitokens;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestLicence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** API tokens: the user's page, the REST resources (latest and v1), and logging in with a token. */
class ApiTokensTest {

    private static final String USER_PAGE = "/plugins/servlet/no.obredor.kerberosauth/api-tokens-user";
    private static final String LATEST = "/rest/ksso-api-tokens/latest/user/";
    private static final String V1 = "/rest/ksso-api-tokens/1/user/";
    /**
     * One day in milliseconds, kept as a string because the group settings take it as text; it is
     * parsed where a long is needed.
     */
    private static final String DAY = "86400000";

    private static TestHost.Browser user(TestHost host, String name) throws Exception {
        // Each user gets the password name-secret and a group name-group;
        // groupMaximumLifetimeBoundsNewTokens relies on alice landing in alice-group.
        host.addUser(name, name + "-secret", name + "-group");
        final TestHost.Browser browser = host.browser();
        browser.login("/login.jsp", name, name + "-secret");
        return browser;
    }

    private static HttpResponse<String> rest(TestHost host, TestHost.Browser browser, String method, String path, String json, String... headers) throws Exception {
        // A null json sends no body; the JSON content type is set on every request either way.
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.url(path)))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json");
        // Extra headers come as name, value pairs and are added only when some are given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return browser.send(request);
    }

    private static String createToken(TestHost host, TestHost.Browser browser, String body) throws Exception {
        final HttpResponse<String> created = rest(host, browser, "POST", LATEST + "tokens", body);
        // Creation must answer 201, and the new token's value is read from the apiToken field of
        // the body.
        assertEquals(201, created.statusCode(), created.body());
        return new JSONObject(created.body()).getString("apiToken");
    }

    private static String basic(String user, String password) {
        // Puts the token or password in the password slot of a Basic header, encoded from UTF-8
        // bytes.
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** On the page: a user creates a token, sees it listed, deletes it and removes the expired ones. */
    @Test
    void userManagesTokensOnThePage() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            final KerbConfManager conf = host.bean(KerbConfManager.class);
            conf.setApiTokensEnabled(true);
            conf.setApiTokenUserPermission(ApiTokenUtil.TokenUserPermission.ALL_USERS);
            final TestHost.Browser alice = user(host, "alice");
            // With tokens on and open to all users, ApiTokenUserCondition answers true for an
            // empty context.
            assertTrue(host.create(ApiTokenUserCondition.class).shouldDisplay(Map.of()));

            final String page = alice.get(USER_PAGE).body();
            // Every page post sends krb_token, the CSRF token read from the page fetched just
            // before it.
            final HttpResponse<String> created = alice.post(USER_PAGE, Map.of("krb_token", alice.csrfToken(page),
                    "tokenName", "build", "description", "ci", "validFor", "custom", "userMaxValidForCustom", "10"));
            assertTrue(created.body().contains("id=\"newApiToken\""), created.body());
            assertTrue(created.body().contains("<td>build</td>"));

            // A one-millisecond token is expired after the 5 ms sleep, so removeMyExpiredTokens
            // has something to drop.
            host.bean(ApiTokenService.class).addToken("alice", "old", "", 1L);
            Thread.sleep(5);
            final String listed = alice.get(USER_PAGE).body();
            assertTrue(listed.contains("<td>old</td>"));
            final String cleaned = alice.post(USER_PAGE, Map.of("krb_token", alice.csrfToken(listed), "operation", "removeMyExpiredTokens")).body();
            assertFalse(cleaned.contains("<td>old</td>"));

            // After the cleanup only build is left, so the first token found is the one deleted.
            final String id = String.valueOf(host.bean(ApiTokenService.class).findTokensByUsername("alice").get(0).getID());
            final String deleted = alice.post(USER_PAGE, Map.of("krb_token", alice.csrfToken(cleaned), "operation", "delete", "tokenId", id)).body();
            assertTrue(deleted.contains("No tokens."), deleted);
        }
    }

    /** Over REST: create, list, expiry, refresh and delete, in the latest and the v1 payloads. */
    @Test
    void userManagesTokensOverRest() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            // Only the enabled flag is set here, yet alice can still create a token below.
            host.bean(KerbConfManager.class).setApiTokensEnabled(true);
            final TestHost.Browser alice = user(host, "alice");

            final String token = createToken(host, alice, "{\"tokenName\":\"build\",\"description\":\"ci\",\"validForDays\":\"30\"}");
            // The latest list is a JSON array; its single token sits at index 0, and that token's
            // id drives the expiry and delete calls.
            final JSONObject listed = new JSONArray(rest(host, alice, "GET", LATEST + "tokens", null).body()).getJSONObject(0);
            assertEquals("build", listed.getString("tokenName"));
            // The v1 list carries the token name, build, in its description field rather than the
            // description ci.
            assertEquals("build", new JSONArray(rest(host, alice, "GET", V1 + "tokens", null).body()).getJSONObject(0).getString("description"));
            final int id = listed.getInt("id");
            // Thirty days less the few milliseconds since creation reads as 29 whole days left.
            assertEquals("29", new JSONObject(rest(host, alice, "GET", LATEST + "expiry/status?id=" + id, null).body()).getString("timeUntilExpiryDays"));

            final HttpResponse<String> refreshed = rest(host, alice, "PUT", LATEST + "refresh", "{\"apiToken\":\"" + token + "\"}");
            assertEquals(200, refreshed.statusCode(), refreshed.body());
            final int newId = new JSONObject(refreshed.body()).getInt("id");
            // The refresh returns a new id while the list still holds one token, so the old token
            // is replaced.
            assertEquals(1, new JSONArray(rest(host, alice, "GET", LATEST + "tokens", null).body()).length());

            final TestHost.Browser bob = user(host, "bob");
            // bob may not delete alice's token and gets 403, so the token stays until alice
            // deletes it.
            assertEquals(403, rest(host, bob, "DELETE", V1 + "delete/" + newId, null).statusCode());
            assertEquals(200, rest(host, alice, "DELETE", V1 + "delete/" + newId, null).statusCode());
            assertEquals(0, new JSONArray(rest(host, alice, "GET", LATEST + "tokens", null).body()).length());
            // A fresh browser with no login gets 400 from the user token list.
            assertEquals(400, rest(host, host.browser(), "GET", LATEST + "tokens", null).statusCode());
        }
    }

    /** A REST client logs in with its token, in each header form; a wrong or unknown token is refused. */
    @Test
    void clientAuthenticatesWithToken() throws Exception {
        try (TestHost host = TestHost.start("jira", TestLicence::install)) {
            final KerbConfManager conf = host.bean(KerbConfManager.class);
            conf.setApiTokensEnabled(true);
            conf.setApiTokenUserPermission(ApiTokenUtil.TokenUserPermission.ALL_USERS);
            // The additional bearer key lets a Bearer header carry the token as well.
            conf.setAdditionalBearerKey("Bearer");
            final String token = createToken(host, user(host, "alice"), "{\"tokenName\":\"cli\"}");

            // Each header form must reach the same user: the ksso-token prefix, the configured
            // Bearer key, and Basic with the token as the password.
            for (String header : new String[]{"ksso-token " + token, "Bearer " + token, basic("alice", token)}) {
                final HttpResponse<String> call = host.browser().get("/rest/api/2/myself", "Authorization", header);
                assertTrue(call.body().contains("Logged in as alice"), header + ": " + call.statusCode() + " " + call.body());
            }
            // hash check: a token of the right form whose hash matches no stored token
            final String wrong = token.substring(0, token.length() - 1) + (token.endsWith("A") ? "B" : "A");
            assertFalse(host.browser().get("/rest/api/2/myself", "Authorization", "ksso-token " + wrong).body().contains("Logged in as alice"));
            // The same wrong token in the password slot of Basic is refused too.
            assertFalse(host.browser().get("/rest/api/2/myself", "Authorization", basic("alice", wrong)).body().contains("Logged in as alice"));
        }
    }

    /** Token rules: expiry, the IP list and the group permission refuse an otherwise good token; the failure is audited. */
    @Test
    void expiryIpListAndGroupAreEnforced() throws Exception {
        try (TestHost host = TestHost.start("jira", TestLicence::install)) {
            final KerbConfManager conf = host.bean(KerbConfManager.class);
            conf.setApiTokensEnabled(true);
            conf.setApiTokenUserPermission(ApiTokenUtil.TokenUserPermission.ALL_USERS);
            final ApiTokenService tokens = host.bean(ApiTokenService.class);
            host.addUser("alice", "alice-secret", "devs");
            final String good = tokens.addToken("alice", "good", "", Long.parseLong(DAY));
            final String expired = tokens.addToken("alice", "expired", "", 1L);
            Thread.sleep(5);
            final String path = "/rest/api/2/myself";
            assertTrue(host.browser().get(path, "Authorization", "ksso-token " + good).body().contains("Logged in as alice"));
            // The audit line goes to standard error, so that stream is captured into a buffer, and
            // the finally puts the old stream back even if the assertion fails.
            final java.io.PrintStream err = System.err;
            final java.io.ByteArrayOutputStream audit = new java.io.ByteArrayOutputStream();
            System.setErr(new java.io.PrintStream(audit, true));
            try {
                assertEquals(401, host.browser().get(path, "Authorization", "ksso-token " + expired).statusCode());
            } finally {
                System.setErr(err);
            }
            // The refusal is audited under the user's name even though only a token was sent.
            assertTrue(audit.toString().contains("The user 'alice' has FAILED authentication"), audit.toString());

            conf.setApiTokenIpRestrictionType(KerbConfManager.IpRestrictionType.STRICT);
            conf.setApiTokenIpUnblockedList("10.1.2.3");
            assertEquals(401, host.browser().get(path, "Authorization", "ksso-token " + good).statusCode());
            conf.setApiTokenIpUnblockedList("127.0.0.1");
            assertTrue(host.browser().get(path, "Authorization", "ksso-token " + good).body().contains("Logged in as alice"));

            conf.setApiTokenUserPermission(ApiTokenUtil.TokenUserPermission.USER_GROUPS);
            // alice is in devs, not others, so a group rule naming only others refuses her until
            // devs is added.
            conf.setApiTokensGroupTimeRestriction("others", DAY, false);
            assertEquals(401, host.browser().get(path, "Authorization", "ksso-token " + good).statusCode());
            conf.setApiTokensGroupTimeRestriction("devs", DAY, false);
            assertTrue(host.browser().get(path, "Authorization", "ksso-token " + good).body().contains("Logged in as alice"));
        }
    }

    /** Token rule: a group's maximum lifetime bounds the tokens its members may create; users outside the groups get none. */
    @Test
    void groupMaximumLifetimeBoundsNewTokens() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            final KerbConfManager conf = host.bean(KerbConfManager.class);
            conf.setApiTokensEnabled(true);
            conf.setApiTokenUserPermission(ApiTokenUtil.TokenUserPermission.USER_GROUPS);
            // Ninety days for alice-group is 90 × 86,400,000 = 7,776,000,000 ms; bob's group,
            // bob-group, has no rule.
            conf.setApiTokensGroupTimeRestriction("alice-group", String.valueOf(90 * Long.parseLong(DAY)), false);
            final TestHost.Browser alice = user(host, "alice");
            final TestHost.Browser bob = user(host, "bob");

            final String page = alice.get(USER_PAGE).body();
            // The page offers the 90-day choice but not 180.
            assertTrue(page.contains("90 Days") && !page.contains("180 Days"), page);
            // bob sees no token creation form.
            assertFalse(bob.get(USER_PAGE).body().contains("name=\"tokenName\""));
            assertEquals(201, rest(host, alice, "POST", LATEST + "tokens", "{\"tokenName\":\"a\",\"validForDays\":\"90\"}").statusCode());
            // 180 days exceeds the group's 90 and is refused with 400, and bob, outside every
            // granted group, is refused even for 30.
            assertEquals(400, rest(host, alice, "POST", LATEST + "tokens", "{\"tokenName\":\"b\",\"validForDays\":\"180\"}").statusCode());
            assertEquals(400, rest(host, bob, "POST", LATEST + "tokens", "{\"tokenName\":\"c\",\"validForDays\":\"30\"}").statusCode());
        }
    }

    /** A validForDays that is not a number of days gives the default 30 days. */
    @Test
    void unreadableValidForDaysGivesThirtyDays() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            host.bean(KerbConfManager.class).setApiTokensEnabled(true);
            final TestHost.Browser alice = user(host, "alice");
            // An empty validForDays falls back to 30 days, which again reads as 29 left.
            createToken(host, alice, "{\"tokenName\":\"build\",\"validForDays\":\"\"}");
            final int id = new JSONArray(rest(host, alice, "GET", LATEST + "tokens", null).body()).getJSONObject(0).getInt("id");
            assertEquals("29", new JSONObject(rest(host, alice, "GET", LATEST + "expiry/status?id=" + id, null).body()).getString("timeUntilExpiryDays"));
        }
    }
}
