package org.obredor.atlaskerb.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import com.atlassian.crowd.embedded.api.CrowdService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.testhost.StandinIdp;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestLicence;

/**
 * SAML login and single logout through the stand-in identity provider, the error page, and the rules of the
 * response validator; the login page's SSO panel; and the service desk signup email.
 */
class SamlLoginTest {
    /**
     * idp1's SP endpoints; a GET on LOGIN starts a login and a POST to it delivers the IdP's
     * response.
     */
    static final String LOGIN = "/plugins/servlet/no.obredor.saml/sp/idp1/login";
    static final String LOGOUT = "/plugins/servlet/no.obredor.saml/sp/idp1/logout";
    static StandinIdp idp;
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        idp = new StandinIdp();
        host = TestHost.start("jira", TestLicence::install);
        host.bean(IdpConfManager.class).addIdpConfiguration(IdpConfigurationBuilder.saml("idp1", IdpConfiguration.Kind.GENERIC)
                .setName("Stand-in").setIdpUrl(idp.url("/idp/sso")).setIdpEntityId(idp.entityId())
                .setSigningCerts(List.of(idp.certificate())).setIdpSingleLogoutServiceURL(idp.url("/idp/slo"))
                .setSingleLogoutEnabled(true).setEnabled(true)
                .setUserNotFoundPolicy(IdpConfiguration.UserNotFoundPolicy.CREATE).setCustomEmailAttribute("mail").setCustomNameAttribute("name")
                .setIdpGroupsAttributes(Set.of("groups")).setManagedGroups(List.of(new ManagedGroup("sso-users"))).setCreateAllIncomingGroups(true)
                .setJitDirectoryIfPresent(host.bean(HostAppFactory.class).getInstance().getDefaultJitDirectory()).build());
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        idp.close();
    }

    /** Starts a login and returns the form the IdP posts back for it, given the IdP parameters. */
    static Map<String, String> idpAnswer(TestHost.Browser browser, String idpParameters, UnaryOperator<String> authnRequest) throws Exception {
        // The target is the encoded path /secure/page, which a successful login must redirect back
        // to.
        final HttpResponse<String> start = browser.get(LOGIN + "?target=%2Fsecure%2Fpage");
        assertEquals(302, start.statusCode(), start.body());
        final String idpUrl = start.headers().firstValue("Location").orElseThrow();
        assertTrue(idpUrl.startsWith(idp.url("/idp/sso?SAMLRequest=")), idpUrl);
        // The SAMLRequest value is URL-decoded, base64-decoded and inflated; new Inflater(true)
        // reads raw deflate with no zlib header, the form the HTTP-Redirect binding uses.
        final String encoded = URLDecoder.decode(idpUrl.replaceAll(".*SAMLRequest=([^&]*).*", "$1"), StandardCharsets.UTF_8);
        final String request = new String(new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(encoded)),
                new Inflater(true)).readAllBytes(), StandardCharsets.UTF_8);
        final ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // The request, changed or not, is deflated again the same raw way and re-encoded, so the
        // IdP receives it as if the SP had sent it.
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
            out.write(authnRequest.apply(request).getBytes(StandardCharsets.UTF_8));
        }
        // The RelayState from the SP's redirect is carried over unchanged, and idpParameters go
        // after a separating &, so they start without one.
        return StandinIdp.hiddenFields(idp.get("/idp/sso?SAMLRequest=" + URLEncoder.encode(Base64.getEncoder()
                .encodeToString(deflated.toByteArray()), StandardCharsets.UTF_8) + idpUrl.replaceAll(".*(&RelayState=[^&]*).*", "$1")
                + "&" + idpParameters).body());
    }

    /** The SP's answer to a login whose Response the IdP made with the given parameters. */
    static HttpResponse<String> login(TestHost.Browser browser, String idpParameters) throws Exception {
        // The request goes to the IdP unchanged.
        return browser.post(LOGIN, idpAnswer(browser, idpParameters, UnaryOperator.identity()));
    }

    /** The answer is the error page naming the validation failure. */
    static void assertRefused(HttpResponse<String> answer, String resultType) {
        // A refusal is a 401 page, not a redirect.
        assertEquals(401, answer.statusCode(), answer.body());
        assertTrue(answer.body().contains("Login failed") && answer.body().contains(resultType), answer.body());
    }

    @Test
    void userLogsInThroughTheIdentityProvider() throws Exception {
        final TestHost.Browser browser = host.browser();
        // admin exists on the host, so the response maps to that account and the browser is sent
        // to the target set in idpAnswer.
        final HttpResponse<String> answer = login(browser, "username=admin");
        assertEquals(302, answer.statusCode(), answer.body());
        final String location = answer.headers().firstValue("Location").orElseThrow();
        assertTrue(location.endsWith("/secure/page"), location);
        assertTrue(browser.get("/").body().contains("Logged in as admin"));
    }

    @Test
    void unknownUserIsCreatedJustInTimeWithGroups() throws Exception {
        final TestHost.Browser browser = host.browser();
        // jane is unknown, so the CREATE policy makes her; the attributes are semicolon-separated
        // name=value pairs, groups a comma list, URL-encoded as one parameter.
        final HttpResponse<String> answer = login(browser, "username=jane&attributes=" + URLEncoder.encode(
                "mail=jane@example.org;name=Jane Doe;groups=sso-users,other", StandardCharsets.UTF_8));
        assertEquals(302, answer.statusCode(), answer.body());
        assertTrue(browser.get("/").body().contains("Logged in as jane"));
        final CrowdService crowd = host.bean(CrowdService.class);
        assertEquals("jane@example.org", crowd.getUser("jane").getEmailAddress());
        // sso-users is both managed and sent in the groups attribute, so jane must be a member
        // after the login.
        assertTrue(crowd.isUserMemberOfGroup("jane", "sso-users"));
    }

    @Test
    void serviceDeskSignupFillsInTheEmailFromTheHeader() throws Exception {
        final KerbConfManager config = host.bean(KerbConfManager.class);
        // The email is taken from the X-Email header on requests from the address allowed here.
        config.setHeaderEmailAttribute("X-Email");
        config.setHeaderUsernameIpUnblockedList("127.0.0.1");
        final String page = host.browser().get("/servicedesk/customer/user/signup", "X-Email", "jane@example.org").body();
        assertTrue(page.contains("emailFromHeader = 'jane@example.org'") && page.contains("email.value = emailFromHeader"), page);
        // A header value that is not an email address adds no email script to the page.
        assertFalse(host.browser().get("/servicedesk/customer/user/signup", "X-Email", "not-an-email").body().contains("emailFromHeader"));
    }

    /** The login page's SSO panel links each visible provider's SP login with the target, and shows the custom text. */
    @Test
    void loginPageListsTheVisibleProvidersWithTheTargetAndTheCustomText() throws Exception {
        // idp2 is enabled so the panel shows it beside idp1.
        host.bean(IdpConfManager.class).addIdpConfiguration(IdpConfigurationBuilder.saml("idp2", IdpConfiguration.Kind.GENERIC)
                .setName("Second").setIdpUrl(idp.url("/idp/sso")).setIdpEntityId(idp.entityId())
                .setSigningCerts(List.of(idp.certificate())).setEnabled(true).build());
        final KerbConfManager config = host.bean(KerbConfManager.class);
        config.setCustomTextBoxOnLoginPageEnabled(true);
        config.setCustomTextBoxOnLoginPageContent("<b>Use your company account</b>");
        final String page = host.browser().get("/login.jsp?os_destination=%2Fsecure%2Fpage").body();
        for (String id : List.of("idp1", "idp2")) {
            // Each link carries the absolute host URL of os_destination after target=, as it
            // stands.
            assertTrue(page.contains("<a href=\"" + host.url("/plugins/servlet/no.obredor.saml/sp/" + id + "/login?target=")
                    + host.url("/secure/page") + "\">"), page);
        }
        assertTrue(page.contains("<b>Use your company account</b>"), page);
    }

    /** The configured target URL parameters of the login page's address go with the target of the provider links. */
    @Test
    void configuredTargetUrlParametersGoIntoTheProviderLinksTarget() throws Exception {
        // Only lang and team are configured, so other=1 is dropped and the two join the target
        // behind an encoded &, %26, which keeps them inside target instead of making them
        // parameters of the SP login URL.
        host.bean(KerbConfManager.class).addConfiguredTargetUrlParameters("lang");
        host.bean(KerbConfManager.class).addConfiguredTargetUrlParameters("team");
        final String page = host.browser().get("/login.jsp?os_destination=%2Fsecure%2Fpage&lang=de&other=1&team=a").body();
        assertTrue(page.contains("/sp/idp1/login?target=" + host.url("/secure/page?lang=de%26team=a") + "\""), page);
    }

    /** The service desk's customer login page carries the panel (injected by its filter) with the service desk's info box. */
    @Test
    void serviceDeskLoginPageCarriesThePanelWithItsInfoBox() throws Exception {
        final KerbConfManager config = host.bean(KerbConfManager.class);
        config.setShowInfoBoxOnJsmLogin(true);
        config.setJsmCustomInfoBoxContent("<i>Customers log in with SSO</i>");
        final String page = host.browser().get("/servicedesk/customer/portal/1/user/login?nokerberos").body();
        // The panel links to idp1's login URL.
        assertTrue(page.contains("<i>Customers log in with SSO</i>") && page.contains("<a href=\"" + host.url(LOGIN)), page);
    }

    @Test
    void badSignatureOrWrongIssuerEndsOnTheErrorPage() throws Exception {
        // Each key is an IdP parameter that spoils the response, each value the validator result
        // the error page must name: a tampered signature, and an issuer other than the configured
        // entity id.
        final Map<String, String> failures = Map.of("username=admin&tamper=signature", "ASSERTION_SIGNATURE_INVALID",
                "username=admin&issuer=http%3A%2F%2Fother.example", "RESPONSE_ISSUER_UNEXPECTED_VALUE");
        for (Map.Entry<String, String> failure : failures.entrySet()) {
            final TestHost.Browser browser = host.browser();
            assertRefused(login(browser, failure.getKey()), failure.getValue());
            // After a refusal the root page still redirects, as for a visitor with no login.
            assertEquals(302, browser.get("/").statusCode());
        }
    }

    @Test
    void validatorChecksAudienceExpiryInResponseToReplayAndDecrypts() throws Exception {
        final TestHost.Browser browser = host.browser();
        // Rewriting the request's Issuer makes the IdP address the assertion to another SP, so the
        // audience check fails.
        assertRefused(browser.post(LOGIN, idpAnswer(browser, "username=admin",
                request -> request.replaceAll("(<saml2:Issuer[^>]*>)[^<]*", "$1http://other-sp.example"))),
                "SUBJECT_CONFIRMATION_DATA__ASSERTION_MISSING_AUDIENCE_RESTRICTION");
        // A negative validity makes the assertion's conditions end before now.
        assertRefused(login(browser, "username=admin&validity=-600"), "ASSERTION_CONDITIONS_EXPIRED");
        // Replacing the request ID makes the answer's InResponseTo name a request the SP never
        // sent.
        assertRefused(browser.post(LOGIN, idpAnswer(browser, "username=admin",
                request -> request.replaceAll(" ID=\"[^\"]*\"", " ID=\"_never-sent\""))),
                "SUBJECT_CONFIRMATION_DATA_UNEXPECTED_IN_RESPONSE_TO");
        // The form accepted once is posted again by a second browser, so the reused response
        // counts as a replay.
        final Map<String, String> answer = idpAnswer(browser, "username=admin", UnaryOperator.identity());
        assertEquals(302, browser.post(LOGIN, answer).statusCode());
        assertRefused(host.browser().post(LOGIN, answer), "RESPONSE_REPLAYED");
        // an assertion encrypted to the SP's certificate (from its metadata) is decrypted and accepted
        final TestHost.Browser encrypted = host.browser();
        assertEquals(302, login(encrypted, "username=admin&encrypt=true").statusCode());
        assertTrue(encrypted.get("/").body().contains("Logged in as admin"));
    }

    /** The path of a Location on the host. */
    static String onHost(HttpResponse<String> redirect) {
        // Fails unless the answer redirects to this host, absolute or host-relative, and returns
        // the host-relative path.
        assertEquals(302, redirect.statusCode(), redirect.body());
        final String location = redirect.headers().firstValue("Location").orElseThrow();
        assertTrue(location.startsWith(host.url("/")) || location.startsWith("/"), location);
        return location.replace(host.url(""), "");
    }

    @Test
    void singleLogoutStartedAtTheHostLogoutPage() throws Exception {
        final TestHost.Browser browser = host.browser();
        assertEquals(302, login(browser, "username=admin").statusCode());
        // The host's logout page does not end the session itself but redirects to the SP logout
        // with action=init and a token.
        final String initiate = onHost(browser.get("/secure/Logout!default.jspa"));
        assertTrue(initiate.startsWith(LOGOUT + "?action=init&atl_token="), initiate);
        final HttpResponse<String> toIdp = browser.get(initiate);
        assertEquals(302, toIdp.statusCode(), toIdp.body());
        final String idpUrl = toIdp.headers().firstValue("Location").orElseThrow();
        assertTrue(idpUrl.startsWith(idp.url("/idp/slo?SAMLRequest=")), idpUrl);
        // The IdP answers the logout request with a redirect back to the host; following it must
        // end without error and leave the browser logged out.
        final HttpResponse<String> done = browser.get(onHost(idp.get(idpUrl)));
        assertTrue(done.statusCode() < 400, done.body());
        assertEquals(302, browser.get("/").statusCode());
    }

    @Test
    void singleLogoutStartedByTheIdentityProvider() throws Exception {
        final TestHost.Browser browser = host.browser();
        final Map<String, String> answer = idpAnswer(browser, "username=admin", UnaryOperator.identity());
        // The SessionIndex is read from the base64-decoded SAMLResponse before it is posted, so
        // the IdP can name this session in its own logout request.
        final String sessionIndex = new String(Base64.getDecoder().decode(answer.get("SAMLResponse")), StandardCharsets.UTF_8)
                .replaceAll("(?s).*SessionIndex=\"([^\"]+)\".*", "$1");
        assertEquals(302, browser.post(LOGIN, answer).statusCode());
        // The IdP starts the logout for admin and that session and sends the browser to the SP
        // logout URL; the SP's answer redirects back to the IdP, whose page must report Success.
        final HttpResponse<String> toIdp = browser.get(onHost(idp.get("/idp/slo/initiate?sp=" + URLEncoder.encode(host.url(LOGOUT),
                StandardCharsets.UTF_8) + "&nameId=admin&sessionIndex=" + sessionIndex)));
        assertEquals(302, toIdp.statusCode(), toIdp.body());
        assertTrue(idp.get(toIdp.headers().firstValue("Location").orElseThrow()).body().contains("Status: urn:oasis:names:tc:SAML:2.0:status:Success"));
        assertEquals(302, browser.get("/").statusCode());
    }
}
