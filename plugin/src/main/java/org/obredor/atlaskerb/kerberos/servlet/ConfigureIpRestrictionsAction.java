/*
 * Serves the admin page for the global and REST IP restriction settings: each has a restriction
 * type plus an unblocked list and a blocked list. A GET fills the model through doCommonModelSetup
 * and renders the ip-restrict template. A POST carrying "iprestrict" normalizes and validates each
 * of the four lists and saves every valid one. Each invalid list puts its raw text and error flags
 * into the model first. Because doCommonModelSetup and populateModel only fill absent keys, those
 * entered values win over the stored configuration when the form is re-rendered. Upgrade failures
 * held by the upgrade manager are shared state: they change what is redisplayed and are cleared
 * once a field is saved valid.
 */
package org.obredor.atlaskerb.kerberos.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.collection.List;
import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.IpRestrictionConfig;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;
import org.obredor.atlaskerb.upgrade.data.UpgradePluginSettingsEntryResult;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.InternetAddressUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.obredor.atlaskerb.utils.Version;

public class ConfigureIpRestrictionsAction extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final KssoUpgradeManager kssoUpgradeManager;

    @Inject
    public ConfigureIpRestrictionsAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.kssoUpgradeManager = bucket.getKssoUpgradeManager();
    }

    /**
     * Each list is joined with newlines for a textarea, and trimToNull turns an empty or blank
     * result into null. putIfAbsent lets a caller's earlier values, such as rejected input from a
     * POST, take precedence over the stored config.
     */
    public static void populateModel(Map<String, Object> model, IpRestrictionConfig restrictionCfg) {
        model.putIfAbsent("globalIpRestrictionType", restrictionCfg.getGlobalRestrictionType().name());
        model.putIfAbsent("globalIpUnblockedlist", StringUtils.trimToNull(ListParseUtils.arrayToStringWithNewlines(restrictionCfg.getGlobalIpUnblockedList())));
        model.putIfAbsent("globalIpBlockedlist", StringUtils.trimToNull(ListParseUtils.arrayToStringWithNewlines(restrictionCfg.getGlobalIpBlockedList())));
        model.putIfAbsent("restIpRestrictionType", restrictionCfg.getRestRestrictionType().name());
        model.putIfAbsent("restIpUnblockedlist", StringUtils.trimToNull(ListParseUtils.arrayToStringWithNewlines(restrictionCfg.getRestIpUnblockedList())));
        model.putIfAbsent("restIpBlockedlist", StringUtils.trimToNull(ListParseUtils.arrayToStringWithNewlines(restrictionCfg.getRestIpBlockedList())));
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);

        doCommonModelSetup(req, model);

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/ip-restrict.vm", model, resp.getWriter());
    }

    /**
     * Checks every recorded upgrade failure for any of the eight IP list keys, both legacy and
     * current. The list is re-read on each call, so a check made after
     * removeUpgradeFailureAfterFix sees the removal.
     */
    private boolean hasUpgradeFailures() {
        return kssoUpgradeManager.getUpgradeFailures().exists(upgradeConfigResult -> upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.LEGACY_GLOBAL_IP_UNBLOCKEDLIST ||
                                            upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.LEGACY_GLOBAL_IP_BLOCKEDLIST ||
                                            upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.LEGACY_REST_IP_UNBLOCKEDLIST ||
                                            upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.LEGACY_REST_IP_BLOCKEDLIST ||
                                            upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST ||
                                            upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST ||
                                            upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.REST_IP_BLOCKEDLIST ||
                                            upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST);
    }

    /**
     * Fills every key the template needs, never overwriting one that is already present. The same
     * method serves a fresh GET and the error re-render after a failed POST.
     */
    protected void doCommonModelSetup(HttpServletRequestFacade req, Map<String, Object> model) {
        // The address the filters are tested against comes from the configuration manager, which
        // may consult a proxy header. The raw socket address is shown separately as userIP, so the
        // admin can compare the two.
        final String enforceIP = kerbConfManager.getRemoteIpAddress(req);
        final IpRestrictionConfig restrictionCfg = kerbConfManager.getIpRestrictionConfig();

        // Tells the admin whether their own enforced address would pass the stored global filter,
        // and on the next line the REST filter, before they save something that could lock them
        // out.
        model.putIfAbsent("isIpValidGlobal", restrictionCfg.getGlobalIpFilter().isRemoteAddressEnabled(enforceIP));
        model.putIfAbsent("isIpValidRest", restrictionCfg.getRestIpFilter().isRemoteAddressEnabled(enforceIP));

        populateModel(model, restrictionCfg);

        model.putIfAbsent("restAuthEnabled", kerbConfManager.isKerberosRestAuthEnabled());
        // Proxying counts as on whenever any preferred proxy header is stored. The POST's
        // "forwarded" branch sets or clears that header.
        model.putIfAbsent("isProxied", kerbConfManager.getPreferredProxyHeader() != null);

        model.putIfAbsent("enforceIP", enforceIP);
        model.putIfAbsent("userIP", req.getRemoteAddr());
        model.putIfAbsent("xForwardedFor", req.getHeader("X-Forwarded-For"));
        model.putIfAbsent("hasRemoteIpValve", HttpUrlUtils.isRemoteIpValveConfigured());
        model.putIfAbsent("displayName", applicationProperties.getDisplayName());

        model.putIfAbsent("hasUpgradeFailures", hasUpgradeFailures());
        // The extra upgrade data is only added when IP list failures exist. The boolean flag above
        // tells the template whether to look for it.
        if(hasUpgradeFailures()) {
            addDataFromConfigUpgrade(model);
        }
    }

    /**
     * Adds the IP list data and error messages from failed configuration upgrades to the model.
     * @param model the model for the ip restrict template
     */
    private void addDataFromConfigUpgrade(Map<String, Object> model) {
        // The full failure list is passed along. The dataWithErrorMessages and
        // onlyIpRestrictErrorMessagesCommaSeparated calls receive a key argument, which the
        // version chosen below decides.
        final List<UpgradePluginSettingsEntryResult> updateFailures = kssoUpgradeManager.getUpgradeFailures();
        // Only the first failure's version is consulted, so that single version decides the key
        // choice for all eight entries. An empty list, or a first failure without a version,
        // yields none.
        final Option<Version> previousVersion = updateFailures.headOption().flatMap(UpgradePluginSettingsEntryResult::maybeVersion);

        previousVersion.peek(version -> {
            // Example: a recorded version of 5.0.0 or higher reads the current
            // GLOBAL_IP_UNBLOCKEDLIST key, while a 4.x version reads
            // LEGACY_GLOBAL_IP_UNBLOCKEDLIST. The same comparison picks the key for each of the
            // four lists below.
            model.put("upgradedGlobalUnblockedListWithErrorMessages", KssoUpgradeManager.dataWithErrorMessages(updateFailures, version.isHigherThanOrEqualTo(Version.of("5.0.0")) ?
                    KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST : KerbConfManager.KEYS.LEGACY_GLOBAL_IP_UNBLOCKEDLIST));
            model.put("globalUnblockedListUpgradeErrors", KssoUpgradeManager.onlyIpRestrictErrorMessagesCommaSeparated(updateFailures, version.isHigherThanOrEqualTo(Version.of("5.0.0")) ?
                    KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST : KerbConfManager.KEYS.LEGACY_GLOBAL_IP_UNBLOCKEDLIST));
            model.put("upgradedGlobalBlockedListWithErrorMessages", KssoUpgradeManager.dataWithErrorMessages(updateFailures, version.isHigherThanOrEqualTo(Version.of("5.0.0")) ?
                    KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST : KerbConfManager.KEYS.LEGACY_GLOBAL_IP_BLOCKEDLIST));
            model.put("globalBlockedListUpgradeErrors", KssoUpgradeManager.onlyIpRestrictErrorMessagesCommaSeparated(updateFailures, version.isHigherThanOrEqualTo(Version.of("5.0.0")) ?
                    KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST : KerbConfManager.KEYS.LEGACY_GLOBAL_IP_BLOCKEDLIST));
            model.put("upgradedRestUnblockedListWithErrorMessages", KssoUpgradeManager.dataWithErrorMessages(updateFailures, version.isHigherThanOrEqualTo(Version.of("5.0.0")) ?
                    KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST : KerbConfManager.KEYS.LEGACY_REST_IP_UNBLOCKEDLIST));
            model.put("restUnblockedListUpgradeErrors", KssoUpgradeManager.onlyIpRestrictErrorMessagesCommaSeparated(updateFailures, version.isHigherThanOrEqualTo(Version.of("5.0.0")) ?
                    KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST : KerbConfManager.KEYS.LEGACY_REST_IP_UNBLOCKEDLIST));
            model.put("upgradedRestBlockedListWithErrorMessages", KssoUpgradeManager.dataWithErrorMessages(updateFailures, version.isHigherThanOrEqualTo(Version.of("5.0.0")) ?
                    KerbConfManager.KEYS.REST_IP_BLOCKEDLIST : KerbConfManager.KEYS.LEGACY_REST_IP_BLOCKEDLIST));
            model.put("restBlockedListUpgradeErrors", KssoUpgradeManager.onlyIpRestrictErrorMessagesCommaSeparated(updateFailures, version.isHigherThanOrEqualTo(Version.of("5.0.0")) ?
                    KerbConfManager.KEYS.REST_IP_BLOCKEDLIST : KerbConfManager.KEYS.LEGACY_REST_IP_BLOCKEDLIST));
        }).onEmpty(() -> { // With no previous version we expect that only pre-5.0.0 keys are present.
            model.put("upgradedGlobalUnblockedListWithErrorMessages", KssoUpgradeManager.dataWithErrorMessages(updateFailures, KerbConfManager.KEYS.LEGACY_GLOBAL_IP_UNBLOCKEDLIST));
            model.put("globalUnblockedListUpgradeErrors", KssoUpgradeManager.onlyIpRestrictErrorMessagesCommaSeparated(updateFailures, KerbConfManager.KEYS.LEGACY_GLOBAL_IP_UNBLOCKEDLIST));
            model.put("upgradedGlobalBlockedListWithErrorMessages", KssoUpgradeManager.dataWithErrorMessages(updateFailures, KerbConfManager.KEYS.LEGACY_GLOBAL_IP_BLOCKEDLIST));
            model.put("globalBlockedListUpgradeErrors", KssoUpgradeManager.onlyIpRestrictErrorMessagesCommaSeparated(updateFailures, KerbConfManager.KEYS.LEGACY_GLOBAL_IP_BLOCKEDLIST));
            model.put("upgradedRestUnblockedListWithErrorMessages", KssoUpgradeManager.dataWithErrorMessages(updateFailures, KerbConfManager.KEYS.LEGACY_REST_IP_UNBLOCKEDLIST));
            model.put("restUnblockedListUpgradeErrors", KssoUpgradeManager.onlyIpRestrictErrorMessagesCommaSeparated(updateFailures, KerbConfManager.KEYS.LEGACY_REST_IP_UNBLOCKEDLIST));
            model.put("upgradedRestBlockedListWithErrorMessages", KssoUpgradeManager.dataWithErrorMessages(updateFailures, KerbConfManager.KEYS.LEGACY_REST_IP_BLOCKEDLIST));
            model.put("restBlockedListUpgradeErrors", KssoUpgradeManager.onlyIpRestrictErrorMessagesCommaSeparated(updateFailures, KerbConfManager.KEYS.LEGACY_REST_IP_BLOCKEDLIST));
        });
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The page posts two different forms: the restriction lists carry "iprestrict", and the
        // proxy header choice carries "forwarded".
        if (req.getParameter("iprestrict") != null) {
            // Collects values for an error re-render. It is only rendered when at least one list
            // fails validation.
            final Map<String, Object> model = newModel(req);

            final String globalType = req.getParameter("global_type");
            final String globalUnblockedList = req.getParameter("global_unblockedlist");
            final String globalBlockedList = req.getParameter("global_blockedlist");

            // A missing parameter becomes a failed Try, and an unknown name makes valueOf throw
            // inside mapTry. In both cases the stored type stays unchanged, nothing is reported,
            // and the type does not count towards success below.
            Option.of(globalType).toTry()
                    .mapTry(KerbConfManager.IpRestrictionType::valueOf)
                    .peek(kerbConfManager::setGlobalIpRestrictionType);

            // Validate the global unblocked list and store it if valid
            Option<String> globalUnblockedPermissions = Option.of(globalUnblockedList)
                    .orElse(Option.of(""))
                    .map(InternetAddressUtils::softNormalizeIpRestrictions)
                    .filter(InternetAddressUtils::isValidExistingPermissionList)
                    .onEmpty(() -> {
                        // put the present invalid list in as a field to redisplay
                        if(!hasUpgradeFailures()) {
                            // Reached when the normalized list fails validation; a missing
                            // parameter has already been replaced by an empty string. Putting the
                            // raw text here makes the re-render show what was typed instead of the
                            // stored list. With upgrade failures present, the stored list is kept
                            // and the upgrade data is shown alongside it.
                            model.put("globalIpUnblockedlist", globalUnblockedList);
                        }

                        model.put("globalRegexError", "true");
                        model.put("globalRegexFailedUnblockedList", true);
                        // Splits the raw input on newlines and turns it into comma-separated error
                        // messages for the template. The result is null when the parameter was not
                        // sent.
                        model.put("invalidDataInGlobalIpUnblockedlist", Option.of(globalUnblockedList)
                                .map(ListParseUtils::parseListFromNewlines)
                                .map(KssoUpgradeManager::onlyIpRestrictErrorMessagesCommaSeparated)
                                .getOrNull());
                    })
                    .peek(_list -> {
                        // Remove upgrade failures if the field is valid
                        if(hasUpgradeFailures()){
                            // Both keys are cleared because the failure may be recorded under
                            // either one, depending on the version that was upgraded from (see
                            // addDataFromConfigUpgrade). This step runs before the list is saved
                            // in the next step.
                            kssoUpgradeManager.removeUpgradeFailureAfterFix(KerbConfManager.KEYS.LEGACY_GLOBAL_IP_UNBLOCKEDLIST);
                            kssoUpgradeManager.removeUpgradeFailureAfterFix(KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST);
                        }
                    })
                    .peek(kerbConfManager::setGlobalIpUnblockedList);

            // Runs the same normalize, validate, report-or-clear, then save sequence as the
            // unblocked list. A valid list is saved at once, whatever happens to the other three
            // fields.
            Option<String> globalBlockedPermissions = Option.of(globalBlockedList)
                    .orElse(Option.of(""))
                    .map(InternetAddressUtils::softNormalizeIpRestrictions)
                    .filter(InternetAddressUtils::isValidExistingPermissionList)
                    .onEmpty(() -> {
                        // put the present invalid list in as a field to redisplay
                        if (!hasUpgradeFailures()) {
                            // The raw blocked list takes precedence over the stored one on
                            // re-render, again only without upgrade failures.
                            model.put("globalIpBlockedlist", globalBlockedList);
                        }

                        model.put("globalRegexFailedBlockedList", "global blocked list");
                        model.put("invalidDataInGlobalIpBlockedlist", Option.of(globalBlockedList)
                                .map(ListParseUtils::parseListFromNewlines)
                                .map(KssoUpgradeManager::onlyIpRestrictErrorMessagesCommaSeparated)
                                .getOrNull());
                        model.put("globalRegexError", "true");
                    })
                    .peek(_list -> {
                        // Remove upgrade failures if the field is valid
                        if(hasUpgradeFailures()){
                            // Clears the legacy and current blocked-list failures, so
                            // hasUpgradeFailures can turn false after the last IP field is fixed.
                            kssoUpgradeManager.removeUpgradeFailureAfterFix(KerbConfManager.KEYS.LEGACY_GLOBAL_IP_BLOCKEDLIST);
                            kssoUpgradeManager.removeUpgradeFailureAfterFix(KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST);
                        }
                    })
                    .peek(kerbConfManager::setGlobalIpBlockedList);

            // The REST settings repeat the global steps with their own parameters, model keys and
            // upgrade keys.
            final String restType = req.getParameter("rest_type");
            final String restUnblockedList = req.getParameter("rest_unblockedlist");
            final String restBlockedList = req.getParameter("rest_blockedlist");

            // As with the global type, an absent or unknown REST type is ignored silently and the
            // stored type is kept.
            Option.of(restType).toTry()
                    .mapTry(KerbConfManager.IpRestrictionType::valueOf)
                    .peek(kerbConfManager::setRestIpRestrictionType);

            // The REST unblocked list is normalized, validated, reported on failure or cleared of
            // upgrade failures, and saved when valid.
            Option<String> restUnblockedPermissions = Option.of(restUnblockedList)
                    .orElse(Option.of(""))
                    .map(InternetAddressUtils::softNormalizeIpRestrictions)
                    .filter(InternetAddressUtils::isValidExistingPermissionList)
                    .onEmpty(() -> {
                        // put the present invalid list in as a field to redisplay
                        if(!hasUpgradeFailures()) {
                            // Keeps the entered REST unblocked text for redisplay, unless upgrade
                            // failures decide what is shown.
                            model.put("restIpUnblockedlist", restUnblockedList);
                        }
                        model.put("restRegexError", "true");
                        model.put("invalidDataInRestIpUnblockedlist", Option.of(restUnblockedList)
                                .map(ListParseUtils::parseListFromNewlines)
                                .map(KssoUpgradeManager::onlyIpRestrictErrorMessagesCommaSeparated)
                                .getOrNull());
                        model.put("restRegexFailedUnblockedList", true);
                    })
                    .peek(_list -> {
                        // Remove upgrade failures if the field is valid
                        if(hasUpgradeFailures()){
                            kssoUpgradeManager.removeUpgradeFailureAfterFix(KerbConfManager.KEYS.LEGACY_REST_IP_UNBLOCKEDLIST);
                            kssoUpgradeManager.removeUpgradeFailureAfterFix(KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST);
                        }
                    })
                    .peek(kerbConfManager::setRestIpUnblockedList);

            // The REST blocked list follows the same steps. Its setter is the last of the four
            // saves.
            Option<String> restBlockedPermissions = Option.of(restBlockedList)
                    .orElse(Option.of(""))
                    .map(InternetAddressUtils::softNormalizeIpRestrictions)
                    .filter(InternetAddressUtils::isValidExistingPermissionList)
                    .onEmpty(() -> {
                        // put the present invalid list in as a field to redisplay
                        if(!hasUpgradeFailures()) {
                            // Keeps the entered REST blocked text for redisplay, unless upgrade
                            // failures decide what is shown.
                            model.put("restIpBlockedlist", restBlockedList);
                        }

                        model.put("restRegexError", "true");
                        model.put("restRegexFailedBlockedList", true);
                        model.put("invalidDataInRestIpBlockedlist", Option.of(restBlockedList)
                                .map(ListParseUtils::parseListFromNewlines)
                                .map(KssoUpgradeManager::onlyIpRestrictErrorMessagesCommaSeparated)
                                .getOrNull());
                    })
                    .peek(_list -> {
                        // Remove upgrade failures if the field is valid
                        if(hasUpgradeFailures()){
                            // Clears both key forms for the REST blocked list once a valid value
                            // is saved.
                            kssoUpgradeManager.removeUpgradeFailureAfterFix(KerbConfManager.KEYS.LEGACY_REST_IP_BLOCKEDLIST);
                            kssoUpgradeManager.removeUpgradeFailureAfterFix(KerbConfManager.KEYS.REST_IP_BLOCKEDLIST);
                        }
                    })
                    .peek(kerbConfManager::setRestIpBlockedlist);


            // Success needs all four lists to be valid; the two restriction types are not part of
            // it. Example: if the global lists and the REST unblocked list are valid but the REST
            // blocked list is not, three lists are already saved and the page is re-rendered
            // showing the REST error.
            final boolean success = List.of(globalBlockedPermissions, globalUnblockedPermissions, restBlockedPermissions, restUnblockedPermissions)
                    .forAll(Option::isDefined);
            if (success) {
                // Redirecting after a save makes the browser load the page with a GET, which reads
                // the newly stored values.
                resp.sendRedirect("iprestrict");
            } else {
                // Filling the common model after the error values were put leaves the rejected
                // input in place. The stored config only fills the keys still missing.
                doCommonModelSetup(req, model);

                resp.setContentType("text/html");
                renderer.render("templates/atlaskerb/ip-restrict.vm", model, resp.getWriter());
            }
        } else {
            // Only the exact value "YES" selects the x-forwarded-for header; any other value
            // clears the preferred header. When the parameter is absent, this method does nothing
            // and writes no response.
            final String forwarded = req.getParameter("forwarded");
            if (forwarded != null) {
                kerbConfManager.setPreferredProxyHeader("YES".equals(forwarded) ? "x-forwarded-for" : null);
                resp.sendRedirect("iprestrict");
            }
        }
    }
}
