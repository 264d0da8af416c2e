package standin.host.jira;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarServiceImpl;
import com.atlassian.jira.icon.IconOwningObjectId;
import com.atlassian.jira.icon.IconType;
import com.atlassian.jira.user.ApplicationUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.springframework.stereotype.Component;

import standin.host.Settings;
import standin.host.product.HomeProperties;

/**
 * Stand-in host, issue tracker: avatars. Images are stored under the home's jira/avatars directory; an
 * index file holds each avatar's file, type and owner, and each user's chosen avatar.
 */
@Component
public class JiraAvatars extends AvatarServiceImpl implements AvatarManager {
    private final HomeProperties index = new HomeProperties("jira/avatars/index.properties");

    @Override
    public synchronized Avatar create(String fileName, String contentType, IconType iconType, IconOwningObjectId owner,
                                      InputStream image, Object selection) throws IOException {
        // The selection argument is ignored and the image is stored uncropped; the host's avatar
        // manager crops the image to the selection before storing it.
        final long id = 10000L + index.getInt("avatar.count");
        index.put("avatar.count", String.valueOf(id - 10000L + 1));
        final File file = new File(Settings.home(), "jira/avatars/" + id + "_" + new File(fileName).getName());
        file.getParentFile().mkdirs();
        Files.copy(image, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        index.put("avatar." + id + ".file", file.getName());
        index.put("avatar." + id + ".type", contentType);
        index.put("avatar." + id + ".owner", owner.getId());
        return new StoredAvatar(id, file.getName(), contentType, owner.getId());
    }

    /** Makes the avatar the user's own. */
    public void setConfiguredAvatarIdFor(ApplicationUser user, Long avatarId) {
        index.put("user." + user.getKey(), avatarId == null ? null : String.valueOf(avatarId));
    }

    @Override
    public URI getAvatarUrlNoPermCheck(ApplicationUser user, Object size) {
        // The size argument is ignored, so every size gets the same URL; the host's URL carries
        // the requested size.
        final String avatarId = user == null ? null : index.get("user." + user.getKey());
        return URI.create(Settings.baseUrl() + "/secure/useravatar" + (avatarId == null ? "" : "?avatarId=" + avatarId));
    }

    private record StoredAvatar(Long getId, String getFileName, String getContentType, String getOwner) implements Avatar {
    }
}
