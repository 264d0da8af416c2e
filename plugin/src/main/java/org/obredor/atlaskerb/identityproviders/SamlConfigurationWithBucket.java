/*
 * Wraps a SAML provider configuration together with the plugin's service bucket, keeping the
 * SAML-specific type available next to the generic one held by the parent.
 */
package org.obredor.atlaskerb.identityproviders;

import org.obredor.atlaskerb.Bucket;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;

/**
 * <p>
 * Convenience class that includes a {@link org.obredor.atlaskerb.Bucket} for quick access to plugin services.
 */
public class SamlConfigurationWithBucket extends IdpConfigurationWithBucket
{
    private final SamlIdpConfiguration samlIdpConfiguration;

    public SamlConfigurationWithBucket(final SamlIdpConfiguration samlIdpConfiguration, final Bucket bucket)
    {
        super(samlIdpConfiguration, bucket);
        this.samlIdpConfiguration = samlIdpConfiguration;
    }

    /**
     * @return the saml idp configuration
     */
    public SamlIdpConfiguration getSamlIdpConfiguration()
    {
        return samlIdpConfiguration;
    }

    /**
     * The login URL is not stored here. It is asked from the bucket's IdpConfManager on each call,
     * keyed by this configuration's id.
     */
    public String getServiceProviderLoginURL() {
        IdpConfManager idpConfManager = bucket.getIdpConfManager();
        String id = samlIdpConfiguration.getId();
        return idpConfManager.getServiceProviderLoginUrl(id);
    }

}
