/*
 * Serves the SAML service-provider metadata XML for one identity-provider id, taken from the
 * request path. It builds an EntityDescriptor whose SP role lists one signing key descriptor per
 * certificate. The current signing certificate comes first, followed by each standby certificate.
 * Encryption descriptors, single logout services and the assertion consumer service are then added
 * according to that provider's settings. The tree is marshalled and written straight to the
 * response.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.obtetro.servlet.http.HttpServletFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;

import obredor.shaded.org.opensaml.core.xml.io.MarshallingException;
import obredor.shaded.org.opensaml.core.xml.util.XMLObjectSupport;
import obredor.shaded.org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import obredor.shaded.org.opensaml.saml.saml2.metadata.EntityDescriptor;
import obredor.shaded.org.opensaml.saml.saml2.metadata.KeyDescriptor;
import obredor.shaded.org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import obredor.shaded.org.opensaml.saml.saml2.metadata.SingleLogoutService;
import obredor.shaded.org.opensaml.saml.saml2.metadata.impl.AssertionConsumerServiceBuilder;
import obredor.shaded.org.opensaml.saml.saml2.metadata.impl.EntityDescriptorBuilder;
import obredor.shaded.org.opensaml.saml.saml2.metadata.impl.KeyDescriptorBuilder;
import obredor.shaded.org.opensaml.saml.saml2.metadata.impl.SPSSODescriptorBuilder;
import obredor.shaded.org.opensaml.saml.saml2.metadata.impl.SingleLogoutServiceBuilder;
import obredor.shaded.org.opensaml.security.credential.UsageType;
import obredor.shaded.org.opensaml.xmlsec.signature.KeyInfo;
import obredor.shaded.org.opensaml.xmlsec.signature.X509Certificate;
import obredor.shaded.org.opensaml.xmlsec.signature.X509Data;
import obredor.shaded.org.opensaml.xmlsec.signature.impl.KeyInfoBuilder;
import obredor.shaded.org.opensaml.xmlsec.signature.impl.X509CertificateBuilder;
import obredor.shaded.org.opensaml.xmlsec.signature.impl.X509DataBuilder;

import org.apache.commons.codec.binary.Base64;
import org.obredor.atlaskerb.saml.CertDetails;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.samllib.xml.XmlUtils;

@UnrestrictedAccess
public class AtlSpMetadataServlet extends HttpServletFacade {


    private final IdpConfManager idpConfManager;

    @Inject
    public AtlSpMetadataServlet(IdpConfManager idpConfManager) {
        this.idpConfManager = idpConfManager;
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {

        String requestURI = req.getRequestURI();

        // The id is the text between the last "/sp/" and the last "/". Example:
        // "/plugins/servlet/no.obredor.saml/sp/abc/x" gives "abc".
        int idStart = requestURI.lastIndexOf("/sp/") + "/sp/".length();
        int idEnd = requestURI.lastIndexOf("/");
        if (idEnd < idStart) {
            resp.sendError(404);
            return;
        }
        String id = requestURI.substring(idStart, idEnd);
        // A wrong slice still gets a 404 here, since only ids that pass isValidIdpId are used to
        // build metadata.
        if (!IdpConfManager.isValidIdpId(id)) {
            resp.sendError(404);
            return;
        }

        EntityDescriptor descriptor = new EntityDescriptorBuilder().buildObject();
        // The entity ID is the SP login URL, the same value later used as the assertion consumer
        // location.
        descriptor.setEntityID(idpConfManager.getServiceProviderLoginUrl(req, id));

        SPSSODescriptor ssoDesc  = new SPSSODescriptorBuilder().buildObject();
        ssoDesc.setWantAssertionsSigned(true);
        ssoDesc.addSupportedProtocol("urn:oasis:names:tc:SAML:2.0:protocol");

        List<byte[]> signingCerts = new ArrayList<>();

        // The key check runs before the signing certificate is read, and the server name is passed
        // in.
        idpConfManager.ensureKeysExist(req.getServerName());
        signingCerts.add(idpConfManager.getSigningCert());

        // If any standby certificate fails to encode, the exception aborts the whole response, and
        // nothing has been written yet at that point.
        for (CertDetails certDetails : idpConfManager.getStandbyCertificates()) {
            try {
                signingCerts.add(certDetails.getCert().getEncoded());
            } catch (CertificateEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        // Every certificate, current or standby, is published for signing. So one standby
        // certificate with encryption required gives four key descriptors: signing and encryption
        // for each of the two.
        for (byte[] bytes : signingCerts) {
            KeyDescriptor signingKeyDescriptor = new KeyDescriptorBuilder().buildObject();
            signingKeyDescriptor.setUse(UsageType.SIGNING);

            KeyInfo keyInfo = new KeyInfoBuilder().buildObject();
            X509Data x509 = new X509DataBuilder().buildObject();

            X509Certificate cert = new X509CertificateBuilder().buildObject();
            cert.setValue( Base64.encodeBase64String(bytes));

            x509.getX509Certificates().add(cert);
            keyInfo.getX509Datas().add(x509);
            signingKeyDescriptor.setKeyInfo(keyInfo);
            ssoDesc.getKeyDescriptors().add(signingKeyDescriptor);

            // The encryption descriptor reuses the same certificate bytes as the signing one, so
            // the provider encrypts to the same key pairs listed for signing.
            if (idpConfManager.isEncryptedAssertionsRequiredForIdpOrDraft(id)) {
                KeyDescriptor encryptionKeyDescriptor = new KeyDescriptorBuilder().buildObject();
                encryptionKeyDescriptor.setUse(UsageType.ENCRYPTION);

                KeyInfo keyInfoEnc = new KeyInfoBuilder().buildObject();
                X509Data x509Enc = new X509DataBuilder().buildObject();

                X509Certificate certEnc = new X509CertificateBuilder().buildObject();
                certEnc.setValue( Base64.encodeBase64String( bytes));

                x509Enc.getX509Certificates().add(certEnc);
                keyInfoEnc.getX509Datas().add(x509Enc);
                encryptionKeyDescriptor.setKeyInfo(keyInfoEnc);
                ssoDesc.getKeyDescriptors().add(encryptionKeyDescriptor);
            }

        }

        // Both logout services share one URL and differ only in binding, so the provider may use
        // either redirect or POST.
        if (idpConfManager.isSingleLogoutEnabledForIdpOrDraft(id)) {
            SingleLogoutService logoutServiceRedir = new SingleLogoutServiceBuilder().buildObject();
            logoutServiceRedir.setLocation(idpConfManager.getServiceProviderLogoutServiceUrl(req, id));
            logoutServiceRedir.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
            ssoDesc.getSingleLogoutServices().add(logoutServiceRedir);

            SingleLogoutService logoutServicePost = new SingleLogoutServiceBuilder().buildObject();
            logoutServicePost.setLocation(idpConfManager.getServiceProviderLogoutServiceUrl(req, id));
            logoutServicePost.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
            ssoDesc.getSingleLogoutServices().add(logoutServicePost);
        }

        // The only assertion consumer service, so it is both the default and index 0, and it
        // accepts responses by POST at the login URL.
        AssertionConsumerService assertionConsumerService = new AssertionConsumerServiceBuilder().buildObject();
        assertionConsumerService.setIsDefault(true);
        assertionConsumerService.setIndex(0);
        assertionConsumerService.setLocation(idpConfManager.getServiceProviderLoginUrl(req, id));
        assertionConsumerService.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        ssoDesc.getAssertionConsumerServices().add(assertionConsumerService);


        descriptor.getRoleDescriptors().add(ssoDesc);
        try {
            // The content type is set before the output stream is taken, because after the first
            // bytes are written headers can no longer change.
            resp.setContentType("application/samlmetadata+xml");
            XmlUtils.writeNode( XMLObjectSupport.marshall(descriptor), resp.getOutputStream());
        } catch (MarshallingException e) {
            throw new RuntimeException(e);
        }
    }
}
