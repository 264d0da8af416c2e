package standin.host.crowd;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import java.util.List;
import org.springframework.stereotype.Component;

/** Stand-in host: directory administration; a directory added here is used by the application at once. */
@Component
public class HostCrowdDirectoryService implements CrowdDirectoryService {
    private final EmbeddedDirectoryManager directories;

    public HostCrowdDirectoryService(EmbeddedDirectoryManager directories) {
        this.directories = directories;
    }

    @Override
    public Directory addDirectory(Directory directory) {
        Directory added = directories.addDirectory(directory);
        directories.mapToApplication(added.getId());
        return added;
    }

    @Override
    public List<Directory> findAllDirectories() {
        return directories.findAllDirectories();
    }

    @Override
    public Directory findDirectoryById(long directoryId) {
        try {
            return directories.findDirectoryById(directoryId);
        } catch (DirectoryNotFoundException e) {
            return null;
        }
    }

    @Override
    public Directory updateDirectory(Directory directory) {
        try {
            return directories.updateDirectory(directory);
        } catch (DirectoryNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public void setDirectoryPosition(long directoryId, int position) {
        try {
            directories.setPosition(directoryId, position);
        } catch (DirectoryNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** A remote Crowd directory is synchronised in full from the Crowd REST server its attributes name; others hold their own data. */
    @Override
    public boolean synchroniseDirectory(long directoryId) {
        try {
            Directory directory = directories.findDirectoryById(directoryId);
            if (directory.getType() != com.atlassian.crowd.embedded.api.DirectoryType.CROWD || !directory.isActive()) {
                return false;
            }
            return new RemoteCrowdSync(directories, directory).run();
        } catch (DirectoryNotFoundException e) {
            return false;
        }
    }

    @Override
    public DirectorySynchronisationInformation getDirectorySynchronisationInformation(long directoryId) {
        try {
            return directories.getDirectorySynchronisationInformation(directoryId);
        } catch (DirectoryNotFoundException e) {
            return null;
        }
    }
}
