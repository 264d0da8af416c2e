/*
 * Admin page that turns on taking the username and the email from request headers, limited to a
 * list of client IP addresses. A GET renders the form from the stored settings. A POST first saves
 * the submitted attribute names and IP list, then renders the same template from the saved state
 * with any validation errors laid over it. Both toggles share one IP list. A valid save also
 * clears recorded upgrade failures for that list, which otherwise add the upgrade's error data to
 * the page.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;
import org.obredor.atlaskerb.upgrade.data.UpgradePluginSettingsEntryResult;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.InternetAddressUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.obredor.atlaskerb.utils.Version;

public class UsernameFromHeaderAction extends RequireAdminServlet {
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    @Inject
    public UsernameFromHeaderAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = buildModel(req);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/usernameFromHeader.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The superclass handling runs before any setting is read or saved.
        super.doPostKsso(req, resp);
        io.vavr.collection.Map<String, Object> additionalContextDataForPost = HashMap.empty();

        // A checkbox counts as enabled only when its parameter is exactly on; a missing or
        // different value counts as disabled.
        boolean usernameEnabled = "on".equals(req.getParameter("enableUsernameFromHeader"));
        boolean emailEnabled = "on".equals(req.getParameter("enableEmailFromHeader"));

        // Settings are saved before buildModel reads them back, so the page shows the new state,
        // with the returned error entries laid over that model.
        buildModelAndRenderTemplate(req, resp,
                additionalContextDataForPost.merge(setHeaderAttributesAndIpUnblockedList(req, usernameEnabled, emailEnabled)).toJavaMap());
    }

    private boolean hasUpgradeFailures() {
        // True when any recorded upgrade failure concerns the header IP list, under either its
        // current key or its legacy key.
        return kssoUpgradeManager.getUpgradeFailures().exists(
                upgradeConfigResult ->
                        upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST ||
                        upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.LEGACY_HEADER_USERNAME_IP_UNBLOCKEDLIST);
    }

    private io.vavr.collection.Map<String, Object> setHeaderAttributesAndIpUnblockedList(HttpServletRequestFacade req, boolean usernameEnabled, boolean emailEnabled) {
        Map<String, Object> additionalDataFromPost = new java.util.HashMap<>();

        // Turning a toggle off stores null for its attribute name, which buildModel reads as blank
        // and shows as not enabled.
        if (usernameEnabled) {
            kerbConfManager.setHeaderUsernameAttribute(req.getParameter("headerUsernameAttribute"));
        } else {
            kerbConfManager.setHeaderUsernameAttribute(null);
        }
        if (emailEnabled) {
            kerbConfManager.setHeaderEmailAttribute(req.getParameter("headerEmailAttribute"));
        } else {
            kerbConfManager.setHeaderEmailAttribute(null);
        }
        if (usernameEnabled || emailEnabled) {
            String ipUnblockedList = req.getParameter("headerUsernameIpUnblockedlist");
            // A missing parameter is treated as empty text before it is normalized. If the
            // normalized list fails validation, nothing is saved and four entries are added: the
            // raw input so the form shows what was typed, an error flag, a label for the failed
            // field, and the error messages parsed from the raw input (null if the parameter was
            // absent). Otherwise upgrade failures for the list are cleared under both keys before
            // the normalized list is stored.
            Option.of(ipUnblockedList)
                    .orElse(Option.of(""))
                    .map(InternetAddressUtils::softNormalizeIpRestrictions)
                    .filter(InternetAddressUtils::isValidExistingPermissionList)
                    .onEmpty(() -> additionalDataFromPost.put("headerUsernameIpUnblockedlist", ipUnblockedList))
                    .onEmpty(() -> additionalDataFromPost.put("headerUsernameRegexError", true))
                    .onEmpty(() -> additionalDataFromPost.put("headerUsernameRegexFailedUnblockedList", "unblocked list"))
                    .onEmpty(() -> additionalDataFromPost.put(
                            "invalidDataInIpUnblockedlist",
                            Option.of(ipUnblockedList)
                                    .map(ListParseUtils::parseListFromNewlines)
                                    .map(KssoUpgradeManager::onlyIpRestrictErrorMessagesCommaSeparated)
                                    .getOrNull()
                            )
                    )
                    .peek(list -> {
                        // Remove from upgradeFailures if there is no longer any error message for the upgrade entry
                        if (hasUpgradeFailures()) {
                            kssoUpgradeManager.removeUpgradeFailureAfterFix(KerbConfManager.KEYS.LEGACY_HEADER_USERNAME_IP_UNBLOCKEDLIST);
                            kssoUpgradeManager.removeUpgradeFailureAfterFix(KerbConfManager.KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST);
                        }
                    })
                    .peek(kerbConfManager::setHeaderUsernameIpUnblockedList);
        } else {
            // With both toggles off the IP list is cleared too, so buildModel then shows both as
            // disabled and fills in the default list.
            kerbConfManager.setHeaderUsernameIpUnblockedList(null);
        }
        // The entries are collected in a mutable map because the Option callbacks above add to it.
        return HashMap.ofAll(additionalDataFromPost);
    }

    private Map<String, Object> buildModel(HttpServletRequestFacade request) {
        Map<String, Object> model = newModel(request);
        model.put("topMenu", "dashboard");
        model.put("menuItem", "usernameFromHeader");
        model.put("displayName", applicationProperties.getDisplayName());
        // hasUpgradeFailures is evaluated twice: once for the template flag and once to decide
        // whether to add the failure details.
        model.put("hasUpgradeFailures", hasUpgradeFailures());
        if (hasUpgradeFailures()) {
            addDataFromConfigUpdate(model);
        }

        String usernameAttribute = kerbConfManager.getHeaderUsernameAttribute();
        String emailAttribute = kerbConfManager.getHeaderEmailAttribute();
        String unblockedlist = kerbConfManager.getHeaderUsernameIpUnblockedListAsString();

        // Only enable each if there is an unblocked list configured
        boolean usernameEnabled = StringUtils.isNotBlank(unblockedlist) && StringUtils.isNotBlank(usernameAttribute);
        boolean emailEnabled = StringUtils.isNotBlank(unblockedlist) && StringUtils.isNotBlank(emailAttribute);

        // Blank settings get display defaults only after the enabled flags are worked out, so the
        // defaults fill the form without counting as configured.
        usernameAttribute = StringUtils.isBlank(usernameAttribute) ? "username-from-header" : usernameAttribute;
        emailAttribute = StringUtils.isBlank(emailAttribute) ? "email-from-header" : emailAttribute;
        unblockedlist = StringUtils.isBlank(unblockedlist) ? "127.0.0.1" : unblockedlist;

        model.put("headerUsernameAttribute", usernameAttribute);
        model.put("headerEmailAttribute", emailAttribute);
        model.put("headerUsernameIpUnblockedlist", unblockedlist);
        model.put("enableUsernameFromHeader", usernameEnabled);
        model.put("enableEmailFromHeader", emailEnabled);

        // The address the server sees for this request goes into the model, along with whether a
        // remote IP valve is configured.
        model.put("remoteAddr", request.getRemoteAddr());

        model.put("hasRemoteIpValve", HttpUrlUtils.isRemoteIpValveConfigured());
        model.put("isJsdInstalled", kerbConfManager.isJsmInstalled());

        return model;
    }

    private void addDataFromConfigUpdate(Map<String, Object> model) {
        List<UpgradePluginSettingsEntryResult> updateFailures = kssoUpgradeManager.getUpgradeFailures();
        // Only the version on the first failure decides whether the current or the legacy key is
        // used for the whole failure list.
        Option<Version> previousVersion = updateFailures.headOption().flatMap(UpgradePluginSettingsEntryResult::maybeVersion);

        previousVersion
                .peek(version -> {
                    // From 5.0.0 upward the current key is used, while an older version, or no
                    // version at all, uses the legacy key; in every case both model entries are
                    // set from the same failure list.
                    if (version.isHigherThanOrEqualTo(Version.of("5.0.0"))) {
                        model.put(
                                "updatedHeaderUnblockedListWithErrorMessages",
                                KssoUpgradeManager.dataWithErrorMessages(updateFailures, KerbConfManager.KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST)
                        );
                        model.put(
                                "headerUnblockedUpdateErrors",
                                KssoUpgradeManager.onlyIpRestrictErrorMessagesCommaSeparated(updateFailures, KerbConfManager.KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST)
                        );
                    } else {
                        // Legacy handling in case we are upgrading a version before 5.0.0
                        model.put(
                                "updatedHeaderUnblockedListWithErrorMessages",
                                KssoUpgradeManager.dataWithErrorMessages(updateFailures, KerbConfManager.KEYS.LEGACY_HEADER_USERNAME_IP_UNBLOCKEDLIST)
                        );
                        model.put(
                                "headerUnblockedUpdateErrors",
                                KssoUpgradeManager.onlyIpRestrictErrorMessagesCommaSeparated(updateFailures, KerbConfManager.KEYS.LEGACY_HEADER_USERNAME_IP_UNBLOCKEDLIST)
                        );
                    }
                })
                // No previous version known, fall back to legacy handling
                .onEmpty(() -> {
                    model.put(
                            "updatedHeaderUnblockedListWithErrorMessages",
                            KssoUpgradeManager.dataWithErrorMessages(updateFailures, KerbConfManager.KEYS.LEGACY_HEADER_USERNAME_IP_UNBLOCKEDLIST)
                    );
                    model.put(
                            "headerUnblockedUpdateErrors",
                            KssoUpgradeManager.onlyIpRestrictErrorMessagesCommaSeparated(updateFailures, KerbConfManager.KEYS.LEGACY_HEADER_USERNAME_IP_UNBLOCKEDLIST)
                    );
                });
    }

    /**
     * putAll runs after buildModel, so entries from the POST, such as the rejected IP list text,
     * replace any stored value under the same key.
     */
    private void buildModelAndRenderTemplate(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> protoModel) throws IOException {
        Map<String, Object> model = buildModel(req);
        model.putAll(protoModel);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/usernameFromHeader.vm", model, resp.getWriter());
    }
}
