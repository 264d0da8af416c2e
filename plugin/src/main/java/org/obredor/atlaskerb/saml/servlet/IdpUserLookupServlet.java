/*
 * Serves the admin page for one identity provider's user lookup settings. GET renders the page.
 * POST either hands a transformation check to CheckTransformationHelper or saves the submitted
 * settings and then renders the page again. renderPage looks the provider up in IdpConfManager by
 * the id in the request and returns 404 when none matches. The page previews a fixed sample
 * principal name run through the stored regex pairs, so the admin sees each regex step and the
 * resulting username. Saving starts an IdpConfigurationBuilder from the existing configuration,
 * applies the form values and stores the result through IdpConfManager.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.UserMappingUtils;
import org.obredor.atlaskerb.cache.IdpUserLookupFromFileCache;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.UserLookupTransform;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.userlookup.CheckTransformationHelper;
import org.obredor.atlaskerb.userlookup.regextransformation.RegexTransformationResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdpUserLookupServlet extends RequireAdminServlet {
    private static final Logger log = LoggerFactory.getLogger(IdpUserLookupServlet.class);

    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;
    private final HostApp hostApp;
    /**
     * Used only when the LOOKUP_MAPPING transform is saved, to read the mapping file from the host
     * home directory.
     */
    private final IdpUserLookupFromFileCache idpUserLookupFromFileCache;

    @Inject
    public IdpUserLookupServlet(RequireAdminServletDependencyBucket bucket, IdpUserLookupFromFileCache idpUserLookupFromFileCache) {
        super(bucket);
        this.idpConfManager = bucket.getIdpConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.hostApp = bucket.getHostApp();
        this.idpUserLookupFromFileCache = idpUserLookupFromFileCache;
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // A new model is passed on each call, so nothing from an earlier request carries over.
        renderPage(req, resp, newModel(req));
    }

    /**
     * Shared by GET and POST. After a save, it looks the provider up again, so the page shows the
     * stored values rather than the raw form input.
     */
    private void renderPage(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        String requestId = IdpConfManager.IdpServletUtil.getId(req);
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(requestId);

        // The content type is already set, but no template is rendered for an unknown id.
        if (configuration == null) {
            resp.sendError(404);
            return;
        }

        JSONArray regexTransformations = new JSONArray();
        final List<Pair<String, String>> regexTuples = configuration.getUserTransformationRegexes();
        // Each regex pair yields one RegexTransformationResult for the sample address. The results
        // are serialized into a single JSON array string for the template.
        List<RegexTransformationResult> validations = UserMappingUtils.regexTransformations("john.doe@example.com", regexTuples);
        validations.forEach(result -> regexTransformations.put(result.toJson()));

        List<Pair<UsernameAttribute, String>> usernameAttributePriority = configuration.getUsernameAttributePriority();
        // Keys are numbered from 1. A priority list of two entries gives usernameAttribute1 and
        // usernameAttribute2 plus the matching customUsernameAttributeName keys, and leaves any
        // further slots unset.
        for (int i = 0; i < usernameAttributePriority.size(); i++) {
            model.put("usernameAttribute" + (i + 1), usernameAttributePriority.get(i).getLeft());
            model.put("customUsernameAttributeName" + (i + 1), usernameAttributePriority.get(i).getRight());
        }
        // An empty Optional, meaning no pair matched, is shown below as the literal text "<no
        // match>".
        Optional<String> transformedUsername = UserMappingUtils.transformUsername("john.doe@example.com", regexTuples);

        model.put("regexTransformationsWithHtml", regexTransformations.toString());
        model.put("userPrincipalName", "john.doe@example.com");
        model.put("regexTuples", regexTuples);
        // The enum names are passed as plain strings so the template can compare them with
        // selectedUserLookupTransform.
        model.put("noTransformation", IdpConfiguration.UserLookupTransform.NONE.toString());
        model.put("namePartTransformation", IdpConfiguration.UserLookupTransform.NAME_PART.toString());
        model.put("regexTransformation", IdpConfiguration.UserLookupTransform.REGEX.toString());
        model.put("selectedUserLookupTransform", configuration.getUserLookupTransform().toString());
        model.put("transformedUsername", transformedUsername.orElse("<no match>"));

        model.put("topMenu", "SAML");
        model.put("menuItem", "userLookupSettings");
        model.put("usernameAttributes", UsernameAttribute.values());
        model.put("idp", configuration);
        model.put("samlConfigURL", idpConfManager.getIdpConfigUrl(req));
        model.put("serviceURL", idpConfManager.getServiceProviderLoginUrl(req, requestId));
        model.put("testingURL", idpConfManager.getServiceProviderTestUrl(req, requestId));
        model.put("metadataURL", idpConfManager.getServiceProviderMetadataUrl(req, requestId));
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("canAddUser", hostApp.canAddUser());
        model.put("serverName", req.getServerName());
        model.put("test", req.getParameter("test"));
        // Only the path is built here, as home directory plus separator plus file name, for
        // display. The file is not read.
        model.put("filenameIdpUserLookup", hostApp.getHomeDirectory() + File.separator + "idpUsernameLookupFromFile.json");

        getTemplateRenderer().render("templates/saml/idp-user-lookup.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // A transformation check saves nothing and leaves writing the response to the helper.
        if (req.getParameter("checkTransformation") != null) {
            CheckTransformationHelper.checkTransformation(req, resp);
            return;
        }

        String id = IdpConfManager.IdpServletUtil.getId(req);
        String action = req.getParameter("action");

        // Any other action, or none, skips saving and only re-renders.
        if ("editUserLookupSettings".equals(action)) {
            IdpConfiguration existing = idpConfManager.getIdentityProviderById(id);
            // An unknown id stops the request before any builder is created.
            if (existing == null) {
                resp.sendError(404);
                return;
            }
            IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(existing);
            final List<Pair<UsernameAttribute, String>> usernameAttributePriority = new ArrayList<>();
            // Reads up to three slots and skips blank ones while keeping their order. If slots 1
            // and 3 are filled, the list has two entries. A name that is not a UsernameAttribute
            // constant makes valueOf throw IllegalArgumentException.
            for (int i = 0; i < 3; i++) {
                String attr = req.getParameter("usernameAttr" + (i + 1));
                if (StringUtils.isNotBlank(attr)) {
                    UsernameAttribute userAttr = UsernameAttribute.valueOf(attr);
                    usernameAttributePriority.add(Pair.of(userAttr, StringUtils.trim(req.getParameter("customUsernameAttributeName" + (i + 1)))));
                }
            }
            builder.setUsernameAttributePriority(usernameAttributePriority);
            final String userLookupAttribute = req.getParameter("userLookupAttribute");
            // When the parameter is absent, the stored lookup attribute is left as it was. A
            // present value that is not a constant name throws.
            Optional.ofNullable(userLookupAttribute)
                    .map(StringUtils::trim)
                    .map(IdpConfiguration.UserLookupAttribute::valueOf)
                    .ifPresent(builder::setUserLookupAttribute);
            // This parameter is required: when it is missing, trim yields null and valueOf(null)
            // throws NullPointerException.
            final UserLookupTransform userLookupTransform = UserLookupTransform.valueOf(StringUtils.trim(req.getParameter("userLookupTransform")));
            builder.setUserLookupTransform(userLookupTransform);

            if (UserLookupTransform.LOOKUP_MAPPING.equals(userLookupTransform)) {
                // The mapping file is read as soon as this transform is selected, before the
                // configuration is stored.
                idpUserLookupFromFileCache.tryReadCacheFile(hostApp.getHomeDirectory());
            }

            // Drops any pair with a blank pattern or a blank replacement, then converts the vavr
            // list to a java.util.List.
            final List<Pair<String, String>> regexTuples = CheckTransformationHelper.processRegexTuples(req)
                    .filter(tuple -> StringUtils.isNotBlank(tuple._1) && StringUtils.isNotBlank(tuple._2))
                    .map(tuple -> Pair.of(tuple._1, tuple._2))
                    .asJava();

            // Regexes are replaced only for the REGEX transform. With any other transform, the
            // regexes copied from the existing configuration stay in the builder.
            if (userLookupTransform == UserLookupTransform.REGEX) {
                builder.setUserTransformationRegexes(regexTuples);
            }

            // Stored before rendering, because renderPage reads the configuration back from the
            // manager.
            idpConfManager.updateIdpConfiguration(builder.build());
        }

        final Map<String, Object> model = newModel(req);

        renderPage(req, resp, model);
    }
}
