/*
 * Scheduled job that, for each configured directory whose connector type supports avatars, decides
 * from the directory's fetch settings and status whether a fetch is due. It then collects
 * name-to-external-id data for every user of the matching Crowd directory and hands it to the
 * connector API, together with the host application's home directory. The fetch status and last
 * fetch date live on the AzureDirectory model and are persisted through ConnectorConfManager.
 * Persisting RUNNING acts as a lock: later runs skip that directory for up to 24 hours after its
 * last fetch.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.admin.CrowdDirectoryFinder;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.azure.AzureDirectory;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AvatarFetchJobRunner implements JobRunner, Runnable {

    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(AvatarFetchJobRunner.class + ".job");
    private final static Logger log = LoggerFactory.getLogger(AvatarFetchJobRunner.class);

    private HostApp hostApp;

    private ConnectorConfManager connectorConfManager;

    private CrowdDirectoryFinder crowdDirectoryFinder;

    @Inject
    public AvatarFetchJobRunner (HostAppFactory hostAppFactory,
                                 ConnectorConfManager connectorConfManager) {
        hostApp = hostAppFactory.getInstance();
        crowdDirectoryFinder = new CrowdDirectoryFinder(hostAppFactory.getInstance());
        this.connectorConfManager = connectorConfManager;
    }


    /**
     * Returns true to skip. A missing or inactive Crowd directory, or avatar fetch switched off,
     * always skips, and so does a fetch that is not yet due.
     */
    private boolean skipDirectory(AzureDirectory aDir,
                                  Directory cDir) {

        if (cDir == null || !cDir.isActive() || !aDir.isAvatarFetchActive()) {
            return true;
        }

        int fetchHourInterval = aDir.getAvatarFetchFrequency();
        LocalDateTime timeNow = LocalDateTime.now();
        LocalDateTime lastFetchDate = aDir.getAvatarLastFetchDate();
        LocalDateTime nextFetchDate = null;

        if (lastFetchDate != null) {
            nextFetchDate = lastFetchDate.plusHours(fetchHourInterval);
        }

        // if the the fetch is running, skip for now.
        // ignore the 'running' state if >24h after last fetch.
        if (aDir.isAvatarFetchRunning()) {
            LocalDateTime time24hAfterLastFetch = null;
            if (lastFetchDate != null) {
                time24hAfterLastFetch = lastFetchDate.plusHours(24);
            }
            // A RUNNING status skips only within 24 hours of the last fetch. With no last fetch
            // date, or once 24 hours have passed, it warns and fetches. Example: last fetch 10:00,
            // still running, now 20:00 gives skip; at 11:00 next day it fetches.
            if (time24hAfterLastFetch != null && timeNow.isBefore(time24hAfterLastFetch)) {
                log.info("Previous avatar sync job appears to still be running. Skipping fetch for now."
                        + " The 'running' status will be ignored after >24 hours, and a new avatar sync will be run on a new thread.");
                return true;
            } else {
                log.warn("Avatar sync has had 'running' status in directory {} for >24 hours or is in an invalid state. A new avatar sync will be run on a new thread.", aDir.getId());
            }
            return false;
        }

        // must be past the next designated fetch time
        return nextFetchDate != null && nextFetchDate.isAfter(timeNow);

    }

    private Map<String, String> getUserDataFromDir(Directory crowdDirectory) {

        Map<String, String> userData = new HashMap<>();


        try {
            DirectoryManager directoryManager = hostApp.getDirectoryManager();

            // fetch users in batches of 1000
            int index = 0;
            int BATCH_SIZE = 1000;
            List<User> userBatch;
            // The loop stops after the first batch shorter than 1000. For 2500 users that is
            // batches of 1000, 1000 and 500; for exactly 2000 users a third call returns 0.
            do {
                userBatch = directoryManager.searchUsers(crowdDirectory.getId(),
                        new UserQuery<>(User.class, NullRestrictionImpl.INSTANCE, index, BATCH_SIZE));

                // Each batch is added to the one shared map, so entries build up across all
                // batches.
                hostApp.mapNameToExternalId(userBatch, userData);

                index += BATCH_SIZE;
            } while (userBatch.size() == BATCH_SIZE);

            return userData;
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            // Checked Crowd errors are rethrown unchecked, so runJob's RuntimeException handler
            // catches them and marks the directory FAILED.
            throw new RuntimeException(e);
        }
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {

        // Aborts before any directory status is touched, since the job writes status changes back
        // through saveOrEdit.
        if (hostApp.isProductInReadOnlyMode()) {
            log.warn("Product is in read-only mode. Skipping avatar fetch job.");
            return JobRunnerResponse.aborted("Product is in read-only mode. Skipping avatar fetch job.");
        }

        List<org.obredor.atlaskerb.connector.model.Directory> directories = connectorConfManager.getDirectories();

        for (org.obredor.atlaskerb.connector.model.Directory directory : directories) {
            ConnectorType connectorType = connectorConfManager.getConnectorTypes().get(directory.getKind());

            if(!connectorType.supportsAvatars()){
                continue;
            }

            // A type that reports avatar support must use the AzureDirectory model, or this cast
            // throws outside the try.
            AzureDirectory azureDir = (AzureDirectory) directory;

            try {
                // this might fail if user-directory is deactivated (then there might not be a running connector)
                ConnectorAPI api;
                try {
                    api = connectorType.getConnectorApi(directory);
                } catch (RuntimeException e) {
                    log.debug("Cannot get connector API typically because user directory is disabled.");
                    // A continue inside the try still runs the finally block, so the directory is
                    // saved unchanged.
                    continue;
                }

                Directory crowdDirectory;
                crowdDirectory = crowdDirectoryFinder.findDirectory(directory.getId());

                // skip avatar sync according to designated frequency and running state
                if (skipDirectory(azureDir, crowdDirectory)) {
                    continue;
                }
                // The date is stamped before users are read, so the next due time counts from the
                // start of this attempt even if it fails.
                azureDir.setAvatarLastFetchDateToCurrentDate();

                Map<String, String> userData = getUserDataFromDir(crowdDirectory);

                // lock directory during fetch and update
                azureDir.setAvatarFetchStatus(AzureDirectory.AvatarFetchStatus.RUNNING);
                // Saving RUNNING before setAvatars makes the lock visible to overlapping runs. The
                // returned copy replaces azureDir, so later status changes and the id passed below
                // come from it.
                azureDir = (AzureDirectory) connectorConfManager.saveOrEdit(azureDir);

                api.setAvatars(userData, hostApp.getHomeDirectory().toPath(), azureDir.getId(), hostApp);
                azureDir.setAvatarFetchStatus(AzureDirectory.AvatarFetchStatus.SUCCESS);

            } catch (InterruptedException | RuntimeException e) {
                azureDir.setAvatarFetchStatus(AzureDirectory.AvatarFetchStatus.FAILED);
                log.warn("Failed to fetch avatars for director  y {}: {}", directory.getId(), e.getMessage());
                // The finally block saves FAILED before this propagates, and the rethrow ends
                // runJob. Directories later in the list wait for the next run.
                throw new RuntimeException(e);
            } finally {
                // persist the avatar fetch status
                connectorConfManager.saveOrEdit(azureDir);
            }

        }

        return JobRunnerResponse.success();
    }


    @Override
    public void run() {
    }
}
