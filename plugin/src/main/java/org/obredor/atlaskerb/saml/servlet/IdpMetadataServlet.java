/*
 * Serves the admin page for viewing and replacing a SAML identity provider's metadata. GET only
 * renders the page from the stored configuration; POST reads a multipart form and, depending on
 * the "action" parameter, takes metadata from a download at a URL pinned to a TLS fingerprint,
 * from an uploaded file, or from pasted XML. The metadata is parsed, and its SSO endpoint,
 * binding, logout URL, signing certificates and entity id are copied into a builder seeded from
 * the stored configuration, which is then saved. Validation failures put flag keys into the model
 * and re-render the page through renderPage without saving the parsed data.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.runtimetrust.FingerprintSSLSocketFactory;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.MultipartHttpRequest;

import io.vavr.control.Option;
import io.vavr.control.Try;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.net.ssl.SSLHandshakeException;

import obredor.shaded.org.opensaml.saml.saml2.metadata.EntityDescriptor;
import obredor.shaded.org.opensaml.saml.saml2.metadata.IDPSSODescriptor;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.security.PinnedCertificateTrustManager;
import org.obredor.samllib.xml.MetadataParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdpMetadataServlet extends RequireAdminServlet {

    private final static Logger log = LoggerFactory.getLogger(IdpMetadataServlet.class);

    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;
    private final MetadataParser metadataParser = new MetadataParser();

    @Inject
    public IdpMetadataServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        idpConfManager = bucket.getIdpConfManager();
        applicationProperties = bucket.getApplicationProperties();
    }

    /**
     * Keeps only characters for which Character.isDigit or Character.isLetter holds, so "AB:CD 01"
     * becomes "ABCD01"; origString must not be null, and the only caller checks isNotBlank first.
     */
    public static String cleanString(String origString) {
        StringBuilder sb = new StringBuilder();

        for (char c : origString.toCharArray()) {
            if (Character.isDigit(c) || Character.isLetter(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // GET starts from a fresh model, so none of the POST flags (errors, success) are present.
        renderPage(req, resp, newModel(req));
    }

    /**
     * Shared by GET and every POST outcome: it reloads the configuration by the request id each
     * time, so after a save it shows the stored state, and the keys it puts overwrite same-named
     * keys set by the caller, including "metadataURL".
     */
    private void renderPage(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        String id = IdpConfManager.IdpServletUtil.getId(req);

        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
        if (configuration == null) {
            resp.sendError(404);
            return;
        }

        // For a configuration that is not SAML the cast fails inside the Try and the flag falls
        // back to false; the metadata URL below falls back to "" the same way.
        boolean autoRefreshMetadataEnabled =
                Try.of(() -> configuration)
                        .mapTry(SamlIdpConfiguration.class::cast)
                        .mapTry(SamlIdpConfiguration::isAutoRefreshMetadataEnabled)
                        .getOrElse(false);

        String metadataUrl =
                Try.of(() -> configuration)
                        .mapTry(SamlIdpConfiguration.class::cast)
                        .mapTry(SamlIdpConfiguration::getMetadataUrl)
                        .getOrElse("");

        model.put("topMenu", "SAML");
        model.put("menuItem", "metadata");
        model.put("idp", configuration);
        model.put("metadataURL", metadataUrl);
        model.put("isAutoRefreshEnabled", autoRefreshMetadataEnabled);
        model.put("displayName", applicationProperties.getDisplayName());
        getTemplateRenderer().render("templates/saml/saml-idp-metadata.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade request, HttpServletResponseFacade resp) throws IOException {
        MultipartHttpRequest req = getMultipartRequest(request, 1000000L);
        String id = IdpConfManager.IdpServletUtil.getId(req);
        String action = req.getParameter("action");
        String newFingerprint = req.getParameter("metadataTlsFingerprint");
        String metadataURL = req.getParameter("metadataURL");
        // A checkbox: any submitted value, even an empty one, turns auto-refresh on, and only its
        // absence turns it off.
        boolean refreshAuto = req.getParameter("refreshAuto") != null;
        // Only the submit button whose value is exactly "Save and refresh metadata" triggers a
        // download; a missing parameter or any other button text gives false.
        boolean refreshNow = Option.of(req.getParameter("saveMetadataUrl"))
            .map(parameter -> parameter.equals("Save and refresh metadata"))
            .getOrElse(false);

        // Stays null when no metadata source applies (unknown action, or updateMetadata without
        // refreshNow); then only the builder's other changes are saved below.
        InputStream metadataStream = null;

        Map<String, Object> model = newModel(req);
        model.put("action", action);

        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
        if (configuration == null) {
            resp.sendError(404);
            return;
        }
        // If fold takes its first branch the request fails with a RuntimeException instead of a
        // re-rendered page; the second branch passes the SAML configuration through unchanged.
        SamlIdpConfiguration samlConfig = configuration
            .fold(config -> {
                throw new RuntimeException("Did not expect OIDC config: " + id);
            }, Function.identity());

        // Every later setter changes only this builder; nothing is stored until
        // updateIdpConfiguration is called with builder.build().
        IdpConfigurationBuilder.Saml builder = IdpConfigurationBuilder.of(samlConfig);

        // The auto-refresh flag and URL are set on the builder even without refreshNow, and are
        // then saved by the update at the end of the method.
        if ("updateMetadata".equals(action)) {
            builder.setAutoRefreshMetadataEnabled(refreshAuto);

            builder.setMetadataURL(metadataURL);

            if (refreshNow) {
                metadataStream = refreshFromMetadata(id, model, metadataURL, newFingerprint, builder);
                // An empty URL also lands here, after refreshFromMetadata has already saved the
                // cleared URL itself.
                if (metadataStream == null) {
                    // what user wants to do is wrong enough to warrant a redraw (handled in refreshFromMetadata already adding errors)
                    renderPage(req, resp, model);
                    return;
                }
            }
        }

        if ("uploadMetadata".equals(action)) {
            byte[] file = req.getFile("file");
            // A zero-length upload counts as missing, the same as no file part.
            if (file == null || file.length <= 0) {
                model.put("missingFile", true);
                renderPage(req, resp, model);
                return;
            }

            metadataStream = new ByteArrayInputStream(file);
        } else if ("pasteMetadata".equals(action)) {
            String xml = req.getParameter("paste");
            if (xml == null || xml.isEmpty()) {
                model.put("missingPaste", true);
                renderPage(req, resp, model);
                return;
            }
            // Pasted text is encoded as UTF-8 so the parser sees the same bytes it would get from
            // an uploaded file.
            metadataStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        }

        if (null != metadataStream) {
            // parse metadata
            EntityDescriptor metadata = null;
            try {
                // The whole stream is read into memory first so the same bytes can be both logged
                // and parsed.
                byte[] metadataBytes = IOUtils.toByteArray(metadataStream);

                log.trace(String.format(
                        "Received SAML metadata XML for IdP %s (action=%s): %s",
                        id, action, new String(metadataBytes, StandardCharsets.UTF_8)));

                metadata = metadataParser.parse(new ByteArrayInputStream(metadataBytes));
            } catch (Exception e) {
                // Any failure while reading or parsing aborts the update: the exception is handed
                // to the template and nothing is saved.
                model.put("parseException", e);
                renderPage(req, resp, model);
                return;
            } finally {
                // The stream is closed in every case, including after a download; a failing close
                // is ignored so it cannot mask the parse result.
                try {
                    metadataStream.close();
                } catch (Exception ignored) {
                }
            }

            // get the relevant values
            // TODO: Take in account that the entity id might have changed
            IDPSSODescriptor idpDesc = metadataParser.getIDPDescriptorForSaml(metadata);
            List<byte[]> signingCerts = metadataParser.getSigningCerts(idpDesc);
            MetadataParser.IdpSsoLocation idpLocation = metadataParser.getIdpSsoLocation(idpDesc);
            String idpSingleLogoutServiceURL = metadataParser.getIdpSingleLogoutServiceURL(idpDesc);

            // Do the update
            builder.setIdpUrl(idpLocation.getLocation());
            // The binding comes from the same SSO location entry as the URL, so the URL and
            // binding stay consistent.
            builder.setUsePostBinding(idpLocation.usePostBinding());
            builder.setIdpSingleLogoutServiceURL(idpSingleLogoutServiceURL);
            builder.setSigningCerts(signingCerts);
            // The entity id is taken from the parsed root descriptor and overwrites the stored
            // one.
            builder.setIdpEntityId(metadata.getEntityID());

            model.put("successUpdatedMetadata", true);
            log.info(String.format("SAML metadata for %s (%s) was manually updated (action=%s)", samlConfig.getName(), id, action));
        }

        // Reached for every action that did not return early, including unknown ones, in which
        // case the saved configuration is the unchanged copy of the stored one.
        idpConfManager.updateIdpConfiguration(builder.build());
        renderPage(req, resp, model);
    }

    /**
     * Returns an open stream to the downloaded metadata, or null; on null the model carries an
     * error key, except when the URL is empty (the cleared URL has then been saved) or the
     * configuration is not SAML. A new fingerprint is upper-cased and stripped of separators, e.g.
     * "ab:cd:01" becomes "ABCD01", and is stored on the builder; otherwise the stored fingerprint
     * is used for pinning.
     */
    private InputStream refreshFromMetadata(String id,
                                            Map<String, Object> model,
                                            String metadataURL,
                                            String newFingerprint,
                                            IdpConfigurationBuilder.Saml builder){
        if (idpConfManager.getIdentityProviderById(id) instanceof SamlIdpConfiguration) {
            SamlIdpConfiguration idp = (SamlIdpConfiguration) idpConfManager.getIdentityProviderById(id);

            String fingerprint;
            if (StringUtils.isNotBlank(newFingerprint)) {
                fingerprint = cleanString(newFingerprint.toUpperCase());
                builder.setTlsFingerprint(fingerprint);
            } else {
                fingerprint = idp.getTlsFingerprint();
            }

            model.put("metadataURL", metadataURL);

            // An empty URL clears the stored URL and saves at once, so the auto-refresh flag
            // already set on the builder is persisted too.
            if (metadataURL == null || metadataURL.isEmpty()) {
                builder.setMetadataURL(null);
                idpConfManager.updateIdpConfiguration(builder.build());
                return null;
            }

            // updateFromMetadata requested, try to download from meta-data url
            metadataURL = metadataURL.trim(); // get rid of leading and trailing whitespace
            try {
                // The trimmed value is used only for the download; the builder keeps the URL as
                // submitted. A bad URI syntax lands in the generic catch below, while an unknown
                // protocol raises MalformedURLException, an IOException.
                URL url = new URI(metadataURL).toURL();
                try {
                    // The connection is checked against the fingerprint; the caller owns the
                    // returned stream and closes it after parsing.
                    return PinnedCertificateTrustManager.openMetadataConnection(url, fingerprint).getInputStream();
                } catch( SSLHandshakeException e ){
                    // Handshake failures report the scheme and host so the page can offer to trust
                    // that server.
                    model.put("metadataSSLHandshakeException", e.getClass().getSimpleName() + ": " + e.getMessage());
                    model.put("untrustedServer", url.getProtocol() + "://" + url.getHost());

                    // When the failure came from a fingerprint mismatch, the presented
                    // certificates' subject DNs are passed to the template so the admin can see
                    // what the server sent.
                    if (e.getCause() instanceof FingerprintSSLSocketFactory.FingerPrintException) {
                        X509Certificate[] certs = ((FingerprintSSLSocketFactory.FingerPrintException) e.getCause()).getX509Certificates();
                        List<JSONObject> untrustedCerts = io.vavr.collection.List.ofAll(Arrays.asList(certs))
                            .map(cert -> {
                                JSONObject certJson = new JSONObject();
                                certJson.put("subjectDn", cert.getSubjectDN().getName());
                                return certJson;
                            }).asJava();

                        model.put("untrustedCerts", untrustedCerts);
                    }

                    if (StringUtils.isNotBlank(newFingerprint)) {
                        // The rejected fingerprint is echoed back exactly as entered, not in its
                        // cleaned form.
                        model.put("wrongFingerPrint", newFingerprint);
                    }
                    return null;
                }
            } catch (IOException e) {
                // Covers connection and read errors and MalformedURLException;
                // SSLHandshakeException never reaches here because the inner catch takes it first.
                model.put("metadataIOException", e.getClass().getSimpleName() + ": " + e.getMessage());
                return null;
            }
            catch(Exception e) {
                model.put("exceptionBadInput", "Something went wrong validating URI format: " + e);
                return null;
            }
        }
        // A non-SAML configuration yields null without adding any error key to the model.
        return null;
    }

    @Override
    protected boolean expectsMultipart() {
        // Makes POST bodies arrive as multipart so doPostKsso can read both the uploaded file and
        // ordinary fields.
        return true;
    }
}
