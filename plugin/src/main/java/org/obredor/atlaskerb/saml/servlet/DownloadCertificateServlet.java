package org.obredor.atlaskerb.saml.servlet;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.saml.CertTool;
import org.obredor.atlaskerb.saml.IdpConfManager;

/**
 * Returns the SP's current signing certificate as a file download. Unlike the metadata servlet, it
 * goes through RequireAdminServlet. The default output is the raw certificate bytes, and a "pem"
 * parameter switches to Base64 text formatted by CertTool.
 */
public class DownloadCertificateServlet extends RequireAdminServlet {

    private final IdpConfManager idpConfManager;


    @Inject
    public DownloadCertificateServlet(RequireAdminServletDependencyBucket requireAdminServletDependencyBucket) {

        super(requireAdminServletDependencyBucket);
        this.idpConfManager = requireAdminServletDependencyBucket.getIdpConfManager();
    }


    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The file name is built from the request's server name; for example, host "sso.example"
        // gives "sso.example-saml-request-cert.cer".
        resp.setHeader("Content-Disposition", "attachment; filename=" + req.getServerName() + "-saml-request-cert.cer");
        resp.setContentType("application/pkix-cert");

        byte[] signingCert = idpConfManager.getSigningCert();
        // Any "pem" parameter, even an empty one, selects PEM output, and both forms keep the same
        // content type and file name.
        if (req.getParameter("pem") != null) {
            byte[] pem = CertTool.formatCertificate(Base64.encodeBase64String(signingCert)).getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 PEM text, not of the raw certificate, so
            // it matches exactly what is written.
            resp.setContentLength(pem.length);
            resp.getOutputStream().write(pem);
        } else {
            resp.setContentLength(signingCert.length);
            resp.getOutputStream().write(signingCert);
        }
    }
}
