package org.obredor.atlaskerb.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obtetro.runtimetrust.Fingerprint;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.util.JitGroupRule;
import org.obredor.atlaskerb.testhost.StandinIdp;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestLicence;

/** The SAML admin pages, opened from their templates by an admin past web sudo. */
class SamlAdminPagesTest {
    /**
     * Admin servlet root; the page paths given to open, submit and submitMultipart are relative to
     * it.
     */
    static final String ADMIN = "/plugins/servlet/no.obredor.kerberosauth/";
    static StandinIdp idp;
    static TestHost host;
    static TestHost.Browser admin;

    @BeforeAll
    static void start() throws Exception {
        idp = new StandinIdp();
        host = TestHost.start("jira", TestLicence::install);
        for (String id : new String[]{"idp1", "idp2"}) {
            host.bean(IdpConfManager.class).addIdpConfiguration(IdpConfigurationBuilder.saml(id, IdpConfiguration.Kind.GENERIC)
                    .setName("Stand-in " + id).setIdpUrl(idp.url("/idp/sso")).setIdpEntityId(idp.entityId())
                    .setSigningCerts(List.of(idp.certificate())).setEnabled(true).build());
        }
        // One admin browser, logged in once here, makes the admin requests of every test.
        admin = host.browser();
        admin.loginAsAdmin();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        idp.close();
    }

    /**
     * Fails the test unless the page answers 200, with the page and its body in the message, and
     * returns the HTML for further checks.
     */
    static String open(String page) throws Exception {
        final HttpResponse<String> response = admin.get(ADMIN + page);
        assertEquals(200, response.statusCode(), page + ": " + response.body());
        return response.body();
    }

    /**
     * Returns the raw response, so callers can check for the 302 a successful save answers or read
     * an error page.
     */
    static HttpResponse<String> submit(String page, Map<String, String> fields) throws Exception {
        return admin.submit(ADMIN + page, fields);
    }

    /** Submits a page's multipart form (the pages that take uploads) with the page's CSRF token. */
    static HttpResponse<String> submitMultipart(String page, Map<String, String> fields) throws Exception {
        // The third argument holds file parts, as the key store test shows by passing cert_file
        // there; none are sent here.
        return admin.submitMultipart(ADMIN + page, fields, Map.of());
    }

    /**
     * Reads the stored configuration from the manager bean, not from a page, so assertions see
     * what was saved; it is null once the provider is removed, as the list test checks.
     */
    static IdpConfiguration idp(String id) {
        return host.bean(IdpConfManager.class).getIdentityProviderById(id);
    }

    @Test
    void adminEditsOneIdentityProvider() throws Exception {
        // Every provider tab must render as a whole page ending in </html> and naming the
        // provider; the icon tab is the only one allowed not to show the name.
        for (String page : new String[]{"overview", "idp-integration", "samlsettings", "metadata", "certificates", "user-lookup", "jit",
                "jit-group", "groups", "domains", "redirect-rules", "authenticated-anonymous-browsing", "singlelogout", "idp-icon", "usersync", "test"}) {
            final String body = open("providers/idp1/" + page);
            assertTrue(body.endsWith("</html>\n") && (body.contains("Stand-in idp1") || page.equals("idp-icon")), page + ": " + body);
        }
        // A successful save answers 302; the domain is then checked on the stored configuration.
        assertEquals(302, submit("providers/idp1/domains", Map.of("knownDomains", "example.com", "tab", "domains")).statusCode());
        assertTrue(idp("idp1").getKnownDomains().contains("example.com"));
        // The SAML settings form is sent whole, each field with an accepted value, and newIdpId
        // carries the provider's current id.
        final Map<String, String> samlSettings = new HashMap<>(Map.of("issuerPolicy", "DEFAULT", "issuer", "", "allowCreate", "TRUE",
                "nameIdFormat", "DEFAULT", "customNameIdFormat", "", "requestedAuthnContext", "DO_NOT_SEND",
                "requestedAuthnContextComparison", "EXACT", "authnContextClassRef", "", "rejectUnsolicitedResponses", "on"));
        // Map.of takes at most ten pairs, so the eleventh field goes into the mutable copy.
        samlSettings.put("newIdpId", "idp1");
        assertEquals(302, submit("providers/idp1/samlsettings", samlSettings).statusCode());
        assertTrue(((SamlIdpConfiguration) idp("idp1")).isRejectUnsolicitedResponses());
        // a part named file"; filename="... is sent as an uploaded file
        final String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\"/>";
        assertTrue(submitMultipart("providers/idp1/idp-icon", Map.of("action", "uploadIcon", "idpId", "idp1",
                "file\"; filename=\"logo.svg", svg)).body().contains("The icon was updated"));
        // The icon is fetched by a new browser that has not logged in and must be the uploaded SVG
        // text unchanged.
        assertEquals(svg, host.browser().get("/plugins/servlet/no.obredor.saml/providers/idp1/icon").body());
        // A provider of a second kind gets a user sync page that links to the provisioning
        // connector editor for that kind; it is removed before the assertions, so a failed check
        // does not leave it behind.
        host.bean(IdpConfManager.class).addIdpConfiguration(IdpConfigurationBuilder.saml("kc", IdpConfiguration.Kind.KEYCLOAK)
                .setName("Keycloak").setIdpUrl(idp.url("/idp/sso")).setSigningCerts(List.of()).build());
        final String sync = open("providers/kc/usersync");
        host.bean(IdpConfManager.class).removeIdentityProvider("kc");
        assertTrue(sync.contains("href=\"../../provisioning/edit-connector?kind=KEYCLOAK\""), sync);
        // The linked connector page must itself open with 200.
        open("provisioning/edit-connector?kind=KEYCLOAK");
    }

    /** Saves the changes in a provider page's form, checks that the page shows them, saves it unchanged: the setting stays. */
    static <T> T savedShownAndKept(String page, String field, Map<String, String> changes, Supplier<T> setting) throws Exception {
        // Any status below 400 counts as a save, since a save may redirect or render the page
        // again.
        assertTrue(admin.submitForm(ADMIN + page, field, changes).statusCode() < 400);
        final T saved = setting.get();
        // formFields reads the page's form as now shown, so each changed field must show the value
        // just saved.
        final Map<String, String> shown = admin.formFields(ADMIN + page, field);
        changes.forEach((name, value) -> assertEquals(value, shown.get(name), page + " shows " + name));
        // Submitting with no changes sends the form back as shown; a field shown in a form that
        // does not save back to the same value would change the setting and fail the next check.
        assertTrue(admin.submitForm(ADMIN + page, field, Map.of()).statusCode() < 400);
        assertEquals(saved, setting.get(), page + " saved unchanged");
        return saved;
    }

    @Test
    void providerPagesShowAndKeepWhatWasSaved() throws Exception {
        // idp4 is made bare for this test and removed at its end, so each save starts from what
        // the builder sets.
        host.bean(IdpConfManager.class).addIdpConfiguration(IdpConfigurationBuilder.saml("idp4", IdpConfiguration.Kind.GENERIC)
                .setName("Stand-in idp4").setIdpUrl(idp.url("/idp/sso")).setSigningCerts(List.of()).setEnabled(true).build());
        final String provider = "providers/idp4/";
        // List.toString joins the four stored values in brackets with commas, so the expected text
        // fixes both the values and their order.
        assertEquals("[CREATE, UPDATE_EMAIL, mail, FIRST_AND_LAST_NAME]", savedShownAndKept(provider + "jit", "createJITUsers", Map.of("createJITUsers", "on",
                "updateJITEmail", "on", "customEmailAttribute", "mail", "nameAttributeMapping", "FIRST_AND_LAST_NAME"), () -> List.of(idp("idp4").getUserNotFoundPolicy(),
                idp("idp4").getUserUpdateEmailPolicy(), idp("idp4").getCustomEmailAttribute(), idp("idp4").getNameAttributeMapping()).toString()));
        // The client secret must be shown in its field and survive an unchanged save; a page that
        // showed it empty would clear it on the second save.
        assertEquals("s3cret", savedShownAndKept(provider + "idp-integration", "samlClientSecret", Map.of("samlClientSecret", "s3cret"),
                () -> ((SamlIdpConfiguration) idp("idp4")).getClientSecret()));
        // The first username attribute has no custom name, so its pair prints with null; the regex
        // transform keeps through $1 the part that precedes the @.
        assertEquals("[(UPN,null), (MAIL,mail)] [((.*)@.*,$1)]", savedShownAndKept(provider + "user-lookup", "usernameAttr1", Map.of("usernameAttr1", "UPN",
                "usernameAttr2", "MAIL", "customUsernameAttributeName2", "mail", "userLookupTransform", "REGEX", "regexLookup0", "(.*)@.*", "regexReplacement0", "$1"),
                () -> idp("idp4").getUsernameAttributePriority() + " " + idp("idp4").getUserTransformationRegexes()));
        // The comma-separated field is stored as a list of two domains, and the form shows the
        // same text again.
        assertEquals("[a.example, b.example] KNOWN_DOMAINS", savedShownAndKept(provider + "domains", "knownDomains", Map.of("knownDomains", "a.example, b.example",
                "usernamePolicy", "KNOWN_DOMAINS"), () -> idp("idp4").getKnownDomains() + " " + idp("idp4").getUsernamePolicy()));
        // Redirect rules are compared through their JSON form; directory_-1 ticks the directory
        // with id -1, which must then appear in the stored rules.
        final String rules = savedShownAndKept(provider + "redirect-rules", "redirectPolicy", Map.of("redirectPolicy", "USER_GROUP", "visible", "on",
                "redirectGroups", "staff", "groupMatchingPolicy", "NOT_IN", "redirectWhenUserIsNotFound", "on", "directory_-1", "on"),
                () -> idp("idp4").getRedirectProperties().asJson().toString());
        assertTrue(rules.contains("USER_GROUP") && rules.contains("staff") && rules.contains("NOT_IN") && rules.contains("-1"), rules);
        final Map<String, String> jsm = new HashMap<>(Map.of("jsmRedirectPolicy", "KNOWN_DOMAIN", "jsmKnownAutoRedirect", "on"));
        // Map.of rejects null values, hence the HashMap; the form read back must then give no
        // value for this field.
        jsm.put("inheritRedirectRulesInJsm", null);
        assertEquals("KNOWN_DOMAIN true", savedShownAndKept(provider + "redirect-rules", "jsmRedirectPolicy", jsm, () -> idp("idp4").getJsmRedirectProperties()
                .getRedirectPolicy() + " " + idp("idp4").getJsmRedirectProperties().isKnownAutoRedirect()));
        // Auto groups are added through their own button; the remove field then names the added
        // group.
        admin.submitForm(ADMIN + provider + "jit-group", "addAutoGroup", Map.of("addAutoGroup", "staff"));
        assertEquals("staff", admin.formFields(ADMIN + provider + "jit-group", "removeAutoGroup").get("removeAutoGroup"));
        // The group added above stays when the policy is saved by itself, giving [staff]
        // ANY_GROUP.
        assertEquals("[staff] ANY_GROUP", savedShownAndKept(provider + "jit-group", "autoCreateUserPolicy", Map.of("autoCreateUserPolicy", "ANY_GROUP"),
                () -> idp("idp4").getAutoGroups() + " " + idp("idp4").getAutoCreateUserPolicy()));
        // Discovery with an empty username is asked by a browser with no login; its visible list
        // must name idp4 with its SP login URL, as the redirect rules saved above made it visible.
        final String visible = String.valueOf(new ObjectMapper().readTree(host.browser().post("/plugins/servlet/no.obredor.saml/discover-idp",
                Map.of("username", "")).body()).get("visible"));
        assertTrue(visible.contains("\"name\":\"Stand-in idp4\"") && visible.contains(host.url("/plugins/servlet/no.obredor.saml/sp/idp4/login")), visible);
        host.bean(IdpConfManager.class).removeIdentityProvider("idp4");
    }

    @Test
    void idpAdminGetsMetadataSetupPageAndCertificate() throws Exception {
        // SP metadata is fetched without login and must name idp1's login URL where the assertion
        // consumer service is described.
        final String metadata = host.browser().get("/plugins/servlet/no.obredor.saml/sp/idp1/metadata.xml").body();
        assertTrue(metadata.contains("EntityDescriptor") && metadata.contains("AssertionConsumerService")
                && metadata.contains(host.url("/plugins/servlet/no.obredor.saml/sp/idp1/login")), metadata);
        assertTrue(open("providers/idp1/idpsetup").contains(host.url("/plugins/servlet/no.obredor.saml/sp/idp1/metadata.xml")));
        // The ?pem form answers the certificate as text, so its body can be compared.
        final HttpResponse<String> cert = admin.get(ADMIN + "certs/request/localhost-saml-request-cert.cer?pem");
        assertEquals(200, cert.statusCode());
        // Dropping the PEM armour lines and all whitespace leaves the base64 body, whose first 60
        // characters must occur in the metadata that embeds the same certificate.
        assertTrue(cert.body().contains("BEGIN CERTIFICATE") && metadata.contains(cert.body().replaceAll("-----[A-Z ]+-----|\\s", "").substring(0, 60)));
    }

    @Test
    void adminManagesServiceProviderSigningKeys() throws Exception {
        final IdpConfManager manager = host.bean(IdpConfManager.class);
        open("certs");
        // The active key's id is kept to check that promotion replaces it.
        final String active = manager.getActiveSigningKeyShaId();
        // Adds one standby key with the first algorithm the manager offers; afterwards exactly one
        // standby certificate exists.
        assertEquals(302, submitMultipart("certs", Map.of("addStandby", "true", "algorithm", manager.getAlgorithms()[0])).statusCode());
        assertEquals(1, manager.getStandbyCertificates().size());
        // The standby is addressed by the SHA-256 fingerprint of its encoded certificate, the hash
        // the page uses in its links.
        final String standby = CertTool.sha256FingerPrint(manager.getStandbyCertificates().get(0).getCert().getEncoded());
        assertTrue(open("certs").contains("href=\"certs/standby?hash=" + standby));
        assertTrue(admin.get(ADMIN + "certs/standby?hash=" + standby).body().length() > 100);
        // Promotion swaps the roles: the active id changes and the old active key becomes the one
        // standby, whose file name starts with the old id.
        submitMultipart("certs", Map.of("promoteCert", "true", "hash", standby));
        assertNotEquals(active, manager.getActiveSigningKeyShaId());
        final CertDetails previous = manager.getStandbyCertificates().get(0);
        assertTrue(previous.getFilename().startsWith(active));
        // Deleting that standby by its hash leaves no standby certificate.
        submitMultipart("certs", Map.of("deleteCert", "true", "hash", CertTool.sha256FingerPrint(previous.getCert().getEncoded())));
        assertEquals(0, manager.getStandbyCertificates().size());
        // Switching to a random password must leave a stored password and a private key in the
        // signing credential.
        submitMultipart("certs", Map.of("update_password", "true", "encryption", "use_random_password"));
        assertNotEquals(null, manager.getSamlPrivateKeyPassword());
        assertNotEquals(null, manager.getSpSigningCredential().getPrivateKey());
    }

    /** Runs a test login (login?test) as the IdP user; answers where the SP then sends the browser. */
    static String testLogin(TestHost.Browser browser, String idpUser) throws Exception {
        // login?test starts the SP's test flow, which must redirect to the IdP.
        final HttpResponse<String> start = browser.get("/plugins/servlet/no.obredor.saml/sp/idp1/login?test");
        assertEquals(302, start.statusCode(), start.body());
        // The IdP sign-in URL from the redirect gets the username and one mail attribute appended;
        // the hidden fields of the IdP's answer page are then posted to the SP login endpoint, as
        // the form on that page would.
        final HttpResponse<String> recorded = browser.post("/plugins/servlet/no.obredor.saml/sp/idp1/login", StandinIdp.hiddenFields(
                idp.get(start.headers().firstValue("Location").orElseThrow() + "&username=" + idpUser + "&attributes=mail%3Dadmin%40example.org").body()));
        assertEquals(302, recorded.statusCode(), recorded.body());
        // Dropping the host's base URL makes the redirect host-relative, so callers can compare
        // and request it directly.
        return recorded.headers().firstValue("Location").orElseThrow().replace(host.url(""), "");
    }

    @Test
    void adminRunsAndEvaluatesALoginTest() throws Exception {
        final TestHost.Browser user = host.browser();
        // A browser without admin login can start a test from the usertest page, and its result
        // goes back to usertest instead of the admin evaluation page.
        assertTrue(user.get("/plugins/servlet/no.obredor.saml/sp/idp1/usertest?runtest").body().contains("login?test"));
        assertTrue(testLogin(user, "jane").contains("/sp/idp1/usertest?"));
        final String result = testLogin(admin, "admin");
        // The admin's run ends on a result page under evaluate-test, with one path segment naming
        // the run.
        assertTrue(result.matches(".*/providers/idp1/evaluate-test/[^/]+/result"), result);
        final String page = admin.get(result).body();
        assertTrue(page.contains("SAML login test result") && page.contains("admin@example.org"), page);
        // The test tab links the result by the same relative path.
        assertTrue(open("providers/idp1/test").contains(result.replaceAll(".*/evaluate-test/", "evaluate-test/")));
        // The notification addresses are saved and shown again as an input value.
        submit("providers/idp1/test", Map.of("action", "notification", "notificationEmails", "ops@example.org"));
        assertTrue(open("providers/idp1/test").contains("value=\"ops@example.org\""), "the test page keeps its notification addresses");
        // The suggestion is posted with the CSRF token, sent as krb_token, taken from the result
        // page; accepting it adds the domain of the mail attribute sent in testLogin to idp1's
        // known domains.
        final Map<String, String> suggestion = Map.of("addKnownDomain", "true", "domain", "example.org", "userLookupAttribute", "USERNAME",
                "krb_token", admin.csrfToken(page));
        assertTrue(admin.post(result, suggestion).statusCode() < 400);
        assertTrue(idp("idp1").getKnownDomains().contains("example.org"));
    }

    @Test
    void metadataFromUrlWithPinnedTlsAndAutoRefresh() throws Exception {
        final IdpConfManager manager = host.bean(IdpConfManager.class);
        // idp3 starts with a placeholder URL, so after the refresh the SSO URL can only come from
        // the fetched metadata.
        manager.addIdpConfiguration(IdpConfigurationBuilder.saml("idp3", IdpConfiguration.Kind.GENERIC).setName("Stand-in idp3")
                .setIdpUrl("http://localhost:1/old").setSigningCerts(List.of()).setEnabled(true).build());
        // A wrong pinned fingerprint must stop the HTTPS fetch: the page names the mismatch and
        // the server certificate's subject, and the stored URL stays the old one.
        final String refused = submitMultipart("providers/idp3/metadata", Map.of("action", "updateMetadata", "metadataURL",
                idp.httpsUrl("/idp/metadata"), "metadataTlsFingerprint", "00:11", "saveMetadataUrl", "Save and refresh metadata")).body();
        assertTrue(refused.contains("does not match the fingerprint") && refused.contains("CN=Stand-in identity provider"), refused);
        assertEquals("http://localhost:1/old", manager.getSamlIdpById("idp3").getIdpURL());
        final HttpResponse<String> saved = submitMultipart("providers/idp3/metadata", Map.of("action", "updateMetadata", "metadataURL", idp.httpsUrl("/idp/metadata"),
                "metadataTlsFingerprint", Fingerprint.sha1Fingerprint(idp.certificate()), "refreshAuto", "on", "saveMetadataUrl", "Save and refresh metadata"));
        SamlIdpConfiguration idp3 = manager.getSamlIdpById("idp3");
        assertTrue(idp3.isAutoRefreshMetadataEnabled(), saved.body());
        assertEquals(idp.url("/idp/sso"), idp3.getIdpURL());
        assertEquals(1, idp3.getSigningCerts().size());

        manager.removeIdentityProvider("idp3");
    }

    @Test
    void loginPageDiscoversTheIdentityProviderOfAKnownDomain() throws Exception {
        // KNOWN_DOMAIN with automatic redirect makes discovery match a username by its domain;
        // these idp1 settings stay for later tests.
        assertEquals(302, submit("providers/idp1/redirect-rules", Map.of("tab", "standard", "redirectPolicy", "KNOWN_DOMAIN",
                "visible", "true", "knownAutoRedirect", "true")).statusCode());
        assertEquals(302, submit("providers/idp1/domains", Map.of("knownDomains", "example.net", "tab", "domains")).statusCode());
        // A username in the known domain names idp1's login URL among the matches, one in another
        // domain does not.
        assertTrue(matches("someone@example.net").contains("/plugins/servlet/no.obredor.saml/sp/idp1/login"));
        assertFalse(matches("someone@other.example").contains("sp/idp1/login"));
    }

    /** The identity providers that the login page's discovery names for a username. */
    static String matches(String username) throws Exception {
        // Sent by a new browser with no login, as the login page would; String.valueOf turns a
        // missing matches field into the text null instead of throwing.
        final String discovery = host.browser().post("/plugins/servlet/no.obredor.saml/discover-idp", Map.of("username", username)).body();
        return String.valueOf(new ObjectMapper().readTree(discovery).get("matches"));
    }

    @Test
    void adminManagesTheIdentityProviderList() throws Exception {
        final String list = open("providers");
        // Providers are listed in priority order, idp1 before idp2 as added in start, with a link
        // to the login-screen page.
        assertTrue(list.indexOf("providers/idp1/") < list.indexOf("providers/idp2/") && list.contains("href=\"login-screen\""), list);
        // The answer body is the list rendered again, so the new order is read from it.
        final String moved = submit("providers", Map.of("increase-priority", "idp2")).body();
        assertTrue(moved.indexOf("providers/idp2/") < moved.indexOf("providers/idp1/"), moved);
        // Toggling disables idp2, which was enabled; removing it then makes the manager return
        // null for its id.
        submit("providers", Map.of("toggle-enabled-idp", "idp2"));
        assertFalse(idp("idp2").isEnabled());
        submit("providers", Map.of("removeIdp", "idp2"));
        assertEquals(null, idp("idp2"));
        final IdpConfManager manager = host.bean(IdpConfManager.class);
        // The login-screen form switches federated SSO off and then on again, leaving it as it
        // was.
        assertEquals(302, submit("login-screen", Map.of("disable", "true")).statusCode());
        assertFalse(manager.isFederatedSsoEnabled());
        submit("login-screen", Map.of("enable", "true"));
        assertTrue(manager.isFederatedSsoEnabled());
    }

    @Test
    void integrationPageShowsTheProviderOfItsOwnRequest() throws Exception {
        host.bean(IdpConfManager.class).addIdpConfiguration(IdpConfigurationBuilder.saml("idp5", IdpConfiguration.Kind.GENERIC)
                .setName("Stand-in idp5").setIdpUrl(idp.url("/idp/sso")).setSigningCerts(List.of()).build());
        // The CSRF token comes from idp5's page, and idp1's page is opened in between.
        final String token = admin.csrfToken(open("providers/idp5/idp-integration"));
        open("providers/idp1/idp-integration");
        // An empty name fails validation; the page rendered again must concern idp5, the provider
        // in the request path, and not idp1, the one opened last.
        final String page = admin.post(ADMIN + "providers/idp5/idp-integration", Map.of("krb_token", token, "action", "editIdp",
                "name", "", "location", idp.url("/idp/sso"))).body();
        host.bean(IdpConfManager.class).removeIdentityProvider("idp5");
        assertTrue(page.contains("A name is required.") && page.contains("/sp/idp5/login") && !page.contains("/sp/idp1/"), page);
    }

    /** A key store without the key and certificate entries is not stored, and the page says so instead of redirecting as if it were. */
    @Test
    void keyStoreThatIsNotStoredIsNotAnsweredAsUploaded() throws Exception {
        // An empty JKS store, with no key or certificate entry, saved under a password, is
        // uploaded as cert_file; the answer must be an error status of 400 or more rather than a
        // redirect.
        final KeyStore empty = KeyStore.getInstance("JKS");
        // load(null, null) initialises an empty store, which store needs before it can write it.
        empty.load(null, null);
        final ByteArrayOutputStream jks = new ByteArrayOutputStream();
        empty.store(jks, "changeit".toCharArray());
        assertTrue(admin.submitMultipart(ADMIN + "certs", Map.of(), Map.of("cert_file", jks.toByteArray())).statusCode() >= 400);
    }

    @Test
    void newJitGroupRuleGoesLastAfterARuleWasRemoved() throws Exception {
        host.bean(IdpConfManager.class).addIdpConfiguration(IdpConfigurationBuilder.saml("idp5", IdpConfiguration.Kind.GENERIC)
                .setName("Stand-in idp5").setIdpUrl(idp.url("/idp/sso")).setSigningCerts(List.of()).setEnabled(true).build());
        final String page = "providers/idp5/jit-group";
        // Three rules are added and the one with id 1 removed; the next rule must then get
        // priority 4, one past the highest in use, not 3, the number of rules, which would repeat
        // an existing priority, so the sorted priorities read 2, 3, 4.
        for (int i = 0; i < 3; i++) {
            submit(page, Map.of("advancedGroupRuleAction", "addRule"));
        }
        submit(page, Map.of("advancedGroupRuleAction", "removeRule", "advancedGroupRuleId", "1"));
        submit(page, Map.of("advancedGroupRuleAction", "addRule"));
        assertEquals(List.of(2, 3, 4), idp("idp5").getAdvancedGroupRules().stream().map(JitGroupRule::getPriority).sorted().toList());
        host.bean(IdpConfManager.class).removeIdentityProvider("idp5");
    }

    /** A provider's icon is served for that provider only, not for one whose id is part of its file name. */
    @Test
    void providerIconIsNotServedForAnotherProvider() throws Exception {
        // logo is a prefix of logo2, so a lookup that matched icon files by how their names start
        // would hand logo the icon of logo2.
        for (String id : new String[]{"logo", "logo2"}) {
            host.bean(IdpConfManager.class).addIdpConfiguration(IdpConfigurationBuilder.saml(id, IdpConfiguration.Kind.GENERIC)
                    .setName("Stand-in " + id).setIdpUrl(idp.url("/idp/sso")).setSigningCerts(List.of()).setEnabled(true).build());
        }
        final String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\"><title>logo2</title></svg>";
        assertTrue(submitMultipart("providers/logo2/idp-icon", Map.of("action", "uploadIcon", "idpId", "logo2",
                "file\"; filename=\"logo.svg", svg)).body().contains("The icon was updated"));
        assertEquals(svg, host.browser().get("/plugins/servlet/no.obredor.saml/providers/logo2/icon").body());
        assertNotEquals(svg, host.browser().get("/plugins/servlet/no.obredor.saml/providers/logo/icon").body());
        host.bean(IdpConfManager.class).removeIdentityProvider("logo");
        host.bean(IdpConfManager.class).removeIdentityProvider("logo2");
    }
}
