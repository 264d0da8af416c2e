/*
 * Adapts an OidcLibrary built from JsonWrapper's object writer and reader. Each method passes an
 * OidcData, plus any state, code or scope, straight to the library method of the same name. Each
 * call returns a vavr Either with a String on the left and the resulting OidcData on the right.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import com.obtetro.oidc.OidcData;
import com.obtetro.oidc.OidcLibrary;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;

import org.obredor.atlaskerb.utils.JsonWrapper;

public class OidcLibWrapper {
    public static final String IS_TEST = "ksso:is_test";

    private final OidcLibrary oidcLibrary;

    /**
     * The constructor is private, so this factory method is the only way to get an instance. Each
     * call builds a new OidcLibrary.
     */
    public static OidcLibWrapper initiate(JsonWrapper jsonWrapper) {
        return new OidcLibWrapper(jsonWrapper);
    }

    private OidcLibWrapper(JsonWrapper jsonWrapper) {
        this.oidcLibrary = new OidcLibrary(jsonWrapper.objectWriter(), jsonWrapper.objectReader());
    }

    /**
     * Option.of(null) is None, so a null map falls through to the no-argument authFlow. A non-null
     * map is passed to authFlow(data).
     */
    public Either<String, OidcData> createOidcData(final HashMap<String, Object> data) {
        return Option.of(data)
                .map(oidcLibrary::authFlow)
                .getOrElse(oidcLibrary::authFlow);
    }

    /**
     * Behaves the same as createOidcData(null).
     */
    public Either<String, OidcData> createOidcData() {
        return oidcLibrary.authFlow();
    }

    public Either<String, OidcData> discover(OidcData oidcData) {
        return oidcLibrary.discover(oidcData);
    }

    public Either<String, OidcData> authentication(OidcData oidcData, List<String> scope) {
        return oidcLibrary.authentication(oidcData, scope);
    }

    public Either<String, OidcData> resume(OidcData oidcData, String state, String code) {
        return oidcLibrary.resume(oidcData, state, code);
    }

    public Either<String, OidcData> oauth2ResourceServer(OidcData oidcData) {
        return oidcLibrary.oauth2ResourceServer(oidcData);
    }

    public Either<String, OidcData> parseJwtClaims(OidcData oidcData) {
        return oidcLibrary.parseJwtClaims(oidcData);
    }

    public Either<String, OidcData> initiateSingleLogout(OidcData oidcData) { return oidcLibrary.initiateSingleLogout(oidcData); }
}
