/*
 * Runs the server-side steps of an identity-provider setup wizard. Each handler takes the request
 * facade, which none of them reads, and a JSON action object, and returns an IdpActionResult
 * holding a success flag, a message, a data map and an HTTP status. The OIDC and SAML create
 * handlers pick username-attribute defaults from the provider kind, validate the input, build a
 * configuration, store it through the Bucket's configuration manager and then wrap it. The
 * metadata-import handlers delegate to SamlMetadataParserWrapper. The draft handlers keep
 * wizard-state JSON in the same manager, keyed by commonWizardState.idp_id.
 */
package org.obredor.atlaskerb.identityproviders.setup;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.oidc.OidcData;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.Value;
import io.vavr.collection.HashMap;
import io.vavr.control.Option;
import io.vavr.control.Try;

import jakarta.inject.Inject;

import java.net.URL;
import java.net.URLConnection;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.Bucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.Kind;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.Protocol;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.UserActivatePolicy;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.UserLookupAttribute;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.UserNotFoundPolicy;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.UserUpdateEmailPolicy;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.UserUpdateNamePolicy;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.UsernamePolicy;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.obredor.atlaskerb.security.PinnedCertificateTrustManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.API.Match;
import static io.vavr.API.Tuple;
import static io.vavr.Predicates.isIn;

/**
 * the actual logic of interacting with the server for creating new IDPs
 */
@Component
class IdpActions {

    private final ApplicationProperties applicationProperties;
    private final Bucket bucket;
    private final OidcLibWrapper oidcLibWrapper;
    private final OidcValidator oidcValidator;
    private final SamlValidator samlValidator;
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Inject
    public IdpActions(@ComponentImport ApplicationProperties applicationProperties, Bucket bucket,
                      OidcValidator oidcValidator, SamlValidator samlValidator) {
        this.applicationProperties = applicationProperties;
        this.bucket = bucket;
        // The OIDC library wrapper is read from the bucket once, here, so this instance keeps
        // using whatever wrapper the bucket returned at construction.
        this.oidcLibWrapper = bucket.getOidcLibWrapper();
        this.oidcValidator = oidcValidator;
        this.samlValidator = samlValidator;
    }

    /**
     * Fallback result with status 400. It echoes the request's 'action' value (null when absent,
     * via opt) and lists every LegalActions constant, so the client can see which values are
     * accepted.
     */
    IdpActionResult _undefined(HttpServletRequestFacade req, JSONObject actionObject) {
        return new IdpActionResult(
                false,
                "Unrecognized action. Pass a valid JSONObject, with a legal 'action'-value.",
                HashMap.of("action", actionObject.opt("action"),
                        "legal_actions", new JSONArray(IdpActions.LegalActions.values())),
                400
        );
    }

    /**
     * Always succeeds with 200. It gives the client every option list the wizard offers, plus the
     * OIDC callback URL computed from the application properties.
     */
    IdpActionResult getStaticData(HttpServletRequestFacade req, JSONObject actionObject) {
        return new IdpActionResult(
                true,
                null,
                HashMap.ofEntries(
                        Tuple("legal_actions", new JSONArray(LegalActions.values())),
                        Tuple("legal_kinds", new JSONArray(Kind.values())),
                        Tuple("legal_sso_protocols", new JSONArray(Protocol.values())),
                        Tuple("legal_user_activate_policies", new JSONArray(UserActivatePolicy.values())),
                        Tuple("legal_user_update_name_policies", new JSONArray(UserUpdateNamePolicy.values())),
                        Tuple("legal_user_update_email_policies", new JSONArray(UserUpdateEmailPolicy.values())),
                        Tuple("legal_user_not_found_policies", new JSONArray(UserNotFoundPolicy.values())),
                        Tuple("legal_username_attributes", new JSONArray(UsernameAttribute.values())),
                        Tuple("legal_username_policies", new JSONArray(UsernamePolicy.values())),
                        Tuple("legal_user_lookup_attributes", new JSONArray(UserLookupAttribute.values())),
                        Tuple("oidc_callback_url", ResumeOidcLoginServlet.getCallbackUrl(applicationProperties))),
                200
        );
    }

    /**
     * Builds an OIDC provider from the 'idp' sub-object and the top-level username fields. The
     * validator's result is folded at the end: its left side becomes a validation-error result,
     * and its right side is chained through ConfigJit, the username, name and email attribute
     * setters, build, storage and wrapping. Any failure along that chain is logged and then turned
     * into the final result by fromOidcIdpConfigWithBucketTry.
     */
    IdpActionResult oidcCreate(HttpServletRequestFacade req, JSONObject actionObject) {
        JSONObject idp = Option.of(actionObject.optJSONObject("idp")).getOrElse(JSONObject::new);

        ConfigJit configJit = new ConfigJit(idp);
        // A missing kind, or a string that is not an exact Kind constant name, gives null and is
        // reported by the validator.
        Kind kind = Try.of(() -> Kind.valueOf(idp.optString("kind", null))).getOrNull();
        // An explicit 'username_attribute' wins, and it must be an exact UsernameAttribute
        // constant name. Otherwise the kind picks a default: OKTA gives PREFERRED_USERNAME, ADFS
        // gives UPN, and a null or unlisted kind reaches the catch-all SUB. The isIn and value
        // patterns return false on a null kind rather than throwing.
        UsernameAttribute usernameAttribute = Option.of(actionObject.optString("username_attribute", null))
                .map(UsernameAttribute::valueOf)
                .getOrElse(Match(kind).of(
                        Case($(isIn(Kind.ADFS)), UsernameAttribute.UPN),
                        Case($(isIn(Kind.WSO2, Kind.AUTH0, Kind.AWS_COGNITO)), UsernameAttribute.USERNAME),
                        Case($(isIn(Kind.AZURE_AD, Kind.KEYCLOAK, Kind.OKTA, Kind.ONELOGIN, Kind.PINGFEDERATE, Kind.SALESFORCE)),
                                UsernameAttribute.PREFERRED_USERNAME),
                        Case($(isIn(Kind.GITHUB, Kind.GITLAB, Kind.GOOGLE)), UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME),
                        Case($(), UsernameAttribute.SUB)
                ));
        // For the kinds defaulted to CUSTOM_SAML_ATTRIBUTE_NAME above, this supplies the claim to
        // read, for example GITLAB gives "nickname". Every other kind gets an empty string. Only a
        // missing or null key falls back to the default; an explicitly sent value is used as
        // given.
        String customUsernameAttributeName = Option.of(actionObject.optString("custom_username_attribute_name", null))
                .getOrElse(Match(kind).of(
                        Case($(Kind.GITHUB), "login"),
                        Case($(Kind.GITLAB), "nickname"),
                        Case($(Kind.GOOGLE), "email"),
                        Case($(), "")
                ));

        // The priority list always holds exactly one pair, the chosen attribute and its custom
        // name. The custom name is also set separately on the builder.
        List<Pair<UsernameAttribute, String>> usernameAttributePriority = new ArrayList<>();
        usernameAttributePriority.add(Pair.of(usernameAttribute, customUsernameAttributeName));

        //name and email attributes use the kind-based defaults:
        String customNameAttribute = Option.of(kind).map(Kind::getOidcDefaultNameAttribute).getOrNull();
        // With a null kind, both the name and email defaults stay null, and those nulls are passed
        // to the builder setters unchanged.
        String customEmailAttribute = Option.of(kind).map(Kind::getOidcDefaultEmailAttribute).getOrNull();

        // Order matters: validation errors short-circuit into fromValidationErrors. The
        // configuration is added to the manager before wrapWithOidcConfig runs, so a failure in
        // wrapping still leaves it stored.
        return oidcValidator.validateAndCreateOidcConfig(actionObject)
                .map(maybeOidcConfigBuilder -> maybeOidcConfigBuilder
                        .map(configJit::applyToIdpConfigBuilder) // maybe<IdpConfigurationBuilder<OidcConfig>>
                        .flatMap(Value::toTry) // try<IdpConfigurationBuilder<OidcConfig>>
                        .map(idpConfigurationBuilder -> idpConfigurationBuilder
                                .setUsernameAttributePriority(usernameAttributePriority))
                        .map(idpConfigurationBuilder -> idpConfigurationBuilder
                                .setCustomUsernameAttributeName(customUsernameAttributeName))
                        .map(idpConfigurationBuilder -> idpConfigurationBuilder
                                .setCustomNameAttribute(customNameAttribute))
                        .map(idpConfigurationBuilder -> idpConfigurationBuilder
                                .setCustomEmailAttribute(customEmailAttribute))
                        .map(IdpConfigurationBuilder.Oidc::build) // try<OidcIdpConfiguration>
                        .onSuccess(bucket.getIdpConfManager()::addIdpConfiguration)
                        .mapTry(bucket::wrapWithOidcConfig)
                        .onFailure(throwable -> log.error(throwable.getMessage()))
                ) // either<validationErrors, try<idpConfigWithBucket>>
                .fold(IdpActionResult::fromValidationErrors,
                        IdpActionResult::fromOidcIdpConfigWithBucketTry); // idpActionResult
    }

    /**
     * Asks the OIDC library to read the discovery document and returns its scopes_supported as a
     * JSON array. The workaround value comes from the required 'kind' field. The trusted
     * fingerprint is only passed on when the certificate was confirmed. A left error message from
     * the library becomes a 500 result with that message; a successful lookup becomes 200 with a
     * 'scopes_supported' entry.
     */
    private IdpActionResult oidcScopesSupportedExecute(JSONObject actionObject) {
        return oidcLibWrapper
                .createOidcData(
                        HashMap.of(
                                "discovery_url", actionObject.optString("discovery_url"),
                                "workaround", OidcIdpConfiguration.extractOidcWorkaround(actionObject.getString("kind")),
                                "trusted_tls_fingerprint", confirmedTlsFingerprint(
                                        actionObject.optString("tls_fingerprint"), actionObject
                                )
                        )
                )
                .flatMap(oidcLibWrapper::discover)
                .map(OidcData::getScopesSupported)
                .map(Value::toJavaList)
                .map(JSONArray::new)
                .map(scopeArray -> HashMap.of("scopes_supported", scopeArray))
                .fold(
                        errorMsg -> new IdpActionResult(false, errorMsg, null, 500),
                        scopeData -> new IdpActionResult(true, null, scopeData, 200)
                );
    }

    /**
     * returns the fingerprint only if the client has confirmed the certificate
     *
     * @param tlsFingerprint the fingerprint under consideration for trust
     * @param actionObject   the actionObject containing a 'cert_confirmed'-flag
     * @return tls fingerprint iff 'cert_confirmed' is true, otherwise empty string
     */
    static String confirmedTlsFingerprint(String tlsFingerprint, JSONObject actionObject) {
        // optBoolean yields false when 'cert_confirmed' is missing or not boolean-like. So
        // {"tls_fingerprint":X} alone returns "", and adding "cert_confirmed":true returns X.
        return actionObject.optBoolean("cert_confirmed") ? tlsFingerprint : "";
    }

    /**
     * First probes the discovery URL directly, with a 10 s connect timeout (1000 * 10 ms) and a 30
     * s read timeout. Only when the probe opens a stream does it run the library lookup. Any probe
     * failure is logged and reported through fromThrowableMetadataImport with the URL as sent.
     */
    IdpActionResult oidcScopesSupported(HttpServletRequestFacade req, JSONObject actionObject) {
        String tls_fingerprint = confirmedTlsFingerprint(
                actionObject.optString("tls_fingerprint"),
                actionObject
        );

        // optString never returns null, so a missing URL arrives as "". The trim-and-blank filter
        // then empties the Option, and toTry turns that into a failure that goes down the same
        // error path as an unreachable URL.
        final String discoveryUrl = actionObject.optString("discovery_url");
        return Option.of(discoveryUrl)
                .map(StringUtils::trim)
                .filter(StringUtils::isNotBlank)
                .toTry()
                .mapTry((URL::new))
                .mapTry(URL::openConnection)
                .peek(urlConnection -> urlConnection.setConnectTimeout(1000 * 10))
                .peek(urlConnection -> urlConnection.setReadTimeout(1000 * 30))
                .peek(urlConnection -> {
                    // Only HTTPS connections get the socket factory pinned to the confirmed
                    // fingerprint; a plain http URL is opened without it.
                    if (urlConnection instanceof HttpsURLConnection) {
                        ((HttpsURLConnection) urlConnection).setSSLSocketFactory(PinnedCertificateTrustManager.socketFactory(tls_fingerprint));
                    }
                })
                .mapTry(URLConnection::getInputStream)
                .onFailure(t -> log.error("HTTP connection to discovery endpoint failed", t))
                .fold(
                        throwable -> IdpActionResult.fromThrowableMetadataImport(throwable, discoveryUrl),
                        inputStream -> {
                            // The stream only proves the endpoint is reachable. It is closed with
                            // any close error ignored, and the document is then fetched again by
                            // the library call.
                            Try.run(inputStream::close);
                            return oidcScopesSupportedExecute(actionObject);
                        }
                );
    }

    /**
     * Same flow as oidcCreate, but with SAML defaults and no name or email attribute defaults.
     * Here too the configuration is handed to the manager before wrapWithSamlConfig runs, so a
     * wrapping failure comes after storage.
     */
    IdpActionResult samlCreate(HttpServletRequestFacade req, JSONObject actionObject) {
        JSONObject idp = Option.of(actionObject.optJSONObject("idp")).getOrElse(JSONObject::new);

        ConfigJit configJit = new ConfigJit(idp);
        Kind kind = Try.of(() -> Kind.valueOf(idp.optString("kind", null))).getOrNull();
        // Example: kind AZURE_AD with no explicit attribute gives NAME. An unknown or missing kind
        // gives NAME_ID, the same as the long list of named kinds.
        UsernameAttribute usernameAttribute = Option.of(actionObject.optString("username_attribute", null))
                .map(UsernameAttribute::valueOf)
                .getOrElse(Match(kind).of(
                        Case($(isIn(Kind.ADFS)), UsernameAttribute.UPN),
                        Case($(isIn(Kind.AUTH0, Kind.BITIUM, Kind.GOOGLE, Kind.KEYCLOAK, Kind.OKTA, Kind.ONELOGIN, Kind.PINGONE, Kind.PINGFEDERATE, Kind.SALESFORCE, Kind.WSO2)), UsernameAttribute.NAME_ID),
                        Case($(isIn(Kind.AZURE_AD)), UsernameAttribute.NAME),
                        Case($(isIn(Kind.AWS_COGNITO, Kind.GITHUB, Kind.GITLAB)), UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME),
                        Case($(), UsernameAttribute.NAME_ID)
                ));
        // Only AWS_COGNITO, GITHUB and GITLAB get a custom attribute name. GOOGLE, unlike in the
        // OIDC defaults, falls to the empty string.
        String customUsernameAttributeName = Option.of(actionObject.optString("custom_username_attribute_name", null))
                .getOrElse(Match(kind).of(
                        Case($(Kind.AWS_COGNITO), "username"),
                        Case($(Kind.GITHUB), "login"),
                        Case($(Kind.GITLAB), "nickname"),
                        Case($(), "")
                ));

        // One-entry priority list, mirroring the OIDC path.
        List<Pair<UsernameAttribute, String>> usernameAttributePriority = new ArrayList<>();
        usernameAttributePriority.add(Pair.of(usernameAttribute, customUsernameAttributeName));

        // flatMap(Value::toTry) turns an empty result from applyToIdpConfigBuilder into a failed
        // Try. That failure is logged and reaches fromSamlIdpConfigWithBucketTry, not the
        // validation-error branch.
        return samlValidator.validateAndCreateSamlConfig(actionObject)
                .map(maybeSamlConfigBuilder -> maybeSamlConfigBuilder
                        .map(configJit::applyToIdpConfigBuilder) // maybe<IdpConfigurationBuilder<SamlConfig>>
                        .flatMap(Value::toTry) // try<IdpConfigurationBuilder<SamlConfig>>
                        .map(idpConfigurationBuilder -> idpConfigurationBuilder
                                .setUsernameAttributePriority(usernameAttributePriority))
                        .map(idpConfigurationBuilder -> idpConfigurationBuilder
                                .setCustomUsernameAttributeName(customUsernameAttributeName))
                        .map(IdpConfigurationBuilder::build) // try<SamlConfig>
                        .onSuccess(bucket.getIdpConfManager()::addIdpConfiguration)
                        .mapTry(bucket::wrapWithSamlConfig)
                        .onFailure(throwable -> log.error(throwable.getMessage()))
                ) // either<validationErrors, try<idpConfigWithBucket>>
                .fold(IdpActionResult::fromValidationErrors,
                        IdpActionResult::fromSamlIdpConfigWithBucketTry); // idpActionResult
    }

    /**
     * A missing 'metadata' field reaches the parser as "". Parse failures go through the plain
     * fromThrowable, without URL context.
     */
    IdpActionResult samlImportMetadataFromPaste(HttpServletRequestFacade req, JSONObject actionObject) {
        return SamlMetadataParserWrapper.fromPaste(actionObject.optString("metadata"))
                .fold(
                        IdpActionResult::fromThrowable,
                        IdpActionResult::fromSamlMetadataParserWrapper
                );
    }

    /**
     * Fetches without a pinned fingerprint. Failures carry the requested URL into the result.
     */
    IdpActionResult samlImportMetadataFromUrl(HttpServletRequestFacade req, JSONObject actionObject) {
        final String metadataUrl = actionObject.optString("metadata_url");
        return SamlMetadataParserWrapper.fromUrl(metadataUrl)
                .fold(
                        throwable -> IdpActionResult.fromThrowableMetadataImport(throwable, metadataUrl),
                        IdpActionResult::fromSamlMetadataParserWrapper
                );
    }

    /**
     * Passes the fingerprint only when 'cert_confirmed' is true, and "" otherwise. This lets the
     * client retry an import from a self-signed host once the user accepts the certificate.
     */
    IdpActionResult samlImportMetadataFromSelfSignedUrl(HttpServletRequestFacade req, JSONObject actionObject) {
        final String metadataUrl = actionObject.optString("metadata_url");
        return SamlMetadataParserWrapper.fromUrl(
                metadataUrl,
                confirmedTlsFingerprint(actionObject.optString("tls_fingerprint"), actionObject)
        ).fold(
                throwable -> IdpActionResult.fromThrowableMetadataImport(throwable, metadataUrl),
                IdpActionResult::fromSamlMetadataParserWrapper
        );
    }

    /**
     * Takes the next id from the configuration manager and immediately stores a skeleton draft
     * under it, so the id is recorded before the wizard saves anything. Any exception, from nextId
     * or addDraft, becomes a fromThrowable result. Success returns the id with an empty message.
     */
    IdpActionResult idpId(HttpServletRequestFacade req, JSONObject actionObject) {
        return Try.of(() -> {
                    String idpId = bucket.getIdpConfManager().nextId();

                    JSONObject newDraft = new JSONObject();
                    JSONObject commonWizardState = new JSONObject();
                    commonWizardState.put("idp_id", idpId);
                    commonWizardState.put("display_name", "");
                    // ISO_OFFSET_DATE_TIME writes the server's local time together with its UTC
                    // offset.
                    String timestamp = OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                    commonWizardState.put("timestamp", timestamp);
                    newDraft.put("commonWizardState", commonWizardState);
                    bucket.getIdpConfManager().addDraft(newDraft);

                    return HashMap.of("idp_id", idpId);
                }).fold(
                        IdpActionResult::fromThrowable,
                        data -> new IdpActionResult(true, "", data, 200)
                );
    }

    /**
     * Expects data.commonWizardState.idp_id. getJSONObject and getString throw JSONException when
     * a key is missing, and Try turns that into a fromThrowable result. The timestamp is
     * overwritten with the current time on every store, so it records the last save.
     */
    IdpActionResult storeDraft(HttpServletRequestFacade req, JSONObject actionObject) {
        return Try.of(() -> {
                    final JSONObject data = Option.of(actionObject.getJSONObject("data"))
                            .getOrElseThrow(() -> new IllegalArgumentException("data missing from request"));
                    final String idp_id = Option.of(data.getJSONObject("commonWizardState").getString("idp_id"))
                            .getOrElseThrow(() -> new IllegalArgumentException("idp_id invalid"));

                    String timestamp = OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                    JSONObject newCommonState = data.getJSONObject("commonWizardState").put("timestamp", timestamp);
                    data.put("commonWizardState", newCommonState);
                    bucket.getIdpConfManager().addDraft(data);
                    return "Stored draft with id: " + idp_id;
                }).fold(
                        IdpActionResult::fromThrowable,
                        message -> new IdpActionResult(true, message, null, 200)
                );
    }

    /**
     * Unlike storeDraft, this reads the id from data.id rather than from commonWizardState.
     * Removal is delegated entirely to the manager.
     */
    IdpActionResult deleteDraft(HttpServletRequestFacade req, JSONObject actionObject) {
        return Try.of(() -> {
                    final JSONObject data = Option.of(actionObject.getJSONObject("data"))
                            .getOrElseThrow(() -> new IllegalArgumentException("data missing from request"));
                    final String id = Option.of(data.getString("id"))
                            .getOrElseThrow(() -> new IllegalArgumentException("id invalid"));

                    bucket.getIdpConfManager().removeDraft(id);
                    return "Deleted draft with id: " + id;
                }).fold(
                        IdpActionResult::fromThrowable,
                        message -> new IdpActionResult(true, message, null, 200)
                );
    }

    /**
     * Scans all drafts linearly for the first whose commonWizardState.idp_id equals data.id, and
     * returns it serialized as a JSON string under 'draft'. No match throws "Draft does not
     * exist". A stored draft without commonWizardState makes the whole search throw. Either
     * failure becomes a fromThrowable result.
     */
    IdpActionResult loadDraft(HttpServletRequestFacade req, JSONObject actionObject) {
        return Try.of(() -> {
                    final JSONObject data = Option.of(actionObject.getJSONObject("data"))
                            .getOrElseThrow(() -> new IllegalArgumentException("data missing from request"));
                    final String id = Option.of(data.getString("id"))
                            .getOrElseThrow(() -> new IllegalArgumentException("id invalid"));

                    Collection<JSONObject> drafts = bucket.getIdpConfManager().getDrafts();
                    return io.vavr.collection.List.ofAll(drafts).find(
                            (draft) -> draft.getJSONObject("commonWizardState").getString("idp_id").equals(id))
                            .getOrElseThrow(() -> new IllegalArgumentException("Draft does not exist")).toString();
                }).fold(
                        IdpActionResult::fromThrowable,
                        draft -> new IdpActionResult(true, "Loaded draft", HashMap.ofEntries(Tuple("draft", draft)), 200)
                );
    }

    /**
     * Each of the eleven constants is the upper-snake form of one handler name in this class, for
     * example LOAD_DRAFT and loadDraft. Both _undefined and getStaticData publish this list.
     */
    enum LegalActions {
        GET_STATIC_DATA,
        OIDC_CREATE, OIDC_SCOPES_SUPPORTED,
        SAML_CREATE, SAML_IMPORT_METADATA_FROM_PASTE, SAML_IMPORT_METADATA_FROM_URL, SAML_IMPORT_METADATA_FROM_SELF_SIGNED_URL,
        IDP_ID, STORE_DRAFT, DELETE_DRAFT, LOAD_DRAFT
    }
}
