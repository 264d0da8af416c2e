/*
 * Serves the admin page that lists an identity provider's signing certificates, and handles adding
 * and deleting them. GET and POST both end in renderPage, which finds the provider from the
 * request path through getId and answers 404 for an unknown id. For SAML providers it turns each
 * stored certificate into a JSON summary for the Velocity template. POST reads a multipart body,
 * picks a branch from the action parameter and renders the page in the same response, so an error
 * flag set while adding reaches the template.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.obredor.atlaskerb.MultipartHttpRequest;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class IdpCertificatesServlet extends RequireAdminServlet {
    
    private final IdpConfManager idpConfManager;
    
    @Inject
    public IdpCertificatesServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        idpConfManager = bucket.getIdpConfManager();
    }
    
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        renderPage(req, resp, newModel(req));
    }
    
    private void renderPage(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
    
        String id = getId(req);
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
        // An id with no stored provider ends the request with 404 before any model entries are
        // added or the template runs.
        if (configuration == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        model.put("topMenu", "SAML");
        model.put("menuItem", "certificates");
        model.put("idp", configuration);
    
        // validationCerts is put into the model only when this callback runs, and one CertTool
        // serves every certificate of the provider.
        configuration.ifSaml(samlConf -> {
            CertTool certTool = new CertTool();
            List<JSONObject> validationCerts =
                    io.vavr.collection.List.ofAll(samlConf.getSigningCerts())
                            .map(bytes -> {
                                // Each stored entry is raw certificate bytes: parse builds the
                                // X509Certificate, and the fingerprint is taken from the same raw
                                // bytes.
                                X509Certificate cert = certTool.parse(bytes);
                                JSONObject certJson = new JSONObject();
                                certJson.put("subjectDn", cert.getSubjectDN().getName());
                                certJson.put("notBefore", cert.getNotBefore().toString());
                                certJson.put("notAfter", cert.getNotAfter().toString());
                                certJson.put("sigAlgName", cert.getSigAlgName());
                                certJson.put("keySize", String.valueOf(certTool.getKeySize(cert)));
                                certJson.put("fingerPrint", certTool.fingerPrint(bytes));
                                return certJson;
                            })
                            .asJava();
            model.put("validationCerts", validationCerts);
        });
        
        getTemplateRenderer().render("templates/saml/saml-idp-certificates.vm", model, resp.getWriter());
    }
    
    /**
     * Returns the second-to-last path segment: for path info "/idp/abc/certificates" the first
     * substring gives "/idp/abc" and the second returns "abc". The path info must contain a slash,
     * or substring gets -1 and throws.
     */
    private String getId(HttpServletRequest req) {
        String p = req.getPathInfo();
        p = p.substring(0, p.lastIndexOf("/"));
        return p.substring(p.lastIndexOf("/") + 1);

    }
    

    @Override
    protected boolean expectsMultipart() {
        return true;
    }
    
    @SuppressWarnings("Duplicates")
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
        
        // Wraps the request so file parts and form fields can be read; 5e6 is cast to long, which
        // passes the value 5,000,000.
        MultipartHttpRequest req = getMultipartRequest(request, (long) (5e6));
        
        String id = getId(req);
        
        String action = req.getParameter("action");
        if ("addIdpCertificate".equals(action)) {

            // The page is rendered here instead of redirecting, so the certError flag that
            // addIdpCert may set stays in this model.
            Map<String, Object> model = newModel(req);
            addIdpCert(req, id, model);
            renderPage(req, resp, model);
        }
        else if ("deleteIdpCertificate".equals(action)) {
            String deleteFingerprint = req.getParameter("deleteFingerprint");
            idpConfManager.deleteIdpCert(id, deleteFingerprint);
            
            Map<String, Object> model = newModel(req);
            // A fresh model is built after the delete, so the list is rebuilt from the stored
            // certificates.
            renderPage(req, resp, model);
        }
        else {
            // A missing or unknown action redirects to the relative URL "certificates", resolved
            // against the current path.
            resp.sendRedirect("certificates");
        }
    }
    
    /**
     * Both branches call parseCert before addIdpCert, so bytes that fail to parse throw before
     * anything is stored and only set certError. A missing file, blank pasted text or an unknown
     * certChoice does nothing and sets no error.
     */
    private void addIdpCert(MultipartHttpRequest req, String id, Map<String, Object> model) {
        String certChoice = req.getParameter("certChoice");
        if ("upload".equals(certChoice)) {
            byte[] signingCertFile = req.getFile("signingCertFile");
            if (signingCertFile != null) {
                try {
                    idpConfManager.parseCert(signingCertFile);
                    idpConfManager.addIdpCert(id, signingCertFile);
                } catch (Exception e) {
                    log.debug("Could not parse uploaded certificate", e);
                    model.put("certError", Boolean.TRUE);
                }
            }
        }
        else if ("paste".equals(certChoice)) {
            String pastedSigningCert = req.getParameter("pastedSigningCert");
            if (pastedSigningCert != null && !pastedSigningCert.trim().isEmpty()) {
                try {
                    // Pasted text goes through unwrapCert and is then Base64-decoded, which yields
                    // raw bytes in the same form as an uploaded file.
                    byte[] signingCert = Base64.decodeBase64(CertTool.unwrapCert(pastedSigningCert));
                    idpConfManager.parseCert(signingCert);
                    idpConfManager.addIdpCert(id, signingCert);
                } catch (Exception e) {
                    log.debug("Could not parse pasted certificate", e);
                    model.put("certError", Boolean.TRUE);
                }
            }
        }
        
    }
    
    private static final Logger log = LoggerFactory.getLogger(IdpCertificatesServlet.class);
}
