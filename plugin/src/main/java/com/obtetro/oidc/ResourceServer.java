/*
 * Validates an OAuth access token held in OidcData. validate chooses between local JWT
 * verification and a call to the introspection endpoint, and returns either an error message
 * (left) or the data updated with the token's claims or the introspection answer. Both paths end
 * in checkClientAndScope. It reads values through a ClaimSource, so the same client and scope
 * rules apply to a parsed JWT and to an introspection JSON object. Configuration and the token are
 * read only from the data passed in.
 */
package com.obtetro.oidc;

import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.AbstractDeserializer;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.Reader;
import java.util.Collection;
import java.util.Map;

import obredor.shaded.com.fasterxml.jackson.databind.ObjectReader;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;

import static com.obtetro.oidc.Util.createErrorMessage;

/**
 * OAuth 2.0 resource server: validates the access token found under "access_token", either as a
 * JWT signed by one of the provider's keys (jwks_uri) or through the provider's introspection
 * endpoint, depending on "rs_introspection_method" ({@link TokenValidationMethod}).
 * <p>
 * A JWT must be signed with a current key, be issued by the discovered issuer or one in
 * "issuer_allowlist" (or carry a listed tenant id), and name this resource server as audience
 * ("rs_custom_aud_claim_value", else "client_id"). For both methods, when
 * "rs_introspection_trusted_client_allowlist" is not empty the token's client must be listed, and
 * when "rs_ksso_api_access_scope" is set the token must carry that scope. An introspection answer
 * with "active": false is handed back as it is, for the caller to reject.
 */
final class ResourceServer {

    private ResourceServer() {
    }

    /** Verifies the signature of the JWT under "access_token" and adds its claims as "claims". */
    static Either<String, OidcData> parseJwtClaims(OidcData data, OkHttpClient httpClient, ObjectReader objectReader) {
        return data.require(List.of("access_token", "jwks_uri"))
                .flatMap(d -> Try.of(() -> parser(d, httpClient, objectReader).parseSignedClaims(d.get("access_token").get()).getPayload())
                        .toEither()
                        .mapLeft(e -> createErrorMessage("OIDC-RS0JWTPARSE", "Unable to parse the access token as a signed JWT: " + e.getMessage())))
                .map(claims -> data.update("claims", claims));
    }

    static Either<String, OidcData> validate(OidcData data, OkHttpClient httpClient, ObjectReader objectReader) {
        // When no method is configured, the token is validated as a JWT.
        final TokenValidationMethod method = data.get("rs_introspection_method", TokenValidationMethod.class)
                .getOrElse(TokenValidationMethod.JWT);
        return method == TokenValidationMethod.INTROSPECTION
                ? introspect(data, httpClient)
                : validateJwt(data, httpClient, objectReader);
    }

    private static JwtParser parser(OidcData data, OkHttpClient httpClient, ObjectReader objectReader) {
        // Allows five minutes of clock difference on time claims such as exp and nbf. The resolver
        // looks up signing keys from jwks_uri, and the JWT's JSON is read with the Jackson reader
        // passed in.
        return Jwts.parser()
                .clockSkewSeconds(300)
                .setSigningKeyResolver(new Actions.SigningKeyResolverImpl(httpClient, data.get("jwks_uri").getOrElse("")))
                .json(new AbstractDeserializer<Map<String, ?>>() {
                    @Override
                    protected Map<String, ?> doDeserialize(Reader reader) throws Exception {
                        return objectReader.forType(Map.class).readValue(reader);
                    }
                })
                .build();
    }

    private static Either<String, OidcData> validateJwt(OidcData data, OkHttpClient httpClient, ObjectReader objectReader) {
        // A missing allowlist gives an empty list, so only a token from the discovered issuer can
        // pass.
        final List<String> allowedIssuers = List.of(data.get("issuer_allowlist", String[].class).getOrElse(new String[0]));
        // rs_custom_aud_claim_value takes precedence over client_id; with neither set, the
        // expected audience is an empty string.
        final String expectedAudience = data.get("rs_custom_aud_claim_value").orElse(data.get("client_id")).getOrElse("");
        // The checks run in order, and the first failure's message is the one returned: signature,
        // then issuer, then audience, then client and scope. The issuer passes when iss equals the
        // discovered issuer or is in the allowlist. Otherwise the tid claim is checked against the
        // same allowlist, so a token whose iss is unknown but whose tid is listed still passes.
        // The audience check needs the aud set to contain the expected value.
        return parseJwtClaims(data, httpClient, objectReader)
                .flatMap(d -> d.getClaims().toEither(createErrorMessage("OIDC-RS0NOCLAIM", "No claims in the access token.")))
                .filterOrElse(
                        claims -> Option.of(claims.getIssuer())
                                .filter(iss -> iss.equals(data.get("issuer").getOrElse("")) || allowedIssuers.contains(iss))
                                .orElse(Option.of(claims.get("tid")).map(String::valueOf).filter(allowedIssuers::contains))
                                .isDefined(),
                        claims -> createErrorMessage("OIDC-RS0ISSUER", "Issuer of access token not trusted: " + claims.getIssuer()))
                .filterOrElse(
                        claims -> Option.of(claims.getAudience()).exists(aud -> aud.contains(expectedAudience)),
                        claims -> createErrorMessage("OIDC-RS0AUDNCE", "Expected aud claim to contain: " + expectedAudience + ", but was: " + claims.getAudience()))
                .flatMap(claims -> checkClientAndScope(data, claims::get).map(ok -> data.update("claims", claims)));
    }

    private static Either<String, OidcData> introspect(OidcData data, OkHttpClient httpClient) {
        // All four values must be present before the request is sent; the client authenticates
        // with HTTP Basic, and token_type_hint defaults to access_token. Client and scope are
        // checked only when active is true. An inactive answer, or one without an active flag,
        // skips those checks and is stored as introspection_response like any other answer.
        return data.require(List.of("introspection_endpoint", "access_token", "client_id", "client_secret"))
                .flatMap(d -> Actions.Http.postForJson(
                        httpClient,
                        d.get("introspection_endpoint").get(),
                        HashMap.of(
                                "Content-Type", "application/x-www-form-urlencoded",
                                "Authorization", Credentials.basic(d.get("client_id").get(), d.get("client_secret").get())),
                        HashMap.of(
                                "token", d.get("access_token").get(),
                                "token_type_hint", d.get("token_type_hint").getOrElse("access_token"))))
                .flatMap(response -> response.optBoolean("active", false)
                        ? checkClientAndScope(data, response::opt).map(ok -> response)
                        : Either.right(response))
                .map(response -> data.update("introspection_response", response));
    }

    /**
     * Lets checkClientAndScope read a named value from either JWT claims or an introspection JSON
     * object; a missing name gives null in both cases.
     */
    private interface ClaimSource {
        Object get(String name);
    }

    private static Either<String, Boolean> checkClientAndScope(OidcData data, ClaimSource claims) {
        final List<String> trustedClients = List.of(data.get("rs_introspection_trusted_client_allowlist", String[].class).getOrElse(new String[0]));
        // A configured custom claim replaces the default list entirely. Otherwise the first
        // non-null of azp, client_id and appid is used: a token with no azp but a client_id of abc
        // gives abc.
        final Option<String> clientId = data.get("rs_access_token_client_id_custom_claim")
                .map(List::of)
                .getOrElse(List.of("azp", "client_id", "appid"))
                .map(claims::get)
                .find(value -> value != null)
                .map(String::valueOf);
        // An empty allowlist skips the client check. Otherwise a token with no client id at all
        // also fails.
        if (!trustedClients.isEmpty() && !clientId.exists(trustedClients::contains)) {
            return Either.left(createErrorMessage("OIDC-RS0CLIENT", "Client of access token not trusted: " + clientId.getOrElse("<none>")));
        }
        final Option<String> requiredScope = data.get("rs_ksso_api_access_scope");
        if (requiredScope.isDefined()) {
            // Scopes are pooled from all the listed claims, or from the configured claim only. So
            // the required scope may come from any of scp, scope or roles.
            final List<String> scopes = data.get("rs_access_token_jwt_scope_claim")
                    .map(List::of)
                    .getOrElse(List.of("scp", "scope", "roles"))
                    .flatMap(name -> values(claims.get(name)));
            if (!scopes.contains(requiredScope.get())) {
                return Either.left(createErrorMessage("OIDC-RS0SCOPES", "Access token lacks the required scope " + requiredScope.get()));
            }
        }
        return Either.right(true);
    }

    /** A space-separated string or an array of strings as a list. */
    private static List<String> values(Object value) {
        if (value == null) {
            return List.empty();
        }
        if (value instanceof Collection) {
            return List.ofAll((Collection<?>) value).map(String::valueOf);
        }
        if (value instanceof org.json.JSONArray) {
            return List.ofAll(((org.json.JSONArray) value).toList()).map(String::valueOf);
        }
        // Any other value is split on spaces, with empty pieces dropped: "read  write" gives read
        // and write.
        return List.of(StringUtils.split(String.valueOf(value), ' '));
    }
}
