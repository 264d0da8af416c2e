/*
 * Stands in for the git server's user, licence, sudo, cluster, property and mail services over the
 * embedded directory. Numeric user ids come from a counter in a home properties file, keyed by
 * lower-cased name, and GitUser carries that id together with the directory user.
 */
package standin.host.bitbucket;

import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.bitbucket.mail.MailMessage;
import com.atlassian.bitbucket.mail.MailService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.stash.internal.auth.websudo.WebSudoSessionService;
import com.atlassian.stash.internal.crowd.CrowdControl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.sql.Connection;
import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

import org.springframework.stereotype.Component;

import standin.host.HostContext;
import standin.host.product.HomeProperties;
import standin.host.web.HostRequestContext;

/**
 * Stand-in host, git server: its users are the embedded directory's users, each with a numeric id kept
 * under the home; a licensed seat comes with the server's user or administrator group; mail goes through
 * the host's mail server; web sudo and the node id are the host's.
 */
@Component
public class BitbucketServices implements UserService, UserAdminService, LicenseService, CrowdControl, WebSudoSessionService,
        ClusterService, ApplicationPropertiesService, MailService {
    public static final List<String> LICENSED_GROUPS = List.of("stash-users", "stash-administrators");

    private final CrowdService crowdService;
    private final HomeProperties userIds = new HomeProperties("bitbucket/user-ids.properties");

    public BitbucketServices(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    /** The user with the name, or null; on the git server this is also the principal a login resolves to. */
    @Override
    public GitUser getUserByName(String username) {
        final User user = username == null ? null : crowdService.getUser(username);
        return user == null ? null : new GitUser(idOf(user.getName()), user);
    }

    /** The user's numeric id, given at the first lookup. */
    public synchronized int idOf(String username) {
        final String key = "user." + username.toLowerCase(Locale.ROOT);
        if (userIds.get(key) == null) {
            final int id = userIds.getInt("next.id") + 1;
            userIds.put("next.id", String.valueOf(id));
            userIds.put(key, String.valueOf(id));
        }
        return userIds.getInt(key);
    }

    /** The name of the user with the id, or null. */
    public String nameOf(int id) {
        for (String key : userIds.keys()) {
            if (key.startsWith("user.") && userIds.getInt(key) == id) {
                final User user = crowdService.getUser(key.substring("user.".length()));
                return user == null ? null : user.getName();
            }
        }
        return null;
    }

    @Override
    public boolean canLogin(ApplicationUser user) {
        return user != null && user.isActive()
                && LICENSED_GROUPS.stream().anyMatch(group -> crowdService.isUserMemberOfGroup(user.getName(), group));
    }

    @Override
    public void setUserAttribute(User user, String name, Object value) {
        try {
            crowdService.setUserAttribute(user, name, value == null ? null : String.valueOf(value));
        } catch (Exception e) {
            throw new IllegalStateException("Could not set " + name + " of " + user.getName(), e);
        }
    }

    @Override
    public void setWebSudoSession(HttpSession session) {
        final HttpServletRequest request = HostRequestContext.request();
        if (request == null || request.getSession(false) != session) {
            throw new IllegalStateException("No request of this session is being served");
        }
        HostContext.getComponent(WebSudoManager.class).startSession(request, HostRequestContext.response());
    }

    @Override
    public String getNodeId() {
        return HomeProperties.clusterNodeId();
    }

    @Override
    public String getJdbcUrl() {
        final DataSource dataSource = HostContext.getComponent(DataSource.class);
        if (dataSource == null) {
            return null;
        }
        try (Connection connection = dataSource.getConnection()) {
            return connection.getMetaData().getURL();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean isHostConfigured() {
        return MailFactory.getServerManager().isDefaultSMTPMailServerDefined();
    }

    /**
     * Bitbucket's MailService queues messages for later sending; here each To address gets its own
     * email at once, carrying only the subject and text, and a send failure throws straight to the
     * caller.
     */
    @Override
    public void submit(MailMessage message) {
        final SMTPMailServer server = MailFactory.getServerManager().getDefaultSMTPMailServer();
        if (server == null) {
            throw new IllegalStateException("No mail server is configured");
        }
        try {
            for (String to : message.getTo()) {
                server.send(new Email(to).setSubject(message.getSubject()).setBody(message.getText()));
            }
        } catch (com.atlassian.mail.MailException e) {
            throw new IllegalStateException("Could not send mail", e);
        }
    }

    /** The git server keeps a user's numeric id in the base class of its user objects. */
    abstract static class IdentifiedUser {
        private final Integer id;

        IdentifiedUser(Integer id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /** A user of the git server: also the directory user, so it serves as the logged-in principal. */
    public static final class GitUser extends IdentifiedUser implements ApplicationUser, User {
        private final User user;

        GitUser(int id, User user) {
            super(id);
            this.user = user;
        }

        @Override
        public String getName() {
            return user.getName();
        }

        @Override
        public long getDirectoryId() {
            return user.getDirectoryId();
        }

        @Override
        public boolean isActive() {
            return user.isActive();
        }

        @Override
        public String getEmailAddress() {
            return user.getEmailAddress();
        }

        @Override
        public String getDisplayName() {
            return user.getDisplayName();
        }

        @Override
        public int compareTo(User other) {
            return getName().compareToIgnoreCase(other.getName());
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
