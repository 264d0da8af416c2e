package org.obredor.atlaskerb.websudo;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.testhost.StandinIdp;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestLicence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin passes the host's web sudo by logging in again at the identity provider. */
class WebSudoSsoTest {

    private static final String SP_LOGIN = "/plugins/servlet/no.obredor.saml/sp/idp1/login";
    private static final String WEBSUDO = "/plugins/servlet/no.obredor.saml/jiraWebsudo";
    private static final String PAGE = "/plugins/servlet/no.obredor.kerberosauth/config-status";

    /** Follows a redirect to the IdP, which answers for the user; posts its answer back to the SP. */
    private static HttpResponse<String> throughIdp(StandinIdp idp, TestHost host, TestHost.Browser browser, String spLogin) throws Exception {
        // The browser takes host-relative paths, so spLogin must begin with the host's base URL,
        // which is cut off here.
        final HttpResponse<String> start = browser.get(spLogin.substring(host.url("").length()));
        assertEquals(302, start.statusCode(), start.body());
        // Appending "&username=admin" assumes the redirect URL already has a query string. The
        // provider answers as admin, and the hidden fields of its answer page are what gets posted
        // back.
        final Map<String, String> answer = StandinIdp.hiddenFields(idp.get(start.headers().firstValue("Location").orElseThrow() + "&username=admin").body());
        return browser.post(SP_LOGIN, answer);
    }

    @Test
    void adminPassesWebSudoAtTheIdentityProvider() throws Exception {
        // TestLicence::install makes the licence check pass; the host closes before the provider,
        // in reverse order of opening.
        try (StandinIdp idp = new StandinIdp(); TestHost host = TestHost.start("jira", TestLicence::install)) {
            host.bean(IdpConfManager.class).addIdpConfiguration(IdpConfigurationBuilder.saml("idp1", IdpConfiguration.Kind.GENERIC)
                    .setName("Stand-in").setIdpUrl(idp.url("/idp/sso")).setIdpEntityId(idp.entityId())
                    .setSigningCerts(List.of(idp.certificate())).setEnabled(true).build());
            host.bean(KerbConfManager.class).setWebsudoSSO(true);
            final TestHost.Browser admin = host.browser();
            // %2F is "/", so the login lands on the root page; 302 shows that the SP accepted the
            // provider's answer.
            assertEquals(302, throughIdp(idp, host, admin, host.url(SP_LOGIN + "?target=%2F")).statusCode());
            assertTrue(admin.get("/").body().contains("Logged in as admin"));
            // With no redirect this is empty, and the next assertion fails with that empty value.
            final String reauthentication = admin.get(PAGE).headers().firstValue("Location").orElse("").replace(host.url(""), "");
            assertTrue(reauthentication.contains("WebSudoAuthenticate"), reauthentication);

            // The re-authentication page carries the script; it offers the control when the servlet answers these probes.
            final String page = admin.get(reauthentication).body();
            final Matcher script = Pattern.compile("<script src=\"([^\"]*entrypoint-websudo-sso[^\"]*)\"").matcher(page);
            assertTrue(script.find(), page);
            assertTrue(admin.get(script.group(1)).body().contains("Re-authenticate with single sign-on"));
            // Both probes must answer "true" for the script to offer the control.
            assertEquals("true true", admin.get(WEBSUDO + "?websudoSsoEnabled").body() + " " + admin.get(WEBSUDO + "?hasUsedSso").body());
            // ... and posts what the script posts: the username the servlet knows and the page's destination.
            final HttpResponse<String> initiated = admin.post(WEBSUDO, Map.of("idpUsername", admin.get(WEBSUDO + "?idpUsername").body(),
                    "webSudoTarget", StandinIdp.hiddenFields(page).get("webSudoDestination")));
            final String spLogin = initiated.headers().firstValue("Location").orElse("");
            // The target points back at the web sudo servlet, so the second login returns there
            // instead of to the root page.
            assertTrue(spLogin.contains(SP_LOGIN + "?target=/plugins/servlet/no.obredor.saml/jiraWebsudo"), initiated.statusCode() + " " + spLogin);
            // The Location may be absolute or relative; throughIdp needs an absolute URL.
            final HttpResponse<String> back = throughIdp(idp, host, admin, spLogin.startsWith("http") ? spLogin : host.url(spLogin));
            assertTrue(back.headers().firstValue("Location").orElse("").endsWith(WEBSUDO), back.statusCode() + " " + back.headers().map());

            // A GET to the servlet after the round trip finishes web sudo and redirects to the
            // page that asked for it.
            final HttpResponse<String> finished = admin.get(WEBSUDO);
            assertTrue(finished.headers().firstValue("Location").orElse("").endsWith(PAGE), finished.statusCode() + " " + finished.body());
            // 200 instead of a redirect shows that the protected page no longer asks for
            // re-authentication.
            assertEquals(200, admin.get(PAGE).statusCode());
        }
    }
}
