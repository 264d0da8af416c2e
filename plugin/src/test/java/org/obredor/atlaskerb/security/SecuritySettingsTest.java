package org.obredor.atlaskerb.security;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestLicence;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Security headers, CSRF origin check, dark features and debug info. */
class SecuritySettingsTest {

    /**
     * Path prefix of the plug-in's admin servlet; each page name below is appended to it.
     */
    private static final String ADMIN = "/plugins/servlet/no.obredor.kerberosauth/";

    /**
     * Browser.submit fetches the page first and fails unless it answers 200, so each page must
     * render for the logged-in admin before it can be posted.
     */
    static HttpResponse<String> submit(TestHost.Browser admin, String page, Map<String, String> form) throws Exception {
        return admin.submit(ADMIN + page, form);
    }

    /** The admin allows a CORS host and a CSP host, turns SameSite=None and a dark feature on; the filters apply them. */
    @Test
    void adminSetsSecurityHeaders() throws Exception {
        try (TestHost host = TestHost.start("jira", TestLicence::install)) {
            final TestHost.Browser admin = host.browser();
            admin.loginAsAdmin();
            assertEquals(302, submit(admin, "allow-ajax-from-external", Map.of("addHostName", "https://app.example")).statusCode());
            // The samesitePosted marker travels with the checkbox value; the CSP host is added by
            // a separate post to the same page.
            submit(admin, "samesiteContentSecurityPolicyHeaders", Map.of("samesitePosted", "true", "samesite", "on"));
            submit(admin, "samesiteContentSecurityPolicyHeaders", Map.of("addHostName", "https://frame.example/"));
            submit(admin, "dark-features", Map.of("allowAnySamlIssuerChanged", "true", "allowAnySamlIssuer", "on"));
            assertTrue(host.bean(KerbConfManager.class).isAllowAnySamlIssuer());

            // A new browser with no session sends the allowed origin, so the headers checked here
            // do not depend on a login.
            final HttpResponse<String> page = host.browser().get("/", "Origin", "https://app.example");
            assertEquals("https://app.example", page.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
            assertEquals("true", page.headers().firstValue("Access-Control-Allow-Credentials").orElse(""));
            assertTrue(page.headers().firstValue("Content-Security-Policy").orElse("").contains("https://frame.example"));
            assertFalse(host.browser().get("/", "Origin", "https://evil.example").headers().firstValue("Access-Control-Allow-Origin").isPresent());
        }
    }

    /** REST API restriction: the saved flag is shown and survives saving the form unchanged; a refused path is named. */
    @Test
    void restApiAccessKeepsItsSettingsAndNamesARefusedPath() throws Exception {
        try (TestHost host = TestHost.start("jira", TestLicence::install)) {
            final TestHost.Browser admin = host.browser();
            admin.loginAsAdmin();
            submit(admin, "rest-api-access", Map.of("setRestriction", "true", "isRestApiRestrictedToTokens", "on"));
            assertTrue(admin.get(ADMIN + "rest-api-access").body().contains("name=\"isRestApiRestrictedToTokens\" checked"));
            // Posts the first form exactly as rendered, ticked box included; the flag must still
            // be set afterwards.
            admin.resubmit(ADMIN + "rest-api-access", 0);
            assertTrue(host.bean(KerbConfManager.class).isRestApiRestrictedToApiTokens());

            submit(admin, "rest-api-access", Map.of("addRestUrl", "/api/2/search"));
            final String refused = submit(admin, "rest-api-access", Map.of("addRestUrl", "/api/2/search")).body();
            // The refused value is shown as a full URL: the pattern asks for text starting with
            // http and ending in /rest%2Fapi%2F2%2Fsearch, so the path appears under /rest with
            // its slashes percent-encoded; the page goes into the failure message.
            assertTrue(refused.matches("(?s).*Not saved: <span id=\"attemptedToSaveUrl\">http[^<]*/rest%2Fapi%2F2%2Fsearch</span>.*"), refused);
        }
    }

    /** With the origin check on, an admin form posted from another origin is refused even with the right token. */
    @Test
    void csrfOriginCheckRefusesForeignOrigin() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            final TestHost.Browser admin = host.browser();
            admin.loginAsAdmin();
            submit(admin, "csrfcheck", Map.of("isCsrfOriginCheckEnabled", "on"));
            assertTrue(host.bean(KerbConfManager.class).isCsrfOriginCheckEnabled());
            final String token = admin.csrfToken(admin.get(ADMIN + "csrfcheck").body());
            // Browser.post sets the host's own Origin, so this request is built by hand with a
            // foreign Origin and the same valid token.
            final HttpResponse<String> foreign = admin.send(HttpRequest.newBuilder(URI.create(host.url(ADMIN + "csrfcheck")))
                    .header("Content-Type", "application/x-www-form-urlencoded").header("Origin", "https://evil.example")
                    .POST(HttpRequest.BodyPublishers.ofString("krb_token=" + token)));
            // An empty post switches the check off, as shown below, so the flag still being on
            // shows that the foreign post was refused; its body is printed if not.
            assertTrue(host.bean(KerbConfManager.class).isCsrfOriginCheckEnabled(), foreign.body());
            submit(admin, "csrfcheck", Map.of());
            assertFalse(host.bean(KerbConfManager.class).isCsrfOriginCheckEnabled());
        }
    }

    /** The admin views debug info with the directory's LDAP password masked; the debug-info job wrote its file. */
    @Test
    void adminViewsMaskedDebugInfo() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            final CrowdDirectoryService directories = host.bean(CrowdDirectoryService.class);
            final Directory internal = directories.findAllDirectories().get(0);
            final Map<String, String> attributes = new HashMap<>(internal.getAttributes());
            attributes.put("ldap.password", "very-secret-pw");
            // Directory attributes change by rebuilding an ImmutableDirectory from the old one
            // with the new map and handing it to updateDirectory.
            directories.updateDirectory(ImmutableDirectory.newBuilder(internal).setAttributes(attributes).toDirectory());
            final TestHost.Browser admin = host.browser();
            admin.loginAsAdmin();
            final String page = admin.get(ADMIN + "debuginfo").body();
            // The page shows the JSON HTML-escaped, so the quotes appear as &quot; entities around
            // the masked value.
            assertTrue(page.contains("&quot;ldap.password&quot;: &quot;**********&quot;"), page);
            assertFalse(page.contains("very-secret-pw"));
            // host.home is the temporary home that TestHost.start set; the debug-info job's file
            // lies in its log folder.
            assertTrue(Files.exists(Path.of(System.getProperty("host.home"), "log", "ksso-debug-info.json.log")));
        }
    }

    /** With SameSite=None on, a login response keeps the host's other cookies beside the rewritten session cookie. */
    @Test
    void sameSiteNoneKeepsTheOtherCookies() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            host.bean(KerbConfManager.class).setSameSiteCookiePolicy(SameSiteCookiePolicy.NONE);
            // These are the Set-Cookie headers of the login post itself, since the browser follows
            // no redirects.
            final java.util.List<String> cookies = host.browser()
                    .login(standin.host.web.HostPages.loginPage(), TestHost.ADMIN, TestHost.ADMIN_PASSWORD).headers().allValues("Set-Cookie");
            assertTrue(cookies.stream().anyMatch(c -> c.startsWith("JSESSIONID") && c.contains("SameSite=None")), cookies.toString());
            assertTrue(cookies.stream().anyMatch(c -> c.startsWith("atlassian.xsrf.token")), cookies.toString());
        }
    }
}
