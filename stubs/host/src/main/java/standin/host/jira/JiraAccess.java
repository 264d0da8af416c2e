package standin.host.jira;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Stand-in host, issue tracker: application roles and global permissions. Each application is granted by
 * fixed groups of the embedded directory (those that exist), the administrators group holds the global
 * administration permissions.
 */
@Component
public class JiraAccess implements ApplicationRoleManager, ApplicationAuthorizationService, GlobalPermissionManager {
    public static final String ADMIN_GROUP = "jira-administrators";

    private static final Map<ApplicationKey, List<String>> ROLE_GROUPS = Map.of(
            ApplicationKeys.CORE, List.of("jira-core-users"),
            ApplicationKeys.SOFTWARE, List.of("jira-software-users", ADMIN_GROUP),
            ApplicationKeys.SERVICE_DESK, List.of("jira-servicedesk-users"));

    private final CrowdService crowdService;

    public JiraAccess(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    @Override
    public Set<ApplicationRole> getRoles() {
        final Set<ApplicationRole> roles = new LinkedHashSet<>();
        ROLE_GROUPS.forEach((key, groupNames) -> {
            final Set<Group> groups = new LinkedHashSet<>();
            for (String name : groupNames) {
                final Group group = crowdService.getGroup(name);
                if (group != null) {
                    groups.add(group);
                }
            }
            roles.add(new Role(key, groups));
        });
        return roles;
    }

    @Override
    public boolean hasAnyRole(ApplicationUser user) {
        return ROLE_GROUPS.keySet().stream().anyMatch(key -> canUseApplication(user, key));
    }

    @Override
    public boolean canUseApplication(ApplicationUser user, ApplicationKey key) {
        final List<String> groups = ROLE_GROUPS.get(key);
        return groups != null && isActiveMemberOfAny(user, groups);
    }

    @Override
    public Collection<String> getGroupNamesWithPermission(GlobalPermissionKey permission) {
        // The permission argument is ignored, so every global permission maps to the
        // administrators group; in the host, each global permission has its own configured groups.
        return List.of(ADMIN_GROUP);
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
        return isActiveMemberOfAny(user, getGroupNamesWithPermission(permission));
    }

    private boolean isActiveMemberOfAny(ApplicationUser applicationUser, Collection<String> groups) {
        final User user = applicationUser == null ? null : crowdService.getUser(applicationUser.getName());
        return user != null && user.isActive() && groups.stream().anyMatch(group -> crowdService.isUserMemberOfGroup(user.getName(), group));
    }

    private record Role(ApplicationKey getKey, Set<Group> getGroups) implements ApplicationRole {
    }
}
