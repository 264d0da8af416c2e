/*
 * Scheduled job that fetches SAML metadata from each eligible identity provider's metadata URL and
 * writes the values it reads back into that provider's stored configuration. runJob calls
 * refreshSamlCertificatesFromMetadata, which returns one Either per eligible IdP, and
 * formatMessageReport turns that list into the job's one-line result message. IdpConfManager both
 * supplies the IdP list and receives each update.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import obredor.shaded.org.opensaml.saml.saml2.metadata.EntityDescriptor;
import obredor.shaded.org.opensaml.saml.saml2.metadata.IDPSSODescriptor;

import org.apache.commons.io.IOUtils;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.security.PinnedCertificateTrustManager;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.samllib.xml.MetadataParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UpdateCertMetadataJobRunner implements JobRunner {
    /**
     * Class.toString prefixes "class ", so the key reads "class
     * org.obredor.atlaskerb.jobs.UpdateCertMetadataJobRunner.job"; code that refers to this runner
     * by key has to use this same string.
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(UpdateCertMetadataJobRunner.class + ".job");
    private static final Logger log = LoggerFactory.getLogger(UpdateCertMetadataJobRunner.class);
    private final IdpConfManager idpConfManager;

    @Inject
    public UpdateCertMetadataJobRunner(IdpConfManager idpConfManager) {
        this.idpConfManager = idpConfManager;
    }

    /**
     * Refreshes every enabled SAML IdP that has metadata auto-refresh turned on, by fetching its
     * metadata URL and saving the parsed values. Each result is Left(idp) when fetching, parsing or
     * applying failed and Right(idp) when the update ran. A per-IdP failure does not stop the other
     * IdPs. The outer Try fails only if listing IdPs throws.
     */
    public Try<List<Either<SamlIdpConfiguration, SamlIdpConfiguration>>> refreshSamlCertificatesFromMetadata() {
        // One parser is built per refresh call and reused for every IdP in that call.
        MetadataParser metadataParser = new MetadataParser();
        // The filters run in this order: enabled, then SAML type, then auto-refresh on. Because
        // the instanceof filter comes first, the cast only ever sees SAML configurations.
        return Try.of(idpConfManager::getIdentityProviders)
                .mapTry(List::ofAll)
                .mapTry(idps -> idps.filter(IdpConfiguration::isEnabled)
                        .filter(idpConfiguration -> idpConfiguration instanceof SamlIdpConfiguration)
                        .map(SamlIdpConfiguration.class::cast)
                        .filter(SamlIdpConfiguration::isAutoRefreshMetadataEnabled)
                        .map(idp -> {
                            // A null TLS fingerprint is replaced by an empty string before it is
                            // passed to the pinned-certificate connection.
                            String fingerprint = Option.of(idp.getTlsFingerprint()).getOrElse("");
                            // Kept as its own Try so the warning below can print the URL, or an
                            // empty string if reading it threw. An exception at any later step,
                            // such as a bad URI, a connection error or a parse error, makes the
                            // Try fail and skips the remaining steps.
                            Try<String> maybeMetadataURLSaved = Try.of(idp::getMetadataUrl);
                            // The metadata is read into memory once so it can be both logged and parsed
                            Try<EntityDescriptor> metadata = maybeMetadataURLSaved.mapTry(URI::new)
                                    .mapTry(URI::toURL)
                                    .mapTry(url -> PinnedCertificateTrustManager.openMetadataConnection(url, fingerprint))
                                    .mapTry(conn -> {
                                        // try-with-resources closes the response stream after the
                                        // body is buffered, and also closes it when reading fails.
                                        try (java.io.InputStream in = conn.getInputStream()) {
                                            return IOUtils.toByteArray(in);
                                        }
                                    })
                                    .andThenTry(bytes -> log.trace(String.format("Received SAML metadata XML for IdP %s (%s): %s", idp.getName(), idp.getId(), new String(bytes, StandardCharsets.UTF_8))))
                                    .mapTry(bytes -> metadataParser.parse(new ByteArrayInputStream(bytes)))
                                    .onFailure(e -> log.warn(ErrorUtils.createErrorMessage("KSSO-2N243PO7IF", String.format("Failed to automatically update metadata for IdP %s (%s), requesting metadata URL %s", idp.getName(), idp.getId(), maybeMetadataURLSaved.getOrElse(""))), e))
                                    .andThenTry(metadataEntityDescriptor -> {
                                        // Runs only when fetching and parsing succeeded. An
                                        // exception thrown in this block, including one from
                                        // updateIdpConfiguration, makes the Try fail, so the IdP
                                        // is reported as Left.
                                        IDPSSODescriptor idpDesc = metadataParser.getIDPDescriptorForSaml(metadataEntityDescriptor);
                                        java.util.List<byte[]> signingCerts = metadataParser.getSigningCerts(idpDesc);
                                        MetadataParser.IdpSsoLocation idpLocation = metadataParser.getIdpSsoLocation(idpDesc);
                                        String idpSingleLogoutServiceURL = metadataParser.getIdpSingleLogoutServiceURL(idpDesc);
                                        // The builder is seeded with the IdP being refreshed, and
                                        // the five setters below apply the values read from the
                                        // metadata.
                                        IdpConfigurationBuilder.Saml builder = IdpConfigurationBuilder.of(idp);
                                        builder.setIdpUrl(idpLocation.getLocation());
                                        builder.setUsePostBinding(idpLocation.usePostBinding());
                                        builder.setIdpSingleLogoutServiceURL(idpSingleLogoutServiceURL);
                                        builder.setSigningCerts(signingCerts);
                                        builder.setIdpEntityId(metadataEntityDescriptor.getEntityID());

                                        // The configuration is stored before the success line is
                                        // logged, so a store that throws never logs success.
                                        idpConfManager.updateIdpConfiguration(builder.build());

                                        log.info(String.format("Successfully updated SAML metadata for %s (%s)", idp.getName(), idp.getId()));
                                    });
                            // fold discards both the exception and the EntityDescriptor and keeps
                            // only the original idp object, tagged Left on failure and Right on
                            // success. It is therefore the configuration as it was before the
                            // update, not the one just built.
                            return metadata
                                    .<Either<SamlIdpConfiguration, SamlIdpConfiguration>>fold(throwable -> Either.left(idp), metadataEntityDescriptor -> Either.right(idp));
                        }))
                .onFailure(e -> log.error(ErrorUtils.createErrorMessage("KSSO-IT8GST58N7", "Exception updating SAML certificate metadata: "), e));
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        // A failure for some IdPs still gives a successful Try, so the job reports success with a
        // message that names them. Only a failed outer Try produces a failed response.
        Try<List<Either<SamlIdpConfiguration, SamlIdpConfiguration>>> refreshedIdps = refreshSamlCertificatesFromMetadata();

        if (refreshedIdps.isSuccess()) {
            List<Either<SamlIdpConfiguration, SamlIdpConfiguration>> idpsUpdated = refreshedIdps.get();
            return JobRunnerResponse.success(formatMessageReport(idpsUpdated));
        } else {
            Throwable e = refreshedIdps.getCause();
            // The text combines Class.toString, for example "class
            // java.lang.IllegalStateException", with the exception message, which prints as "null"
            // when absent.
            return JobRunnerResponse.failed("Exception updating SAML certificate metadata: " + e.getClass() + ": " + e.getMessage());
        }
    }

    /**
     * Failures take priority. With A (1) and B (2) failed and C (3) updated, the result is "Failed
     * to update SAML metadata for IdP(s): [A (1), B (2)]" and C is not mentioned. With only
     * successes the result is the count. An empty list, or any exception while building the text,
     * gives an empty string.
     */
    private String formatMessageReport(List<Either<SamlIdpConfiguration, SamlIdpConfiguration>> idpsUpdated) {
        return Try.of(() -> {
            List<String> failedIdps = idpsUpdated.filter(Either::isLeft)
                    .map(Either::getLeft)
                    .map(failedIdp -> String.format("%s (%s)", failedIdp.getName(), failedIdp.getId()));
            List<String> successIdps = idpsUpdated.filter(Either::isRight)
                    .map(Either::get)
                    .map(idp -> String.format("%s (%s)", idp.getName(), idp.getId()));

            if (failedIdps.nonEmpty()) {
                // intersperse puts ", " between the names and foldLeft joins them, so a single
                // failure has no separator.
                return String.format("Failed to update SAML metadata for IdP(s): [%s]", failedIdps.intersperse(", ").foldLeft("", String::concat));
            } else if (successIdps.nonEmpty()) {
                return String.format("Successfully updated SAML metadata for %d IdP(s)", successIdps.size());
            } else {
                return "";
            }
        }).getOrElse("");
    }
}
