/*
 * Shows and saves how a user signing in through one identity provider is matched to a local user.
 * Each page render previews the stored regex transformations on a fixed sample name, so the
 * administrator sees each rule's result and the final username. A POST with action
 * editUserLookupSettings copies the stored configuration into a builder, applies only the fields
 * the form sent, and stores the result. Every POST then renders the page directly instead of
 * redirecting, so the response already shows the saved state. Any other action value skips the
 * update and just re-renders.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.UserMappingUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.regextranformation.RegexTransformationResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class IdpUserLookupServlet extends RequireAdminServlet {

    private static final Logger log = LoggerFactory.getLogger(IdpUserLookupServlet.class);
    /**
     * Fixed sample input for the transformation preview; it is never read from the request.
     */
    private static final String JOHN_DOE_EXAMPLE_COM = "john.doe@example.com";

    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;
    private final HostApp hostApp;

    @Inject
    public IdpUserLookupServlet(RequireAdminServletDependencyBucket bucket) {

        super(bucket);

        idpConfManager = bucket.getIdpConfManager();
        applicationProperties = bucket.getApplicationProperties();
        hostApp = bucket.getHostAppFactory().getInstance();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        renderPage(req, resp, newModel(req));
    }

    private void renderPage(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");

        String requestId = getId(req);
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(requestId);
        if (configuration == null) {
            resp.sendError(404);
            return;
        }

        // Each result from regexTransformations is serialised with toJson into one JSON array,
        // which the template receives as a string.
        JSONArray regexTransformations = new JSONArray();
        List<Pair<String, String>> regexTuples = configuration.getUserTransformationRegexes();
        List<RegexTransformationResult> validations = UserMappingUtils.regexTransformations(JOHN_DOE_EXAMPLE_COM, regexTuples);
        validations.forEach(result -> regexTransformations.put(result.toJson()));
        // Applies the same tuples to the sample to get the final username; an empty Optional is
        // shown as "<no match>".
        Optional<String> transformedUsername = UserMappingUtils.transformUsername(JOHN_DOE_EXAMPLE_COM, regexTuples);

        model.put("regexTransformationsWithHtml", regexTransformations.toString());
        model.put("userPrincipalName", JOHN_DOE_EXAMPLE_COM);

        model.put("regexTuples", regexTuples);
        // The three transform names are passed as strings so the template can compare them with
        // selectedUserLookupTransform.
        model.put("noTransformation", IdpConfiguration.UserLookupTransform.NONE.toString());
        model.put("namePartTransformation", IdpConfiguration.UserLookupTransform.NAME_PART.toString());
        model.put("regexTransformation", IdpConfiguration.UserLookupTransform.REGEX.toString());
        model.put("selectedUserLookupTransform", configuration.getUserLookupTransform().toString());

        model.put("transformedUsername", transformedUsername.orElse("<no match>"));

        model.put("topMenu", "SAML");
        model.put("menuItem", "userLookupSettings");
        model.put("usernameAttributes", IdpConfiguration.UsernameAttribute.values());
        model.put("customUsernameAttributeName", configuration.getCustomUsernameAttributeName());
        model.put("idp", configuration);
        model.put("samlConfigURL", idpConfManager.getIdpConfigUrl(req));
        model.put("serviceURL", idpConfManager.getServiceProviderLoginURL(req, requestId));
        model.put("testingURL", idpConfManager.getServiceProviderTestURL(req, requestId));
        model.put("metadataURL", idpConfManager.getServiceProviderMetadataURL(req, requestId));
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("canAddUser", hostApp.canAddUser());
        model.put("defaultGroups", idpConfManager.commaSeparated(configuration.getDefaultGroups()));
        model.put("serverName", req.getServerName());
        // The raw test parameter is passed to the template unchanged and may be null.
        model.put("test", req.getParameter("test"));

        getTemplateRenderer().render("templates/saml/saml-idp-user-lookup.vm", model, resp.getWriter());
    }

    /**
     * "/42/userlookup" yields "42": the last segment is cut off and the one before it returned. A
     * null or slash-free path info makes substring throw.
     */
    private String getId(HttpServletRequest req) {
        String p = req.getPathInfo();
        p = p.substring(0, p.lastIndexOf("/"));
        return p.substring(p.lastIndexOf("/") + 1);
    }

    /**
     * Reads numbered form rows regexLookup0/regexReplacement0, regexLookup1/regexReplacement1, and
     * so on. Row 0 is kept only when both halves are non-empty. A later row is skipped only when
     * both halves are empty; a row with one half filled is kept as sent. The scan stops after the
     * first row in which either parameter is missing. Example: rows 0 ("a","b"), 1 ("",""), 2
     * ("c","d") with no row 3 give [(a,b), (c,d)]. Rows must be numbered from 0 without gaps,
     * because a missing row 0 ends the scan at once.
     */
    private List<Pair<String, String>> processRegexTuples(HttpServletRequest req) {
        int rowNumber = 0;
        List<Pair<String, String>> inputRegexTuples = new ArrayList<>();
        String regexLookup = req.getParameter("regexLookup" + rowNumber);
        String regexReplacement = req.getParameter("regexReplacement" + rowNumber);
        if (!(StringUtils.isEmpty(regexLookup) || StringUtils.isEmpty(regexReplacement))) {
            inputRegexTuples.add(Pair.of(regexLookup, regexReplacement));
        }

        while (regexLookup != null && regexReplacement != null) {
            rowNumber++;

            regexLookup = req.getParameter("regexLookup" + rowNumber);
            regexReplacement = req.getParameter("regexReplacement" + rowNumber);
            if (StringUtils.isEmpty(regexLookup) && StringUtils.isEmpty(regexReplacement)) {
                // For a row whose parameters are both absent, continue falls through to the loop
                // condition, which then sees null and ends the scan.
                continue;
            }
            inputRegexTuples.add(Pair.of(regexLookup, regexReplacement));
        }

        return inputRegexTuples;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String id = getId(req);

        String action = req.getParameter("action");

        if ("editUserLookupSettings".equals(action)) {
            IdpConfiguration existing = idpConfManager.getIdentityProviderById(id);
            if (existing == null) {
                resp.sendError(404);
                return;
            }
            // ofGeneric is used because the provider may be of any kind; unlike the SAML settings
            // page, this update applies to every provider type.
            IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(existing);

            // Each optional field changes the builder only when its parameter is present; an
            // unknown constant name makes valueOf throw.
            Optional.ofNullable(req.getParameter("usernameAttr"))
                    .map(StringUtils::trim)
                    .map(IdpConfiguration.UsernameAttribute::valueOf)
                    .ifPresent(builder::setUsernameAttribute);

            Optional.ofNullable(req.getParameter("userLookupAttribute"))
                    .map(StringUtils::trim)
                    .map(IdpConfiguration.UserLookupAttribute::valueOf)
                    .ifPresent(builder::setUserLookupAttribute);

            // A blank custom attribute name is dropped, so the stored name is kept instead of
            // being cleared.
            Optional.ofNullable(req.getParameter("customUsernameAttributeName"))
                    .map(StringUtils::trim)
                    .filter(StringUtils::isNotBlank)
                    .ifPresent(builder::setCustomUsernameAttributeName);

            // Unlike the optional fields above, the transform is required: a missing parameter
            // reaches valueOf as null and throws.
            IdpConfiguration.UserLookupTransform userLookupTransform = IdpConfiguration.UserLookupTransform.valueOf(StringUtils.trim(req.getParameter("userLookupTransform")));
            builder.setUserLookupTransform(userLookupTransform);

            List<Pair<String, String>> regexTuples = processRegexTuples(req);
            // The stored regex list is replaced only for REGEX with at least one row, so choosing
            // another transform or submitting no rows keeps the previous rules.
            if (userLookupTransform == IdpConfiguration.UserLookupTransform.REGEX && !regexTuples.isEmpty()) {
                builder.setUserTransformationRegexes(regexTuples);
            }

            idpConfManager.updateIdpConfiguration(builder.build());
        }

        // A fresh model is built, and renderPage looks the provider up again by id, so the page
        // shows the stored values and answers 404 if the id is unknown.
        Map<String, Object> model = newModel(req);
        renderPage(req, resp, model);
    }



}
