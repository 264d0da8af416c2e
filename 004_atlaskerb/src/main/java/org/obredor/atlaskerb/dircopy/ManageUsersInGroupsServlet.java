/*
 * Serves an admin page that searches users by a fragment of their username, can narrow them to the
 * members of one group, shows each match with its nested groups, and on POST adds the selected
 * users to a group. GET and POST both end in modelAndRender, which builds the Velocity model, runs
 * the search only when the userNamePart parameter is sent, and renders the manageUsersInGroups
 * template. The search goes through the Crowd service and then filters by group membership. Group
 * lists come from the directory manager, one query per user. POST reads usernames from selectUser_
 * parameter names, resolves each through the user lookup service and hands found principals to the
 * host app before the page is rendered again.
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
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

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

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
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
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.hostApp = bucket.getHostApp();
        this.directoryManager = hostApp.getDirectoryManager();
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // A GET passes no error list and false for moveDone; the search still runs if userNamePart
        // is in the query string.
        modelAndRender(req, resp, null, false);
    }

    private void modelAndRender(HttpServletRequestFacade req, HttpServletResponseFacade resp, ArrayList<String> errorMessageList, boolean moveDone) throws IOException {
        Map<String, Object> model = newModel(req);

        model.put("topMenu", "dark-features");
        model.put("menuItem", "manageUsersInGroups");
        model.put("contextPath", req.getContextPath());
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("errorMessageList", errorMessageList);

        List<Map<String, String>> groups = GroupSearchUtil.getGroupsAsListMap("", this.userManager);
        model.put("groups", groups);

        // An absent parameter stays null and skips the search, so only the group list is rendered;
        // a present but blank one, such as "" or "   ", becomes "%" so the search still runs.
        String userNamePart = req.getParameter("userNamePart");
        if(userNamePart != null && StringUtils.isBlank(userNamePart)) {
            userNamePart = "%";
        }

        if (StringUtils.isNotBlank(userNamePart)) {
            userNamePart = userNamePart.trim();

            String searchFromGroup = req.getParameter("searchFromGroup");
            // Stored only when not blank so the template can show the chosen group; a blank value
            // still goes to getAllUsersInGroup, which then returns no users.
            if (StringUtils.isNotBlank(searchFromGroup)) {
                model.put("searchFromGroup", searchFromGroup);
            }
            Collection<User> usersInGroup = getAllUsersInGroup(userNamePart, searchFromGroup);
            List<CrowdModelUserDto> crowdModelUserDtoWrappers = new ArrayList<CrowdModelUserDto>();
            for (User user : usersInGroup) {
                crowdModelUserDtoWrappers.add(CrowdModelUserDto.from(user));
            }
            // Group lookup costs one getUser call and one nested membership search per user, so at
            // 10000 users or more it is skipped and the rows carry no groups.
            if (crowdModelUserDtoWrappers.size() < 10000) {
                addGroupsToUsers(crowdModelUserDtoWrappers);
            }

            model.put("usersInGroup", crowdModelUserDtoWrappers);
        }

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/manageUsersInGroups.vm", model, resp.getWriter());
    }

    /**
     * For each row the username is resolved through the Crowd service to learn its directory id,
     * then the parent groups of the user in that directory are added to the row. A directory
     * failure is logged and leaves only that row without groups; the loop goes on with the next
     * user.
     */
    private void addGroupsToUsers(List<CrowdModelUserDto> crowdModelUserDtoWrappers) {
        for (CrowdModelUserDto crowdModelUserDtoWrapper : crowdModelUserDtoWrappers) {
            List<String> userCurrentGroups = null;
            try {
                userCurrentGroups = hostApp.getDirectoryManager().searchNestedGroupRelationships(
                    hostApp.getCrowdService().getUser(crowdModelUserDtoWrapper.getUsername()).getDirectoryId(),
                    getMembershipQuery(crowdModelUserDtoWrapper.getUsername()));
            } catch (DirectoryNotFoundException | OperationFailedException e) {
                log.error("Failed to get user groups from directory.", e);
            }

            if (userCurrentGroups != null) {
                for (String group : userCurrentGroups) {
                    crowdModelUserDtoWrapper.addGroup(group);
                }
            }
        }
    }

    /**
     * Returns every user whose username contains userName. The value "allGroups" returns them
     * unfiltered; any other group name keeps only members, with one isUserMemberOfGroup call per
     * found user, and a null or blank name gives an empty list. Raw casts turn the embedded User
     * collection into the model User type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Collection<User> getAllUsersInGroup(String userName, String groupName) {
        SearchRestriction restriction = NullRestrictionImpl.INSTANCE;
        restriction = new TermRestriction<>(UserTermKeys.USERNAME, MatchMode.CONTAINS, userName);

        // Start index 0 with a maximum of -1 asks Crowd for all matching results rather than a
        // page.
        Query<com.atlassian.crowd.embedded.api.User> query = new UserQuery<>(com.atlassian.crowd.embedded.api.User.class, restriction, 0, -1);
        Iterable<com.atlassian.crowd.embedded.api.User> source = hostApp.getCrowdService().search(query);

        Collection<com.atlassian.crowd.embedded.api.User> foundUsers = new ArrayList<>();

        source.forEach(foundUsers::add);
        if (StringUtils.equals("allGroups", groupName)) {
            return (Collection) foundUsers;
        }

        String finalGroupName = groupName;

        Collection<User> filteredUsers = (Collection) foundUsers.stream().filter(user -> StringUtils.isNotBlank(finalGroupName)
            && hostApp.getCrowdService().isUserMemberOfGroup(user.getName(), finalGroupName))
            .collect(Collectors.toList());

        return filteredUsers;
    }

    /**
     * Builds a query for the names of groups that are parents of the given user, starting at the
     * first result and with no limit.
     */
    private MembershipQuery<String> getMembershipQuery(String username) {
        return QueryBuilder.queryFor(String.class, EntityDescriptor.group())
                .parentsOf(EntityDescriptor.user()).withName(username).startingAt(0).returningAtMost(-1);
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        super.doPostKsso(req, resp);
        String errorMessage = null;
        ArrayList<String> errorMessageList = new ArrayList<String>();

        String addToGroupId = req.getParameter("addToGroupId");

        // Nothing is changed unless a target group is given; the page is still rendered below.
        if (StringUtils.isNotBlank(addToGroupId)) {

            Enumeration<String> parameters = req.getParameterNames();
            int i = 1;
            // Copied into a list so the names can be walked and also counted for the progress log.
            ArrayList<String> parameterList = Collections.list(parameters);
            for (String parameter : parameterList) {
                if (parameter.startsWith("selectUser_")) {
                    // The username is the parameter name minus the prefix: "selectUser_jdoe" gives
                    // "jdoe". replace removes every occurrence of the prefix, not only the leading
                    // one.
                    String userToAdd = parameter.replace("selectUser_", "");
                    // i counts only the selectUser_ parameters, from 1; the total is counted again
                    // on each pass.
                    log.info("Adding user # {} of {}: {} to group {}", i++, parameterList.stream().filter(p -> p.startsWith("selectUser_")).count(), userToAdd, addToGroupId);
                    Optional<Principal> principal = userLookupService.resolveUserInDirectories(userToAdd, false).getPrincipal();
                    if (principal.isPresent()) {
                        hostApp.addUserToGroup(principal.get(), addToGroupId);
                    } else {
                        log.warn("User {} was not found in any directory and was not added to group {}", userToAdd, addToGroupId);
                    }
                }
            }
        }

        // Rendering with the same request repeats any search sent with the POST, so the table
        // shows group memberships after the additions; moveDone is true whenever a target group
        // was given.
        modelAndRender(req, resp, errorMessageList, StringUtils.isNotBlank(addToGroupId));

    }

}
