package org.obredor.atlaskerb.hostapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import io.vavr.control.Try;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.testhost.StandinIdp;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestLicence;

import com.atlassian.crowd.embedded.api.CrowdService;

import standin.host.seraph.HostRememberMeService;
import standin.host.web.HostPages;

/**
 * On each platform: after an SSO login the platform's HostApp creates the user just in time, syncs the
 * groups the identity provider sends (the wiki admits members of confluence-users only), logs the user into the
 * product session, records the login and sets remember-me; failed password logins count in the product; mail goes out.
 */
class HostAppSsoTest {
    static final String LOGIN = "/plugins/servlet/no.obredor.saml/sp/idp1/login";
    static StandinIdp idp;

    @BeforeAll
    static void start() throws Exception {
        idp = new StandinIdp();
    }

    @AfterAll
    static void stop() throws Exception {
        idp.close();
    }

    @ParameterizedTest
    @ValueSource(strings = {"jira", "conf", "bitbucket", "bamboo"})
    void ssoLoginLogsTheNewUserIntoTheProduct(String platform) throws Exception {
        try (TestHost host = TestHost.start(platform, TestLicence::install)) {
            final HostApp hostApp = host.bean(HostAppFactory.class).getInstance();
            assertTrue(hostApp.getClass().getSimpleName().toLowerCase().startsWith(platform), hostApp.getClass().getName());
            host.bean(IdpConfManager.class).addIdpConfiguration(IdpConfigurationBuilder.saml("idp1", IdpConfiguration.Kind.GENERIC)
                    .setName("Stand-in").setIdpUrl(idp.url("/idp/sso")).setIdpEntityId(idp.entityId())
                    .setSigningCerts(List.of(idp.certificate())).setEnabled(true)
                    .setUserNotFoundPolicy(IdpConfiguration.UserNotFoundPolicy.CREATE)
                    .setAutoCreateUserPolicy(IdpConfiguration.AutoCreateUserPolicy.ALWAYS)
                    .setIdpGroupsAttributes(Set.of("groups")).setCreateAllIncomingGroups(true)
                    .setJitDirectoryIfPresent(hostApp.getDefaultJitDirectory()).build());

            // a failed password login on the platform's login page counts in the product, where the HostApp reads it
            final CrowdService crowd = host.bean(CrowdService.class);
            host.browser().login(HostPages.loginPage(), TestHost.ADMIN, "wrong");
            assertEquals(1, hostApp.getFailedLoginAttempts(crowd.getUser(TestHost.ADMIN)).get());

            host.bean(KerbConfManager.class).setRemembermeCookieEnabled(true);
            final TestHost.Browser browser = host.browser();
            final HttpResponse<String> start = browser.get(LOGIN);
            final String idpUrl = start.headers().firstValue("Location").orElseThrow();
            final HttpResponse<String> answer = browser.post(LOGIN, StandinIdp.hiddenFields(idp.get(idpUrl + "&username=newbie&attributes="
                    + URLEncoder.encode("groups=testers,confluence-users;displayName=New Bee;email=newbie@example.com", StandardCharsets.UTF_8)).body()));
            assertEquals(302, answer.statusCode(), answer.body());
            assertTrue(browser.get("/").body().contains("Logged in as newbie"));
            // remember-me is offered by the issue tracker and the wiki only
            assertEquals(platform.equals("jira") || platform.equals("conf"), answer.headers().allValues("Set-Cookie").stream()
                    .anyMatch(cookie -> cookie.startsWith(HostRememberMeService.COOKIE_NAME + "=")));

            assertNotNull(crowd.getUser("newbie"));
            assertTrue(crowd.isUserMemberOfGroup("newbie", "testers"));
            assertNotNull(hostApp.getLastLoginMillisFromUserWithAttributes(crowd.getUserWithAttributes("newbie")));

            // the platform's mail (without an SMTP server the host keeps each message as a file)
            hostApp.sendEmail("newbie@example.com", "Welcome to " + platform, "Hello");
            final Path mail = Path.of(System.getProperty("host.home"), "mail");
            boolean sent = false;
            for (int i = 0; i < 50 && !sent; i++, Thread.sleep(100)) {
                try (Stream<Path> files = Files.isDirectory(mail) ? Files.list(mail) : Stream.empty()) {
                    sent = files.anyMatch(file -> Try.of(() -> Files.readString(file)).getOrElse("").contains("Welcome to " + platform));
                }
            }
            assertTrue(sent);
        }
    }
}
