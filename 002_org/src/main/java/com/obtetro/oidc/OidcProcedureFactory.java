/*
 * Creates OidcProcedureData instances that all share this factory's single SecureRandom and
 * OkHttpClient; creation always returns a right value.
 */
package com.obtetro.oidc;

import io.vavr.collection.HashMap;
import io.vavr.control.Either;

import java.security.SecureRandom;

import okhttp3.OkHttpClient;

public class OidcProcedureFactory {

    final SecureRandom secureRandom = new SecureRandom();
    final OkHttpClient okHttpClient = new OkHttpClient();

    public Either<String, OidcProcedureData> createOidcProcedure(HashMap<String, Object> data) {
        return Either.right(
                new OidcProcedureData(data, secureRandom, okHttpClient)
        );
    }
}
