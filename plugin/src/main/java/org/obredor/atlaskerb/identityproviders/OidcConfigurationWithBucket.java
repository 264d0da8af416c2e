package org.obredor.atlaskerb.identityproviders;

import org.obredor.atlaskerb.Bucket;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;

/**
 * <p>
 * Alternative that includes a {@link org.obredor.atlaskerb.Bucket} for quick access to plugin services.
 */
public class OidcConfigurationWithBucket extends IdpConfigurationWithBucket
{
    private final OidcIdpConfiguration oidcIdpConfiguration;

    /**
     * The same object is given to the superclass and also kept here under its OIDC type.
     */
    public OidcConfigurationWithBucket(final OidcIdpConfiguration oidcIdpConfiguration, final Bucket bucket)
    {
        super(oidcIdpConfiguration, bucket);
        this.oidcIdpConfiguration = oidcIdpConfiguration;
    }

    /**
     * @return the oidc idp configuration
     */
    public OidcIdpConfiguration getOidcIdpConfiguration()
    {
        return oidcIdpConfiguration;
    }

}
