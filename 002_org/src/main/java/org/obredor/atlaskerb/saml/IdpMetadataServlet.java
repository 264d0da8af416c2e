/*
 * Serves the admin page for viewing and replacing the SAML metadata of one identity provider,
 * chosen by the second-to-last segment of the request path. GET and most POST outcomes end in
 * renderPage, which looks the configuration up again and fills the template model. A POST copies
 * the stored SAML configuration into an IdpConfigurationBuilder and picks a metadata source from
 * the action parameter: a fetched URL, an uploaded file or pasted XML. It then parses the metadata
 * with MetadataParser and copies the login URL, binding, logout URL and signing certificates into
 * the builder before saving. Fetch and parse failures are reported through model keys, so the page
 * is re-rendered instead of an error being raised.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.MultipartHttpRequest;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;

@Scanned
public class IdpMetadataServlet extends RequireAdminServlet {
    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;
    private final KerbConfManager kerbConfManager;
    /**
     * One parser instance is created per servlet and reused by every request.
     */
    private final MetadataParser metadataParser = new MetadataParser();


    @Inject
    public IdpMetadataServlet(final RequireAdminServletDependencyBucket requireAdminServletDependencyBucket) {
        super(requireAdminServletDependencyBucket);
        this.idpConfManager = requireAdminServletDependencyBucket.getIdpConfManager();
        this.applicationProperties = requireAdminServletDependencyBucket.getApplicationProperties();
        this.kerbConfManager = requireAdminServletDependencyBucket.getKerbConfManager();

    }



    /**
     * Keeps only letters and digits and drops everything else, so "aa:bb cc" becomes "aabbcc". A
     * null argument throws NullPointerException from toCharArray.
     */
    public static String cleanString(String origString) {
        StringBuilder sb = new StringBuilder();
        for(char c : origString.toCharArray()) if(Character.isDigit(c) || Character.isLetter(c)) {
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        renderPage(req, resp, newModel(req));
    }

    private void renderPage(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        String id = getId(req);
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
        if (configuration == null) {
            resp.sendError(HttpURLConnection.HTTP_NOT_FOUND);
            return;
        }
        // A non-SAML configuration fails the cast inside the Try, so the flag falls back to false
        // instead of throwing.
        final boolean autoRefreshMetadataEnabled = Try.of(() -> configuration)
                .mapTry(SAMLIdpConfiguration.class::cast)
                .mapTry(SAMLIdpConfiguration::isAutoRefreshMetadataEnabled)
                .getOrElse(false);
        model.put("topMenu", "SAML");
        model.put("menuItem", "metadata");
        model.put("idp", configuration);
        // The template needs this URL alongside the IdP record.
        model.put("metadataURL", idpConfManager.getServiceProviderMetadataURL(req, id));
        model.put("isAutoRefreshEnabled", autoRefreshMetadataEnabled);
        model.put("displayName", applicationProperties.getDisplayName());
        getTemplateRenderer().render("templates/saml/saml-idp-metadata.vm", model, resp.getWriter());
    }


    /**
     * Drops the last path segment and returns the one before it, so "/saml/abc123/metadata"
     * becomes "/saml/abc123" and then "abc123". The path info must contain at least one slash.
     */
    private String getId(HttpServletRequest req) {
        String path = req.getPathInfo();
        path = path.substring(0, path.lastIndexOf("/"));
        return path.substring(path.lastIndexOf("/") + 1);
    }

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse resp) throws ServletException, IOException {
        // The body is read as multipart so the uploaded file and the form fields come from one
        // wrapper. The wrapper is still usable as an HttpServletRequest by getId and renderPage.
        final MultipartHttpRequest req = getMultipartRequest(request, 1_000_000L);
        String id = getId(req);
        final String action = req.getParameter("action");
        final String newFingerprint = req.getParameter("metadataTlsFingerprint");
        final String metadataURL = req.getParameter("metadataURL");
        // A checkbox counts as on whenever the parameter is present, whatever its value.
        boolean refreshAuto = req.getParameter("refreshAuto") != null;
        // Refreshing happens only when the submit button's value is exactly "Save and refresh
        // metadata". Any other value, or no value, gives false.
        boolean refreshNow = Option.of(req.getParameter("saveMetadataUrl"))
                .map(parameter -> parameter.equals("Save and refresh metadata"))
                .getOrElse(false);

        // Stays null when there is no new metadata to parse, such as an unknown action or
        // updateMetadata without refresh.
        InputStream metadataStream = null;
        final Map<String, Object> model = newModel(req);
        model.put("action", action);
        final IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
        if (configuration == null) {
            resp.sendError(HttpURLConnection.HTTP_NOT_FOUND);
            return;
        }
        // This page handles only SAML providers. An OIDC configuration throws a RuntimeException,
        // and a SAML one passes through unchanged.
        SAMLIdpConfiguration samlConfig = configuration.fold(oidcConfig -> {
                    throw new RuntimeException("Did not expect OIDC config: " + id);
                }, Function.identity());
        final IdpConfigurationBuilder.SAML builder = IdpConfigurationBuilder.of(samlConfig);

        if ("updateMetadata".equals(action)) {
            builder.setAutoRefreshMetadataEnabled(refreshAuto);
            builder.setMetadataURL(metadataURL);
            if (refreshNow) {
                // A null stream means the fetch failed and the error keys are already in the
                // model. The page is re-rendered without reaching the save below. The exception is
                // an empty URL, which refreshFromMetadata has already saved.
                if ((metadataStream = refreshFromMetadata(id, model, metadataURL, newFingerprint, builder)) == null) {
                    renderPage(req, resp, model);
                    return;
                }
            }
        }
        if ("uploadMetadata".equals(action)) {
            byte[] file = req.getFile("file");
            // An absent or zero-length upload sets missingFile and returns before anything is
            // saved.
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
            // Pasted text is encoded as UTF-8 bytes so it follows the same parse path as an
            // upload.
            metadataStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        }

        if (metadataStream != null) {
            EntityDescriptor metadata = null;
            try {
                // A parse failure is shown through parseException and nothing is saved. The
                // finally block closes every kind of stream, including a network stream from
                // refreshFromMetadata, and ignores any failure to close it.
                metadata = metadataParser.parse(metadataStream);
            } catch (Exception e) {
                model.put("parseException", e);
                renderPage(req, resp, model);
                return;
            } finally {
                try {
                    metadataStream.close();
                } catch (Exception ignored) {
                }
            }
            IDPSSODescriptor idpDesc = metadataParser.getIDPDescriptorForSaml(metadata);
            List<byte[]> signingCerts = metadataParser.getSigningCerts(idpDesc);
            MetadataParser.IdpSsoLocation idpLocation = metadataParser.getIdpSsoLocation(idpDesc);
            String idpSingleLogoutServiceURL = metadataParser.getIdpSingleLogoutServiceURL(idpDesc);
            // Only these four metadata-derived values are replaced. The other settings keep the
            // values copied from the stored configuration.
            builder.setIdpUrl(idpLocation.getLocation());
            builder.setUsePostBinding(idpLocation.usePostBinding());
            builder.setIdpSingleLogoutServiceURL(idpSingleLogoutServiceURL);
            builder.setSigningCerts(signingCerts);
            model.put("successUpdatedMetadata", true);
        }
        // The save runs even when no metadata was read. For example, updateMetadata without
        // refresh stores only the auto-refresh flag and the URL.
        idpConfManager.updateIdpConfiguration(builder.build());
        // renderPage reloads the configuration from the manager, so the page shows what was just
        // saved.
        renderPage(req, resp, model);
    }

    /**
     * Opens the metadata URL and returns its stream, or returns null after putting an error key
     * into the model. The caller is responsible for closing a returned stream.
     */
    private InputStream refreshFromMetadata(final String id, final Map<String, Object> model, final String metadataURL, final String newFingerprint, final IdpConfigurationBuilder.SAML builder) {
        if(idpConfManager.getIdentityProviderById(id) instanceof SAMLIdpConfiguration){
            final SAMLIdpConfiguration idp=(SAMLIdpConfiguration)idpConfManager.getIdentityProviderById(id);

            final String fingerprint;
            // A typed fingerprint is upper-cased and stripped to letters and digits, so " aa:bb "
            // becomes "AABB". It goes into the builder, and it is kept only if the builder is
            // saved later. Otherwise the stored fingerprint is used.
            if(StringUtils.isNotBlank( newFingerprint)) {
                fingerprint = cleanString(newFingerprint.toUpperCase());
                builder.setTlsFingerprint(fingerprint);
            }else{
                fingerprint=idp.getTlsFingerprint();
            }

            model.put("idpMetadataURL", metadataURL);
            // An empty URL clears the stored URL and saves at once. Returning null makes doPost
            // re-render without reaching its own save.
            if (metadataURL ==null || metadataURL.isEmpty()) {
                builder.setMetadataURL(null);
                idpConfManager.updateIdpConfiguration(builder.build());
                return null;
            }
            String finalMetadataURL = metadataURL.trim();
            try {
                // A malformed URI or a relative one fails here and ends in the generic catch as
                // exceptionBadInput.
                final URL url = new URI(finalMetadataURL).toURL();
                try {
                    // A scheme whose connection is not an HttpURLConnection fails this cast and
                    // also lands in the generic catch.
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // HTTPS connections are read with the fingerprint socket factory. Plain HTTP
                    // URLs are refused unless the "allow HTTP SAML metadata" setting is on.
                    if (connection instanceof HttpsURLConnection) {
                        HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;

                        httpsConnection.setSSLSocketFactory(new FingerprintSSLSocketFactory(fingerprint));
                    } else if (!kerbConfManager.isAllowHttpSamlMetadata()) {
                        // This IOException is caught below and reported as metadataIOException.
                        throw new IOException("Metadata URL must use HTTPS");
                    }
                    return connection.getInputStream();

                } catch (SSLHandshakeException e) {
                    model.put("metadataSSLHandshakeException", e.getClass().getSimpleName() + ": " + e.getMessage());
                    // Only the scheme and host are echoed, not the port or path.
                    model.put("untrustedServer", url.getProtocol() + "://" + url.getHost());

                    // When the fingerprint check caused the failure, the subject DN of each
                    // certificate the server presented is listed. This lets the admin see which
                    // server answered.
                    if(e.getCause() instanceof FingerprintSSLSocketFactory.FingerPrintException){
                        X509Certificate[] certs=((FingerprintSSLSocketFactory.FingerPrintException) e.getCause()).getX509Certificates();
                        final List<JSONObject> validationCerts = io.vavr.collection.List.ofAll(Arrays.asList(certs))
                                .map(cert->{
                                    final JSONObject certJson=new JSONObject();
                                    certJson.put("subjectDn", cert.getSubjectDN().getName());
                                    return certJson;
                                })
                                .asJava();
                        model.put("untrustedCerts", validationCerts);
                    }


                    if(StringUtils.isNotBlank(newFingerprint)) {
                        // The raw input is echoed as typed, not the normalised form.
                        model.put("wrongFingerPrint", newFingerprint);
                    }
                    return null;
                }
            } catch (IOException e) {
                model.put("metadataIOException", e.getClass().getSimpleName() + ": " + e.getMessage());

                return null;
            } catch (Exception e) {
                model.put("exceptionBadInput", "Something went wrong validating URI format: " + e);
                return null;
            }
        }
        return null;
    }

    @Override
    protected boolean expectsMultipart() {
        return true;
    }
}
