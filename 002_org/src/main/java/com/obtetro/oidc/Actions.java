/*
 * Runs the steps of an OpenID Connect authorization-code login. Each step is a static function
 * that takes an OidcProcedureData bag and returns Either a "[CODE] message" error string or the
 * updated bag. Discovery loads provider metadata and Authentication builds the authorization URL.
 * Resume exchanges the returned code for tokens, checks the ID token and merges its claims with
 * userinfo into a profile, and SessionManagement builds a logout URI. Steps share state only
 * through keys in the bag, so later steps depend on keys written earlier or by the caller, such as
 * the state and nonce that Resume compares.
 */
package com.obtetro.oidc;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolverAdapter;
import io.vavr.API;
import io.vavr.CheckedFunction0;
import io.vavr.CheckedFunction1;
import io.vavr.Function1;
import io.vavr.Function2;
import io.vavr.Predicates;
import io.vavr.Tuple;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Groups the flow steps as nested static classes and holds no state of its own, so every result
 * depends only on the arguments and the data bag.
 */
class Actions {

    /**
     * Helpers used across the steps: required-key checks, random strings, URL assembly and error
     * formatting.
     */
    static class Util {
        /**
         * Returns the bag unchanged when every listed key is present, and otherwise a Left naming
         * each missing key in list order. Example: requirements [client_id, state] with only
         * client_id present gives "[OIDC-Z64WA8U6RK] Missing the following data: state". An empty
         * list always passes because forAll on an empty list is true.
         */
        static Either<String, OidcProcedureData> require(OidcProcedureData oidcProcedureData, List<String> requirements) {
            if (requirements.forAll(oidcProcedureData::containsKey)) {
                return Either.right(oidcProcedureData);
            } else {
                return Either.left(createErrorMessage(
                        "OIDC-Z64WA8U6RK",
                        requirements
                                .filter(x -> !oidcProcedureData.containsKey(x))
                                .intersperse(" ")
                                .foldLeft("Missing the following data: ", String::concat)
                ));
            }
        }

        /**
         * Produces the same 64-character random token as cryptoString.
         */
        static String generateId(SecureRandom secureRandom) {
            return cryptoString(secureRandom);
        }

        /**
         * Fills 48 bytes from the given SecureRandom and Base64url-encodes them. Because 48 is
         * divisible by 3, the output is exactly 64 characters with no '=' padding, using only
         * letters, digits, '-' and '_', which pass through URL encoding unchanged.
         */
        static String cryptoString(SecureRandom secureRandom) {
            final int length = 48;
            byte[] characters = new byte[length];
            secureRandom.nextBytes(characters);
            return Base64
                    .getUrlEncoder()
                    .encodeToString(characters);
        }

        static Boolean isUsingHttps(Option<String> maybeUrl) {
            return maybeUrl
                    .map(url -> url.startsWith("https://"))
                    .getOrElse(false);
        }

        /**
         * Uses form encoding, so spaces become '+' and '/' becomes "%2F". UTF-8 is a standard
         * charset in every Java runtime, so the empty-string fallback only satisfies the checked
         * exception.
         */
        static String urlEncode(String arg) {
            return Try.of(() -> URLEncoder.encode(arg, "UTF-8"))
                    .getOrElse("");
        }

        static String buildUrl(String url, HashMap<String, String> parameters) {
            return List.of(url, parameters
                    .filterValues(param -> param.trim().length() > 0)
                    .toList()
                    .map(keyValuePair -> keyValuePair._1 + "=" + urlEncode(keyValuePair._2))
                    .intersperse("&")
                    .foldLeft("", String::concat)
            )
                    .filter(s -> s.trim().length() > 0)
                    .intersperse("?")
                    .foldLeft("", String::concat);
        }

        /**
         * Example: ("OIDC-X", "bad") gives "[OIDC-X] bad". Each distinct code marks the check or
         * request that failed.
         */
        static String createErrorMessage(String code, String message) {
            return String.format("[%s] %s", code, message);
        }
    }

    /**
     * First step: loads the provider's metadata document.
     */
    static class Discovery {
        /**
         * Requires discovery_url, GETs it, parses the body as a JSONObject and stores it under
         * "discovery". An HTTP error, a non-200 status or a body that is not a JSON object becomes
         * the Left from Http.getJson.
         */
        static Either<String, OidcProcedureData> run(OidcProcedureData oidcProcedureData) {
            return oidcProcedureData
                    .require("discovery_url")
                    .flatMap(data -> data
                            .get("discovery_url", String.class)
                            .toEither(Util.createErrorMessage("OIDC-ANOESIZ585", "Failed to retrieve Discovery URL."))
                            .flatMap(discoveryUrl -> Http.getJson(oidcProcedureData.getOkHttpClient(), discoveryUrl, HashMap.empty(), JSONObject.class))
                            .map(json -> oidcProcedureData.update(HashMap.of("discovery", json)))
                    );
        }

    }

    /**
     * Builds the URL that sends the user to the identity provider.
     */
    static class Authentication {
        /**
         * Dispatches on the "workaround" value: "github" takes the fixed-endpoint path, and any
         * other value, including an absent one (read as ""), falls to generic. The catch-all case
         * means the match never fails.
         */
        static Either<String, OidcProcedureData> run(OidcProcedureData oidcProcedureData, List<String> scopes) {
            return API
                    .Match(oidcProcedureData
                            .get("workaround")
                            .getOrElse(""))
                    .of(
                            API.Case(API.$(Predicate.isEqual("github")), s -> githubAuthentication(oidcProcedureData, scopes)),
                            API.Case(API.$(), s -> generic(oidcProcedureData, scopes))
                    );
        }

        /**
         * Needs all seven listed keys, including state and nonce, which end up in the URL and are
         * later checked by Resume. Writes the result under "authorization_url". Optional values
         * such as login_hint may be absent: they become "" and buildUrl drops them.
         */
        static Either<String, OidcProcedureData> generic(OidcProcedureData oidcProcedureData, List<String> scopes) {
            return oidcProcedureData
                    .require(List.of(
                            "authorization_endpoint",
                            "client_id",
                            "redirect_uri",
                            "secure_random",
                            "http_client",
                            "state",
                            "nonce"
                    ))
                    .map(data -> data
                            .update(
                                    "authorization_url",
                                    Util.buildUrl(
                                            data.get("authorization_endpoint").getOrElse(""),
                                            getEntries(scopes, data)
                                    )
                            )
                    );
        }

        /**
         * Builds the query parameters. Five values are copied from the bag, with missing ones as
         * "" so buildUrl omits them. The compiled scope and response_type=code are added, plus one
         * provider hint: "azure_ad" sends domain_hint under that name, "google" sends the same
         * domain_hint value as "hd", and other workarounds add nothing. Example: scopes [openid,
         * email], workaround "google", domain_hint "example.org" gives scope="openid email",
         * response_type=code, hd=example.org plus the copied values.
         */
        private static HashMap<String, String> getEntries(List<String> scopes, OidcProcedureData data) {
            return HashMap
                    .ofEntries(List
                            .of("client_id", "redirect_uri", "state", "nonce", "login_hint")
                            .map(s -> Tuple.of(s, data.get(s).getOrElse("")))
                    )
                    .merge(HashMap.of(
                            "scope", compileScope(scopes),
                            "response_type", "code"
                    ))
                    .merge(API
                            .Match(data
                                    .get("workaround")
                                    .getOrElse(""))
                            .of(
                                    API.Case(API.$(Predicate.isEqual("azure_ad")), s -> HashMap.of("domain_hint", data.get("domain_hint").getOrElse(""))),
                                    API.Case(API.$(Predicate.isEqual("google")), s -> HashMap.of("hd", data.get("domain_hint").getOrElse(""))),
                                    API.Case(API.$(), s -> HashMap.empty())
                            )
                    );
        }

        /**
         * Overwrites authorization_endpoint with the fixed GitHub URL and then delegates to
         * generic. Generic still requires state and nonce, so the caller must provide them on this
         * path too.
         */
        static Either<String, OidcProcedureData> githubAuthentication(OidcProcedureData oidcProcedureData, List<String> scopes) {
            final String authorizationEndpoint = "https://github.com/login/oauth/authorize";
            return oidcProcedureData
                    .require(List.of("client_id", "redirect_uri", "secure_random", "http_client"))
                    .map(data -> data.update("authorization_endpoint", authorizationEndpoint))
                    .flatMap(data -> generic(data, scopes));
        }

        /**
         * Turns a scope list into one space-separated string. A null list becomes empty, null and
         * blank entries are dropped, entries are trimmed, and duplicates are removed keeping the
         * first occurrence. Example: [" openid", "email", null, "openid", ""] gives "openid
         * email", and an empty result is later dropped from the URL by buildUrl.
         */
        @SuppressWarnings("WeakerAccess")
        static String compileScope(List<String> scopes) {
            return Option
                    .of(scopes)
                    .getOrElse(List.empty())
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .filter(string -> !string.isEmpty())
                    .distinct()
                    .intersperse(" ")
                    .foldLeft("", String::concat);

        }
    }

    /**
     * Handles the redirect back from the identity provider: state check, code exchange, token
     * checks and profile building.
     */
    static class Resume {


        /**
         * Passes a Left through untouched. A Right survives only if its "sub" equals the subject
         * of the stored ID token claims, otherwise it becomes the OIDC-HQP1VZ666O error. It reads
         * "claims" with get(), so it must run after parseAndValidateIdToken has stored them, and
         * org.json's getString throws when the userinfo has no "sub".
         */
        static final Function2<Either<String, JSONObject>, OidcProcedureData, Either<String, JSONObject>> validateUserInfo = Function2
                .of((eitherUserinfo, data) -> eitherUserinfo
                        .filterOrElse(
                                json -> json
                                        .getString("sub")
                                        .equals(data
                                                .get("claims", Claims.class)
                                                .get()
                                                .getSubject()
                                        ),
                                invalidJson -> Util.createErrorMessage("OIDC-HQP1VZ666O", "Invalid \"sub\"-claim: Value differs between ID Token and Userinfo.")
                        )
                );

        /**
         * A null state or code is read as "". Under the "github" workaround the state is compared
         * here, with Option equality by value, before githubResume; every other workaround goes to
         * generic, which does its own state comparison.
         */
        static Either<String, OidcProcedureData> run(OidcProcedureData oidcProcedureData, String maybeState, String maybeCode) {
            final String state = Option.of(maybeState).getOrElse("");
            final String code = Option.of(maybeCode).getOrElse("");
            return API.Match(oidcProcedureData.get("workaround").getOrElse(""))
                    .of(
                            API.Case(API.$(Predicate.isEqual("github")), s -> oidcProcedureData
                                    .require(List.of("state"))
                                    .filterOrElse(
                                            data -> data.get("state").equals(Option.of(state)),
                                            invalidData -> Util.createErrorMessage("OIDC-IQ1QPNB9NK", String.format("OIDC state mismatch. Expected %s, but got %s.", invalidData.get("state").get(), state))
                                    )
                                    .flatMap(data -> githubResume(data, code))),
                            API.Case(API.$(), s -> generic(oidcProcedureData, state, code))
                    );
        }

        /**
         * Runs the GitHub sequence, and any failing step short-circuits with its Left. It sets the
         * token endpoint, trades the code for an access token, GETs /user into "userinfo" and GETs
         * /user/emails for the primary address. It then rejects an email without '@' and copies
         * the email into the userinfo JSON, stored as "profile". No ID token or claims are
         * involved on this path. Because the missing-primary case yields "", it fails the '@'
         * check with OIDC-3EVSVDCK31.
         */
        static Either<String, OidcProcedureData> githubResume(OidcProcedureData oidcProcedureData, String code) {
            final String tokenEndpoint = "https://github.com/login/oauth/access_token";
            return oidcProcedureData
                    .require(List.empty())
                    .map(data -> data.update("token_endpoint", tokenEndpoint))
                    .flatMap(data -> fetchAccessTokenFromGitHub(code, data))
                    .flatMap(data -> Http.getJson(
                            data.getOkHttpClient(),
                            "https://api.github.com/user",
                            HashMap.of("Authorization", String.format("token %s", data.get("access_token").getOrElse(""))),
                            JSONObject.class
                    ).map(json -> data.update("userinfo", json)))
                    .flatMap(data -> Http.getJson(
                            data.getOkHttpClient(),
                            "https://api.github.com/user/emails",
                            HashMap.of("Authorization", String.format("token %s", data.get("access_token").getOrElse(""))),
                            JSONArray.class
                    ).map(jsonArray -> data.update("email", extractGitHubEmailFromJsonArray(jsonArray).getOrElse(""))))
                    .filterOrElse(
                            data -> data.get("email").getOrElse("").contains("@"),
                            invalidData -> Util.createErrorMessage("OIDC-3EVSVDCK31", String.format("Unable to retrieve valid e-mail from GitHub. Found: %s", invalidData.get("email").getOrNull()))
                    )
                    .flatMap(data -> Try
                            .of(() -> data.get("userinfo", JSONObject.class).get())
                            .mapTry(userInfoJson -> userInfoJson.put("email", data.get("email").get()))
                            .toEither(Util.createErrorMessage("OIDC-EPGC7W35CM", "Unable to consolidate Github Claims into user profile."))
                            .map(profileJson -> data.update("profile", profileJson))
                    );
        }

        /**
         * Returns the "email" of the first array entry whose "primary" flag is true. A null array
         * is treated as empty, and no primary entry gives none. optString returns "" for an entry
         * without "email", so that case yields Some("") rather than none.
         */
        @SuppressWarnings("WeakerAccess")
        private static Option<String> extractGitHubEmailFromJsonArray(JSONArray jsonArray) {
            jsonArray = Option.of(jsonArray).getOrElse(new JSONArray());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject emailObject = jsonArray.optJSONObject(i);
                if (emailObject.optBoolean("primary")) {
                    return Option.of(emailObject.optString("email"));
                }
            }
            return Option.none();
        }

        /**
         * The order matters. The state is compared first, then the code is exchanged for a token
         * response, then token_type must be Bearer. The ID token is parsed and checked next, which
         * writes "claims". The optional userinfo fetch comes after that, since it compares against
         * those claims, and last the claims and userinfo are merged into "profile". Missing
         * userinfo merges as an empty object.
         */
        static Either<String, OidcProcedureData> generic(OidcProcedureData oidcProcedureData, String state, String code) {
            // Called from run, state and code are never null, so maybeState is Some. A direct null
            // state gives None, which never equals the required stored state.
            final Option<String> maybeState = Option.of(state);
            final Option<String> maybeCode = Option.of(code);
            return oidcProcedureData
                    .require(List.of(
                            "client_id",
                            "client_secret",
                            "token_endpoint",
                            "issuer",
                            "redirect_uri",
                            "state", "nonce"
                    ))
                    .filterOrElse(
                            data -> data.get("state").equals(maybeState),
                            invalidData -> Util.createErrorMessage("OIDC-IQ1QPNB9NK", String.format("OIDC state mismatch. Expected %s, but got %s.", invalidData.get("state").get(), maybeState))
                    )
                    .flatMap(data -> fetchIdTokenFromIdp(maybeCode, data))
                    .filterOrElse(
                            Resume::assertBearerToken,
                            invalidData -> Util.createErrorMessage("OIDC-RV67SUJAG2", "OIDC token type required to be 'Bearer' unless otherwise negotiated.")
                    )
                    .flatMap(Resume::parseAndValidateIdToken)
                    .flatMap(Resume::getUserInfoJson)
                    .flatMap(data -> consolidateProfileData(
                            data.get("claims", Claims.class).get(),
                            data
                                    .get("userinfo", JSONObject.class)
                                    .getOrElse(new JSONObject())
                    ).map(profileDataJson -> data.update("profile", profileDataJson)));

        }

        /**
         * Accepts the id_token from "token_response" if either parse attempt succeeds. When both
         * yield Right, the first (signed) result is used. On total failure the message joins the
         * raw token and each attempt's error with " | ". Both attempts are evaluated eagerly, so
         * the signed one may fetch the JWKS even for an unsigned token. The claims must then pass
         * three checks in order: issuer, audience containing client_id, and a non-empty sub. Only
         * then are they stored under "claims".
         */
        static Either<String, OidcProcedureData> parseAndValidateIdToken(OidcProcedureData data) {
            final Predicate<String> isAllowListedIssuer = Predicates.isIn((Object[]) data.get("issuer_allowlist", String[].class).getOrElse(new String[0]));
            // The parser rejects tokens whose "nonce" claim differs from the stored nonce,
            // tolerates 300 seconds (five minutes) of clock difference on time claims, and
            // resolves signature keys from jwks_uri on demand.
            final JwtParser jwtParser = Jwts
                    .parserBuilder()
                    .require("nonce", data.get("nonce").getOrElse(""))
                    .setAllowedClockSkewSeconds(300)
                    .setSigningKeyResolver(new SigningKeyResolverImpl(data.getOkHttpClient(), data.get("jwks_uri").getOrElse("")))
                    .build();
            // For the audience, an aud string that parses as JSON array text is used as a list,
            // and anything else is wrapped as a one-element list. Empty entries are dropped before
            // looking for client_id. Example: aud "client-1" fails JSONArray parsing and recovers
            // to ["client-1"], which matches client_id "client-1". An absent aud becomes [""],
            // filtered to empty, and is rejected.
            return data
                    .get("token_response", JSONObject.class)
                    .toEither(Util.createErrorMessage("OIDC-TEL61YMCM0", "token_response missing."))
                    .map(tokenResponse -> Try.of(() -> tokenResponse.getString("id_token")))
                    .flatMap(maybeToken -> maybeToken
                            .fold(
                                    throwable -> Either.left(Util.createErrorMessage("OIDC-ZJLKDA3Y6O", throwable.getMessage())),
                                    Either::right
                            )
                    )
                    // The token is accepted either as a signed JWT, or unsigned when it came from an HTTPS token endpoint
                    .map(idTokenString -> List
                            .of(
                                    API.Function((String signedIdToken) -> Try.of(() -> signedIdToken)
                                            .filterTry(jwtParser::isSigned)
                                            .mapTry(jwtParser::parseClaimsJws)
                                            .mapTry(Jwt::getBody)
                                            .toEither()
                                            .mapLeft(t -> Util.createErrorMessage("OIDC-ELBJ4LUBCQ", "Unable to parse id_token as RSA-signed JWT: " + t.getMessage()))
                                    ),
                                    API.Function((String unsignedIdToken) -> Try.of(() -> unsignedIdToken)
                                            .filterTry(_idTokenString -> Util.isUsingHttps(data.get("token_endpoint")))
                                            .mapTry(jwtParser::parseClaimsJwt)
                                            .mapTry(Jwt::getBody)
                                            .toEither()
                                            .mapLeft(t -> Util.createErrorMessage("OIDC-F288ZJRZ6R", "Unable to parse id_token as TLS-transported, unsigned JWT: " + t.getMessage()))
                                    )
                            )
                            .map(f -> f.apply(idTokenString))
                    )
                    .filterOrElse(
                            idTokenParsingAttempts -> idTokenParsingAttempts
                                    .map(Either::isRight)
                                    .fold(false, Boolean::logicalOr),
                            idTokenParsingAttempts -> Util.createErrorMessage(
                                    "OIDC-UXBRKQ93GH",
                                    List
                                            .of(String.format("Failed to parse id_token: %s", data
                                                    .get("token_response", JSONObject.class)
                                                    .map(tokenResponse -> tokenResponse.getString("id_token"))
                                                    .getOrElse("< MISSING >")))
                                            .appendAll(idTokenParsingAttempts
                                                    .filter(Either::isLeft)
                                                    .map(Either::getLeft)
                                            )
                                            .intersperse(" | ")
                                            .fold("", String::concat)
                            )
                    )
                    .flatMap(idTokenParsingAttempts -> idTokenParsingAttempts
                            .filter(Either::isRight)
                            .get()
                    )
                    .filterOrElse(
                            claims -> Option
                                    .of(claims.getIssuer())
                                    .filter(Predicates.anyOf(
                                            Predicates.is(data.get("issuer").getOrElse("")),
                                            isAllowListedIssuer
                                    ))
                                    .orElse(Try
                                            .of(() -> (String) claims.get("tid", String.class))
                                            .toOption()
                                            .filter(isAllowListedIssuer)
                                    )
                                    .isDefined(),
                            invalidClaims -> Util.createErrorMessage("OIDC-4MKEL6LIBS", "Issuer of ID Token not trusted."))
                    .filterOrElse(
                            claims -> Try.of(() -> new JSONArray(Option.of(claims.getAudience()).getOrElse("")))
                                    .recover(throwable -> new JSONArray().put(Option.of(claims.getAudience()).getOrElse("")))
                                    .mapTry(jsonArray -> List.ofAll(jsonArray.toList()).map(Object::toString).filter(s -> s.length() > 0).contains(data.get("client_id").getOrElse("")))
                                    .getOrElse(false)
                            ,
                            invalidClaims -> Util.createErrorMessage("OIDC-QE4SODB4P1", "Expected aud claim to be: " + data.get("client_id").getOrNull() + ", but was: " + invalidClaims.get("aud"))
                    )
                    .filterOrElse(
                            claims -> claims.getSubject() != null && !claims.getSubject().isEmpty(),
                            invalidClaims -> Util.createErrorMessage("OIDC-STFHQ38H2J", "ID Token is REQUIRED to contain a subject identifier (sub parameter). Keys that exist in claims: " + invalidClaims.keySet().toString())
                    )
                    .map(claims -> data.update("claims", claims));

        }

        /**
         * Compares token_type case-insensitively with "Bearer", so "bearer" passes. A missing
         * token_type or a missing token_response yields false and the OIDC-RV67SUJAG2 error.
         */
        private static Boolean assertBearerToken(OidcProcedureData data) {
            return data.get("token_response", JSONObject.class)
                    .map(json -> json.optString("token_type", ""))
                    .map(maybeBearerString -> maybeBearerString.equalsIgnoreCase("Bearer"))
                    .getOrElse(false);
        }

        /**
         * Picks the client authentication method by fixed preference: basic, then post, then none,
         * regardless of the order the provider lists them. Example: ["client_secret_post",
         * "client_secret_basic"] selects basic. An absent or empty list, or one with none of the
         * three, yields a Left.
         */
        private static Either<String, OidcProcedureData> fetchIdTokenFromIdp(Option<String> code, OidcProcedureData data) {
            final List<String> authMethodsSupported = data
                    .get("token_endpoint_auth_methods_supported", JSONArray.class)
                    .map(JSONArray::toList)
                    .map(List::ofAll)
                    .map(list -> list.map(Object::toString))
                    .getOrElse(List.empty());
            // option() returns none instead of throwing when no case matches, which the getOrElse
            // below turns into the Left.
            return API
                    .Match(authMethodsSupported)
                    .<Function2<Option<String>, OidcProcedureData, Either<String, OidcProcedureData>>>option(
                            API.Case(API.$(supported -> supported.contains("client_secret_basic")), API.Function(Resume::fetchIdTokenFromIdpWithBasicAuth)),
                            API.Case(API.$(supported -> supported.contains("client_secret_post")), API.Function(Resume::fetchIdTokenFromIdpWithPostAuth)),
                            API.Case(API.$(supported -> supported.contains("none")), API.Function(Resume::fetchIdTokenFromIdpWithNoAuth))
                    )
                    .map(func -> func.apply(code, data))
                    .getOrElse(Either.left("token_endpoint_auth_methods_supported at IDP not compatible."));
        }

        /**
         * Sends client_id and client_secret in an HTTP Basic Authorization header, with only
         * grant_type, code and redirect_uri in the form. Reading token_endpoint with get() relies
         * on generic having required it. An absent code is sent as "", and the method is recorded
         * under "auth_method_used".
         */
        private static Either<String, OidcProcedureData> fetchIdTokenFromIdpWithBasicAuth(Option<String> code, OidcProcedureData data) {
            return Http.postForJson(
                    data.getOkHttpClient(),
                    data.get("token_endpoint").get(),
                    HashMap.ofEntries(
                            Tuple.of("Content-Type", "application/x-www-form-urlencoded"),
                            Tuple.of("Authorization", Credentials.basic(data.get("client_id").getOrElse(""), data.get("client_secret").getOrElse("")))
                    ),
                    HashMap.of(
                            "grant_type", "authorization_code",
                            "code", code.getOrElse(""),
                            "redirect_uri", data.get("redirect_uri").getOrElse("")
                    )
            ).map(tokenJson -> data
                    .update("token_response", tokenJson)
                    .update("auth_method_used", "client_secret_basic")
            );
        }

        /**
         * Sends the client credentials as form fields instead of a header. Otherwise it matches
         * the basic variant, including recording the method used.
         */
        private static Either<String, OidcProcedureData> fetchIdTokenFromIdpWithPostAuth(Option<String> code, OidcProcedureData data) {
            return Http.postForJson(
                    data.getOkHttpClient(),
                    data.get("token_endpoint").get(),
                    HashMap.of("Content-Type", "application/x-www-form-urlencoded"),
                    HashMap.of(
                            "grant_type", "authorization_code",
                            "code", code.getOrElse(""),
                            "client_id", data.get("client_id").getOrElse(""),
                            "client_secret", data.get("client_secret").getOrElse(""),
                            "redirect_uri", data.get("redirect_uri").getOrElse("")
                    )
            ).map(tokenJson -> data
                    .update("token_response", tokenJson)
                    .update("auth_method_used", "client_secret_post")
            );
        }

        /**
         * Sends no client credentials at all, only the code grant fields, and records "none" as
         * the method used.
         */
        private static Either<String, OidcProcedureData> fetchIdTokenFromIdpWithNoAuth(Option<String> code, OidcProcedureData data) {
            return Http.postForJson(
                    data.getOkHttpClient(),
                    data.get("token_endpoint").get(),
                    HashMap.of("Content-Type", "application/x-www-form-urlencoded"),
                    HashMap.of(
                            "grant_type", "authorization_code",
                            "code", code.getOrElse(""),
                            "redirect_uri", data.get("redirect_uri").getOrElse("")
                    )
            ).map(tokenJson -> data
                    .update("token_response", tokenJson)
                    .update("auth_method_used", "none")
            );
        }

        /**
         * GitHub's token response is read as form-encoded text. The regex takes the first
         * access_token value up to the next '&', and any surrounding whitespace is trimmed.
         * Example: "access_token=abc123&scope=user&token_type=bearer" gives "abc123". No match
         * stores "", and the later API calls then send the header "token " with no value.
         */
        private static Either<String, OidcProcedureData> fetchAccessTokenFromGitHub(String code, OidcProcedureData data) {
            final Function1<String, String> extractToken = Function1.of((String s) -> {
                Matcher matcher = Pattern
                        .compile("access_token=([^&]+)")
                        .matcher(s);
                return matcher.find() ? matcher.group(1).trim() : "";
            });
            return Http.post(
                    data.getOkHttpClient(),
                    data.get("token_endpoint").get(),
                    HashMap.of(
                            "Content-Type", "application/x-www-form-urlencoded",
                            "Authorization", Credentials.basic(data.get("client_id").getOrElse(""), data.get("client_secret").getOrElse(""))
                    ),
                    HashMap.of(
                            "grant_type", "authorization_code",
                            "code", code,
                            "redirect_uri", data.get("redirect_uri").getOrElse("")
                    )
            ).map(extractToken)
                    .map(accessToken -> data.update("access_token", accessToken));
        }

        /**
         * Skips the userinfo call, returning the bag unchanged, when either access_token or
         * userinfo_endpoint is absent. Otherwise it GETs the endpoint with a Bearer header, checks
         * "sub" through validateUserInfo, and stores the result under "userinfo".
         */
        static Either<String, OidcProcedureData> getUserInfoJson(OidcProcedureData data) {
            if (data.get("access_token").isEmpty() || data.get("userinfo_endpoint").isEmpty()) {
                return Either.right(data);
            } else {
                return validateUserInfo
                        .apply(
                                Http.getJson(
                                        data.getOkHttpClient(),
                                        data.get("userinfo_endpoint").getOrElse(""),
                                        HashMap.of("Authorization", "Bearer " + data.get("access_token").getOrElse("")),
                                        JSONObject.class
                                ),
                                data)
                        .map(userinfoJson -> data.update("userinfo", userinfoJson));
            }

        }

        /**
         * Merges ID token claims with userinfo. Vavr's merge keeps the receiver's value on a key
         * clash, so claims win. Example: claims {sub:"1", email:"a@x"} with userinfo {sub:"1",
         * email:"b@x", name:"N"} gives {sub:"1", email:"a@x", name:"N"}. Nested userinfo objects
         * arrive as Java maps and lists through toMap.
         */
        private static Either<String, JSONObject> consolidateProfileData(Claims claims, JSONObject json) {
            return Try.of(() -> new JSONObject(
                    HashMap
                            .ofAll(claims)
                            .merge(HashMap.ofAll(json.toMap()))
                            .toJavaMap()
            )).toEither(Util.createErrorMessage("OIDC-K9UTXCQQTQ", "Unable to consolidate data from ID Token and UserInfo-endpoint."));
        }
    }

    /**
     * Builds the URI that ends the session at the identity provider.
     */
    static class SessionManagement {
        /**
         * Requires both the end-session endpoint and the post-logout redirect, and stores the
         * built URI under "logout_uri".
         */
        static Either<String, OidcProcedureData> run(OidcProcedureData oidcProcedureData) {
            return oidcProcedureData
                    .require(List.of("end_session_endpoint", "post_logout_redirect_uri"))
                    .map(SessionManagement::buildLogoutURI)
                    .map(logoutUri -> oidcProcedureData.update("logout_uri", logoutUri));
        }

        private static String buildLogoutURI(OidcProcedureData data) {
            return List
                    .of(
                            data.get("end_session_endpoint").getOrElse(""),
                            List.of("post_logout_redirect_uri")
                                    .filter(data::containsKey)
                                    .map(parameter -> Try
                                            .of(() -> URLEncoder.encode(data.get(parameter).getOrElse(""), "UTF-8"))
                                            .filter(url -> !url.isEmpty())
                                            .map(url -> String.format("%s=%s", parameter, url))
                                            .getOrElse("")
                                    )
                                    .intersperse("&")
                                    .foldLeft("?", String::concat)
                    )
                    .map(logoutUri -> logoutUri.equals("?") ? "" : logoutUri)
                    .foldLeft("", String::concat);
        }
    }

    /**
     * Thin OkHttp wrappers that turn every failure into a Left with an error code.
     */
    static class Http {
        /**
         * Only status 200 is accepted; any other status, including other 2xx codes, becomes an
         * error, and the response is closed. The body text is handed to T's public single-String
         * constructor via reflection, so T must have one, as JSONObject and JSONArray do. Every
         * failure, including JSON parse errors, becomes one Left that includes the requested URL.
         */
        static <T> Either<String, T> getJson(OkHttpClient okHttpClient, String url, HashMap<String, String> headers, Class<T> type) {
            return Try
                    .of(() -> okHttpClient
                            .newCall(
                                    new Request
                                            .Builder()
                                            .url(url)
                                            .headers(Headers.of(headers.toJavaMap()))
                                            .build()
                            )
                            .execute()
                    )
                    .filterTry(response -> response.code() == 200, Http::http200Error)
                    .mapTry(Response::body)
                    .mapTry(ResponseBody::string)
                    .mapTry(s -> type.getConstructor(s.getClass()).newInstance(s))
                    .fold(throwable -> Either.left(Util.createErrorMessage("OIDC-MW1EJY4X7F", "Failed performing OIDC GET request: " + throwable.getMessage() + ", requested url: " + url)), Either::right);
        }

        /**
         * A Left from post is turned into a failed Try, so HTTP failures and JSON parse failures
         * both surface under OIDC-95FRPX2LAY. The inner "[OIDC-K6JCV4L81E] ..." text ends up
         * nested inside the outer message next to the URL.
         */
        static Either<String, JSONObject> postForJson(OkHttpClient okHttpClient, String url, HashMap<String, String> headers, HashMap<String, String> data) {
            return post(okHttpClient, url, headers, data)
                    .fold(
                            left -> Try.<String>failure(new Throwable(left)),
                            Try::success
                    )
                    .mapTry(obj -> (String) obj)
                    .map(JSONObject::new)
                    .fold(
                            throwable -> Either.left(Util.createErrorMessage("OIDC-95FRPX2LAY", "Failed parsing JSON returned from OIDC POST request: " + throwable.getMessage() + ", requested url: " + url)),
                            Either::right
                    );
        }

        /**
         * Returns the raw body string of a 200 response. Form fields are added in map iteration
         * order and encoded by OkHttp's FormBody. Try.of invokes the deferred call from
         * executePostRequest, so an IOException from execute becomes a failure rather than
         * escaping.
         */
        static Either<String, String> post(OkHttpClient okHttpClient, String url, HashMap<String, String> headers, HashMap<String, String> data) {
            final FormBody.Builder formBodyBuilder = new FormBody.Builder();
            data.forEach(entry -> formBodyBuilder.add(entry._1, entry._2));
            final FormBody formBody = formBodyBuilder.build();
            return Try
                    .of(executePostRequest(okHttpClient, url, headers, formBody))
                    .filterTry(response -> response.code() == 200, Http::http200Error)
                    .mapTry(Response::body)
                    .mapTry(ResponseBody::string)
                    .fold(errorMessagePost, Either::right);
        }

        /**
         * Builds the error text before closing, because the status code and message are read from
         * the response. Closing releases the connection, since the body of a rejected response is
         * never read.
         */
        @SuppressWarnings("WeakerAccess")
        private static Throwable http200Error(Response invalidResponse) {
            final Throwable error = new SecurityException("Expected HTTP 200 OK. Actual response was HTTP " + invalidResponse.code() + " " + invalidResponse.message());
            invalidResponse.close();
            return error;
        }

        /**
         * Shared failure mapping for post, and unlike getJson it does not add the URL. postForJson
         * adds the URL in its own wrapper.
         */
        private static final Function1<Throwable, Either<String, String>> errorMessagePost = throwable -> Either.left(Util.createErrorMessage("OIDC-K6JCV4L81E", "Failed performing OIDC POST request: " + throwable.getMessage()));

        /**
         * Returns the call unexecuted so that the caller's Try.of captures exceptions thrown by
         * execute().
         */
        @SuppressWarnings("WeakerAccess")
        private static CheckedFunction0<Response> executePostRequest(OkHttpClient okHttpClient, String url, HashMap<String, String> headers, FormBody formBody) {
            return () -> okHttpClient
                    .newCall(
                            new Request
                                    .Builder()
                                    .url(url)
                                    .post(formBody)
                                    .headers(Headers.of(headers.toJavaMap()))
                                    .build()
                    )
                    .execute();
        }
    }

    /**
     * jjwt calls this resolver while checking a signed token's signature. Each call downloads the
     * JWKS again, since nothing is cached between calls.
     */
    static class SigningKeyResolverImpl extends SigningKeyResolverAdapter {
        private final String jwksUri;
        private final OkHttpClient httpClient;

        SigningKeyResolverImpl(OkHttpClient httpClient, String jwksUri) {
            this.jwksUri = jwksUri;
            this.httpClient = httpClient;
        }

        /**
         * Keeps keys whose "use" is "sig" (an absent use counts as "sig") and whose "kty" is
         * "RSA". Sorting on the boolean places kid matches last, and reversing brings them first.
         * The sort is stable, so when nothing matches, the last qualifying key in the document is
         * chosen. Example: [A kid=k1, B kid=k2] with header kid k2 gives B. A failed JWKS fetch
         * throws out of get(), and parse failures become none and then the SecurityException.
         */
        @Override
        public Key resolveSigningKey(JwsHeader header, Claims claims) {
            // Prefer the key whose kid matches the header, otherwise take any RSA signing key
            return List
                    .ofAll(Http.getJson(this.httpClient, this.jwksUri, HashMap.empty(), JSONObject.class).get().getJSONArray("keys"))
                    .map(JSONObject.class::cast)
                    .filter(k -> k.optString("use", "sig").equals("sig") && k.getString("kty").equals("RSA"))
                    .sortBy(k -> k.optString("kid").equals(header.getKeyId()))
                    .reverse()
                    .peekOption()
                    .flatMap(CheckedFunction1.lift(this::parseKey))
                    .getOrElseThrow(() -> new SecurityException("Could not resolve JWS signing key."));
        }

        /**
         * Rebuilds an RSA public key from the JWK's base64url "n" modulus and "e" exponent. Any
         * key type not containing "RSA" throws.
         */
        @SuppressWarnings("WeakerAccess")
        private Key parseKey(JSONObject key) throws NoSuchAlgorithmException, InvalidKeySpecException {
            if (key.getString("kty").contains("RSA")) {
                // Signum 1 reads the bytes as an unsigned big-endian magnitude, so a leading byte
                // with its top bit set still gives a positive value.
                BigInteger e = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("e")));
                BigInteger n = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("n")));

                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(n, e);

                return keyFactory.generatePublic(publicKeySpec);
            } else {
                throw new SecurityException("Unknown key type used to sign ID Token.");
            }
        }
    }
}
