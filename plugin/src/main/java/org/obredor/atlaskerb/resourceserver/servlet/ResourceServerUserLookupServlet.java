/*
 * Serves the admin page that controls how a resource server maps token data to a local user. GET
 * renders the stored user lookup settings along with a preview of the regex transformation. POST
 * either hands a transformation check to CheckTransformationHelper, or overlays the submitted
 * lookup settings on a copy of the stored configuration and saves it. getId takes the resource
 * server id from the request path and renderPage builds the template model; GET and POST both
 * answer 404 when no configuration exists for that id. Validation failures re-render the page with
 * error flags instead of saving.
 */
package org.obredor.atlaskerb.resourceserver.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.oidc.TokenValidationMethod;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.collection.HashSet;
import io.vavr.collection.Set;
import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.obredor.atlaskerb.userlookup.CheckTransformationHelper;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.userlookup.regextransformation.RegexTransformationResult;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceServerUserLookupServlet extends RequireAdminServlet {
    private final ResourceServerConfManager resourceServerConfManager;
    private final ApplicationProperties applicationProperties;
    private final UserLookupService userLookupService;
    private final HostApp hostApp;
    private final OidcLibWrapper oidcLibWrapper;
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final OAuthResourceServerConfigMapper resourceServerConfigMapper;
    /**
     * Only these kinds are offered in the model's kind list, in enum declaration order.
     */
    private final static Set<IdpConfiguration.Kind> supportedKinds = HashSet
            .of(IdpConfiguration.Kind.GENERIC, IdpConfiguration.Kind.AZURE_AD);

    @Inject
    public ResourceServerUserLookupServlet(RequireAdminServletDependencyBucket bucket) {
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
        // The lookup happens before the id is checked; renderPage sends 404 when it returned null,
        // and a blank id is not added to the model.
        final Map<String, Object> model = newModel(req);
        final String potentialResourceServerId = getId(req);
        final OAuthResourceServer configuration = resourceServerConfManager
                .getResourceServerConfigById(potentialResourceServerId);
        if (StringUtils.isNotBlank(potentialResourceServerId)) {
            model.put("resourceServerId", potentialResourceServerId);
        }
        renderPage(req, resp, model, configuration);
    }

    // Takes the path segment following "resource-servers/" as the resource server id
    public static String getId(HttpServletRequestFacade req) {
        // Same extraction as in ResourceServerConfigServlet: "/resource-servers/abc/user-lookup"
        // gives "abc", a path without a slash after the id is returned unchanged, and a null
        // request gives the empty string.
        return Option.of(req)
                .map(HttpServletRequestFacade::getPathInfo)
                .map(pathInfo -> pathInfo.replaceAll("(.*resource-servers/)(.+?)(/.*)", "$2"))
                .getOrElse("");
    }

    /**
     * Builds the model for the user lookup template; validation flags that doPostKsso put into the
     * model stay alongside these entries.
     */
    private void renderPage(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> model, OAuthResourceServer configuration) throws IOException {
        resp.setContentType("text/html");
        if (configuration == null) {
            resp.sendError(404);
            return;
        }
        // The argument only decides the 404. Both the domain configuration and its UI form are
        // loaded again by the path id, so a re-render after an error shows the stored values.
        configuration = resourceServerConfManager.getResourceServerConfigById(getId(req));
        // Here the UI form comes from the configuration manager rather than from the mapper.
        final OAuthResourceServerUiRepresentation uiConfiguration = resourceServerConfManager
                .getResourceServerConfigByIdForUi(getId(req));
        final java.util.Set<String> issuerAllowList = configuration.getIssuerAllowList();
        model.put("resourceServer", uiConfiguration);
        model.put("issuerAllowList", issuerAllowList.toArray(new String[0]));
        final String issuerAllowListString = ListParseUtils.iterableToCommaSeparatedAndSpacedString(issuerAllowList);
        model.put("issuerAllowListString", issuerAllowListString);
        model.put("topMenu", "oauth-resource-server");
        model.put("menuItem", "user-lookup");
        model.put("usernameAttributes", UsernameAttribute.values());

        // Filtering the enum keeps declaration order for the kinds offered.
        final IdpConfiguration.Kind[] kinds =  Arrays.stream(IdpConfiguration.Kind.values()).filter(supportedKinds::contains).toArray(IdpConfiguration.Kind[]::new);
        model.put("kinds", kinds);
        model.put("name", configuration.getName());
        final TokenValidationMethod tokenValidationMethod = configuration.getTokenValidationMethod();
        // A missing validation method is shown as JWT.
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
        model.put("enabled", configuration.isEnabled());
        model.put("customApiClaim", configuration.getCustomApiScopeClaimKey());
        model.put("customApiScope", configuration.getCustomApiScopeClaimValue());

        model.put("userLookupAttribute", configuration.getUserLookupAttribute());
        model.put("userTransformRegexes", configuration.getUserTransformationRegexes());
        model.put("userLookupAttributes", IdpConfiguration.UserLookupAttribute.values());
        model.put("oauthResourceServer", resourceServerConfigMapper.fromJavaConfigToUiRepresentation(configuration));
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("serverName", req.getServerName());

        // Each stored regex pair is applied to a fixed sample principal. The step results go to
        // the template as a JSON array string, and the end result goes in as transformedUsername.
        final JSONArray regexTransformations = new JSONArray();

        final List<Pair<String, String>> regexTuples = configuration.getUserTransformationRegexes();
        final List<RegexTransformationResult> validations = UserMappingUtils.regexTransformations("john.doe@example.com", regexTuples);
        validations.forEach(result -> regexTransformations.put(result.toJson()));
        model.put("usernameAttribute", configuration.getUsernameAttribute());
        model.put("customUsernameAttributeName", configuration.getCustomUsernameAttributeName());
        final Optional<String> transformedUsername = UserMappingUtils.transformUsername("john.doe@example.com", regexTuples);
        model.put("regexTransformationsWithHtml", regexTransformations.toString());
        model.put("userPrincipalName", "john.doe@example.com");
        model.put("noTransformation", IdpConfiguration.UserLookupTransform.NONE.toString());
        model.put("namePartTransformation", IdpConfiguration.UserLookupTransform.NAME_PART.toString());
        model.put("regexTransformation", IdpConfiguration.UserLookupTransform.REGEX.toString());
        model.put("selectedUserLookupTransform", configuration.getUserLookupTransform().toString());
        // An empty transform result is shown as "<no match>".
        model.put("transformedUsername", transformedUsername.orElse("<no match>"));

        model.put("usernameAttributes", UsernameAttribute.values());
        getTemplateRenderer().render("templates/oauth-resource-server/resource-server-user-lookup.vm", model, resp.getWriter());
    }


    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {

        // A transformation check is answered by the helper before the id is read or any
        // configuration is loaded.
        if (req.getParameter("checkTransformation") != null) {
            CheckTransformationHelper.checkTransformation(req, resp);
            return;
        }
        final String id = getId(req);
        // No configuration for the path id ends the request with 404.
        final OAuthResourceServer existing = resourceServerConfManager.getResourceServerConfigById(id);
        if (existing == null) {
            resp.sendError(404);
            return;
        }
        final Map<String, Object> validationErrors = new HashMap<>();
        // The builder starts from a copy of the stored configuration, so every blank field below
        // leaves its stored value in place.
        final OAuthResourceServer.Builder builder = new OAuthResourceServer.Builder(
                existing);
        final String usernameAttribute = req.getParameter("usernameAttribute");
        // Only a non-blank value is parsed; an unknown name sets invalidUsernameAttribute instead
        // of failing the request.
        if (StringUtils.isNotBlank(usernameAttribute)) {
            try {
                builder.setUsernameAttribute(UsernameAttribute.valueOf(usernameAttribute));
            } catch (Exception e) {
                validationErrors.put("invalidUsernameAttribute", "true");
            }
        }
        final String customUsernameAttributeName = req.getParameter("customUsernameAttributeName");
        // The custom attribute name is stored as sent, without trimming, and a blank value leaves
        // the stored name unchanged.
        if (StringUtils.isNotBlank(customUsernameAttributeName)) {
            builder.setCustomUsernameAttributeName(customUsernameAttributeName);
        }
        final String userLookupAttribute = req.getParameter("userLookupAttribute");
        if (StringUtils.isNotBlank(userLookupAttribute)) {
            try {
                builder.setUserLookupAttribute(IdpConfiguration.UserLookupAttribute.valueOf(userLookupAttribute));
            } catch (Exception e) {
                validationErrors.put("invalidUserLookupAttribute", "true");
            }
        }
        final String userLookupTransformParam = req.getParameter("userLookupTransform");
        if (StringUtils.isNotBlank(userLookupTransformParam)) {
            try {
                // The try also covers reading the regex rows, so any exception there reports
                // invalidUserLookupTransform as well.
                final IdpConfiguration.UserLookupTransform userLookupTransform = IdpConfiguration.UserLookupTransform.valueOf(userLookupTransformParam);
                builder.setUserLookupTransform(userLookupTransform);
                // Rows where either part is blank are dropped, and the remaining ones become
                // commons-lang Pair values.
                final List<Pair<String, String>> regexTuples = CheckTransformationHelper.processRegexTuples(req)
                        .filter(tuple -> StringUtils.isNotBlank(tuple._1)
                                && StringUtils.isNotBlank(tuple._2))
                        .map(tuple -> Pair.of(tuple._1, tuple._2)).asJava();

                // Regex rows are stored only for REGEX, so choosing NONE or NAME_PART leaves the
                // stored regex list untouched.
                if (userLookupTransform == IdpConfiguration.UserLookupTransform.REGEX) {
                    builder.setUserTransformationRegexes(regexTuples);
                }
            } catch (Exception e) {
                validationErrors.put("invalidUserLookupTransform", "true");
            }
        }
        // With any error flag nothing is saved; the page is rendered again from the stored
        // configuration, with the flags in a fresh model.
        if (!validationErrors.isEmpty()) {
            final Map<String, Object> model = newModel(req);
            model.putAll(validationErrors);
            renderPage(req, resp, model, existing);
            return;
        }
        // Saves the overlaid configuration, then redirects relative to the current path back to
        // the user lookup page.
        resourceServerConfManager.updateOAuthResourceServerConfiguration(builder.build());

        resp.sendRedirect("user-lookup");
    }
}
