/*
 * Refreshes the signing certificates, SSO location, binding and logout URL of SAML identity
 * providers from each one's metadata URL, as a scheduled job. refreshSamlCertificatesFromMetadata
 * loads all configured IdPs and keeps the SAML ones with auto refresh on. It fetches each one's
 * metadata over a connection whose HTTPS socket factory is built from that IdP's TLS fingerprint,
 * then writes the rebuilt configuration back through IdpConfManager. Each IdP ends as Left on any
 * failure or Right on success, so one bad IdP never stops the rest. runJob turns the outcome into
 * a scheduler response, and formatMessageReport builds its message from those Left and Right
 * entries.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.obtetro.runtimetrust.FingerprintSSLSocketFactory;

import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;

import obredor.shaded.org.opensaml.saml.saml2.metadata.IDPSSODescriptor;

import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.MetadataParser;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Job runner used to refresh the SAML Single Sign-On Certificates from SAML Metadata
 */
@Component
public class UpdateCertMetadataJobRunner implements JobRunner {
    /**
     * The key is built from Class.toString(), giving "class
     * org.obredor.atlaskerb.jobs.UpdateCertMetadataJobRunner.job", so moving or renaming the class
     * changes the key.
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(UpdateCertMetadataJobRunner.class + ".job");
    private static final Logger log = LoggerFactory.getLogger(UpdateCertMetadataJobRunner.class);

    /**
     * Source of the IdP list at the start of a run, and the target written once for each IdP that
     * updates successfully.
     */
    private final IdpConfManager idpConfManager;

    @Inject
    public UpdateCertMetadataJobRunner(final IdpConfManager idpConfManager) {
        this.idpConfManager = idpConfManager;
    }

    /**
     * @return Try with the list of SAML IDPs with auto refresh enabled, left if the update failed, right if it succeeded
     */
    public Try<List<Either<SamlIdpConfiguration, SamlIdpConfiguration>>> refreshSamlCertificatesFromMetadata() {
        // One parser per run, shared by the fetch and apply steps of every IdP in this call.
        MetadataParser metadataParser = new MetadataParser();

        // Only a failure to load the IdP list fails this Try; per-IdP fetch or apply errors become
        // Left entries. Only SAML IdPs with auto refresh enabled are fetched.
        return Try.of(idpConfManager::getIdentityProviders)
            .mapTry(List::ofAll)
            .mapTry(idps -> idps
                .filter(idpConfiguration -> idpConfiguration instanceof SamlIdpConfiguration)
                .map(SamlIdpConfiguration.class::cast)
                .filter(SamlIdpConfiguration::isAutoRefreshMetadataEnabled)
                .map(idp -> {
                    // A null fingerprint is passed on as an empty string, so the socket factory
                    // never receives null.
                    String fingerprint = Option.of(idp.getTlsFingerprint()).getOrElse("");

                    // Kept as its own Try so the warning below can still print the URL, or an
                    // empty string when reading it threw.
                    Try<String> maybeMetadataURLSaved = Try.of(idp::getMetadataUrl);
                    // Each step runs only if the previous one succeeded. A malformed URI, a
                    // non-HTTP scheme failing the HttpURLConnection cast, a network error or
                    // unparsable metadata all skip to the warning and end as Left.
                    return maybeMetadataURLSaved
                        .mapTry(URI::new)
                        .mapTry(URI::toURL)
                        .mapTry(URL::openConnection)
                        .mapTry(HttpURLConnection.class::cast)
                        .flatMapTry(conn -> checkHttpURLConnectionSSL(fingerprint, conn))
                        .mapTry(URLConnection::getInputStream)
                        .mapTry(metadataParser::parse)
                        .onFailure(e -> log.warn(ErrorUtils.createErrorMessage(
                            "KSSO-2N243PO7IF",
                            String.format("Failed to automatically update metadata for IdP %s (%s), requesting metadata URL %s",
                                idp.getName(), idp.getId(), maybeMetadataURLSaved.getOrElse(""))
                        ), e))
                        .andThenTry(metadata -> {
                            // andThenTry catches, so an exception while applying the metadata
                            // here becomes a Left for this IdP only and the run goes on.
                            IDPSSODescriptor idpDesc = metadataParser.getIDPDescriptorForSaml(metadata);
                            java.util.List<byte[]> signingCerts = metadataParser.getSigningCerts(idpDesc);
                            MetadataParser.IdpSsoLocation idpLocation = metadataParser.getIdpSsoLocation(idpDesc);
                            String idpSingleLogoutServiceURL = metadataParser.getIdpSingleLogoutServiceURL(idpDesc);

                            // The builder starts from the current idp, and only the four
                            // metadata-derived settings below are replaced before saving.
                            IdpConfigurationBuilder.Saml builder = IdpConfigurationBuilder.of(idp);
                            builder.setIdpUrl(idpLocation.getLocation());
                            builder.setUsePostBinding(idpLocation.usePostBinding());
                            builder.setIdpSingleLogoutServiceURL(idpSingleLogoutServiceURL);
                            builder.setSigningCerts(signingCerts);
                            // Saved at once for each IdP, so IdPs processed earlier in the list
                            // stay updated even if a later one fails.
                            idpConfManager.updateIdpConfiguration(builder.build());

                            log.debug(String.format("Successfully updated SAML metadata for %s (%s)", idp.getName(), idp.getId()));
                        })
                        .fold(failure -> Either.left(idp), metadata -> Either.right(idp))
                        .bimap(SamlIdpConfiguration.class::cast, SamlIdpConfiguration.class::cast);
                }))
            .onFailure(e -> log.error(ErrorUtils.createErrorMessage(
                "KSSO-IT8GST58N7",
                "Exception updating SAML certificate metadata: "),
                e));
    }

    /**
     * Wraps the connection in a Try so it can join the flatMapTry chain; an exception while
     * building the socket factory becomes a failure for this IdP.
     */
    private Try<HttpURLConnection> checkHttpURLConnectionSSL(final String fingerprint, final HttpURLConnection maybeConnection) {
        return Try.of(() -> maybeConnection)
            .mapTry(maybe -> {
                HttpURLConnection connection = (HttpURLConnection) maybe;
                // Only HTTPS connections get the fingerprint-based factory; a plain HTTP
                // connection is returned untouched.
                if (connection instanceof HttpsURLConnection) {
                    HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                    // This must happen before getInputStream opens the connection, because
                    // HttpsURLConnection rejects a new socket factory once connected; the order of
                    // the chain ensures that.
                    httpsConnection.setSSLSocketFactory(new FingerprintSSLSocketFactory(fingerprint));

                    return httpsConnection;
                }
                return connection;
            });
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        Try<List<Either<SamlIdpConfiguration, SamlIdpConfiguration>>> refreshedIdps = refreshSamlCertificatesFromMetadata();

        // Success here includes runs where every IdP failed; those show up in the message text,
        // not as a failed response.
        if (refreshedIdps.isSuccess()) {
            List<Either<SamlIdpConfiguration, SamlIdpConfiguration>> idpsUpdated = refreshedIdps.get();
            return JobRunnerResponse.success(formatMessageReport(idpsUpdated));

        } else {
            Throwable e = refreshedIdps.getCause();
            // Reached only when loading or filtering the IdP list threw. The message carries the
            // exception class and text.
            return JobRunnerResponse.failed("Exception updating SAML certificate metadata: " + e.getClass() + ": " + e.getMessage());
        }
    }

    /**
     * Builds the one-line job report from the per-IdP results, falling back to an empty string if
     * building it throws.
     */
    private String formatMessageReport(final List<Either<SamlIdpConfiguration, SamlIdpConfiguration>> idpsUpdated) {
        Try<String> report = Try.of(() -> {
            List<String> failedIdps = idpsUpdated
                .filter(Either::isLeft)
                .map(Either::getLeft)
                .map(failedIdp -> String.format("%s (%s)", failedIdp.getName(), failedIdp.getId()));

            List<String> successIdps = idpsUpdated
                .filter(Either::isRight)
                .map(Either::get)
                .map(idp -> String.format("%s (%s)", idp.getName(), idp.getId()));

            // Failures take precedence. Left A(1), Left B(2), Right C(3) gives "Failed to update
            // SAML metadata for IdP(s): [A (1), B (2)]", and the success count is not reported.
            if (failedIdps.nonEmpty()) {
                return String.format("Failed to update SAML metadata for IdP(s): [%s]",
                    failedIdps.intersperse(", ")
                        .foldLeft("", String::concat));

            } else if (successIdps.nonEmpty()) {
                // For example, two Right entries and no Left give "Successfully updated SAML
                // metadata for 2 IdP(s)".
                return String.format("Successfully updated SAML metadata for %d IdP(s)", successIdps.size());
            }

            // Reached when no SAML IdP has auto refresh enabled, so the list is empty.
            return "";
        });

        return report.getOrElse("");
    }
}
