/*
 * Builds the result returned by identity-provider setup actions: a success flag, a message, an
 * optional data map and an HTTP status code. Static factories build it from parsed SAML metadata,
 * from Try results of persisting SAML or OIDC configurations, from validation errors and from
 * exceptions, with a special path for failed metadata downloads. toJsonObjectString gives the
 * response body and getHttpCode the status. The status is never written into the JSON.
 */
package org.obredor.atlaskerb.identityproviders.setup;

import com.obtetro.runtimetrust.FingerprintSSLSocketFactory;

import io.vavr.API;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.collection.Seq;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.identityproviders.OidcConfigurationWithBucket;
import org.obredor.atlaskerb.identityproviders.SamlConfigurationWithBucket;
import org.obredor.atlaskerb.saml.CertTool;

public class IdpActionResult {
    /**
     * A null value becomes None, and toJsonObjectString then leaves the key out of the body.
     */
    private final Option<Boolean> success;
    private final Option<String> message;
    private final Option<? extends Map<String, ?>> data;
    private final int httpCode;

    /**
     * Package-private, so outside this package only the factories create results. A null or empty
     * data map is stored as None; for example, fromThrowable passes null and its JSON has no data
     * key.
     */
    IdpActionResult(Boolean success, String message, Map<String, ?> data, int httpCode) {
        this.success = Option.of(success);
        this.message = Option.of(message);
        this.data = Option.of(data).filter(hashMap -> !hashMap.isEmpty());
        this.httpCode = httpCode;
    }

    /**
     * Always reports success with status 200, even when some certificates could not be read. A
     * null signing-certificate list gives an empty certificates array. Each certificate that
     * parses yields its base64 form, SHA-1 and SHA-256 fingerprints, signature algorithm, validity
     * dates and subject name.
     */
    public static IdpActionResult fromSamlMetadataParserWrapper(SamlMetadataParserWrapper metadata) {
        // Certificates that cannot be parsed end up as empty objects
        JSONArray saml_certificates = new JSONArray(
                Option.of(metadata.getSigningCerts())
                        .map(List::ofAll)
                        .getOrElse(List.empty())
                        .map(cert -> Try.of(() -> CertTool.parse(cert))
                                .mapTry((X509Certificate x509) -> HashMap.<String, Object>of(
                                        "base_64_cert", new String(Base64.getEncoder().encode(cert), StandardCharsets.UTF_8),
                                        "sha1_fingerprint", CertTool.fingerPrint(cert),
                                        "sha256_fingerprint", CertTool.sha256FingerPrint(cert),
                                        "sig_alg_name", x509.getSigAlgName(),
                                        "not_after", x509.getNotAfter(),
                                        "not_before", x509.getNotBefore(),
                                        "subject_name", x509.getSubjectDN().getName()
                                ))
                                .getOrElse(HashMap::empty))
                        .map(HashMap::toJavaMap).map(JSONObject::new)
                        .toJavaList()
        );
        return new IdpActionResult(
                true, "Metadata successfully parsed", HashMap.of(
                "certificates", saml_certificates,
                "location", metadata.getIdpLocation(),
                "single_logout_service_url", metadata.getSingleLogoutServiceUrl(),
                "use_post_binding", metadata.isUsePostBinding()
        ), 200
        );
    }

    /**
     * Try.fold sends a failure to fromThrowable, giving status 500, and a success to a 200 result
     * whose message is the configuration name followed by "successfully persisted.". The id entry
     * is listed twice with the same value, and the map keeps a single id key.
     */
    public static IdpActionResult fromSamlIdpConfigWithBucketTry(Try<SamlConfigurationWithBucket> idpConfigurationWithBucketTry) {
        return idpConfigurationWithBucketTry.fold(IdpActionResult::fromThrowable, samlConfigurationWithBucket ->
                new IdpActionResult(
                        true,
                        samlConfigurationWithBucket.getSamlIdpConfiguration().getName() + " " + "successfully persisted.",
                        HashMap.ofEntries(
                                API.Tuple("id", samlConfigurationWithBucket.getSamlIdpConfiguration().getId()),
                                API.Tuple("name", samlConfigurationWithBucket.getSamlIdpConfiguration().getName()),
                                API.Tuple("kind", samlConfigurationWithBucket.getSamlIdpConfiguration().getKind().toString()),
                                API.Tuple("protocol", samlConfigurationWithBucket.getSamlIdpConfiguration().getProtocol().toString()),
                                API.Tuple("id", samlConfigurationWithBucket.getSamlIdpConfiguration().getId()),
                                API.Tuple("non_admin_test_url", samlConfigurationWithBucket.getServiceProviderNonAdminTestURL()),
                                API.Tuple("service_provider_login_url", samlConfigurationWithBucket.getServiceProviderLoginURL())
                        ),
                        200
                ));
    }

    /**
     * Same shape as the SAML case, but without service_provider_login_url. The duplicate id entry
     * again collapses into one key, so the data holds five keys.
     */
    public static IdpActionResult fromOidcIdpConfigWithBucketTry(Try<OidcConfigurationWithBucket> oidcConfigurationWithBucketTry) {
        return oidcConfigurationWithBucketTry.fold(IdpActionResult::fromThrowable, oidcConfigurationWithBucket ->
                new IdpActionResult(
                        true,
                        oidcConfigurationWithBucket.getOidcIdpConfiguration().getName() + " " + "successfully persisted.",
                        HashMap.ofEntries(
                                API.Tuple("id", oidcConfigurationWithBucket.getOidcIdpConfiguration().getId()),
                                API.Tuple("name", oidcConfigurationWithBucket.getOidcIdpConfiguration().getName()),
                                API.Tuple("kind", oidcConfigurationWithBucket.getOidcIdpConfiguration().getKind().toString()),
                                API.Tuple("protocol", oidcConfigurationWithBucket.getOidcIdpConfiguration().getProtocol().toString()),
                                API.Tuple("non_admin_test_url", oidcConfigurationWithBucket.getServiceProviderNonAdminTestURL()),
                                API.Tuple("id", oidcConfigurationWithBucket.getOidcIdpConfiguration().getId())
                        ),
                        200
                ));
    }

    /**
     * A throwable with a null message yields a body with only "success":false, since both message
     * and data become None.
     */
    public static IdpActionResult fromThrowable(Throwable throwable) {
        return new IdpActionResult(false, throwable.getMessage(), null, 500);

    }

    /**
     * Each error becomes one key/value entry. If two errors give the same key, the map keeps one
     * value for it. An empty sequence makes the data None, so the 400 body carries only success
     * and message.
     */
    public static IdpActionResult fromValidationErrors(Seq<IdpValidationError> idpValidationErrorSeq) {
        return new IdpActionResult(
                false, "Action failed one or more validations.", HashMap.ofEntries(
                idpValidationErrorSeq.map(IdpValidationError::asShortNameTuple)),
                400
        );
    }

    /**
     * Turns a failed metadata download into a result. The fingerprint case is checked first and
     * looks only at the direct cause; other SSL failures are matched on the throwable itself, and
     * anything else falls through to a plain 500.
     */
    public static IdpActionResult fromThrowableMetadataImport(Throwable throwable, String url) {
        if (throwable.getCause() instanceof FingerprintSSLSocketFactory.FingerPrintException) {
            FingerprintSSLSocketFactory.FingerPrintException fingerPrintException = (FingerprintSSLSocketFactory.FingerPrintException) throwable.getCause();
            X509Certificate[] certs = fingerPrintException.getX509Certificates();
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and
            // removeIf on it would throw UnsupportedOperationException once an element matched.
            java.util.List<X509Certificate> certList = new ArrayList<>(Arrays.asList(certs));

            // Drop self-issued certificates when there is a chain
            if (certList.size() > 1) {
                // A certificate counts as self-issued when the hash codes of its issuer and
                // subject names are equal. For example, a chain of leaf, intermediate and root
                // keeps the first two, while a single self-issued certificate is kept because the
                // size check fails.
                certList.removeIf(cert -> cert.getIssuerDN().hashCode() == cert.getSubjectDN().hashCode());
            }

            // Works from the encoded bytes of certificates the exception already holds, so no
            // parsing is needed. A certificate whose encoding fails becomes an empty object.
            JSONArray saml_certificates = new JSONArray(
                    Option.of(certList)
                            .map(List::ofAll)
                            .getOrElse(List.empty())
                            .map(x509 -> Try.of(x509::getEncoded)
                                    .mapTry((byte[] cert) -> HashMap.<String, Object>of(
                                            "base_64_cert", new String(Base64.getEncoder().encode(cert), StandardCharsets.UTF_8),
                                            "sha1_fingerprint", CertTool.fingerPrint(cert),
                                            "sha256_fingerprint", CertTool.sha256FingerPrint(cert),
                                            "sig_alg_name", x509.getSigAlgName(),
                                            "not_after", x509.getNotAfter(),
                                            "not_before", x509.getNotBefore(),
                                            "subject_name", x509.getSubjectDN().getName()
                                    ))
                                    .getOrElse(HashMap::empty))
                            .map(HashMap::toJavaMap).map(JSONObject::new)
                            .toJavaList()
            );
            // Reported with success false but HTTP status 200. The data carries the server's
            // certificates, the url and an internal code that callers can tell apart from
            // fingerprint_needed.
            return new IdpActionResult(false,
                    "The provided fingerprint did not match the fingerprint in the certificate.",
                    HashMap.ofEntries(
                            API.Tuple("error_message", fingerPrintException.getMessage()),
                            API.Tuple("internal_error_code", "fingerprint_does_not_match"),
                            API.Tuple("metadata_url", url),
                            API.Tuple("certificates", saml_certificates)
                    ),
                    200
            );
        }
        // Also answered with status 200 and success false, with the code fingerprint_needed but no
        // certificate list.
        if (throwable instanceof SSLException) {
            return new IdpActionResult(false,
                    "SSLException: Certificate at SAML Metadata URL could not be verified. " + throwable.getMessage(),
                    HashMap.ofEntries(
                            API.Tuple("error_message", throwable.getMessage()),
                            API.Tuple("internal_error_code", "fingerprint_needed")
                    ),
                    200
            );
        }
        return fromThrowable(throwable);
    }

    /**
     * Puts the three Options into one map, drops those that are None and unwraps the rest, so a
     * missing field is left out instead of written as null. toString(0) gives unindented JSON; for
     * example, a validation failure with no errors gives {"success":false,"message":"Action failed
     * one or more validations."} in some key order.
     */
    public String toJsonObjectString() {
        return new JSONObject(
                HashMap.<String, Option<?>>ofEntries(
                        API.Tuple("success", success),
                        API.Tuple("message", message),
                        API.Tuple("data", data.map(Map::toJavaMap)))
                        .filterValues(Option::isDefined).mapValues(Option::get).toJavaMap()
        ).toString(0);
    }

    /**
     * Kept apart from the body, so callers must set the response status from this value
     * themselves.
     */
    public int getHttpCode() {
        return this.httpCode;
    }
}
