package standin.host.user;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.seraph.config.SecurityConfigFactory;
import jakarta.servlet.http.HttpServletRequest;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Component;
import standin.host.Settings;
import standin.host.web.HostRequestContext;

/**
 * Stand-in host: the SAL user manager over the embedded directory. A user's key is the user's name as
 * the directory spells it. The remote user is the active user logged into the request's session;
 * administrators are the members of the platform's administrator group.
 */
@Component
public class HostUserManager implements UserManager {
    private final CrowdService crowdService;

    public HostUserManager(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    /** The administrator group of the platform. */
    public static String adminGroup() {
        switch (Settings.platformId()) {
            case "conf": return "confluence-administrators";
            case "bitbucket": return "stash-administrators";
            case "bamboo": return "bamboo-admin";
            default: return "jira-administrators";
        }
    }

    @Override
    public UserProfile getRemoteUser() {
        return getRemoteUser(HostRequestContext.request());
    }

    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        Principal principal = SecurityConfigFactory.getInstance().getAuthenticator().getUser(request);
        User user = principal == null ? null : crowdService.getUser(principal.getName());
        return user == null || !user.isActive() ? null : profile(user);
    }

    @Override
    public UserKey getRemoteUserKey() {
        return getRemoteUserKey(HostRequestContext.request());
    }

    @Override
    public UserKey getRemoteUserKey(HttpServletRequest request) {
        UserProfile profile = getRemoteUser(request);
        return profile == null ? null : profile.getUserKey();
    }

    @Override
    public UserProfile getUserProfile(String username) {
        User user = username == null ? null : crowdService.getUser(username);
        return user == null ? null : profile(user);
    }

    @Override
    public UserProfile getUserProfile(UserKey userKey) {
        return userKey == null ? null : getUserProfile(userKey.getStringValue());
    }

    /** An active member of the administrator group. */
    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        User user = userKey == null ? null : crowdService.getUser(userKey.getStringValue());
        // Here only membership of this one fixed group makes a system administrator, whereas the
        // hosts check their system administrator permission, which may also be granted to other
        // groups.
        return user != null && user.isActive() && crowdService.isUserMemberOfGroup(user.getName(), adminGroup());
    }

    @Override
    public Principal resolve(String username) {
        if (username != null && "bitbucket".equals(Settings.platformId())) {
            // the git server's principal is its own user (which carries the numeric id its session keeps)
            return standin.host.HostContext.getComponent(standin.host.bitbucket.BitbucketServices.class).getUserByName(username);
        }
        return username == null ? null : crowdService.getUser(username);
    }

    @Override
    public Iterable<String> findGroupNamesByPrefix(String prefix, int startIndex, int maxResults) {
        List<String> names = new ArrayList<>();
        for (Group group : crowdService.search(QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                .with(new TermRestriction<>(GroupTermKeys.NAME, MatchMode.STARTS_WITH, prefix == null ? "" : prefix))
                .startingAt(startIndex).returningAtMost(maxResults))) {
            names.add(group.getName());
        }
        return names;
    }

    private static UserProfile profile(User user) {
        // The key is simply the user name, whereas in the hosts a user key is a separate stable id
        // that can differ from the name, for instance after a rename.
        return new Profile(new UserKey(user.getName()), user.getName(), user.getDisplayName(), user.getEmailAddress());
    }

    /** A user's profile. */
    private record Profile(UserKey getUserKey, String getUsername, String getFullName, String getEmail)
            implements UserProfile {
    }
}
