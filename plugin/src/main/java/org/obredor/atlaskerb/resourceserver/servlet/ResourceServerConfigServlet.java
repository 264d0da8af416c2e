/*
 * Serves the admin page for one OAuth resource server's integration settings. GET loads the stored
 * configuration by the id taken from the request path and renders it into a Velocity template.
 * POST copies that configuration into a builder, overlays the submitted form fields, and either
 * saves the result or re-renders the page with error flags. Both paths use getId for the id and
 * renderPage to build the template model, and both answer 404 when no configuration exists for the
 * id. Issuer and client allow lists are edited by resubmitting the whole comma-separated list,
 * with at most one add or delete action applied on top.
 */
package org.obredor.atlaskerb.resourceserver.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.oidc.TokenValidationMethod;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.collection.CharSeq;
import io.vavr.collection.HashSet;
import io.vavr.collection.Set;
import io.vavr.collection.Vector;
import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.UserMappingUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.resourceserver.config.ResourceServerConfManager;
import org.obredor.atlaskerb.resourceserver.config.model.OAuthResourceServer;
import org.obredor.atlaskerb.resourceserver.config.model.dto.OAuthResourceServerUiRepresentation;
import org.obredor.atlaskerb.resourceserver.config.model.mapper.OAuthResourceServerConfigMapper;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.userlookup.regextransformation.RegexTransformationResult;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceServerConfigServlet extends RequireAdminServlet {
    private final ResourceServerConfManager resourceServerConfManager;
    private final ApplicationProperties applicationProperties;
    private final UserLookupService userLookupService;
    private final HostApp hostApp;
    private final OidcLibWrapper oidcLibWrapper;
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final OAuthResourceServerConfigMapper resourceServerConfigMapper;
    /**
     * Only these identity provider kinds are offered in the kind selector; renderPage lists them
     * in the order the enum declares them.
     */
    private final static Set<IdpConfiguration.Kind> supportedKinds = HashSet
            .of(IdpConfiguration.Kind.GENERIC, IdpConfiguration.Kind.AZURE_AD);

    @Inject
    public ResourceServerConfigServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.resourceServerConfManager = bucket.getResourceServerConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.userLookupService = bucket.getUserLookupService();
        this.hostApp = bucket.getHostApp();
        this.oidcLibWrapper = bucket.getOidcLibWrapperFactory().getInstance();
        this.resourceServerConfigMapper = bucket.getResourceServerConfigMapper();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The configuration is looked up before the id is checked, so renderPage decides the 404
        // from whether this lookup returned null.
        final Map<String, Object> model = newModel(req);
        final String potentialResourceServerId = getId(req);
        final OAuthResourceServer configuration = resourceServerConfManager
                .getResourceServerConfigById(potentialResourceServerId);
        // A blank id is left out of the model rather than stored as an empty value.
        if (StringUtils.isNotBlank(potentialResourceServerId)) {
            model.put("resourceServerId", potentialResourceServerId);
        }
        renderPage(req, resp, model, configuration);
    }

    // Takes the path segment following "resource-servers/" as the resource server id
    public static String getId(HttpServletRequestFacade req) {
        // For path info "/resource-servers/abc/configure" the lazy middle group captures "abc".
        // When no slash follows the id, as in "/resource-servers/abc", the pattern does not match
        // and replaceAll returns the whole path unchanged. A null request yields the empty string.
        return Option.of(req)
            .map(HttpServletRequestFacade::getPathInfo)
            .map(pathInfo -> pathInfo.replaceAll("(.*resource-servers/)(.+?)(/.*)", "$2"))
            .getOrElse("");
    }

    /**
     * Fills the template model from the stored resource server and renders the integration
     * template; request-specific entries such as validation flags must already be in the model
     * when this is called.
     */
    private void renderPage(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> model, OAuthResourceServer configuration) throws IOException {
        resp.setContentType("text/html");
        if (configuration == null) {
            resp.sendError(404);
            return;
        }
        // The passed configuration only decides the 404. The values shown are reloaded by the id
        // in the path, so on the POST error path the page shows the stored settings, not the
        // rejected input.
        configuration = resourceServerConfManager.getResourceServerConfigById(getId(req));
        final OAuthResourceServerUiRepresentation uiConfiguration =  resourceServerConfigMapper.asUiRepresentation(configuration);

        model.put("resourceServer", uiConfiguration);

        // putIfAbsent lets a currentTab already in the model win over both the tab parameter and
        // the "integration" default.
        if (req.getParameter("tab") != null) {
            model.putIfAbsent("currentTab", req.getParameter("tab"));
        } else {
            model.putIfAbsent("currentTab", "integration");
        }

        // Each allow list goes to the template twice: as an array, and as one comma-separated
        // string for the edit field that doPostKsso parses back.
        final java.util.Set<String> issuerAllowList = configuration.getIssuerAllowList();
        model.put("issuerAllowList", issuerAllowList.toArray(new String[0]));
        final String issuerAllowListString = ListParseUtils.iterableToCommaSeparatedAndSpacedString(issuerAllowList);
        model.put("issuerAllowListString", issuerAllowListString);
        model.put("topMenu", "oauth-resource-server");
        model.put("menuItem", "configure-resource-server");
        model.put("usernameAttributes", UsernameAttribute.values());

        // Filtering the full enum, rather than copying the set, keeps the dropdown in enum
        // declaration order.
        final IdpConfiguration.Kind[] kinds =  Arrays.stream(IdpConfiguration.Kind.values()).filter(supportedKinds::contains).toArray(IdpConfiguration.Kind[]::new);
        model.put("kinds", kinds);
        model.put("name", configuration.getName());
        final TokenValidationMethod tokenValidationMethod = configuration.getTokenValidationMethod();
        // A configuration without a validation method is shown as JWT.
        if (tokenValidationMethod != null) {
            model.put("tokenValidationMethod", tokenValidationMethod.name());
        } else {
            model.put("tokenValidationMethod", TokenValidationMethod.JWT.name());
        }

        model.put("discoveryUrl", configuration.getDiscoveryUrl());
        model.put("clientId", configuration.getClientId());
        model.put("currentKind", configuration.getKind());
        model.put("clientAllowList", configuration.getClientAllowList().toArray(new String[0]));
        model.put("clientAllowListString",
                ListParseUtils.iterableToCommaSeparatedAndSpacedString(configuration.getClientAllowList()));
        model.put("fallbackAuthzHeader", configuration.getFallbackAuthzHeader());
        model.put("enabled", configuration.isEnabled());
        model.put("customApiClaim", configuration.getCustomApiScopeClaimKey());
        model.put("customApiScope", configuration.getCustomApiScopeClaimValue());
        model.put("customAudienceClaimValue", configuration.getCustomAudienceClaimValue());
        model.put("customClientIdClaim", configuration.getCustomClientIdClaimKey());

        model.put("userLookupAttribute", configuration.getUserLookupAttribute());
        model.put("userTransformRegexes", configuration.getUserTransformationRegexes());
        model.put("userLookupAttributes", IdpConfiguration.UserLookupAttribute.values());
        model.put("oauthResourceServer", resourceServerConfigMapper.fromJavaConfigToUiRepresentation(configuration));
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("serverName", req.getServerName());

        // Runs the stored regex pairs against a fixed sample principal, so the page can preview
        // each step as JSON and show the final username.
        final JSONArray regexTransformations = new JSONArray();
        final List<Pair<String, String>> regexTuples = configuration.getUserTransformationRegexes();
        final List<RegexTransformationResult> validations = UserMappingUtils
                .regexTransformations("john.doe@example.com", regexTuples);
        validations.forEach(result -> regexTransformations.put(result.toJson()));
        model.put("usernameAttribute", configuration.getUsernameAttribute());
        model.put("customUsernameAttributeName", configuration.getCustomUsernameAttributeName());
        final Optional<String> transformedUsername = UserMappingUtils.transformUsername("john.doe@example.com",
                regexTuples);
        model.put("regexTransformationsWithHtml", regexTransformations.toString());
        model.put("userPrincipalName", "john.doe@example.com");
        model.put("noTransformation", IdpConfiguration.UserLookupTransform.NONE.toString());
        model.put("namePartTransformation", IdpConfiguration.UserLookupTransform.NAME_PART.toString());
        model.put("regexTransformation", IdpConfiguration.UserLookupTransform.REGEX.toString());
        model.put("selectedUserLookupTransform", configuration.getUserLookupTransform().toString());
        // An empty result from transformUsername is shown as the literal text "<no match>".
        model.put("transformedUsername", transformedUsername.orElse("<no match>"));

        model.put("usernameAttributes", UsernameAttribute.values());
        getTemplateRenderer().render("templates/oauth-resource-server/resource-server-integration.vm", model,
                resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // All form fields are read up front; the add and delete parameters only signal which list
        // action was clicked.
        final String id = getId(req);
        final String addIssuer = req.getParameter("add-issuer");
        final String deleteIssuer = req.getParameter("delete-issuer");
        final String addClient = req.getParameter("add-client");
        final String deleteClient = req.getParameter("delete-client");
        // Stops with 404 before any field is parsed when no configuration matches the path id.
        final OAuthResourceServer existing = resourceServerConfManager.getResourceServerConfigById(id);
        if (existing == null) {
            resp.sendError(404);
            return;
        }
        final Map<String, Object> validationErrors = new HashMap<>();

        // Because the builder starts from a copy of the stored configuration, any setting this
        // form does not overwrite keeps its stored value.
        final OAuthResourceServer.Builder builder = new OAuthResourceServer.Builder(
                existing);

        // trim keeps an empty field as an empty string, while trimToNull turns a blank audience
        // value, secret or fallback header into null.
        builder.setClientId(StringUtils.trim(req.getParameter("clientId")))
                .setCustomApiScopeClaimKey(StringUtils.trim(req.getParameter("customApiClaim")))
                .setCustomApiScopeClaimValue(StringUtils.trim(req.getParameter("customApiScope")))
                .setCustomClientIdClaim(StringUtils.trim(req.getParameter("customClientIdClaim")))
                .setCustomAudienceClaimValue(StringUtils.trimToNull(req.getParameter("customAudienceClaimValue")))
                .setClientSecret(StringUtils.trimToNull(req.getParameter("clientSecret")))
                .setFallbackAuthzHeader(StringUtils.trimToNull(req.getParameter("fallbackAuthzHeader")));

        final String discoveryUrl = StringUtils.trim(req.getParameter("discoveryUrl"));
        // An empty discovery URL keeps the stored one. A non-empty value is stored only if
        // HttpUrlUtils accepts it; otherwise the discoveryUrlInvalid flag is set.
        if (StringUtils.isNotEmpty(discoveryUrl)) {
            if (HttpUrlUtils.validateURI(discoveryUrl)) {
                builder.setDiscoveryUrl(discoveryUrl);
            } else {
                validationErrors.put("discoveryUrlInvalid", true);
            }

        }

        final String tokenValidationMethodParam = StringUtils.trim(req.getParameter("tokenValidationMethod"));
        // An unknown or missing method name makes valueOf throw (a null name throws
        // NullPointerException), and both cases become the invalidTokenValidationMethod flag.
        try {
            final TokenValidationMethod tokenValidationMethod = TokenValidationMethod.valueOf(tokenValidationMethodParam);
            builder.setTokenValidationMethod(tokenValidationMethod);
        } catch (Exception e) {
            validationErrors.put("invalidTokenValidationMethod", true);
        }

        final String kindParam = StringUtils.trim(req.getParameter("selectKind"));
        // Kind is optional: an empty selection keeps the stored kind, while an unknown name sets
        // the invalidKind flag.
        if (StringUtils.isNotEmpty(kindParam)) {
            try {
                final IdpConfiguration.Kind kind = IdpConfiguration.Kind.valueOf(kindParam);
                builder.setKind(kind);
            } catch (Exception e) {
                validationErrors.put("invalidKind", true);
            }
        }

        // All whitespace is removed before splitting, so " a.com , b.com,," becomes the set
        // {a.com, b.com}; empty pieces are filtered out and duplicates collapse. A missing
        // parameter gives an empty set.
        Set<String> issuerAllowList = Option.of(req.getParameter("issuerAllowListString"))
                .map(StringUtils::deleteWhitespace)
                .map(CharSeq::of)
                .map(charSeq -> charSeq.split(","))
        .getOrElse(Vector.empty())
                .map(CharSeq::toString)
                .filter(StringUtils::isNotBlank)
                .toSet();

        // Delete wins over add when both are present. The deleted value is removed exactly as
        // sent, while an added value has its whitespace removed and is ignored if blank.
        if (Objects.nonNull(deleteIssuer)) {
            issuerAllowList = issuerAllowList.remove(deleteIssuer);
        } else if (Objects.nonNull(addIssuer)) {
            issuerAllowList = Option.of(req.getParameter("add-issuer-value"))
                    .map(StringUtils::deleteWhitespace)
                    .filter(StringUtils::isNotBlank)
                    .map(issuerAllowList::add)
                    .getOrElse(issuerAllowList);
        }

        builder.setIssuerAllowList(issuerAllowList.toJavaSet());

        // The client list is parsed and edited the same way as the issuer list.
        Set<String> clientAllowList = Option.of(req.getParameter("clientAllowListString"))
            .map(StringUtils::deleteWhitespace)
            .map(CharSeq::of)
            .map(charSeq -> charSeq.split(","))
            .getOrElse(Vector.empty())
            .map(CharSeq::toString)
            .filter(StringUtils::isNotBlank)
            .toSet();
                if (Objects.nonNull(deleteClient)) {
                    clientAllowList = clientAllowList.remove(deleteClient);
                } else if (Objects.nonNull(addClient)) {
                    clientAllowList = Option.of(req.getParameter("add-client-value"))
                            .map(StringUtils::deleteWhitespace)
                            .filter(StringUtils::isNotBlank)
                            .map(clientAllowList::add)
                            .getOrElse(clientAllowList);
                }
                builder.setClientAllowList(clientAllowList.toJavaSet());

                final String name = StringUtils.trim(req.getParameter("name"));
                // A blank name is rejected rather than keeping the stored name.
                if (StringUtils.isNotEmpty(name)) {
                    builder.setName(name);
                } else {
                    validationErrors.put("nameRequired", true);
                }


                final String userLookupAttributeParam = StringUtils.trim(req.getParameter("userLookupAttribute"));
                // An empty lookup attribute keeps the stored one; an unknown name sets an error
                // flag whose value is the string "true" rather than a boolean.
                if (!StringUtils.isEmpty(userLookupAttributeParam)) {
                    try {
                        builder.setUserLookupAttribute(IdpConfiguration.UserLookupAttribute.valueOf(userLookupAttributeParam));
                    } catch (Exception e) {
                        validationErrors.put("illegalArgumentUserLookupAttribute", "true");
                    }
                }
                // On any error nothing is saved and the builder is dropped; the page is rendered
                // again with the flags merged into a fresh model.
                if (!validationErrors.isEmpty()) {
                    final Map<String, Object> model = newModel(req);
                    model.putAll(validationErrors);
                    renderPage(req, resp, model, existing);
                    return;
                }

                // The built configuration replaces the stored one, then a redirect relative to the
                // current path returns to the integration tab.
                resourceServerConfManager.updateOAuthResourceServerConfiguration(builder.build());

                resp.sendRedirect("configure?tab=integration");
            }

}
