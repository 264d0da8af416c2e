/*
 * Spring component that builds one OidcLibWrapper from the injected JsonWrapper at construction.
 * Every getInstance call hands out that same shared wrapper.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import jakarta.inject.Inject;

import java.util.Objects;

import org.obredor.atlaskerb.utils.JsonWrapper;
import org.springframework.stereotype.Component;

@Component
public final class OidcLibWrapperFactory {
    private final OidcLibWrapper instance;

    @Inject
    public OidcLibWrapperFactory(JsonWrapper jsonWrapper) {
        this.instance = Objects.requireNonNull(OidcLibWrapper.initiate(jsonWrapper));
    }

    public OidcLibWrapper getInstance() {
        return instance;
    }
}
