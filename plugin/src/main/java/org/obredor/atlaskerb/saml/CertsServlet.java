/*
 * Admin page for SAML signing keys. GET makes sure keys exist, then builds a template model
 * describing the active certificate, standby certificates, password and warning settings, and the
 * available algorithms. POST reads a multipart form and may first store an uploaded JKS key store
 * under its certificate's SHA-256 fingerprint. It then runs each requested action (add standby,
 * promote, delete, password change) in a fixed order. Finally it saves the expiry-warning checkbox
 * and the algorithm, then redirects back to the page.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.MultipartHttpRequest;

import io.vavr.CheckedFunction1;
import io.vavr.collection.List;
import io.vavr.control.Option;
import io.vavr.control.Try;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.saml.servlet.IdpsConfigServlet;
import org.obredor.samllib.tools.SamlKeyGenerator;

public class CertsServlet extends RequireAdminServlet {
    private final TemplateRenderer templateRenderer;
    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;

    @Inject
    public CertsServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.templateRenderer = bucket.getTemplateRenderer();
        this.idpConfManager = bucket.getIdpConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
    }

    protected void doGetKsso(HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException {
        // Runs with the request's server name before the active certificate is read below.
        idpConfManager.ensureKeysExist(request.getServerName());

        response.setContentType("text/html");
        Map<String, Object> model = newModel(request);
        model.put("menuItem", "samlCerts");
        model.put("topMenu", "SAML");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("dateUtils", new IdpsConfigServlet.DateUtils());
        X509Certificate activeCert = idpConfManager.parseCert(idpConfManager.getSigningCert());
        // The file name is the returned id plus ".jks", the same pattern the upload branch in
        // doPostKsso uses when it writes sha256 + ".jks".
        String activeCertFilename = idpConfManager.getActiveSigningKeyShaId() + ".jks";
        model.put("activeCert", new CertGuiWrapper(new CertDetails(activeCert, activeCertFilename), idpConfManager.getSigningKeysDirectory()));
        // A 0-day check tests validity now, and isExpiringSoon adds the 30-day window, so the
        // template can tell expired, expiring and current certificates apart.
        model.put("isValidCertificate",CertTool.isValidCertificate(activeCert,0));
        model.put("isExpiringSoonCertificate", CertTool.isExpiringSoon(activeCert));
        model.put("standbyCerts", CertGuiWrapper.getList(idpConfManager.getStandbyCertificates(), idpConfManager.getSigningKeysDirectory()));
        model.put("downloadCertURL", idpConfManager.getSAMLRequestCertUrl(request));
        // Records only whether a password is set; the password itself never enters the model.
        model.put("keyPasswordSet",idpConfManager.getSamlPrivateKeyPassword()!=null);
        model.put("warnSamlKeyExpires", idpConfManager.isWarnSamlKeyExpires());
        checkSigningKeyPassword(model, idpConfManager);

        model.put("certsPage",true);

        model.put("algorithms",idpConfManager.getAlgorithms());

        model.put("selectedAlgorithm", idpConfManager.getSamlCertificateAlgorithm());

        templateRenderer.render("templates/saml/certs.vm", model, response.getWriter() );
	}

    @Override
    protected boolean expectsMultipart() {
        return true;
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException {
        MultipartHttpRequest req;

        try {
            // Uses a 3000000 size limit. If reading the form fails, the user is redirected back
            // and nothing changes.
            req = getMultipartRequest(request, 3000000);
        } catch (IOException e) {
            response.sendRedirect("certs");
            return;
        }
        // Uploaded bytes go to a temp file with a random name so the key store can be loaded from
        // a file. The file is deleted afterwards whatever the outcome.
        File tempFile = new File(idpConfManager.getSigningKeysDirectory(), UUID.randomUUID() + ".jks.tmp");

        // An uploaded key store is only stored when it holds both the key and the certificate entry
        Try<KeyStore> stored = Try.of(() -> req.getFile("cert_file"))
                .flatMap(keyStoreBytes -> Option.of(keyStoreBytes).filter(bytes -> bytes.length > 0).toTry())
                .andThenTry(keyStoreBytes -> FileUtils.writeByteArrayToFile(tempFile, keyStoreBytes))
                .mapTry((CheckedFunction1<byte[], KeyStore>) keyStoreBytes -> {
                    try (FileInputStream temp = new FileInputStream(tempFile)) {
                        KeyStore ks = KeyStore.getInstance("JKS");
                        // Loads as JKS with the fixed password, so a store of another type or with
                        // another password fails the Try.
                        ks.load(temp, "changeit".toCharArray());
                        return ks;
                    }
                })
                .filter(ks -> List.of("myKey", "myCert")
                        .forAll(alias -> Try.of(() -> ks.containsAlias(alias))
                                .getOrElse(false)),
                        () -> new IllegalArgumentException("Key store must contain the myKey and myCert entries"))
                .andThenTry(ks -> {
                    // The stored file is named by the SHA-256 fingerprint of the myCert entry, so
                    // uploading the same certificate twice writes the same file.
                    String sha256 = CertTool.sha256FingerPrint(ks.getCertificate("myCert").getEncoded());
                    SamlKeyGenerator.writeKeyStore(new File(idpConfManager.getSigningKeysDirectory(), sha256 + ".jks"), ks);
                });
        // Errors while deleting the temp file are ignored.
        Try.run(() -> FileUtils.forceDelete(tempFile));
        // NoSuchElementException comes from Option.toTry when the file field is missing or empty,
        // meaning nothing was uploaded, and that case continues to the form actions. Any other
        // failure, such as an unreadable store, a missing alias or a write error, stops the
        // request with an IOException.
        if (stored.isFailure() && !(stored.getCause() instanceof NoSuchElementException)) {
            throw new IOException("Uploaded key store could not be stored", stored.getCause());
        }

        // Each flag is checked on its own, so one post can run several actions, in this order.
        if(req.getParameter("addStandby") != null){
            this.idpConfManager.addStandbyKey(request.getServerName(), req.getParameter("algorithm"));
        }
        if(req.getParameter("promoteCert") !=null){

            // The hash selects a standby certificate, and its file name without ".jks" becomes the
            // key id, so "abc123.jks" becomes "abc123".
            String hash =  req.getParameter("hash");
            String filename = idpConfManager.getStandbyCertificate(hash).getFilename();
            idpConfManager.promoteActiveCertificate(filename.substring(0, filename.lastIndexOf(".jks")));
        }
        if(req.getParameter("deleteCert") !=null) {
            String hash = req.getParameter("hash");
            idpConfManager.deleteCertificate(idpConfManager.getStandbyCertificate(hash).getFilename());
        }
        if(req.getParameter("update_password") !=null) {
            // The current password is read before anything changes so the signing key can be moved
            // from the old password to the new one. Any choice other than use_random_password
            // gives null. The stored setting changes only after updateSigningKeyPassword returns,
            // so an exception there leaves it as it was.
            String currentPassword = idpConfManager.getSamlPrivateKeyPassword();
            String newPassword = "use_random_password".equals(req.getParameter("encryption")) ? idpConfManager.generateSamlPrivateKeyPassword() : null;
            idpConfManager.updateSigningKeyPassword(currentPassword, newPassword);
            idpConfManager.setSamlPrivateKeyPassword(newPassword);
        }

        // A missing checkbox parameter means unchecked, so every post, including upload-only ones,
        // saves false unless the box was sent.
        idpConfManager.setWarnSamlKeyExpires(req.getParameter("warnSamlKeyExpires")!=null);
        // The same algorithm parameter is also passed to addStandbyKey above; here it becomes the
        // saved setting only when present.
        if(req.getParameter("algorithm")!=null) {
            String algorithm = req.getParameter("algorithm");
            idpConfManager.setSamlCertificateAlgorithm(algorithm);
        }

         response.sendRedirect("certs");
    }

    /**
     * Adds invalidSigningKeyPassword only when a signing credential exists. It is true when an
     * active key is defined but the credential has no private key. With no credential the key is
     * left out of the model.
     */
    public static void checkSigningKeyPassword(Map<String, Object> model, IdpConfManager idpConfManager) {
        if(idpConfManager.getSpSigningCredential() != null){
            model.put("invalidSigningKeyPassword", idpConfManager.isActiveSigningKeyDefined() && idpConfManager.getSpSigningCredential().getPrivateKey() == null);
        }
    }

}
