/*
 * Admin servlet behind the API token settings page. A GET, and most POSTs, render one Velocity
 * template from a model built out of the stored configuration. A POST carrying setApiTokens only
 * switches the feature and answers with a save confirmation. Other posts pass through three
 * setters, which save valid input to KerbConfManager and return vavr maps of error or warning
 * flags; these flags are laid over the model and override stored values. A query parameter turns
 * any request into a group search that returns JSON, and upgrade failures recorded for the four IP
 * list keys add extra model data.
 */
package org.obredor.atlaskerb.apitokens;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.CheckedFunction0;
import io.vavr.CheckedFunction1;
import io.vavr.control.Option;
import io.vavr.control.Try;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.IpRestrictionConfig;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.KerbConfManager.KEYS;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;
import org.obredor.atlaskerb.upgrade.data.UpgradePluginSettingsEntryResult;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.GroupSearchUtil;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.InternetAddressUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.obredor.atlaskerb.utils.Version;

public class ApiTokenMainServlet extends RequireAdminServlet {
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final UserManager userManager;
    private final ApiTokenService apiTokenService;
    private final KerbConfManager kerbConfManager;
    private final HostApp hostApp;
    private final UserLookupService userLookupService;
    private final KssoUpgradeManager kssoUpgradeManager;

    /**
     * The constructor takes all collaborators except ApiTokenService from the shared admin
     * dependency bucket.
     */
    @Inject
    public ApiTokenMainServlet(RequireAdminServletDependencyBucket bucket, ApiTokenService apiTokenService) {
        super(bucket);
        this.userManager = bucket.getUserManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.apiTokenService = apiTokenService;
        this.kerbConfManager = bucket.getKerbConfManager();
        this.hostApp = bucket.getHostApp();
        this.userLookupService = bucket.getUserLookupService();
        this.kssoUpgradeManager = bucket.getKssoUpgradeManager();
    }

    /**
     * GET passes no extra flags, so every value shown comes from stored configuration, unless a
     * query parameter switches the response to group search.
     */
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        buildModelAndRenderTemplate(req, resp, new HashMap<>());
    }

    /**
     * True when any recorded upgrade failure belongs to one of the four API token IP list keys,
     * legacy or current, and failures for other keys are ignored. The upgrade manager is asked
     * afresh on every call rather than the result being cached.
     */
    private boolean hasUpgradeFailures() {
        return kssoUpgradeManager.getUpgradeFailures().exists(upgradeConfigResult ->
                upgradeConfigResult.getOldConfigurationKey() == KEYS.LEGACY_API_TOKEN_IP_BLOCKEDLIST
                || upgradeConfigResult.getOldConfigurationKey() == KEYS.LEGACY_API_TOKEN_IP_UNBLOCKEDLIST
                || upgradeConfigResult.getOldConfigurationKey() == KEYS.API_TOKEN_IP_BLOCKEDLIST
                || upgradeConfigResult.getOldConfigurationKey() == KEYS.API_TOKEN_IP_UNBLOCKEDLIST
        );
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The parent handler runs before any setting is read or written.
        super.doPostKsso(req, resp);
        io.vavr.collection.HashMap<String, Object> protoModel = io.vavr.collection.HashMap.empty();

        // A setApiTokens post takes its own path: the checkbox value "on" enables tokens, and a
        // missing or any other value disables them. No model is rendered.
        if (req.getParameter("setApiTokens") != null) {
            String apiTokens = req.getParameter("apiTokens");
            kerbConfManager.setApiTokensEnabled("on".equals(apiTokens));
            HttpUrlUtils.sendSaveSuccess(resp);
        } else {
            // All three setters run, in the order written, and each saves its own valid part
            // independently, so a bad IP list does not stop a time limit from being stored. Their
            // flag maps are merged and passed on as additional data that overrides the freshly
            // built model.
            buildModelAndRenderTemplate(
                    req,
                    resp,
                    protoModel
                            .merge(setUserPermissions(req))
                            .merge(setIpRestrictions(req))
                            .merge(setTimeRestriction(req))
                            .toJavaMap()
            );
        }
    }

    /**
     * Runs only when either duration field is present. A non-empty custom value in days is
     * converted to milliseconds and takes precedence; otherwise the preset value is used exactly
     * as submitted.
     */
    private io.vavr.collection.HashMap<String, Object> setTimeRestriction(HttpServletRequestFacade req) {
        if (req.getParameter("userMaxValidFor") != null || req.getParameter("userMaxValidForCustom") != null) {
            String maxvalidfor = "";
            if (StringUtils.isNotEmpty(req.getParameter("userMaxValidForCustom"))) {
                maxvalidfor = String.valueOf(ApiTokenUtil.Time.convertDaysToMillis(req.getParameter("userMaxValidForCustom")));
            } else {
                maxvalidfor = req.getParameter("userMaxValidFor");
            }

            // An invalid limit is not stored, and only the invalidTokenTimeLimitError flag is
            // returned, so the page shows the error next to the previously saved limit.
            if (!ApiTokenUtil.Validation.validTokenTimeLimit(maxvalidfor)) {
                return io.vavr.collection.HashMap.of("invalidTokenTimeLimitError", true);
            }

            kerbConfManager.setApiTokensUserMaxTimeRestriction(maxvalidfor);
        }
        return io.vavr.collection.HashMap.empty();
    }

    private io.vavr.collection.HashMap<String, Object> setUserPermissions(HttpServletRequestFacade req) {
        // A delete removes one group's time restriction and skips every permission change in the
        // same post.
        if ("delete".equals(req.getParameter("action"))) {
                String groupToRemove = req.getParameter("groupPermissionToRemove");
                kerbConfManager.removeApiTokenGroupTimeRestriction(groupToRemove);
        } else if (req.getParameter("apiTokenUserPermission") != null) {
            // An unknown enum name makes valueOf throw, which leaves a failed Try; in that case
            // nothing is stored and no flag is returned.
            Try<ApiTokenUtil.TokenUserPermission> userPermission =
                    Try.of(() -> ApiTokenUtil.TokenUserPermission.valueOf(req.getParameter("apiTokenUserPermission"))
                    );

            boolean isCustomTime = false;

            if (userPermission.isSuccess()) {
                kerbConfManager.setApiTokenUserPermission(userPermission.get());

                // Only USER_GROUPS carries a group and a duration, and any other permission is
                // saved on its own.
                if (userPermission.get() == ApiTokenUtil.TokenUserPermission.USER_GROUPS) {
                    String userGroupName = req.getParameter("groupApiToken");

                    String maxValidFor = "";

                    // The custom group field is chosen over the preset merely by being present,
                    // and it marks the restriction as custom, so the form must omit it when a
                    // preset is chosen. The days are stored as milliseconds.
                    if (req.getParameter("userMaxValidForCustomInputGroup") != null) {
                        maxValidFor = String.valueOf(ApiTokenUtil.Time.convertDaysToMillis(req.getParameter("userMaxValidForCustomInputGroup")));
                        isCustomTime = true;
                    } else {
                        maxValidFor = req.getParameter("userMaxValidForGroup");
                    }

                    // A blank group clears the allowed groups and returns a warning together with
                    // the chosen permission, so the page keeps showing USER_GROUPS. The permission
                    // itself was already saved above.
                    if (userGroupName == null || StringUtils.isBlank(userGroupName)) {
                        kerbConfManager.setApiTokenAllowedUserGroups("");
                        return io.vavr.collection.HashMap.of(
                                "userGroupsEmptyWarning", true,
                                "apiTokenUserPermission", userPermission.get().name()
                        );
                    }

                    // The group's limit is stored with its custom marker, and buildModel later
                    // turns custom limits back into days for display.
                    kerbConfManager.setApiTokensGroupTimeRestriction(userGroupName, maxValidFor, isCustomTime);

                }

            }
        }
        return io.vavr.collection.HashMap.empty();
    }

    /**
     * Returns the first configured group that the host application does not know, or "" when all
     * groups exist or the list is empty. buildModel reports only a non-empty result.
     */
    private String invalidGroupName(List<String> allowedUserGroups) {
        Option<String> maybeNotExistingGroup =
                io.vavr.collection.List.ofAll(allowedUserGroups).find(g -> !hostApp.isExistingGroup(g));
        return maybeNotExistingGroup.getOrElse("");
    }

    private io.vavr.collection.HashMap<String, Object> setIpRestrictions(HttpServletRequestFacade req) throws IOException {
        // Runs only for the IP restriction form, and other posts leave both lists untouched.
        if (req.getParameter("setIpRestrictions") != null) {
            String ipRestrictionTypeParam = req.getParameter("ipRestrictionType");
            String ipUnblockedList = req.getParameter("token_ip_unblockedlist");
            String ipBlockedList = req.getParameter("token_ip_blockedlist");
            HashMap<String, Object> additionalData = new HashMap<>();

            // A blank or unknown restriction type leaves a failed Try that is simply dropped, so
            // the stored type stays as it was.
            Option.of(ipRestrictionTypeParam)
                    .filter(StringUtils::isNotBlank)
                    .toTry()
                    .mapTry(t -> KerbConfManager.IpRestrictionType.valueOf(t))
                    .peek(kerbConfManager::setApiTokenIpRestrictionType);

            // A missing parameter is treated as an empty list. The normalized text is checked and,
            // if valid, it first clears any recorded upgrade failures for both unblocked list
            // keys, then it is saved in its normalized form.
            Option<String> maybeValidUnblockedList =
                    Option.of(ipUnblockedList)
                            .orElse(Option.of(""))
                            .map(InternetAddressUtils::softNormalizeIpRestrictions)
                            .filter(InternetAddressUtils::isValidExistingPermissionList)
                            .peek(validList -> {
                                if (hasUpgradeFailures()) {
                                    kssoUpgradeManager.removeUpgradeFailureAfterFix(KEYS.LEGACY_API_TOKEN_IP_UNBLOCKEDLIST);
                                    kssoUpgradeManager.removeUpgradeFailureAfterFix(KEYS.API_TOKEN_IP_UNBLOCKEDLIST);
                                }
                            }).peek(kerbConfManager::setApiTokenIpUnblockedList)
                            .onEmpty(() -> {
                                if (!hasUpgradeFailures()) {
                                    additionalData.put("tokenIpUnblockedList", ipUnblockedList);
                                }
                                additionalData.put("tokenRegexFailedUnblockedList", true);
                                additionalData.put("invalidDataInIpUnblockedlist",
                                        Option.of(ipUnblockedList)
                                                .map(ListParseUtils::parseListFromNewlines)
                                                .map(KssoUpgradeManager::onlyIpRestrictErrorMessagesCommaSeparated)
                                                .getOrNull()
                                );
                            });

            // The blocked list gets the same handling with its own two upgrade keys. Both lists
            // are always evaluated, so one invalid list never prevents the other from being saved.
            Option<String> maybeValidBlockedList =
                    Option.of(ipBlockedList)
                            .orElse(Option.of(""))
                            .map(InternetAddressUtils::softNormalizeIpRestrictions)
                            .filter(InternetAddressUtils::isValidExistingPermissionList)
                            .peek(validList -> {
                                if (hasUpgradeFailures()) {
                                    kssoUpgradeManager.removeUpgradeFailureAfterFix(KEYS.LEGACY_API_TOKEN_IP_BLOCKEDLIST);
                                    kssoUpgradeManager.removeUpgradeFailureAfterFix(KEYS.API_TOKEN_IP_BLOCKEDLIST);
                                }
                            }).peek(kerbConfManager::setApiTokenIpBlockedList)
                            .onEmpty(() -> {
                                if (!hasUpgradeFailures()) {
                                    additionalData.put("tokenIpBlockedList", ipBlockedList);
                                }
                                additionalData.put("tokenRegexFailedBlockedList", true);
                                additionalData.put("invalidDataInIpBlockedlist",
                                        Option.of(ipBlockedList)
                                                .map(ListParseUtils::parseListFromNewlines)
                                                .map(KssoUpgradeManager::onlyIpRestrictErrorMessagesCommaSeparated)
                                                .getOrNull()
                                );
                            });

            // The general tokenRegexError flag is set when either list failed validation, in
            // addition to that list's own flags.
            boolean success = io.vavr.collection.List.of(maybeValidUnblockedList, maybeValidBlockedList).forAll(Option::isDefined);

            if (!success){
                additionalData.put("tokenRegexError", true);
            }

            return io.vavr.collection.HashMap.ofAll(additionalData);
        }

        return io.vavr.collection.HashMap.empty();
    }

    /**
     * With a query parameter the response is group search JSON and additionalData is discarded.
     * Otherwise additionalData is copied over the built model with putAll, so flags and echoed
     * input from a post replace stored values under the same keys.
     */
    private void buildModelAndRenderTemplate(
            HttpServletRequestFacade req,
            HttpServletResponseFacade resp,
            Map<String, Object> additionalData
    )
            throws IOException {
        String query = req.getParameter("query");
        if (query != null) {
            GroupSearchUtil.printGroupsAsJson(resp, query, userManager);
        } else {
            Map<String, Object> model = buildModel(req);
            model.putAll(additionalData);
            resp.setContentType("text/html");
            renderer.render("templates/atlaskerb/api-tokens-main.vm", model, resp.getWriter());
        }
    }

    /**
     * Most keys use putIfAbsent, so a value already placed by newModel or earlier in this method
     * is kept. The menu keys, displayName and groupMemberships are always overwritten.
     */
    private Map<String, Object> buildModel(HttpServletRequestFacade req) {
        Map<String, Object> model = newModel(req);
        IpRestrictionConfig ipRestrictionConfig = kerbConfManager.getIpRestrictionConfig();

        model.put("topMenu", "api-tokens");
        model.put("menuItem", "api-tokens-main");
        model.put("displayName", applicationProperties.getDisplayName());
        model.putIfAbsent("durationOptions", ApiTokenUtil.DatePair.getDurationOptions());
        model.putIfAbsent("isApiTokensEnabled", kerbConfManager.isApiTokensEnabled());
        model.putIfAbsent("tokenIpRestrictionType", ipRestrictionConfig.getApiTokenRestrictionType().name());
        // Stored lists are joined with newlines, and trimToNull turns an empty list into null
        // rather than "".
        model.putIfAbsent("tokenIpUnblockedList", StringUtils.trimToNull(ListParseUtils.arrayToStringWithNewlines(ipRestrictionConfig.getApiTokenIpUnblockedList())));
        model.putIfAbsent("tokenIpBlockedList", StringUtils.trimToNull(ListParseUtils.arrayToStringWithNewlines(ipRestrictionConfig.getApiTokenIpBlockedList())));
        model.putIfAbsent("isRestApiRestrictedToToken", kerbConfManager.isRestApiRestrictedToApiTokens());

        ApiTokenUtil.TokenUserPermission tokenUserPermission = kerbConfManager.getApiTokenUserPermission();
        model.putIfAbsent("apiTokenUserPermission", tokenUserPermission);

        String commaSeparatedAllowedGroups =
                ListParseUtils.iterableToCommaSeparatedString(kerbConfManager.getApiTokenAllowedUserGroups());

        JSONArray apiTokenGroupsTimeRestriction = kerbConfManager.getApiTokensGroupsTimeRestriction();

        // Custom group limits are stored in milliseconds and rewritten to days in place on the
        // JSON objects before they reach the model, while preset limits stay in milliseconds. An
        // empty array instead raises userGroupsEmptyWarning.
        if (!apiTokenGroupsTimeRestriction.isEmpty()) {
            for(int i = 0; i < apiTokenGroupsTimeRestriction.length(); i++) {
                JSONObject groupRestriction = apiTokenGroupsTimeRestriction.getJSONObject(i);

                if (groupRestriction.get("isCustomTime").equals(true)) {
                    Long parsedTimeLimit =
                            ApiTokenUtil.Validation.tryParseTokenTimeLimit(groupRestriction.get("maxAllowed").toString()).get();
                    groupRestriction.put("maxAllowed", ApiTokenUtil.Time.convertMillisToDays(parsedTimeLimit));
                }
            }

            model.putIfAbsent("apiTokenGroupsTimeRestriction", apiTokenGroupsTimeRestriction);
        } else {
            model.putIfAbsent("userGroupsEmptyWarning", true);
        }

        model.putIfAbsent("allowedUserGroups", commaSeparatedAllowedGroups);

        model.putIfAbsent("apiTokensUserMaxTimeRestriction", kerbConfManager.getApiTokensUserMaxTimeRestriction());
        model.put("groupMemberships", hostApp.getAllGroups());

        model.putIfAbsent("apiTokensUserMaxTimeRestrictionInDays", ApiTokenUtil.Time.convertMillisToDays(kerbConfManager.getApiTokensUserMaxTimeRestriction()));

        // The loop sets the custom flag to false only when the stored user limit equals one of the
        // preset durations. The putIfAbsent after it then adds true only if no preset matched.
        for (ApiTokenUtil.DatePair pair: ApiTokenUtil.DatePair.getDurationOptions()) {
            if (pair.getDuration() == kerbConfManager.getApiTokensUserMaxTimeRestriction()) {
                model.putIfAbsent("isCustomApiTokensUserMaxTimeRestriction", false);
                break;
            }
        }

        model.putIfAbsent("isCustomApiTokensUserMaxTimeRestriction", true);

        String invalidGroupName = invalidGroupName(kerbConfManager.getApiTokenAllowedUserGroups());

        if (!invalidGroupName.isEmpty()) {
            model.putIfAbsent("invalidGroupName", invalidGroupName);
        }

        // If there is no remote user, or the lookup throws, the Try fails and the username key is
        // left out.
        Try.of(() -> userManager.getRemoteUser(req))
                .mapTry(UserProfile::getUsername)
                .peek(username -> model.putIfAbsent("username", username));

        model.putIfAbsent("tokens", getTokensRepresentation());

        // hasUpgradeFailures is asked twice, once for the flag and once to decide whether the
        // upgrade details are added.
        model.putIfAbsent("hasApiTokenIpUpgradeFailures", hasUpgradeFailures());

        if(hasUpgradeFailures()) {
            addDataFromConfigUpdate(model);
        }

        model.putIfAbsent("groupTimeRestrictions", kerbConfManager.getApiTokensGroupsTimeRestriction());

        return model;
    }

    /**
     * Chooses the key set from the version attached to the first recorded failure: the current
     * keys at or above 5.0.0, and the legacy keys below it or when there is no version. For each
     * list it adds the upgraded data with its error messages and a comma-separated summary of the
     * errors.
     */
    private void addDataFromConfigUpdate(Map<String, Object> model) {
        io.vavr.collection.List<UpgradePluginSettingsEntryResult> updateFailures = this.kssoUpgradeManager.getUpgradeFailures();
        Option<Version> previousVersion = updateFailures.headOption().flatMap(UpgradePluginSettingsEntryResult::maybeVersion);

        previousVersion
                .peek((version) -> {
                    model.putIfAbsent(
                            "upgradedUnblockedListWithErrorMessages",
                            KssoUpgradeManager.dataWithErrorMessages(
                                    updateFailures,
                                    version.isHigherThanOrEqualTo(Version.of("5.0.0")) ? KEYS.API_TOKEN_IP_UNBLOCKEDLIST : KEYS.LEGACY_API_TOKEN_IP_UNBLOCKEDLIST
                            )
                    );
                    model.putIfAbsent(
                            "unblockedListUpgradeErrors",
                            KssoUpgradeManager.onlyIpRestrictErrorMessagesCommaSeparated(
                                    updateFailures,
                                    version.isHigherThanOrEqualTo(Version.of("5.0.0")) ? KEYS.API_TOKEN_IP_UNBLOCKEDLIST : KEYS.LEGACY_API_TOKEN_IP_UNBLOCKEDLIST
                            )
                    );
                    model.putIfAbsent(
                            "upgradedBlockedListWithErrorMessages",
                            KssoUpgradeManager.dataWithErrorMessages(
                                    updateFailures,
                                    version.isHigherThanOrEqualTo(Version.of("5.0.0")) ?  KEYS.API_TOKEN_IP_BLOCKEDLIST : KEYS.LEGACY_API_TOKEN_IP_BLOCKEDLIST
                            )
                    );
                    model.putIfAbsent(
                            "blockedListUpgradeErrors",
                            KssoUpgradeManager.onlyIpRestrictErrorMessagesCommaSeparated(
                                    updateFailures,
                                    version.isHigherThanOrEqualTo(Version.of("5.0.0")) ? KEYS.API_TOKEN_IP_BLOCKEDLIST : KEYS.LEGACY_API_TOKEN_IP_BLOCKEDLIST
                            )
                    );
                })
                .onEmpty(() -> {
                    model.putIfAbsent(
                            "upgradedUnblockedListWithErrorMessages",
                            KssoUpgradeManager.dataWithErrorMessages(updateFailures, KEYS.LEGACY_API_TOKEN_IP_UNBLOCKEDLIST)
                    );
                    model.putIfAbsent(
                            "unblockedListUpgradeErrors",
                            KssoUpgradeManager.onlyIpRestrictErrorMessagesCommaSeparated(updateFailures, KEYS.LEGACY_API_TOKEN_IP_UNBLOCKEDLIST)
                    );
                    model.putIfAbsent(
                            "upgradedBlockedListWithErrorMessages",
                            KssoUpgradeManager.dataWithErrorMessages(updateFailures, KEYS.LEGACY_API_TOKEN_IP_BLOCKEDLIST)
                    );
                    model.putIfAbsent(
                            "blockedListUpgradeErrors",
                            KssoUpgradeManager.onlyIpRestrictErrorMessagesCommaSeparated(updateFailures, KEYS.LEGACY_API_TOKEN_IP_BLOCKEDLIST)
                    );
                });
    }

    /**
     * Loads every stored token and wraps each one in a display representation built with the user
     * manager and the token service.
     */
    private List<ApiTokenUtil.ApiTokenRepresentation> getTokensRepresentation() {
        return io.vavr.collection.List.ofAll(apiTokenService.findAllTokens())
                .map(t -> new ApiTokenUtil.ApiTokenRepresentation(t, userManager, apiTokenService))
                .asJava();
    }
}
