/*
 * An admin page for the Basic Auth settings. GET renders basic-auth.vm from the stored
 * configuration. POST runs the base class handling, saves the enabled flag, restriction type and
 * IP allow/block lists, and then redirects back to the page. When either list fails validation,
 * POST instead re-renders the form, with the submitted text and error flags merged over the stored
 * values. Valid parts of a partly invalid submission are still saved.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.collection.List;
import io.vavr.control.Option;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.update.KssoUpdateManager;
import org.obredor.atlaskerb.utils.InternetAddressUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicAuthServlet extends RequireAdminServlet {
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final Logger log = LoggerFactory.getLogger(BasicAuthServlet.class);

    @Inject
    public BasicAuthServlet(RequireAdminServletDependencyBucket bucket, @ComponentImport PluginAccessor pluginAccessor) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A plain view passes no extra data, so the page shows only stored settings.
        buildModelAndRenderTemplate(req, resp, new HashMap<>());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The base class POST handling runs before any setting is changed.
        super.doPost(req, resp);

        // Only the checkbox value "on" enables Basic Auth. An unchecked box sends no parameter and
        // disables it.
        kerbConfManager.setBasicAuthEnabled(StringUtils.equals("on", req.getParameter("basicAuthEnabled")));
        HashMap<String, Object> basicAuthLoginIpRestrictions = setBasicAuthIpRestrictions(req);
        // Re-renders only when a list failed validation, so the admin can see and correct the
        // submitted text. Otherwise it redirects, and a browser refresh does not resubmit the
        // form.
        if (basicAuthLoginIpRestrictions.containsKey("basicAuthRegexFailedBlockedList")
                || basicAuthLoginIpRestrictions.containsKey("basicAuthRegexFailedUnblockedList")) {
            buildModelAndRenderTemplate(req, resp, basicAuthLoginIpRestrictions);
        } else {
            resp.sendRedirect("basic-auth");
        }
    }

    /**
     * Saves whatever validates and returns model entries describing what did not. The map stays
     * empty when everything is valid or the lists were not submitted.
     */
    private HashMap<String, Object> setBasicAuthIpRestrictions(HttpServletRequest req) {

        HashMap<String, Object> additionalData = new HashMap<>();
        // A blank or missing type leaves the stored type unchanged. A value that
        // getValueByNameOrAlias rejects by throwing is logged at debug level and likewise ignored.
        String basicAuthIpRestrictionType = req.getParameter("basicAuthIpRestrictionType");
        String basicAuthIpUnblockedList = req.getParameter("basicAuthIpUnblockedList");
        String basicAuthIpBlockedList = req.getParameter("basicAuthIpBlockedList");

        // Find proper IpRestrictionType enum value by name or alias
        Option.of(basicAuthIpRestrictionType)
                .filter(StringUtils::isNotBlank)
                .toTry()
                .mapTry(KerbConfManager.IpRestrictionType::getValueByNameOrAlias)
                .onFailure((t1) -> log.debug("Couldn't save IP restriction type " + basicAuthIpRestrictionType, t1))
                .peek(kerbConfManager::setBasicAuthIpRestrictionType);

        // The lists are handled only when both parameters are present. If either is missing,
        // neither list is saved and no error is reported.
        if (basicAuthIpBlockedList != null && basicAuthIpUnblockedList != null) {
            // A valid unblocked list is stored immediately, whatever happens to the blocked list.
            // When it is invalid, the raw text, a failure flag and the per-entry error messages
            // from its newline-separated lines are added for the form.
            Option<String> maybeValidUnblockedList =
                    Option.of(basicAuthIpUnblockedList)
                            .filter(InternetAddressUtils::isValidPermissionList)
                            .peek(kerbConfManager::setBasicAuthIpUnblockedList)
                            .onEmpty(() -> additionalData.put("basicAuthIpUnblockedList", basicAuthIpUnblockedList))
                            .onEmpty(() -> additionalData.put("basicAuthRegexFailedUnblockedList", true))
                            .onEmpty(() -> additionalData.put("invalidDataInIpUnblockedList", Option.of(basicAuthIpUnblockedList)
                                    .map(ListParseUtils::parseListFromNewlines)
                                    .map(KssoUpdateManager::onlyIpRestrictErrorMessagesCommaSeparated)
                                    .getOrNull()));

            // Same handling for the blocked list: save when valid, otherwise echo the raw text
            // with its failure flag and error messages.
            Option<String> maybeValidBlockedList =
                    Option.of(req.getParameter("basicAuthIpBlockedList"))
                            .filter(InternetAddressUtils::isValidPermissionList)
                            .peek(kerbConfManager::setBasicAuthIpBlockedList)
                            .onEmpty(() -> additionalData.put("basicAuthIpBlockedList", basicAuthIpBlockedList))
                            .onEmpty(() -> additionalData.put("basicAuthRegexFailedBlockedList", true))
                            .onEmpty(() -> additionalData.put("invalidDataInIpBlockedList", Option.of(basicAuthIpBlockedList)
                                    .map(ListParseUtils::parseListFromNewlines)
                                    .map(KssoUpdateManager::onlyIpRestrictErrorMessagesCommaSeparated)
                                    .getOrNull()));

            // Succeeds only when both lists validated. One bad list is enough to set the general
            // error flag.
            boolean success = List.of(maybeValidUnblockedList, maybeValidBlockedList).forAll(Option::isDefined);
            if (!success) {
                additionalData.put("basicAuthIpRegexError", true);
            }
        }

        return additionalData;
    }

    /**
     * Additional data is merged after the stored values, so keys such as basicAuthIpUnblockedList
     * show the rejected submitted text instead of the saved list.
     */
    private void buildModelAndRenderTemplate(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> additionalData) throws IOException {
        Map<String, Object> model = buildModel(req);
        model.putAll(additionalData);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/basic-auth.vm", model, resp.getWriter());
    }

    /**
     * Stored lists are arrays joined with newlines for the text areas. An empty list becomes null
     * through trimToNull.
     */
    private Map<String, Object> buildModel(HttpServletRequest req) {
        Map<String, Object> model = newModel(req);
        IpRestrictionConfig ipRestrictionConfig = kerbConfManager.getIpRestrictionConfig();
        newModel(req);
        model.put("topMenu", "dashboard");
        model.put("menuItem", "basic-auth");
        model.put("basicAuthEnabled", kerbConfManager.isBasicAuthEnabled());
        model.put("basicAuthIpUnblockedList", StringUtils.trimToNull(ListParseUtils.arrayToStringWithNewlines(ipRestrictionConfig.getBasicAuthIpUnblockedList())));
        model.put("basicAuthIpBlockedList", StringUtils.trimToNull(ListParseUtils.arrayToStringWithNewlines(ipRestrictionConfig.getBasicAuthIpBlockedList())));
        model.put("basicAuthIpRestrictionType", ipRestrictionConfig.getBasicAuthIpRestrictionType());
        String contextPath = req.getContextPath();
        model.put("contextPath", contextPath);
        model.put("homeDirectory", kerbConfManager.getKerberosHomeDirectoryPath());
        model.put("displayName",applicationProperties.getDisplayName());
        return model;
    }
}
