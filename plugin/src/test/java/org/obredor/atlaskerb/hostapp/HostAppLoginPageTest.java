package org.obredor.atlaskerb.hostapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.login.RedirectProperties;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimTenantConfig;
import com.valvotra.scim.atlassian.auth.BearerTokenCredentials;
import com.valvotra.scim.atlassian.auth.ScimAuthMethod;
import com.valvotra.scim.ScimProviderKind;
import org.obredor.atlaskerb.testhost.StandinIdp;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestLicence;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.UserTemplate;

import standin.host.web.HostPages;

/**
 * SSO login, the request side: the platform's HostApp spots its login page so an anonymous visitor is sent on to the
 * identity provider, and a provisioned (SCIM) user's name and email edits are stopped before the product saves them.
 */
class HostAppLoginPageTest {

    /** With a hard-redirect IdP the login page sends the visitor to its SSO login; ?noautosso keeps the form. */
    @ParameterizedTest
    @ValueSource(strings = {"jira", "conf", "bitbucket", "bamboo"})
    void loginPageIsDispatchedToTheIdp(String platform) throws Exception {
        try (TestHost host = TestHost.start(platform, TestLicence::install); StandinIdp idp = new StandinIdp()) {
            addIdp(host, idp, IdpConfiguration.RedirectPolicy.HARD);
            // the code host's bare /login is left for a manual login; with a destination it redirects
            final String query = platform.equals("bitbucket") ? "?next=%2F&" : "?";
            final TestHost.Browser browser = host.browser();
            final String page = browser.get(HostPages.loginPage() + query).body();
            assertTrue(page.contains("/plugins/servlet/no.obredor.saml/sp/idp1/login?target="), page);
            assertTrue(browser.get(refresh(page)).headers().firstValue("Location").orElse("").startsWith(idp.url("/idp/sso")));
            // without auto SSO the platform's own dispatch ends on the login form (the build server by a refresh), with the
            // SSO panel: a web panel of the login page, on the build server injected by its login filter
            String form = browser.get(HostPages.loginPage() + query + "noautosso=1").body();
            form = form.contains("URL='") ? browser.get(refresh(form)).body() : form;
            assertTrue(form.contains("name=\"os_username\"") && form.contains("<a href=\"" + host.url("/plugins/servlet/no.obredor.saml/sp/idp1/login")), form);
        }
    }

    /** On the build server a login on the login page that the plug-in refreshes to ends at the page first asked for. */
    @Test
    void buildServerLoginEndsAtTheDestination() throws Exception {
        try (TestHost host = TestHost.start("bamboo", TestLicence::install); StandinIdp idp = new StandinIdp()) {
            addIdp(host, idp, IdpConfiguration.RedirectPolicy.ALL);
            final TestHost.Browser browser = host.browser();
            final String login = refresh(browser.get(location(browser.get("/browse/PRJ-PLAN"))).body());
            final HttpResponse<String> loggedIn = browser.submitForm(login, "os_username",
                    Map.of("os_username", TestHost.ADMIN, "os_password", TestHost.ADMIN_PASSWORD));
            assertEquals("/browse/PRJ-PLAN", location(browser.get(location(loggedIn))));
        }
    }

    /** After a logout the login page's panel makes no automatic redirect while single sign-on after logout is off. */
    @ParameterizedTest
    @ValueSource(strings = {"jira", "conf"})
    void noAutomaticRedirectAfterLogout(String platform) throws Exception {
        try (TestHost host = TestHost.start(platform, TestLicence::install); StandinIdp idp = new StandinIdp()) {
            addIdp(host, idp, IdpConfiguration.RedirectPolicy.ALL);
            final TestHost.Browser browser = host.browser();
            assertTrue(browser.get(HostPages.loginPage()).body().contains("http-equiv=\"refresh\""));
            browser.login(HostPages.loginPage(), TestHost.ADMIN, TestHost.ADMIN_PASSWORD);
            final HttpResponse<String> logout = browser.get(platform.equals("jira") ? "/logout" : "/logout.action");
            final String page = logout.statusCode() == 302 ? browser.get(location(logout)).body() : logout.body();
            assertTrue(page.contains("/sp/idp1/login") && !page.contains("http-equiv=\"refresh\""), page);
        }
    }

    /** A visible SAML identity provider "idp1" with the given redirect policy (single sign-on after logout off). */
    private static void addIdp(TestHost host, StandinIdp idp, IdpConfiguration.RedirectPolicy policy) throws Exception {
        host.bean(IdpConfManager.class).addIdpConfiguration(IdpConfigurationBuilder.saml("idp1", IdpConfiguration.Kind.GENERIC)
                .setName("Stand-in").setIdpUrl(idp.url("/idp/sso")).setIdpEntityId(idp.entityId())
                .setSigningCerts(List.of(idp.certificate())).setEnabled(true)
                .setRedirectProperties(new RedirectProperties(policy, Collections.emptySet(), true, false,
                        true, false, Collections.emptySet(), IdpConfiguration.MatchingPolicy.IN, IdpConfiguration.MatchingPolicy.IN, false))
                .build());
    }

    /** The path of a redirect's Location on the host. */
    private static String location(HttpResponse<String> redirect) {
        return redirect.headers().firstValue("Location").orElseThrow().replaceFirst("^https?://[^/]+", "");
    }

    private static String refresh(String page) {
        final String url = page.replaceAll("(?s).*URL='([^']*)'.*", "$1").replace("&amp;", "&");
        return url.startsWith("/") ? url : url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    /** A user in a SCIM directory may not change name or email on the platform's own profile page. */
    @ParameterizedTest
    @ValueSource(strings = {"jira", "conf", "bitbucket"})
    void provisionedUsersProfileEditIsIntercepted(String platform) throws Exception {
        try (TestHost host = TestHost.start(platform, TestLicence::install)) {
            provision(host);

            final String path = switch (platform) {
                case "jira" -> "/secure/EditProfile.jspa";
                case "conf" -> "/users/doeditmyprofile.action";
                default -> "/account";
            };
            final Map<String, String> form = switch (platform) {
                case "jira" -> Map.of("fullname", "Mallory", "email", "carol@example.com");
                case "conf" -> Map.of("fullName", "Mallory", "email", "carol@example.com");
                default -> Map.of("displayName", "Mallory", "emailAddress", "carol@example.com");
            };
            final TestHost.Browser carol = host.browser();
            assertEquals(302, carol.login(HostPages.loginPage(), "carol", "carol-secret").statusCode());
            final HttpResponse<String> edit = carol.post(path, form);
            assertEquals(405, edit.statusCode());
            assertTrue(edit.body().contains("blocked in a cloud user directory"), edit.body());

            // a user of the internal directory is let through to the product
            final TestHost.Browser admin = host.browser();
            admin.login(HostPages.loginPage(), TestHost.ADMIN, TestHost.ADMIN_PASSWORD);
            assertFalse(admin.post(path, form).body().contains("blocked in a cloud user directory"));
        }
    }

    /** The issue tracker's admin edit-user page shows a provisioned user read-only and refuses the change. */
    @Test
    void adminsEditUserPageIsReadOnlyForAProvisionedUser() throws Exception {
        try (TestHost host = TestHost.start("jira", TestLicence::install)) {
            provision(host);
            host.addUser("dave", "dave-secret");
            final TestHost.Browser admin = host.browser();
            admin.login(HostPages.loginPage(), TestHost.ADMIN, TestHost.ADMIN_PASSWORD);
            final String page = admin.get("/secure/admin/user/EditUser!default.jspa?editName=carol").body();
            assertTrue(page.contains("read-only user directory") && page.contains("name=\"fullname\" readonly"), page);
            assertEquals(405, admin.post("/secure/admin/user/EditUser.jspa", Map.of("editName", "carol", "fullname", "Mallory",
                    "email", "carol@example.com")).statusCode());

            assertFalse(admin.get("/secure/admin/user/EditUser!default.jspa?editName=dave").body().contains("readonly"));
            assertEquals(302, admin.post("/secure/admin/user/EditUser.jspa", Map.of("editName", "dave", "fullname", "Dave D",
                    "email", "dave@example.com")).statusCode());
            assertEquals("Dave D", host.bean(CrowdService.class).getUser("dave").getDisplayName());
        }
    }

    /** A SCIM tenant's directory with the user carol (carol-secret) in it. */
    private static void provision(TestHost host) throws Exception {
        host.bean(ScimConfManager.class).saveOrUpdate(new ScimTenantConfig("t1", "Acme", BearerTokenCredentials.createHash("salt", "s"),
                ScimAuthMethod.BEARER, ScimProviderKind.GENERIC, true, false));
        final DirectoryManager directories = host.bean(DirectoryManager.class);
        final long scim = directories.findDirectoryByName("SCIM: Acme").getId();
        final UserTemplate user = new UserTemplate("carol", scim);
        user.setActive(true);
        user.setDisplayName("Carol");
        user.setEmailAddress("carol@example.com");
        directories.addUser(scim, user, new PasswordCredential("carol-secret"));
    }
}
