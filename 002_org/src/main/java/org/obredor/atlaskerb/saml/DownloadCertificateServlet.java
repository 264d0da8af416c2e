/*
 * Sends the SAML signing certificate that IdpConfManager holds as a file download. By default it
 * writes the raw bytes as stored. If a "pem" parameter is present, it Base64-encodes the bytes,
 * formats them with CertTool, and writes that text as UTF-8.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;

@Scanned
public class DownloadCertificateServlet extends RequireAdminServlet {

    private final IdpConfManager idpConfManager;

    @Inject
    public DownloadCertificateServlet(RequireAdminServletDependencyBucket bucket) {
        super( bucket );
        idpConfManager = bucket.getIdpConfManager();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The file name is built from the host the client addressed, for example
        // "example.org-saml-request-cert.cer".
        resp.setHeader("Content-Disposition", "attachment; filename=" + req.getServerName() + "-saml-request-cert.cer" );
        resp.setContentType("application/pkix-cert");
        byte[] signingCert = idpConfManager.getSigningCert();
        // Any value of the parameter selects PEM, even an empty one; only its absence gives the
        // raw bytes.
        if(req.getParameter("pem") != null) {
            byte[] pem = new CertTool().formatCertificate(Base64.encodeBase64String(signingCert)).getBytes( StandardCharsets.UTF_8);
            // The length is taken from the encoded UTF-8 bytes, not from the text, so it matches
            // what is written.
            resp.setContentLength( pem.length );
            resp.getOutputStream().write(pem);
        } else {
            resp.setContentLength( signingCert.length );
            resp.getOutputStream().write(signingCert);
        }
    }

}
