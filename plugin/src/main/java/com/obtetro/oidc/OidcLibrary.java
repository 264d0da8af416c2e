package com.obtetro.oidc;

import com.obtetro.runtimetrust.FingerprintSSLSocketFactory;

import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import obredor.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectReader;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectWriter;

import okhttp3.OkHttpClient;

/**
 * This is a tiny library used to section away well-defined, functional oriented OIDC functionality
 * from the handling by imperative web app. libaries such as Spring.
 *
 */
public class OidcLibrary {

    /**
     * Secure random, could be passed as a parameter
     * instead.
     */
    private final SecureRandom secureRandom;
    /**
     * Stores pre-built http client instances per trusted TLS fingerprint.
     */
    private final Map<String, OkHttpClient> httpClients;
    /**
     * Client used when no trusted TLS fingerprint is configured.
     */
    private final OkHttpClient defaultHttpClient;
    /**
     * Reads the JSON of access tokens (JWT claims).
     */
    private final ObjectReader objectReader;

    /**
     * Constructs an OidcLibrary instance
     */
    public OidcLibrary() {
        this(new ObjectMapper().writer(), new ObjectMapper().reader());
    }

    /**
     * Constructs an OidcLibrary instance that reads token JSON with the given reader.
     */
    public OidcLibrary(ObjectWriter objectWriter, ObjectReader objectReader) {
        this.objectReader = objectReader;
        // A single SecureRandom serves the nonces of every flow started from this instance.
        this.secureRandom = new SecureRandom();
        // Clients are cached per fingerprint, so each fingerprint builds its client once and
        // reuses it afterwards.
        this.httpClients = new HashMap<>();
        // Used when data holds no trusted_tls_fingerprint.
        this.defaultHttpClient = new OkHttpClient();
    }

    /**
     * Builds a client whose TLS goes through FingerprintSSLSocketFactory for the given
     * fingerprint.
     */
    private Try<OkHttpClient> addFingerprint(String fingerprint) {
        return Try.of(() -> {
                final var fingerFact = new FingerprintSSLSocketFactory(fingerprint);
                final var trustManager = new FingerprintSSLSocketFactory.FingerprintTrustManager(fingerprint);
                final var client = new OkHttpClient.Builder()
                    .sslSocketFactory(fingerFact, trustManager)
                    .build();
                // The client is cached only after it was built successfully, so a failed build is
                // attempted again on the next call.
                httpClients.put(fingerprint, client);
                return client;
            });
    }

    private Either<String, OkHttpClient> getClient(OidcData data) {
        // A missing or blank fingerprint selects the default client, because get treats blank as
        // absent.
        return data.get("trusted_tls_fingerprint")
                .map(
                        fingerprint -> Option.of(httpClients.get(fingerprint))
                                .toTry()
                                .orElse(addFingerprint(fingerprint))
                )
                .getOrElse(Try.of(() -> this.defaultHttpClient))
                .fold(
                        throwable -> Either.left(
                                Util.createErrorMessage(
                                        "OIDC-Q3GNO86RX8",
                                        "Encountered an exception while getting a http client: " +
                                                throwable.getClass().toString() + ": " + throwable.getMessage()
                                )
                        ),
                        client -> Either.right(client)
                );
    }

    /**
     * Creates a new <strong>data</strong> object. This object can be used to control
     * every step of the OIDC procedure, starting from <code>discovery</code>. The
     * returned object can be updated using its own update methods.
     *
     * @param data Data supplied by the client
     * @return An initialized Either containing a new data object instance if successful
     */
    public Either<String, OidcData> authFlow(io.vavr.collection.HashMap<String, Object> data) {
        // Always succeeds. Each call starts a flow with a fresh state and nonce.
        return Either.right(new OidcData(data, this.secureRandom));
    }

    public Either<String, OidcData> authFlow() {
        return authFlow(io.vavr.collection.HashMap.empty());
    }

    /**
     * Retrieves metadata from the discovery endpoint.
     *
     * @return an either instance with error information or the updated Oidc Data instance.
     */
    public Either<String, OidcData> discover(OidcData oidcData) {
        // A null data object becomes a Left with this error code instead of a
        // NullPointerException.
        return Option.of(oidcData)
                .toEither(
                        Util.createErrorMessage(
                                "OIDC-Z64WA8U6RK", "OidcLib: Data required for performing discovery request was missing."
                        )
                )
                .flatMap(
                        data -> getClient(data).flatMap(
                                httpClient -> Actions.Discovery.run(data, httpClient)
                        )
                );
    }

    /**
     * Sets required authentication parameters and does an auth request against the client.
     * @return the updated data instance or an error.
     */
    public Either<String, OidcData> authentication(OidcData oidcData, List<String> scopes) {
        // No http client is needed here, and null scopes are made null-safe before use.
        return Option.of(oidcData)
                .toEither(
                        Util.createErrorMessage("OIDC-Z64WA8U6RK", "OidcLib: Data required for performing authentication request was missing.")
                )
                .flatMap(data -> Actions.Authentication.run(oidcData, Util.nullSafe(scopes)));
    }

    /**
     * Resume authentication at callback, allows app auth against callback.
     *
     * @param oidcData oidc conversation data
     * @param state callback state
     * @param code callback code
     * @return either the updated data instance or an error.
     */
    public Either<String, OidcData> resume(OidcData oidcData, String state, String code) {
        // A null state or code is passed on as an empty string, so Resume never receives null.
        final var safeState = Option.of(state).getOrElse("");
        final var safeCode = Option.of(code).getOrElse("");
        return Option.of(oidcData)
                .toEither(
                        Util.createErrorMessage("OIDC-Z64WA8U6RK", "OidcLib: Data required for performing resume request was missing.")
                    )
                .flatMap(data -> getClient(data)
                        .flatMap(httpClient -> Actions.Resume.run(data, safeState, safeCode, httpClient))
                );
    }

    /**
     * Initiates single logout against IDP.
     * @return the updated data instance or an error.
     */
    public Either<String, OidcData> initiateSingleLogout(OidcData oidcData) {
        // Runs without an http client, unlike discover and resume.
        return Option.of(oidcData)
                .toEither(
                        Util.createErrorMessage("OIDC-Z64WA8U6RK", "OidcLib: Data required for performing single logout request was missing.")
                )
                .flatMap(data -> Actions.SessionManagement.run(oidcData));
    }

    /**
     * Validates the access token of a request to a resource server (see {@link ResourceServer}).
     * @return the data with the token's "claims" or its "introspection_response", or an error.
     */
    public Either<String, OidcData> oauth2ResourceServer(OidcData oidcData) {
        return Option.of(oidcData)
                .toEither(
                        Util.createErrorMessage("OIDC-Z64WA8U6RK", "OidcLib: Data required for validating an access token was missing.")
                )
                .flatMap(data -> getClient(data)
                        .flatMap(httpClient -> ResourceServer.validate(data, httpClient, objectReader))
                );
    }

    /**
     * Verifies the signature of the JWT access token against the discovered keys and adds its claims.
     * @return the data with the token's "claims", or an error.
     */
    public Either<String, OidcData> parseJwtClaims(OidcData oidcData) {
        return Option.of(oidcData)
                .toEither(
                        Util.createErrorMessage("OIDC-Z64WA8U6RK", "OidcLib: Data required for parsing an access token was missing.")
                )
                .flatMap(data -> getClient(data)
                        .flatMap(httpClient -> ResourceServer.parseJwtClaims(data, httpClient, objectReader))
                );
    }
}
