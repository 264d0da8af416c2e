/*
 * Wraps one OpenSAML AuthnContextClassRef, built once per facade, whose URI the setter changes in
 * place.
 */
package org.obredor.samllib.crossplatform;

import obredor.shaded.org.opensaml.saml.saml2.core.AuthnContextClassRef;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.AuthnContextClassRefBuilder;

/**
 * Builds an AuthnContextClassRef element holding a class URI.
 */
public class AuthnContextClassRefFacade {

    /**
     * The getter hands out this same instance every time, so later setter calls show through in
     * objects returned earlier.
     */
    private final AuthnContextClassRef authnContextClassRef = new AuthnContextClassRefBuilder().buildObject();

    public void setAuthnContextClassRef(String uri) {
        authnContextClassRef.setURI(uri);
    }

    public AuthnContextClassRef getAuthnContextClassRef() {
        return authnContextClassRef;
    }
}
