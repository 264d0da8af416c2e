/*
 * Admin page that searches users by a username substring, optionally narrowed to one group, and
 * bulk-adds selected users to a group. GET renders the page with no action result. POST first runs
 * the superclass handling, then adds each user named by a "selectUser_" parameter to the group in
 * "addToGroupId", and renders the same page with counts of attempted and successful additions.
 * Both paths go through modelAndRender, which builds the template model, runs the search when a
 * userNamePart parameter is present, and attaches each found user's groups unless the result is
 * very large.
 */
package org.obredor.atlaskerb.dircopy;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.model.GroupMembershipChangeResult;
import org.obredor.atlaskerb.utils.GroupSearchUtil;
import org.obredor.atlaskerb.velocity.model.CrowdModelUserDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageUsersInGroupsServlet extends RequireAdminServlet {

    private static final Logger log = LoggerFactory.getLogger(ManageUsersInGroupsServlet.class);
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final HostApp hostApp;
    private final DirectoryManager directoryManager;


    @Inject
    public ManageUsersInGroupsServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        renderer = bucket.getTemplateRenderer();
        applicationProperties = bucket.getApplicationProperties();
        hostApp = bucket.getHostApp();
        directoryManager = hostApp.getDirectoryManager();
    }

    protected void doGetKsso(final HttpServletRequestFacade req, final HttpServletResponseFacade resp) throws IOException {
        // GET passes no errors, no target group and zero counts, so the add-result entries are
        // left out of the model.
        modelAndRender(req, resp, null, null, 0 ,0);
    }

    private void modelAndRender(HttpServletRequestFacade req, HttpServletResponseFacade resp,
            ArrayList<String> errorMessageList, String addToGroupId, int usersBeingAdded, int usersWasAdded)
            throws IOException {
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "dark-features");
        model.put("menuItem", "manageUsersInGroups");
        model.put("contextPath", req.getContextPath());
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("displayNameLowercase", applicationProperties.getDisplayName().toLowerCase());

        model.put("errorMessageList", errorMessageList);

        // Every group is listed with an empty search term, to fill the page's group selectors.
        List<Map<String, String>> groups = GroupSearchUtil.getGroupsAsListMap("", userManager);
        model.put("groups", groups);

        String userNamePart = req.getParameter("userNamePart");
        // A present but blank parameter becomes "%" so that it passes the isNotBlank check below
        // and a search still runs. An absent parameter stays null and skips the search entirely.
        if (userNamePart != null && StringUtils.isBlank(userNamePart)) {
            userNamePart = "%";
        }

        // Counts are only put in the model when a target group was given, which only the POST path
        // supplies.
        if (StringUtils.isNotBlank(addToGroupId)) {
            model.put("addToGroupId", addToGroupId);
            model.put("usersBeingAdded", usersBeingAdded);
            model.put("usersWasAdded", usersWasAdded);
        }

        if (StringUtils.isNotBlank(userNamePart)) {
            userNamePart = userNamePart.trim();
            String searchFromGroup = req.getParameter("searchFromGroup");
            if (StringUtils.isNotBlank(searchFromGroup)) {
                model.put("searchFromGroup", searchFromGroup);
            }

            // If searchFromGroup is null or blank, getAllUsersInGroup returns an empty collection.
            // The value "allGroups" returns every username match.
            Collection<User> usersInGroup = getAllUsersInGroup(userNamePart, searchFromGroup);

            List<CrowdModelUserDto> crowdModelUserDtoWrappers = new ArrayList<>();
            for (com.atlassian.crowd.model.user.User user : usersInGroup) {
                crowdModelUserDtoWrappers.add(CrowdModelUserDto.from(user));
            }

            // Group lookup costs one directory query per user, so it is skipped at 10000 or more
            // results. Those users are then rendered without groups.
            if (crowdModelUserDtoWrappers.size() < 10000) {
                addGroupsToUsers(crowdModelUserDtoWrappers);
            }

            model.put("usersInGroup", crowdModelUserDtoWrappers);
        }

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/manageUsersInGroups.vm", model, resp.getWriter());
    }

    /**
     * For each user, the user's directory id comes from the crowd service, and
     * searchNestedGroupRelationships lists the groups that have the user as a member. A directory
     * failure is logged and leaves that user's groups empty while the loop continues with the next
     * user.
     */
    private void addGroupsToUsers(List<CrowdModelUserDto> crowdModelUserDtoWrappers) {
        for (CrowdModelUserDto crowdModelUserDtoWrapper : crowdModelUserDtoWrappers) {
            List<String> userCurrentGroups = null;

            try {
                userCurrentGroups =
                        hostApp.getDirectoryManager().searchNestedGroupRelationships(
                                hostApp.getCrowdService().getUser(crowdModelUserDtoWrapper.getUsername()).getDirectoryId(),
                                getMembershipQuery(crowdModelUserDtoWrapper.getUsername()));

            } catch (DirectoryNotFoundException | OperationFailedException e) {
                log.error("Failed to get user groups from directory.", e);
            }
            // userCurrentGroups is still null only when the lookup above threw.
            if (userCurrentGroups != null) {
                for (String group : userCurrentGroups) {
                    crowdModelUserDtoWrapper.addGroup(group);
                }
            }
        }

    }

    /**
     * Returns all users matching the user name part and being in a given group
     */
    public Collection<com.atlassian.crowd.model.user.User> getAllUsersInGroup(String userNamePart, String groupName) {

        // The username must contain userNamePart. Start index 0 and a max of -1 ask for all
        // matches.
        SearchRestriction searchRestriction = new TermRestriction<>(UserTermKeys.USERNAME,
                MatchMode.CONTAINS, userNamePart);
        // A raw cast bridges UserQuery's type to the Query type that CrowdService.search accepts.
        Query<com.atlassian.crowd.embedded.api.User> query = (Query) new UserQuery<>(com.atlassian.crowd.embedded.api.User.class,
                searchRestriction, 0, -1);

        Iterable<com.atlassian.crowd.embedded.api.User> source = hostApp.getCrowdService().search(query);

        Collection foundUsers = new ArrayList<>();
        source.forEach(foundUsers::add);

        // The literal "allGroups" skips membership filtering and returns every username match.
        if (StringUtils.equals("allGroups", groupName)) {
            return foundUsers;
        }

        // Each user costs one isUserMemberOfGroup call. A blank groupName makes the filter reject
        // every user, so the result is empty.
        return (Collection) foundUsers
                .stream()
                .filter(user -> StringUtils.isNotBlank(groupName)
                        && hostApp.getCrowdService()
                        .isUserMemberOfGroup(((User) user).getName(), groupName)).collect(Collectors.toList());
    }

    /**
     * Asks for the names of groups that are parents of the named user, from index 0 with no upper
     * limit.
     */
    private MembershipQuery<String> getMembershipQuery(String username) {
        return QueryBuilder.queryFor(String.class, EntityDescriptor.group()).
                parentsOf(EntityDescriptor.user()).withName(username).startingAt(0)
                .returningAtMost(-1);
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The superclass POST handling runs before any group change.
        super.doPostKsso(req, resp);

        String errorMessage = null;
        ArrayList<String> errorMessageList = new ArrayList<>();
        String addToGroupId = req.getParameter("addToGroupId");
        int usersBeingAdded = 0;
        int usersWasAdded = 0;

        if (StringUtils.isNotBlank(addToGroupId)) {
            Enumeration<String> parameters = req.getParameterNames();

            // The enumeration is copied into a list because it is walked here and also counted
            // again in the log line below.
            ArrayList<String> parameterList = Collections.list(parameters);
            for (String parameter : parameterList) {
                if (parameter.startsWith("selectUser_")) {
                    // replace removes every occurrence of the prefix, so "selectUser_jdoe" yields
                    // "jdoe".
                    String userToAdd = parameter.replace("selectUser_", "");
                    // usersBeingAdded is incremented inside the log call, so it counts every
                    // selected parameter whether or not the add succeeds.
                    log.info("Adding user # {} of {}: {} to group {}", ++usersBeingAdded, parameterList.stream().filter(p -> p.startsWith("selectUser_")).count(), userToAdd, addToGroupId);
                    Optional<Principal> principal = userLookupService.resolveUserInDirectories(userToAdd, false).getPrincipal();
                    // The add counts as a success only when the user resolves in a directory and
                    // the host app returns SUCCESS. An unresolved user, or any other result code,
                    // counts as attempted but not added.
                    boolean success = principal.isPresent() && GroupMembershipChangeResult.ResultCode.SUCCESS == hostApp.addToGroupIfUserNotMember(principal.get(), addToGroupId).code;
                    usersWasAdded += success ? 1 : 0;
                }
            }
        }

        // The page is rendered from the same request, so a userNamePart in the POST reruns the
        // search alongside the add counts.
        modelAndRender(req, resp, errorMessageList, addToGroupId, usersBeingAdded, usersWasAdded);
    }
}
