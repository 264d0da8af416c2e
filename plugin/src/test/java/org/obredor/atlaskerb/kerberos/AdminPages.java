package org.obredor.atlaskerb.kerberos;

import java.net.URI;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Map;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestKdc;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Test helper: an admin (logged in, past web sudo) using the plug-in's Kerberos admin pages. */
final class AdminPages {
    static final String ROOT = "/plugins/servlet/no.obredor.kerberosauth/";
    private final TestHost host;
    final TestHost.Browser browser;

    AdminPages(TestHost host) throws Exception {
        this.host = host;
        this.browser = host.browser();
        browser.loginAsAdmin();
    }

    /** The KDC knows alice, the host has her account, the plug-in has the service keytab for HTTP/localhost. */
    static void prepareKerberos(TestKdc kdc, TestHost host) throws Exception {
        kdc.addUser("alice", "alice-pw");
        host.addUser("alice", "host-pw", "jira-software-users");
        host.bean(KerbConfManager.class).setKeytabContent(kdc.serviceKeytab("HTTP/localhost"));
    }

    /** Alice's browser opens the host, is sent to the login page and sends her ticket there; answers her next view of the home page. */
    static HttpResponse<String> loginWithTicket(TestKdc kdc, TestHost host, String... headers) throws Exception {
        final TestHost.Browser browser = host.browser();
        final URI loginPage = URI.create(browser.get("/").headers().firstValue("Location").orElseThrow());
        final String[] all = Arrays.copyOf(headers, headers.length + 2);
        all[headers.length] = "Authorization";
        all[headers.length + 1] = kdc.negotiateHeader("alice", "alice-pw", "HTTP/localhost");
        browser.get(loginPage.getRawPath() + "?" + loginPage.getRawQuery(), all);
        return browser.get("/");
    }

    /** GETs the page and checks that its template rendered. */
    String open(String page) throws Exception {
        final HttpResponse<String> response = browser.get(ROOT + page);
        assertEquals(200, response.statusCode(), page + ": " + response.body());
        return response.body();
    }

    /** Submits the page's form with the page's CSRF token, as a browser would; answers the response. */
    HttpResponse<String> submit(String page, Map<String, String> fields) throws Exception {
        return browser.submit(ROOT + page, fields);
    }

    /** Submits the page's n-th form as rendered, unchanged. */
    HttpResponse<String> resubmit(String page, int form) throws Exception {
        return browser.resubmit(ROOT + page, form);
    }

    /** Submits a multipart form; files are given as name -> bytes. */
    HttpResponse<String> submitMultipart(String page, Map<String, String> fields, Map<String, byte[]> files) throws Exception {
        return browser.submitMultipart(ROOT + page, fields, files);
    }
}
