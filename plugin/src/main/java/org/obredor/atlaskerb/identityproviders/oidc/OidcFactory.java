/*
 * Spring-managed bean that builds an OidcLibWrapper from a JsonWrapper by delegating to
 * OidcLibWrapper.initiate.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import org.obredor.atlaskerb.utils.JsonWrapper;
import org.springframework.stereotype.Component;

@Component
public class OidcFactory {
    public OidcLibWrapper createOidcLibWrapper(JsonWrapper jsonWrapper) {
        return OidcLibWrapper.initiate(jsonWrapper);
    }
}
