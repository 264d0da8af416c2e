/*
 * Holds an IdpConfManager passed at construction; no other state or behavior is defined here.
 */
package org.obredor.atlaskerb.intercept.strategy;

import org.obredor.atlaskerb.saml.IdpConfManager;

public class OAuthTokenIntrospectionStrategy {
    private IdpConfManager idpConfManager;



    public OAuthTokenIntrospectionStrategy(IdpConfManager idpConfManager) {
        this.idpConfManager = idpConfManager;
    }
}
