/*
 * Holds the evolving state of one OIDC login procedure in an immutable vavr map and moves it
 * through the flow. discover, authentication, resume and initiateSingleLogout each hand this
 * object to the matching Actions step and get back either a new instance or an error string.
 * update never mutates; it builds a fresh instance from the merged map. get resolves a key from
 * the top-level map first, then inside the stored discovery, userinfo, claims and token_response
 * objects, in that order. sanitizedStringRepresentation and toString render the state as JSON with
 * sensitive values redacted.
 */
package com.obtetro.oidc;

import io.jsonwebtoken.Claims;
import io.vavr.API;
import io.vavr.CheckedFunction1;
import io.vavr.Predicates;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class OidcProcedureData {

    /**
     * Besides caller data, this map also holds the random source, the HTTP client, state and nonce
     * under the keys added in the constructor.
     */
    private final HashMap<String, Object> data;
    private final SecureRandom secureRandom;
    private final OkHttpClient okHttpClient;

    OidcProcedureData(HashMap<String, Object> data, SecureRandom secureRandom, OkHttpClient okHttpClient) {
        // vavr's merge keeps this map's value on key collisions, so state, nonce, secure_random
        // and http_client are only filled in when absent; an instance rebuilt by update therefore
        // keeps its earlier state and nonce even though new ones are generated and discarded.
        this.data = Util.filterNulls(data)
                .merge(HashMap.of(
                        "secure_random", secureRandom,
                        "http_client", okHttpClient,
                        "state", Util.generateUUID(),
                        "nonce", Actions.Util.cryptoString(secureRandom)
                ));
        this.secureRandom = secureRandom;
        this.okHttpClient = okHttpClient;
    }

    public Either<String, OidcProcedureData> discover() {
        return Actions.Discovery.run(this);
    }

    /**
     * Execute the authentication step of the OIDC procedure flow.
     *
     * @return A new OidcProcedureData object, or an error message with an error code.
     */
    public Either<String, OidcProcedureData> authentication(List<String> scopes) {
        // Null entries are removed from the requested scopes before the authentication step sees
        // them.
        return Actions.Authentication.run(this, Util.filterNulls(scopes));
    }

    /**
     * Completes the OIDC flow from callback data.
     *
     * @return A new OidcProcedureData with appended data if successful.
     */
    public Either<String, OidcProcedureData> resume(String maybeState, String maybeCode) {
        // A missing callback parameter becomes an empty string, so Actions.Resume always receives
        // non-null state and code.
        String state = Option.of(maybeState).getOrElse("");
        String code = Option.of(maybeCode).getOrElse("");

        return Actions.Resume.run(this, state, code);
    }

    public Either<String, OidcProcedureData> initiateSingleLogout() {
        return Actions.SessionManagement.run(this);
    }

    Either<String, OidcProcedureData> require(List<String> requirements) {
        return Actions.Util.require(this, requirements);
    }

    Either<String, OidcProcedureData> require(String requirement) {
        return Actions.Util.require(this, List.of(requirement));
    }

    SecureRandom getSecureRandom() {
        return secureRandom;
    }

    OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public OidcProcedureData update(HashMap<String, Object> otherConfig) {
        // Values in otherConfig overwrite those of keys already present. Null values in
        // otherConfig are dropped first.
        return new OidcProcedureData(data.merge(Util.filterNulls(otherConfig), (oldValue, newValue) -> newValue), secureRandom, okHttpClient);
    }

    public OidcProcedureData update(String key, Object value) {
        return update(HashMap.of(key, value));
    }

    /**
     * Values of these keys are replaced by REDACTED in sanitized output.
     */
    final Predicate<String> isSensitive = Predicates.isIn("client_secret", "access_token", "nonce",
            "authorization_url", "authorization_code", "refresh_token", "id_token");
    /**
     * The random source and HTTP client live in the map under these keys and are left out of
     * sanitized output.
     */
    final Predicate<String> isNotInternal = Predicates.not(Predicates.isIn("http_client", "secure_random"));
    final String NOT_DEFINED = "<NOT_DEFINED>";
    final String REDACTED = "<REDACTED>";

    /**
     * Builds one section of the sanitized output: each key maps to its get value or NOT_DEFINED,
     * internal keys are dropped and sensitive ones redacted. Any failure yields a placeholder
     * object with an "empty" entry instead of an exception.
     */
    private JSONObject sanitizeData(List<String> keys) {
        return Try.of(() -> new JSONObject(
                keys
                        .toMap((k) -> k, (k) -> this.get(k, Object.class).getOrElse(NOT_DEFINED))
                        .filterKeys(isNotInternal)
                        .map((k, v) -> isSensitive.test(k) ? API.Tuple(k, REDACTED) : API.Tuple(k, v))
                        .toJavaMap()))
                .getOrElse(new JSONObject().append("empty", NOT_DEFINED));
    }

    /**
     * Groups keys into named sections; the fixed sections list known configuration and callback
     * keys, while the discovery, token_response, claims and userinfo sections list whatever keys
     * the stored objects actually contain. Values come through get, so a top-level key with the
     * same name shadows the nested value.
     */
    public Either<String, String> sanitizedStringRepresentation() {
        return Try.of(() ->
                new JSONObject(
                        HashMap.<String, List<String>>of(
                                "configuration",
                                List.of("client_id", "client_secret", "discovery_url", "workaround", "redirect_uri",
                                        "logout_uri", "authorization_url", "auth_method_used"),
                                "discovery", List.ofAll(getDiscovery().map(JSONObject::keySet).getOrElse(HashSet::new)),
                                "callback_data", List.of("state", "authorization_code"),
                                "token_response", List.ofAll(getTokenResponse().map(JSONObject::keySet).getOrElse(HashSet::new)),
                                "claims", List.ofAll(getClaims().map(Map::keySet).getOrElse(HashSet::new)),
                                "userinfo", List.ofAll(getUserinfo().map(JSONObject::keySet).getOrElse(HashSet::new))
                        ).mapValues(this::sanitizeData).toJavaMap()
                ).toString()
        ).fold(throwable -> Either.left(Actions.Util.createErrorMessage("OIDC-7PXMHRGIUI", "Failed to parse String representation.")),
                Either::right);
    }

    /**
     * Each fallback yields None when its container is absent, not of the cast type, or lacks the
     * key, so the first source that holds the key wins. The final cast also yields None on a type
     * mismatch, without trying later sources. Example: get("issuer", String.class) with no
     * top-level "issuer" but a discovery document containing it returns that discovery value.
     */
    public <T> Option<T> get(String key, Class<T> type) {
        return data.get(key)
                .orElse(
                        Try.of(() -> (JSONObject) data.get("discovery").get())
                                .mapTry(d -> d.get(key))
                                .filter(Objects::nonNull)
                                .toOption()
                )
                .orElse(
                        Try.of(() -> (JSONObject) data.get("userinfo").get())
                                .mapTry(d -> d.get(key))
                                .filter(Objects::nonNull)
                                .toOption()
                )
                .orElse(
                        Try.of(() -> (Claims) data.get("claims").get())
                                .mapTry(d -> d.get(key))
                                .filter(Objects::nonNull)
                                .toOption()
                )
                .orElse(
                        Try.of(() -> (JSONObject) data.get("token_response").get())
                                .mapTry(d -> d.get(key))
                                .filter(Objects::nonNull)
                                .toOption()
                ).flatMap(CheckedFunction1.lift(type::cast));
    }

    public Option<String> get(String key) {
        return get(key, String.class);
    }

    Option<JSONObject> getUserinfo() {
        return get("userinfo", JSONObject.class);
    }

    Option<JSONObject> getDiscovery() {
        return get("discovery", JSONObject.class);
    }

    /**
     * A workaround of "github" yields a fixed scope list; any other value uses discovery's
     * scopes_supported array as strings, and an absent discovery or array yields an empty list.
     */
    public List<String> getScopesSupported() {
        return API.Match(get("workaround").getOrElse("")).of(
                API.Case(API.$("github"), s -> List.of("read:user", "user:email")),
                API.Case(API.$(), () -> getDiscovery().toTry()
                        .mapTry(jsonObject -> jsonObject.getJSONArray("scopes_supported"))
                        .mapTry(JSONArray::toList)
                        .mapTry(List::ofAll)
                        .mapTry(listOfObjects -> listOfObjects.map(Object::toString))
                        .getOrElse(List.empty())
                )
        );
    }

    Option<Claims> getClaims() {
        return get("claims", Claims.class);
    }

    Option<JSONObject> getTokenResponse() {
        return get("token_response", JSONObject.class);
    }

    public Option<JSONObject> getProfile() {
        return get("profile", JSONObject.class);
    }

    public Option<String> getLogoutUri() {
        return get("logout_uri");
    }

    /**
     * Checks the same sources in the same order as get, but ignores value types.
     */
    public boolean containsKey(String key) {
        return data.containsKey(key)
                || getDiscovery().map(json -> json.has(key)).getOrElse(false)
                || getUserinfo().map(json -> json.has(key)).getOrElse(false)
                || getClaims().map(claims -> claims.containsKey(key)).getOrElse(false)
                || getTokenResponse().map(json -> json.has(key)).getOrElse(false);
    }

    /**
     * Serializes the whole top-level map as it stands, with no redaction or filtering of internal
     * keys.
     */
    public Either<String, String> dataAsJSONString() {
        return Try.of(() -> new JSONObject(data.toJavaMap()).toString())
                .fold(throwable -> Either.left(Actions.Util.createErrorMessage("OIDC-CISI9BYQJB", "Failed to parse json string")),
                        Either::right);
    }

    @Override
    public String toString() {
        // Uses the redacted representation and falls back to REDACTED when it cannot be built.
        return "OidcProcedureData{" +
                "data=" + sanitizedStringRepresentation().getOrElse(REDACTED) +
                ", secureRandom=" + secureRandom +
                ", okHttpClient=" + okHttpClient +
                '}';
    }
}
