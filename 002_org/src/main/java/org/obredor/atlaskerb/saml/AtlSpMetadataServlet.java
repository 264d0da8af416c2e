/*
 * Serves SAML 2.0 service-provider metadata for one identity-provider id taken from the request
 * path, for active and draft configurations alike. doGet builds an EntityDescriptor holding a
 * single SPSSODescriptor. That descriptor gets signing key descriptors for the current and standby
 * certificates, matching encryption key descriptors when encrypted assertions are required,
 * optional single-logout endpoints, and one default assertion consumer service. The finished
 * object tree is marshalled to DOM and streamed to the response. Every setting is read from
 * IdpConfManager, and the servlet keeps no state besides that reference.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.apache.commons.codec.binary.Base64;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.impl.AssertionConsumerServiceBuilder;
import org.opensaml.saml.saml2.metadata.impl.EntityDescriptorBuilder;
import org.opensaml.saml.saml2.metadata.impl.KeyDescriptorBuilder;
import org.opensaml.saml.saml2.metadata.impl.SPSSODescriptorBuilder;
import org.opensaml.saml.saml2.metadata.impl.SingleLogoutServiceBuilder;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.X509Data;
import org.opensaml.xmlsec.signature.impl.KeyInfoBuilder;
import org.opensaml.xmlsec.signature.impl.X509CertificateBuilder;
import org.opensaml.xmlsec.signature.impl.X509DataBuilder;

@Scanned
public class AtlSpMetadataServlet extends HttpServlet {


    private final IdpConfManager idpConfManager;

    @Inject
    public AtlSpMetadataServlet(IdpConfManager idpConfManager) {
        this.idpConfManager = idpConfManager;
    }

    @Override
    @SuppressWarnings("squid:S3776")
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        String requestURI = req.getRequestURI();
        // The id is the text between the last "/sp/" and the last "/". For example,
        // ".../no.obredor.saml/sp/abc/metadata" starts after "/sp/" and stops before "/metadata",
        // yielding "abc".
        String id = requestURI.substring(requestURI.lastIndexOf("/sp/") + "/sp/".length(), requestURI.lastIndexOf("/"));

        // Unknown ids get a 404 before any metadata objects are built.
        if(!idpConfManager.isProviderOrDraft(id)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        EntityDescriptor descriptor = new EntityDescriptorBuilder().buildObject();
        // The entity ID and the assertion consumer service location both use the same login URL
        // for this id.
        descriptor.setEntityID(idpConfManager.getServiceProviderLoginURL(req, id));

        SPSSODescriptor ssoDesc = new SPSSODescriptorBuilder().buildObject();

        // This advertises that the service provider requires the identity provider to sign its
        // assertions.
        ssoDesc.setWantAssertionsSigned(true);
        ssoDesc.addSupportedProtocol("urn:oasis:names:tc:SAML:2.0:protocol");

        List<byte[]> signingCerts = new ArrayList<>();
        // The current signing certificate goes first, so its key descriptors appear before those
        // of any standby certificate.
        signingCerts.add(idpConfManager.getSigningCert());

        for(X509Certificate cert : idpConfManager.getStandbyCertificates()) {
            try {
                signingCerts.add(cert.getEncoded());
            } catch (CertificateEncodingException e) {
                // A certificate that cannot be encoded aborts the whole response with an unchecked
                // exception; no partial metadata is written.
                throw new RuntimeException(e);
            }
        }

        // Each certificate adds one signing descriptor, followed by one encryption descriptor when
        // required. For example, one current and two standby certificates with encryption required
        // give six KeyDescriptors, alternating signing and encryption per certificate.
        for(byte[] bytes : signingCerts) {
            KeyDescriptor signingKeyDescriptor = new KeyDescriptorBuilder().buildObject();
            signingKeyDescriptor.setUse(UsageType.SIGNING);

            KeyInfo keyInfo = new KeyInfoBuilder().buildObject();
            X509Data x509 = new X509DataBuilder().buildObject();
            org.opensaml.xmlsec.signature.X509Certificate cert = new X509CertificateBuilder().buildObject();
            cert.setValue(Base64.encodeBase64String(bytes));
            x509.getX509Certificates().add(cert);
            keyInfo.getX509Datas().add(x509);

            signingKeyDescriptor.setKeyInfo(keyInfo);
            ssoDesc.getKeyDescriptors().add(signingKeyDescriptor);

            // The encryption descriptor reuses the very same certificate bytes, so the identity
            // provider is told to encrypt for the key that also signs.
            if (idpConfManager.isEncryptedAssertionsRequiredForIdpOrDraft(id)) {
                KeyDescriptor encryptionKeyDescriptor = new KeyDescriptorBuilder().buildObject();
                encryptionKeyDescriptor.setUse(UsageType.ENCRYPTION);

                KeyInfo keyInfoEnc = new KeyInfoBuilder().buildObject();
                X509Data x509Enc = new X509DataBuilder().buildObject();
                org.opensaml.xmlsec.signature.X509Certificate certEnc = new X509CertificateBuilder().buildObject();
                certEnc.setValue(Base64.encodeBase64String(bytes));
                x509Enc.getX509Certificates().add(certEnc);
                keyInfoEnc.getX509Datas().add(x509Enc);
                encryptionKeyDescriptor.setKeyInfo(keyInfoEnc);

                ssoDesc.getKeyDescriptors().add(encryptionKeyDescriptor);
            }
        }

        // Both logout endpoints share one URL and differ only in binding, so the identity provider
        // may use either Redirect or POST.
        if(idpConfManager.isSingleLogoutEnabledForIdpOrDraft(id)) {

            SingleLogoutService logoutServiceRedir = new SingleLogoutServiceBuilder().buildObject();
            logoutServiceRedir.setLocation(idpConfManager.getServiceProviderLogoutServiceURL(req, id));
            logoutServiceRedir.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
            ssoDesc.getSingleLogoutServices().add(logoutServiceRedir);

            SingleLogoutService logoutServicePost = new SingleLogoutServiceBuilder().buildObject();
            logoutServicePost.setLocation(idpConfManager.getServiceProviderLogoutServiceURL(req, id));
            logoutServicePost.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
            ssoDesc.getSingleLogoutServices().add(logoutServicePost);

        }

        // A single endpoint at index 0 is marked default, and it accepts only the HTTP-POST
        // binding.
        AssertionConsumerService assetionConsumerService = new AssertionConsumerServiceBuilder().buildObject();
        assetionConsumerService.setIsDefault(true);
        assetionConsumerService.setIndex(0);

        assetionConsumerService.setLocation(idpConfManager.getServiceProviderLoginURL(req, id));
        assetionConsumerService.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");

        ssoDesc.getAssertionConsumerServices().add(assetionConsumerService);

        descriptor.getRoleDescriptors().add(ssoDesc);

        try {
            // The content type is set before the body is written, because headers cannot change
            // once output has been committed.
            resp.setContentType("application/samlmetadata+xml");
            SerializeSupport.writeNode(XMLObjectSupport.marshall(descriptor), resp.getOutputStream());
        } catch (MarshallingException e) {
            // Marshalling failures are wrapped so the container handles them as a servlet error.
            throw new ServletException(e);
        }
    }
}
