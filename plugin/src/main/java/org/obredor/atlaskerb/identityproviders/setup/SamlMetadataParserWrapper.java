/*
 * Loads SAML identity-provider metadata, either from a URL or from pasted XML, and keeps what a
 * setup form needs: signing certificates, SSO location and binding, single logout URL and entity
 * id. Both factories end in parseMetadata, which runs MetadataParser step by step and wraps any
 * exception in a Try. The constructor is private, so instances come only from these factories.
 */
package org.obredor.atlaskerb.identityproviders.setup;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import obredor.shaded.org.opensaml.saml.saml2.metadata.EntityDescriptor;
import obredor.shaded.org.opensaml.saml.saml2.metadata.IDPSSODescriptor;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.security.PinnedCertificateTrustManager;
import org.obredor.samllib.xml.MetadataParser;

public class SamlMetadataParserWrapper {

    private final List<byte[]> signingCerts;
    private final String idpLocation;
    private final String singleLogoutServiceUrl;
    private final boolean isUsePostBinding;
    private final String entityId;

    private SamlMetadataParserWrapper(List<byte[]> signingCerts,
                                      String idpLocation,
                                      String singleLogoutServiceUrl,
                                      boolean isUsePostBinding,
                                      String entityId) {
        this.signingCerts = signingCerts;
        this.idpLocation = idpLocation;
        this.singleLogoutServiceUrl = singleLogoutServiceUrl;
        this.isUsePostBinding = isUsePostBinding;
        this.entityId = entityId;
    }

    /**
     * Passes an empty fingerprint on to the overload unchanged.
     */
    static Try<SamlMetadataParserWrapper> fromUrl(String metadataUrl) {
        return fromUrl(metadataUrl, "");
    }

    /**
     * The URL is trimmed first, and a null or blank URL fails through toTry before any connection
     * is made. A 10-second connect timeout and a 30-second read timeout are set before
     * getInputStream opens the stream. withResources closes the stream after parsing. The nested
     * Try from parseMetadata is then flattened, so a parse failure becomes the returned failure.
     */
    static Try<SamlMetadataParserWrapper> fromUrl(String metadataUrl, String tlsFingerprint) {
        return Option.of(metadataUrl)
                .map(StringUtils::trim)
                .filter(StringUtils::isNotBlank)
                .toTry()
                .mapTry(URL::new)
                .mapTry(url -> PinnedCertificateTrustManager.openMetadataConnection(url, tlsFingerprint))
                .peek(urlConnection -> urlConnection.setConnectTimeout(10_000))
                .peek(urlConnection -> urlConnection.setReadTimeout(30_000))
                .mapTry(URLConnection::getInputStream)
                .flatMap(inputStream -> Try.withResources(() -> inputStream)
                        .of(SamlMetadataParserWrapper::parseMetadata)
                        .flatMap(result -> result));
    }

    /**
     * The paste is encoded with the platform default charset. A null paste throws at getBytes, and
     * the Try catches this as a failure.
     */
    static Try<SamlMetadataParserWrapper> fromPaste(String paste) {
        return Try.of(() -> paste)
                .map(String::getBytes)
                .map(ByteArrayInputStream::new)
                .flatMap(SamlMetadataParserWrapper::parseMetadata);
    }

    /**
     * Each parser step feeds on the result of the one before it. Any exception they throw becomes
     * a Failure. The stream is read here but closed by the caller, if at all.
     */
    private static Try<SamlMetadataParserWrapper> parseMetadata(InputStream metadataInputStream) {
        return Try.of(() -> {
            MetadataParser metadataParser = new MetadataParser();

            EntityDescriptor entityDescriptor = metadataParser.parse(metadataInputStream);
            IDPSSODescriptor idpSsoDescriptor = metadataParser.getIDPDescriptorForSaml(entityDescriptor);
            List<byte[]> signingCerts = metadataParser.getSigningCerts(idpSsoDescriptor);
            // Location and binding come from one IdpSsoLocation, so the stored URL and the
            // post-binding flag describe the same endpoint.
            MetadataParser.IdpSsoLocation idpSsoLocation = metadataParser.getIdpSsoLocation(idpSsoDescriptor);
            String idpSingleLogoutServiceURL = metadataParser.getIdpSingleLogoutServiceURL(idpSsoDescriptor);

            return new SamlMetadataParserWrapper(signingCerts,
                    idpSsoLocation.getLocation(),
                    idpSingleLogoutServiceURL,
                    idpSsoLocation.usePostBinding(),
                    entityDescriptor.getEntityID()
                    );
        });
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<byte[]> getSigningCerts() {
        return signingCerts;
    }

    public String getIdpLocation() {
        return idpLocation;
    }

    public String getSingleLogoutServiceUrl() {
        return singleLogoutServiceUrl;
    }

    public String getEntityId() { return entityId; }

    public boolean isUsePostBinding() {
        return isUsePostBinding;
    }
}
