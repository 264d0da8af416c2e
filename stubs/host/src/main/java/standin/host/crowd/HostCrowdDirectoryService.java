package standin.host.crowd;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationRoundInformation;
import com.atlassian.crowd.embedded.api.DirectoryType;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Stand-in host: directory administration; a directory added here is used by the application at once. Once the
 * host has started, each active remote Crowd directory is synchronised when asked, and whenever its last round
 * (none yet since the start) began its "directory.cache.synchronise.interval" seconds ago.
 */
@Component
public class HostCrowdDirectoryService implements CrowdDirectoryService, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(HostCrowdDirectoryService.class);
    private final EmbeddedDirectoryManager directories;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread thread = new Thread(r, "host-directory-sync");
        thread.setDaemon(true);
        return thread;
    });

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

    /** The plug-in's components (the connectors' API server among them) are up once the context is refreshed. */
    @EventListener(ContextRefreshedEvent.class)
    public void startTimer() {
        timer.scheduleWithFixedDelay(this::synchroniseDue, 0, 1, TimeUnit.SECONDS);
    }

    private void synchroniseDue() {
        for (Directory directory : directories.findAllDirectories()) {
            final String interval = directory.getAttributes().get("directory.cache.synchronise.interval");
            if (directory.getType() == DirectoryType.CROWD && directory.isActive() && interval != null) {
                try {
                    final DirectorySynchronisationRoundInformation last =
                            directories.getDirectorySynchronisationInformation(directory.getId()).getLastRound();
                    if (last == null || System.currentTimeMillis() - last.getStartTime() >= Long.parseLong(interval) * 1000) {
                        synchroniseDirectory(directory.getId());
                    }
                } catch (Exception e) {
                    log.warn("Scheduled synchronisation of directory '{}' failed", directory.getName(), e);
                }
            }
        }
    }

    @Override
    public void destroy() {
        timer.shutdownNow();
    }

    /**
     * A remote Crowd directory is synchronised in full from the Crowd REST server its attributes name; others hold their
     * own data. Rounds run one at a time, whether asked for or due.
     */
    @Override
    public synchronized boolean synchroniseDirectory(long directoryId) {
        try {
            Directory directory = directories.findDirectoryById(directoryId);
            // Only active CROWD directories synchronise in this stub, and every other type returns
            // false; Crowd also synchronises caching directories such as LDAP.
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
