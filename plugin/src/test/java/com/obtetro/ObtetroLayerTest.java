/*
 * Tests the servlet, upload, socket and cron wrappers against real components. It starts an HTTP
 * server on a free local port and sends GET, multipart POST and PUT requests. A keytool-made
 * self-signed certificate serves TLS so that fingerprint pins can be checked both ways. A cron
 * expression is evaluated from a fixed local time. Each test cleans up its server or socket in
 * finally or try-with-resources.
 */
package com.obtetro;

import com.obtetro.commons.fileupload.FileItemFacade;
import com.obtetro.commons.fileupload.ServletFileUploadFacade;
import com.obtetro.cron.CronExpressionHandler;
import com.obtetro.runtimetrust.Fingerprint;
import com.obtetro.runtimetrust.FingerprintSSLSocketFactory;
import com.obtetro.servlet.PlatformServer;
import com.obtetro.servlet.PlatformServletHandler;
import com.obtetro.servlet.PlatformServletHandlers;
import com.obtetro.servlet.http.HttpServletFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The product's own servlet and utility layer: method dispatch, multipart, certificate pinning, cron. */
class ObtetroLayerTest {

    /** GET and POST reach doGetKsso/doPostKsso (POST parsed as multipart); other methods get 405. */
    @Test
    void dispatchesByMethodAndParsesMultipart() throws Exception {
        // Binding to port 0 and closing again yields a port that is free at that moment for the
        // server to bind.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PlatformServer server = PlatformServer.bind("127.0.0.1", port);
        PlatformServletHandler handler = PlatformServletHandlers.create();
        // Only the GET and POST handlers are overridden; the PUT case below relies on the base
        // class rejecting other methods.
        handler.addServletWithMapping(new HttpServletFacade() {
            @Override
            protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
                resp.getWriter().print("get " + req.getParameter("q"));
            }

            @Override
            protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
                ServletFileUploadFacade upload = new ServletFileUploadFacade();
                // The reply starts with whether the request was seen as multipart, then lists the
                // parsed items in order.
                StringBuilder out = new StringBuilder(String.valueOf(upload.isMultipartHttpContent(req)));
                for (FileItemFacade item : upload.parseRequest(req)) {
                    // Form fields print as name=value and files as field:filename:content.
                    out.append(' ').append(item.getFieldName())
                            .append(item.isFormField() ? "=" + item.getString() : ":" + item.getName() + ":" + new String(item.get()));
                }
                resp.getWriter().print(out);
            }
        }, "/*");
        server.addContext("/ctx", handler);
        server.start();
        try {
            HttpClient client = HttpClient.newHttpClient();
            URI uri = URI.create("http://127.0.0.1:" + port + "/ctx/page?q=1");
            // The q parameter from the query string comes back through doGetKsso.
            assertEquals("get 1", client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString()).body());
            // Two parts separated by the boundary XX, a plain field and a text file, closed by the
            // final --XX--.
            String body = "--XX\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\nvalue\r\n"
                    + "--XX\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n--XX--\r\n";
            HttpRequest post = HttpRequest.newBuilder(uri).header("Content-Type", "multipart/form-data; boundary=XX")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build();
            assertEquals("true field=value upload:a.txt:hello", client.send(post, HttpResponse.BodyHandlers.ofString()).body());
            HttpRequest put = HttpRequest.newBuilder(uri).PUT(HttpRequest.BodyPublishers.noBody()).build();
            // No PUT handler exists, so the response status is 405.
            assertEquals(405, client.send(put, HttpResponse.BodyHandlers.ofString()).statusCode());
        } finally {
            server.stop();
        }
    }

    /** A server whose certificate has the pinned fingerprint is trusted; any other is refused with its chain. */
    @Test
    void pinsCertificateByFingerprint() throws Exception {
        Path keyStoreFile = Files.createTempDirectory("pin").resolve("server.p12");
        // Generates a self-signed RSA 2048 key for CN=localhost, valid for two days, into a PKCS12
        // store.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStoreFile.toString(), "-storepass", "changeit")
                .redirectErrorStream(true).start();
        // Draining keytool's output keeps the process from blocking on a full pipe before waitFor.
        keytool.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile.toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Server-side context with the generated key only; no trust managers are needed to present
        // a certificate.
        context.init(keyManagers.getKeyManagers(), null, null);
        // The DER encoding is what both pin formats are computed from.
        byte[] certificate = keyStore.getCertificate("server").getEncoded();

        try (SSLServerSocket serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0)) {
            // Accepts connections until the socket closes and writes one byte each; I/O errors
            // from refused handshakes are swallowed so the loop keeps serving.
            Thread acceptor = new Thread(() -> {
                while (!serverSocket.isClosed()) {
                    try (var socket = serverSocket.accept()) {
                        socket.getOutputStream().write(1);
                    } catch (IOException ignored) {
                        // handshake refused by the client, or closed
                    }
                }
            });
            // Daemon, so a blocked accept cannot keep the JVM alive after the test.
            acceptor.setDaemon(true);
            acceptor.start();

            // Both the formatted SHA-1 and the SHA-256 fingerprint must let the handshake
            // complete.
            for (String pin : new String[]{Fingerprint.formatSha1Fingerprint(certificate), Fingerprint.sha256Fingerprint(certificate)}) {
                try (SSLSocket socket = (SSLSocket) new FingerprintSSLSocketFactory(pin).createSocket("127.0.0.1", serverSocket.getLocalPort())) {
                    socket.startHandshake();
                }
            }
            SSLHandshakeException refused = assertThrows(SSLHandshakeException.class, () -> {
                // This pin matches neither fingerprint of the generated certificate, so the
                // handshake must fail.
                try (SSLSocket socket = (SSLSocket) new FingerprintSSLSocketFactory("00:11:22:33").createSocket("127.0.0.1", serverSocket.getLocalPort())) {
                    socket.startHandshake();
                }
            });
            // The refusal carries the server's chain; a self-signed certificate makes it a single
            // entry.
            FingerprintSSLSocketFactory.FingerPrintException cause = assertInstanceOf(FingerprintSSLSocketFactory.FingerPrintException.class, refused.getCause());
            assertEquals(1, cause.getX509Certificates().length);
        }
    }

    @Test
    void nextCronTime() {
        // The start time is 10:30 local time, already past the daily firing hour.
        Date from = Date.from(ZonedDateTime.of(2026, 1, 5, 10, 30, 0, 0, ZoneId.systemDefault()).toInstant());
        // The expression fires at 03:00:00, so from 10:30 the next firing is 03:00 on the
        // following day.
        Date next = CronExpressionHandler.parse("0 0 3 * * *").next(from);
        assertEquals(ZonedDateTime.of(2026, 1, 6, 3, 0, 0, 0, ZoneId.systemDefault()).toInstant(), next.toInstant());
        // Constructing from a string that does not parse as a cron expression throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new CronExpressionHandler("not a cron"));
    }
}
