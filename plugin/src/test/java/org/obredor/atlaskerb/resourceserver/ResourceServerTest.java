/*
 * Tests OAuth resource servers with one host and one mock OAuth2 server, shared by all tests:
 * started once in start and closed in stop. accessToken asks the mock server for a JWT with
 * subject alice-sub, the given audience and extra claims, valid for 600 seconds. rest sends such a
 * token to a REST endpoint whose body names the logged-in user. Each test registers its own server
 * under its own issuer id, so configurations accumulate in the shared host, and the admin test
 * picks its entries by id.
 */
package org.obredor.atlaskerb.resourceserver;

import java.net.http.HttpResponse;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.SignedJWT;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;

import com.obtetro.oidc.TokenValidationMethod;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.resourceserver.config.ResourceServerConfManager;
import org.obredor.atlaskerb.resourceserver.config.model.OAuthResourceServer;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestLicence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** OAuth resource servers: the admin pages, and REST clients logging in with access tokens (JWT) of the mock OIDC provider. */
class ResourceServerTest {

    /**
     * Base path of the admin pages; an id and a sub-page are appended to address one server.
     */
    private static final String PAGES = "/plugins/servlet/no.obredor.kerberosauth/resource-servers";

    static MockOAuth2Server idp;
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        idp = new MockOAuth2Server();
        idp.start();
        host = TestHost.start("jira", TestLicence::install);
        // Tokens reach this account through claims, not through its password.
        host.addUser("alice", "alice-secret");
    }

    @AfterAll
    static void stop() throws Exception {
        // The host is closed before the provider it validates tokens against.
        host.close();
        idp.shutdown();
    }

    static String accessToken(String issuerId, String client, String audience, Map<String, Object> claims) {
        // issuerId selects the issuer on the mock server, so a server configured with wellKnownUrl
        // of the same id trusts these tokens.
        return idp.issueToken(issuerId, client, new DefaultOAuth2TokenCallback(issuerId, "alice-sub", "JWT", List.of(audience), claims, 600)).serialize();
    }

    static HttpResponse<String> rest(String authorization) throws Exception {
        return host.browser().get("/rest/api/2/myself", "Authorization", authorization);
    }

    @Test
    void adminManagesResourceServers() throws Exception {
        final ResourceServerConfManager servers = host.bean(ResourceServerConfManager.class);
        final TestHost.Browser admin = host.browser();
        admin.loginAsAdmin();
        // One CSRF token from the list page is reused for every post in this test.
        final String token = admin.csrfToken(admin.get(PAGES).body());
        // Adding twice creates two servers, so one can be configured and the other removed.
        assertEquals(200, admin.post(PAGES, Map.of("krb_token", token, "addResourceServer", "true")).statusCode());
        assertEquals(200, admin.post(PAGES, Map.of("krb_token", token, "addResourceServer", "true")).statusCode());
        // Ids are sorted as strings; the last is configured and the first is removed.
        final List<String> ids = servers.getResourceServers().stream().map(OAuthResourceServer::getId).sorted().toList();
        final String id = ids.get(ids.size() - 1);

        final String configure = PAGES + "/" + id + "/configure";
        assertEquals(200, admin.get(configure).statusCode());
        final Map<String, String> form = new HashMap<>(Map.of("krb_token", token, "name", "Reports API", "clientId", "reports",
                "discoveryUrl", idp.wellKnownUrl("admin").toString(), "tokenValidationMethod", "JWT", "selectKind", "GENERIC"));
        // A successful save answers with a 302 redirect.
        assertEquals(302, admin.post(configure, form).statusCode());
        // The username is taken from a custom claim named login, with no transform.
        assertEquals(302, admin.post(PAGES + "/" + id + "/user-lookup", Map.of("krb_token", token, "usernameAttribute", "CUSTOM_SAML_ATTRIBUTE_NAME",
                "customUsernameAttributeName", "login", "userLookupAttribute", "USERNAME", "userLookupTransform", "NONE")).statusCode());
        final OAuthResourceServer saved = servers.getResourceServerConfigById(id);
        assertEquals("Reports API", saved.getName());
        assertEquals("login", saved.getCustomUsernameAttributeName());
        // The toggle flips the state, so it is posted only when the server starts disabled.
        if (!saved.isEnabled()) {
            admin.post(PAGES, Map.of("krb_token", token, "toggle-enabled-resource-server", id));
        }
        assertTrue(servers.getResourceServerConfigById(id).isEnabled());
        // The audience reports matches the configured clientId, and login=alice names the user.
        assertTrue(rest("ksso_bearer " + accessToken("admin", "reports", "reports", Map.of("login", "alice"))).body().contains("Logged in as alice"));

        final String other = ids.get(0);
        // The page returned after removal still lists the configured Reports API server.
        assertTrue(admin.post(PAGES, Map.of("krb_token", token, "removeResourceServer", other)).body().contains("Reports API"));
        assertFalse(servers.getResourceServers().stream().anyMatch(s -> s.getId().equals(other)));
    }

    /** A signed token naming this server as audience, from a trusted client and with the required scope, logs the client in. */
    @Test
    void restClientsLogInWithAccessTokens() throws Exception {
        // Built directly through the config manager. Only client batch is allowed, the scope
        // ksso.api is required, and plain Bearer is accepted as a second header scheme.
        host.bean(ResourceServerConfManager.class).addOAuthResourceServerConfiguration(new OAuthResourceServer.Builder()
                .setId(host.bean(ResourceServerConfManager.class).nextId()).setName("Jobs API").setEnabled(true)
                .setClientId("jobs").setDiscoveryUrl(idp.wellKnownUrl("rs").toString())
                .setClientAllowList(Set.of("batch")).setCustomApiScopeClaimValue("ksso.api").setFallbackAuthzHeader("Bearer")
                .build());
        // scope is space-separated: read and ksso.api.
        final Map<String, Object> claims = Map.of("preferred_username", "alice", "scope", "read ksso.api");
        final String good = accessToken("rs", "batch", "jobs", claims);
        assertTrue(rest("ksso_bearer " + good).body().contains("Logged in as alice"));
        // The same token is accepted under the fallback Bearer scheme.
        assertTrue(rest("Bearer " + good).body().contains("Logged in as alice"));

        // The scope lacks ksso.api, so the token is refused.
        assertEquals(401, rest("ksso_bearer " + accessToken("rs", "batch", "jobs", Map.of("preferred_username", "alice", "scope", "read"))).statusCode());
        // Client intruder is not on the allow list.
        assertEquals(401, rest("ksso_bearer " + accessToken("rs", "intruder", "jobs", claims)).statusCode());
        final SignedJWT parsed = SignedJWT.parse(good);
        // Keeps the real claims and key id but signs with a freshly generated RSA key, so only the
        // signature check can reject it.
        final SignedJWT forged = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(parsed.getHeader().getKeyID()).build(), parsed.getJWTClaimsSet());
        forged.sign(new RSASSASigner(new RSAKeyGenerator(2048).generate()));
        // The client id header names the target server directly.
        final HttpResponse<String> refused = host.browser().get("/rest/api/2/myself", "Authorization", "ksso_bearer " + forged.serialize(),
                "KssoResourceServerClientId", "jobs");
        assertEquals(401, refused.statusCode());
    }

    /** With introspection, the provider's introspection endpoint decides, and the username comes from its answer. */
    @Test
    void accessTokensCanBeIntrospected() throws Exception {
        // Introspection uses the client secret to call the provider's endpoint; the username is
        // read from sub.
        host.bean(ResourceServerConfManager.class).addOAuthResourceServerConfiguration(new OAuthResourceServer.Builder()
                .setId(host.bean(ResourceServerConfManager.class).nextId()).setName("Introspected").setEnabled(true)
                .setClientId("reports-rs").setClientSecret("rs-secret").setDiscoveryUrl(idp.wellKnownUrl("intro").toString())
                .setTokenValidationMethod(TokenValidationMethod.INTROSPECTION).setUsernameAttribute(UsernameAttribute.SUB).build());
        // The subject here is alice, not alice-sub, so mapping by SUB yields the host user
        // directly.
        final String token = idp.issueToken("intro", "batch", new DefaultOAuth2TokenCallback("intro", "alice", "JWT", List.of("reports-rs"), Map.of(), 600))
                .serialize();
        assertTrue(host.browser().get("/rest/api/2/myself", "Authorization", "ksso_bearer " + token, "KssoResourceServerClientId", "reports-rs")
                .body().contains("Logged in as alice"));
    }

    /** Saving a page of a resource server that does not exist answers 404, as opening it does. */
    @Test
    void savingAnUnknownResourceServerAnswersNotFound() throws Exception {
        final TestHost.Browser admin = host.browser();
        admin.loginAsAdmin();
        final String token = admin.csrfToken(admin.get(PAGES).body());
        // An unknown id answers 404 on both sub-pages, as opening them does.
        assertEquals(404, admin.post(PAGES + "/missing/user-lookup", Map.of("krb_token", token, "usernameAttribute", "SUB")).statusCode());
        assertEquals(404, admin.post(PAGES + "/missing/configure", Map.of("krb_token", token, "name", "Missing")).statusCode());
    }
}
