/*
 * Reads and writes each directory user's failed-login count and last login time as per-user keys
 * in a properties file. The login events reset or raise the count through getLoginInfo and
 * saveOrUpdate. A user unknown to the directory gets no record.
 */
package standin.host.confluence;

import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.security.login.UserLoginInfo;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.user.User;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;

import org.springframework.stereotype.Component;

import standin.host.product.HomeProperties;

/**
 * Stand-in host, wiki: login records of the directory's users (failed-login counter, last successful
 * login), kept in a properties file under the home; both generations of the login info store.
 */
@Component
public class ConfluenceLogins implements LoginManager,
        com.atlassian.confluence.impl.security.login.dao.UserLoginInfoDao,
        com.atlassian.confluence.security.persistence.dao.UserLoginInfoDao {
    private final CrowdService crowdService;
    private final HomeProperties store = new HomeProperties("confluence/logininfo.properties");

    public ConfluenceLogins(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    @Override
    public UserLoginInfo getLoginInfo(String username) {
        if (username == null || crowdService.getUser(username) == null) {
            return null;
        }
        final String last = store.get(username + ".lastSuccessfulLogin");
        return new UserLoginInfo(username, store.getInt(username + ".currentFailedLoginCount"),
                last == null ? null : new Date(Long.parseLong(last)));
    }

    @Override
    public void onSuccessfulLoginAttempt(String username, HttpServletRequest request) {
        final UserLoginInfo info = getLoginInfo(username);
        if (info != null) {
            info.setCurrentFailedLoginCount(0);
            info.setLastSuccessfulLoginDate(new Date());
            saveOrUpdate(info);
        }
    }

    /** Counts a failed login attempt on the wiki's login page. */
    public void onFailedLoginAttempt(String username) {
        final UserLoginInfo info = getLoginInfo(username);
        if (info != null) {
            info.setCurrentFailedLoginCount(info.getCurrentFailedLoginCount() + 1);
            saveOrUpdate(info);
        }
    }

    @Override
    public UserLoginInfo findOrCreateUserLoginInfoForUser(ConfluenceUser user) {
        return getLoginInfo(user.getName());
    }

    @Override
    public UserLoginInfo findOrCreateUserLoginInfoForUser(User user) {
        return getLoginInfo(user.getName());
    }

    @Override
    public void saveOrUpdate(UserLoginInfo info) {
        store.put(info.getUsername() + ".currentFailedLoginCount", String.valueOf(info.getCurrentFailedLoginCount()));
        store.put(info.getUsername() + ".lastSuccessfulLogin",
                info.getLastSuccessfulLoginDate() == null ? null : String.valueOf(info.getLastSuccessfulLoginDate().getTime()));
    }
}
