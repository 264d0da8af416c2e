/*
 * Lets a client download one standby certificate, chosen by its SHA-256 fingerprint, from the
 * certificates IdpConfManager returns. Each certificate is encoded and fingerprinted with
 * CertTool, and the first one whose fingerprint equals the "hash" parameter is written out as a
 * .cer attachment. If none matches, or no hash is given, the response is 404.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;

@Scanned
public class DownloadStandbyCertificateServlet extends RequireAdminServlet {

    private final IdpConfManager idpConfManager;

    @Inject
    public DownloadStandbyCertificateServlet(RequireAdminServletDependencyBucket bucket) {
        super( bucket );
        idpConfManager = bucket.getIdpConfManager();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A null hash can never match, so a request without the parameter falls through to 404.
        String hash = req.getParameter("hash");
        for(X509Certificate certificate : idpConfManager.getStandbyCertificates()) {
            byte[] encoded = new byte[0];
            try {
                encoded = certificate.getEncoded();
            } catch ( CertificateEncodingException e ) {
                // An encoding failure ends the whole request with an unchecked exception instead
                // of skipping that certificate.
                throw new RuntimeException( e );
            }
            if(hash != null && hash.equals(new CertTool().sha256FingerPrint(encoded))) {
                // The file name holds the first ten characters of the matched hash, so different
                // standby certificates get different names.
                resp.setHeader("Content-Disposition", "attachment; filename=" + req.getServerName() + "-standby-" + hash.substring(0, 10) + ".cer" );
                resp.setContentType("application/pkix-cert");
                resp.setContentLength( encoded.length );
                resp.getOutputStream().write(encoded);
                // Stops at the first match, so no later certificate is examined and the 404 is not
                // sent.
                return;
            }
        }
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

}
