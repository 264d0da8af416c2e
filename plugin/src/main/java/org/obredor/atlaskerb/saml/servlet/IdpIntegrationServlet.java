/*
 * Serves the settings page of one identity provider, found by the id that
 * IdpConfManager.IdpServletUtil.getId reads from the request. GET requests and POSTs that fail
 * validation both go through renderPage, which loads the stored provider, answers 404 if there is
 * none, adds discovery data for OIDC providers and renders idp-integration.vm. A POST with action
 * "editIdp" copies the stored provider into a builder and applies the form fields for its type,
 * OIDC or SAML. Validation errors from both parts are gathered in one map, and the provider is
 * saved only when that map is empty. Every POST that does not fail or re-render ends in a
 * redirect, so a browser refresh does not send the form again.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.oidc.OidcData;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.collection.CharSeq;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.collection.Vector;
import io.vavr.control.Either;
import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.oidc.InitiateOidcLogin;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpUtil;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.saml.SamlXmlParser;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings page for a single identity provider, either OIDC or SAML, chosen by the id in the
 * request.
 */
public class IdpIntegrationServlet extends RequireAdminServlet {
    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;
    private final UserLookupService userLookupService;
    private final HostApp hostApp;
    private final OidcLibWrapper oidcLibWrapper;
    private final OidcIdpUtil oidcIdpUtil;
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final InitiateOidcLogin initiateOidcLogin;

    @Inject
    public IdpIntegrationServlet(RequireAdminServletDependencyBucket bucket, OidcIdpUtil oidcIdpUtil, InitiateOidcLogin initiateOidcLogin) {
        super(bucket);
        this.oidcIdpUtil = oidcIdpUtil;
        this.initiateOidcLogin = initiateOidcLogin;

        this.idpConfManager = bucket.getIdpConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.userLookupService = bucket.getUserLookupService();
        this.hostApp = bucket.getHostApp();
        // A single wrapper is taken from the factory at construction and reused for every request
        // this servlet handles.
        this.oidcLibWrapper = bucket.getOidcLibWrapperFactory().getInstance();
    }

    /**
     * Each GET starts from a new model; renderPage fills in the provider and URLs from stored
     * state, not from request fields.
     */
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        renderPage(req, resp, newModel (req));
    }

    /**
     * Replaces every character except line terminators with '*', keeping the length: "abc123"
     * becomes "******".
     */
    private String getMaskedClientSecret(OidcIdpConfiguration oidcConfiguration) {
        return oidcConfiguration.getClientSecret().replaceAll(".","*");
    }

    /**
     * Uses the same per-character masking as getMaskedClientSecret, but for the SAML secret. It is
     * only displayed; the SAML save path stores whatever the field submits.
     */
    private String getMaskedSamlClientSecret(SamlIdpConfiguration samlConfiguration) {
        return samlConfiguration.getClientSecret().replaceAll(".","*");
    }

    private void renderPage(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        // The content type is set before the lookup, so the 404 response below is sent after it
        // has been set.
        resp.setContentType("text/html");

        // Loads the provider for this request's id, then checks it.
        String requestId = IdpConfManager.IdpServletUtil.getId(req);
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(requestId);
        if (configuration == null) {
            resp.sendError(404);
            return;
        }

        if (configuration.isOidc()) {
            OidcIdpConfiguration idpConfig = (OidcIdpConfiguration) configuration;
            // These defaults reach the template whenever discovery fails: an empty scope list and
            // a null issuer.
            List<String> scopesSupported = List.empty();
            String knownIssuer = null;
    
            // Discovery runs only when discovery_url is non-blank; otherwise the data passes
            // through unchanged.
            Either<String, OidcData> maybeOidcData = oidcLibWrapper
                .createOidcData(HashMap.of(
                    "client_id", idpConfig.getClientId(),
                    "client_secret", idpConfig.getClientSecret(),
                    "discovery_url", idpConfig.getDiscoveryUrl(),
                    "workaround", idpConfig.getOidcLibRepresentation(),
                    "issuer_allowlist", idpConfig.getIssuerAllowList()
                ))
                .flatMap(data -> data.get("discovery_url")
                    .filter(StringUtils::isNotBlank)
                    .isDefined()
                    ? oidcLibWrapper.discover(data)
                    : Either.right(data)
                );

            // A Left is only logged. The page still renders, with no supported scopes and a null
            // known issuer.
            if(maybeOidcData.isLeft()) {
                // The Left holds the error text from createOidcData or discover, wrapped with this
                // message code.
                log.warn(ErrorUtils.createErrorMessage("KSSO-GY912UU9Q2", maybeOidcData.getLeft()));
            } else {    
                OidcData oidcData = maybeOidcData.get();

                // Scopes come from the OidcData, whether or not discovery ran.
                scopesSupported = oidcData.getScopesSupported();

                // The discovery document is an Option, which is empty when discovery did not run.
                var maybeDiscovery = oidcData.get("discovery", JSONObject.class);

                if(!maybeDiscovery.isEmpty()) {                    
                    var discovery = maybeDiscovery.get();

                    // A discovery document without an "issuer" key leaves knownIssuer null, in the
                    // same way as a failed discovery.
                    if(discovery.has("issuer")) {
                        knownIssuer = discovery.getString("issuer");
                    }
                }
            }

            model.put("scopesSupported", scopesSupported);
    
            // Shows the saved scopes, not the discovered ones. The template gets both lists, so it
            // can compare them.
            Set<String> savedScopes = idpConfig.getScope();
            // Joined with "," and no spaces.
            model.put("savedScopes", String.join(",", savedScopes));

            model.put("knownIssuer", knownIssuer);

            String[] issuerAllowList = idpConfig.getIssuerAllowList();
            model.put("issuerAllowList", issuerAllowList);
            // Gives the text form of the allowlist that doPostKsso reads back as
            // "issuerAllowListString". That code removes all whitespace before splitting, so the
            // spacing added here does not carry into the saved values.
            String issuerAllowListString = ListParseUtils.iterableToCommaSeparatedAndSpacedString(Arrays.asList(issuerAllowList));
            model.put("issuerAllowListString", issuerAllowListString);
        }
        model.put("topMenu", "SAML");
        model.put("menuItem", "providerSettings");
        model.put("usernameAttributes", UsernameAttribute.values());

        // Each pair holds an attribute and a custom name. The page only needs the name from the
        // first pair.
        java.util.List<Pair<UsernameAttribute, String>> usernameAttributePriority = configuration.getUsernameAttributePriority();
        if (usernameAttributePriority != null && usernameAttributePriority.size() > 0) {
            // Only the first priority entry's custom name is shown.
            model.put("customUsernameAttributeName", usernameAttributePriority.get(0).getRight());
        }
        model.put("idp", configuration);
        // The callback URL depends only on the application properties, so every provider shows the
        // same one.
        model.put("callbackUrl", ResumeOidcLoginServlet.getCallbackUrl(applicationProperties));

        model.put("canAddUser", hostApp.canAddUser());

        // Unlike the three URLs below, this one does not take the provider id.
        model.put("samlConfigURL", idpConfManager.getIdpConfigUrl(req));
        // Uses the id of the current request.
        model.put("serviceURL", idpConfManager.getServiceProviderLoginUrl(req, requestId));
        model.put("testingURL", idpConfManager.getServiceProviderTestUrl(req, requestId));
        model.put("metadataURL", idpConfManager.getServiceProviderMetadataUrl(req, requestId));
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("serverName", req.getServerName());
        model.put("activeUserDirectories", userLookupService.getActiveUserDirectories());
        // The "test" parameter is passed on unchanged. doPostKsso reads the same name to pick its
        // redirect target.
        model.put("test", req.getParameter("test"));

        // Checks the provider type a second time to add values that only OIDC or only SAML
        // providers have. A provider that is neither gets none of them.
        if (configuration.isOidc()) {
            model.put("maskedClientSecret", getMaskedClientSecret((OidcIdpConfiguration) configuration));
            // The location enum is turned into text for the template. doPostKsso uses the same
            // location to decide whether a secret is read from the form.
            model.put("clientSecretConfigLocation", oidcIdpUtil.getConfigurationLocation((OidcIdpConfiguration) configuration).toString());
            model.put("clientSecretEnvName", OidcIdpUtil.getClientSecretPropertyPath((OidcIdpConfiguration) configuration));
            model.put("clientSecretEnvNameStatic", OidcIdpUtil.getClientSecretPropertyPath());
        } else if (configuration.isSaml()) {
            model.put("applicationId", ((SamlIdpConfiguration) configuration).getApplicationId());
            model.put("maskedSamlClientSecret", getMaskedSamlClientSecret((SamlIdpConfiguration) configuration));
        }
        getTemplateRenderer().render("templates/saml/idp-integration.vm", model, resp.getWriter());
    }

    @SuppressWarnings("unchecked") 
    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // One id serves both the lookup and the test redirect at the end, so both refer to the
        // same provider.
        String id = IdpConfManager.IdpServletUtil.getId(req);
        // Only the presence of "add-issuer" matters, because the value to add comes from
        // "add-issuer-value". The value of "delete-issuer" is the entry to remove.
        String addIssuer = req.getParameter("add-issuer");
        String deleteIssuer = req.getParameter("delete-issuer");
        String action = req.getParameter("action");

        // Other actions skip straight to the redirect without saving.
        if ("editIdp".equals(action)) {
            // The stored provider is loaded again here, not trusted from the form. Fields the form
            // does not send keep their stored values, because the builder starts as a copy of this
            // provider.
            IdpConfiguration existing = idpConfManager.getIdentityProviderById(id);
            if (existing == null) {
                resp.sendError(404);
                return;
            }
            // Both fold lambdas and the later checks write into this map, so it is created before
            // the fold. The fully qualified name avoids a clash with the imported vavr HashMap.
            Map<String, Object> validationErrors = new java.util.HashMap<>();

            // Each branch returns its own builder. Validation errors from either branch are
            // collected with the name check below before anything is saved.
            IdpConfigurationBuilder<?,?> builder =
                existing.fold(
                    oidc -> {
                        // The builder starts with the provider's current values, so a setter that
                        // is never called leaves that field unchanged.
                        final var oidcBuilder = IdpConfigurationBuilder.of(oidc);
                        String clientIdParam = StringUtils.trim(req.getParameter("clientId"));

                        if (StringUtils.isNotEmpty(clientIdParam)) {
                            oidcBuilder.setOidcClientId(clientIdParam);
                        } else {
                            validationErrors.put("clientIdRequired", true);
                        }
                        // The location decides whether a secret is read from the form at all.
                        OidcIdpUtil.CONFIGURATION_LOCATION location = oidcIdpUtil.getConfigurationLocation(oidc);

                        if (location == OidcIdpUtil.CONFIGURATION_LOCATION.PER_IDP_ENV_PROPERTY || location == OidcIdpUtil.CONFIGURATION_LOCATION.STATIC_ENV_PROPERTY) {
                            // The real secret is read from the environment, not stored
                            oidcBuilder.setOidcClientSecret("USING_ENVIRONMENT_PROPERTY");
                        } else {
                                // A blank secret field is an error even when a secret is already
                                // stored, because only the masked echo counts as "unchanged".
                                String clientSecretParam = StringUtils.trim(req.getParameter("clientSecret"));
                                if (StringUtils.isNotEmpty(clientSecretParam)) {
                                // The form echoes back the masked secret. Any all-asterisk value
                                // of the same length as the stored secret counts as unchanged and
                                // keeps the old secret.
                                if (!clientSecretParam.equals(getMaskedClientSecret(oidc))) {
                                    oidcBuilder.setOidcClientSecret(clientSecretParam);
                                }
                            } else {
                                validationErrors.put("clientSecretRequired", true);
                            }
                        }
                        String discoveryUrl = StringUtils.trim(req.getParameter("discoveryUrl"));
                        // A blank discovery URL leaves the stored value as it was.
                        if (StringUtils.isNotEmpty(discoveryUrl)) {
                            // The URL is stored only if it passes validateURI. Otherwise the error
                            // is recorded and the old value stays in the builder.
                            if(HttpUrlUtils.validateURI(discoveryUrl)){
                                oidcBuilder.setOidcDiscoveryUrl(discoveryUrl);
                            } else {
                                validationErrors.put("discoveryUrlInvalid", true);
                            }
                        }

                        // Unlike the discovery URL, the scopes are always replaced with whatever
                        // parseSet makes of this field.
                        String oidcScopesString = StringUtils.trim(req.getParameter("oidcScopes"));
                        Set<String> oidcScopes = SamlXmlParser.parseSet(oidcScopesString);

                        oidcBuilder.setScopes(oidcScopes);

                        //Saving issuer allow list
                        List<String> oidcIssuerAllowList = Option
                            .of(req.getParameter("issuerAllowListString"))
                            .map(StringUtils::deleteWhitespace)
                            .map(CharSeq::of)
                            .map(charSeq -> charSeq.split(","))
                            .getOrElse(Vector.empty())
                            .map(CharSeq::toString)
                            .toList();

                        // Delete wins over add. Delete drops every entry equal to the value; add
                        // puts the stripped value at the front of the list.
                        if (Objects.nonNull(deleteIssuer)) {
                            // The comparison is exact, so "a.com" does not remove "A.com".
                            oidcIssuerAllowList = oidcIssuerAllowList.filter(issuer -> !Objects.equals(issuer, deleteIssuer));
                        } else if (Objects.nonNull(addIssuer)) {
                            // For the list [a.com, b.com] and the value " c.com ", the result is
                            // [c.com, a.com, b.com]. Duplicates are not checked. An absent value
                            // leaves the list unchanged.
                            oidcIssuerAllowList = Option
                                .of(req.getParameter("add-issuer-value"))
                                .map(StringUtils::deleteWhitespace)
                                .map(oidcIssuerAllowList::push)
                                .getOrElse(oidcIssuerAllowList);
                        }
                        // The vavr list is copied into a plain array, in list order, for the
                        // builder.
                        String[] oidcIssuerAllowArray = oidcIssuerAllowList.asJava().toArray(new String[0]);

                        oidcBuilder.setIssuerAllowList(oidcIssuerAllowArray);
                        return oidcBuilder;
                    },
                    saml -> {
                        final var samlBuilder = IdpConfigurationBuilder.of(saml);

                        // The SAML location is both required and URL-validated. The two failures
                        // set different error flags.
                        String location = StringUtils.trim(req.getParameter("location"));
                        if (!StringUtils.isEmpty(location)) {
                            if(HttpUrlUtils.validateURI(location)){
                                samlBuilder.setIdpUrl(location);
                            } else {
                                validationErrors.put("locationInvalid", true);
                            }
                        } else {
                            validationErrors.put("locationRequired", true);
                        }
                        // Taken as given, with no required check. An absent parameter stays null
                        // after trim.
                        samlBuilder.setApplicationId(StringUtils.trim(req.getParameter("applicationId")));
                        // Stored after trimming, with no masking comparison. An unchanged masked
                        // field would therefore be saved as asterisks.
                        samlBuilder.setClientSecret(StringUtils.trim(req.getParameter("samlClientSecret")));
                        return samlBuilder;
                    }
                );
            // The name is checked after the fold, so its error joins any errors from the
            // provider-specific fields.
            String name = StringUtils.trim(req.getParameter("name"));
            if (StringUtils.isNotEmpty(name)) {
                builder.setName(name);
            } else {
                validationErrors.put("nameRequired", true);
            }

            String userLookupAttributeParam = StringUtils.trim(req.getParameter("userLookupAttribute"));
            if (!StringUtils.isEmpty(userLookupAttributeParam)) {
                // Must match a constant name exactly, or valueOf throws IllegalArgumentException.
                builder.setUserLookupAttribute(IdpConfiguration.UserLookupAttribute.valueOf(userLookupAttributeParam));
            }

            // On any error nothing is saved and the page re-renders on the location tab.
            if (!validationErrors.isEmpty()) {
                // Each error is a boolean flag in the model. renderPage loads the provider again
                // by id, so the page shows the stored values, not the rejected input.
                Map<String, Object> model = newModel (req);
                model.putAll(validationErrors);
                model.put("activeTab", "location");
                renderPage(req, resp, model);
                return;
            }

            // This is the only place the provider is written. It runs only after every check has
            // passed.
            idpConfManager.updateIdpConfiguration(builder.build());
        }

        String testId = req.getParameter("test");
        // A test id sends the admin to that test's result page instead of back to this page.
        if (testId != null) {
            // For the test id "7", this gives the evaluate-test URL for this provider followed by
            // "/7/result".
            resp.sendRedirect(idpConfManager.getServiceProviderEvaluateTestUrl(req, id) + "/" + testId + "/result");
        } else {
            // A relative redirect, which the browser resolves against the current request path.
            resp.sendRedirect("idp-integration");
        }
    }
}
