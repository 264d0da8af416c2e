/*
 * Drives a started host through real HTTP requests to show which login step of the request
 * interceptor wins when several of them apply to one request. Each test starts and closes its own
 * host with try-with-resources, so settings changed in one test never reach another. The trusted
 * header, an API token and an existing session are combined to show their priority. The pre-filter
 * is checked by refusing Basic auth and password login. An OIDC provider served by a mock OAuth2
 * server shows that an anonymous SSO session is checked before the instant redirect to the
 * provider.
 */
package org.obredor.atlaskerb.intercept;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;

import org.apache.commons.lang3.tuple.Pair;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.apitokens.ApiTokenUtil;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.login.RedirectProperties;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestLicence;

import standin.host.web.HostPages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The request interceptor's filters as the descriptor mounts them, and the order of its steps. */
class InterceptOrderTest {

    /**
     * Header name that trustHeader registers as the username source; the tests send the same
     * constant, so both sides agree on the name.
     */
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

    /** Already logged in beats the header; the header beats an API token. */
    @Test
    void stepsRunInTheCodesOrder() throws Exception {
        try (TestHost host = TestHost.start("jira", TestLicence::install)) {
            trustHeader(host);
            final TestHost.Browser browser = host.browser();
            // The first request logs this browser in as alice through the header.
            assertTrue(browser.get("/", HEADER, "alice").body().contains("Logged in as alice"));
            // This is the same browser, so the session from the previous request is still there:
            // the bob header is ignored and the page still shows alice.
            assertTrue(browser.get("/", HEADER, "bob").body().contains("Logged in as alice"));

            // The Authorization value is the scheme word "ksso-token", a space, and whatever
            // addToken returns for alice's new token.
            final String token = "ksso-token " + host.bean(ApiTokenService.class).addToken("alice", "order", "", 3_600_000L);
            // A fresh browser has no session, so the token alone logs in its owner, alice.
            assertTrue(host.browser().get("/rest/api/2/myself", "Authorization", token).body().contains("Logged in as alice"));
            // Header and token arrive on one request with no session, and the result is bob, the
            // header's user, not alice, the token's owner.
            assertTrue(host.browser().get("/rest/api/2/myself", HEADER, "bob", "Authorization", token).body().contains("Logged in as bob"));
        }
    }

    /** The pre-filter, before any login: Basic auth refused for everyone, and password login prevented. */
    @Test
    void preFilterRestrictsBasicAuthAndPasswordLogin() throws Exception {
        try (TestHost host = TestHost.start("jira", TestLicence::install)) {
            host.addUser("alice", "alice-secret");
            final KerbConfManager conf = host.bean(KerbConfManager.class);
            // Basic credentials are the base64 of "user:password", here with alice's real
            // password, so any refusal comes from policy and not from wrong credentials.
            final String basic = "Basic " + Base64.getEncoder().encodeToString("alice:alice-secret".getBytes(StandardCharsets.UTF_8));
            // Under the default Basic-auth setting the request is not refused but answered with a
            // redirect (302).
            assertEquals(302, host.browser().get("/rest/api/2/myself", "Authorization", basic).statusCode());
            conf.setBasicAuthPermissionType(KerbConfManager.BasicAuthUserPermissionType.DISABLE_ALL_USERS);
            // Once Basic auth is disabled for all users, the same request gets 403.
            assertEquals(403, host.browser().get("/rest/api/2/myself", "Authorization", basic).statusCode());

            // With password login prevented, the form login creates no session, so the home page
            // below still redirects (302).
            conf.setTraditionalLoginPrevented(true);
            final TestHost.Browser browser = host.browser();
            browser.login(HostPages.loginPage(), "alice", "alice-secret");
            assertEquals(302, browser.get("/").statusCode());
        }
    }

    /** An SSO-verified anonymous browsing session (unknown user) comes before federated SSO's instant redirect to the IdP. */
    @Test
    void anonymousBrowsingComesBeforeFederatedSso() throws Exception {
        // The mock OAuth2 server starts outside the host's try, so the finally block can shut it
        // down even if the host fails to start.
        final MockOAuth2Server idp = new MockOAuth2Server();
        idp.start();
        try (TestHost host = TestHost.start("jira", TestLicence::install)) {
            // Registers an OIDC provider with id "anon". Its discovery URL is the mock server's
            // issuer "anon", the username comes from the sub claim, authenticated anonymous
            // browsing is on and the redirect policy is HARD.
            host.bean(IdpConfManager.class).addIdpConfiguration(IdpConfigurationBuilder.oidc("anon", IdpConfiguration.Kind.GENERIC)
                    .setName("anon").setOidcDiscoveryUrl(idp.wellKnownUrl("anon").toString()).setOidcClientId("c").setOidcClientSecret("s")
                    .setScopes(Set.of("openid")).setUsernameAttributePriority(List.of(Pair.of(UsernameAttribute.SUB, "")))
                    .setAuthenticatedAnonymousBrowsingEnabled(true)
                    .setRedirectProperties(new RedirectProperties(IdpConfiguration.RedirectPolicy.HARD, Set.of(), true, false, true, false,
                            Set.of(), IdpConfiguration.MatchingPolicy.IN, IdpConfiguration.MatchingPolicy.IN, false)).build());
            final TestHost.Browser browser = host.browser();
            final String spLogin = "/plugins/servlet/no.obredor.saml/sp/anon/login";
            // Before any SSO, the login page links to the provider's SP login path.
            assertTrue(browser.get(HostPages.loginPage()).body().contains(spLogin));

            // The next token the mock server issues for issuer "anon" has subject "stranger", a
            // user the host does not have.
            idp.enqueueCallback(new DefaultOAuth2TokenCallback("anon", "stranger", "JWT", List.of(), Map.of(), 600));
            // Follows the redirect chain by hand: first from the SP login to the provider's
            // authorize URL, then the provider's redirect back to the callback.
            final String authorize = browser.get(spLogin + "?target=/").headers().firstValue("Location").orElseThrow();
            final String callback = browser.send(HttpRequest.newBuilder(URI.create(authorize))).headers().firstValue("Location").orElseThrow();
            // The callback answers with a redirect, which ends the SSO round trip with a session
            // for an unknown user.
            assertEquals(302, browser.send(HttpRequest.newBuilder(URI.create(callback))).statusCode());
            final HttpResponse<String> loginPage = browser.get(HostPages.loginPage());
            // A 200 shows that the login page itself is served rather than a redirect elsewhere.
            assertEquals(200, loginPage.statusCode());
            // the login page (whose SSO panel lists the provider) instead of the refresh to the provider
            assertFalse(loginPage.body().contains("http-equiv=\"refresh\""), loginPage.body());
        } finally {
            idp.shutdown();
        }
    }
}
