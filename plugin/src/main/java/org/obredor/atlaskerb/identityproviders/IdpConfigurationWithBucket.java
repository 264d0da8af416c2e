/*
 * Abstract base that pairs an identity provider configuration with a Bucket. Each call to
 * getServiceProviderNonAdminTestURL fetches the IdpConfManager from the Bucket and resolves the
 * non-admin test URL for the wrapped provider's id.
 */
package org.obredor.atlaskerb.identityproviders;

import org.obredor.atlaskerb.Bucket;
import org.obredor.atlaskerb.saml.IdpConfManager;

public abstract class IdpConfigurationWithBucket {

    private final IdpConfiguration idpConfiguration;
    protected final Bucket bucket;

    public IdpConfigurationWithBucket(IdpConfiguration idpConfiguration, Bucket bucket) {
        this.idpConfiguration = idpConfiguration;
        this.bucket = bucket;
    }

    public String getId() {
       return idpConfiguration.getId();
    }

    public String getServiceProviderNonAdminTestURL() {
        IdpConfManager idpConfManager = bucket.getIdpConfManager();
        String id = getId();
        return idpConfManager.getServiceProviderNonAdminTestUrl(id);
    }
}
