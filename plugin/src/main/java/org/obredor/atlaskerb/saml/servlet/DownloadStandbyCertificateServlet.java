/*
 * Lets a client download one standby certificate, picked by the SHA-256 fingerprint in the "hash"
 * request parameter. It walks the standby certificates from the IdP configuration manager, encodes
 * each one and compares its fingerprint with the parameter. The first match is sent as an
 * attachment, and no match ends in 404.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.saml.CertDetails;
import org.obredor.atlaskerb.saml.CertTool;
import org.obredor.atlaskerb.saml.IdpConfManager;

public class DownloadStandbyCertificateServlet extends RequireAdminServlet {

    private final IdpConfManager idpConfManager;

    @Inject
    public DownloadStandbyCertificateServlet(RequireAdminServletDependencyBucket dependencies)  {
        super(dependencies);
        this.idpConfManager = dependencies.getIdpConfManager();
    }
    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // A missing hash still walks every certificate but matches none, so the request ends in
        // 404.
        String hash = req.getParameter("hash");
        for (CertDetails certDetails : idpConfManager.getStandbyCertificates()) {
            byte[] encoded;
            try {
                encoded = certDetails.getCert().getEncoded();
            } catch (CertificateEncodingException e) {
                // A certificate that cannot be encoded fails the whole request with an unchecked
                // exception rather than being skipped.
                throw new RuntimeException(e);
            }
            if (hash != null && hash.equals(CertTool.sha256FingerPrint(encoded))) {
                // The filename joins the server name with the first ten characters of the hash;
                // the hash equals a computed fingerprint here, so substring(0,10) needs that
                // fingerprint to be at least ten characters.
                resp.setHeader("Content-Disposition", "attachment; filename=" + req.getServerName()+"-standby-"+hash.substring(0,10)+".cer");
                resp.setContentType("application/pkix-cert");
                resp.setContentLength(encoded.length);
                resp.getOutputStream().write(encoded);
                // Returning here keeps the 404 below from running after the certificate has been
                // written.
                return;
            }
        }
        resp.sendError(404);
    }


}
