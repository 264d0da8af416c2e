/*
 * Serves the admin page for basic-auth settings. A GET renders the basic-auth.vm template from a
 * model built from stored configuration. A POST stores a permission type, then the IP allow and
 * deny lists, then the group and directory restrictions, and redirects back to the page. IP rules
 * are merged into the saved lists by processIpLists, which sets aside additions that fail
 * validation; if any are rejected, the page is re-rendered with error entries instead, and the
 * group and directory fields are not saved. Directory permission is kept as an attribute on each
 * active user directory.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;
import org.obredor.atlaskerb.upgrade.data.UpgradePluginSettingsEntryResult;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.InternetAddressUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicAuthServlet extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final Logger log = LoggerFactory.getLogger(BasicAuthServlet.class);


    /**
     * Passes the dependency bucket to the base servlet and keeps the config manager, template
     * renderer and application properties from the same bucket for the handlers below.
     */
    @SuppressWarnings("SpringJavaAutowiringInspection")
    @Inject
    public BasicAuthServlet(RequireAdminServletDependencyBucket bucket,
                            @ComponentImport PluginAccessor pluginAccessor) {
        super(bucket);
        kerbConfManager = bucket.getKerbConfManager();
        renderer = bucket.getTemplateRenderer();
        applicationProperties = bucket.getApplicationProperties();
    }

    /**
     * GET path: renders the page from stored configuration only, with no extra error data.
     */
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        buildModelAndRenderTemplate(req, resp,new HashMap<>());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The base class's POST handling runs before any field of this form is read or stored.
        super.doPostKsso(req, resp);

        // An unchecked checkbox sends no parameter, and the null-safe comparison then yields
        // false, so only the literal value on enables it.
        kerbConfManager.setBasicAuthPreventedByFile(StringUtils.equals("on", req.getParameter("basicAuthPrevented")));

        // Set the basic auth permission type
        if (!Objects.equals(req.getParameter("enableUsernameFromHeader"), "on")) {
            // The first matching branch wins, and with username-from-header off every other field
            // is ignored. Otherwise IP type DO_NOT_USE with directoryNotActivated and
            // doNotUseGroups gives ENABLE_ALL_USERS, and DO_NOT_USE alone gives GROUP_DIRECTORY.
            // An IP type with no directory and no groups gives IP_ADDRESS, and anything else, e.g.
            // OPEN with usersInGroup, gives IP_ADDRESS_GROUP_DIRECTORY.
            kerbConfManager.setBasicAuthPermissionType(KerbConfManager.BasicAuthUserPermissionType.DISABLE_ALL_USERS);
        } else if ("DO_NOT_USE".equals(req.getParameter("basicAuthIpRestrictionType")) &&
                "directoryNotActivated".equals(req.getParameter("directoryChoice")) &&
                "doNotUseGroups".equals(req.getParameter("usersInGroups"))) {
            kerbConfManager.setBasicAuthPermissionType(KerbConfManager.BasicAuthUserPermissionType.ENABLE_ALL_USERS);
        } else if ("DO_NOT_USE".equals(req.getParameter("basicAuthIpRestrictionType"))) {
            kerbConfManager.setBasicAuthPermissionType(KerbConfManager.BasicAuthUserPermissionType.GROUP_DIRECTORY);
        } else if ("directoryNotActivated".equals(req.getParameter("directoryChoice")) && "doNotUseGroups".equals(req.getParameter("usersInGroups"))) {
            kerbConfManager.setBasicAuthPermissionType(KerbConfManager.BasicAuthUserPermissionType.IP_ADDRESS);
        } else {
            kerbConfManager.setBasicAuthPermissionType(KerbConfManager.BasicAuthUserPermissionType.IP_ADDRESS_GROUP_DIRECTORY);
        }

        // Basic auth IP restrictions
        if (!"DO_NOT_USE".equals(req.getParameter("basicAuthIpRestrictionType"))) {
            // The lists are stored inside this call even when some additions are rejected, keeping
            // only the removals and the valid entries; the returned map carries the error data for
            // the page.
            HashMap<String, Object> basicAuthLoginIpRestrictions = setBasicAuthIpRestrictions(req);
            if (basicAuthLoginIpRestrictions.containsKey("basicAuthRegexFailedOpenBlockedList")
                    || basicAuthLoginIpRestrictions.containsKey("basicAuthRegexFailedOpenUnblockedList")
                    || basicAuthLoginIpRestrictions.containsKey("basicAuthRegexFailedStrictUnblockedList")
                    || basicAuthLoginIpRestrictions.containsKey("basicAuthRegexFailedStrictBlockedList")) {
                // A rejected rule re-renders the form with the errors merged into the model, and
                // returning here skips the group/directory save and the redirect, so those fields
                // of this submission are dropped.
                buildModelAndRenderTemplate(req, resp, basicAuthLoginIpRestrictions);
                return;
            }
        }

        // Basic auth group/directory restrictions
        if (!"directoryNotActivated".equals(req.getParameter("directoryChoice")) ||
                !"doNotUseGroups".equals(req.getParameter("usersInGroups"))) {
            // Skipped only when both directory and group restriction are off, the ENABLE_ALL_USERS
            // and IP_ADDRESS cases above.
            setBasicAuthDirectoryGroupRestrictions(req);
        }

        // Redirecting after a successful save makes the browser load the page with a GET, so
        // reloading it does not resubmit the form.
        resp.sendRedirect("basic-auth");
    }

    private boolean hasUpgradeFailures() {
        // True when any recorded settings-upgrade failure concerns the old basic-auth IP blocked
        // or unblocked key; buildModel uses it to decide whether to add upgrade error data.
        return kssoUpgradeManager.getUpgradeFailures().exists(upgradeConfigResult ->
                upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.BASIC_AUTH_IP_BLOCKEDLIST
                        || upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.BASIC_AUTH_IP_UNBLOCKEDLIST
        );

    }

    /**
     * Applies additions first and removals second to the stored allow set when usersInGroup is
     * chosen, or to the disallow set for any other value, and records which mode is active. A
     * missing field arrives as a null array and counts as empty. Example: stored {a}, add [b, c],
     * delete [c] gives {a, b}, so a name both added and deleted ends up removed.
     */
    void updatePermissionGroups(HttpServletRequestFacade req, String[] addGroups, String[] deleteGroups) {
        if ("usersInGroup".equals(req.getParameter("usersInGroups"))) {
            kerbConfManager.setBasicAuthPermissionGroup(KerbConfManager.UserPermissionGroupType.ENABLE_USERS_IN_GROUP);
            Set <String> groups = kerbConfManager.getAllowBasicAuthGroups();
            groups.addAll(Arrays.asList(ArrayUtils.nullToEmpty(addGroups)));
            Arrays.asList(ArrayUtils.nullToEmpty(deleteGroups)).forEach(groups::remove);
            kerbConfManager.setAllowBasicAuthGroups(groups);
        } else {
            kerbConfManager.setBasicAuthPermissionGroup(KerbConfManager.UserPermissionGroupType.ENABLE_USERS_NOT_IN_GROUP);
            Set <String> groups = kerbConfManager.getDisallowBasicAuthGroups();
            groups.addAll(Arrays.asList(ArrayUtils.nullToEmpty(addGroups)));
            Arrays.asList(ArrayUtils.nullToEmpty(deleteGroups)).forEach(groups::remove);
            kerbConfManager.setDisallowBasicAuthGroups(groups);
        }
    }

    /**
     * Writes back every active user directory, setting ksso.basic.auth.allowed to true when the
     * checkbox named loginEnable plus the directory id was sent as on, and to false otherwise, so
     * an unchecked box clears the permission.
     */
    void updatePermissionDirectory(HttpServletRequestFacade req) {
        for (Directory directory : userLookupService.getActiveUserDirectories()) {
            String enableButton = req.getParameter("loginEnable" + directory.getId());
            try {
                final ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
                // Attributes are copied into a new map so the flag can be set before building a
                // replacement directory from the existing one.
                final Map<String, String> attrs = new HashMap<>(directory.getAttributes());
                if ("on".equals(enableButton)) {
                    attrs.put("ksso.basic.auth.allowed", "true");
                } else {
                    attrs.put("ksso.basic.auth.allowed", "false");
                }
                builder.setAttributes(attrs);
                hostApp.getCrowdDirectoryService().updateDirectory(builder.toDirectory());
            } catch (UnsupportedOperationException u) {
                log.error(ErrorUtils.createErrorMessage("KSSO-X7O8L3EC10", "Unable to update directory " + directory.getName()), u);
            }
        }
    }

    /*
     * Applies removals and additions to the saved IP rules, separating out additions that are not valid
     */

    private Map<String, List<String>> processIpLists(String[] savedIpRules, String[] ipRulesToRemove, String[] ipRulesToAdd) {
        // Copies the saved rules into a mutable list; removeAll drops every occurrence of each
        // rule to remove. The result always has the keys finalList and notValidList. Example:
        // saved [A, B], remove [B], add [C, D] where D fails the check gives finalList [A, C] and
        // notValidList [D].
        ArrayList<String> newIpList = new ArrayList<>(Arrays.asList(savedIpRules));
        // Only do something if the list is not empty
        if (ipRulesToRemove.length != 0) {
            newIpList.removeAll(Arrays.asList(ipRulesToRemove));
        }
        Map<String, List<String>> finalListAndNotValidList = new HashMap<>();
        // No additions: the remaining saved rules come back with an empty rejected list.
        if (ipRulesToAdd == null) {
            finalListAndNotValidList.put("finalList", newIpList);
            finalListAndNotValidList.put("notValidList", new ArrayList<>());
            return finalListAndNotValidList;
        }
        List<String> notValidIpList = new ArrayList<>();
        for (String maybeValidString : ipRulesToAdd) {
            // Rejected entries are reported in their normalized form, and an entry that normalizes
            // to the empty string is always rejected.
            String normalizedString = InternetAddressUtils.softNormalizeSingleIpRestriction(maybeValidString);
            if (InternetAddressUtils.isValidNewPermission(normalizedString) && !normalizedString.isEmpty()) {
                newIpList.add(normalizedString);
            } else {
                notValidIpList.add(normalizedString);
            }
        }
        finalListAndNotValidList.put("finalList", newIpList);
        finalListAndNotValidList.put("notValidList", notValidIpList);
        return finalListAndNotValidList;
    }

    /**
     * Handles three cases: directory with group rules, directory only, or groups only. The
     * comma-separated add and remove fields are split up front; a missing field gives null, which
     * updatePermissionGroups treats as empty.
     */
    private void setBasicAuthDirectoryGroupRestrictions(HttpServletRequestFacade req) {
        String[] addInGroups = StringUtils.split(req.getParameter("addInGroup"), ',');
        String[] removeInGroups = StringUtils.split(req.getParameter("removeInGroup"), ',');
        String[] addNotInGroups = StringUtils.split(req.getParameter("addNotInGroup"), ',');
        String[] removeNotInGroups = StringUtils.split(req.getParameter("removeNotInGroup"), ',');
        if ("directoryActivated".equals(req.getParameter("directoryChoice")) &&
                ("usersInGroup".equals(req.getParameter("usersInGroups")) ||
                        "usersNotInGroup".equals(req.getParameter("usersInGroups")))) {

            // The combining logic comes from criteriaLogic in the in-group mode and from
            // criteriaLogicDisabled in the not-in-group mode. Any value other than OR gives
            // DIRECTORY_AND_GROUP.
            updatePermissionDirectory(req);
            if ("usersInGroup".equals(req.getParameter("usersInGroups"))) {
                updatePermissionGroups(req, addInGroups, removeInGroups);
                if ("OR".equals(req.getParameter("criteriaLogic"))) {
                    kerbConfManager.setBasicAuthPermissionSome(KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY_OR_GROUP);
                } else {
                    kerbConfManager.setBasicAuthPermissionSome(KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY_AND_GROUP);
                }
            } else {
                updatePermissionGroups(req, addNotInGroups, removeNotInGroups);
                if ("OR".equals(req.getParameter("criteriaLogicDisabled"))) {
                    kerbConfManager.setBasicAuthPermissionSome(KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY_OR_GROUP);
                } else {
                    kerbConfManager.setBasicAuthPermissionSome(KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY_AND_GROUP);
                }
            }
        } else if ("directoryActivated".equals(req.getParameter("directoryChoice")) &&
                !"usersInGroup".equals(req.getParameter("usersInGroups")) &&
                !"usersInGroup".equals(req.getParameter("usersNotInGroups"))) {
            // Directory only: the group sets stay as stored.
            kerbConfManager.setBasicAuthPermissionSome(KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY);
            updatePermissionDirectory(req);
        } else {
            // Directory not activated: only group membership counts, and no directory attribute is
            // written.
            kerbConfManager.setBasicAuthPermissionSome(KerbConfManager.UserPermissionGroupDirectoryType.GROUP);
            if ("usersInGroup".equals(req.getParameter("usersInGroups"))) {
                updatePermissionGroups(req, addInGroups, removeInGroups);
            } else {
                updatePermissionGroups(req, addNotInGroups, removeNotInGroups);
            }
        }
    }

    /**
     * Updates the two lists of the chosen type: OPEN uses the *Open fields, and any other value
     * uses the *Strict ones. For each list with rejected additions, the returned map gets a
     * basicAuthRegexFailed... key, the rejected rules and a regex error flag for the template.
     */
    private HashMap<String, Object> setBasicAuthIpRestrictions(HttpServletRequestFacade req) {
        HashMap<String, Object> additionalData = new HashMap<>();
        String basicAuthIpRestrictionType = req.getParameter("basicAuthIpRestrictionType");

        // Saved lists are read once, before any setter runs, and each merge starts from these
        // values.
        IpRestrictionConfig restrictionCfg = kerbConfManager.getIpRestrictionConfig();

        if ("OPEN".equals(basicAuthIpRestrictionType)) {
            String[] basicAuthIpUnblockedList = ListParseUtils.parseArrayFromCommaSeparated(req.getParameter("addAllowedListOpen"));
            String[] basicAuthIpBlockedList = ListParseUtils.parseArrayFromCommaSeparated(req.getParameter("addDenyListOpen"));
            String[] removeBasicAuthIpUnblockedList = ListParseUtils.parseArrayFromCommaSeparated(req.getParameter("removeAllowedListOpen"));
            String[] removeBasicAuthIpBlockedList = ListParseUtils.parseArrayFromCommaSeparated(req.getParameter("removeDenyListOpen"));
            // The blocked list is merged and saved first, so its removals take effect even when
            // nothing is added.
            Map<String, List<String>> finalListAndNotValidBlockedList = processIpLists(restrictionCfg.getBasicAuthIpOpenBlockedList(), removeBasicAuthIpBlockedList, basicAuthIpBlockedList);
            kerbConfManager.setBasicAuthIpOpenBlockedList(finalListAndNotValidBlockedList.get("finalList"));
            List<String> notValidList = finalListAndNotValidBlockedList.get("notValidList");
            // With neither add field present, the empty map is returned here, leaving the
            // unblocked list and the stored restriction type as they were.
            if (basicAuthIpBlockedList == null
                    && basicAuthIpUnblockedList == null) {
                return additionalData;
            }
            if (!notValidList.isEmpty()) {
                additionalData.put("basicAuthRegexFailedOpenBlockedList", true);
                additionalData.put("errorBasicAuthIpOpenBlockedList", notValidList);
                additionalData.put("basicAuthIpRegexError", true);
            }

            Map<String, List<String>> finalListAndNotValidUnblockedList = processIpLists(restrictionCfg.getBasicAuthIpOpenUnblockedList(), removeBasicAuthIpUnblockedList, basicAuthIpUnblockedList);
            kerbConfManager.setBasicAuthIpOpenUnblockedList(finalListAndNotValidUnblockedList.get("finalList"));
            List<String> notValidUnblockedList = finalListAndNotValidUnblockedList.get("notValidList");
            if (!notValidUnblockedList.isEmpty()) {
                additionalData.put("basicAuthRegexFailedOpenUnblockedList", true);
                additionalData.put("errorBasicAuthIpOpenUnblockedList", notValidUnblockedList);
                additionalData.put("basicAuthIpRegexError", true);
            }
        } else {
            String[] basicAuthIpUnblockedList = ListParseUtils.parseArrayFromCommaSeparated(req.getParameter("addAllowedListStrict"));
            String[] basicAuthIpBlockedList = ListParseUtils.parseArrayFromCommaSeparated(req.getParameter("addDenyListStrict"));
            String[] removeBasicAuthIpUnblockedList = ListParseUtils.parseArrayFromCommaSeparated(req.getParameter("removeAllowedListStrict"));
            String[] removeBasicAuthIpBlockedList = ListParseUtils.parseArrayFromCommaSeparated(req.getParameter("removeDenyListStrict"));

            Map<String, List<String>> finalListAndNotValidBlockedList = processIpLists(restrictionCfg.getBasicAuthIpStrictBlockedList(), removeBasicAuthIpBlockedList, basicAuthIpBlockedList);
            kerbConfManager.setBasicAuthIpStrictBlockedList(finalListAndNotValidBlockedList.get("finalList"));
            List<String> notValidList = finalListAndNotValidBlockedList.get("notValidList");
            if (basicAuthIpBlockedList == null
                    && basicAuthIpUnblockedList == null) {
                return additionalData;
            }
            if (!notValidList.isEmpty()) {
                additionalData.put("basicAuthRegexFailedStrictBlockedList", true);
                additionalData.put("errorBasicAuthIpStrictBlockedList", notValidList);
                additionalData.put("basicAuthIpStrictRegexError", true);
            }

            Map<String, List<String>> finalListAndNotValidUnblockedList = processIpLists(restrictionCfg.getBasicAuthIpStrictUnblockedList(), removeBasicAuthIpUnblockedList, basicAuthIpUnblockedList);
            kerbConfManager.setBasicAuthIpStrictUnblockedList(finalListAndNotValidUnblockedList.get("finalList"));
            List<String> notValidUnblockedList = finalListAndNotValidUnblockedList.get("notValidList");
            if (!notValidUnblockedList.isEmpty()) {
                additionalData.put("basicAuthRegexFailedStrictUnblockedList", true);
                additionalData.put("errorBasicAuthIpStrictUnblockedList", notValidUnblockedList);
                additionalData.put("basicAuthIpRegexError", true);
            }
        }

        // Stores the type only when it names an IpRestrictionType constant. A blank or null value
        // becomes an empty option whose conversion to a Try fails, and a name that valueOf rejects
        // also fails; both are only logged at debug level.
        Option.of(basicAuthIpRestrictionType)
                .filter(StringUtils::isNotBlank)
                .toTry()
                .mapTry(KerbConfManager.IpRestrictionType::valueOf)
                .onFailure(t -> log.debug("Couldn't save IP restriction type " + basicAuthIpRestrictionType, t))
                .peek(kerbConfManager::setBasicAuthIpRestrictionType);

        return additionalData;
    }

    /**
     * For the old unblocked and blocked keys, adds the upgraded data with error messages and a
     * comma-separated list of IP restriction errors; putIfAbsent keeps any value already under
     * these names.
     */
    private void addDataFromConfigUpdate(Map<String, Object> model) {
        io.vavr.collection.List<UpgradePluginSettingsEntryResult> updateFailures = kssoUpgradeManager.getUpgradeFailures();

        model.putIfAbsent("upgradedUnblockedListWithErrorMessages",
                KssoUpgradeManager.dataWithErrorMessages(updateFailures,
                        KerbConfManager.KEYS.BASIC_AUTH_IP_UNBLOCKEDLIST));

        model.putIfAbsent("unblockedListUpgradeErrors",
                KssoUpgradeManager.onlyIpRestrictErrorMessagesCommaSeparated(updateFailures,
                        KerbConfManager.KEYS.BASIC_AUTH_IP_UNBLOCKEDLIST));

        model.putIfAbsent("upgradedBlockedListWithErrorMessages",
                KssoUpgradeManager.dataWithErrorMessages(updateFailures,
                        KerbConfManager.KEYS.BASIC_AUTH_IP_BLOCKEDLIST));

        model.putIfAbsent("blockedListUpgradeErrors",
                KssoUpgradeManager.onlyIpRestrictErrorMessagesCommaSeparated(updateFailures,
                        KerbConfManager.KEYS.BASIC_AUTH_IP_BLOCKEDLIST));
    }

    /**
     * The extra data is merged after the stored-config model is built, so its entries override
     * model keys with the same name.
     */
    private void buildModelAndRenderTemplate(HttpServletRequestFacade req,
                                             HttpServletResponseFacade resp,
                                             Map<String, Object> additionalData) throws IOException {
        Map<String, Object> model = buildModel(req);
        model.putAll(additionalData);

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/basic-auth.vm", model, resp.getWriter());
    }

    private Map<String, Object> buildModel(HttpServletRequestFacade req) {
        Map<String, Object> model = newModel(req);
        IpRestrictionConfig ipRestrictionConfig = kerbConfManager.getIpRestrictionConfig();
        newModel(req);
        model.put("topMenu", "dashboard");
        model.put("menuItem", "basic-auth");
        model.put("userPermission", kerbConfManager.getBasicAuthPermissionType());
        // Group and directory details are added only for the two permission types that use them.
        // userPermissionGroup is left out for directory-only, and directoryAccess is false only
        // for group-only.
        if (KerbConfManager.BasicAuthUserPermissionType.IP_ADDRESS_GROUP_DIRECTORY.equals(kerbConfManager.getBasicAuthPermissionType()) ||
                KerbConfManager.BasicAuthUserPermissionType.GROUP_DIRECTORY.equals(kerbConfManager.getBasicAuthPermissionType())) {
            model.put("userPermissionSome", kerbConfManager.getBasicAuthPermissionSomeUsersConfig());
            if (!(KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY).equals(kerbConfManager.getBasicAuthPermissionSomeUsersConfig())) {
                model.put("userPermissionGroup", kerbConfManager.getBasicAuthPermissionGroup());
            }
            if (!(KerbConfManager.UserPermissionGroupDirectoryType.GROUP).equals(kerbConfManager.getBasicAuthPermissionSomeUsersConfig())) {
                model.put("directoryAccess", true);
            } else {
                model.put("directoryAccess", false);
            }
       }
        // True only for DIRECTORY_AND_GROUP; OR, DIRECTORY and GROUP all give false.
        model.put("groupDirectoryRequired", KerbConfManager.UserPermissionGroupDirectoryType
                .DIRECTORY_AND_GROUP.equals(kerbConfManager.getBasicAuthPermissionSomeUsersConfig()));
        model.put("basicAuthIpStrictUnblockedList", Arrays.asList(ipRestrictionConfig.getBasicAuthIpStrictUnblockedList()));
        model.put("basicAuthIpOpenUnblockedList", Arrays.asList(ipRestrictionConfig.getBasicAuthIpOpenUnblockedList()));
        model.put("basicAuthIpStrictBlockedList", Arrays.asList(ipRestrictionConfig.getBasicAuthIpStrictBlockedList()));
        model.put("basicAuthIpOpenBlockedList", Arrays.asList(ipRestrictionConfig.getBasicAuthIpOpenBlockedList()));
        model.put("basicAuthIpRestrictionType", ipRestrictionConfig.getBasicAuthIpRestrictionType());
        String contextPath = req.getContextPath();
        model.put("contextPath", contextPath);
        model.put("homeDirectory", kerbConfManager.getKerberosHomeDirectoryPath());
        model.put("displayName", applicationProperties.getDisplayName());
        // The attribute name that updatePermissionDirectory writes, so the template can read each
        // directory's flag from its attributes.
        model.put("KSSO_DIRECTORY_ALLOWED", "ksso.basic.auth.allowed");
        model.put("directories", userLookupService.getVelocityCompatibleActiveUserDirectories());
        model.put("enabledGroups", kerbConfManager.getAllowBasicAuthGroups());
        model.put("disabledGroups", kerbConfManager.getDisallowBasicAuthGroups());
        model.putIfAbsent("hasBasicAuthIpUpdateFailures", hasUpgradeFailures());

        // Upgrade error details are added only when a failure exists for the basic-auth IP keys.
        if (hasUpgradeFailures()) {
            addDataFromConfigUpdate(model);
        }

        return model;

    }
}
