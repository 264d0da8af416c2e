/*
 * Serves the admin page where an administrator sets how one connector directory filters and names
 * its users and groups. A GET loads the directory named by the id parameter, copies its filter
 * modes, group lists, username settings and sample regex results into a model, and renders a
 * Velocity template. A POST either hands off to the transformation check, or parses the form,
 * replaces every filter on the directory, saves it through ConnectorConfManager and redirects back
 * to the page. Azure directories get extra handling for the SAM account name choice and the
 * security group filter.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.UserMappingUtils;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.azure.AzureDirectory;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.model.ObjectTypeFilter;
import org.obredor.atlaskerb.connector.model.SecurityGroupFilter;
import org.obredor.atlaskerb.connector.model.UsernameSelectionAttribute;
import org.obredor.atlaskerb.connector.model.filters.ConnectorFilter;
import org.obredor.atlaskerb.connector.model.filters.GroupFilter;
import org.obredor.atlaskerb.connector.model.filters.UserMembershipFilter;
import org.obredor.atlaskerb.connector.model.filters.UserTypeSelectionFilter;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.userlookup.CheckTransformationHelper;
import org.obredor.atlaskerb.userlookup.UserLookupTransform;
import org.obredor.atlaskerb.userlookup.regextransformation.RegexTransformationResult;

public class UserFilteringAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    private final HostApp hostApp;

    /**
     * Takes all collaborators from the shared dependency bucket, which also configures the
     * admin-only base servlet.
     */
    @Inject
    public UserFilteringAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        applicationProperties = bucket.getApplicationProperties();
        connectorConfManager = bucket.getConnectorConfManager();
        renderer = bucket.getTemplateRenderer();
        hostApp = bucket.getHostApp();
    }

    /**
     * Answers 404 when the id does not match a stored directory, so the template never sees a null
     * connector.
     */
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        String id = req.getParameter("id");
        Directory dir = connectorConfManager.getDirectory(id);
        if (dir == null) {
            resp.sendError(404);
            return;
        }
        model.put("platformSupportsAvatars", hostApp.supportsAvatars(applicationProperties));
        model.put("currentConnector", dir);
        model.put("topMenu", "connectors");
        model.put("menuItem", "user-filtering");
        model.put("connectorType", connectorConfManager.getConnectorTypes().get(dir.getKind()));
        model.put("kind", dir.getKind());
        model.put("connectorId", id);

        // The groupSelection keys show the user membership filter, and the membershipSelection
        // keys below show the group filter. Only the list matching the current mode is joined into
        // a comma-separated string, so in ALL mode neither list key is set.
        model.put("groupSelectionMode", dir.getUserMembershipFilter().getMode());
        if (dir.getUserMembershipFilter().getMode() == ConnectorFilter.SelectionMode.INCLUDE_SUBSET) {
            model.put("groupSelectionIncludeKeep", StringUtils.join(dir.getUserMembershipFilter().getIncludedGroups(), ","));
        } else if (dir.getUserMembershipFilter().getMode() == ConnectorFilter.SelectionMode.EXCLUDE_SUBSET) {
            model.put("groupSelectionExclude", StringUtils.join(dir.getUserMembershipFilter().getExcludedGroups(), ","));
        }

        // A directory with no group filter is shown as ALL with empty include and exclude lists.
        if (dir.getGroupFilter() != null) {
            model.put("membershipSelectionMode", dir.getGroupFilter().getMode());
            if(dir.getGroupFilter().getMode() == ConnectorFilter.SelectionMode.INCLUDE_SUBSET) {
                model.put("membershipSelectionInclude", StringUtils.join(dir.getGroupFilter().getIncludedGroups(), ","));
            } else if (dir.getGroupFilter().getMode() == ConnectorFilter.SelectionMode.EXCLUDE_SUBSET) {
                model.put("membershipSelectionExclude", StringUtils.join(dir.getGroupFilter().getExcludedGroups(), ","));
            }
        } else {
            model.put("membershipSelectionMode", "ALL");
            model.put("membershipSelectionInclude", "");
            model.put("membershipSelectionExclude", "");
        }

        model.put("userTypeSelectionMode", dir.getUserTypeSelectionFilter().getMode().name());
        model.put("usernameTransformation", dir.getUsernameTransformation().name());
        // For Azure directories the SAM account name flag takes priority over the stored
        // attribute. The model then holds the enum constant SAM_ACCOUNT_NAME, while every other
        // branch stores an enum name string.
        if (dir instanceof AzureDirectory) {
            AzureDirectory aDir = (AzureDirectory) dir;
            model.put("useSAMAccountName", aDir.isUseSAMAccountName());
            if (aDir.isUseSAMAccountName()) {
                model.put("usernameSelectionAttribute", UsernameSelectionAttribute.SAM_ACCOUNT_NAME);
            } else {
                model.put("usernameSelectionAttribute", dir.getUsernameSelectionAttribute().name());
            }
        } else {
            model.put("usernameSelectionAttribute", dir.getUsernameSelectionAttribute().name());
        }
        // A missing security group filter is shown as SECURITY_GROUPS_ONLY, the same value the
        // POST stores when the Azure checkbox is ticked.
        model.put("securityGroupFilter", dir.getSecurityGroupFilter() == null ? SecurityGroupFilter.SECURITY_GROUPS_ONLY : dir.getSecurityGroupFilter().name());
        model.put("objectTypeFilter", dir.getObjectTypeFilter().name());

        model.put("displayName", applicationProperties.getDisplayName());

        // Runs the saved regex pairs against a fixed sample username and stores each step's result
        // as JSON, so the page can preview what the transformations produce.
        JSONArray regexTransformations = new JSONArray();
        List<Pair<String, String>> regexTuples = dir.getUserTransformationRegexes();
        List<RegexTransformationResult> validations = UserMappingUtils.regexTransformations("john.doe@example.com", regexTuples);
        validations.forEach(result -> regexTransformations.put(result.toJson()));
        model.put("regexTransformationsWithHtml", regexTransformations.toString());
        model.put("userLookupTransform", dir.getUsernameTransformation().name());

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/connector/user-filtering.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // if we are on the check transformation action, jump out
        if (req.getParameter("checkTransformation") != null) {
            CheckTransformationHelper.checkTransformation(req, resp);
            return;
        }

        String connectorId = req.getParameter("connectorId");
        String objectTypeFilterStr = req.getParameter("objectTypeFilter");

        String groupSelectionModeStr = req.getParameter("groups");
        String groupSelectionIncludeStr = req.getParameter("includedGroupsKeep");
        String groupSelectionExcludeStr = req.getParameter("excludedGroups");
        // Any list field that is absent is read as an empty list, and an absent mode is read as
        // ALL, so unchecked or hidden form parts reset the filter instead of failing.
        if (groupSelectionModeStr == null) {
            groupSelectionModeStr = ConnectorFilter.SelectionMode.ALL.name();
        }
        if (groupSelectionIncludeStr == null) {
            groupSelectionIncludeStr = "";
        }
        if (groupSelectionExcludeStr == null) {
            groupSelectionExcludeStr = "";
        }

        String userTypeFilterStr = req.getParameter("usertype");

        // The transform is required: a missing or unknown value makes valueOf throw before the
        // directory is touched.
        UserLookupTransform userLookupTransform = UserLookupTransform.valueOf(req.getParameter("userLookupTransform"));

        List<Pair<String, String>> regexTuples = new ArrayList<>();
        // Keeps only regex pairs whose pattern and replacement are both non-blank, then converts
        // each tuple to a commons-lang Pair for storage.
        regexTuples = CheckTransformationHelper.processRegexTuples(req)
                .filter(tuple -> StringUtils.isNotBlank(tuple._1) && StringUtils.isNotBlank(tuple._2))
                .map(tuple -> Pair.of(tuple._1, tuple._2))
                .asJava();

        // The security group filter stays null unless the form marks itself as Azure. For Azure
        // forms, the presence of the securityGroupFilter checkbox selects SECURITY_GROUPS_ONLY and
        // its absence selects ALL_GROUPS.
        SecurityGroupFilter securityGroupFilter = null;
        if (req.getParameter("isAzure") != null) {
            securityGroupFilter = (req.getParameter("securityGroupFilter") != null ? SecurityGroupFilter.SECURITY_GROUPS_ONLY : SecurityGroupFilter.ALL_GROUPS);
        }

        // Get values for group membership filtering
        String groupMembershipSelectionModeStr = req.getParameter("memberships");
        String groupMembershipSelectionIncludeStr = req.getParameter("includedMembershipInclude");
        String groupMembershipSelectionExcludeStr = req.getParameter("excludedMemberships");
        if (groupMembershipSelectionModeStr == null) {
            groupMembershipSelectionModeStr = ConnectorFilter.SelectionMode.ALL.name();
        }
        if (groupMembershipSelectionIncludeStr == null) {
            groupMembershipSelectionIncludeStr = "";
        }
        if (groupMembershipSelectionExcludeStr == null) {
            groupMembershipSelectionExcludeStr = "";
        }


        // Without an object type filter the request ends here, with no save and no redirect.
        if (objectTypeFilterStr == null || groupSelectionModeStr == null)  {
            return;
        }
        ObjectTypeFilter objectTypeFilter = ObjectTypeFilter.valueOf(objectTypeFilterStr);
        ConnectorFilter.SelectionMode groupSelectionMode = ConnectorFilter.SelectionMode.valueOf(groupSelectionModeStr);
        // StringUtils.split drops empty tokens, trimming tidies each name, and the LinkedHashSet
        // removes duplicates while keeping order. For example, "a, b,a" becomes {a, b}, and ""
        // becomes an empty set.
        Set<String> includedGroups = Arrays.stream(StringUtils.split(groupSelectionIncludeStr, ",")).map(StringUtils::trim).collect(Collectors.toCollection(LinkedHashSet::new));
        Set<String> excludedGroups = Arrays.stream(StringUtils.split(groupSelectionExcludeStr, ",")).map(StringUtils::trim).collect(Collectors.toCollection(LinkedHashSet::new));

        ConnectorFilter.SelectionMode groupMembershipSelectionMode = ConnectorFilter.SelectionMode.valueOf(groupMembershipSelectionModeStr);
        Set<String> includedMembershipGroups = Arrays.stream(StringUtils.split(groupMembershipSelectionIncludeStr, ",")).map(StringUtils::trim).collect(Collectors.toCollection(LinkedHashSet::new));
        Set<String> excludedMembershipGroups = Arrays.stream(StringUtils.split(groupMembershipSelectionExcludeStr, ",")).map(StringUtils::trim).collect(Collectors.toCollection(LinkedHashSet::new));

        // A blank connectorId means nothing is saved and no response is written beyond what the
        // container sends by default.
        if (StringUtils.isNotBlank(connectorId)) {
            Directory dir = connectorConfManager.getDirectory(connectorId);
            if (dir == null) {
                resp.sendError(404);
                return;
            }
            // Every filter is replaced from the form rather than merged. Fields left out of the
            // request therefore fall back to the defaults above, or to null for the security group
            // filter.
            dir.setObjectTypeFilter(objectTypeFilter);
            dir.setUsernameTransformation(userLookupTransform);
            dir.setSecurityGroupFilter(securityGroupFilter);

            dir.setUserMembershipFilter(new UserMembershipFilter(groupSelectionMode, includedGroups, excludedGroups));
            dir.setGroupFilter(new GroupFilter(groupMembershipSelectionMode, includedMembershipGroups, excludedMembershipGroups));
            // The usertype parameter must name a constant of
            // UserTypeSelectionFilter.SelectionMode. Otherwise valueOf throws, and the directory,
            // although already changed in memory, is not saved.
            dir.setUserTypeFilter(new UserTypeSelectionFilter(UserTypeSelectionFilter.SelectionMode.valueOf(userTypeFilterStr)));
            dir.setUserTransformationRegexes(regexTuples);

            if (dir instanceof AzureDirectory) {
                AzureDirectory aDir = (AzureDirectory) dir;
                // A checked HTML checkbox submits "on", so any other value, including absence,
                // turns the SAM account name off.
                aDir.setUseSAMAccountName("on".equals(req.getParameter("useSAMAccountName")));
                try {
                    // A missing or unknown attribute makes valueOf throw IllegalArgumentException
                    // or NullPointerException, which sends control to the fallback below.
                    aDir.setUsernameSelectionAttribute(UsernameSelectionAttribute.valueOf(req.getParameter("usernameSelectionAttribute")));
                } catch (IllegalArgumentException | NullPointerException ia) {
                    try {
                        // Boolean.parseBoolean is true only for "true", ignoring case. A checkbox
                        // value of "on" therefore falls back to USER_PRINCIPAL_NAME here, even
                        // though the flag above was set to true.
                        if (Boolean.parseBoolean(req.getParameter("useSAMAccountName"))) {
                            aDir.setUsernameSelectionAttribute(UsernameSelectionAttribute.SAM_ACCOUNT_NAME);
                        } else {
                            aDir.setUsernameSelectionAttribute(UsernameSelectionAttribute.USER_PRINCIPAL_NAME);
                        }
                    } catch (Exception e) {
                        aDir.setUsernameSelectionAttribute(UsernameSelectionAttribute.USER_PRINCIPAL_NAME);
                        aDir.setUseSAMAccountName(false);
                    }
                }
                // The save happens only after all Azure-specific fields are set, so a single
                // saveOrEdit call persists them together with the common filters.
                connectorConfManager.saveOrEdit(aDir);
            } else {
                // Non-Azure directories have no SAM option, so an invalid or missing attribute
                // always falls back to USER_PRINCIPAL_NAME.
                try {
                    dir.setUsernameSelectionAttribute(UsernameSelectionAttribute.valueOf(req.getParameter("usernameSelectionAttribute")));
                } catch (IllegalArgumentException | NullPointerException e) {
                    dir.setUsernameSelectionAttribute(UsernameSelectionAttribute.USER_PRINCIPAL_NAME);
                }
                connectorConfManager.saveOrEdit(dir);
            }

            // Redirects back to the GET view of the same directory after saving, so a browser
            // refresh does not resubmit the form.
            resp.sendRedirect("user-filtering?id=" + dir.getId());
        }
    }

}
