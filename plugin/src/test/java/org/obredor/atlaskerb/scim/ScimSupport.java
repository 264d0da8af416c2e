/*
 * Holds shared helpers for the SCIM tests. One walks the admin's setup wizard to create a tenant,
 * one reads hidden form values out of HTML, and one sends a SCIM request through a single shared
 * HttpClient.
 */
package org.obredor.atlaskerb.scim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obredor.atlaskerb.testhost.TestHost;

/** Tests only: runs the SCIM setup wizard as the admin, and a SCIM client (java.net.http). */
final class ScimSupport {
    /**
     * Path prefix of the SCIM admin pages, to which callers append a page name such as
     * "setup-scim".
     */
    static final String ADMIN = "/plugins/servlet/no.obredor.kerberosauth/scim/";
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private ScimSupport() {
    }

    /** Runs the three wizard steps with the base-URL endpoint on; answers the tenant id. */
    static String createTenant(TestHost.Browser admin, String name, String token) throws Exception {
        // The tenant id and CSRF token come from the first wizard page and are reused for all
        // three posts.
        String page = admin.get(ADMIN + "setup-scim?kind=GENERIC").body();
        final String tenantId = hidden(page, "tenantId");
        final String csrf = admin.csrfToken(page);
        // Step one turns the base-URL endpoint on. Step two sends the directory name and the token
        // as the application secret. The finish step must then redirect to the new tenant's page.
        post(admin, Map.of("krb_token", csrf, "tenantId", tenantId, "scimBaseUrlEndpointEnabled", "on", "next", "1"));
        post(admin, Map.of("krb_token", csrf, "tenantId", tenantId, "directoryName", name, "applicationSecret", token, "next", "1"));
        final HttpResponse<String> finish = admin.post(ADMIN + "setup-scim",
                Map.of("krb_token", csrf, "tenantId", tenantId, "finish", "1"));
        // A missing Location header becomes "", which fails this check.
        assertTrue(finish.headers().firstValue("Location").orElse("").endsWith(ADMIN + "directory/" + tenantId));
        return tenantId;
    }

    private static void post(TestHost.Browser admin, Map<String, String> form) throws Exception {
        final HttpResponse<String> answer = admin.post(ADMIN + "setup-scim", form);
        // Each intermediate wizard step must answer with a redirect.
        assertEquals(302, answer.statusCode(), answer.body());
    }

    static String hidden(String page, String name) {
        // Expects name="..." directly followed by value="..." in that order, and inserts the name
        // into the regex as given. Answers null when nothing matches.
        final Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
        return m.find() ? m.group(1) : null;
    }

    /** One SCIM call with a bearer token; body may be null. */
    static HttpResponse<String> scim(String url, String method, String body, String token) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/scim+json");
        // A null token sends no Authorization header at all, which the 401 test relies on.
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
