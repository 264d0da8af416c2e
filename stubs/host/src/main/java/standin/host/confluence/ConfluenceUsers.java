/*
 * Builds a fresh user record from the embedded directory on each lookup and creates a new
 * HomeProperties for the user on each profile-detail call. It reports the cluster node only when a
 * node id is set. It passes web sudo sessions to the SAL web sudo component and the removal of
 * remember-me tokens to the configured authenticator.
 */
package standin.host.confluence;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.security.access.AccessStatus;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.security.websudo.WebSudoManager;
import com.atlassian.confluence.user.ConfluenceAuthenticator;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.confluence.user.rememberme.ConfluenceRememberMeTokenDao;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.seraph.config.SecurityConfigFactory;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.stereotype.Component;

import standin.host.HostContext;
import standin.host.product.HomeProperties;

/**
 * Stand-in host, wiki: its users are the embedded directory's users; access is granted by the wiki's user
 * and administrator groups; profile details are kept per user under the home, as is the read-only mode.
 */
@Component
public class ConfluenceUsers implements UserAccessor, UserDetailsManager, ConfluenceAccessManager, AccessModeService,
        ConfluenceRememberMeTokenDao, ClusterManager, WebSudoManager {
    public static final List<String> ACCESS_GROUPS = List.of("confluence-users", "confluence-administrators");
    private static final List<String> PERSONAL_KEYS = List.of("phone", "im", "website");
    private static final List<String> BUSINESS_KEYS = List.of("position", "department", "location");

    private final CrowdService crowdService;
    private final HomeProperties accessMode = new HomeProperties("confluence/access-mode.properties");

    public ConfluenceUsers(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        final User user = name == null ? null : crowdService.getUser(name);
        return user == null ? null : new WikiUser(user.getName(), user.getDisplayName(), user.getEmailAddress(), user.isActive());
    }

    @Override
    public ProfilePictureInfo getUserProfilePicture(com.atlassian.user.User user) {
        final String picture = user == null ? null : details(user).get("profilePicture");
        return new ProfilePictureInfo(picture != null ? picture : "/images/icons/profilepics/default.svg");
    }

    @Override
    public List<String> getProfileGroups() {
        return List.of("personal", "business");
    }

    @Override
    public List<String> getProfileKeys(String group) {
        return "personal".equals(group) ? PERSONAL_KEYS : "business".equals(group) ? BUSINESS_KEYS : List.of();
    }

    @Override
    public String getStringProperty(com.atlassian.user.User user, String key) {
        return details(user).get(key);
    }

    @Override
    public void setStringProperty(com.atlassian.user.User user, String key, String value) {
        details(user).put(key, value);
    }

    private static HomeProperties details(com.atlassian.user.User user) {
        return new HomeProperties("confluence/userdetails/" + user.getName() + ".properties");
    }

    /** A null user asks about anonymous users, who have no access in the stand-in. */
    @Override
    public AccessStatus getUserAccessStatus(ConfluenceUser user) {
        if (user == null || !user.isEnabled()) {
            return AccessStatus.NO_ACCESS;
        }
        final boolean licensed = ACCESS_GROUPS.stream().anyMatch(group -> crowdService.isUserMemberOfGroup(user.getName(), group));
        return licensed ? AccessStatus.LICENSED_ACCESS : AccessStatus.NO_ACCESS;
    }

    @Override
    public boolean isReadOnlyAccessModeEnabled() {
        return Boolean.parseBoolean(accessMode.get("readOnly"));
    }

    /** The administrator turns read-only mode on or off. */
    public void setReadOnlyAccessModeEnabled(boolean readOnly) {
        accessMode.put("readOnly", String.valueOf(readOnly));
    }

    @Override
    public void removeAll() {
        if (SecurityConfigFactory.getInstance().getAuthenticator() instanceof ConfluenceAuthenticator authenticator) {
            authenticator.removeAllRememberMeTokens();
        }
    }

    @Override
    public ClusterNodeInformation getThisNodeInformation() {
        final String nodeId = HomeProperties.clusterNodeId();
        return nodeId == null ? null : new NodeInformation(nodeId);
    }

    @Override
    public void startSession(HttpServletRequest request, HttpServletResponse response) {
        HostContext.getComponent(com.atlassian.sal.api.websudo.WebSudoManager.class).startSession(request, response);
    }

    public record NodeInformation(String getAnonymizedNodeIdentifier) implements ClusterNodeInformation {
    }

    private record WikiUser(String getName, String getFullName, String getEmail, boolean isEnabled) implements ConfluenceUser {
    }
}
