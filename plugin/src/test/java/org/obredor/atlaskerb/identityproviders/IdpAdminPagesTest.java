/*
 * Drives the plug-in's admin pages as a logged-in admin on a started "jira" host and checks that
 * each form post lands in the stored configuration. Each post first fetches its own page through
 * token, which pulls the CSRF token out of the HTML, and sends that token as krb_token. After each
 * save the test reads the result back from the IdpConfManager or KerbConfManager bean of the same
 * host. The first test edits OIDC settings, MFA, the login page and target-URL parameters in turn;
 * the second checks that an MFA save leaves the unsigned-JWT flag as it was built.
 */
package org.obredor.atlaskerb.identityproviders;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpUtil;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestLicence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin pages for MFA enforcement, the login page (texts and IdP order) and target-URL parameter names. */
class IdpAdminPagesTest {

    /**
     * Servlet prefix that the page paths below are appended to, e.g. ADMIN +
     * "providers/first/overview".
     */
    private static final String ADMIN = "/plugins/servlet/no.obredor.kerberosauth/";

    @Test
    void adminConfiguresMfaLoginPageAndTargetParameters() throws Exception {
        // try-with-resources closes the host after each test, so the two tests never see each
        // other's providers.
        try (TestHost host = TestHost.start("jira", TestLicence::install)) {
            final IdpConfManager idps = host.bean(IdpConfManager.class);
            // Both providers must exist for the login-page step below, because moving one provider
            // only changes the visible order when there are two.
            for (String id : List.of("first", "second")) {
                idps.addIdpConfiguration(IdpConfigurationBuilder.oidc(id, IdpConfiguration.Kind.GENERIC).setName(id)
                        .setOidcDiscoveryUrl("https://idp.example.com/.well-known/openid-configuration").setOidcClientId("c")
                        .setScopes(java.util.Set.of("openid")).build());
            }
            final TestHost.Browser admin = host.browser();
            // The admin pages are fetched and posted in this admin session, so the login has to
            // come before the first get.
            admin.loginAsAdmin();

            final String overview = admin.get(ADMIN + "providers/first/overview").body();
            // The provider overview must link to its mfa and oidcsettings subpages by relative
            // href.
            assertTrue(overview.contains("href=\"mfa\"") && overview.contains("href=\"oidcsettings\""), overview);
            final String oidc = ADMIN + "providers/first/oidcsettings";
            // A 302 means the form was accepted and the page redirected; the checkbox value "on"
            // enables unsigned claims and the policy is sent as its enum constant name.
            assertEquals(302, admin.post(oidc, Map.of("krb_token", token(admin, oidc), "unsignedJwtClaimsAllowed", "on",
                    "issuerValidationPolicyForAuthResponse", "REQUIRE_ISS_URL_PARAM")).statusCode());
            // The saved values are read back from the manager rather than the page, which proves
            // they were stored.
            final OidcIdpConfiguration first = idps.getOidcIdpById("first");
            assertTrue(first.isUnsignedJwtClaimsAllowed());
            assertEquals(OidcIdpUtil.IssuerValidationPolicyForAuthResponse.REQUIRE_ISS_URL_PARAM, first.getIssuerValidationPolicyForAuthResponse());

            final String mfa = ADMIN + "providers/first/mfa";
            assertEquals(302, admin.post(mfa, Map.of("krb_token", token(admin, mfa), "mfaRequired", "on", "mfaAttribute", "otp")).statusCode());
            assertTrue(idps.getIdentityProviderById("first").mfaRequired());
            assertEquals("otp", idps.getIdentityProviderById("first").getMfaAttribute());

            final String loginPage = ADMIN + "login-page-customization";
            // The form sets a new title and asks for provider "first" to be moved down below
            // "second".
            final Map<String, String> form = new HashMap<>(Map.of("krb_token", token(admin, loginPage),
                    "login-screen-title", "Welcome", "move-idp-down", "first"));
            final HttpResponse<String> saved = admin.post(loginPage, form);
            // Unlike the other forms, this page answers 200 and renders the saved page directly,
            // so its body can be checked without another get.
            assertEquals(200, saved.statusCode());
            assertEquals("Welcome", host.bean(KerbConfManager.class).getCustomSharedLoginTitle());
            // The page labels providers by their id in parentheses; "(second)" appearing before
            // "(first)" shows that move-idp-down swapped them.
            assertTrue(saved.body().indexOf("(second)") < saved.body().indexOf("(first)"), saved.body());

            final String targets = ADMIN + "target-url-parameters";
            // addParameter registers one extra parameter name; the test checks it on the page and
            // in KerbConfManager.
            assertEquals(302, admin.post(targets, Map.of("krb_token", token(admin, targets), "addParameter", "returnTo")).statusCode());
            assertTrue(admin.get(targets).body().contains("returnTo"));
            assertTrue(host.bean(KerbConfManager.class).getConfiguredTargetUrlParameters().contains("returnTo"));
        }
    }

    /**
     * Fetches the page, asserts a 200 (the body becomes the failure message) and extracts the CSRF
     * token from the HTML; every post in this class calls it on the same page just before posting.
     */
    private static String token(TestHost.Browser admin, String page) throws Exception {
        final HttpResponse<String> response = admin.get(page);
        assertEquals(200, response.statusCode(), response.body());
        return admin.csrfToken(response.body());
    }

    /** Saving another page of an OIDC provider keeps its unsigned-JWT-claims setting switched off. */
    @Test
    void editingAProviderKeepsUnsignedJwtClaimsOff() throws Exception {
        try (TestHost host = TestHost.start("jira", TestLicence::install)) {
            final IdpConfManager idps = host.bean(IdpConfManager.class);
            // The flag is set to false explicitly, so the assert at the end compares against a
            // known starting value.
            idps.addIdpConfiguration(IdpConfigurationBuilder.oidc("strict", IdpConfiguration.Kind.GENERIC).setName("strict")
                    .setOidcDiscoveryUrl("https://idp.example.com/.well-known/openid-configuration").setOidcClientId("c")
                    .setScopes(java.util.Set.of("openid")).setUnsignedJwtClaimsAllowed(false).build());
            final TestHost.Browser admin = host.browser();
            admin.loginAsAdmin();
            final String mfa = ADMIN + "providers/strict/mfa";
            // The MFA form carries no unsignedJwtClaimsAllowed field, so a save that wrote absent
            // fields as defaults would change it; the asserts check that MFA changed and the flag
            // stayed false.
            assertEquals(302, admin.post(mfa, Map.of("krb_token", token(admin, mfa), "mfaRequired", "on", "mfaAttribute", "otp")).statusCode());
            assertTrue(idps.getIdentityProviderById("strict").mfaRequired());
            assertFalse(idps.getOidcIdpById("strict").isUnsignedJwtClaimsAllowed());
        }
    }
}
