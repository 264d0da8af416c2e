package standin.host.jira;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.springframework.stereotype.Component;

import standin.host.product.HomeProperties;

/**
 * Stand-in host, issue tracker: its users are the embedded directory's users (the key is the user name);
 * user properties are kept per user in a properties file under the home.
 */
@Component
public class JiraUsers implements UserManager, GroupManager, UserPropertyManager {
    private final CrowdService crowdService;

    public JiraUsers(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    /** The issue tracker's user for a directory user. */
    public static ApplicationUser of(User user) {
        return new JiraUser(user.getName(), user.getDirectoryId());
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        final User user = userName == null ? null : crowdService.getUser(userName);
        return user == null ? null : of(user);
    }

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        // Jira keeps a user key apart from the user name, and the key stays the same when the name
        // changes; in this stub the key is always the name.
        return getUserByName(userKey);
    }

    @Override
    public Collection<ApplicationUser> getUsersInGroup(Group group) {
        final List<ApplicationUser> users = new ArrayList<>();
        for (User user : crowdService.search(QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .childrenOf(EntityDescriptor.group()).withName(group.getName()).returningAtMost(EntityQuery.ALL_RESULTS))) {
            users.add(of(user));
        }
        return users;
    }

    @Override
    public PropertySet getPropertySet(ApplicationUser user) {
        // Jira keeps user properties in its database; here each user gets a properties file under
        // the home, written to disk on every change.
        return new FilePropertySet(new HomeProperties("jira/userproperties/" + user.getKey() + ".properties"));
    }

    private record JiraUser(String getName, long getDirectoryId) implements ApplicationUser {
        @Override
        public String getKey() {
            return getName;
        }
    }

    private record FilePropertySet(HomeProperties file) implements PropertySet {
        @Override
        public void setString(String key, String value) {
            file.put(key, value);
        }

        @Override
        public String getString(String key) {
            return file.get(key);
        }

        @Override
        public Collection<String> getKeys() {
            return new TreeSet<>(file.keys());
        }

        @Override
        public void remove(String key) {
            file.put(key, null);
        }
    }
}
