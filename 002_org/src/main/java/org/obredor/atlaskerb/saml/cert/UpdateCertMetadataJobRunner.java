/*
 * Scheduled job that refreshes SAML identity-provider settings from each provider's published
 * metadata. For every SAML provider with automatic refresh enabled, it opens the stored metadata
 * URL, pinning HTTPS connections to the stored TLS fingerprint, and parses the document. It then
 * writes the SSO location, binding, logout URL and signing certificates back through
 * IdpConfManager. Each provider's outcome is recorded as an Either, left for failure and right for
 * success, and runJob condenses that list into the job's report message.
 */
package org.obredor.atlaskerb.saml.cert;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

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

import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.FingerprintSSLSocketFactory;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.MetadataParser;
import org.obredor.atlaskerb.saml.SAMLIdpConfiguration;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Find SAML IdPs where automatic refresh of metadata has been enabled and update metadata.
 */
@Component
public class UpdateCertMetadataJobRunner implements JobRunner {
    /**
     * Class.toString() is used, so the key is "class
     * org.obredor...UpdateCertMetadataJobRunner.job". Changing it changes the key the job is known
     * by.
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(UpdateCertMetadataJobRunner.class + ".job");

    private static final Logger log = LoggerFactory.getLogger(UpdateCertMetadataJobRunner.class);

    private final IdpConfManager idpConfManager;

    @Inject
    public UpdateCertMetadataJobRunner(final IdpConfManager idpConfManager) {
        this.idpConfManager = idpConfManager;
    }

    /**
     * The outer Try fails only if reading or listing the providers fails; a failure for one
     * provider is caught in its own Try and becomes a Left, so the others still run. Both sides
     * hold the configuration as read before the update, not the rebuilt one.
     */
    public Try<List<Either<SAMLIdpConfiguration, SAMLIdpConfiguration>>> refreshSamlCertificatesFromMetadata() {
        // One parser instance is shared by every provider in this run.
        final MetadataParser metadataParser = new MetadataParser();

        return Try.of(idpConfManager::getIdentityProviders).mapTry(List::ofAll)
                .mapTry(idps -> idps
                    .filter(idpConfiguration -> idpConfiguration instanceof SAMLIdpConfiguration)
                    .map(SAMLIdpConfiguration.class::cast)
                    .filter(SAMLIdpConfiguration::isAutoRefreshMetadataEnabled)
                    .map(idp -> {
                        // A missing fingerprint becomes "" so the socket factory never receives
                        // null.
                        String fingerprint = Option.of(idp.getTlsFingerprint()).getOrElse("");
                        // Kept as a Try so the failure log can still show the URL, or "" if even
                        // the getter threw.
                        final Try<String> maybeMetadataURLSaved = Try.of(idp::getMetadataURL);
                        // Each step runs only if the previous one succeeded. A scheme that does
                        // not yield an HttpURLConnection fails at the cast, and a bad URL fails at
                        // URI parsing. The chain is later folded into Left(idp) on any failure and
                        // Right(idp) on success.
                        return maybeMetadataURLSaved
                                .mapTry(URI::new).mapTry(URI::toURL).mapTry(URL::openConnection)
                                .mapTry(HttpURLConnection.class::cast)
                                .flatMapTry(connection -> this.checkHttpURLConnectionSSL(fingerprint, connection))
                                .mapTry(URLConnection::getInputStream)
                                .mapTry(metadataParser::parse)
                                .onFailure(e -> log.warn(
                                        ErrorUtils.createErrorMessage("KSSO-2N243PO7IF",
                                                String.format("Failed to automatically update metadata for IdP %s (%s), requesting metadata URL %s", idp.getName(), idp.getId(), maybeMetadataURLSaved.getOrElse(""))), e)
                                )
                                .onSuccess(metadata -> {
                                    // Runs only after parsing succeeded; the descriptor supplies
                                    // all four values written back below.
                                    IDPSSODescriptor idpDesc = metadataParser.getIDPDescriptorForSaml(metadata);
                                    java.util.List<byte[]> signingCerts = metadataParser.getSigningCerts(idpDesc);
                                    MetadataParser.IdpSsoLocation idpLocation = metadataParser.getIdpSsoLocation(idpDesc);
                                    String idpSingleLogoutServiceURL = metadataParser.getIdpSingleLogoutServiceURL(idpDesc);

                                    // The builder starts from the existing configuration, so only
                                    // the four fields set below change and all other settings are
                                    // kept.
                                    IdpConfigurationBuilder.SAML builder = IdpConfigurationBuilder.of(idp);
                                    builder.setIdpUrl(idpLocation.getLocation());
                                    builder.setUsePostBinding(idpLocation.usePostBinding());
                                    builder.setIdpSingleLogoutServiceURL(idpSingleLogoutServiceURL);
                                    builder.setSigningCerts(signingCerts);
                                    // Persists the rebuilt configuration; the Either still carries
                                    // the pre-update idp.
                                    idpConfManager.updateIdpConfiguration(builder.build());

                                    log.debug(String.format("Successfully updated SAML metadata for %s (%s)", idp.getName(), idp.getId()));
                                })
                                .fold(_throwable -> Either.<SAMLIdpConfiguration, SAMLIdpConfiguration>left(idp), _metadata -> Either.<SAMLIdpConfiguration, SAMLIdpConfiguration>right(idp))
                                .bimap(SAMLIdpConfiguration.class::cast, SAMLIdpConfiguration.class::cast);
                })
        )
        .onFailure(e -> log.error(ErrorUtils.createErrorMessage("KSSO-IT8GST58N7", "Exception updating SAML certificate metadata: "), e));
    }

    /**
     * Wraps the connection in a Try. HTTPS connections get a FingerprintSSLSocketFactory for the
     * given fingerprint, and plain HTTP connections are returned unchanged, with no fingerprint
     * applied.
     */
    private Try<HttpURLConnection> checkHttpURLConnectionSSL(String fingerprint, HttpURLConnection maybeConnection) {
        return Try.of(() -> maybeConnection)
                .<HttpURLConnection>mapTry(connection -> {
                    if (connection instanceof HttpsURLConnection) {
                        HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                        httpsConnection.setSSLSocketFactory(new FingerprintSSLSocketFactory(fingerprint));
                        return httpsConnection;
                    } else {
                        return connection;
                    }
                });
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        Try<List<Either<SAMLIdpConfiguration, SAMLIdpConfiguration>>> refreshedIdps = this.refreshSamlCertificatesFromMetadata();
        if (refreshedIdps.isSuccess()) {
            List<Either<SAMLIdpConfiguration, SAMLIdpConfiguration>> idpsUpdated = refreshedIdps.get();
            return JobRunnerResponse.success(this.formatMessageReport(idpsUpdated));
        } else {
            Throwable e = refreshedIdps.getCause();
            return JobRunnerResponse.failed("Exception updating SAML certificate metadata: " + e.getClass() + ": " + e.getMessage());
        }
    }

    /**
     * Failures take precedence over successes. For example, providers A (1) and B (2) failing
     * gives "Failed to update SAML metadata for IdP(s): [A (1), B (2)]". Three successes and no
     * failures give "Successfully updated SAML metadata for 3 IdP(s)". No auto-refresh providers,
     * or any exception while formatting, gives "".
     */
    private String formatMessageReport(List<Either<SAMLIdpConfiguration, SAMLIdpConfiguration>> idpsUpdated) {
        return Try.of(() -> {
            final List<String> failedIdps = idpsUpdated
                    .filter(Either::isLeft)
                    .map(Either::getLeft)
                    .map(failedIdp -> String.format("%s (%s)", failedIdp.getName(), failedIdp.getId()));
            final List<String> successIdps = idpsUpdated
                    .filter(Either::isRight)
                    .map(Either::get)
                    .map(idp -> String.format("%s (%s)", idp.getName(), idp.getId()));
            if (failedIdps.nonEmpty()) {
                // intersperse followed by foldLeft with concat joins the names with ", ".
                return String.format("Failed to update SAML metadata for IdP(s): [%s]", failedIdps.intersperse(", ").foldLeft("", String::concat));
            }
            if (successIdps.nonEmpty()) {
                return String.format("Successfully updated SAML metadata for %d IdP(s)", successIdps.size());
            }
            return "";
        }).getOrElse("");
    }
}
