package standin.host.jira;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.jira.cluster.ClusterInfo;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.login.LoginStore;
import com.atlassian.jira.security.websudo.InternalWebSudoManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.atlassian.sal.api.websudo.WebSudoManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.stereotype.Component;

import standin.host.HostContext;
import standin.host.product.HomeProperties;
import standin.host.web.HostRequestContext;

/**
 * Stand-in host, issue tracker: login records kept as the users' directory attributes (login.count,
 * login.lastLoginMillis, login.previousLoginMillis, login.currentFailedCount, login.totalFailedCount),
 * the authentication context, cluster info, web sudo and system info.
 */
@Component
public class JiraLogins implements LoginStore, JiraAuthenticationContext, ClusterInfo, InternalWebSudoManager, SystemInfoUtils {
    private final CrowdService crowdService;

    public JiraLogins(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    @Override
    public void recordLoginAttempt(ApplicationUser applicationUser, boolean authenticated) {
        final UserWithAttributes user = applicationUser == null ? null : crowdService.getUserWithAttributes(applicationUser.getName());
        if (user == null) {
            return;
        }
        try {
            if (authenticated) {
                final String last = user.getValue("login.lastLoginMillis");
                if (last != null) {
                    crowdService.setUserAttribute(user, "login.previousLoginMillis", last);
                }
                crowdService.setUserAttribute(user, "login.lastLoginMillis", String.valueOf(System.currentTimeMillis()));
                crowdService.setUserAttribute(user, "login.count", String.valueOf(count(user, "login.count") + 1));
                crowdService.setUserAttribute(user, "login.currentFailedCount", "0");
            } else {
                crowdService.setUserAttribute(user, "login.lastFailedLoginMillis", String.valueOf(System.currentTimeMillis()));
                crowdService.setUserAttribute(user, "login.currentFailedCount", String.valueOf(count(user, "login.currentFailedCount") + 1));
                crowdService.setUserAttribute(user, "login.totalFailedCount", String.valueOf(count(user, "login.totalFailedCount") + 1));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not record the login of " + user.getName(), e);
        }
    }

    private static long count(UserWithAttributes user, String attribute) {
        final String value = user.getValue(attribute);
        return value == null ? 0 : Long.parseLong(value);
    }

    /** Logs the user of the current request out of the host session. */
    @Override
    public void clearLoggedInUser() {
        final HttpServletRequest request = HostRequestContext.request();
        if (request != null) {
            HostRequestContext.login(request, null);
        }
    }

    @Override
    public String getNodeId() {
        return HomeProperties.clusterNodeId();
    }

    @Override
    public void startSession(HttpServletRequest request, HttpServletResponse response) {
        HostContext.getComponent(WebSudoManager.class).startSession(request, response);
    }

    @Override
    public DatabaseMetaData getDatabaseMetaData() throws SQLException {
        final DataSource dataSource = HostContext.getComponent(DataSource.class);
        if (dataSource == null) {
            throw new SQLException("The host has no database");
        }
        try (Connection connection = dataSource.getConnection()) {
            final String url = connection.getMetaData().getURL();
            final String masked = url == null ? null : url.replaceAll("(?i)(password=)[^;&]*", "$1****");
            return () -> masked;
        }
    }

}
