/*
 * Serves build-server user and login-record lookups over the embedded directory. Each user's
 * successful logins, failed attempts and last login are kept as three keys in a home properties
 * file, and a directory user with no stored record gets a zeroed one. recordLoginAttempt is what
 * moves the counts: a success adds one login, clears the failures and stamps the time, while a
 * failure adds one to the failed count.
 */
package standin.host.bamboo;

import com.atlassian.bamboo.sal.BambooWebSudoManager;
import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.bamboo.user.LoginInformation;
import com.atlassian.bamboo.user.LoginInformationDao;
import com.atlassian.bamboo.user.LoginInformationManager;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.sal.api.websudo.WebSudoManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Date;

import org.springframework.stereotype.Component;

import standin.host.HostContext;
import standin.host.product.HomeProperties;

/**
 * Stand-in host, build server: its users are the embedded directory's users; login records (successful
 * logins, failed attempts, last login) are kept in a properties file under the home.
 */
@Component
public class BambooUsers implements BambooUserManager, LoginInformationManager, LoginInformationDao, BambooWebSudoManager {
    private final CrowdService crowdService;
    private final HomeProperties store = new HomeProperties("bamboo/logininfo.properties");

    public BambooUsers(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    @Override
    public BambooUser getBambooUser(String username) {
        final User user = username == null ? null : crowdService.getUser(username);
        return user == null ? null : new BuildUser(user);
    }

    /** The user's login record (a fresh one for a directory user who has not tried to log in yet), or null. */
    @Override
    public LoginInformation getLoginInformationByUserName(String username) {
        if (username == null || store.get(username + ".authCount") == null) {
            return username != null && crowdService.getUser(username) != null ? new Record(username, 0, 0, null) : null;
        }
        final String last = store.get(username + ".lastLogin");
        return new Record(username, store.getInt(username + ".authCount"), store.getInt(username + ".authFailedCount"),
                last == null ? null : new Date(Long.parseLong(last)));
    }

    @Override
    public void save(LoginInformation info) {
        store.put(info.getUsername() + ".authCount", String.valueOf(info.getAuthCount()));
        store.put(info.getUsername() + ".authFailedCount", String.valueOf(info.getAuthFailedCount()));
        store.put(info.getUsername() + ".lastLogin", info.getLastLoginTimestamp() == null ? null : String.valueOf(info.getLastLoginTimestamp().getTime()));
    }

    @Override
    public Integer getFailedLoginAttemptsCount(String username) {
        final LoginInformation info = getLoginInformationByUserName(username);
        return info == null ? 0 : info.getAuthFailedCount();
    }

    @Override
    public void resetFailedLoginAttemptsCount(String username) {
        final LoginInformation info = getLoginInformationByUserName(username);
        if (info != null && info.getAuthFailedCount() != 0) {
            save(new Record(username, info.getAuthCount(), 0, info.getLastLoginTimestamp()));
        }
    }

    /** Records a login attempt made on the build server's login page. */
    public void recordLoginAttempt(String username, boolean authenticated) {
        final LoginInformation info = getLoginInformationByUserName(username);
        if (info == null) {
            return;
        }
        final Record record = new Record(username, info.getAuthCount(), info.getAuthFailedCount(), info.getLastLoginTimestamp());
        if (authenticated) {
            save(new Record(username, record.getAuthCount() + 1, 0, new Date()));
        } else {
            record.incrementAuthAttemptCount();
            save(record);
        }
    }

    @Override
    public void setWebSudoSession(HttpServletRequest request, HttpServletResponse response) {
        HostContext.getComponent(WebSudoManager.class).startSession(request, response);
    }

    private record BuildUser(User user) implements BambooUser {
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
    }

    private static final class Record implements LoginInformation {
        private final String username;
        private final int authCount;
        private int authFailedCount;
        private final Date lastLogin;

        Record(String username, int authCount, int authFailedCount, Date lastLogin) {
            this.username = username;
            this.authCount = authCount;
            this.authFailedCount = authFailedCount;
            this.lastLogin = lastLogin;
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public Integer getAuthCount() {
            return authCount;
        }

        @Override
        public Integer getAuthFailedCount() {
            return authFailedCount;
        }

        @Override
        public Date getLastLoginTimestamp() {
            return lastLogin;
        }

        @Override
        public void incrementAuthAttemptCount() {
            authFailedCount++;
        }
    }
}
