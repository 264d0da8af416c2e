package org.obredor.atlaskerb.testhost;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: the stand-in SAML identity provider (stubs/idp) as a process of its own, from the jar that the build
 * made (system property idp.dir, set by plugin/pom.xml), on a free port.
 */
public final class StandinIdp implements AutoCloseable {
    private final Process process;
    private final String baseUrl;
    private final int httpsPort;
    /**
     * Redirects are returned as they are, so callers see a 302 and its Location header.
     */
    private final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    public StandinIdp() throws Exception {
        final File dir = new File(System.getProperty("idp.dir", "../stubs/idp/target"));
        final int port = freePort();
        httpsPort = freePort();
        baseUrl = "http://localhost:" + port;
        final Path home = Files.createTempDirectory("idp");
        // Starts the same java executable as the running JVM, falling back to java on the path;
        // the classpath is classpath.txt's contents plus the built jar, and all output goes to
        // idp.log.
        process = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-Didp.port=" + port, "-Didp.httpsPort=" + httpsPort, "-Didp.keystore=" + home.resolve("idp.jks"),
                "-cp", Files.readString(dir.toPath().resolve("classpath.txt")).trim() + File.pathSeparator
                + new File(dir, "standin-idp-1.0.0.jar"), "standin.idp.IdpServer")
                .redirectErrorStream(true).redirectOutput(home.resolve("idp.log").toFile()).start();
        // Polls up to 300 times; only a refused connection sleeps 100 ms, giving about 30 seconds,
        // while a non-200 answer retries at once.
        for (int i = 0; i < 300; i++) {
            try {
                if (get("/idp/metadata").statusCode() == 200) {
                    return;
                }
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        // Ends the child before throwing, so a failed start leaves no process running.
        close();
        throw new IllegalStateException("The stand-in identity provider did not start; see " + home.resolve("idp.log"));
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The same page over TLS; the server's certificate is the signing certificate. */
    public String httpsUrl(String path) {
        return "https://localhost:" + httpsPort + path;
    }

    public String url(String path) {
        return baseUrl + path;
    }

    /** The entity id: the metadata URL. */
    public String entityId() {
        return url("/idp/metadata");
    }

    /** The signing certificate of its metadata (DER). */
    public byte[] certificate() throws Exception {
        // Takes the text of the first X509Certificate element; the MIME decoder accepts line
        // breaks inside the base64.
        final Matcher matcher = Pattern.compile("X509Certificate>([^<]+)<").matcher(get("/idp/metadata").body());
        matcher.find();
        return Base64.getMimeDecoder().decode(matcher.group(1));
    }

    public HttpResponse<String> get(String pathOrUrl) throws IOException, InterruptedException {
        return client.send(HttpRequest.newBuilder(URI.create(pathOrUrl.startsWith("http") ? pathOrUrl : url(pathOrUrl))).GET().build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** The hidden fields of a form page (the auto-posted SAMLResponse form). */
    public static Map<String, String> hiddenFields(String page) {
        final Map<String, String> fields = new LinkedHashMap<>();
        final Matcher matcher = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
        while (matcher.find()) {
            // &amp; is undone last, so an escaped entity such as &amp;lt; becomes &lt; and not <.
            fields.put(matcher.group(1), matcher.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        return fields;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
