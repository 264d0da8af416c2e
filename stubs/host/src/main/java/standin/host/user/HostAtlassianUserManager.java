package standin.host.user;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;
import org.springframework.stereotype.Component;

/** Stand-in host: the wiki's user manager, over the embedded directory's users. */
@Component
public class HostAtlassianUserManager implements UserManager {
    private final CrowdService crowdService;

    public HostAtlassianUserManager(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    /** The user, or null when no directory holds one of that name. */
    @Override
    public User getUser(String username) {
        com.atlassian.crowd.embedded.api.User user = username == null ? null : crowdService.getUser(username);
        return user == null ? null : new DirectoryUser(user.getName(), user.getDisplayName(), user.getEmailAddress(), user.isActive());
    }

    /** Writes the full name, e-mail address and enabled flag back to the directory. */
    @Override
    public void saveUser(User user) throws EntityException {
        com.atlassian.crowd.embedded.api.User stored = crowdService.getUser(user.getName());
        if (stored == null) {
            throw new EntityException("User <" + user.getName() + "> does not exist");
        }
        UserTemplate template = new UserTemplate(stored);
        template.setDisplayName(user.getFullName());
        template.setEmailAddress(user.getEmail());
        template.setActive(user.isEnabled());
        try {
            crowdService.updateUser(template);
        } catch (UserNotFoundException | OperationNotPermittedException e) {
            throw new EntityException(e.getMessage());
        }
    }

    private record DirectoryUser(String getName, String getFullName, String getEmail, boolean isEnabled) implements User {
    }
}
