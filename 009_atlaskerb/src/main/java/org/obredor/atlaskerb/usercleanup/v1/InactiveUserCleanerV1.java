/*
 * Finds active users who have gone too long without logging in and either deactivates them,
 * removes them from a configured group, or hands a JSM run on Jira over to the host app.
 * cleanUsers is the entry point: it loads the rule JSON for the run's mode, works out the cutoff
 * and expiry dates, and builds a Crowd search restriction. It then calls doUserCleanup or
 * doJsmLicenseCleanup. doUserCleanup searches users, filters each one through eligibility checks
 * and a last-login or creation date test, and acts through optionallyCleanupUser. Every run ends
 * in createAndSaveUserCleanupResult, which writes a JSON log into a rotated per-type directory
 * that getUserCleanupResultsFromFiles reads back. Per-mode status and last run ids live in atomic
 * references, and the user loop polls the host app's status between users so a run can be
 * cancelled.
 */
package org.obredor.atlaskerb.usercleanup.v1;

import com.atlassian.config.ConfigurationException;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.PropertyImpl;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import obredor.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import obredor.shaded.com.fasterxml.jackson.databind.DeserializationFeature;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectReader;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectWriter;
import obredor.shaded.com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.CleanupHostApp;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupAction;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupResultType;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.CleanupLogAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.CleanupRuleDTOV1;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.RunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserCleanupResultV1;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserSummary;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.CleanupRuleDTOV2;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserSummaryV2;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.obredor.atlaskerb.usercleanup.BreakException;
import org.obredor.atlaskerb.usercleanup.CleanupStatus;
import org.obredor.atlaskerb.usercleanup.CleanupUtilsShared;
import org.obredor.atlaskerb.usercleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.utils.CleanupUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.scheduling.support.CronSequenceGenerator;
import org.springframework.stereotype.Component;

/**
 * Spring creates the named host-app bean before this one. The host app itself arrives later
 * through setHostApp, not through the constructor.
 */
@DependsOn("org.obredor.atlaskerb.hostapp.CleanupHostApp")
@Component
public class InactiveUserCleanerV1 implements InactiveUserCleaner<UserCleanupResultV1> {
    private static final Logger log = LoggerFactory.getLogger(InactiveUserCleanerV1.class);

    /**
     * Lists all three log categories. getCleanupLog uses it when every log is requested, and
     * getUserCleanupResultsFromFiles then scans one directory per entry.
     */
    public static final CleanupResultType[] CLEANUP_RESULT_TYPES = {CleanupResultType.DRY,
            CleanupResultType.DRY_SIMULATED_DATE, CleanupResultType.LIVE};

    /**
     * These four collaborators are set once in the constructor. jsonWrapper supplies the readers
     * and writers for rules and log files, and kerbConfManager supplies the rule JSON.
     */
    final JsonWrapper jsonWrapper;
    final KerbConfManager kerbConfManager;
    final CrowdService crowdService;
    final CrowdDirectoryService crowdDirectoryService;
    /**
     * Injected by setter after construction, so it is null inside the constructor. Every method
     * that searches, resolves groups or touches files depends on this injection having happened.
     */
    private CleanupHostApp<UserCleanupResultV1> hostApp;

    /**
     * Both modes' statuses sit in one immutable object. Replacing the whole object through the
     * reference changes one mode without any moment where the other mode's value is missing.
     */
    private final AtomicReference<CleanupState> state;

    /**
     * Both ids start as empty strings and are only stored and returned here; nothing in this class
     * compares them.
     */
    private final AtomicReference<String> lastUserCleanupRunId;
    private final AtomicReference<String> lastJsmCleanupRunId;


    /**
     * Hands out the pool built in the constructor. With one thread, submitted tasks run one at a
     * time in submission order.
     */
    @Override
    public ExecutorService getWorkers() {
        return workers;
    }

    @Autowired
    public void setHostApp(CleanupHostApp<UserCleanupResultV1> cleanupHostApp) {
        this.hostApp = cleanupHostApp;
    }

    /**
     * Immutable pair of statuses. A change is made by building a new instance, never by mutating
     * this one.
     */
    private static class CleanupState {
        private final CleanupStatus jsmStatus;
        private final CleanupStatus userStatus;

        CleanupState(CleanupStatus jsmStatus, CleanupStatus userStatus) {
            this.jsmStatus = jsmStatus;
            this.userStatus = userStatus;
        }

        /**
         * USERS selects the user status, and every other mode, JSM included, falls through to the
         * JSM status.
         */
        CleanupStatus getStatus(CleanupMode cleanupMode) {
            if (cleanupMode == CleanupMode.USERS) {
                return userStatus;
            }
            return jsmStatus;
        }

        /**
         * Null-safe comparison against the mode's current status. A null argument matches only a
         * null status, so passing null still triggers an update when a real status is stored.
         */
        boolean isCurrent(CleanupStatus status, CleanupMode cleanupMode) {
            CleanupStatus currentStatus;
            if(cleanupMode == CleanupMode.USERS) {
                currentStatus = this.userStatus;
            } else {
                currentStatus = this.jsmStatus;
            }
            if (status == null) {
                return currentStatus == null;
            }

            return status.equals(currentStatus);
        }

    }

    private final ExecutorService workers;

    /**
     * Builds the initial state. The host app is not available yet and is injected afterwards.
     */
    public InactiveUserCleanerV1(
            KerbConfManager kerbConfManager
            , CrowdService crowdService
            , CrowdDirectoryService crowdDirectoryService, JsonWrapper jsonWrapper

    ) {
        this.jsonWrapper = jsonWrapper;
        this.crowdService = crowdService;
        this.crowdDirectoryService = crowdDirectoryService;
        this.kerbConfManager = kerbConfManager;
        // Both modes begin as NOT_RUN.
        this.state = new AtomicReference<>(new CleanupState(CleanupStatus.NOT_RUN, CleanupStatus.NOT_RUN));
        this.lastUserCleanupRunId = new AtomicReference<>("");
        this.lastJsmCleanupRunId = new AtomicReference<>("");

        // Daemon threads do not keep the JVM alive. The name format gives threads such as
        // User-Cleanup-0.
        this.workers = Executors.newFixedThreadPool(1,
                new ThreadFactoryBuilder().setDaemon(true).setNameFormat("User-Cleanup-%d").build());
    }

    @Override
    public CleanupStatus getUserCleanupExecuteStatus() {
        return state.get().getStatus(CleanupMode.USERS);
    }

    @Override
    public CleanupStatus getJsmCleanupExecuteStatus() {
        return state.get().getStatus(CleanupMode.JSM);
    }

    @Override
    public void setUserCleanupExecuteStatus(CleanupStatus status) {
        // The check skips replacing the state when nothing would change. The update lambda
        // rebuilds from the value current at update time, so the JSM status carries over
        // untouched.
        if (!state.get().isCurrent(status, CleanupMode.USERS)) {
            state.updateAndGet(current -> new CleanupState(current.jsmStatus, status));
        }
    }

    @Override
    public void setJsmCleanupExecuteStatus(CleanupStatus status) {
        // Mirror of the user setter: only the JSM half is replaced, and the user status is copied
        // from the current state.
        if (!state.get().isCurrent(status, CleanupMode.JSM)) {
            state.updateAndGet(current -> new CleanupState(status, current.userStatus));
        }
    }

    @Override
    public String getUserCleanupLastRunId() {
        return lastUserCleanupRunId.get();
    }

    @Override
    public String getJsmCleanupLastRunId() {
        return lastJsmCleanupRunId.get();
    }

    @Override
    public void setUserCleanupLastRunId(String runId) {
        lastUserCleanupRunId.set(runId);
    }

    @Override
    public void setJsmCleanupLastRunId(String runId) {
        lastJsmCleanupRunId.set(runId);
    }

    /**
     * Reads the stored rule JSON for the given mode and maps it to the v1 DTO. A JSON null yields
     * a null object, which is turned into ConfigurationException. Parse failures leave as
     * IOException, and cleanUsers wraps them.
     */
    private CleanupRuleDTOV1 getCleanupRule(CleanupMode cleanupMode) throws ConfigurationException, IOException {
        ObjectReader objectReader = jsonWrapper.objectReader();

        CleanupRuleDTOV1 cleanupRule = objectReader.readValue(kerbConfManager.getCleanupRuleJSONString(cleanupMode), CleanupRuleDTOV1.class);
        if (cleanupRule == null) {
            log.warn("User cleanup: Could not find CleanupRule. Skipping user cleanup");
            throw new ConfigurationException("Could not find CleanupRule. Skipping user cleanup");
        }
        return cleanupRule;
    }

    /**
     * Rejects a threshold of 0 before any search is built. The cutoff normally equals
     * runTimestamp. Only a dry run that asks for a simulated cron date with a cron schedule
     * configured moves it to the schedule's next fire time.
     */
    private DateTime getInactivityCutoffTimestamp(CleanupRuleDTOV1 cleanupRule, RunAttributes runAttributes, DateTime runTimestamp) throws ConfigurationException {
        int daysInactiveThreshold = cleanupRule.getDaysInactiveThreshold();
        if (daysInactiveThreshold == 0) {
            log.warn("User cleanup: Missing daysInactiveThreshold or daysInactiveThreshold equals 0");
            throw new ConfigurationException("Missing daysInactiveThreshold");
        }

        DateTime inactivityCutoffTimestamp;
        if (runAttributes != null && runAttributes.isDryRun() && runAttributes.isSimulateCronDate()) {
            if (cleanupRule.getCronAttributes() != null && cleanupRule.getCronAttributes().getCronSpringSchedule() != null) {
                CronSequenceGenerator generator = new CronSequenceGenerator(cleanupRule.getCronAttributes().getCronSpringSchedule());
                // The next fire time is computed from the current clock, not from runTimestamp. A
                // schedule that fires daily at 02:00, queried at 15:00, gives 02:00 the following
                // day.
                Date nextExecutionDate = generator.next(new Date());
                inactivityCutoffTimestamp = new DateTime(nextExecutionDate);
            } else {
                inactivityCutoffTimestamp = runTimestamp;
            }
        } else {
            inactivityCutoffTimestamp = runTimestamp;
        }
        return inactivityCutoffTimestamp;
    }

    /**
     * All users must be active and created before expiryDate. For user mode, the last-login
     * attribute must also be absent or smaller than expiryDate's millis, compared as strings.
     */
    private SearchRestriction getSearchRestriction(boolean isJsmCleanup, DateTime expiryDate) {
        final SearchRestriction activePartialSearchRestriction = Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(Boolean.TRUE);
        final SearchRestriction createdDateOlderThanThresholdRestriction = Restriction.on(UserTermKeys.CREATED_DATE).lessThan(expiryDate.toDate());
        // The last-login attribute is matched as a String. The millis are zero-padded to 13 digits
        // so that string order matches numeric order among equal-length digit strings; for example
        // 5 becomes 0000000000005.
        final SearchRestriction lastLoginRestriction = new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.OR,
                Restriction.on(new PropertyImpl<>(hostApp.getLastLoginParameter(), String.class)).isNull(),
                Restriction.on(new PropertyImpl<>(hostApp.getLastLoginParameter(), String.class)).lessThan(String.format("%013d", expiryDate.getMillis())));
        // JSM mode leaves out the last-login clause, so its candidates are filtered only by being
        // active and old enough.
        if(isJsmCleanup) {
            return new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.AND, activePartialSearchRestriction, createdDateOlderThanThresholdRestriction);
        }

        return new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.AND, activePartialSearchRestriction, createdDateOlderThanThresholdRestriction, lastLoginRestriction);
    }

    @Override
    public void controlCleanupConfiguration(CleanupRuleDTOV1 cleanupRule, RunAttributes runAttributes, boolean isRemoveFromGroupAction) throws ConfigurationException {
        String groupToRemoveConfig = cleanupRule.getGroupToRemove();
        if (isRemoveFromGroupAction
                && (groupToRemoveConfig == null || groupToRemoveConfig.length() == 0)
        ) {
            log.warn("User cleanup: CleanupRule was not configured. Missing groupToRemove value. Skipping user cleanup");
            throw new ConfigurationException("CleanupRule was not configured. Missing groupToRemove value.");
        }

        if (cleanupRule.getChangedByUsername() != null) {
            final User user = crowdService.getUser(cleanupRule.getChangedByUsername());
            if (user == null || !user.isActive()) {
                log.error("User cleanup rule owner user profile is no longer active or has been deleted. Skipping user cleanup");
                throw new ConfigurationException("User cleanup rule owner user profile is no longer active or has been deleted. Skipping user cleanup");
            }
        }

        // The middle placeholder switches between removing the named group and deactivating,
        // matching the action chosen by getIsRemoveFromGroupAction.
        log.info("{}User cleanup: Starting user cleanup. {} users not logged in for past {} days",
                (runAttributes != null && runAttributes.isDryRun() ? "Test run: " : "Real run: "),
                isRemoveFromGroupAction ? "Removing " + groupToRemoveConfig + " from" : "Deactivating",
                cleanupRule.getDaysInactiveThreshold());
    }

    @Override
    public void controlCleanupConfigurationV2(CleanupRuleDTOV2 cleanupRule, RunAttributes runAttributes, boolean isRemoveFromGroupAction) throws ConfigurationException {

    }

    /**
     * A JSM run never uses remove-from-group, even if the rule's action says REMOVE_FROM_GROUP.
     * Null runAttributes count as a non-JSM run.
     */
    private boolean getIsRemoveFromGroupAction(RunAttributes runAttributes, CleanupRuleDTOV1 cleanupRule) {
        return !(runAttributes != null && runAttributes.isJsmCleanup()) && cleanupRule.getCleanupAction() == CleanupAction.REMOVE_FROM_GROUP;
    }

    @Override
    public Iterable<User> searchUsersBasedOnEligibleGroupNames(boolean isRemoveFromGroupAction, String[] cleanupEligibleGroupNames,  SearchRestriction searchRestriction, int userBatchSize) {
        throw new UnsupportedOperationException("Not implemented for v1");
    }

    /**
     * When removing from a group that was found, only members of that group matching the
     * restriction are returned. Otherwise, including when the group lookup gave null, all users
     * matching the restriction are searched. Both queries return all results.
     */
    @Override
    public Iterable<User> searchUsersBasedOnRemoveGroup(boolean isRemoveFromGroupAction, Group groupToRemoveGroup, SearchRestriction searchRestriction, int userBatchSize) {
        return crowdService.search(
                isRemoveFromGroupAction && groupToRemoveGroup != null ?
                        QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                                .with(searchRestriction)
                                .childrenOf(EntityDescriptor.group())
                                .withName(groupToRemoveGroup.getName())
                                .returningAtMost(EntityQuery.ALL_RESULTS) :
                        QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                                .with(searchRestriction)
                                .returningAtMost(EntityQuery.ALL_RESULTS)
        );
    }

    @Override
    public List<String> getDirectoryExclusionList(CleanupRuleDTOV1 cleanupRule) {
        // Turns the rule's directoriesWhitelist into a list of names to exclude, dropping blank
        // entries. A null array gives an empty list.
        return cleanupRule.getDirectoriesWhitelist() != null ?
                Arrays.stream(cleanupRule.getDirectoriesWhitelist())
                        .filter(StringUtils::isNotBlank)
                        .collect(Collectors.toList())
                : Collections.emptyList();

    }

    @Override
    public List<String> getDirectoryExclusionListV2(CleanupRuleDTOV2 cleanupRule) {
        return Collections.emptyList();
    }

    @Override
    public List<Long> getCleanableDirectoryIds(CleanupRuleDTOV1 cleanupRule, List<String> directoryExclusionList) {
        // Starts from the host app's writable user directories. With no directoriesWhitelist
        // configured, all of them are cleanable. Otherwise any whose name equals an exclusion
        // entry is dropped. Writable A and B with exclusion ["B"] give only A's id.
        final Set<Directory> writableUserDirectories = hostApp.getWritableUserDirectories();
        final Set<Directory> cleanableDirectories = cleanupRule.getDirectoriesWhitelist() == null ?
                writableUserDirectories :
                writableUserDirectories.stream()
                        .filter(directory -> directoryExclusionList.stream().noneMatch(directoryName -> directoryName.equals(directory.getName())))
                        .collect(Collectors.toSet());
        return cleanableDirectories.stream()
                .map(Directory::getId)
                .collect(Collectors.toList());
    }

    @Override
    public List<Long> getCleanableDirectoryIdsV2(CleanupRuleDTOV2 cleanupRule, List<String> directoryExclusionList) {
        return Collections.emptyList();
    }

    @Override
    public Set<String> getWhitelistedUserNames(CleanupRuleDTOV1 cleanupRule) {
        // Blank group names are skipped. Names the host app cannot resolve come back null and are
        // filtered out before the search.
        final String[] groupsWhitelistConfig = cleanupRule.getGroupsWhitelist();
        List<Group> groupWhitelist = groupsWhitelistConfig == null
                ? Collections.emptyList()
                : Arrays.stream(groupsWhitelistConfig)
                .filter(StringUtils::isNotBlank)
                .map(hostApp::getGroup)
                .collect(Collectors.toList());
        // Searches for the usernames of members of the resolved groups. Collecting them into a set
        // removes duplicates for users who belong to several whitelisted groups.
        final Iterable<String> usernamesInWhitelistedGroups = crowdService.search(
                QueryBuilder.queryFor(String.class, EntityDescriptor.user())
                        .childrenOf(EntityDescriptor.group())
                        .withNames(groupWhitelist.stream()
                                .filter(Objects::nonNull)
                                .map(Group::getName)
                                .toArray(String[]::new)
                        )
                        .returningAtMost(EntityQuery.ALL_RESULTS)
        );
        return StreamSupport.stream(usernamesInWhitelistedGroups.spliterator(), false).collect(Collectors.toSet());
    }

    @Override
    public Set<String> getWhitelistedUserNamesV2(CleanupRuleDTOV2 cleanupRule) {
        return Collections.emptySet();
    }

    @Override
    public Set<Long> getExcludedDirectoryIds(List<Directory> allDirectories, List<String> directoryExclusionList) {
        // Unlike the cleanable list, this scans every directory, read-only ones included, and
        // keeps those whose name is on the exclusion list.
        return allDirectories.stream()
                .filter(directory -> directoryExclusionList.contains(directory.getName()))
                .map(Directory::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Rejects the rule owner, the current user (with the exception described below), inactive
     * users and users in whitelisted groups. A removal from a group may then touch any directory
     * that is not excluded, read-only ones included. Deactivation needs a writable, non-excluded
     * directory. An excluded directory ends in false because its name is also filtered out of the
     * cleanable ids.
     */
    private boolean isUserEligibleForCleanup(
            String currentUserName, User user, CleanupRuleDTOV1 cleanupRule, boolean isNotSimulatedDateOrNotDryRun,
            boolean isRemoveFromGroupAction,
            List<Long> cleanableDirectoryIds, Set<Long> excludedDirectoryIds, Set<String> whitelistedUserNames
    ) {
        // The ternary binds looser than &&, so this reads (name != null && flag) ? equals : false.
        // The current user is protected unless this is a dry run with a simulated cron date.
        final boolean isCurrentLoggedInUser = currentUserName != null && isNotSimulatedDateOrNotDryRun ? currentUserName.equals(user.getName()) : false;
        // The owner is compared by exact username. A rule without an owner protects nobody through
        // this check.
        final boolean isCurrentCleanupRuleOwner = cleanupRule.getChangedByUsername() != null ? cleanupRule.getChangedByUsername().equals(user.getName()) : false;
        final boolean isUserWhitelisted = whitelistedUserNames.contains(user.getName());
        if(!isCurrentCleanupRuleOwner && !isCurrentLoggedInUser && user.isActive() && !isUserWhitelisted) {
            // With a group removal, a non-excluded directory settles the matter at once. Otherwise
            // the decision falls to the cleanable-directory test below.
            if (isRemoveFromGroupAction && !excludedDirectoryIds.contains(user.getDirectoryId()))
                return true;
            return cleanableDirectoryIds.contains(user.getDirectoryId());
        }
        return false;
    }


    @Override
    public boolean isUserEligibleForJSMCleanup(long userId, List<Long> cleanableDirectoryIds, Set<Long> excludedDirectoryIds) {
        // Returns true when the id is absent from excludedDirectoryIds. When it is present, the
        // result is whether cleanableDirectoryIds also contains it.
        return excludedDirectoryIds.contains(userId) ? cleanableDirectoryIds.contains(userId) : true;
    }

    /**
     * Matches the user's directory id against all known directories. Optional.get throws
     * NoSuchElementException if no directory has that id.
     */
    private Directory getUserDirectory(List<Directory> allDirectories, User user) {
        return allDirectories.stream()
                .filter(directory -> directory.getId().longValue() == user.getDirectoryId())
                .findFirst()
                .get();
    }

    /**
     * Returns the date to test and whether it came from a login. A numeric attribute is read as
     * epoch millis. A missing attribute falls back to the creation date, which needs the user to
     * be a TimestampedUser. Any other non-null value returns null, and doUserCleanup then skips
     * the user.
     */
    private ImmutablePair<DateTime, Boolean> getLoginOrCreationDateForUser(User user) {
        final UserWithAttributes userWithAttributes = hostApp.getUserForCleanup(user);
        final String lastLoginMillis = hostApp.getLastLoginMillisFromUserWithAttributes(userWithAttributes);

        if(NumberUtils.isCreatable(lastLoginMillis)) { // if it has logged in
            return new ImmutablePair<>(new DateTime(Long.parseLong(lastLoginMillis)), true);
        } else if (lastLoginMillis == null) { // if it has never logged in
            return new ImmutablePair<>(new DateTime(((TimestampedUser) user).getCreatedDate()), false);
        } else {
            return null;
        }
    }

    /**
     * Logs which date is being checked, then stops unless that date lies strictly before
     * expiryDate. Survivors go to optionallyCleanupUser, which is told whether the user's
     * directory is cleanable.
     */
    private void maybeCleanupUser(
            boolean hasLoggedIn, String dryRunString, User user, DateTime lastLoginOrCreationDate,
            DateTime expiryDate, CleanupRuleDTOV1 cleanupRule, RunAttributes runAttributes, Directory userDirectory,
            List<Long> cleanableDirectoryIds,
            ArrayList<UserSummary> affectedUsersList
    ) {
        if (hasLoggedIn) {
            log.debug("{}Checking if user {} should be cleaned. Lastlogin: {}", dryRunString, user.getName(), lastLoginOrCreationDate);
        } else {
            log.debug("{}Checking if user {} should be cleaned. created: {}", dryRunString, user.getName(), lastLoginOrCreationDate);
        }
        if(!shouldCleanupUser(lastLoginOrCreationDate, expiryDate)) return;
        if (hasLoggedIn) {
            log.info("{}User cleanup: Cleaning user {}. Not logged in for more than {} days", dryRunString, user.getName(), cleanupRule.getDaysInactiveThreshold());
        } else {
            log.info("{}User cleanup: Cleaning user {}. Created more than {} days ago but never logged in.", dryRunString, user.getName(), cleanupRule.getDaysInactiveThreshold());
        }
        optionallyCleanupUser(
                dryRunString, runAttributes, cleanupRule,
                affectedUsersList, user, userDirectory,
                cleanableDirectoryIds.contains(user.getDirectoryId())
        );
    }

    /**
     * Validates the rule, searches candidates, and prepares the exclusion, cleanable and whitelist
     * sets once per run. It then tests each user in turn and saves the result, including a partial
     * one after cancellation.
     */
    @Override
    public UserCleanupResultV1 doUserCleanup(String currentUserName, RunAttributes runAttributes, CleanupRuleDTOV1 cleanupRule, SearchRestriction searchRestriction, DateTime inactivityCutoffTimestamp, DateTime expiryDate, String dryRunString, String runId) throws ConfigurationException {
        final boolean isRemoveFromGroupAction = getIsRemoveFromGroupAction(runAttributes, cleanupRule);
        controlCleanupConfiguration(cleanupRule, runAttributes, isRemoveFromGroupAction);

        // The group is looked up only for removals. A null lookup makes the search below cover
        // every matching user instead of the group's members.
        final Group groupToRemoveGroup = isRemoveFromGroupAction ? hostApp.getGroup(cleanupRule.getGroupToRemove()) : null;
        final Iterable<User> users = searchUsersBasedOnRemoveGroup(isRemoveFromGroupAction, groupToRemoveGroup, searchRestriction, EntityQuery.ALL_RESULTS);

        final List<String> directoryExclusionList = getDirectoryExclusionList(cleanupRule);
        final List<Long> cleanableDirectoryIds = getCleanableDirectoryIds(cleanupRule, directoryExclusionList);
        final Set<String> whitelistedUserNames = getWhitelistedUserNames(cleanupRule);

        int countAnalysedUsers = 0;
        log.debug("{} Starting to analyze how many users need to be cleaned.", dryRunString);

        // True whenever the simulate-cron-date flag is off, the run is live, or there are no run
        // attributes at all.
        final boolean isNotSimulatedDateOrNotDryRun = runAttributes == null || !runAttributes.isSimulateCronDate() || !runAttributes.isDryRun();

        // Every directory is loaded, not just writable ones. The list serves to resolve each
        // user's Directory object and to compute the excluded ids.
        final List<Directory> allDirectories = crowdDirectoryService.findAllDirectories();
        final Set<Long> excludedDirectoryIds = getExcludedDirectoryIds(allDirectories, directoryExclusionList);

        Iterator<User> usersIterator = users.iterator();
        // Filled in place by optionallyCleanupUser and turned into the saved result afterwards.
        ArrayList<UserSummary> affectedUsersList = new ArrayList<>();
        try {
            while (usersIterator.hasNext()) {
                User user = usersIterator.next();

                // Checked before each user. If the host app reports NOT_RUN, the loop exits
                // through BreakException. Users handled so far stay changed, and the list built so
                // far is still saved below.
                if (hostApp.getUserCleanupExecuteStatus() == CleanupStatus.NOT_RUN) {
                    throw new BreakException();
                }

                boolean userEligibleForCleanup = isUserEligibleForCleanup(
                        currentUserName, user, cleanupRule, isNotSimulatedDateOrNotDryRun,
                        isRemoveFromGroupAction, cleanableDirectoryIds, excludedDirectoryIds, whitelistedUserNames
                );
                if(userEligibleForCleanup) {
                    // Resolved only for eligible users, because deactivation needs the Directory
                    // object to update the user.
                    Directory userDirectory = getUserDirectory(allDirectories, user);
                    final ImmutablePair<DateTime, Boolean> loginOrCreationDate = getLoginOrCreationDateForUser(user);
                    if (loginOrCreationDate != null) {
                        maybeCleanupUser(
                                loginOrCreationDate.getRight(), dryRunString, user, loginOrCreationDate.getLeft(), expiryDate,
                                cleanupRule, runAttributes, userDirectory,
                                cleanableDirectoryIds, affectedUsersList
                        );
                    }
                }
                // Counts every user the iterator returned, eligible or not.
                countAnalysedUsers++;
            }
            log.debug("{}Analysed {} users. ", dryRunString, countAnalysedUsers );
        } catch (BreakException e) {
            log.warn("User cleanup: Cleanup process was cancelled mid run. " +
                    affectedUsersList.size() + " users were affected before cancel. You can find complete list of affected users in the user cleanup log directory");
        }

        // Saved under inactivityCutoffTimestamp. In a simulated-date dry run this is the next cron
        // fire time, so the file name and recorded time reflect that date rather than the real run
        // time.
        return createAndSaveUserCleanupResult(runAttributes, affectedUsersList, inactivityCutoffTimestamp, runId, cleanupRule, CleanupMode.USERS);
    }

    @Override
    public UserCleanupResultV1 doUserCleanupV2(String currentUserName, RunAttributes runAttributes, CleanupRuleDTOV2 cleanupRule, SearchRestriction searchRestriction, DateTime inactivityCutoffTimestamp, DateTime expiryDate, String dryRunString, String runId) throws ConfigurationException {
        return null;
    }

    @Override
    public UserCleanupResultV1 doJsmLicenseCleanup(String currentUserName,
                                           RunAttributes runAttributes,
                                           CleanupRuleDTOV1 cleanupRule,
                                           DateTime inactivityCutoffTimestamp,
                                           SearchRestriction searchRestriction,
                                           String dryRunString,
                                           String runId
    ) throws ConfigurationException, UnsupportedOperationException {

        // The whole JSM pass is handed to the host app. This instance is passed in so the host app
        // can call back into its public methods.
        return hostApp.jsmCleanup(this, currentUserName,
                runAttributes,
                cleanupRule,
                inactivityCutoffTimestamp,
                searchRestriction, dryRunString, runId);
    }

    @Override
    public UserCleanupResultV1 doJsmLicenseCleanupV2(String currentUserName,
                                                     RunAttributes runAttributes,
                                                     CleanupRuleDTOV2 cleanupRule,
                                                     DateTime inactivityCutoffTimestamp,
                                                     SearchRestriction searchRestriction,
                                                     String dryRunString,
                                                     String runId
    ) throws ConfigurationException {

        return null;
    }

    /**
     * Main entry point for user cleanup
     * @param runTimestamp The timestamp of the upstream job start. If runAttributes.SimulateCronDate is set to true,
     * this parameter will be 'now' on the server side and the inactivityCutoffTimestamp will have to be calculated manually
     * @param runAttributes Configuration for this run, eg. setting dry run instead of a normal run.
     *                      Can be null, which will give default behaviour.
     * @param currentUserName The current user
     * @return The result of the cleanup.
     */
    @Override
    public UserCleanupResultV1 cleanUsers(String currentUserName, RunAttributes runAttributes, DateTime runTimestamp, String runId) throws ConfigurationException {
        // Threshold 30 with a cutoff at 15:30 gives an expiry at midnight 30 days before the
        // cutoff's day, in the cutoff's zone. A user last seen a second before that midnight
        // qualifies, while one seen exactly at midnight does not, because the test is strictly
        // before.
        try {
            // This prefix starts log lines and is passed down so every message shows whether the
            // run changes anything.
            String dryRunString = (runAttributes != null && runAttributes.isDryRun()) ? "Test run: " : "Real run: ";

            CleanupRuleDTOV1 cleanupRule = getCleanupRule(CleanupUtilsShared.getCleanupMode(runAttributes));
            DateTime inactivityCutoffTimestamp = getInactivityCutoffTimestamp(cleanupRule, runAttributes, runTimestamp);
            DateTime expiryDate = inactivityCutoffTimestamp.withTimeAtStartOfDay().minusDays(cleanupRule.getDaysInactiveThreshold());

            // Needs both the JSM flag and a Jira host, so a JSM request on another product runs as
            // a normal user cleanup.
            if (isJsmCleanup(runAttributes)) {
                return doJsmLicenseCleanup(
                        currentUserName, runAttributes, cleanupRule, inactivityCutoffTimestamp, getSearchRestriction(true, expiryDate), dryRunString, runId
                );
            } else {
                return doUserCleanup(
                        currentUserName, runAttributes, cleanupRule, getSearchRestriction(false, expiryDate), inactivityCutoffTimestamp, expiryDate, dryRunString, runId
                );
            }
        } catch (IOException e) {
            log.error("User cleanup: Failed to parse userCleanupRule json from config", e);
            throw new ConfigurationException("CleanupRule was not configured properly.", e);
        }
    }

    @Override
    public UserCleanupResultV1 cleanUsersV2(String jobRunnerKey, String currentUserName, RunAttributes runAttributes, DateTime runTimestamp, String runId) throws ConfigurationException {
        return null;
    }

    /**
     * False for null attributes or an unset flag, which also spares the product lookup in those
     * cases.
     */
    private boolean isJsmCleanup(RunAttributes runAttributes) {
        if (runAttributes == null) {
            return false;
        }
        if (!runAttributes.isJsmCleanup()) {
            return false;
        }

        return hostApp.isProductMatch("jira");
    }

    @Override
    public void optionallyCleanupUser(
            String dryRunString, RunAttributes runAttributes, CleanupRuleDTOV1 cleanupRule, ArrayList<UserSummary> affectedUsersList,
            User user, Directory userDirectory, boolean userInCleanableDirectory
    ) {
        // A dry run always counts as success without touching the user, whatever the mode.
        // Checking it first keeps JSM and group actions from running in test mode.
        boolean success = false;
        if (runAttributes != null && runAttributes.isDryRun()) {
            success = true;
        } else if(isJsmCleanup(runAttributes)) {
            // Starts true and is ANDed with each removal result, so a single failed removal marks
            // the user as not affected.
            success = true; // Must keep track of logically failed removals for jsm license.
            for(Group jsmGroup : hostApp.getJSMGroups()) {
                if(hostApp.isUserInGroup(user.getName(), jsmGroup.getName())) {
                    success = success && hostApp.removeUserFromGroup(user, jsmGroup.getName());
                }
            }
        } else if (cleanupRule.getCleanupAction() == CleanupAction.REMOVE_FROM_GROUP) {
            // Removes only the configured group, and its return value decides whether the user is
            // recorded.
            success = hostApp.removeUserFromGroup(user, cleanupRule.getGroupToRemove());
        } else if(userInCleanableDirectory) {
            success = deactivateUser(userDirectory, user);
        } else {
            log.warn("User {} to be deactivated is in read-only directory.", user.getName());
        }
        if (success) {
            log.debug("{}Adding user {} to affected users", dryRunString,  user.getName());
            // The login attribute is read again for the summary. A null value falls back to the
            // creation date as in getLoginOrCreationDateForUser, and any other value is parsed as
            // millis.
            final String lastLoginMillis = hostApp.getLastLoginMillisFromUserWithAttributes(hostApp.getUserForCleanup(user));

            DateTime lastLogin = lastLoginMillis == null
                    ? new DateTime(((TimestampedUser)user).getCreatedDate())
                    : new DateTime(Long.parseLong(lastLoginMillis));
            affectedUsersList.add(new UserSummary(user.getName(), user.getEmailAddress(), lastLogin.toString(), false, false, false));
        } else {
            log.debug("{}Not adding user {} to affected users", dryRunString, user.getName());
        }
    }

    @Override
    public boolean optionallyCleanupUserV2(String dryRunString, RunAttributes runAttributes, CleanupRuleDTOV2 cleanupRule, List<UserSummaryV2> affectedUsersList, User user, Directory userDirectory, boolean userInCleanableDirectory) {
        throw new UnsupportedOperationException("Not implemented for v1");
    }

    /**
     * Save user cleanup result to json file
     * @param runAttributes Configuration for this run, eg. setting dry run instead of a normal run
     * @param affectedUsersList The list of users that were affected by cleanup
     * @param now The timestamp to be used for this run
     * @return The cleanup result
     */
    @Override
    public UserCleanupResultV1 createAndSaveUserCleanupResult(
            RunAttributes runAttributes, ArrayList<UserSummary> affectedUsersList, DateTime now, String runId,
            CleanupRuleDTOV1 cleanupRule, CleanupMode cleanupMode
    ) {
        // Live runs and runs without attributes are labelled cleaned-users. Only dry runs get
        // dry-run.
        final String name = runAttributes == null || !runAttributes.isDryRun() ? "cleaned-users" : "dry-run";

        // The file-name pattern uses hyphens in the time, so the name contains no colons. The
        // quoted 'Z' is a literal and is appended without converting the time to UTC.
        final DateTimeFormatter filenameDtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH-mm-ss'Z'");
        final DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

        // The name has the form <timestamp>_<label>. Since the timestamp comes first with a fixed
        // width, sorting names as text sorts runs by time.
        final String filenameId = now.toString(filenameDtf) + "_" + name;


        final UserCleanupResultV1 result = new UserCleanupResultV1(filenameId, runId, now.toString(dtf),
                (runAttributes != null && runAttributes.isDryRun()),
                (runAttributes != null && runAttributes.isSimulateCronDate()),
                affectedUsersList.toArray(new UserSummary[0]),
                cleanupRule.getCleanupAction(),
                cleanupRule.getGroupToRemove(),
                cleanupRule.getDaysInactiveThreshold()
                );

        // A dry run maps to DRY_SIMULATED_DATE or DRY according to the simulate flag, and every
        // other run maps to LIVE. The type picks both the folder and how many files that folder
        // keeps.
        final CleanupResultType logtype = runAttributes != null && runAttributes.isDryRun()
                ? runAttributes.isSimulateCronDate() ? CleanupResultType.DRY_SIMULATED_DATE :  CleanupResultType.DRY
                : CleanupResultType.LIVE;

        // Any failure while writing is caught. The affected usernames and emails then go to the
        // system log so the record survives, and the result is still returned to the caller.
        try {
            saveCleanupLogFile(filenameId, logtype, createJsonObjectFromCleanupResult(result), cleanupMode);
        } catch(Exception e) {
            //In case of exception during log save, a list of usernames and email addresses
            // of users affected by cleanup is printed to the system logs

            final List<String> usernamesList = Arrays.stream(result.getAffectedUsers())
                    .map(userSummary -> userSummary.getUsername() + ": " + userSummary.getEmail())
                    .collect(Collectors.toList());

            log.warn("User cleanup: Failed to save UserCleanupResults log to file.", e);
            log.warn("User cleanup: The following users where affected by the cleanup operation:");
            usernamesList.forEach(log::warn);
        }

        return result;
    }

    @Override
    public UserCleanupResultV1 createAndSaveUserCleanupResultV2(
            RunAttributes runAttributes,
            List<UserSummaryV2> affectedUsersList,
            DateTime inactivityCutoffTimestamp,
            String runId,
            CleanupRuleDTOV2 cleanupRule,
            CleanupMode cleanupMode
    ) {
        throw new UnsupportedOperationException("Not implemented for v1");
    }

    public UserCleanupResultV1[] getCleanupLog(CleanupLogAttributes cleanupLogAttributes) {
        // The JSM flag picks which mode's base directory is read.
        final CleanupMode cleanupMode = cleanupLogAttributes.getJsmCleanup() ? CleanupMode.JSM : CleanupMode.USERS;

        final CleanupResultType[] cleanupResultTypes;
        // includeAllLogs overrides the dry-run and simulate flags. Otherwise the flags choose
        // exactly one log type.
        if (cleanupLogAttributes.getIncludeAllLogs()) {
            cleanupResultTypes = CLEANUP_RESULT_TYPES;
        } else if (cleanupLogAttributes.isDryRun()) {
            if (cleanupLogAttributes.isSimulateCronDate()) {
                cleanupResultTypes = new CleanupResultType[]{ CleanupResultType.DRY_SIMULATED_DATE };
            } else {
                cleanupResultTypes = new CleanupResultType[]{ CleanupResultType.DRY };
            }
        } else {
            cleanupResultTypes = new CleanupResultType[]{ CleanupResultType.LIVE };
        }
        return getUserCleanupResultsFromFiles(cleanupResultTypes, cleanupMode);
    }

    /**
     * Fetch UserCleanupResult objects from saved files
     * @param cleanupResultTypes What type of results you want to fetch
     * @return UserCleanupResult objects
     */
    @Override
    public UserCleanupResultV1[] getUserCleanupResultsFromFiles(CleanupResultType[] cleanupResultTypes, CleanupMode cleanupMode) {
        File baseDirectory = new File(hostApp.getHomeDirectory(), CleanupUtils.getCleanupDirName(cleanupMode));

        List<UserCleanupResultV1> result = new ArrayList<>();

        final ObjectReader jsonReader = jsonWrapper.objectReader();

        List<CleanupResultType> list = Arrays.asList(cleanupResultTypes);
        list.forEach(logType -> {
            File directory = getDirectoryFromResultType(baseDirectory, logType);
            File[] filesInDir = directory.listFiles();
            // listFiles gives null when the folder does not exist or cannot be read, and this is
            // treated as an empty folder.
            List<File> files = Arrays.asList(filesInDir == null ? new File[0] : filesInDir);

            files.forEach(file -> {
                try (InputStream is = new FileInputStream(file)) {
                    final String jsonText = IOUtils.toString(is, StandardCharsets.UTF_8);
                    if (jsonText != null && jsonText.length() > 0) {
                        UserCleanupResultV1 userCleanupResult;
                        try {
                            userCleanupResult = jsonReader.readValue(jsonText, UserCleanupResultV1.class);
                            result.add(userCleanupResult);
                        } catch (UnrecognizedPropertyException e) {
                            // Check for UserCleanupResult objects generated with earlier versions
                            final UserCleanupResultV1 userCleanupResultV1 = jsonReader.without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(jsonText, UserCleanupResultV1.class);
                            userCleanupResult = new UserCleanupResultV1(
                                    userCleanupResultV1.getFilenameId(),
                                    userCleanupResultV1.getRunId(),
                                    userCleanupResultV1.getDateTimeUTC(),
                                    userCleanupResultV1.getDryRun(),
                                    userCleanupResultV1.getSimulateCronDate(),
                                    userCleanupResultV1.getAffectedUsers(),
                                    userCleanupResultV1.getCleanupAction(),
                                    userCleanupResultV1.getGroupToRemove(),
                                    userCleanupResultV1.getDaysInactiveThreshold()
                            );
                            result.add(userCleanupResult);
                        }
                    }
                } catch (IOException e) {
                    log.warn("User cleanup: Failed to get cleanup result from file: " + file.getName(), e);
                }
            });
        });
        // Sorted by filenameId, which begins with the formatted timestamp, so entries come back
        // oldest first. The pre-sized array passed to toArray receives the sorted list.
        UserCleanupResultV1[] array = result.stream().sorted(Comparator.comparing(UserCleanupResultV1::getFilenameId)).collect(Collectors.toList()).toArray(result.toArray(new UserCleanupResultV1[0]));
        return array;
    }

    @Override
    public File getDirectoryFromResultType(File parentDir, CleanupResultType logType) {
        File directory;
        switch (logType) {
            case DRY:
                directory = new File(parentDir,"dryRuns");
                break;
            case DRY_SIMULATED_DATE:
                directory = new File(parentDir,"dryRunsWithSimulatedDate");
                break;
            case LIVE:
            default:
                directory = new File(parentDir,"liveCleanupLogs");
                break;
        }
        return directory;
    }

    /**
     * Save cleanup log to disc
     */
    @Override
    public void saveCleanupLogFile(String filenameId, CleanupResultType cleanupResultType, JSONObject jsonData, CleanupMode cleanupMode) throws IOException {
        final File baseDirectory = new File(hostApp.getHomeDirectory(), CleanupUtils.getCleanupDirName(cleanupMode));

        final File directory;
        boolean isDry = true;
        switch (cleanupResultType) {
            case DRY:
                directory = new File(baseDirectory, "dryRuns");
                break;
            case DRY_SIMULATED_DATE:
                directory = new File(baseDirectory, "dryRunsWithSimulatedDate");
                break;
            case LIVE:
            default:
                isDry = false;
                directory = new File(baseDirectory, "liveCleanupLogs");
                break;
        }

        final File[] filesInDir = directory.listFiles();
        final int maxNofFiles = isDry ? 1 : 5;
        // Pruning runs only when the folder already exists and is full. Live with 6 files deletes
        // the 2 oldest by modification time, leaving 4 before the new file makes 5. Dry with 1
        // file deletes it.
        if(filesInDir != null && filesInDir.length >= maxNofFiles) {
            final List<File> sortedFiles = Arrays.stream(filesInDir).sorted(Comparator.comparingLong(File::lastModified)).collect(Collectors.toList());
            // Remove the oldest files until there is room for the new one
            while(sortedFiles.size() > maxNofFiles -1 ) {
                clearCleanupLogFile(sortedFiles.get(0).getName(), cleanupResultType, cleanupMode);
                sortedFiles.remove(0);
            }
        }

        final File file = new File(directory, filenameId);
        // Commons IO creates missing parent folders, so the first save for a type also creates its
        // folder.
        FileUtils.writeStringToFile(file, jsonData.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Delete cleanup log file, or clear its content if deletion fails
     */
    @Override
    public boolean clearCleanupLogFile(String filenameId, CleanupResultType cleanupResultType, CleanupMode cleanupMode) {
        try {
            File baseDirectory = new File(hostApp.getHomeDirectory(), CleanupUtils.getCleanupDirName(cleanupMode));
            File directory = getDirectoryFromResultType(baseDirectory, cleanupResultType);
            File fileToDelete = new File(directory, filenameId);

            Path filePath = Paths.get(fileToDelete.getPath());
            // The path is not normalised, so a name such as ../x gives a parent ending in .. and
            // sub/x gives a deeper parent. Both differ from the folder and are refused.
            if(filePath.getParent() == null || !filePath.getParent().equals(Paths.get(directory.getPath()))) {
                SanitizedLogStatement.of(filenameId).andThenLog(id -> log.warn("The file path does not seem to target the correct directory. Bailing deletion of file {}", id));
                return false;
            }

            boolean success = false;

            // There is a backup-option of simply overwriting the file content instead of deleting it.
            // Attempt to delete the file 3 times, in case the first attempt should fail.
            for (int i = 0; i < 3; i++) {
                boolean deleted;
                try {
                    deleted = Files.deleteIfExists(filePath);
                } catch (FileSystemException deleteFailure) {
                    deleted = false;
                }
                if (deleted || Files.notExists(filePath)) {
                    success = true;
                    break;
                } else {
                    try {
                        //Attempt to overwrite the file content instead
                        log.debug("User cleanup: Delete of logfile failed, attempt to clear file contents instead");
                        // Blanking sets success but does not end the loop, so later rounds still
                        // try the real delete. A blanked file is skipped on read because its text
                        // is empty.
                        FileUtils.writeStringToFile(fileToDelete, "", StandardCharsets.UTF_8);
                        success = true;
                    } catch (IOException e) {
                        String msg = "User cleanup: Delete of logfile failed, tried to clear file contents instead. Also failed to clear file contents: " + filenameId;
                        SanitizedLogStatement.of(msg).andThenLog(m -> log.error(msg, e));
                    }
                }
            }
            if (!success) {
                String msg = "User cleanup: unable to delete file: " + filenameId;
                SanitizedLogStatement.of(msg).andThenLog(m -> log.warn(msg));
            }
            return success;
        } catch (IOException e) {
            String msg = "User cleanup: something went wrong trying to delete file: " + filenameId;
            SanitizedLogStatement.of(msg).andThenLog(m -> log.error(msg, e));
        }

        return false;
    }

    /**
     * Serialises with the shared writer and re-parses into org.json. On a serialisation error an
     * empty object is returned, so the saved file would hold {}.
     */
    private JSONObject createJsonObjectFromCleanupResult(UserCleanupResultV1 result) {
        ObjectWriter objectWriter = jsonWrapper.objectWriter();
        try {
            String jsonStr = objectWriter.writeValueAsString(result);
            return new JSONObject(jsonStr);
        } catch (JsonProcessingException e) {
            return new JSONObject();
        }
    }

    /**
     * Strict comparison, so a date exactly equal to expiryDate is kept.
     */
    private boolean shouldCleanupUser(DateTime lastUsed, DateTime expiryDate) {
        return lastUsed.isBefore(expiryDate);
    }

    /**
     * Deactivates by rewriting the user with the same name, display name and email but active set
     * to false. Any exception is logged and reported as false, so the user is not added to the
     * affected list.
     */
    @Override
    public boolean deactivateUser(Directory directory, User user) {
        try {
            hostApp.updateUser(directory, user.getName(), user.getDisplayName(), user.getEmailAddress(), false);
            return true;
        } catch (Exception e) {
            log.error("User cleanup: Failed to deactivate user " + user.getName(), e);
            return false;
        }
    }

}
