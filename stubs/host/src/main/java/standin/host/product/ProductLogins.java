package standin.host.product;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.event.user.UserAuthenticatedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.security.login.LoginStore;

import org.springframework.stereotype.Component;

import standin.host.Settings;
import standin.host.bamboo.BambooUsers;
import standin.host.confluence.ConfluenceLogins;
import standin.host.jira.JiraUsers;

/**
 * Stand-in host: records a login attempt made on the host's own login page the way the platform's product
 * records it (its login store, login info or user attributes), so that last-login times and failed-login
 * counters cover password logins as well as the plug-in's single sign-on logins. Each authentication the
 * directory is told of (a login, or the event the plug-in publishes after a single sign-on) is noted in
 * the user's "lastAuthenticated" attribute, which the wiki and the build server read as the last login.
 */
@Component
public class ProductLogins {
    /** The git server's user attributes for its login records. */
    public static final String GIT_SERVER_LAST_LOGIN = "lastAuthenticationTimestamp";
    public static final String GIT_SERVER_FAILED_COUNT = "failedAuthenticationAttemptCount";
    public static final String LAST_AUTHENTICATED = "lastAuthenticated";

    private final CrowdService crowdService;
    private final LoginStore jiraLoginStore;
    private final ConfluenceLogins confluenceLogins;
    private final BambooUsers bambooUsers;

    public ProductLogins(CrowdService crowdService, LoginStore jiraLoginStore, ConfluenceLogins confluenceLogins, BambooUsers bambooUsers,
                         EventPublisher eventPublisher) {
        this.crowdService = crowdService;
        this.jiraLoginStore = jiraLoginStore;
        this.confluenceLogins = confluenceLogins;
        this.bambooUsers = bambooUsers;
        eventPublisher.register(this);
    }

    @EventListener
    public void onUserAuthenticated(UserAuthenticatedEvent event) {
        noteAuthentication(event.getUser());
    }

    public void loginSucceeded(String username) {
        noteAuthentication(username == null ? null : crowdService.getUser(username));
        record(username, true);
    }

    private void noteAuthentication(User user) {
        if (user != null) {
            try {
                crowdService.setUserAttribute(user, LAST_AUTHENTICATED, String.valueOf(System.currentTimeMillis()));
            } catch (Exception e) {
                throw new IllegalStateException("Could not note the authentication of " + user.getName(), e);
            }
        }
    }

    public void loginFailed(String username) {
        record(username, false);
    }

    private void record(String username, boolean authenticated) {
        final UserWithAttributes user = username == null ? null : crowdService.getUserWithAttributes(username);
        if (user == null) {
            return;
        }
        switch (Settings.platformId()) {
            case "jira" -> jiraLoginStore.recordLoginAttempt(JiraUsers.of(user), authenticated);
            case "conf" -> {
                if (authenticated) {
                    confluenceLogins.onSuccessfulLoginAttempt(user.getName(), null);
                } else {
                    confluenceLogins.onFailedLoginAttempt(user.getName());
                }
            }
            case "bamboo" -> bambooUsers.recordLoginAttempt(user.getName(), authenticated);
            case "bitbucket" -> {
                try {
                    if (authenticated) {
                        crowdService.setUserAttribute(user, GIT_SERVER_LAST_LOGIN, String.valueOf(System.currentTimeMillis()));
                        crowdService.setUserAttribute(user, GIT_SERVER_FAILED_COUNT, "0");
                    } else {
                        final String failed = user.getValue(GIT_SERVER_FAILED_COUNT);
                        crowdService.setUserAttribute(user, GIT_SERVER_FAILED_COUNT,
                                String.valueOf((failed == null ? 0 : Long.parseLong(failed)) + 1));
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("Could not record the login of " + username, e);
                }
            }
            default -> {
            }
        }
    }
}
