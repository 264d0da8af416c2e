/*
 * Collects shared plugin services into one Spring component so they can be handed around as a
 * single object. The constructor runs once, when the container builds the component, and resolves
 * the host application and the OIDC library wrapper from their factories at that point. The
 * getters return those same stored instances on every call. The two wrap methods pair an
 * identity-provider configuration with this bucket, so the wrapped configuration can reach the
 * same services.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import jakarta.inject.Inject;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.OidcConfigurationWithBucket;
import org.obredor.atlaskerb.identityproviders.SamlConfigurationWithBucket;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapperFactory;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.springframework.stereotype.Component;

/**
 * Holds shared dependencies so they can be passed around as one object.
 */
@Component
public class Bucket {

    private final ApplicationProperties applicationProperties;
    private final HostApp hostApp;
    private final IdpConfManager idpConfManager;
    private final OidcLibWrapper oidcLibWrapper;


    /**
     * The container calls this private constructor through injection, so nothing builds a second
     * bucket by hand.
     */
    @Inject
    private Bucket(@ComponentImport ApplicationProperties applicationProperties, HostAppFactory hostAppFactory, IdpConfManager idpConfManager,
                   JsonWrapper jsonWrapper, OidcLibWrapperFactory oidcLibWrapperFactory) {
        this.applicationProperties = applicationProperties;
        // Each factory is asked only once, here, so every caller of getHostApp or
        // getOidcLibWrapper gets the object resolved at construction.
        this.hostApp = hostAppFactory.getInstance();
        this.idpConfManager = idpConfManager;
        this.oidcLibWrapper = oidcLibWrapperFactory.getInstance();
    }

    public ApplicationProperties getApplicationProperties() {
        return applicationProperties;
    }

    public HostApp getHostApp() {
        return hostApp;
    }

    public IdpConfManager getIdpConfManager() {
        return idpConfManager;
    }

    public OidcLibWrapper getOidcLibWrapper() {
        return oidcLibWrapper;
    }

    /**
     * Passes this bucket itself, so the wrapped configuration shares these dependencies instead of
     * getting copies.
     */
    public OidcConfigurationWithBucket wrapWithOidcConfig(OidcIdpConfiguration oidcIdpConfiguration) {
        return new OidcConfigurationWithBucket(oidcIdpConfiguration, this);
    }

    public SamlConfigurationWithBucket wrapWithSamlConfig(SamlIdpConfiguration samlIdpConfiguration) {
        return new SamlConfigurationWithBucket(samlIdpConfiguration, this);
    }
}
