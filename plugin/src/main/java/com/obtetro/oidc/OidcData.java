package com.obtetro.oidc;

import com.obtetro.jsonmapping.JsonMapping;

import io.jsonwebtoken.Claims;
import io.vavr.API;
import io.vavr.CheckedFunction1;
import io.vavr.Predicates;
import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An open collection of interacting data elements used during different
 * stages of the login process.
 *
 * String information from relevant data objects retrieved or
 * computed during OIDC IDP interactions which can be
 * used by the application including:
 * <dl>
 *     <dt>userinfo</dt>
 *     <dd>
 *         An instance of <code>JSONObject</code> if the username
 *         is retrievable.
 *     </dd>
 *     <dt>authorization_code</dt>
 *     <dd>A code used for ID token retrieval</dd>
 *     <dt>access_token</dt>
 *     <dd>The access token received during login flow</dd>
 *     <dt>id_token</dt>
 *     <dd>The ID token received during login flow</dd>
 * </dl>
 */
public class OidcData implements Serializable {
    /**
     * Changing this value makes previously serialized instances fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = -6966987274688868726L;
    private static final String NOT_DEFINED = "<NOT_DEFINED>";
    private static final String REDACTED = "<REDACTED>";

    /**
     * The data container inside an <code>OidcData</code> instance.
     * Marked transient; it is serialized by <code>writeObject</code> and restored by <code>readObject</code>.
     */
    private final transient HashMap<String, Object> data;

    /**
     * Creates a new <strong>data</strong> object with a fresh state and nonce.
     *
     * @param data Data supplied by the client
     * @param secureRandom An existing SecureRandom instance
     */
    protected OidcData(HashMap<String, Object> data, SecureRandom secureRandom) {
        // Every new flow gets its own state and nonce. vavr's merge keeps this map's value on a
        // key clash, so the generated state and nonce win over any supplied by the client.
        var entropy = HashMap.<String, Object>of(
                "state", Util.UUID(),
                "nonce", Actions.Util.cryptoString(secureRandom)
        );
        this.data = entropy.merge(Util.nullSafe(data));
    }


    /**
     * Creates a new procedure data object.
     *
     * @param data Data supplied by the client
     */
    private OidcData(HashMap<String, Object> data) {
        // Unlike the public path, this constructor generates no new state or nonce. Instances
        // derived through update therefore keep the values of the instance they came from.
        this.data = Util.nullSafe(data);
    }

    /**
     * Determines whether the information represented by the key is sensitive and should therefore be redacted.
     *
     * @param key a key of a value in this collection of data
     * @return true if the information represented by the key is sensitive.
     */
    private boolean isSensitive(String key) {
        // Values under these keys are replaced by REDACTED in sanitizedStringRepresentation. A key
        // added here is hidden there too.
        return Predicates.isIn(
                "client_secret",
                "access_token",
                "nonce",
                "authorization_url",
                "authorization_code",
                "refresh_token",
                "id_token"
                ).test(key);
    }

    /**
     * Verifies that this data instance has the required fields.
     * @param requirements the required field names.
     * @return Either an error or this data instance.
     */
    Either<String, OidcData> require(List<String> requirements) {
        return Actions.Util.require(this, requirements);
    }

    /**
     * Verifies that this data instance has a required field.
     * @param requirement the required field name.
     * @return Either an error or this data instance.
     */
    Either<String, OidcData> require(String requirement) {
        return Actions.Util.require(this, List.of(requirement));
    }

    /**
     * Creates a new <code>OidcData</code> instance which is an updated
     * version of this <code>OidcData</code> instance with the provided
     * <code>otherConfig</code>.
     *
     * @param otherConfig provided key-value pairs of information {@link OidcData} will overwrite -- keys are <code>String</code>, values are <code>Object</code>.
     * @return an updated <code>OidcData</code> instance
     */
    public OidcData update(HashMap<String, Object> otherConfig) {
        return new OidcData(data.merge(Util.nullSafe(otherConfig), (oldValue, newValue) -> newValue));
    }

    /**
     * Creates a new <code>OidcData</code> instance based on this <code>OidcData</code> instance
     * with a single key-value pair added to the new instance.
     *
     * @param key   a key used for querying the (updated) value
     * @param value the value used to update {@link OidcData}
     * @return an updated <code>OidcData</code> instance
     */
    public OidcData update(String key, Object value) {
        return update(HashMap.of(key, value));
    }

    /**
     * Maps keys to values while redacting sensitive values.
     *
     * @param keys the keys of the information which should be in the resulting json object
     * @return a json object containing the keys and sanitized values.
     */
    private JSONObject sanitizeData(List<String> keys) {
        // Each key is resolved through get, so it is also found inside the nested discovery,
        // userinfo, claims and token_response blocks. For keys ("client_id", "client_secret") the
        // result is {"client_id": value, "client_secret": "<REDACTED>"}, and a key with no value
        // maps to "<NOT_DEFINED>". Any failure yields {"empty": ["<NOT_DEFINED>"]}, because append
        // wraps the value in an array.
        return Try.of(() -> new JSONObject(keys
                // Takes a list of keys, i.e. ("a", "b", "c")
                // and maps them to key-value pairs:
                // i.e. "a" -> <VALUE_FOR_KEY_A>, "b" -> <VALUE_FOR_KEY_B>, "c" -> <VALUE_FOR_KEY_C> NOT_DEFINED <- if no value for key.
                .toMap(
                        k -> k,
                        k -> this.get(k, Object.class).getOrElse(NOT_DEFINED)
                )
                // Maps values for the sensitive keys to REDACTED.
                // i.e. "a" -> REDACTED, "b" -> <VALUE_FOR_KEY_B>, "c" -> <VALUE_FOR_KEY_C> NOT_DEFINED <- if no value for key.
                .map((k, v) -> isSensitive(k) ? API.Tuple(k, REDACTED) : API.Tuple(k, v))
                // Converts to a java.util.Map for the JSONObject constructor.
                .toJavaMap()
        )).getOrElse(new JSONObject().append("empty", NOT_DEFINED));
    }

    /**
     * Creates a string-based description of the data held
     * within a <code>OidcData</code> instance. Sensitive
     * information is redacted.
     *
     * @return a string-based description
     **/

    public Either<String, String> sanitizedStringRepresentation() {
        // The discovery, token_response, claims and userinfo sections list whatever keys those
        // blocks hold, and absent blocks give empty sections. Values go through get, which looks
        // at top-level data first, so a top-level entry with the same name is shown instead of the
        // nested one.
        return Try.of(() -> new JSONObject(HashMap.<String, List<String>>of(
                    "configuration", List.of(
                            "client_id",
                            "client_secret",
                            "discovery_url",
                            "workaround",
                            "redirect_uri",
                            "logout_uri",
                            "authorization_url",
                            "auth_method_used"
                    ),
                    "discovery", List.ofAll(getDiscovery().map(JSONObject::keySet).getOrElse(HashSet::new)),
                    "callback_data", List.of("state", "authorization_code"),
                    "token_response", List.ofAll(getTokenResponse().map(JSONObject::keySet).getOrElse(HashSet::new)),
                    "claims", List.ofAll(getClaims().map(Map::keySet).getOrElse(HashSet::new)),
                    "userinfo", List.ofAll(getUserinfo().map(JSONObject::keySet).getOrElse(HashSet::new))
                    ).mapValues(this::sanitizeData).toJavaMap()).toString())
                .fold(
                    throwable -> Either.left(Util.createErrorMessage("OIDC-7PXMHRGIUI", "Failed to parse String representation.")),
                    Either::right
                );
    }

    /**
     * Gets a value from the data object with a type annotation.
     *
     * @param key   a key used for querying a value
     * @param type  a type needed to annotate the value
     * @param <T>   the annotation type
     * @return Option[T] instance containing information from the data object or None
     */
    public <T> Option<T> get(String key, Class<T> type) {
        // Lookup order is top-level data, then discovery, userinfo, claims and token_response, and
        // the first non-null hit wins. A block that is absent or of another type makes its Try
        // fail and is skipped, as does JSONObject.get throwing on a missing key.
        return this.data.get(key)
            // Checks the discovery-block
            .orElse(
                    Try.of(() -> (JSONObject) this.data.get("discovery").get())
                        .mapTry(json -> json.get(key))
                        .filter(Objects::nonNull)
                        .toOption()
            )
            // Checks the userinfo-block
            .orElse(
                    Try.of(() -> (JSONObject) this.data.get("userinfo").get())
                            .mapTry(json -> json.get(key))
                            .filter(Objects::nonNull)
                            .toOption()
            )
            // Checks the claim-block
            .orElse(
                    Try.of(() -> (Claims) this.data.get("claims").get())
                            .mapTry(claims -> claims.get(key))
                            .filter(Objects::nonNull)
                            .toOption()
            )
            // Checks the token-response-block
            .orElse(
                    Try.of(() -> (JSONObject) this.data.get("token_response").get())
                            .mapTry(json -> json.get(key))
                            .filter(Objects::nonNull)
                            .toOption()
            )
            .flatMap(CheckedFunction1.lift(type::cast));
    }

    /**
     * Only String values count. Surrounding whitespace is trimmed and a blank result gives None,
     * so "  " and "" are both treated as absent.
     */
    public Option<String> get(String key) {
        return get(key, String.class)
                .map(StringUtils::trim)
                .filter(StringUtils::isNotBlank);
    }

    Option<JSONObject> getUserinfo() {
        return get("userinfo", JSONObject.class);
    }

    Option<JSONObject> getDiscovery() {
        return get("discovery", JSONObject.class);
    }

    public List<String> getScopesSupported() {
        // A GITHUB workaround uses a fixed scope list. Otherwise scopes come from the discovery
        // scopes_supported array, and a missing discovery block or array yields an empty list.
        return API.Match(get("workaround").getOrElse("")).of(
                API.Case(API.$(OidcStringLiterals.GITHUB), s -> List.of("read:user", "user:email")),
                API.Case(API.$(), () -> getDiscovery()
                        .toTry()
                        .mapTry(json -> json.getJSONArray("scopes_supported"))
                        .mapTry(JSONArray::toList)
                        .mapTry(List::ofAll)
                        .mapTry(list -> list.map(Object::toString))
                        .getOrElse(List.empty())
                )
        );
    }

    public Option<Claims> getClaims() {
        return get("claims", Claims.class);
    }

    public Option<JSONObject> getTokenResponse() {
        return get("token_response", JSONObject.class);
    }

    public Option<JSONObject> getProfile() {
        return get("profile", JSONObject.class);
    }

    public Option<String> getIssuer() {
        return get("issuer");
    }

    public Option<JSONObject> getIntrospectionResponse() {
        return get("introspection_response", JSONObject.class);
    }

    public Option<String> getLogoutUri() {
        return get("logout_uri");
    }

    public Option<String> getAuthorizationUrl() {
        return get("authorization_url");
    }

    /**
     * This checks the same places as get but only asks whether the key exists. It can return true
     * where get returns None because the value is blank, null or of another type.
     */
    public boolean containsKey(String key) {
        return data.containsKey(key) ||
                this.getDiscovery().map(json -> json.has(key)).getOrElse(false) ||
                this.getUserinfo().map(json -> json.has(key)).getOrElse(false) ||
                this.getClaims().map(claims -> claims.containsKey(key)).getOrElse(false) ||
                this.getTokenResponse().map(json -> json.has(key)).getOrElse(false)
                ;
    }

    public io.vavr.collection.HashSet<String> keys() {
        // Only keys of the nested blocks are collected; top-level entries of data are not
        // included. Keys appearing in several blocks appear once in the result.
        return List.<Option<Iterator<String>>>of(
                getDiscovery().map(JSONObject::keys),
                getUserinfo().map(JSONObject::keys),
                getClaims().map(Map::keySet).map(Set::iterator),
                getTokenResponse().map(JSONObject::keys)
        ).map(maybeIterator -> maybeIterator.getOrElse(Collections.emptyIterator()))
         .map(stringIterator -> {
             // Each iterator is drained into a fresh set, so the returned set does not depend on
             // the source objects.
             final var keySet = new HashSet<String>();
             stringIterator.forEachRemaining(keySet::add);
             return io.vavr.collection.HashSet.ofAll(keySet);
         })
         .fold(io.vavr.collection.HashSet.empty(), io.vavr.collection.HashSet::addAll);
    }

    /**
     * Returns the information contained inside this <code>OidcData</code>
     * instance as JSON-formatted data.
     *
     * @return Either an error or the stringified data.
     */
    public Either<String, String> dataAsJsonString() {
       // Only the top-level map is written. Nested blocks are included as whatever JsonMapping
       // makes of their values, and a mapping failure becomes a Left with this error code.
       return JsonMapping.Write.mapAsJson(this.data.toJavaMap())
               .map(JSONObject::toString)
               .fold(
                    throwable -> Either.left(Util.createErrorMessage(
                               "OIDC-CISI9BYQJB",
                               "Failed to parse json string"
                   )),
                   Either::right
               );
    }

    /**
     * Creates a string-based description of the data held
     * within a <code>OidcData</code> instance.
     *
     * @return a string-based description
     **/
    @Override
    public String toString() {
        return "OidcProcedureData{data=" + sanitizedStringRepresentation().getOrElseGet(error -> error) + '}';
    }

    // ----------------------------------
    // DURING SERIALIZATION AND DESERIALIZATION
    // here we take care of particular data values that need custom
    // serialization methods, such as the discovery, userinfo and
    // token response JSON objects, which are stored as strings.
    // ----------------------------------

    private Tuple2<String, Object> serializeJsonValues(Tuple2<String, Object> kvPair) {
        // These three blocks are written as JSON text, and readObject parses them back from
        // String. The key list must match the one in readObject.
        if (Predicates.isIn("discovery", "userinfo", "token_response")
                .test(kvPair._1())) {
            return Tuple.of(
                    kvPair._1(),
                    kvPair._2().toString()
            );
        }
        return kvPair;
    }

    /**
     * Map stuff to a representation which can be serialized. This has to
     * be done to special handle the JSON objects in the data.
     *
     * @param out <code>ObjectOutputStream</code> the stream to
     *            be written to
     * @throws IOException on failure
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // data is transient, so this writes none of the map; it follows as a separate object.
        out.defaultWriteObject();
        final var dataToSerialize = this.data
                .map((k, v) -> serializeJsonValues(Tuple.of(k, v)));
        // Every remaining value in the map must itself be serializable, or this throws
        // NotSerializableException.
        out.writeObject(dataToSerialize);
    }

    /**
     * Used to deserialize a data object into its original form.
     *
     * @param in the wrapper around the serialized instance
     * @throws IOException on failure
     * @throws ClassNotFoundException on failure
     */
    @SuppressWarnings({"unchecked", "unused"})
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Values under discovery, userinfo and token_response must be Strings here. Anything else
        // fails with a ClassCastException.
        final var dataIn = ((HashMap<String, Object>) in.readObject())
                .map((String k, Object v) -> Predicates.isIn("discovery", "userinfo", "token_response")
                        .test(k) ? Tuple.of(k, new JSONObject((String) v)) : Tuple.of(k, v));
        try {
            // data is final and cannot be assigned outside a constructor, so it is set through
            // reflection. Accessibility is switched back off afterwards.
            final var dataField = OidcData.class.getDeclaredField("data");
            dataField.setAccessible(true);
            dataField.set(this, dataIn);
            dataField.setAccessible(false);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Rethrown unchecked, since readObject may only declare IOException and
            // ClassNotFoundException.
            throw new RuntimeException("Could not deserialize OIDC data ", e);
        }
        in.defaultReadObject();
    }

}
