/*
 * Validates a SAML identity-provider form sent as JSON and, when every field passes, builds an
 * IdpConfigurationBuilder.Saml. validateAndCreateSamlConfig reads the raw fields from the nested
 * "idp" object and combines the shared IdpValidator checks with SAML-specific ones. It hands the
 * eight accepted values to samlCreateWithExplicitData. The redirect policy and the enabled flag
 * are applied afterwards, in the same way as the OIDC flow. Building also fetches the metadata URL
 * through SamlMetadataParserWrapper to fill in the entity id.
 */
package org.obredor.atlaskerb.identityproviders.setup;

import io.vavr.Value;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.collection.Traversable;
import io.vavr.control.Option;
import io.vavr.control.Try;
import io.vavr.control.Validation;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.Bucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.login.RedirectProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SamlValidator extends IdpValidator {

    private final HostApp hostApp;
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Inject
    public SamlValidator(Bucket bucket) {
        this.hostApp = bucket.getHostApp();
    }

    /**
     * Errors from all checks are gathered, MISSING_VALUES is appended, and distinct removes
     * repeated codes.
     */
    public Validation<Seq<IdpValidationError>, Try<IdpConfigurationBuilder.Saml>> validateAndCreateSamlConfig(JSONObject actionObject) {
        // A missing "idp" object becomes empty, so each field reads as null and is judged by its
        // own check.
        JSONObject samlConfigDraft = Option.of(actionObject.optJSONObject("idp")).getOrElse(JSONObject::new);

        String kind = samlConfigDraft.optString("kind", null);
        String name = samlConfigDraft.optString("display_name", null);
        String location = samlConfigDraft.optString("location", null);
        JSONArray signingCerts = samlConfigDraft.optJSONArray("certificates");
        String id = samlConfigDraft.optString("idp_id", null);
        String metadataUrl = samlConfigDraft.optString("metadata_url", null);
        final String tlsFingerprint = samlConfigDraft.optString("tls_fingerprint", null);
        String metadataExportUrl = samlConfigDraft.optString("samlMetadataExportUrl", null);

        // Only the exact, case-sensitive string "Url" turns on metadata URL checking. Any other
        // value, or none, skips it.
        final boolean metadataInputMethodIsUrl = StringUtils.equals(samlConfigDraft.optString("metadata_input_method", null), "Url");
        final String redirectPolicy = samlConfigDraft.optString("redirect_policy", IdpConfiguration.RedirectPolicy.NONE.name());

        // The kind is parsed a second time with getOrNull. An invalid kind therefore reaches
        // validateMetadataExportUrl as null and skips the ADFS branch, while validateKind still
        // reports KIND.
        List<Validation<Seq<IdpValidationError>, Try<IdpConfigurationBuilder.Saml>>> validatedBuildStrategies =
                List.of(Validation.combine(validateIdpId(id),
                        validateKind(kind),
                        validateName(name),
                        validateLocation(location),
                        validateSigningCerts(signingCerts),
                        validateMetadataUrl(metadataUrl, metadataInputMethodIsUrl),
                        validateTlsFingerprint(tlsFingerprint, actionObject.optBoolean("cert_confirmed")),
                        validateMetadataExportUrl(metadataExportUrl, Try.of(() -> IdpConfiguration.Kind.valueOf(kind)).getOrNull()))
                        .ap(this::samlCreateWithExplicitData))
                        .map(v -> {
                            // A valid policy is set as both the redirect and the JSM redirect
                            // properties. A bad policy adds REDIRECT_POLICY, either alone or
                            // appended to the existing field errors.
                            final Validation<IdpValidationError, RedirectProperties> validatedRedirectProperties = validateRedirectPolicy(redirectPolicy);
                            if (validatedRedirectProperties.isValid()) {
                                return v.map(samlTry -> samlTry
                                        .map(saml -> saml.setRedirectProperties(validatedRedirectProperties.get()))
                                        .map(saml -> saml.setJsmRedirectProperties(validatedRedirectProperties.get())));
                            } else {
                                return v.isValid()
                                        ? Validation.<Seq<IdpValidationError>, Try<IdpConfigurationBuilder.Saml>>invalid(List.of(validatedRedirectProperties.getError()))
                                        : v.mapError(error -> error.append(validatedRedirectProperties.getError()));
                            }
                        })
                        .map(v -> v.map(samlTry -> samlTry.map(saml -> saml.setEnabled(samlConfigDraft.optBoolean("is_enabled", false)))));

        // For example, a blank name and an empty certificate array give DISPLAY_NAME,
        // SAML_CERTIFICATES and MISSING_VALUES, each listed once.
        return validatedBuildStrategies
                .filter(Validation::isValid)
                .getOrElse(Validation.invalid(
                        validatedBuildStrategies
                                .filter(Validation::isInvalid)
                                .map(Validation::getError)
                                .<Seq<IdpValidationError>>fold(                                    // note the explicit type variable!
                                        List.empty(),                      // starting value
                                        Seq::appendAll)                // combine function must return the same static type
                                .append(IdpValidationError.MISSING_VALUES)
                                .distinct()
                        )
                );
    }

    /**
     * This is checked only when the input method is "Url". Even then, a null or blank URL is
     * accepted as empty text. A non-blank URL only has to parse as a java.net.URI after trimming.
     * So relative text such as "abc" passes, while "a b", which contains a space, gives
     * SAML_METADATA_URL.
     */
    private Validation<IdpValidationError, String> validateMetadataUrl(String potentialMetadataUrl, boolean metadataInputMethodIsUrl) {
        if (!metadataInputMethodIsUrl) {
            return Validation.valid("");
        }

        return Option.of(potentialMetadataUrl)
                .map(StringUtils::trim)
                .filter(StringUtils::isNotBlank)
                .transform(maybeMetadataUrl -> {
                    if (maybeMetadataUrl.isEmpty()) {
                        return Validation.valid("");
                    } else {
                        return Try.of(() -> new URI(maybeMetadataUrl.get())).isSuccess()
                                ? Validation.valid(maybeMetadataUrl.get())
                                : Validation.invalid(IdpValidationError.SAML_METADATA_URL);
                    }
                });
    }

    /**
     * This check is always valid. Non-ADFS kinds get empty text. For ADFS, the trimmed URL is
     * returned, or empty text when it is null or blank, and its syntax is not checked.
     */
    private Validation<IdpValidationError, String> validateMetadataExportUrl(String potentialMetadataExportUrl, IdpConfiguration.Kind kind) {
        if (kind != IdpConfiguration.Kind.ADFS) {
            return Validation.valid("");
        }

        return Option.of(potentialMetadataExportUrl)
                .map(StringUtils::trim)
                .filter(StringUtils::isNotBlank)
                .transform(maybeMetadataUrl -> {
                    if (maybeMetadataUrl.isEmpty()) {
                        return Validation.valid("");
                    } else {
                        return Validation.valid(maybeMetadataUrl.get());
                    }
                });
    }

    /**
     * Null, blank, or text that java.net.URI cannot parse gives SAML_LOCATION. The location is
     * stored without trimming. Because loc is the same value as potentialLocation, the URI check
     * tests the submitted text.
     */
    private Validation<IdpValidationError, String> validateLocation(String potentialLocation) {
        return Option.of(potentialLocation)
                .filter(StringUtils::isNotBlank)
                .filter(loc -> Try.of(() -> new URI(potentialLocation)).isSuccess())
                .transform(maybeLocation -> maybeLocation.isDefined()
                        ? Validation.valid(maybeLocation.get())
                        : Validation.invalid(IdpValidationError.SAML_LOCATION));
    }

    /**
     * Each entry is converted with toString and decoded with the basic Base64 decoder, which
     * rejects line breaks, so wrapped PEM-style text fails. A null or empty array, or any entry
     * that fails to decode, gives SAML_CERTIFICATES for the whole list.
     */
    private Validation<IdpValidationError, java.util.List<byte[]>> validateSigningCerts(JSONArray potentialSigningCerts) {
        return Option.of(potentialSigningCerts)
                .map(List::ofAll)
                .filter(Traversable::nonEmpty)
                .flatMap(certList -> Try.of(() -> certList.map(Object::toString).map(stringCert -> Base64.getDecoder().decode(stringCert))).toOption())
                .map(Value::toJavaList)
                .transform(maybeSigningCerts -> maybeSigningCerts.isDefined()
                        ? Validation.valid(maybeSigningCerts.get())
                        : Validation.invalid(IdpValidationError.SAML_CERTIFICATES));
    }

    /**
     * A fingerprint is required only when the action's cert_confirmed flag is true. Otherwise
     * empty text is used, even if a fingerprint was submitted.
     */
    private Validation<IdpValidationError, String> validateTlsFingerprint(String tlsFingerprint, boolean isCertConfirmed) {
        if (!isCertConfirmed) {
            return Validation.valid("");
        }

        return Option.of(tlsFingerprint)
                .filter(StringUtils::isNotBlank)
                .transform(maybeTlsFingerprint -> maybeTlsFingerprint.isDefined()
                        ? Validation.valid(maybeTlsFingerprint.get())
                        : Validation.invalid(IdpValidationError.SAML_TLS_FINGERPRINT));
    }


    /**
     * Returns null when the URL is empty, unreachable or unparseable, because every failure is
     * flattened and then dropped by getOrNull. When the input method is not "Url" the URL is empty
     * text, so the result is null.
     */
    private static String lookupEntityId(String metadataUrl, String tlsFingerprint) {
        return Try.of(() -> SamlMetadataParserWrapper.fromUrl(metadataUrl, StringUtils.defaultString(tlsFingerprint)))
                    .flatMap(wrapper -> wrapper)
                    .map(SamlMetadataParserWrapper::getEntityId)
                    .getOrNull();
    }

    /**
     * Parameters arrive in the order they were given to combine. Because the entity id lookup runs
     * inside this Try, building a configuration during validation can open a connection to the
     * metadata URL.
     */
    private Try<IdpConfigurationBuilder.Saml> samlCreateWithExplicitData(String id, IdpConfiguration.Kind kind,
                                                                         String name, String location,
                                                                         java.util.List<byte[]> signingCerts,
                                                                         String metadataUrl, String tlsFingerprint,
                                                                         String samlMetadataExportUrl) {
        return Try.of(() -> IdpConfigurationBuilder
                .Saml
                .saml(id, kind)
                .setName(name)
                .setIdpUrl(location)
                .setSigningCerts(signingCerts)
                .setMetadataURL(metadataUrl)
                .setIdpEntityId(lookupEntityId(metadataUrl, tlsFingerprint))
                .setTlsFingerprint(tlsFingerprint)
                .setJitDirectoryIfPresent(hostApp.getDefaultJitDirectory()));
    }

}
