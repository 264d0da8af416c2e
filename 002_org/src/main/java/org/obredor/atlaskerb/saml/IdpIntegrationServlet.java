/*
 * Renders and saves the settings page of one identity provider, picked by the id taken from the
 * request path. A GET builds a template model from the stored configuration. For an OIDC provider
 * it also tries to create an OIDC procedure and run discovery, to list the supported scopes and
 * the issuer the provider reports. A POST with action editIdp folds the stored configuration into
 * an OIDC or SAML builder, copies the trimmed form fields into it and collects validation flags.
 * Any flag re-renders the page with those flags instead of saving. A POST not stopped by a 404 or
 * a validation failure ends in a redirect, either to a test-evaluation URL or back to this page.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.oidc.OidcProcedureData;

import io.vavr.collection.CharSeq;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Vector;
import io.vavr.control.Either;
import io.vavr.control.Option;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.UserLookupService;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.OidcProcedureFactoryWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.OIDCIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class IdpIntegrationServlet extends RequireAdminServlet {
    private final IdpConfManager idpConfManager;

    private final ApplicationProperties applicationProperties;

    private final UserLookupService userLookupService;
    private final HostApp hostApp;
    private final OidcProcedureFactoryWrapper oidcProcedureFactoryWrapper;

    private final Logger log = LoggerFactory.getLogger(getClass());


    @Inject
    public IdpIntegrationServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.idpConfManager = bucket.getIdpConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.userLookupService = bucket.getUserLookupService();
        this.hostApp = bucket.getHostAppFactory().getInstance();
        this.oidcProcedureFactoryWrapper = bucket.getOidcProcedureFactoryWrapper();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        renderPage(req, resp, newModel(req));
    }

    /**
     * Fills the model and renders it; the model may already hold validation flags from doPost.
     * Answers 404 without rendering when no provider has the path's id. The page always shows the
     * stored configuration, not values just submitted.
     */
    private void renderPage(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException, ServletException {
        resp.setContentType("text/html");

        final String requestId = getId(req);
        final IdpConfiguration configuration = idpConfManager.getIdentityProviderById(requestId);
        if (configuration == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        if (configuration.isOIDC()) {
            final OIDCIdpConfiguration idpConfig = (OIDCIdpConfiguration) configuration;
            // These defaults stay in place when the OIDC procedure cannot be created or discovery
            // fails. The page then shows no supported scopes and a null known issuer.
            List<String> scopesSupported = List.empty();
            String knownIssuer = null;

            // Runs discovery only when a discovery URL is configured
            Either<String, OidcProcedureData> maybeOidcData = this.oidcProcedureFactoryWrapper.createOidcProcedure(
                HashMap.of(
                    "client_id", idpConfig.getClientId(),
                    "client_secret", idpConfig.getClientSecret(),
                    "discovery_url", idpConfig.getDiscoveryUrl(),
                    "workaround", idpConfig.getKind().getOidcLibRepresentation(),
                    "issuer_allowlist", idpConfig.getIssuerAllowList()
                )
            ).flatMap(data -> data.get("discovery_url")
                .filter(StringUtils::isNotBlank)
                .isDefined() ? data.discover() : Either.right(data));

            // A Left carries an error text, which is only logged; the page still renders.
            if (maybeOidcData.isLeft()) {
                log.warn(ErrorUtils.createErrorMessage("KSSO-GY912UU9Q2", maybeOidcData.getLeft()));
            } else {
                OidcProcedureData oidcProcedureData = maybeOidcData.get();
                scopesSupported = oidcProcedureData.getScopesSupported();
                // The issuer is read only from a "discovery" JSON entry, so without discovery data
                // knownIssuer stays null.
                Option<JSONObject> maybeDiscovery = oidcProcedureData.get("discovery", JSONObject.class);
                if (!maybeDiscovery.isEmpty()) {
                    JSONObject discovery = maybeDiscovery.get();
                    if (discovery.has("issuer")) {
                        knownIssuer = discovery.getString("issuer");
                    }
                }
            }

            model.put("scopesSupported", scopesSupported);
            Set<String> savedScopes = ((OIDCIdpConfiguration) configuration).getScopes();
            model.put("savedScopes", String.join(",", savedScopes));
            model.put("knownIssuer", knownIssuer);
            String[] issuerAllowList = idpConfig.getIssuerAllowList();
            model.put("issuerAllowList", issuerAllowList);
            // Joins the allow list for display: ["a","b"] becomes "a, b", and an empty array gives
            // "".
            String issuerAllowListString = List.ofAll(Arrays.stream(issuerAllowList))
                .intersperse(", ")
                .foldLeft("", String::concat);
            model.put("issuerAllowListString", issuerAllowListString);
        }

        model.put("topMenu", "SAML");
        model.put("menuItem", "providerSettings");
        model.put("usernameAttributes", IdpConfiguration.UsernameAttribute.values());
        model.put("customUsernameAttributeName", configuration.getCustomUsernameAttributeName());
        model.put("idp", configuration);
        model.put("callbackUrl", ResumeOidcLoginServlet.getCallbackUrl(applicationProperties));
        model.put("canAddUser", hostApp.canAddUser());
        model.put("samlConfigURL", idpConfManager.getIdpConfigUrl(req));
        model.put("serviceURL", idpConfManager.getServiceProviderLoginURL(req, requestId));
        model.put("testingURL", idpConfManager.getServiceProviderTestURL(req, requestId));
        model.put("metadataURL", idpConfManager.getServiceProviderMetadataURL(req, requestId));
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("defaultGroups", idpConfManager.commaSeparated(configuration.getDefaultGroups()));
        model.put("serverName", req.getServerName());
        model.put("activeUserDirectories", userLookupService.getActiveUserDirectories());
        model.put("test", req.getParameter("test"));
        getTemplateRenderer().render("templates/saml/idp-integration.vm", model, resp.getWriter());
    }

    // The IdP id is the second-to-last segment of the path info
    private String getId(HttpServletRequest req) {
        // Path info must contain at least one "/". For "/abc/idp-integration" the cut leaves
        // "/abc" and the result is "abc". A null path info, or one without "/", throws.
        String p = req.getPathInfo();
        p = p.substring(0, p.lastIndexOf("/"));
        return p.substring(p.lastIndexOf("/") + 1);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        final String id = getId(req);
        // These are read before the action check; their presence decides whether the OIDC branch
        // removes or adds an allow-list issuer.
        final String addIssuer = req.getParameter("add-issuer");
        final String deleteIssuer = req.getParameter("delete-issuer");

        final String action = req.getParameter("action");
        if ("editIdp".equals(action)) {

            final IdpConfiguration existing = idpConfManager.getIdentityProviderById(id);
            if (existing == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            // Flags collected here double as model keys for the re-rendered page; an empty map
            // means the submission is saved.
            final Map<String, Object> validationErrors = new java.util.HashMap<>();

            @SuppressWarnings("unchecked")
            IdpConfigurationBuilder<?, ?> builder = existing.fold(oidc -> {
                final IdpConfigurationBuilder.OIDC oidcBuilder = IdpConfigurationBuilder.of(oidc);

                String clientIdParam = StringUtils.trim(req.getParameter("clientId"));
                if (StringUtils.isNotEmpty(clientIdParam)) {
                    oidcBuilder.setOidcClientId(clientIdParam);
                } else {
                    validationErrors.put("clientIdRequired", true);
                }

                String clientSecretParam = StringUtils.trim(req.getParameter("clientSecret"));
                if (StringUtils.isNotEmpty(clientSecretParam)) {
                    oidcBuilder.setOidcClientSecret(clientSecretParam);
                } else {
                    validationErrors.put("clientSecretRequired", true);
                }

                // A blank discovery URL is not an error and leaves the stored URL unchanged; a
                // non-blank invalid one only raises discoveryUrlInvalid.
                String discoveryUrl = StringUtils.trim(req.getParameter("discoveryUrl"));
                if (StringUtils.isNotEmpty(discoveryUrl)) {
                    if (HttpUrlUtils.validateURL(discoveryUrl)) {
                        oidcBuilder.setOidcDiscoveryUrl(discoveryUrl);
                    } else {
                        validationErrors.put("discoveryUrlInvalid", true);
                    }
                }

                // Scopes are replaced on every edit, and no validation flag is raised for them.
                String oidcScopesString = StringUtils.trim(req.getParameter("oidcScopes"));
                Set<String> oidcScopes = SamlXMLParser.parseSet(oidcScopesString);
                oidcBuilder.setScopes(oidcScopes);

                // All whitespace is removed before splitting on commas, so " a , b" gives
                // ["a","b"]. A missing or blank parameter gives an empty list.
                List<String> oidcIssuerAllowList = Option.of(req.getParameter("issuerAllowListString"))
                    .map(StringUtils::deleteWhitespace)
                    .filter(StringUtils::isNotEmpty)
                    .map(CharSeq::of)
                    .map(charSeq -> charSeq.split(","))
                    .getOrElse(Vector.<CharSeq>empty())
                    .map(CharSeq::toString)
                    .toList();
                // Delete wins when both delete-issuer and add-issuer are present, and it drops
                // every entry equal to the delete-issuer value. For an add, push puts the new
                // issuer at the front, so ["a"] plus "b" gives ["b","a"]. Only a missing
                // add-issuer-value leaves the list as is.
                if (Objects.nonNull(deleteIssuer)) {
                    oidcIssuerAllowList = oidcIssuerAllowList.filter(issuer -> !Objects.equals(issuer, deleteIssuer));
                } else if (Objects.nonNull(addIssuer)) {
                    oidcIssuerAllowList = Option.of(req.getParameter("add-issuer-value"))
                        .map(StringUtils::deleteWhitespace)
                        .map(oidcIssuerAllowList::push)
                        .getOrElse(oidcIssuerAllowList);
                }
                final String[] oidcIssuerAllowArray = oidcIssuerAllowList.asJava().toArray(new String[0]);
                oidcBuilder.setIssuerAllowList(oidcIssuerAllowArray);
                return oidcBuilder;
            }, saml -> {

                final IdpConfigurationBuilder.SAML samlBuilder = IdpConfigurationBuilder.of(saml);

                // A SAML provider needs a valid location URL. Blank raises locationRequired,
                // invalid raises locationInvalid, and either one blocks saving.
                String location = StringUtils.trim(req.getParameter("location"));
                if (!StringUtils.isEmpty(location)) {
                    if (HttpUrlUtils.validateURL(location)) {
                        samlBuilder.setIdpUrl(location);
                    } else {
                        validationErrors.put("locationInvalid", true);
                    }
                } else {
                    validationErrors.put("locationRequired", true);
                }

                return samlBuilder;
            });

            // The name applies to both protocols and is checked after the fold, so its flag joins
            // any protocol-specific ones.
            final String name = StringUtils.trim(req.getParameter("name"));
            if (StringUtils.isNotEmpty(name)) {
                builder.setName(name);
            } else {
                validationErrors.put("nameRequired", true);
            }


            String userLookupAttributeParam = StringUtils.trim(req.getParameter("userLookupAttribute"));

            // valueOf throws IllegalArgumentException for a name that is not a constant. This
            // happens before saving, so nothing is stored.
            if (!StringUtils.isEmpty(userLookupAttributeParam)) {
                builder.setUserLookupAttribute(IdpConfiguration.UserLookupAttribute.valueOf(userLookupAttributeParam));
            }

            // A fresh model lets renderPage reload the stored provider, with the flags added on
            // top; activeTab selects the location tab.
            if (!validationErrors.isEmpty()) {
                Map<String, Object> model = newModel(req);
                model.putAll(validationErrors);
                model.put("activeTab", "location");
                renderPage(req, resp, model);
                return;
            }

            // Reached only when no validation flag was raised.
            idpConfManager.updateIdpConfiguration(builder.build());

        }

        // Runs for every action that gets this far, including actions other than editIdp, which
        // save nothing.
        final String testId = req.getParameter("test");
        if (testId != null) {
            resp.sendRedirect(idpConfManager.getServiceProviderEvaluateTestURL(req, id) + "?id=" + testId);
        } else {
            // This is a relative redirect; resolved against ".../<id>/idp-integration", it returns
            // to this same page.
            resp.sendRedirect("idp-integration");
        }
    }
}
