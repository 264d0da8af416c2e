/*
 * Implements the steps of an OpenID Connect login as static functions over an OidcData map, each
 * returning an Either whose Left is an error message from createErrorMessage, so any failure stops
 * the flatMap chain it sits in. Discovery fetches the provider's metadata, Authentication builds
 * the authorization URL, Resume exchanges the returned code for tokens, validates the ID Token and
 * builds a merged profile, and SessionManagement builds a logout URI. A "workaround" value equal
 * to GITHUB switches discovery, authentication and resume to GitHub-specific paths. Http wraps
 * blocking OkHttp calls and turns exceptions and non-200 responses into Left messages.
 * SigningKeyResolverImpl downloads the JWKS document to supply RSA keys while a signed ID Token is
 * parsed.
 */
package com.obtetro.oidc;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolverAdapter;
import io.vavr.API;
import io.vavr.CheckedFunction0;
import io.vavr.CheckedFunction1;
import io.vavr.Function1;
import io.vavr.Function2;
import io.vavr.Tuple2;
import io.vavr.collection.CharSeq;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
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

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.obtetro.oidc.OidcStringLiterals.GITHUB;
import static com.obtetro.oidc.Util.createErrorMessage;
import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.API.Function;
import static io.vavr.API.Match;
import static io.vavr.API.Tuple;
import static io.vavr.Predicates.anyOf;
import static io.vavr.Predicates.is;
import static io.vavr.Predicates.isIn;

/**
 * All actions of OIDC, declared as functions grouped in static nested classes.
 */
class Actions {

    /**
     * Encapsulates the OIDC session management logic.
     */
    static class SessionManagement {

        /**
         * Adds the logout-uri to the {@link OidcData}.
         */
        static Either<String, OidcData> run(OidcData oidcData) {
            // require returns Left listing the missing key names when either key is absent, so no
            // URI is built from partial data. On success the built string is stored under
            // "logout_uri".
            return oidcData
                .require(List.of("end_session_endpoint", "post_logout_redirect_uri"))
                .map(SessionManagement::buildLogoutURI)
                .map(logoutUri -> oidcData.update("logout_uri", logoutUri));
        }

        /**
         * Given {@link OidcData},
         * builds a logout-Uri from the end_session_endpoint and the URL-encoded post_logout_redirect_uri.
         */
        private static String buildLogoutURI(OidcData data) {
            // The list holds two strings: the end_session_endpoint and a query part that starts
            // with "?". Each parameter present in the data is URL-encoded; an encoding failure or
            // an empty encoded value yields "", which is still joined with "&". When neither
            // parameter is present the query part is just "?", and the map step turns it into "".
            // id_token_hint is optional here because run does not require it. Example: endpoint E,
            // no id_token_hint, post_logout_redirect_uri "x y" gives
            // "E?post_logout_redirect_uri=x+y".
            return List.of(data.get("end_session_endpoint").getOrElse(""), List.of("id_token_hint", "post_logout_redirect_uri")
                    .filter(parameter -> data.get(parameter).isDefined())
                    .map(parameter ->
                            Try.of(() -> URLEncoder.encode(data.get(parameter).getOrElse(""), "UTF-8"))
                                    .filter(value -> !value.isEmpty())
                                    .map(value -> String.format("%s=%s", parameter, value))
                                    .getOrElse("")
                    )
                    .intersperse("&")
                    .foldLeft("?", String::concat)
            )
                    .map(uri -> uri.equals("?") ? "" : uri)
                    .foldLeft("", String::concat);
        }
    }

    /**
     * Encapsulates the OIDC resume-logic.
     */
    static class Resume {

        /**
         * Validates that the "sub"-claim of the UserInfo-response matches the subject of the ID Token.
         */
        static final Function2<Either<String, JSONObject>, OidcData, Either<String, JSONObject>> validateUserInfo =
                Function2.of(
                        (userinfo, claimsData) -> userinfo
                                .filterOrElse(
                                        claims -> claims.getString("sub").equals(claimsData.get("claims", Claims.class).get().getSubject()),
                                        error -> createErrorMessage(
                                                "OIDC-HQP1VZ666O",
                                                "Invalid \"sub\"-claim: Value differs between ID Token and Userinfo."
                                        )
                                )
                );

        /**
         * Resume OIDC-operation
         *
         * @param oidcData    {@link OidcData} needed to complete the resume-operations that belong to the
         *                    initiated and suspended login.
         * @param maybeState  The state which IDP sent back to us.
         * @param maybeCode   The code which IDP sent back to us.
         * @param okHttpClient An instance of the {@link OkHttpClient}
         * @return An {@link Either} that either contains the {@link OidcData}-object
         * with added data derived from the resume-operations, or an
         * error-message.
         */
        static Either<String, OidcData> run(
                OidcData oidcData,
                String maybeState,
                String maybeCode,
                OkHttpClient okHttpClient) {

            // The IDP callback may omit state or code, so null becomes "". Later comparisons then
            // see an empty string rather than failing on null.
            String state = Option.of(maybeState).getOrElse("");
            String code = Option.of(maybeCode).getOrElse("");

            // On the GitHub path the stored state must already exist and must equal the received
            // state before any code is exchanged. A mismatch yields Left and no request is sent.
            // Every other workaround value, including none, goes to generic, which repeats the
            // state check itself.
            return Match(oidcData.get("workaround").getOrElse(""))
                    .of(
                            Case(
                                    $(Predicate.isEqual(GITHUB)),
                                    github -> oidcData
                                            .require(List.of("state"))
                                            .filterOrElse(
                                                    data -> data.get("state").equals(Option.of(state)),
                                                    data -> createErrorMessage(
                                                            "OIDC-IQ1QPNB9NK",
                                                            String.format("OIDC state mismatch. Expected %s, but got %s.", data.get("state").get(), state))
                                            )
                                            .flatMap(data -> githubResume(data, code, okHttpClient))),
                            Case($(), generic -> generic(oidcData, state, code, okHttpClient))
                    );
        }

        /**
         * Resume OIDC Login for GitHub.
         */
        static Either<String, OidcData> githubResume(OidcData oidcData, String code, OkHttpClient okHttpClient) {
            // require with an empty list always succeeds and only lifts the data into an Either.
            // The chain sets GitHub's fixed token endpoint and trades the code for an access
            // token. It then calls the user and e-mail APIs with the "token" authorization scheme
            // and keeps the primary e-mail. A value without "@", including the "" stored when no
            // primary e-mail exists, stops the login. JSONObject.put returns the same object it
            // changes, so "profile" and "userinfo" end up holding one JSONObject that now carries
            // the e-mail.
            return oidcData
                    .require(List.empty())
                    .map(d -> d.update("token_endpoint", "https://github.com/login/oauth/access_token"))
                    .flatMap(data -> fetchAccessTokenFromGitHub(code, data, okHttpClient))
                    .flatMap(data ->
                            Http.getJson(
                                    okHttpClient,
                                    "https://api.github.com/user",
                                    HashMap.of("Authorization", String.format("token %s", data.get("access_token").getOrElse(""))),
                                    JSONObject.class
                            ).map(userInfo -> data.update("userinfo", userInfo))
                    )
                    .flatMap(data ->
                            Http.getJson(
                                    okHttpClient,
                                    "https://api.github.com/user/emails",
                                    HashMap.of("Authorization", String.format("token %s", data.get("access_token").getOrElse(""))),
                                    JSONArray.class
                            )
                                    .map(emails -> data.update("email", extractGitHubEmailFromJsonArray(emails).getOrElse("")))
                    )
                    .filterOrElse(
                            data -> data.get("email").getOrElse("").contains("@"),
                            data -> createErrorMessage(
                                    "OIDC-3EVSVDCK31",
                                    String.format("Unable to retrieve valid e-mail from GitHub. Found: %s", data.get("email").getOrNull())
                            )
                    )
                    .flatMap(data ->
                            Try.of(() -> data.get("userinfo", JSONObject.class).get())
                                    .mapTry(userInfo -> userInfo.put("email", data.get("email").get()))
                                    .toEither(createErrorMessage(
                                            "OIDC-EPGC7W35CM",
                                            "Unable to consolidate Github Claims into user profile."
                                    ))
                                    .map(profileData -> data.update("profile", profileData))
                    );
        }


        /**
         * Resume OIDC Login for a generic IDP (trying to be compliant to spec).
         */
        static Either<String, OidcData> generic(
                OidcData oidcData,
                String state,
                String code,
                OkHttpClient okHttpClient
        ) {
            // run passes non-null strings, so these Options are always defined, even for "". The
            // state check below therefore compares against Some of the received value. An empty
            // received state fails against any non-empty stored state.
            Option<String> maybeState = Option.of(state);
            Option<String> maybeCode = Option.of(code);

            // The order matters. The seven required keys are checked first. Then state must match,
            // the code is exchanged for a token response, token_type must be Bearer, and the ID
            // Token is parsed and validated, which stores "claims". UserInfo is fetched when
            // possible, and claims and userinfo are merged into "profile". Each Left skips every
            // later step, so no network call happens once the state mismatches.
            return oidcData
                    .require(List.of(
                            "client_id",
                            "client_secret",
                            "token_endpoint",
                            "issuer",
                            "redirect_uri",
                            "state",
                            "nonce"

                    ))
                    .filterOrElse(
                            data -> data.get("state").equals(maybeState),
                            data -> createErrorMessage(
                                    "OIDC-IQ1QPNB9NK",
                                    String.format("OIDC state mismatch. Expected %s, but got %s.", data.get("state").get(), maybeState))
                    )
                    .flatMap(data -> fetchIdTokenFromIdp(maybeCode, data, okHttpClient))
                    .filterOrElse(
                            Resume::assertBearerToken,
                            error -> createErrorMessage(
                                    "OIDC-RV67SUJAG2",
                                    "OIDC token type required to be 'Bearer' unless otherwise negotiated."
                            )
                    )
                    .flatMap(data -> parseAndValidateIdToken(data, okHttpClient))
                    .flatMap(data -> getUserInfoJson(data, okHttpClient))
                    .flatMap(data -> {
                        // "claims" is present here because parseAndValidateIdToken stores it on
                        // its only Right path. "userinfo" is absent when getUserInfoJson skipped
                        // the call. The empty JSONObject fallback then makes the profile consist
                        // of the claims alone.
                        Claims claims = data.get("claims", Claims.class).get();
                        JSONObject userInfo = data.get("userinfo", JSONObject.class).getOrElse(new JSONObject());
                        // The merged JSONObject is stored under "profile". A consolidation failure
                        // replaces the whole result with Left.
                        return consolidateProfileData(claims, userInfo)
                                .map(consolidatedData -> data.update("profile", consolidatedData));
                    });
        }

        /**
         * Parses and validates ID Token.
         * Is compatible with usage of RSA-signed ID Tokens and TLS-transported, non-signed/unsigned ones.
         * Validates the following:
         * <ul>
         * <li>Nonce must match</li>
         * <li>Issuer must be present and trusted
         * <ul>
         *     <li>A tenant id (tid-claim) listed in the issuer allowlist is trusted as well</li>
         * </ul>
         * </li>
         * <li>Audience must be present and client_id is listed</li>
         * <li>Subject must be present</li>
         * <li>Required amr-values must be present</li>
         * </ul>
         */
        static Either<String, OidcData> parseAndValidateIdToken(OidcData data, OkHttpClient okHttpClient) {
            // The allowlist is optional. Without it the array is empty, isIn matches nothing, and
            // only an exact match with the configured issuer is trusted. The issuer check later
            // accepts the iss claim when it equals "issuer" or is allowlisted. Otherwise it
            // accepts a string tid claim that is allowlisted. Example: iss "X" and issuer "Y" with
            // allowlist ["T1"] and tid "T1" is trusted. The same token with tid "T2" is rejected.
            Predicate<String> isAllowListedIssuer = isIn(data.get("issuer_allowlist", String[].class).getOrElse(new String[0]));
            // unsecured() lets this parser accept tokens without a signature, which the unsigned
            // attempt relies on. require("nonce", ...) makes parsing throw when the token's nonce
            // differs from the stored one. The 300-second skew tolerates clocks up to five minutes
            // apart on time claims. An absent jwks_uri gives the resolver an empty URL, so key
            // lookup throws and only the signed attempt fails.
            JwtParser jwtParser = Jwts.parser()
                    .unsecured()
                    .require("nonce", data.get("nonce").getOrElse(""))
                    .setAllowedClockSkewSeconds(300)
                    .setSigningKeyResolver(new SigningKeyResolverImpl(okHttpClient, data.get("jwks_uri").getOrElse("")))
                    .build();

            // A missing token_response or a response without id_token becomes Left, the latter
            // carrying the JSON exception message. Both parse attempts always run on the token:
            // signed via the JWKS key, and unsigned only when token_endpoint uses HTTPS and
            // allow_unsigned_claims is not false, with an absent flag counting as true. The first
            // Right in list order supplies the claims. Then issuer trust, audience, non-empty
            // subject and required amr values are checked in that order. The audience set must
            // contain client_id among its non-empty entries, and a null aud becomes an empty set
            // that fails.
            return data.get("token_response", JSONObject.class)
                    .toEither(createErrorMessage(
                            "OIDC-TEL61YMCM0",
                            "token_response missing."
                    ))
                    .map(tokenResponse -> Try.of(() -> tokenResponse.getString("id_token")))
                    .flatMap(maybeToken -> maybeToken.fold(
                            throwable -> Either.left(
                                    createErrorMessage("OIDC-ZJLKDA3Y6O", throwable.getMessage())),
                            Either::right
                    ))
                    .map(idTokenString -> {
                        // Create a list of functions that each parse the ID Token differently.
                        // All functions take a String and returns an Either containing Claims if
                        // they successfully can parse the ID Token with their respective function.
                        // If applying all functions yield Left results, an error-message is returned
                        // and the login sequence halts.

                        return List.of(
                                Function(
                                        (String signedIdToken) -> Try
                                                .of(() -> signedIdToken)
                                                .filterTry(jwtParser::isSigned)
                                                .mapTry(jwtParser::parseClaimsJws)
                                                .mapTry(token -> token.getBody())
                                                .toEither()
                                                .mapLeft(error ->
                                                        createErrorMessage(
                                                                "OIDC-ELBJ4LUBCQ",
                                                                "Unable to parse id_token as RSA-signed JWT: " + error.getMessage()
                                                        ))
                                ),
                                Function(
                                        (String unsignedIdToken) -> Try
                                                .of(() -> unsignedIdToken)
                                                .filterTry(s -> Util.isUsingHttps(data.get("token_endpoint"))
                                                        && data.get("allow_unsigned_claims", Boolean.class).getOrElse(true))
                                                .mapTry(jwtParser::parseClaimsJwt)
                                                .mapTry(token -> token.getBody())
                                                .toEither()
                                                .mapLeft(error ->
                                                        createErrorMessage(
                                                                "OIDC-F288ZJRZ6R",
                                                                "Unable to parse id_token as TLS-transported, unsigned JWT: " + error.getMessage()
                                                        ))
                                )
                        ).map(parsingAttempt -> parsingAttempt.apply(idTokenString));
                    })
                    .filterOrElse(
                            idTokenParsingAttempts -> idTokenParsingAttempts
                                    .map(Either::isRight)
                                    .exists(isSuccessFul -> isSuccessFul),
                            idTokenParsingAttempts -> {
                                // This branch is reached only when every attempt returned Left.
                                // The first message names the raw id_token, or "< MISSING >" if it
                                // cannot be read back.
                                List<String> errorMessages = List.of(String.format("Failed to parse id_token: %s",
                                        data.get("token_response", JSONObject.class).map(json -> json.getString("id_token")).getOrElse("< MISSING >")));

                                // Each attempt's Left message follows, in the same order the
                                // attempts ran, so the signed-parse reason comes before the
                                // unsigned-parse reason.
                                errorMessages = errorMessages.appendAll(
                                        idTokenParsingAttempts
                                                .filter(Either::isLeft)
                                                .map(Either::getLeft)
                                );

                                // The parts are joined with " | " into one message. Example:
                                // "Failed to parse id_token: T | Unable to parse id_token as
                                // RSA-signed JWT: m1 | Unable to parse id_token as
                                // TLS-transported, unsigned JWT: m2".
                                return createErrorMessage(
                                        "OIDC-UXBRKQ93GH",
                                        errorMessages.intersperse(" | ").fold("", String::concat)
                                );
                            }
                    )
                    .flatMap(idTokenParsingAttempts -> idTokenParsingAttempts
                            .filter(Either::isRight)
                            .get())
                    .filterOrElse(
                            claims -> Option.of(claims.getIssuer())
                                    .filter(anyOf(is(data.get("issuer").getOrElse("")), isAllowListedIssuer))
                                    .orElse(Try.of(() -> claims.get("tid", String.class)).toOption().filter(isAllowListedIssuer))
                                    .isDefined(),
                            claims -> createErrorMessage(
                                    "OIDC-4MKEL6LIBS",
                                    "Issuer of ID Token not trusted.")
                    )

                    // Adding support for client_id expressed as array in aud-claim.
                    .filterOrElse(
                            claims -> Try.of(() -> new JSONArray(Option.of(claims.getAudience()).getOrElse(java.util.Collections.emptySet())))
                                    .recover(throwable -> new JSONArray())
                                    .mapTry(audience -> List.ofAll(audience.toList())
                                            .map(Object::toString)
                                            .filter(item -> item.length() > 0)
                                            .contains(data.get("client_id").getOrElse("")))
                                    .getOrElse(false),
                            claims -> createErrorMessage(
                                    "OIDC-QE4SODB4P1",
                                    "Expected aud claim to be: " + data.get("client_id").getOrNull() + ", but was: " + claims.get("aud")
                            )
                    )
                    .filterOrElse(
                            claims -> StringUtils.isNotEmpty(claims.getSubject()),
                            claims -> createErrorMessage(
                                    "OIDC-STFHQ38H2J",
                                    "ID Token is REQUIRED to contain a subject identifier (sub parameter). Keys that exist in claims: " + claims.keySet()
                            )
                    )
                    .filterOrElse(
                            claims -> validateAmr(data, claims),
                            claims -> createErrorMessage(
                                    "OIDC-QPUHZZ0D27",
                                    "User did not authenticate with an approved method (Required 'amr'-attribute missing from id-token.)"
                            )
                    )
                    .map(claims -> data.update("claims", claims));
        }

        /**
         * The comparison ignores case, so "bearer" and "BEARER" pass. A token response without
         * token_type reads as "" and fails. A missing token_response also yields false.
         */
        private static Boolean assertBearerToken(OidcData data) {
            return data.get("token_response", JSONObject.class)
                    .map(json -> json.optString("token_type", ""))
                    .map(bearerToken -> StringUtils.equalsIgnoreCase(bearerToken, "Bearer"))
                    .getOrElse(false);
        }

        /**
         * Picks one client authentication method for the token request from the provider's
         * advertised list. It then runs the matching fetcher, which stores the token response and
         * the method used.
         */
        private static Either<String, OidcData> fetchIdTokenFromIdp(
                Option<String> code,
                OidcData data,
                OkHttpClient okHttpClient
        ) {
            // List entries are converted with toString, so the contains checks below compare plain
            // text whatever JSON type each entry had.
            List<String> authMethodsSupported = data
                    .get("token_endpoint_auth_methods_supported", JSONArray.class)
                    .map(JSONArray::toList)
                    .map(List::ofAll)
                    .map(list -> list.map(Object::toString))
                    // OIDC Discovery: when the provider omits the list, the default is client_secret_basic.
                    .getOrElse(List.of("client_secret_basic"));

            // Match.option tries the cases in order, so client_secret_basic wins whenever it is
            // listed, then client_secret_post, then none. Example: ["private_key_jwt",
            // "client_secret_post"] selects the POST-body method. A list matching no case gives a
            // Left with a plain message that is not passed through createErrorMessage.
            return Match(authMethodsSupported)
                    .option(
                            Case($(supported -> supported.contains("client_secret_basic")), API.Function(Resume::fetchIdTokenFromIdpWithBasicAuth)),
                            Case($(supported -> supported.contains("client_secret_post")), API.Function(Resume::fetchIdTokenFromIdpWithPostAuth)),
                            Case($(supported -> supported.contains("none")), API.Function(Resume::fetchIdTokenFromIdpWithNoAuth))
                    )
                    .map(tokenFetcher -> tokenFetcher.apply(code, data, okHttpClient))
                    .getOrElse(Either.left("token_endpoint_auth_methods_supported at IDP not compatible."));
        }

        /**
         * The client_id and client_secret travel in an HTTP Basic Authorization header, and only
         * grant_type, code and redirect_uri go in the form body. token_endpoint is known to be
         * present because generic requires it before this runs. An absent code is sent as "".
         */
        private static Either<String, OidcData> fetchIdTokenFromIdpWithBasicAuth(
                Option<String> code,
                OidcData data,
                OkHttpClient okHttpClient
        ) {
            return Http.postForJson(
                    okHttpClient,
                    data.get("token_endpoint").get(),
                    HashMap.ofEntries(
                            Tuple("Content-Type", "application/x-www-form-urlencoded"),
                            Tuple("Authorization", Credentials.basic(
                                    data.get("client_id").getOrElse(""),
                                    data.get("client_secret").getOrElse("")
                            ))
                    ),
                    HashMap.of(
                            "grant_type", "authorization_code",
                            "code", code.getOrElse(""),
                            "redirect_uri", data.get("redirect_uri").getOrElse("")
                    )
            ).map(tokenResponse -> data
                    .update("token_response", tokenResponse)
                    .update("auth_method_used", "client_secret_basic")
            );
        }

        /**
         * The client_id and client_secret are sent as form fields instead of a header, matching
         * the client_secret_post method. Apart from that the request and result match the Basic
         * variant.
         */
        private static Either<String, OidcData> fetchIdTokenFromIdpWithPostAuth(
                Option<String> code,
                OidcData data,
                OkHttpClient okHttpClient
        ) {
            return Http.postForJson(
                    okHttpClient,
                    data.get("token_endpoint").get(),
                    HashMap.of(
                            "Content-Type", "application/x-www-form-urlencoded"
                    ),
                    HashMap.of(
                            "grant_type", "authorization_code",
                            "code", code.getOrElse(""),
                            "client_id", data.get("client_id").getOrElse(""),
                            "client_secret", data.get("client_secret").getOrElse(""),
                            "redirect_uri", data.get("redirect_uri").getOrElse("")
                    )
            ).map(tokenResponse -> data
                    .update("token_response", tokenResponse)
                    .update("auth_method_used", "client_secret_post")
            );
        }

        /**
         * No client credentials are sent at all, only grant_type, code and redirect_uri. The token
         * endpoint must therefore accept the code on its own.
         */
        private static Either<String, OidcData> fetchIdTokenFromIdpWithNoAuth(
                Option<String> code,
                OidcData data,
                OkHttpClient okHttpClient
        ) {
            return Http.postForJson(
                    okHttpClient,
                    data.get("token_endpoint").get(),
                    HashMap.of("Content-Type", "application/x-www-form-urlencoded"),
                    HashMap.of(
                            "grant_type", "authorization_code",
                            "code", code.getOrElse(""),
                            "redirect_uri", data.get("redirect_uri").getOrElse("")
                    )
            ).map(tokenResponse -> data
                    .update("token_response", tokenResponse)
                    .update("auth_method_used", "none")
            );
        }

        /**
         * Http.post returns the raw response body. The token is taken from it with a regex instead
         * of JSON parsing, and the trimmed value is stored under "access_token". The request uses
         * Basic credentials and the token_endpoint that githubResume set just before.
         */
        private static Either<String, OidcData> fetchAccessTokenFromGitHub(String code, OidcData data, OkHttpClient okHttpClient) {
            Function1<String, String> extractToken = Function1.of(accessTokenResponse -> {
                // The capture stops at the next "&" or at the end of the text. Example:
                // "access_token=abc&scope=user&token_type=bearer" yields "abc".
                Matcher matcher = Pattern.compile("access_token=([^&]+)").matcher(accessTokenResponse);

                if (matcher.find()) {
                    return matcher.group(1).trim();
                }

                // A body without access_token yields an empty token instead of a Left. The
                // following API calls are then made with an empty token.
                return "";
            });

            return Http.post(
                    okHttpClient,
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
            )
                    .map(extractToken)
                    .map(accessToken -> data.update("access_token", accessToken));
        }

        /**
         * Fetches the UserInfo from the IDP's userinfo-endpoint using the access token,
         * validates it and adds it to the {@link OidcData}.
         *
         * @param data     The data necessary to perform the request.
         * @param okHttpClient An instance of the {@link OkHttpClient}
         * @return Either the updated {@link OidcData}, or an error-message.
         * Notice: If the {@link OidcData} lacks access_token or userinfo_endpoint it's
         * not supposed to retrieve UserInfo and thus returns the
         * {@link OidcData}-object immediately.
         */
        static Either<String, OidcData> getUserInfoJson(OidcData data, OkHttpClient okHttpClient) {

            // The inspection of Claims is taken care of in the parseAndValidateIdToken-function.
            Option<String> maybeAccessToken = data.get("access_token");
            // Both values are read from the data as the caller or earlier steps stored them.
            // Neither is derived from the token response here.
            Option<String> maybeUserinfoEndpoint = data.get("userinfo_endpoint");

            // When either key is absent the data is returned unchanged, so "userinfo" stays unset.
            // generic then merges the claims with an empty object.
            if (maybeAccessToken.isEmpty() || maybeUserinfoEndpoint.isEmpty()) {
                // Skip the userinfo-call.
                return Either.right(data);
            }

            // A Left from the GET passes through validateUserInfo unchanged. A Right whose "sub"
            // differs from the ID Token subject becomes Left. Only a matching response is stored
            // under "userinfo".
            return validateUserInfo
                    .apply(
                            Http.getJson(
                                    okHttpClient,
                                    data.get("userinfo_endpoint").getOrElse(""),
                                    HashMap.of("Authorization", "Bearer " + data.get("access_token").getOrElse("")),
                                    JSONObject.class
                            ),
                            data
                    )
                    .map(userinfo -> data.update("userinfo", userinfo));
        }

        /**
         * Any exception while converting or merging is turned into Left with a fixed message. The
         * original exception text is dropped.
         */
        private static Either<String, JSONObject> consolidateProfileData(Claims claims, JSONObject json) {
            return Try
                    .of(() -> {
                        // Claims is a Java Map, so its entries are copied into an immutable vavr
                        // map for merging.
                        HashMap<String, Object> claimMap = HashMap.ofAll(claims);
                        HashMap<String, Object> userinfoMap = HashMap.ofAll(json.toMap());
                        // vavr merge keeps this map's value on a key collision, so ID Token claims
                        // win over UserInfo values. Keys found only in UserInfo are added.
                        // Example: claim email "a" and userinfo email "b" give "a".
                        return new JSONObject(claimMap.merge(userinfoMap).toJavaMap());
                    })
                    .toEither(createErrorMessage(
                            "OIDC-K9UTXCQQTQ",
                            "Unable to consolidate data from ID Token and UserInfo-endpoint."
                    ));
        }

        /**
         * The amr claim is first read as a String. If that throws, for instance because amr is a
         * JSON array, the collection is joined with spaces. Any failure falls back to an empty
         * sequence. The result returns true when every space-separated require_amr value appears
         * among the token's values. Example: amr ["pwd","mfa"] with require_amr "mfa" gives true,
         * and with "mfa otp" gives false.
         */
        static boolean validateAmr(OidcData data, Claims claims) {
            CharSeq idTokenClaim = Try
                    .of(() -> claims.get("amr", String.class))
                    // amr is a JSON array of strings in the OIDC spec; a space-separated string is read as well
                    .orElse(() -> Try.of(() -> List.ofAll((java.util.Collection<?>) claims.get("amr")).mkString(" ")))
                    .map(CharSeq::of)
                    .getOrElse(CharSeq::empty)
                    .trim();

            Seq<CharSeq> amrClaims = idTokenClaim
                    .split(" ");

            // An absent require_amr becomes empty, so no amr value is demanded.
            CharSeq requiredAmr = data
                    .get("require_amr")
                    .map(CharSeq::of)
                    .getOrElse(CharSeq.empty())
                    .trim();

            // Blank pieces are dropped, so doubled spaces or an empty require_amr add no
            // requirement. With no assertions left, containsAll returns true. The claim side needs
            // no such filter because only the requirements are searched for.
            Seq<CharSeq> amrAssertions = requiredAmr
                    .split(" ")
                    .filter(StringUtils::isNotBlank);

            // containsAll ignores order and how many times a value repeats, so "mfa mfa" requires
            // mfa just once.
            return amrClaims.containsAll(amrAssertions);
        }


        /**
         * Returns the e-mail of the first entry whose primary flag is true, or none when no entry
         * has it. A null array is treated as empty. optString yields "" when a primary entry has
         * no e-mail, and the "@" check in githubResume then rejects it.
         */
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
    }

    /**
     * Encapsulates the OIDC discovery-logic.
     */
    static class Discovery {

        /**
         * Given a {@link OidcData}-object,
         * run the discovery-operation, and return a new instance of OidcData that has been updated with
         * the result of the discovery-operation.
         *
         * @param oidcData    an instance of {@link OidcData}
         * @param okHttpClient An instance of the {@link OkHttpClient}
         * @return an instance of {@link OidcData}, or if that's not possible, an error-message.
         */
        static Either<String, OidcData> run(OidcData oidcData, OkHttpClient okHttpClient) {
            // GitHub provides no discovery document for this flow, so that path returns the data
            // untouched.
            Option<String> workaround = oidcData.get("workaround");

            // Other providers must have a discovery_url holding a String; otherwise the result is
            // Left. The JSON fetched from that URL is stored under "discovery". Any HTTP or
            // parsing failure from Http.getJson becomes the Left result.
            return Match(workaround.getOrElse(""))
                    .of(
                            Case($(GITHUB), github -> Either.right(oidcData)),
                            Case($(), generic -> oidcData
                                    .require("discovery_url")
                                    .flatMap(data -> data
                                            .get("discovery_url", String.class)
                                            .toEither(createErrorMessage(
                                                    "OIDC-ANOESIZ585",
                                                    "Failed to retrieve Discovery URL."
                                            ))
                                            .flatMap(discoveryUrl -> Http.getJson(okHttpClient, discoveryUrl, HashMap.empty(), JSONObject.class))
                                            .map(discoveryInfo -> oidcData.update(HashMap.of("discovery", discoveryInfo)))
                                    )
                            )
                    );
        }
    }

    /**
     * Encapsulates the OIDC authentication-logic.
     */
    static class Authentication {

        /**
         * Given {@link OidcData},
         * builds the URL of the IDPs authorization-endpoint to redirect the user to.
         *
         * @param oidcData {@link OidcData}
         * @return a modified copy of the instance,
         * or an error-message if the data is insufficient.
         */
        static Either<String, OidcData> run(OidcData oidcData, List<String> scopes) {
            // The same GITHUB test used by Resume routes the request to a fixed authorization
            // endpoint. Every other value builds from the stored authorization_endpoint.
            return Match(oidcData.get("workaround").getOrElse(""))
                    .of(
                            Case($(Predicate.isEqual(GITHUB)), github -> github(oidcData, scopes)),
                            Case($(), s -> generic(oidcData, scopes))
                    );
        }

        /**
         * Builds the authorization-URL of a generic IDP.
         */
        private static Either<String, OidcData> generic(OidcData oidcData, List<String> scopes) {
            // All five keys must be present, so state and nonce have to be generated before this
            // step. The URL is the endpoint plus the parameter map built by getParameterMap, and
            // it is stored under "authorization_url".
            return oidcData
                    .require(List.of(
                            "authorization_endpoint",
                            "client_id",
                            "redirect_uri",
                            "state",
                            "nonce"
                    ))
                    .map(data -> data.update(
                            "authorization_url",
                            Util.buildUrl(
                                    data.get("authorization_endpoint").getOrElse(""),
                                    getParameterMap(scopes, data)
                            )
                    ));
        }

        /**
         * Builds the authorization-URL using GitHub's authorization endpoint
         *
         * @param oidcData {@link OidcData}
         * @return a modified copy of the instance,
         * or an error-message if the data is insufficient.
         */
        private static Either<String, OidcData> github(OidcData oidcData, List<String> scopes) {
            // The fixed endpoint replaces any stored authorization_endpoint. generic still
            // requires state and nonce, so the GitHub path needs them as well as client_id and
            // redirect_uri.
            String authorizationEndpoint = "https://github.com/login/oauth/authorize";

            return oidcData
                    .require(List.of("client_id", "redirect_uri"))
                    .map(data -> data.update("authorization_endpoint", authorizationEndpoint))
                    .flatMap(data -> generic(data, scopes));
        }

        /**
         * Builds the query parameters for the authorization request from the data, the scopes and
         * any workaround-specific extras.
         */
        private static HashMap<String, String> getParameterMap(List<String> scopes, OidcData data) {
            // The MFA parameter is computed only when require_amr is set and the Workaround can
            // supply a tuple. Otherwise it is ("", ""), which the blank filters at the end remove.
            Tuple2<String, String> mfaParam = Option.of(data)
                    .filter(d -> d.containsKey("require_amr"))
                    .flatMap(Workaround::option)
                    .flatMap(Workaround::getMfaParameterTuple)
                    .getOrElse(Tuple("", ""));

            // The parameter name for domain_hint comes from the Workaround. When none is defined
            // the name is "", and the blank-key filter drops the whole entry.
            Tuple2<String, String> domainHintParam = Option.of(data)
                    .filter(d -> d.containsKey("domain_hint"))
                    .map(d -> Tuple(
                            Workaround.option(d).flatMap(Workaround::getDomainHintParameterName).getOrElse(""),
                            d.get("domain_hint").getOrElse("")
                    ))
                    .getOrElse(Tuple("", ""));

            // Of client_id, redirect_uri, state, nonce and login_hint, only keys present in the
            // data are kept, and scope plus response_type=code are added. Workaround extras are
            // merged only when Workaround.option yields a value, and vavr merge keeps the existing
            // value on a collision. Entries with a blank key or value are dropped last, so an
            // empty scope is never sent.
            return HashMap
                    .ofEntries(
                            List.of("client_id", "redirect_uri", "state", "nonce", "login_hint").map(key -> Tuple(key, data.get(key)))
                    )
                    .filterValues(Option::isDefined)
                    .mapValues(maybeParameter -> maybeParameter.getOrElse(""))
                    .merge(HashMap.of("scope", compileScope(scopes), "response_type", "code"))
                    .merge(
                            Workaround
                                    .option(data)
                                    .map(wa -> HashMap.ofEntries(domainHintParam, mfaParam))
                                    .getOrElse(HashMap.empty())
                    )
                    .filterKeys(StringUtils::isNotBlank)
                    .filterValues(StringUtils::isNotBlank);
        }

        /**
         * Given a list of strings,
         * removes null-values, trims whitespace, and de-duplicates.
         *
         * @param scope A {@link List} of scope string components.
         * @return an empty string if input is empty, otherwise the space-separated scope string.
         */
        static String compileScope(List<String> scope) {
            // A null list counts as empty. Nulls and entries that are blank after trimming are
            // removed, and distinct keeps the first occurrence in its original order. The rest are
            // joined with single spaces. Example: ["openid", " email ", "openid", ""] gives
            // "openid email", and an empty list gives "".
            return Option.of(scope)
                    .getOrElse(List.empty())
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .distinct()
                    .intersperse(" ")
                    .foldLeft("", String::concat);
        }
    }

    /**
     * Static class containing utility methods used by this library.
     */
    static class Util {

        /**
         * Checks given {@link OidcData} whether it has all required values to perform the requested
         * method-call.
         *
         * @param oidcData     The {@link OidcData}-object to check.
         * @param requirements The requirements to fulfill to have the data considered sufficient.
         * @return The given {@link OidcData}-object, if it contains all required keys,
         * otherwise an error-message listing the missing ones.
         */
        static Either<String, OidcData> require(OidcData oidcData, List<String> requirements) {
            // forAll on an empty requirement list is true, so require(List.empty()) always
            // succeeds.
            if (requirements.forAll(oidcData::containsKey)) {
                return Either.right(oidcData);
            }

            // Only the missing keys are listed, in requirement order and separated by spaces.
            // Example: requiring [a, b, c] with only b present gives "Missing the following data:
            // a c".
            return Either.left(
                    createErrorMessage(
                            "OIDC-Z64WA8U6RK",
                            requirements.filter(entry -> !oidcData.containsKey(entry))
                                    .intersperse(" ")
                                    .foldLeft(
                                            "Missing the following data: ",
                                            String::concat
                                    )
                    )
            );
        }

        /**
         * Creates random cryptographical string.
         *
         * @param generator is {@link SecureRandom}
         * @return a randomized, URL-safe Base64-encoded string.
         */
        @SuppressWarnings("WeakerAccess")
        static String cryptoString(SecureRandom generator) {
            // 48 bytes is a multiple of 3, so the Base64 text is exactly 64 characters with no "="
            // padding.
            byte[] characters = new byte[48];

            generator.nextBytes(characters);

            return Base64.getUrlEncoder().encodeToString(characters);
        }

        /**
         * Determines whether the given string starts with https://.
         *
         * @param maybeUrl A string we perhaps can interpret as URL.
         * @return true if present and using HTTPS, otherwise false.
         */
        static Boolean isUsingHttps(Option<String> maybeUrl) {
            return maybeUrl.map(url -> url.startsWith("https://")).getOrElse(false);
        }

        /**
         * URL-encode String.
         * Swallows exceptions and returns empty string if anything goes wrong.
         *
         * @param arg String to encode.
         * @return Encoded string.
         */
        static String urlEncode(String arg) {
            // URLEncoder applies form encoding, so a space becomes "+", not "%20".
            return Try.of(() -> URLEncoder.encode(arg, "UTF-8")).getOrElse("");
        }

        /**
         * Given an url {@link String}, and a {@link HashMap} containing query-parameters,
         * then return a valid URI-string
         */
        static String buildUrl(String url, HashMap<String, String> parameters) {
            // Parameters with blank values are dropped, and only values are URL-encoded, not keys.
            // Pairs are joined with "&" in HashMap iteration order. The URL and query are joined
            // with "?" only when both are non-blank. Example: "E" with {a: "x y"} gives "E?a=x+y",
            // and with no parameters it gives just "E".
            return List.of(
                    url,
                    parameters.filterValues(param -> param.trim().length() > 0).toList()
                            .map(keyValuePair -> keyValuePair._1 + "=" + urlEncode(keyValuePair._2))
                            .intersperse("&")
                            .foldLeft("", String::concat)
            )
                    .filter(s -> s.trim().length() > 0)
                    .intersperse("?")
                    .foldLeft("", String::concat);
        }
    }

    /**
     * Blocking OkHttp helpers in which only status 200 counts as success. Every failure, whether
     * network, status or parsing, is returned as a Left message.
     */
    static class Http {
        /**
         * Shared by post so every POST failure carries the same error code and message prefix.
         */
        private static final Function1<Throwable, Either<String, String>> errorMessagePost =
                Function1.of(error -> Either.left(createErrorMessage(
                        "OIDC-K6JCV4L81E",
                        "Failed performing OIDC POST request: " + error.getMessage()
                )));

        /**
         * Performs a HTTP GET with given url.
         *
         * @param url     An {@link String} containing an URL
         * @param headers A {@link HashMap} of headers to associate with request.
         * @return The JSON response.
         */
        @SuppressWarnings("WeakerAccess")
        static <T> Either<String, T> getJson(
                OkHttpClient client,
                String url,
                HashMap<String, String> headers,
                Class<T> responseClass) {
            // execute() blocks until the response arrives. A non-200 response is closed and turned
            // into a failure. ResponseBody.string reads and closes the body. T is built by
            // reflection through its constructor taking one String, as JSONObject and JSONArray
            // both have. Any exception along the way, including a missing constructor, becomes
            // Left naming the URL.
            return Try
                    .<Response>of(() -> client
                            .newCall(new Request.Builder()
                                    .url(url)
                                    .headers(Headers.of(headers.toJavaMap()))
                                    .build()
                            )
                            .execute()
                    )
                    .filterTry(response -> response.code() == 200, Http::closedHttp200Error)
                    .<ResponseBody>mapTry(Response::body)
                    .<String>mapTry(ResponseBody::string)
                    .<T>mapTry(jsonString ->
                            responseClass.getConstructor(jsonString.getClass())
                                    .newInstance(jsonString)
                    )
                    .fold(
                            (Throwable failure) -> Either.left(createErrorMessage(
                                    "OIDC-MW1EJY4X7F", "Failed performing OIDC GET request: " + failure.getMessage() + ", requested url: " + url)),
                            Either::right
                    );
        }

        /**
         * Perform HTTP post and return JsonObject.
         *
         * @param url     An {@link String} containing an URL
         * @param headers A {@link HashMap} of headers to associate with the request.
         * @param data    A {@link HashMap} containing the data to post.
         * @return The JSON response.
         */
        @SuppressWarnings("WeakerAccess")
        static Either<String, JSONObject> postForJson(
                OkHttpClient client,
                String url,
                HashMap<String, String> headers,
                HashMap<String, String> data
        ) {
            // A Left from post is wrapped in a Throwable whose message is that text, so HTTP
            // failures also come out as "Failed parsing JSON ..." with the POST error nested
            // inside. A body that is not a JSON object fails in JSONObject's constructor and
            // becomes the same kind of Left.
            return post(client, url, headers, data)
                    .fold(error -> Try.<String>failure(new Throwable(error)), Try::success)
                    .mapTry(String::new)
                    .map(JSONObject::new)
                    .fold(
                            throwable -> Either.left(createErrorMessage(
                                    "OIDC-95FRPX2LAY", "Failed parsing JSON returned from OIDC POST request: " + throwable.getMessage() + ", requested url: " + url)),
                            Either::right
                    );
        }

        /**
         * Performs post-request and returns the String response-value.
         *
         * @param url     The URL to post to.
         * @param headers a {@link HashMap} containing HTTP-headers
         * @param data    a {@link HashMap} containing POST-data.
         * @return String value returned, if successful. If faulty, attempts
         * to capture detailed information about the failure.
         */
        @SuppressWarnings("WeakerAccess")
        static Either<String, String> post(
                OkHttpClient okHttpClient,
                String url,
                HashMap<String, String> headers,
                HashMap<String, String> data) {

            // OkHttp's FormBody form-URL-encodes names and values. Fields follow the HashMap's
            // iteration order, not the order they were written in.
            FormBody.Builder formBodyBuilder = new FormBody.Builder();
            data.forEach(entry -> formBodyBuilder.add(entry._1, entry._2));
            FormBody formBody = formBodyBuilder.build();

            // The deferred request runs inside Try.of, so an IOException from execute becomes a
            // failure instead of being thrown. Non-200 handling and body reading then match
            // getJson.
            return Try.of(executePostRequest(okHttpClient, url, headers, formBody))
                    .filterTry(response -> response.code() == 200, Http::closedHttp200Error)
                    .<ResponseBody>mapTry(Response::body)
                    .<String>mapTry(ResponseBody::string)
                    .fold(errorMessagePost, Either::right);
        }

        /**
         * The response is closed before the error is built so a rejected response does not keep
         * its connection open. The status code and message are still readable after closing.
         */
        private static Throwable closedHttp200Error(Response invalidResponse) {
            invalidResponse.close();
            return http200Error(invalidResponse);
        }

        /**
         * Generate Throwable based on HTTP response code the response did NOT have 200 OK
         */
        static Throwable http200Error(Response invalidResponse) {
            // 401 gets a hint about client_secret. Any other code reports its number and reason
            // phrase. Example: 404 "Not Found" gives "Expected HTTP 200 OK. Actual response was
            // HTTP 404 Not Found.".
            return Match(invalidResponse.code()).of(
                    Case($(401), () -> new Throwable("Expected HTTP 200 OK. Actual response was HTTP 401 UNAUTHORIZED  Please check that your client_secret is correct.")),
                    Case($(), () -> new Throwable(String.format("Expected HTTP 200 OK. Actual response was HTTP %s %s.", invalidResponse.code(), invalidResponse.message())))
            );
        }

        /**
         * Performs a HTTP Post to given URL.
         *
         * @param url     An {@link String} containing an URL
         * @param headers A {@link HashMap} of headers to associate with the request.
         * @param body    A formatted HTTP Form post
         * @return The response.
         */
        @SuppressWarnings("WeakerAccess")
        private static CheckedFunction0<Response> executePostRequest(
                OkHttpClient client,
                String url,
                HashMap<String, String> headers,
                FormBody body
        ) {
            // Returning a lambda defers execution until Try.of at the call site invokes it. That
            // is how the Try captures exceptions thrown by execute.
            return () ->
                    client
                            .newCall(new Request.Builder()
                                    .url(url)
                                    .post(body)
                                    .headers(Headers.of(headers.toJavaMap()))
                                    .build()
                            )
                            .execute();
        }
    }
    /**
     * jjwt calls this only for signed tokens, to get the verification key. Nothing is cached, so
     * every resolution downloads the JWKS again.
     */
    static class SigningKeyResolverImpl extends SigningKeyResolverAdapter {
        private final String jwksUri;
        private final OkHttpClient httpClient;

        SigningKeyResolverImpl(OkHttpClient httpClient, String jwksUri) {
            this.jwksUri = jwksUri;
            this.httpClient = httpClient;
        }

        @Override
        public Key resolveSigningKey(JwsHeader header, Claims claims) {
            // If the download fails, get() on the Left throws. The exception propagates out of
            // parseClaimsJws and becomes the signed attempt's Left.
            JSONObject keys = Http.getJson(
                    httpClient,
                    jwksUri,
                    HashMap.empty(),
                    JSONObject.class
            ).get();

            // getJSONArray throws when "keys" is missing. Only keys whose use is "sig" and whose
            // kty is RSA are kept, and a missing use counts as "sig". sortBy on the boolean puts
            // kid matches last, and reverse brings them first. Example: [k1 kid a, k2 kid b, k3
            // kid c] with header kid b gives [k2, k3, k1], so k2 is used. With an unknown kid the
            // order is [k3, k2, k1], so the last listed key is used. A parseKey exception becomes
            // None, then a SecurityException.
            return List.ofAll(keys.getJSONArray("keys"))
                    .map(JSONObject.class::cast)
                    .filter(keyJson -> keyJson.optString("use", "sig").equals("sig") && keyJson.getString("kty").equals("RSA"))
                    .sortBy(keyJson -> keyJson.optString("kid").equals(header.getKeyId()))
                    .reverse()
                    .peekOption()
                    .flatMap(CheckedFunction1.lift(this::parseKey))
                    .getOrElseThrow(() -> new SecurityException("Could not resolve JWS signing key."));
        }

        /**
         * The JWK fields e and n are base64url-encoded big-endian bytes. Signum 1 makes each
         * BigInteger positive even when its first byte has the high bit set. getString throws when
         * e or n is absent, and the caller's lift turns that into None.
         */
        private Key parseKey(JSONObject keyJson) throws NoSuchAlgorithmException, InvalidKeySpecException {
            if (keyJson.getString("kty").contains("RSA")) {
                BigInteger exponent = new BigInteger(1, Base64.getUrlDecoder().decode(keyJson.getString("e")));
                BigInteger modulus = new BigInteger(1, Base64.getUrlDecoder().decode(keyJson.getString("n")));
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, exponent);

                return keyFactory.generatePublic(publicKeySpec);
            }

            // Any kty without "RSA" is rejected here. resolveSigningKey passes only RSA keys to
            // this method.
            throw new SecurityException("Unknown key type used to sign ID Token.");
        }
    }
}
