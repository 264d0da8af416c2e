/*
 * Validates an OIDC identity-provider form sent as JSON and, when every field passes, builds an
 * IdpConfigurationBuilder.Oidc. validateAndCreateOidcConfig reads the nested "idp" object and runs
 * the shared IdpValidator checks together with checks for the client id, secret, discovery URL and
 * scope. It then feeds the seven accepted values into oidcCreate. The redirect policy and the
 * enabled flag are applied afterwards to the configuration that was built. The discovery URL check
 * is the only one that goes through OidcLibWrapper, which creates OIDC data and runs its discover
 * step.
 */
package org.obredor.atlaskerb.identityproviders.setup;

import com.obtetro.oidc.OidcData;

import io.vavr.collection.CharSeq;
import io.vavr.collection.HashMap;
import io.vavr.collection.HashSet;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;
import io.vavr.control.Validation;

import jakarta.inject.Inject;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.Bucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.login.RedirectProperties;
import org.springframework.stereotype.Component;

@Component
public class OidcValidator extends IdpValidator {

    private final OidcLibWrapper oidcLibWrapper;
    private final HostApp hostApp;
    private final IdpConfManager idpConfManager;

    /**
     * All three collaborators are taken from the Bucket once, at construction.
     */
    @Inject
    public OidcValidator(Bucket bucket) {
        this.hostApp = bucket.getHostApp();
        this.idpConfManager = bucket.getIdpConfManager();
        this.oidcLibWrapper = bucket.getOidcLibWrapper();
    }

    /**
     * The result is valid only when every field check and the redirect policy pass. Even then, the
     * inner Try may still hold an exception thrown while building. On failure the error list ends
     * with MISSING_VALUES.
     */
    public Validation<Seq<IdpValidationError>, Try<IdpConfigurationBuilder.Oidc>> validateAndCreateOidcConfig(JSONObject actionObject) {

        // A missing or non-object "idp" entry becomes an empty object. Each field then reads as
        // null, or as empty text for the discovery URL, and is rejected by its own check instead
        // of throwing.
        JSONObject oidcConfigDraft = Option.of(actionObject.optJSONObject("idp")).getOrElse(JSONObject::new);

        // This is a one-element list of strategies, which the filter and fold below handle like
        // alternatives. combine gathers the errors of all seven checks. ap calls oidcCreate with
        // the values in argument order only when all of them are valid. The kind given to
        // validateScope is null when extractKind fails.
        List<Validation<Seq<IdpValidationError>, Try<IdpConfigurationBuilder.Oidc>>> buildStrategies = List.of(
                Validation.combine(
                    validateIdpId(oidcConfigDraft.optString("idp_id", null)),
                    validateClientId(oidcConfigDraft.optString("client_id", null)),
                    validateClientSecret(oidcConfigDraft.optString("client_secret", null)),
                    validateDiscoveryUrl(actionObject),
                    validateName(oidcConfigDraft.optString("display_name", null)),
                    validateKind(oidcConfigDraft.optString("kind", null)),
                    validateScope(oidcConfigDraft.optJSONArray("scope"),
                            OidcIdpConfiguration.extractKind(oidcConfigDraft.optString("kind", null)).getOrNull())
                ).ap(this::oidcCreate))
            .map(v -> {
                // The redirect policy is checked outside combine and merged by hand. When the key
                // is absent it defaults to the name of NONE.
                final Validation<IdpValidationError, RedirectProperties> validatedRedirectProperties = validateRedirectPolicy(oidcConfigDraft.optString("redirect_policy", IdpConfiguration.RedirectPolicy.NONE.name()));
                // On success the same RedirectProperties object is set as both the normal and the
                // JSM redirect properties. If the fields were invalid, map leaves their errors
                // unchanged.
                if (validatedRedirectProperties.isValid()) {
                    return v.map(oidcTry -> oidcTry
                            .map(oidc -> oidc.setRedirectProperties(validatedRedirectProperties.get()))
                            .map(oidc -> oidc.setJsmRedirectProperties(validatedRedirectProperties.get())));
                } else {
                    // If only the policy is bad, the result becomes invalid with REDIRECT_POLICY
                    // alone. If fields also failed, REDIRECT_POLICY is appended to their errors.
                    return v.isValid()
                            ? Validation.<Seq<IdpValidationError>, Try<IdpConfigurationBuilder.Oidc>>invalid(List.of(validatedRedirectProperties.getError()))
                            : v.mapError(error -> error.append(validatedRedirectProperties.getError()));
                }
            })
            .map(v -> v.map(oidcTry -> oidcTry.map(oidc -> oidc.setEnabled(oidcConfigDraft.optBoolean("is_enabled", false)))));


        // The first valid strategy is returned. Otherwise the errors of every invalid strategy are
        // joined and MISSING_VALUES is appended. For example, a blank client id and a scope
        // without openid give OIDC_CLIENT_ID, OIDC_SCOPE and then MISSING_VALUES. No
        // de-duplication is done here.
        return buildStrategies
                .filter(Validation::isValid)
                .getOrElse(Validation.invalid(
                            buildStrategies
                            .filter(Validation::isInvalid)
                            .map(Validation::getError)
                            .<Seq<IdpValidationError>>fold(                                    // note the explicit type variable!
                                    List.empty(),                      // starting value
                                    Seq::appendAll)                // combine function must return the same static type
                            .append(IdpValidationError.MISSING_VALUES))
                );
    }

    /**
     * Returns the trimmed id. Null, empty or whitespace-only input gives OIDC_CLIENT_ID.
     */
    private Validation<IdpValidationError, String> validateClientId(String potentialClientId) {
        return Option.of(potentialClientId)
                .map(CharSeq::of)
                .map(CharSeq::trim)
                .filter(cs -> cs.length() > 0)
                .map(CharSeq::toString)
                .transform(maybeClientId -> maybeClientId.isDefined()
                        ? Validation.<IdpValidationError, String>valid(maybeClientId.get())
                        : Validation.<IdpValidationError, String>invalid(IdpValidationError.OIDC_CLIENT_ID));
    }

    /**
     * Unlike the client id, an empty or blank secret is accepted and returned as empty text. Only
     * null, or a trimmed length of 6000 characters or more, gives OIDC_CLIENT_SECRET.
     */
    private Validation<IdpValidationError, String> validateClientSecret(String potentialClientSecret) {
        return Option.of(potentialClientSecret)
                .map(CharSeq::of)
                .map(CharSeq::trim)
                .filter(cs -> cs.length() < 6000)
                .transform(maybeCs -> maybeCs.isDefined()
                        ? Validation.<IdpValidationError, String>valid(maybeCs.getOrElse(CharSeq.of("")).toString())
                        : Validation.<IdpValidationError, String>invalid(IdpValidationError.OIDC_CLIENT_SECRET));
    }

    /**
     * Accepts the URL only if discovery yields data that contains an authorization_endpoint. When
     * the kind is GITHUB, the URL is accepted even if discovery fails or the URL is empty.
     */
    private Validation<IdpValidationError, String> validateDiscoveryUrl(JSONObject actionObject) {
        // The whole action object is taken because it is also passed to
        // IdpActions.confirmedTlsFingerprint along with the submitted fingerprint.
        final JSONObject idp = Option.of(actionObject.optJSONObject("idp")).getOrElse(JSONObject::new);
        final String discoveryUrl = idp.optString("discovery_url");
        // An unknown or missing kind makes this a failed Try, so the workaround entry becomes
        // empty text.
        final Try<IdpConfiguration.Kind> maybeKind = OidcIdpConfiguration.extractKind(idp.optString("kind", null));
        final Either<String, OidcData> oidcDataContext = oidcLibWrapper.createOidcData(HashMap.of(
                "discovery_url", discoveryUrl,
                "workaround", maybeKind.map(OidcIdpConfiguration::getOidcLibRepresentation).getOrElse(""),
                "trusted_tls_fingerprint", IdpActions.confirmedTlsFingerprint(idp.optString("tls_fingerprint"), actionObject)));


        // A Left from either creating the data or discovering it carries through the chain.
        // getOrElse then turns it into false for the endpoint test.
        final Either<String, OidcData> discovered = oidcDataContext.flatMap(oidcLibWrapper::discover);
        final Either<String, Boolean> authorizationEndpoint = discovered.map(data -> data.get("authorization_endpoint").isDefined());

        final boolean discoveryUrlIsValid =
                authorizationEndpoint.getOrElse(false) ||
                        maybeKind.map(kind -> kind == IdpConfiguration.Kind.GITHUB).getOrElse(false);

        return discoveryUrlIsValid
                ? Validation.valid(discoveryUrl)
                : Validation.invalid(IdpValidationError.OIDC_DISCOVERY_URL);
    }

    /**
     * Entries are converted to strings and put into a set, which removes duplicates. The set must
     * contain "openid" unless the kind is GITHUB. For example, ["openid","email","email"] gives
     * {openid, email}, while ["email"] or an empty array fails for other kinds. A null array
     * always gives OIDC_SCOPE.
     */
    private Validation<IdpValidationError, Set<String>> validateScope(JSONArray potentialScopes, IdpConfiguration.Kind kind) {
        return Option.of(potentialScopes)
                .map(JSONArray::toList)
                .map(HashSet::ofAll)
                .map(scopeSet -> scopeSet.map(Object::toString))
                .filter(scopeSet -> scopeSet.contains("openid") || kind == IdpConfiguration.Kind.GITHUB)
                .map(io.vavr.collection.Set::toJavaSet)
                .transform(scope -> scope.isDefined()
                        ? Validation.valid(scope.get())
                        : Validation.invalid(IdpValidationError.OIDC_SCOPE));
    }

    /**
     * ap calls this only with validated values. Any exception from the builder chain is captured
     * in the returned Try instead of propagating. The host app's default JIT directory is handed
     * to setJitDirectoryIfPresent.
     */
    private Try<IdpConfigurationBuilder.Oidc> oidcCreate(String id, String clientId, String clientSecret,
                                                         String discoveryUrl, String name, IdpConfiguration.Kind kind, Set<String> scope) {
        return Try.of(() -> IdpConfigurationBuilder
                .oidc(id, kind)
                .setName(name)
                .setOidcDiscoveryUrl(discoveryUrl)
                .setOidcClientId(clientId)
                .setOidcClientSecret(clientSecret)
                .setScopes(scope)
                .setJitDirectoryIfPresent(hostApp.getDefaultJitDirectory())
        );
    }

}
