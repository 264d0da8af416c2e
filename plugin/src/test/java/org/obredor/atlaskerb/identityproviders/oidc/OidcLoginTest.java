/*
 * Runs OIDC logins end to end between one "jira" host and one MockOAuth2Server, both started once
 * for the whole class. begin requests the plug-in's SP login URL and returns the provider's
 * authorize redirect. login queues a token callback on the mock, follows the authorize URL to get
 * the callback redirect, then follows the callback into the host. CannedTokenRoute, fed through
 * CANNED_ID_TOKEN, lets tokensAreValidated put hand-made ID tokens at issuer3's token endpoint.
 * Because host and server are shared, each test registers its own provider id and issuer id, and
 * users and groups created by one test remain for the tests after it.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;
import no.nav.security.mock.oauth2.http.OAuth2HttpRequest;
import no.nav.security.mock.oauth2.http.OAuth2HttpResponse;
import no.nav.security.mock.oauth2.http.Route;
import okhttp3.Headers;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.model.AssignGroupRule;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestLicence;

import standin.host.crowd.EmbeddedDirectoryManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** OIDC login against the served mock OIDC provider (no.nav.security:mock-oauth2-server) on this machine. */
class OidcLoginTest {

    /**
     * Shared by every test; set in start and shut down in stop.
     */
    static MockOAuth2Server idp;
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        // The custom route is passed to the server so its match method can claim issuer3 token
        // requests while a canned token is waiting.
        idp = new MockOAuth2Server(new CannedTokenRoute());
        idp.start();
        host = TestHost.start("jira", TestLicence::install);
        // A local account with this name already exists, so logins whose SUB claim is alice map
        // onto it.
        host.addUser("alice", "alice-secret");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        idp.shutdown();
    }

    /**
     * Returns the builder unbuilt so each test can add settings before build(); the discovery URL
     * points at the mock's well-known document for issuerId, so each issuer id acts as a separate
     * provider.
     */
    static IdpConfigurationBuilder.Oidc provider(String id, String issuerId) {
        return IdpConfigurationBuilder.oidc(id, IdpConfiguration.Kind.GENERIC)
                .setName(id).setEnabled(true)
                .setOidcDiscoveryUrl(idp.wellKnownUrl(issuerId).toString())
                .setOidcClientId("ksso-client").setOidcClientSecret("ksso-secret")
                .setScopes(Set.of("openid", "profile", "email"))
                .setUsernameAttributePriority(List.of(Pair.of(UsernameAttribute.SUB, "")));
    }

    /** Starts a login at the plug-in's SP login URL; answers the provider's authorize URL. */
    static String begin(TestHost.Browser browser, String id) throws Exception {
        // target=/ asks for the product root once the login completes.
        final HttpResponse<String> start = browser.get("/plugins/servlet/no.obredor.saml/sp/" + id + "/login?target=/");
        assertEquals(302, start.statusCode(), start.body());
        final String authorize = start.headers().firstValue("Location").orElseThrow();
        // state and nonce must be present, because later steps read them back from this URL
        // through param.
        assertTrue(authorize.contains("state=") && authorize.contains("nonce="), authorize);
        return authorize;
    }

    /** Logs in with the provider issuing tokens for the subject with the claims, following the browser to the callback. */
    static HttpResponse<String> login(TestHost.Browser browser, String id, String issuerId, String subject, Map<String, Object> claims)
            throws Exception {
        // Queued before the flow starts, so when the host redeems the code the mock issues a token
        // with this issuer, subject and claims, valid for 3600 seconds.
        idp.enqueueCallback(new DefaultOAuth2TokenCallback(issuerId, subject, "JWT", List.of(), claims, 3600));
        // The mock's authorize endpoint answers with a redirect whose Location is the host
        // callback carrying code and state.
        final HttpResponse<String> back = browser.send(HttpRequest.newBuilder(URI.create(begin(browser, id))));
        final String callback = back.headers().firstValue("Location").orElseThrow();
        // Following the callback makes the host exchange the code and validate the tokens; its
        // answer is returned to the caller.
        return browser.send(HttpRequest.newBuilder(URI.create(callback)));
    }

    /** When set, the provider's next token response for issuer3 carries this ID token (and access token). */
    static final AtomicReference<String> CANNED_ID_TOKEN = new AtomicReference<>();

    static final class CannedTokenRoute implements Route {
        @Override
        public boolean match(OAuth2HttpRequest request) {
            // Claims only issuer3's token path, and only while a token is waiting; every other
            // request keeps the mock's normal handling.
            return request.getUrl().encodedPath().endsWith("/issuer3/token") && CANNED_ID_TOKEN.get() != null;
        }

        @Override
        public OAuth2HttpResponse invoke(OAuth2HttpRequest request) {
            // getAndSet(null) uses each canned token once, so the next token request is handled by
            // the mock again.
            final String token = CANNED_ID_TOKEN.getAndSet(null);
            // The same JWT serves as both access token and ID token.
            return new OAuth2HttpResponse(Headers.of("Content-Type", "application/json"), 200,
                    "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"id_token\":\"" + token + "\"}", null);
        }
    }

    /**
     * Finds the first name= after a ? or &, takes the value up to the next & and URL-decodes it;
     * for "...?state=a%2Fb&nonce=x", param(url, "state") gives "a/b". A missing parameter fails
     * the test.
     */
    static String param(String url, String name) {
        final Matcher matcher = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(url);
        assertTrue(matcher.find(), url);
        return URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8);
    }

    /** The callback after the provider's token endpoint answers with this ID token (in place of its own). */
    static HttpResponse<String> callbackWithIdToken(TestHost.Browser browser, String authorize, String idToken) throws Exception {
        // Set before the callback request, because the host calls the token endpoint while
        // handling it.
        CANNED_ID_TOKEN.set(idToken);
        // The code value is arbitrary because the token response is canned; state comes from the
        // authorize URL so the host finds its pending login, and iss is issuer3's URL, which
        // REQUIRE_ISS_URL_PARAM demands.
        return browser.get("/plugins/servlet/no.obredor.kerberosauth/callback?code=c&state=" + param(authorize, "state")
                + "&iss=" + URLEncoder.encode(idp.issuerUrl("issuer3").toString(), StandardCharsets.UTF_8));
    }

    @Test
    void userLogsInThroughTheProvider() throws Exception {
        host.bean(IdpConfManager.class).addIdpConfiguration(provider("login", "issuer1").build());
        final TestHost.Browser browser = host.browser();
        final HttpResponse<String> done = login(browser, "login", "issuer1", "alice", Map.of());
        assertEquals(302, done.statusCode(), done.body());
        assertTrue(browser.get("/").body().contains("Logged in as alice"));
    }

    /** Logging out at the plug-in's SP logout URL sends the browser to the provider's end-session endpoint with the ID token. */
    @Test
    void userIsLoggedOutAtTheProvider() throws Exception {
        // Single logout is switched on for this provider only.
        host.bean(IdpConfManager.class).addIdpConfiguration(provider("slo", "issuer4").setSingleLogoutEnabled(true).build());
        final TestHost.Browser browser = host.browser();
        assertEquals(302, login(browser, "slo", "issuer4", "alice", Map.of()).statusCode());
        final HttpResponse<String> logout = browser.get("/plugins/servlet/no.obredor.saml/sp/slo/logout");
        final String endSession = logout.headers().firstValue("Location").orElse("");
        // The redirect must target issuer4's end-session endpoint and carry both the ID token as
        // hint and a return address.
        assertTrue(endSession.startsWith(idp.endSessionEndpointUrl("issuer4").toString()) && endSession.contains("id_token_hint=ey")
                && endSession.contains("post_logout_redirect_uri="), logout.statusCode() + " " + endSession);
        // Once the host has logged out, the product root answers with a redirect rather than the
        // logged-in page.
        assertEquals(302, browser.get("/").statusCode());
        // The mock's end-session endpoint sends the browser back to post_logout_redirect_uri,
        // which must be the SP logout URL with action=idp_slo_done.
        final String back = browser.send(HttpRequest.newBuilder(URI.create(endSession))).headers().firstValue("Location").orElseThrow();
        assertTrue(back.contains("/sp/slo/logout?action=idp_slo_done"), back);
        assertEquals(302, browser.send(HttpRequest.newBuilder(URI.create(back))).statusCode());
    }

    /** The admin's test login records its result and shows it instead of logging anyone in. */
    @Test
    void adminTestsTheProvider() throws Exception {
        host.bean(IdpConfManager.class).addIdpConfiguration(provider("trial", "issuer5").build());
        final TestHost.Browser admin = host.browser();
        admin.loginAsAdmin();
        // The callback is queued here directly because this flow starts from a test=1 URL rather
        // than through begin.
        idp.enqueueCallback(new DefaultOAuth2TokenCallback("issuer5", "alice", "JWT", List.of(), Map.of(), 3600));
        final HttpResponse<String> start = admin.get("/plugins/servlet/no.obredor.saml/sp/trial/login?test=1");
        final String callback = admin.send(HttpRequest.newBuilder(URI.create(start.headers().firstValue("Location").orElseThrow())))
                .headers().firstValue("Location").orElseThrow();
        final String result = admin.send(HttpRequest.newBuilder(URI.create(callback))).headers().firstValue("Location").orElseThrow();
        // The result URL is keyed by the state of this login, so the callback's state must
        // reappear in its path.
        assertTrue(result.contains("/providers/trial/evaluate-test/" + param(callback, "state") + "/result"), result);
        final HttpResponse<String> page = admin.get(URI.create(result).getRawPath());
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("alice"), page.body());
        // The test login leaves the admin's own session in place.
        assertTrue(admin.get("/").body().contains("Logged in as admin"));
    }

    /** A new user is created in the chosen directory with the groups the provider sends and the assign-group rules give;
     *  at the next login the managed groups follow the provider's groups. */
    @Test
    void newUserIsCreatedAndGroupsAreSynced() throws Exception {
        final long internal = host.bean(EmbeddedDirectoryManager.class).findDirectoryByName("Internal directory").getId();
        // The staff group is created in the internal directory first, so the assign-group rule has
        // a group to add.
        host.bean(EmbeddedDirectoryManager.class).addGroup(internal, new GroupTemplate("staff", internal));
        // JIT creation goes into the internal directory with name and email from custom claims;
        // devs and ops are managed groups, and the rule built from devs and staff is expected
        // below to add staff when devs arrives.
        host.bean(IdpConfManager.class).addIdpConfiguration(provider("jit", "issuer2")
                .setUserNotFoundPolicy(IdpConfiguration.UserNotFoundPolicy.CREATE).setJitDirectory(internal)
                .setCustomNameAttribute("name").setCustomEmailAttribute("email")
                .setIdpGroupsAttributes(Set.of("groups")).setCreateAllIncomingGroups(true)
                .setManagedGroups(List.of(new ManagedGroup("devs"), new ManagedGroup("ops")))
                .setAssignGroupRules(Set.of(new AssignGroupRule("devs", null, null, "staff"))).build());
        final TestHost.Browser browser = host.browser();
        final HttpResponse<String> done = login(browser, "jit", "issuer2", "carol",
                Map.of("email", "carol@example.com", "name", "Carol C", "groups", List.of("devs")));
        assertEquals(302, done.statusCode(), done.body());
        assertTrue(browser.get("/").body().contains("Logged in as carol"));
        final CrowdService crowd = host.bean(CrowdService.class);
        assertTrue(crowd.isUserMemberOfGroup("carol", "devs"));
        assertTrue(crowd.isUserMemberOfGroup("carol", "staff"));

        // A second login with a fresh browser, now sending ops instead of devs: the managed group
        // ops is added and devs is removed, while staff is not checked.
        assertEquals(302, login(host.browser(), "jit", "issuer2", "carol",
                Map.of("email", "carol@example.com", "name", "Carol C", "groups", List.of("ops"))).statusCode());
        assertTrue(crowd.isUserMemberOfGroup("carol", "ops"));
        assertFalse(crowd.isUserMemberOfGroup("carol", "devs"));
    }

    /** A wrong state or iss parameter, a foreign signature, a wrong nonce or a missing amr under MFA ends on the error page. */
    @Test
    void tokensAreValidated() throws Exception {
        final IdpConfManager idps = host.bean(IdpConfManager.class);
        // REQUIRE_ISS_URL_PARAM and MFA with attribute otp apply to every callback below.
        idps.addIdpConfiguration(provider("rules", "issuer3")
                .setIssuerValidationPolicy(OidcIdpUtil.IssuerValidationPolicyForAuthResponse.REQUIRE_ISS_URL_PARAM)
                .setMfaRequired(true).setMfaAttribute("otp").build());
        final TestHost.Browser browser = host.browser();

        // A state that matches no pending login is rejected with 400 before any token work.
        assertEquals(400, browser.get("/plugins/servlet/no.obredor.kerberosauth/callback?code=c&state=unknown").statusCode());

        String authorize = begin(browser, "rules");
        // The state is valid but iss names a different issuer, so the callback is refused with the
        // error code checked below.
        final HttpResponse<String> wrongIssuer = browser.get("/plugins/servlet/no.obredor.kerberosauth/callback?code=c&iss=http%3A%2F%2Fevil&state="
                + param(authorize, "state"));
        assertEquals(400, wrongIssuer.statusCode());
        assertTrue(wrongIssuer.body().contains("KSSO-PV1EGF2FRR"), wrongIssuer.body());

        // Each case begins a fresh login so a new state and nonce are pending for it.
        authorize = begin(browser, "rules");
        // Signed with the mock's own issuer3 key, but the nonce is not the one the host sent.
        final SignedJWT wrongNonce = idToken(Map.of("nonce", "other", "amr", List.of("otp")));
        assertTrue(callbackWithIdToken(browser, authorize, wrongNonce.serialize()).body().contains("Expected nonce claim"));

        authorize = begin(browser, "rules");
        // Copies the claims and the key id header but uses the correct nonce and signs with a
        // freshly generated RSA key, so only the signature is wrong.
        final SignedJWT foreign = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(wrongNonce.getHeader().getKeyID()).build(),
                new JWTClaimsSet.Builder(wrongNonce.getJWTClaimsSet()).claim("nonce", param(authorize, "nonce")).build());
        foreign.sign(new RSASSASigner(new RSAKeyGenerator(2048).generate()));
        assertTrue(callbackWithIdToken(browser, authorize, foreign.serialize()).body().contains("JWT signature does not match"));

        authorize = begin(browser, "rules");
        // The nonce is right but amr holds only pwd, without otp, so the MFA check refuses the
        // login with the error code checked below.
        final HttpResponse<String> refused = callbackWithIdToken(browser, authorize,
                idToken(Map.of("nonce", param(authorize, "nonce"), "amr", List.of("pwd"))).serialize());
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("KSSO-SC45AM95L3"), refused.body());

        // With otp among the amr values every check passes and the host logs the user in.
        authorize = begin(browser, "rules");
        assertEquals(302, callbackWithIdToken(browser, authorize,
                idToken(Map.of("nonce", param(authorize, "nonce"), "amr", List.of("pwd", "otp"))).serialize()).statusCode());
        assertTrue(browser.get("/").body().contains("Logged in as alice"));
    }

    /** An ID token for alice signed by the provider's own key for issuer3. */
    private static SignedJWT idToken(Map<String, Object> claims) {
        // Audience ksso-client, subject alice, lifetime 60 seconds, signed by the mock's key for
        // issuer3, so signature and audience checks pass unless the test alters the token.
        return idp.issueToken("issuer3", "ksso-client", new DefaultOAuth2TokenCallback("issuer3", "alice", "JWT", List.of("ksso-client"), claims, 60));
    }
}
