/*
 * Turns IdP metadata XML into the values the SP needs. parse yields one EntityDescriptor, either
 * the root itself or, from an EntitiesDescriptor, the first entity with a SAML 2.0 IdP role.
 * getIDPDescriptorForSaml takes that role, and the remaining methods read signing certificates,
 * the SSO endpoint and the logout endpoint from it. Missing required parts raise
 * IllegalArgumentException.
 */
package org.obredor.samllib.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import obredor.shaded.org.opensaml.core.xml.XMLObject;
import obredor.shaded.org.opensaml.saml.common.xml.SAMLConstants;
import obredor.shaded.org.opensaml.saml.saml2.metadata.EntitiesDescriptor;
import obredor.shaded.org.opensaml.saml.saml2.metadata.EntityDescriptor;
import obredor.shaded.org.opensaml.saml.saml2.metadata.Endpoint;
import obredor.shaded.org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import obredor.shaded.org.opensaml.saml.saml2.metadata.KeyDescriptor;
import obredor.shaded.org.opensaml.security.credential.UsageType;
import obredor.shaded.org.opensaml.xmlsec.signature.X509Certificate;
import obredor.shaded.org.opensaml.xmlsec.signature.X509Data;

import org.obredor.samllib.OpenSamlInit;

/**
 * Reads an identity provider's SAML 2.0 metadata: its entity, signing certificates, single sign-on
 * address (with binding) and single logout address.
 */
public class MetadataParser {

    /** Where AuthnRequests go, and whether by HTTP-POST (else HTTP-Redirect). */
    public static class IdpSsoLocation {
        private final String location;
        private final boolean usePostBinding;

        /**
         * Only this package creates instances; getIdpSsoLocation is where they are made.
         */
        IdpSsoLocation(String location, boolean usePostBinding) {
            this.location = location;
            this.usePostBinding = usePostBinding;
        }

        public String getLocation() {
            return location;
        }

        public boolean usePostBinding() {
            return usePostBinding;
        }
    }

    /**
     * OpenSamlInit.init runs at construction, before any parse on this instance.
     */
    public MetadataParser() {
        OpenSamlInit.init();
    }

    /**
     * The EntityDescriptor, or from an EntitiesDescriptor the first entity that is a SAML 2.0
     * identity provider.
     */
    public EntityDescriptor parse(InputStream in) throws Exception {
        // A root that is neither descriptor type, or no root at all, ends in the final exception;
        // the message names the root's element or shows null.
        XMLObject object = XmlUtils.parse(in);
        if (object instanceof EntityDescriptor) {
            return (EntityDescriptor) object;
        }
        if (object instanceof EntitiesDescriptor) {
            EntityDescriptor found = firstIdp((EntitiesDescriptor) object);
            if (found != null) {
                return found;
            }
            throw new IllegalArgumentException("The metadata holds no SAML 2.0 identity provider");
        }
        throw new IllegalArgumentException("Not SAML metadata: " + (object == null ? null : object.getElementQName()));
    }

    /**
     * Searches depth-first: first the entities directly in this group, then each nested group in
     * order. Null when no SAML 2.0 IdP role exists anywhere.
     */
    private static EntityDescriptor firstIdp(EntitiesDescriptor entities) {
        for (EntityDescriptor entity : entities.getEntityDescriptors()) {
            if (entity.getIDPSSODescriptor(SAMLConstants.SAML20P_NS) != null) {
                return entity;
            }
        }
        for (EntitiesDescriptor nested : entities.getEntitiesDescriptors()) {
            EntityDescriptor found = firstIdp(nested);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public IDPSSODescriptor getIDPDescriptorForSaml(EntityDescriptor entityDescriptor) {
        // Entities with only another protocol's IdP role, or no IdP role, are refused by name.
        IDPSSODescriptor descriptor = entityDescriptor.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
        if (descriptor == null) {
            throw new IllegalArgumentException("Entity " + entityDescriptor.getEntityID() + " is no SAML 2.0 identity provider");
        }
        return descriptor;
    }

    /** DER bytes of every certificate usable for signing (use "signing" or no use given). */
    public List<byte[]> getSigningCerts(IDPSSODescriptor descriptor) {
        List<byte[]> certs = new ArrayList<>();
        for (KeyDescriptor keyDescriptor : descriptor.getKeyDescriptors()) {
            // A key with no use attribute counts as signing; only encryption keys and keys without
            // KeyInfo are skipped.
            if (keyDescriptor.getUse() == UsageType.ENCRYPTION || keyDescriptor.getKeyInfo() == null) {
                continue;
            }
            for (X509Data data : keyDescriptor.getKeyInfo().getX509Datas()) {
                for (X509Certificate cert : data.getX509Certificates()) {
                    if (cert.getValue() != null) {
                        // The MIME decoder tolerates line breaks inside the base64 text, and trim
                        // drops surrounding whitespace. Invalid base64 throws
                        // IllegalArgumentException from the decoder.
                        certs.add(Base64.getMimeDecoder().decode(cert.getValue().trim()));
                    }
                }
            }
        }
        return certs;
    }

    /** The HTTP-Redirect single sign-on service, else the HTTP-POST one. */
    public IdpSsoLocation getIdpSsoLocation(IDPSSODescriptor descriptor) {
        // Redirect wins even when a POST endpoint is listed first, and its location is returned
        // with usePostBinding false.
        Endpoint redirect = find(descriptor.getSingleSignOnServices(), SAMLConstants.SAML2_REDIRECT_BINDING_URI);
        if (redirect != null) {
            return new IdpSsoLocation(redirect.getLocation(), false);
        }
        Endpoint post = find(descriptor.getSingleSignOnServices(), SAMLConstants.SAML2_POST_BINDING_URI);
        if (post != null) {
            return new IdpSsoLocation(post.getLocation(), true);
        }
        throw new IllegalArgumentException("The identity provider has no HTTP-Redirect or HTTP-POST single sign-on service");
    }

    /** The HTTP-Redirect single logout service, else the first one; null when there is none. */
    public String getIdpSingleLogoutServiceURL(IDPSSODescriptor descriptor) {
        // Without a Redirect endpoint, the first listed one is used whatever its binding.
        Endpoint redirect = find(descriptor.getSingleLogoutServices(), SAMLConstants.SAML2_REDIRECT_BINDING_URI);
        if (redirect != null) {
            return redirect.getLocation();
        }
        return descriptor.getSingleLogoutServices().isEmpty() ? null : descriptor.getSingleLogoutServices().get(0).getLocation();
    }

    /**
     * Exact binding match; an endpoint without a binding never matches.
     */
    private static Endpoint find(List<? extends Endpoint> endpoints, String binding) {
        for (Endpoint endpoint : endpoints) {
            if (binding.equals(endpoint.getBinding())) {
                return endpoint;
            }
        }
        return null;
    }
}
