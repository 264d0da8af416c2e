/*
 * A Spring component that owns one OidcProcedureFactory, exposes it through get(), and has
 * createOidcProcedure pass a data map straight to that factory, returning its Either of a String
 * or OidcProcedureData.
 */
package org.obredor.atlaskerb.identityproviders;

import com.obtetro.oidc.OidcProcedureData;
import com.obtetro.oidc.OidcProcedureFactory;

import io.vavr.collection.HashMap;
import io.vavr.control.Either;

import org.springframework.stereotype.Component;

@Component
public class OidcProcedureFactoryWrapper {

    OidcProcedureFactory oidcProcedureFactory = new OidcProcedureFactory();

    public OidcProcedureFactory get() {
        return oidcProcedureFactory;
    }

    public Either<String, OidcProcedureData> createOidcProcedure(HashMap<String, Object> data) {
        return oidcProcedureFactory.createOidcProcedure(data);
    }
}
