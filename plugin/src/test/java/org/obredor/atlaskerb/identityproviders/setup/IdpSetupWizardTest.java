/*
 * Walks the IdP setup wizard as an admin: each step is a JSON object posted as the data form field
 * together with the CSRF token, and the JSON reply carries success and data. The first test covers
 * the draft lifecycle, OIDC creation from a MockOAuth2Server discovery URL, and SAML metadata
 * import by paste, by URL and from a self-signed https URL, ending with SAML creation. The second
 * test checks that an unknown redirect policy is rejected and nothing is stored. step asserts
 * success and returns the reply; post returns the raw response for steps expected to fail. Each
 * test reads one token from the wizard page and reuses it for every post.
 */
package org.obredor.atlaskerb.identityproviders.setup;

import java.net.http.HttpResponse;
import java.util.Map;

import no.nav.security.mock.oauth2.MockOAuth2Server;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.model.AssignGroupRule;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.testhost.StandinIdp;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestLicence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The IdP setup wizard: each step is one JSON action posted to the wizard page. */
class IdpSetupWizardTest {

    /**
     * All wizard actions post to this one page.
     */
    private static final String WIZARD = "/plugins/servlet/no.obredor.kerberosauth/setup-idp";

    @Test
    void adminCreatesProvidersThroughTheWizard() throws Exception {
        // Started outside the try and stopped in finally, so the server shuts down even when an
        // assertion fails.
        final MockOAuth2Server oidc = new MockOAuth2Server();
        oidc.start();
        try (StandinIdp saml = new StandinIdp(); TestHost host = TestHost.start("jira", TestLicence::install)) {
            final TestHost.Browser admin = host.browser();
            admin.loginAsAdmin();
            // One CSRF token read from the wizard page serves all the steps below.
            final String token = admin.csrfToken(admin.get(WIZARD).body());
            final IdpConfManager idps = host.bean(IdpConfManager.class);

            // drafts: a reserved id is stored, loaded and deleted
            final String draftId = step(admin, token, new JSONObject().put("action", "IDP_ID")).getJSONObject("data").getString("idp_id");
            // The draft is stored under the id just reserved through IDP_ID.
            step(admin, token, new JSONObject().put("action", "STORE_DRAFT").put("data", new JSONObject()
                    .put("commonWizardState", new JSONObject().put("idp_id", draftId).put("display_name", "Half done").put("submitStatus", "draft"))));
            final JSONObject loaded = step(admin, token, new JSONObject().put("action", "LOAD_DRAFT").put("data", new JSONObject().put("id", draftId)));
            assertTrue(loaded.getJSONObject("data").getString("draft").contains("Half done"));
            step(admin, token, new JSONObject().put("action", "DELETE_DRAFT").put("data", new JSONObject().put("id", draftId)));
            // After deletion, loading the same id no longer answers 200.
            assertNotEquals(200, post(admin, token, new JSONObject().put("action", "LOAD_DRAFT").put("data", new JSONObject().put("id", draftId))).statusCode());

            // OIDC from discovery
            final String discovery = oidc.wellKnownUrl("wizard").toString();
            // The wizard reads scopes_supported from the mock's discovery document.
            final JSONObject scopes = step(admin, token, new JSONObject().put("action", "OIDC_SCOPES_SUPPORTED").put("discovery_url", discovery).put("kind", "GENERIC"));
            assertTrue(scopes.getJSONObject("data").has("scopes_supported"), scopes.toString());
            // Each provider gets a freshly reserved id from IDP_ID before it is created.
            final String oidcId = step(admin, token, new JSONObject().put("action", "IDP_ID")).getJSONObject("data").getString("idp_id");
            step(admin, token, new JSONObject().put("action", "OIDC_CREATE").put("idp", new JSONObject().put("idp_id", oidcId).put("kind", "GENERIC")
                    .put("display_name", "Mock OIDC").put("discovery_url", discovery).put("client_id", "ksso").put("client_secret", "s")
                    .put("scope", new JSONArray().put("openid")).put("is_enabled", true).put("default_groups", new JSONArray().put("sso-users"))));
            final IdpConfiguration created = idps.getIdentityProviderById(oidcId);
            assertTrue(created.isOidc() && created.isEnabled() && "Mock OIDC".equals(created.getName()));
            // default_groups turns into assign-group rules; exactly one rule, assigning sso-users,
            // is expected.
            assertEquals("[sso-users]", created.getAssignGroupRules().stream().map(AssignGroupRule::getAssignGroup).toList().toString());

            // SAML metadata: pasted, from a URL, and from a self-signed https URL once its certificate is confirmed
            final String location = step(admin, token, new JSONObject().put("action", "SAML_IMPORT_METADATA_FROM_PASTE")
                    .put("metadata", saml.get("/idp/metadata").body())).getJSONObject("data").getString("location");
            // The entity id is a plain http URL, which the URL import refuses with the "Only
            // https" message.
            final HttpResponse<String> plainHttp = post(admin, token, new JSONObject().put("action", "SAML_IMPORT_METADATA_FROM_URL")
                    .put("metadata_url", saml.entityId()));
            assertTrue(plainHttp.statusCode() != 200 && plainHttp.body().contains("Only https"), plainHttp.body());
            final JSONObject untrusted = new JSONObject(post(admin, token, new JSONObject().put("action", "SAML_IMPORT_METADATA_FROM_URL")
                    .put("metadata_url", saml.httpsUrl("/idp/metadata"))).body());
            assertTrue(!untrusted.getBoolean("success"), untrusted.toString());
            final JSONObject selfSigned = new JSONObject().put("action", "SAML_IMPORT_METADATA_FROM_SELF_SIGNED_URL")
                    .put("metadata_url", saml.httpsUrl("/idp/metadata"));
            // Without confirmation the self-signed import also fails, but its data lists the
            // certificates the server presented.
            final JSONObject unconfirmed = new JSONObject(post(admin, token, selfSigned).body());
            assertTrue(!unconfirmed.getBoolean("success"), unconfirmed.toString());
            final JSONObject cert = unconfirmed.getJSONObject("data").getJSONArray("certificates").getJSONObject(0);
            // put changes selfSigned in place, so the same action is resent with the SHA-1
            // fingerprint (colons removed) and cert_confirmed; it then succeeds and must give the
            // same location as the pasted metadata.
            final JSONObject imported = step(admin, token, selfSigned.put("tls_fingerprint", cert.getString("sha1_fingerprint").replace(":", "")).put("cert_confirmed", true));
            assertEquals(location, imported.getJSONObject("data").getString("location"));

            final String samlId = step(admin, token, new JSONObject().put("action", "IDP_ID")).getJSONObject("data").getString("idp_id");
            // The SAML provider is created from the imported location and the first imported
            // certificate in base64.
            step(admin, token, new JSONObject().put("action", "SAML_CREATE").put("idp", new JSONObject().put("idp_id", samlId).put("kind", "GENERIC")
                    .put("display_name", "Stand-in SAML").put("location", location).put("is_enabled", true)
                    .put("certificates", new JSONArray().put(imported.getJSONObject("data").getJSONArray("certificates").getJSONObject(0).getString("base_64_cert")))));
            assertTrue(idps.getIdentityProviderById(samlId).isSaml());
        } finally {
            oidc.shutdown();
        }
    }

    /**
     * Sends one action as JSON text in the data field beside krb_token; it checks nothing, so
     * callers can inspect failures.
     */
    private static HttpResponse<String> post(TestHost.Browser admin, String token, JSONObject action) throws Exception {
        return admin.post(WIZARD, Map.of("krb_token", token, "data", action.toString()));
    }

    /** One wizard step that must succeed; answers its JSON result. */
    private static JSONObject step(TestHost.Browser admin, String token, JSONObject action) throws Exception {
        final HttpResponse<String> response = post(admin, token, action);
        final JSONObject result = new JSONObject(response.body());
        // Requires both HTTP 200 and success true; the failure message names the action and
        // includes the reply body.
        assertTrue(response.statusCode() == 200 && result.getBoolean("success"), action.getString("action") + ": " + response.body());
        return result;
    }

    /** An OIDC provider with a redirect policy that is not a known one is refused, not stored without its redirect settings. */
    @Test
    void unknownRedirectPolicyIsRefused() throws Exception {
        final MockOAuth2Server oidc = new MockOAuth2Server();
        oidc.start();
        try (TestHost host = TestHost.start("jira", TestLicence::install)) {
            final TestHost.Browser admin = host.browser();
            admin.loginAsAdmin();
            final String token = admin.csrfToken(admin.get(WIZARD).body());
            final String id = step(admin, token, new JSONObject().put("action", "IDP_ID")).getJSONObject("data").getString("idp_id");
            final HttpResponse<String> refused = post(admin, token, new JSONObject().put("action", "OIDC_CREATE").put("idp", new JSONObject()
                    .put("idp_id", id).put("kind", "GENERIC").put("display_name", "Mock OIDC").put("discovery_url", oidc.wellKnownUrl("policy").toString())
                    .put("client_id", "ksso").put("client_secret", "s").put("scope", new JSONArray().put("openid")).put("redirect_policy", "SOMETIMES")));
            // The reply must be 400 and name the redirect_policy field.
            assertTrue(refused.statusCode() == 400 && refused.body().contains("redirect_policy"), refused.body());
            // No provider is stored under the reserved id after the refusal.
            assertNull(host.bean(IdpConfManager.class).getIdentityProviderById(id));
        } finally {
            oidc.shutdown();
        }
    }
}
