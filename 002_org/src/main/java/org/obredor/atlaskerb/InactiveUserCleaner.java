/*
 * Finds active users who have not logged in, or who never logged in and were created, more than a
 * configured number of days ago, and either deactivates them or removes them from one group. The
 * rule is read as JSON from the configuration manager, candidates come from a user search, and
 * protections (rule owner, whitelists, read-only directories) are applied before a possible
 * change. Each run, real or dry, yields a result that is also written as a JSON log file under the
 * host home directory, and the saved logs can be read back sorted. A shared atomic state lets a
 * real run be stopped between users.
 */
package org.obredor.atlaskerb;

import com.atlassian.config.ConfigurationException;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupLogAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupRule;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserCleanupResult;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserSummary;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupAction;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupResultType;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.support.CronSequenceGenerator;

public class InactiveUserCleaner {
    private static final Logger log = LoggerFactory.getLogger(InactiveUserCleaner.class);

    final JsonWrapper jsonWrapper;
    final KerbConfManager kerbConfManager;
    final CrowdService crowdService;
    final CrowdDirectoryService crowdDirectoryService;
    final HostApp hostApp;

    /**
     * Holds an immutable CleanupState, so every status change swaps in a new object and
     * compareAndSet compares by reference.
     */
    private final AtomicReference<CleanupState> state;
    /**
     * One daemon thread, so tasks submitted here run one after another and do not keep the JVM
     * alive on shutdown.
     */
    private final ExecutorService workers;

    public ExecutorService getWorkers() {
        return workers;
    }

    public enum CleanupStatus {
        NOT_RUN,
        RUNNING,
        FAILED,
        SUCCESS
    }

    /**
     * Immutable holder for a status; isCurrent treats two nulls as equal and otherwise compares
     * with equals.
     */
    private static class CleanupState {
        private final CleanupStatus status;

        CleanupState(CleanupStatus status) {
            this.status = status;
        }

        CleanupStatus getStatus() {
            return status;
        }

        boolean isCurrent(CleanupStatus status) {
            if (status == null) return (this.status == null);
            return status.equals(this.status);
        }
    }

    public InactiveUserCleaner(HostApp hostApp, KerbConfManager kerbConfManager, CrowdService crowdService, CrowdDirectoryService crowdDirectoryService, JsonWrapper jsonWrapper) {

        this.hostApp = hostApp;
        this.jsonWrapper = jsonWrapper;
        this.crowdService = crowdService;
        this.crowdDirectoryService = crowdDirectoryService;
        this.kerbConfManager = kerbConfManager;

        // Every new cleaner starts as NOT_RUN until a status is set.
        this.state = new AtomicReference<>(new CleanupState(CleanupStatus.NOT_RUN));
        this.workers = Executors.newFixedThreadPool(1, new ThreadFactoryBuilder().setDaemon(true).setNameFormat("User-Cleanup-%d").build());
    }

    public CleanupStatus getUserCleanupExecuteStatus() {
        CleanupState cleanupState = state.get();
        return cleanupState.status;
    }

    /**
     * Ends as soon as the stored status equals the requested one, whether this call or another
     * thread set it, so setting the current status again changes nothing.
     */
    public void setUserCleanupExecuteStatus(CleanupStatus status) {
        CleanupState newState = new CleanupState(status);
        CleanupState current = state.get();
        while (current.status != status) {
            // If another thread changes the state between the read and the swap, the swap fails
            // and the state is read again before retrying.
            if (state.compareAndSet(current, newState)) break;
            current = state.get();
        }
    }

    /**
     * Thrown from inside the forEach lambda to leave the stream early, since a lambda cannot break
     * out of the loop; cleanUsers catches it.
     */
    static class BreakException extends RuntimeException {}

    @NotNull
    public UserCleanupResult cleanUsers(String currentUserName, DryRunAttributes dryRunAttributes, DateTime runTimestamp, String runId) throws ConfigurationException {

        final String dryRunString = (dryRunAttributes != null && dryRunAttributes.isDryRun()) ? "Test run: " : "Real run: ";
        // Only active users are searched, so users already deactivated are never candidates again.
        PropertyRestriction<Boolean> restriction = Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(true);
        ObjectReader objectReader = jsonWrapper.objectReader();

        try {
            CleanupRule cleanupRule = objectReader.readValue(kerbConfManager.getUserCleanupRuleJSONString(), CleanupRule.class);

            if (cleanupRule == null) {
                log.warn("User cleanup: Could not find CleanupRule. Skipping user cleanup");
                throw new ConfigurationException("Could not find CleanupRule. Skipping user cleanup");
            }

            if (cleanupRule.getCleanupAction() == CleanupAction.REMOVE_FROM_GROUP && (cleanupRule.getGroupToRemove() == null || cleanupRule.getGroupToRemove().length() == 0)) {
                log.warn("User cleanup: CleanupRule was not configured. Missing groupToRemove value. Skipping user cleanup");
                throw new ConfigurationException("CleanupRule was not configured. Missing groupToRemove value.");
            }

            if (cleanupRule.getChangedByUsername() != null) {
                User user = crowdService.getUser(cleanupRule.getChangedByUsername());
                if (user == null || !user.isActive()) {
                    log.error("User cleanup rule owner user profile is no longer active or has been deleted. Skipping user cleanup");
                    throw new ConfigurationException("User cleanup rule owner user profile is no longer active or has been deleted. Skipping user cleanup");
                }
            }

            ArrayList<UserSummary> affectedUsersList = new ArrayList<>();

            log.info("{}User cleanup: Starting user cleanup. {} users not logged in for past {} days", new Object[]{dryRunString,
                    (cleanupRule.getCleanupAction() == CleanupAction.REMOVE_FROM_GROUP) ? "Removing " + cleanupRule.getGroupToRemove() + " from" :
                            "Deactivating", cleanupRule.getDaysInactiveThreshold()
            });

            // -1 returns all matching users
            Iterable<User> users = crowdService.search(QueryBuilder.queryFor(User.class, EntityDescriptor.user()).with(restriction).returningAtMost(-1));

            // Find out what directories we can modify
            Set<Directory> writableUserDirectories = hostApp.getWritableUserDirectories();
            Set<Directory> cleanableDirectories = writableUserDirectories;

            // Directory names in the whitelist are removed from the writable set, so whitelisted
            // directories are protected from deactivation. A null whitelist leaves every writable
            // directory cleanable.
            if (cleanupRule.getDirectoriesWhitelist() != null) {
                cleanableDirectories = writableUserDirectories.stream().filter(directory -> Arrays.stream(cleanupRule.getDirectoriesWhitelist()).noneMatch(directoryName -> directoryName.equals(directory.getName()))).collect(Collectors.toSet());
            }

            List<Long> cleanableDirectoryIds = cleanableDirectories.stream()
                    .map(Directory::getId)
                    .collect(Collectors.toList());

            DateTime now;
            // The simulated cron date is used only for a dry run that asks for it and only when
            // the rule carries a cron schedule. It is the next firing after the current wall-clock
            // time, not after runTimestamp. Every other case measures inactivity against
            // runTimestamp.
            if (dryRunAttributes != null && dryRunAttributes.isDryRun() && dryRunAttributes.isSimulateCronDate()) {
                if (cleanupRule.getCronAttributes() != null && cleanupRule.getCronAttributes().getCronSpringSchedule() != null) {
                    // If a cron schedule is present, simulate with its next planned date
                    CronSequenceGenerator generator = new CronSequenceGenerator(cleanupRule.getCronAttributes().getCronSpringSchedule());
                    Date nextExecutionDate = generator.next(new Date());
                    now = new DateTime(nextExecutionDate);
                } else {
                    now = runTimestamp;
                }
            } else {
                now = runTimestamp;
            }

            // Traverses the search result once just to count it for the log; the loop below
            // traverses it again.
            log.debug("{}Found {} users. Starting analysing how many needs to be cleaned.", dryRunString, StreamSupport.stream(users.spliterator(), false).count());

            try {
                StreamSupport.stream(users.spliterator(), false)
                        .forEach(candidate -> {
                            //Stop execution if state was changed to canceled
                            if ((dryRunAttributes == null || !dryRunAttributes.isDryRun()) && hostApp.getUserCleanupExecuteStatus() == CleanupStatus.NOT_RUN) {
                                throw new BreakException();
                            }

                            // The user who started the run is protected, except when a cron date
                            // is simulated.
                            final boolean isCurrentLoggedInUser = ((currentUserName != null && currentUserName.equals(candidate.getName()))
                                    && (dryRunAttributes == null || !dryRunAttributes.isSimulateCronDate()));

                            final boolean isCurrentCleanupRuleOwner = (cleanupRule.getChangedByUsername() != null && cleanupRule.getChangedByUsername().equals(candidate.getName()));

                            final boolean userInWhiteList = (cleanupRule.getUsersWhitelist() != null) &&
                                    Arrays.stream(cleanupRule.getUsersWhitelist()).anyMatch(whitelistedUser -> candidate.getName().equals(whitelistedUser));

                            final boolean userInCleanableDirectory = cleanableDirectoryIds.contains(candidate.getDirectoryId());

                            final boolean userInWhitelistedGroup = (cleanupRule.getGroupsWhitelist() != null) &&
                                    Arrays.stream(cleanupRule.getGroupsWhitelist()).anyMatch(group -> hostApp.isUserInGroup(candidate.getName(), group));

                            // Always true for actions other than REMOVE_FROM_GROUP. For that
                            // action it needs a non-empty group name that the user belongs to,
                            // because && binds tighter than ||.
                            final boolean userHasGroupToBeRemoved = (cleanupRule.getCleanupAction() != CleanupAction.REMOVE_FROM_GROUP) ||
                                    (cleanupRule.getGroupToRemove() != null && cleanupRule.getGroupToRemove().length() > 0) &&
                                            hostApp.isUserInGroup(candidate.getName(), cleanupRule.getGroupToRemove());


                            UserWithAttributes userWithAttributes = crowdService.getUserWithAttributes(candidate.getName());

                            // A candidate is considered only if it is in a cleanable directory or
                            // the action is REMOVE_FROM_GROUP, and none of these hold: rule owner,
                            // current user, whitelisted name, member of a whitelisted group, or
                            // lacking the group to remove.
                            if (!(!userInCleanableDirectory && cleanupRule.getCleanupAction() != CleanupAction.REMOVE_FROM_GROUP) &&
                                    !(isCurrentCleanupRuleOwner || isCurrentLoggedInUser || userInWhiteList || userInWhitelistedGroup || !userHasGroupToBeRemoved)) {

                                // Optional.get throws NoSuchElementException if no known directory
                                // has the candidate's directory id.
                                Directory userDirectory = crowdDirectoryService.findAllDirectories().stream()
                                        .filter(directory -> directory.getId() == candidate.getDirectoryId()).findFirst().get();
                                String lastLoginMillis = hostApp.getLastLoginMillisFromUserWithAttributes(userWithAttributes);

                                // A numeric last-login value is read as epoch milliseconds. A
                                // non-null value that is not a number matches neither branch, so
                                // that user is left alone.
                                if (NumberUtils.isCreatable(lastLoginMillis)) {
                                    final DateTime lastLogin = new DateTime(Long.parseLong(lastLoginMillis));

                                    log.debug("{}Checking if user {} should be cleaned. Lastlogin: {}", dryRunString, candidate.getName(), lastLogin);
                                    if (this.shouldCleanupUser(lastLogin, cleanupRule.getDaysInactiveThreshold(), now)) {
                                        log.info("{}User cleanup: Cleaning user {}. Not logged in for more than {} days", dryRunString, candidate.getName(), cleanupRule.getDaysInactiveThreshold());
                                        optionallyCleanupUser(dryRunString, dryRunAttributes, cleanupRule, affectedUsersList, candidate, userDirectory, userInCleanableDirectory);
                                    }

                                } else if (lastLoginMillis == null) {
                                    // With no last-login value, the creation date stands in for
                                    // it, which requires the candidate to be a TimestampedUser.
                                    final DateTime created = new DateTime(((TimestampedUser) candidate).getCreatedDate());
                                    log.debug("{}Checking if user {} should be cleaned. created: {}", dryRunString, candidate.getName(), created);
                                    if (this.shouldCleanupUser(created, cleanupRule.getDaysInactiveThreshold(), now)) {
                                        log.info("{}User cleanup: Cleaning user {}. Created more than {} days ago but never logged in.", dryRunString, candidate.getName(), cleanupRule.getDaysInactiveThreshold());
                                        optionallyCleanupUser(dryRunString, dryRunAttributes, cleanupRule, affectedUsersList, candidate, userDirectory, userInCleanableDirectory);
                                    }
                                }
                            }
                        });
            } catch (BreakException e) {
                log.warn("User cleanup: Cleanup process was cancelled mid run. "
                        + affectedUsersList.size()
                        + " users was affected before cancel. You can find complete list of affected users in the user cleanup log directory"
                );
            }

            return createAndSaveUserCleanupResult(dryRunAttributes, affectedUsersList, now, runId);
        } catch (IOException e) {
            log.error("User cleanup: Failed to parse userCleanupRule json from config", e);
            throw new ConfigurationException("CleanupRule was not configured properly.", e);
        }
    }

    /**
     * Adds the user to the affected list only when the action succeeded. A dry run counts as
     * success without changing anything. Group removal does not check directory writability here,
     * while deactivation runs only for users in a cleanable directory.
     */
    private void optionallyCleanupUser(String dryRunString, DryRunAttributes dryRunAttributes, CleanupRule cleanupRule, ArrayList<UserSummary> affectedUsersList, User user, Directory userDirectory, boolean userInCleanableDirectory) {
        boolean success = false;

        if (dryRunAttributes != null && dryRunAttributes.isDryRun()) {
            success = true;
        } else if (cleanupRule.getCleanupAction() == CleanupAction.REMOVE_FROM_GROUP) {
            success = hostApp.removeUserFromGroup(user, cleanupRule.getGroupToRemove());
        } else if (userInCleanableDirectory) {
            success = deactivateUser(userDirectory, user);
        } else {
            log.warn("User {} to be deactivated is in read-only directory.", user.getName());
        }

        if (success) {
            log.debug("{}Adding user {} to affected users", dryRunString, user.getName());
            affectedUsersList.add(new UserSummary(user.getName(), user.getEmailAddress()));
        } else {
            log.debug("{}Not adding user {} to affected users", dryRunString, user.getName());
        }
    }

    @NotNull
    private UserCleanupResult createAndSaveUserCleanupResult(DryRunAttributes dryRunAttributes, ArrayList<UserSummary> affectedUsersList, DateTime now, String runId) {
        String name = (dryRunAttributes != null && dryRunAttributes.isDryRun()) ? "dry-run" : "cleaned-users";
        // The filename pattern uses hyphens instead of colons in the time part. The 'Z' in both
        // patterns is literal text, so the time is printed in now's own zone. Because the
        // timestamp leads the name, for example a time followed by "_dry-run", sorting by
        // filenameId orders results by run time.
        DateTimeFormatter filenameDtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH-mm-ss'Z'");
        DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
        String filenameId = now.toString(filenameDtf) + "_" + name;

        UserCleanupResult result = new UserCleanupResult(filenameId,
                runId,
                now.toString(dtf),
                dryRunAttributes != null && dryRunAttributes.isDryRun(),
                dryRunAttributes != null && dryRunAttributes.isSimulateCronDate(),
                affectedUsersList.toArray(new UserSummary[0])
        );

        //Save logfile
        CleanupResultType logtype = (dryRunAttributes != null && dryRunAttributes.isDryRun()) ? dryRunAttributes.isSimulateCronDate() ? CleanupResultType.DRY_SIMULATED_DATE : CleanupResultType.DRY : CleanupResultType.LIVE;
        try {
            saveCleanupLogFile(filenameId, logtype, createJsonObjectFromCleanupResult(result));

        } catch (Exception e) {
            List<String> usernamesList = Arrays.stream(result.getAffectedUsers()).map(userSummary -> userSummary.getUsername() + ": " + userSummary.getEmail()).collect(Collectors.toList());

            log.warn("User cleanup: Failed to save UserCleanupResults log to file.", e);
            log.warn("User cleanup: The following users where affected by the cleanup operation:");
            usernamesList.forEach(log::warn);
        }
        return result;
    }

    /**
     * includeAllLogs takes precedence and returns every type. Otherwise the dry-run and simulate
     * flags pick exactly one type.
     */
    public UserCleanupResult[] getUserCleanupLog(CleanupLogAttributes cleanupLogAttributes) {
        CleanupResultType[] cleanupResultTypes;
        if (cleanupLogAttributes.getIncludeAllLogs()) {
            cleanupResultTypes = new CleanupResultType[]{
                    CleanupResultType.DRY,
                    CleanupResultType.DRY_SIMULATED_DATE,
                    CleanupResultType.LIVE
            };
        } else if (cleanupLogAttributes.isDryRun()) {
            if (cleanupLogAttributes.isSimulateCronDate()) {
                cleanupResultTypes = new CleanupResultType[]{
                        CleanupResultType.DRY_SIMULATED_DATE
                };
            } else {
                cleanupResultTypes = new CleanupResultType[]{
                        CleanupResultType.DRY
                };
            }
        } else {
            cleanupResultTypes = new CleanupResultType[]{CleanupResultType.LIVE};
        }

        return getUserCleanupResultsFromFiles(cleanupResultTypes);
    }

    /**
     * A missing type directory makes listFiles return null, which is treated as empty. Empty
     * files, which clearCleanupLogFile can leave behind, are skipped. A file that fails to read or
     * parse is logged and skipped, since Jackson parse errors are IOExceptions. The results are
     * merged across types and sorted by filenameId.
     */
    public UserCleanupResult[] getUserCleanupResultsFromFiles(CleanupResultType[] cleanupResultTypes) {

        File baseDirectory = new File(hostApp.getHomeDirectory(), "userCleanupLogs");
        List<UserCleanupResult> result = new ArrayList<>();
        ObjectReader jsonReader = jsonWrapper.objectReader();

        List<CleanupResultType> list = Arrays.asList(cleanupResultTypes);
        list.forEach(logType -> {
            File directory = getDirectoryFromResultType(baseDirectory, logType);
            File[] filesInDir = directory.listFiles();
            List<File> files = Arrays.asList(filesInDir == null ? new File[0] : filesInDir);

            files.forEach((File file) -> {
                try (final InputStream is = new FileInputStream(file)) {
                    String jsonText = IOUtils.toString(is, StandardCharsets.UTF_8);
                    if (jsonText != null && jsonText.length() > 0) {
                        result.add(jsonReader.readValue(jsonText, UserCleanupResult.class));
                    }

                } catch (IOException e) {
                    log.warn("User cleanup: Failed to get cleanup result from file: " + file.getName(), e);
                }
            });
        });

        // The sorted list is copied into the array made from the unsorted list. That array has the
        // same size, so it ends up holding the sorted order.
        return result.stream()
                .sorted(Comparator.comparing(UserCleanupResult::getFilenameId))
                .collect(Collectors.toList())
                .toArray(result.toArray(new UserCleanupResult[0]));
    }

    /**
     * Any type other than the two dry types, LIVE included, maps to liveCleanupLogs. The folder
     * names must match those used in saveCleanupLogFile.
     */
    public File getDirectoryFromResultType(File parentDir, CleanupResultType logType) {
        File directory;
        switch (logType) {
            case DRY:
                directory = new File(parentDir, "dryRuns");
                break;
            case DRY_SIMULATED_DATE:
                directory = new File(parentDir, "dryRunsWithSimulatedDate");
                break;
            default:
                directory = new File(parentDir, "liveCleanupLogs");
                break;
        }
        return directory;
    }

    /**
     * Keeps at most one file per dry type and five live files. For example, with five live files,
     * the oldest by modification time is cleared, leaving four, and the new file makes five again.
     * With one dry file, it is cleared before the new one is written.
     */
    public void saveCleanupLogFile(String filenameId, CleanupResultType cleanupResultType, JSONObject jsonData) throws IOException {
        File baseDirectory = new File(hostApp.getHomeDirectory(), "userCleanupLogs");
        File directory;
        boolean isDry = true;

        switch (cleanupResultType) {
            case DRY:
                directory = new File(baseDirectory, "dryRuns");
                break;
            case DRY_SIMULATED_DATE:
                directory = new File(baseDirectory, "dryRunsWithSimulatedDate");
                break;
            default:
                isDry = false;
                directory = new File(baseDirectory, "liveCleanupLogs");
                break;
        }

        File[] filesInDir = directory.listFiles();
        int maxNofFiles = isDry ? 1 : 5;

        if (filesInDir != null && filesInDir.length >= maxNofFiles) {
            List<File> sortedFiles = Arrays.stream(filesInDir)
                    .sorted(Comparator.comparingLong(File::lastModified))
                    .collect(Collectors.toList());

            // Remove the oldest files until there is room for the new one
            while (sortedFiles.size() > maxNofFiles - 1) {
                clearCleanupLogFile(sortedFiles.get(0).getName(), cleanupResultType);
                sortedFiles.remove(0);
            }
        }

        File file = new File(directory, filenameId);
        // Commons IO creates any missing parent directories, so the first save works without the
        // folders existing. A file with the same filenameId is overwritten.
        FileUtils.writeStringToFile(file, jsonData.toString(), StandardCharsets.UTF_8);

    }

    /**
     * Each of up to three passes tries to delete the file first. If that fails, it empties the
     * file's contents and reports success, but the loop still goes on to the next pass. Only a
     * successful delete ends the loop early. The method returns false only when neither deleting
     * nor emptying ever worked; the IOException is built only to log a stack trace and is not
     * thrown.
     */
    public boolean clearCleanupLogFile(String filenameId, CleanupResultType cleanupResultType) {

        File baseDirectory = new File(hostApp.getHomeDirectory(), "userCleanupLogs");
        File directory = getDirectoryFromResultType(baseDirectory, cleanupResultType);

        File fileToDelete = new File(directory, filenameId);
        boolean success = false;

        // Try to delete file, falling back to clearing its contents
        for (int i = 0; i < 3; i++) {
            if (fileToDelete.delete()) {
                success = true;
                break;
            }

            try {
                FileUtils.writeStringToFile(fileToDelete, "", StandardCharsets.UTF_8);
                success = true;
            } catch (IOException e) {
                String msg = "User cleanup: Delete of logfile failed, tried to clear file contents instead. Also failed to clear file contents: " + filenameId;
                log.error(msg, e);
            }
        }

        if (!success) {
            String msg = "User cleanup: Failed to delete file: " + filenameId;
            IOException e = new IOException(msg);
            log.error(msg, e);
        }
        return success;
    }

    /**
     * A serialization failure yields an empty JSONObject, so the saved file then holds "{}" rather
     * than the result.
     */
    private JSONObject createJsonObjectFromCleanupResult(UserCleanupResult result) {
        ObjectWriter objectWriter = jsonWrapper.objectWriter();
        try {
            String jsonStr = objectWriter.writeValueAsString(result);
            return new JSONObject(jsonStr);
        } catch (JsonProcessingException e) {
            return new JSONObject();
        }
    }

    /**
     * The user is cleaned only if lastUsed plus the threshold is strictly before now. With a
     * threshold of 90, a last login 100 days ago expires 10 days ago and is cleaned. A last login
     * exactly 90 days ago expires at now, isBefore is false, and the user is kept.
     */
    private boolean shouldCleanupUser(DateTime lastUsed, int daysThreshold, DateTime now) {
        DateTime expiryDate = lastUsed.plusDays(daysThreshold);
        return expiryDate.isBefore(now);
    }

    /**
     * Rewrites the user with its current name, display name and email but active set to false. Any
     * exception is logged and reported as false, so the user is not counted as affected.
     */
    private boolean deactivateUser(Directory directory, User user) {
        try {
            hostApp.updateUser(directory,
                    user.getName(),
                    user.getDisplayName(),
                    user.getEmailAddress(),
                    false);
            return true;
        } catch (Exception e) {
            log.error("User cleanup: Failed to deactivate user " + user.getName(), e);
            return false;
        }
    }
}
