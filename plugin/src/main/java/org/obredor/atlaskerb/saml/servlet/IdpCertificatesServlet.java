/*
 * Admin page for viewing, adding and deleting a SAML identity provider's signing certificates. GET
 * and POST both end in renderPage. renderPage looks up the provider by id, fills the template
 * model with menu markers and the configuration, adds one JSON summary per signing certificate,
 * and renders the certificates template. POST is read as a multipart request and dispatches on the
 * "action" parameter: add a certificate from an uploaded file or pasted text, or delete one by
 * fingerprint. Any other action redirects back to the certificates page. IOExceptions are rethrown
 * unchecked.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.MultipartHttpRequest;

import jakarta.inject.Inject;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.CertTool;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdpCertificatesServlet extends RequireAdminServlet {
    private static final Logger log = LoggerFactory.getLogger(IdpCertificatesServlet.class);
    private final IdpConfManager idpConfManager;

    @Inject
    public IdpCertificatesServlet(RequireAdminServletDependencyBucket dependencies) {
        super(dependencies);
        this.idpConfManager = dependencies.getIdpConfManager();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        try {
            // Each GET gets a fresh model from newModel; renderPage only adds entries to it.
            renderPage(req, resp, newModel(req));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void renderPage(HttpServletRequestFacade req, HttpServletResponseFacade resp,
            Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");

        String id = IdpConfManager.IdpServletUtil.getId(req);
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);

        // An unknown id gives 404 before the model is filled or anything is rendered. On POST this
        // check runs only after the add or delete has already been tried.
        if (configuration == null) {
            resp.sendError(404);
            return;
        }
        model.put("topMenu", "SAML");
        model.put("menuItem", "certificates");
        model.put("idp", configuration);

        // validationCerts is put in the model only inside this callback, so when the callback does
        // not run the template gets no certificate list.
        configuration.ifSaml(samlConf -> {
            List<byte[]> signingCerts = samlConf.getSigningCerts();
            // The certificates are mapped with a vavr List and turned back into a java.util.List
            // with asJava for the template. Each entry is built from the stored raw bytes.
            List<JSONObject> validationCerts = io.vavr.collection.List.ofAll(signingCerts).map(bytes -> {

                X509Certificate cert = CertTool.parse(bytes);
                JSONObject certJson = new JSONObject();
                certJson.put("subjectDn", cert.getSubjectDN().getName());
                certJson.put("notBefore", cert.getNotBefore().toString());
                certJson.put("notAfter", cert.getNotAfter().toString());
                certJson.put("sigAlgName", cert.getSigAlgName());
                // The key size is stored as a string, like the other fields, so every value in the
                // JSON summary is text.
                certJson.put("keySize", String.valueOf(CertTool.getKeySize(cert)));
                certJson.put("fingerPrint", CertTool.fingerPrint(bytes));

                return certJson;
            }).asJava();
            model.put("validationCerts", validationCerts);
        });


        getTemplateRenderer().render("templates/saml/saml-idp-certificates.vm", model, resp.getWriter());
    }

    @Override
    protected boolean expectsMultipart() {
        return true;
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade request, HttpServletResponseFacade resp) {
        try {
            // The limit 5000000L is passed to getMultipartRequest. The id and action are read from
            // the multipart request, not from the plain one.
            MultipartHttpRequest req = this.getMultipartRequest(request, 5000000L);
            String id = IdpConfManager.IdpServletUtil.getId(req);
            String action = req.getParameter("action");

            if ("addIdpCertificate".equals(action)) {
                // The model is created before addIdpCert so that a certError flag set there
                // reaches the rendered page.
                Map<String, Object> model = newModel(req);
                addIdpCert(req, id, model);
                renderPage(req, resp, model);
                return;
            } else if ("deleteIdpCertificate".equals(action)) {
                String deleteFingerprint = req.getParameter("deleteFingerprint");
                // The delete runs before renderPage looks up the provider. The page is then
                // rendered directly, not through a redirect, so it shows the list after the
                // removal.
                idpConfManager.deleteIdpCert(id, deleteFingerprint);
                Map<String, Object> model = newModel(req);
                renderPage(req, resp, model);
                return;
            }
            // Any other or missing action gets a relative redirect to "certificates", resolved
            // against the current URL.
            resp.sendRedirect("certificates");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void addIdpCert(MultipartHttpRequest req, String id, Map<String, Object> model) {
        String certChoice = req.getParameter("certChoice");
        // A certChoice other than "upload" or "paste", a missing file or a blank paste changes
        // nothing, and the page is rendered without an error flag.
        if ("upload".equals(certChoice)) {
            byte[] signingCertFile = req.getFile("signingCertFile");
            if (signingCertFile != null) {
                try {
                    // parseCert runs before addIdpCert, so bytes that fail to parse throw before
                    // anything is stored. Any exception sets certError and is logged only at debug
                    // level.
                    idpConfManager.parseCert(signingCertFile);
                    idpConfManager.addIdpCert(id, signingCertFile);
                    logCertUploaded(id, signingCertFile);
                } catch (Exception e) {
                    log.debug("Could not parse uploaded certificate", e);
                    model.put("certError", Boolean.TRUE);
                }
            }
        } else if ("paste".equals(certChoice)) {
            String pastedSigningCert = req.getParameter("pastedSigningCert");
            if (pastedSigningCert != null && !pastedSigningCert.trim().isEmpty()) {
                try {
                    // The pasted text goes through CertTool.unwrapCert and is then Base64-decoded.
                    // The commons-codec decoder skips characters outside the Base64 alphabet
                    // instead of throwing, so malformed text is caught by parseCert below.
                    byte[] signingCert = Base64.decodeBase64(CertTool.unwrapCert(pastedSigningCert));
                    idpConfManager.parseCert(signingCert);
                    idpConfManager.addIdpCert(id, signingCert);
                    logCertUploaded(id, signingCert);
                } catch (Exception e) {
                    log.debug("Could not parse pasted certificate", e);
                    model.put("certError", Boolean.TRUE);
                }
            }
        }
    }

    /**
     * The info log carries only the fingerprint; the full Base64 certificate is written only at
     * trace level.
     */
    private void logCertUploaded(String id, byte[] certBytes) {
        log.info(String.format("SAML signing certificate manually uploaded for IdP %s (fingerprint=%s)",
                id, CertTool.fingerPrint(certBytes)));
        log.trace(String.format("SAML signing certificate uploaded for IdP %s: %s",
                id, Base64.encodeBase64String(certBytes)));
    }
}
