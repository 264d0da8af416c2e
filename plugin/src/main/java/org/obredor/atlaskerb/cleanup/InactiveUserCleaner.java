/*
 * Finds users who have not logged in, or were created and never logged in, within a configured
 * number of days, and either deactivates them, removes them from a configured group, or removes
 * them from the JSM groups, then records each run as a JSON log file. cleanUsers is the entry
 * point: it reads the CleanupRule for the mode, derives a cutoff and an expiry date, builds a
 * Crowd search restriction and hands off to doUserCleanup or doJsmLicenseCleanup. Both of those
 * filter candidates through the directory and whitelist rules, act on each user through
 * optionallyCleanupUser, and finish in createAndSaveUserCleanupResult, which writes through
 * saveCleanupLogFile. Per-mode run status and last run ids are held in atomic references so other
 * threads can read them. A long loop stops early when the host reports the status as NOT_RUN.
 */
package org.obredor.atlaskerb.cleanup;

import com.atlassian.config.ConfigurationException;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.PropertyImpl;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.obtetro.cron.CronExpressionHandler;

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
import obredor.shaded.com.fasterxml.jackson.databind.ObjectReader;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectWriter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.JiraHostApp;
import org.obredor.atlaskerb.identityproviders.model.GroupMembershipChangeResult;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupLogAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupRule;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserCleanupResult;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserSummary;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupAction;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupResultType;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.obredor.atlaskerb.utils.CleanupUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InactiveUserCleaner {
    /**
     * Cleanup progress is logged here at debug, info and warn, and the per-user listing of
     * doTraceLogRun appears only when this logger has trace enabled.
     */
    private static final Logger log = LoggerFactory.getLogger(InactiveUserCleaner.class);

    /**
     * Cap on how many affected users each result loaded from disk keeps; larger arrays are cut to
     * their first 100000 entries before being returned.
     */
    private static final int MAXIMUM_USERS_SENT_TO_GUI = 100000;
    /**
     * Unchecked so it can leave the user loops at once; both cleanup methods catch it and still
     * save and return the users affected so far.
     */
    static class BreakException extends RuntimeException {

    }

    public enum CleanupStatus {
        NOT_RUN,
        RUNNING,
        FAILED,
        SUCCESS
    }

    /**
     * Immutable pair of statuses, one per cleanup mode, so a single AtomicReference swap updates
     * one mode while carrying the other over unchanged.
     */
    private static class CleanupState {
        private final CleanupStatus jsmStatus;
        private final CleanupStatus userStatus;

        CleanupState(final CleanupStatus jsmStatus, final CleanupStatus userStatus) {
            this.jsmStatus = jsmStatus;
            this.userStatus = userStatus;
        }
        /**
         * USERS selects the user status; every other mode, including JSM, selects the JSM status.
         */
        CleanupStatus getStatus(CleanupMode cleanupMode) {
             if(cleanupMode == CleanupMode.USERS) {
                 return userStatus;
             } else {
                 return jsmStatus;
             }
        }
        /**
         * Tells whether the given status already holds for the mode; a null status matches only a
         * null current value, so equals is never called on null.
         */
        boolean isCurrent(CleanupStatus status, CleanupMode cleanupMode) {
            CleanupStatus currentStatus;
            if(cleanupMode == CleanupMode.USERS) {
                currentStatus = userStatus;
            } else {
                currentStatus = jsmStatus;
            }
            if(status == null) {
                return currentStatus == null;
            } else {
                return status.equals(currentStatus);
            }
        }
    }

    final JsonWrapper jsonWrapper;
    final KerbConfManager kerbConfManager;
    final CrowdService crowdService;
    final CrowdDirectoryService crowdDirectoryService;
    final HostApp hostApp;
    /**
     * Optional; when null, group removal goes straight to the host app. Volatile so a cleaner set
     * from another thread is seen by the cleanup thread.
     */
    private volatile MembershipSoftCleaner membershipSoftCleaner;
    /**
     * Starts as NOT_RUN for both modes and is only ever replaced by a new CleanupState, never
     * mutated.
     */
    private final AtomicReference<CleanupState> state;
    /**
     * Starts as an empty string until a run id is recorded.
     */
    private final AtomicReference<String> lastUserCleanupRunId;
    private final AtomicReference<String> lastJsmCleanupRunId;


    /**
     * A single daemon thread named User-Cleanup-N, so at most one submitted task runs at a time
     * and the pool does not keep the JVM alive.
     */
    private final ExecutorService workers;

    public ExecutorService getWorkers() {
        return workers;
    }

    public InactiveUserCleaner(HostApp hostApp, KerbConfManager kerbConfManager, CrowdService crowdService, CrowdDirectoryService crowdDirectoryService, JsonWrapper jsonWrapper) {
        this.hostApp = hostApp;
        this.jsonWrapper = jsonWrapper;
        this.crowdService = crowdService;
        this.crowdDirectoryService = crowdDirectoryService;
        this.kerbConfManager = kerbConfManager;
        state = new AtomicReference<>(new CleanupState(CleanupStatus.NOT_RUN, CleanupStatus.NOT_RUN));
        lastUserCleanupRunId = new AtomicReference<>("");
        lastJsmCleanupRunId = new AtomicReference<>("");
        // Guava's ThreadFactoryBuilder fills %d with a counter, giving names such as
        // User-Cleanup-0.
        workers = Executors
                .newFixedThreadPool(
                        1,
                        new ThreadFactoryBuilder()
                                .setDaemon(true)
                                .setNameFormat("User-Cleanup-%d")
                                .build());
    }

    public CleanupStatus getUserCleanupExecuteStatus() {
        return state.get().getStatus(CleanupMode.USERS);
    }
    public CleanupStatus getJsmCleanupExecuteStatus() {
        return state.get().getStatus(CleanupMode.JSM);
    }

    /**
     * Skips the swap when the status is already current; otherwise rebuilds the state from the
     * latest value so a JSM status set concurrently is kept.
     */
    public void setUserCleanupExecuteStatus(CleanupStatus status) {
        if(!this.state.get().isCurrent(status, CleanupMode.USERS)) {
            this.state.updateAndGet(current -> new CleanupState(current.jsmStatus, status));
        }
    }
    /**
     * Mirror of the user setter: only the JSM half changes and the user half is copied from the
     * current state.
     */
    public void setJsmCleanupExecuteStatus(CleanupStatus status) {
        if(!this.state.get().isCurrent(status, CleanupMode.JSM)) {
            this.state.updateAndGet(current -> new CleanupState(status, current.userStatus));
        }
    }


    public String getUserCleanupLastRunId() {
        return lastUserCleanupRunId.get();
    }

    public String getJsmCleanupLastRunId() {
        return lastJsmCleanupRunId.get();
    }

    public void setUserCleanupLastRunId(String runId) {
        this.lastUserCleanupRunId.set(runId);
    }

    public void setJsmCleanupLastRunId(String runId) {
        this.lastJsmCleanupRunId.set(runId);
    }

    /**
     * Parses the mode's rule JSON with the shared reader; a parse failure surfaces as IOException,
     * which cleanUsers turns into a ConfigurationException.
     */
    private CleanupRule getCleanupRule(CleanupMode cleanupMode) throws ConfigurationException, IOException {
        ObjectReader objectReader = jsonWrapper.objectReader();
        final CleanupRule cleanupRule =
                objectReader.readValue(kerbConfManager.getCleanupRuleJSONString(cleanupMode), CleanupRule.class);

        // Jackson returns null for JSON content such as the literal null, so an absent rule stops
        // the run with a ConfigurationException.
        if (cleanupRule == null) {
            log.warn("User cleanup: Could not find CleanupRule. Skipping user cleanup");
            throw new ConfigurationException("Could not find CleanupRule. Skipping user cleanup");
        }
        return cleanupRule;
    }

    /**
     * Returns the instant that inactivity is measured back from; cleanUsers then rounds it to
     * midnight and subtracts the threshold to get the expiry date.
     */
    private DateTime getInactivityCutoffTimestamp(CleanupRule cleanupRule, DryRunAttributes dryRunAttributes, DateTime runTimestamp) throws ConfigurationException {
        final int daysInactiveThreshold = cleanupRule.getDaysInactiveThreshold();
        // A threshold of zero or below, which also covers an absent value read as 0, aborts the
        // run before any search.
        if (daysInactiveThreshold < 1) {
            log.warn("User cleanup: Missing daysInactiveThreshold or daysInactiveThreshold less than 1");
            throw new ConfigurationException("Missing daysInactiveThreshold");
        }
        DateTime inactivityCutoffTimestamp;

        // Only a dry run that asks for a simulated cron date looks ahead; it measures inactivity
        // as of the next scheduled execution, so users who will cross the threshold by then are
        // included.
        if (dryRunAttributes != null && dryRunAttributes.isDryRun() && dryRunAttributes.isSimulateCronDate()) {
            if(cleanupRule.getCronAttributes() != null && cleanupRule.getCronAttributes().getCronSpringSchedule() != null) {
                CronExpressionHandler generator = new CronExpressionHandler(cleanupRule.getCronAttributes().getCronSpringSchedule());
                // next is given the current wall-clock time, not runTimestamp, so the simulated
                // date is the next firing after the moment this runs.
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
     * Builds the Crowd filter for the candidate search; expiryDate is the cutoff derived in
     * cleanUsers.
     */
    private SearchRestriction getSearchRestriction(boolean isJsmCleanup, DateTime expiryDate, boolean traceSearch) {
        final SearchRestriction activePartialSearchRestriction =
                Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(true);
        final SearchRestriction createdDateOlderThanThresholdRestriction =
                Restriction.on(UserTermKeys.CREATED_DATE).lessThan(expiryDate.toDate());

        // Last-login values are stored as strings, so the cutoff is zero-padded to 13 digits to
        // make string order match numeric order: 123456 ms becomes 0000000123456, which sorts
        // before 0000001000000.
        final SearchRestriction lastLoginRestriction =
                new BooleanRestrictionImpl(
                        BooleanRestriction.BooleanLogic.OR,
                        Restriction.on(new PropertyImpl<>(hostApp.getLastLoginParameter(), String.class)).isNull(),
                        Restriction.on(new PropertyImpl<>(hostApp.getLastLoginParameter(), String.class))
                                .lessThan(String.format("%013d", expiryDate.getMillis())));

        // The trace search is unrestricted and includes all users
        if (traceSearch)
            return NullRestrictionImpl.INSTANCE;

        // JSM cleanup filters only on active and created before expiry; inactivity for licences is
        // judged later by the host app.
        if (isJsmCleanup) {
                return new BooleanRestrictionImpl(
                        BooleanRestriction.BooleanLogic.AND,
                        activePartialSearchRestriction,
                        createdDateOlderThanThresholdRestriction);
        }

        // User cleanup needs all three: active, created before expiry, and either no last login or
        // one before expiry.
        return new BooleanRestrictionImpl(
                BooleanRestriction.BooleanLogic.AND,
                activePartialSearchRestriction,
                createdDateOlderThanThresholdRestriction,
                lastLoginRestriction);
    }

    /**
     * Validates the rule for the chosen action and logs the start of the run; only the
     * group-removal action needs groupToRemove.
     */
    private void controlCleanupConfiguration(CleanupRule cleanupRule, DryRunAttributes dryRunAttributes, boolean isRemoveFromGroupAction) throws ConfigurationException {
        final String groupToRemoveConfig = cleanupRule.getGroupToRemove();
        // Both null and an empty string count as missing.
        if (isRemoveFromGroupAction && (groupToRemoveConfig == null || groupToRemoveConfig.length() == 0)) {
            log.warn(
                    "User cleanup: CleanupRule was not configured. Missing groupToRemove value. Skipping user cleanup");
            throw new ConfigurationException("CleanupRule was not configured. Missing groupToRemove value.");
        }
        log.info("{}User cleanup: Starting user cleanup. {} users not logged in for past {} days",
                (dryRunAttributes != null && dryRunAttributes.isDryRun() ? "Test run: " : "Real run: "),
                (isRemoveFromGroupAction ? "Removing " + groupToRemoveConfig + " from" : "Deactivating"),
                cleanupRule.getDaysInactiveThreshold());
    }
    /**
     * JSM runs never use group removal even if the rule says REMOVE_FROM_GROUP, because they
     * remove JSM groups instead.
     */
    private boolean getIsRemoveFromGroupAction(final DryRunAttributes dryRunAttributes, final CleanupRule cleanupRule) {
        return !(dryRunAttributes != null && dryRunAttributes.isJsmCleanup())
                && cleanupRule.getCleanupAction() == CleanupAction.REMOVE_FROM_GROUP;
    }

    /**
     * Returns every matching user, with no result limit; for group removal with a resolved group
     * the search is narrowed to that group's direct member users.
     */
    private Iterable<User> getUsersWithSearchRestriction(boolean isRemoveFromGroupAction, Group groupToRemoveGroup,
                                                         SearchRestriction searchRestriction) {
        Query<User> query;
        // If the group name does not resolve to a group, the search falls back to all users
        // matching the restriction.
        if(isRemoveFromGroupAction && groupToRemoveGroup != null) {
            query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                    .with(searchRestriction)
                    .childrenOf(EntityDescriptor.group())
                    .withName(groupToRemoveGroup.getName())
                    .returningAtMost(EntityQuery.ALL_RESULTS);
        } else {
            query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                    .with(searchRestriction)
                    .returningAtMost(EntityQuery.ALL_RESULTS);
        }

        return crowdService.search(query);
    }

    /**
     * Blank entries are dropped, so an empty or whitespace name never excludes a directory.
     */
    private List<String> getDirectoryExclusionList(CleanupRule cleanupRule) {
        return cleanupRule.getDirectoriesWhitelist() != null ? Arrays.stream(cleanupRule.getDirectoriesWhitelist()).filter(StringUtils::isNotBlank).collect(
                Collectors.toList()) : Collections.emptyList();
    }

    /**
     * Only directories the host reports as writable can be deactivated in; names from the rule's
     * directory list are subtracted from them.
     */
    private List<Long> getCleanableDirectoryIds(CleanupRule cleanupRule, List<String> directoryExclusionList) {
        //We're only allowed to deactivate users in "writable" directories
        Set<Directory> writableUserDirectories = hostApp.getWritableUserDirectories();

        // Uses the raw array to decide whether to filter; an array holding only blanks filters
        // against an empty list and keeps all writable directories.
        final Set<Directory> cleanableDirectories = cleanupRule.getDirectoriesWhitelist() == null ? writableUserDirectories :
                writableUserDirectories
                        .stream()
                        .filter(directory -> directoryExclusionList.stream()
                                .noneMatch(directoryName -> directoryName.equals(directory.getName())))
                        .collect(Collectors.toSet());

        // Ids only, so callers can test membership with a user's getDirectoryId.
        return cleanableDirectories
                .stream()
                .map(Directory::getId)
                .collect(Collectors.toList());
    }

    /**
     * Returns usernames that are members of any group named in the rule, for callers to protect
     * from cleanup.
     */
    private Set<String> getWhitelistedUserNames(CleanupRule cleanupRule) {
        // Create whitelist of users in the groups to be excluded
        String[] groupsWhitelistConfig = cleanupRule.getGroupsWhitelist();
        // Names that hostApp.getGroup cannot resolve are dropped by the nonNull filter before the
        // query.
        final List<Group> groupWhitelist =
                groupsWhitelistConfig == null ? Collections.emptyList() : Arrays.stream(groupsWhitelistConfig)
                        .filter(StringUtils::isNotBlank)
                        .map(hostApp::getGroup)
                        .collect(Collectors.toList());
        final Iterable<String> usernamesInWhitelistedGroups = crowdService.search(QueryBuilder
                .queryFor(String.class, EntityDescriptor.user())
                .childrenOf(EntityDescriptor.group())
                .withNames(groupWhitelist.stream()
                        .filter(Objects::nonNull)
                        .map(Group::getName)
                        .toArray(String[]::new))
                .returningAtMost(EntityQuery.ALL_RESULTS));

        // A set, so a user in several whitelisted groups appears once and lookups are constant
        // time.
        return StreamSupport.stream(usernamesInWhitelistedGroups.spliterator(),false).collect(Collectors.toSet());
    }

    /**
     * Unlike getCleanableDirectoryIds this is drawn from all directories, read-only ones included,
     * because group removal can act on any of them.
     */
    private Set<Long> getExcludedDirectoryIds(List<Directory> allDirectories, List<String> directoryExclusionList) {
        return allDirectories.stream()
                .filter(directory -> directoryExclusionList.contains(directory.getName()))
                .map(Directory::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Decides whether one searched user is a candidate; the date check happens later in
     * maybeCleanupUser.
     */
    private boolean isUserEligibleForCleanup(String currentUserName, User user, CleanupRule cleanupRule,
                                             boolean isNotSimulatedDateOrNotDryRun, boolean isRemoveFromGroupAction,
                                             List<Long> cleanableDirectoryIds, Set<Long> excludedDirectoryIds,
                                             Set<String> whitelistedUserNames) {
        // The current user is protected unless this is a dry run with a simulated cron date. The
        // rule's owner and whitelisted users are always protected.
        boolean isCurrentLoggedInUser = currentUserName != null && isNotSimulatedDateOrNotDryRun
                && currentUserName.equals(user.getName());
        // The user who last changed the rule is never cleaned, in any mode of run.
        boolean isCurrentCleanupRuleOwner =
                cleanupRule.getChangedByUsername() != null && cleanupRule.getChangedByUsername().equals(user.getName());
        boolean isUserWhitelisted = whitelistedUserNames.contains(user.getName());
        // Inactive users are skipped even though the search already asked for active ones.
        if (isCurrentCleanupRuleOwner || isCurrentLoggedInUser || !user.isActive() || isUserWhitelisted)
            return false;

        // We deactivate only in cleanable directories, but can remove from group in ANY directory that's not excluded
        return isRemoveFromGroupAction && !excludedDirectoryIds.contains(user.getDirectoryId()) ||
                cleanableDirectoryIds.contains(user.getDirectoryId());
    }

    /**
     * True when the directory is not excluded or is cleanable; a directory that is both excluded
     * and cleanable still passes through the second test.
     */
    private boolean isUserEligibleForJSMCleanup(long directoryId, List<Long> cleanableDirectoryIds,  Set<Long> excludedDirectoryIds){
        return !excludedDirectoryIds.contains(directoryId) || cleanableDirectoryIds.contains(directoryId);
    }

    /**
     * Matches on the directory id; if no directory matches, Optional.get throws
     * NoSuchElementException and ends the run.
     */
    private Directory getUserDirectory(List<Directory> allDirectories, User user) {
        return allDirectories.stream()
                .filter(directory -> directory.getId() == user.getDirectoryId())
                .findFirst()
                .get();
    }

    /**
     * The right element says whether the date is a real login (true) or the creation date used
     * because there is no login yet (false).
     */
    private ImmutablePair<DateTime, Boolean> getLoginOrCreationDateForUser(User user) {
        final UserWithAttributes userWithAttributes = hostApp.getUserForCleanup(user);
        String lastLoginMillis = hostApp.getLastLoginMillisFromUserWithAttributes(userWithAttributes);
        // A numeric attribute is read as epoch milliseconds.
        if (NumberUtils.isCreatable(lastLoginMillis)) {
            return new ImmutablePair<>(new DateTime(Long.parseLong(lastLoginMillis)), true);
        } else if(lastLoginMillis == null) {
            // Assumes the search returns TimestampedUser instances; the cast fails with
            // ClassCastException otherwise.
            return new ImmutablePair<>(new DateTime(((TimestampedUser)user).getCreatedDate()), false);
        }

        // A non-null value that is not a number yields null, and doUserCleanup then skips that
        // user entirely.
        return null;
    }

    /**
     * Applies the date test to one eligible user and, if they are past the expiry date, passes
     * them on to be acted on or recorded.
     */
    private void maybeCleanupUser(boolean hasLoggedIn, String dryRunString, User user,
                                  DateTime lastLoginOrCreationDate, DateTime expiryDate, CleanupRule cleanupRule,
                                  DryRunAttributes dryRunAttributes, Directory userDirectory, List<Long> cleanableDirectoryIds,
                                  ArrayList<UserSummary> affectedUsersList) {
        if(hasLoggedIn) {
            log.debug("{}Checking if user {} should be cleaned. Lastlogin: {}", dryRunString, user.getName(),
                    lastLoginOrCreationDate);
        } else {
            log.debug("{}Checking if user {} should be cleaned. created: {}", dryRunString, user.getName(),
                    lastLoginOrCreationDate);
        }
        // Users whose date is on or after the expiry date are left untouched and not recorded.
        if (!shouldCleanupUser(lastLoginOrCreationDate, expiryDate)) return;
        if(hasLoggedIn) {
            log.info("{}User cleanup: Cleaning user {}. Not logged in for more than {} days", dryRunString,
                    user.getName(), cleanupRule.getDaysInactiveThreshold());
        } else {
            log.info("{}User cleanup: Cleaning user {}. Created more than {} days ago but never logged in.",
                    dryRunString, user.getName(), cleanupRule.getDaysInactiveThreshold());
        }
        // The last flag tells optionallyCleanupUser whether deactivation is allowed for this
        // user's directory.
        optionallyCleanupUser(dryRunString, dryRunAttributes, cleanupRule, affectedUsersList, user,
                userDirectory, cleanableDirectoryIds.contains(user.getDirectoryId()));
    }

    /**
     * Turns searched users into Jira application users for the licence check, leaving out everyone
     * in a whitelisted group; the cast requires a Jira host.
     */
    private List<ApplicationUser> getApplicationUsers(Iterable<User> users, CleanupRule cleanupRule) {
        // Create whitelist of users in the groups to be excluded
        Set<String> whitelistedUserNames = getWhitelistedUserNames(cleanupRule);
        List<ApplicationUser> userList = new ArrayList<>();
        users
                .forEach(user -> {
                    if (!whitelistedUserNames.contains(user.getName())) {
                        userList.add(((JiraHostApp)hostApp).getApplicationUser(user.getName()));
                    }
                });
        return userList;
    }

    /**
     * Runs the user-mode cleanup over the search results, or only logs them when traceLogRun is
     * set; returns null in trace mode and otherwise the saved result.
     */
    public UserCleanupResult doUserCleanup(
            String currentUserName,
            DryRunAttributes dryRunAttributes,
            CleanupRule cleanupRule,
            SearchRestriction searchRestriction,
            DateTime inactivityCutoffTimestamp,
            DateTime expiryDate,
            String dryRunString,
            String runId,
            boolean traceLogRun) throws ConfigurationException {

        final boolean isRemoveFromGroupAction = getIsRemoveFromGroupAction(dryRunAttributes, cleanupRule);
        // Throws before any search when group removal has no group configured.
        controlCleanupConfiguration(cleanupRule, dryRunAttributes, isRemoveFromGroupAction);
        final Group groupToRemoveGroup = isRemoveFromGroupAction ? hostApp.getGroup(cleanupRule.getGroupToRemove()) : null;
        final Iterable<User> users = getUsersWithSearchRestriction(isRemoveFromGroupAction, groupToRemoveGroup, searchRestriction);

        // A trace run only lists what the search found; nothing is acted on or saved.
        if (traceLogRun) {
            doTraceLogRun(users);
            return null;
        }

        List<String> directoryExclusionList = getDirectoryExclusionList(cleanupRule);

        List<Long> cleanableDirectoryIds = getCleanableDirectoryIds(cleanupRule, directoryExclusionList);
        // Fetched once per run so each user is tested against the same set.
        Set<String> whitelistedUserNames = getWhitelistedUserNames(cleanupRule);

        int countAnalysedUsers = 0;
        log.debug("{} Starting to analyse how many users need to be cleaned.", dryRunString);
        // This is true when there are no attributes, simulateCronDate is false or the run is live.
        boolean isNotSimulatedDateOrNotDryRun = dryRunAttributes == null || !dryRunAttributes.isSimulateCronDate() || !dryRunAttributes.isDryRun();
        final List<Directory> allDirectories = crowdDirectoryService.findAllDirectories();
        Set<Long> excludedDirectoryIds =  getExcludedDirectoryIds(allDirectories, directoryExclusionList);
        Iterator<User> usersIterator = users.iterator();
        ArrayList<UserSummary> affectedUsersList = new ArrayList<>();
        try {
            while (usersIterator.hasNext()) {
                User user = usersIterator.next();
                // The status is checked before each user, so a cancel stops the loop at the next
                // user and the partial list is still saved.
                if(hostApp.getUserCleanupExecuteStatus() == CleanupStatus.NOT_RUN) {
                    throw new BreakException();
                }
                if (isUserEligibleForCleanup(currentUserName, user, cleanupRule, isNotSimulatedDateOrNotDryRun, isRemoveFromGroupAction, cleanableDirectoryIds, excludedDirectoryIds , whitelistedUserNames)) {
                    Directory userDirectory = getUserDirectory(allDirectories, user);

                    ImmutablePair<DateTime, Boolean> loginOrCreationDate = getLoginOrCreationDateForUser(user);
                    // A null pair means the last-login attribute held a non-numeric value; such
                    // users are skipped.
                    if(loginOrCreationDate != null) {
                        maybeCleanupUser(loginOrCreationDate.getRight(), dryRunString, user, loginOrCreationDate.getLeft(), expiryDate,
                                cleanupRule, dryRunAttributes, userDirectory, cleanableDirectoryIds, affectedUsersList);
                    }
                }
                // Counts every user the search returned, eligible or not.
                countAnalysedUsers++;
            }
            log.debug("{}Analysed {} users where {} were relevant for cleaning. ", dryRunString, countAnalysedUsers,
                    affectedUsersList.size());

        } catch (BreakException e) {
            log.warn("User cleanup: Cleanup process was cancelled mid run. " + affectedUsersList.size() + " users were affected before cancel. You can find complete list of affected users in the user cleanup log directory");
        }
        // Reached on both normal completion and cancellation, so a log file is written either way.
        return createAndSaveUserCleanupResult(dryRunAttributes, affectedUsersList, inactivityCutoffTimestamp, runId,
                cleanupRule, CleanupMode.USERS);
    }

    /**
     * Logs each found user with active flag, last login and creation date, then the total; reads
     * attributes per user, so it costs one lookup per result.
     */
    private void doTraceLogRun(Iterable<User> users) {
        log.trace("User cleanup: Users found in the relevant search (both active, inactive). Not all these are not due for cleaning, typically because they are in read-only directories or inactive:");
        int count = 0;
        for (User user : users) {
            UserWithAttributes userWithAttributes = hostApp.getUserForCleanup(user);
            String lastLoginMillis = hostApp.getLastLoginMillisFromUserWithAttributes(userWithAttributes);
            DateTime lastLoginDate = null;
            // A missing or non-numeric last login is logged as null.
            if (NumberUtils.isCreatable(lastLoginMillis)) {
                lastLoginDate = new DateTime(Long.parseLong(lastLoginMillis));
            }
            log.trace("Username: {} isActive: {} lastAuthenticated: {} createdDate: {}", user.getName(),
                    userWithAttributes.isActive(), lastLoginDate, new DateTime(((TimestampedUser)user).getCreatedDate()));
            count++;
        }
        log.trace("User cleanup: Found {} users in the relevant search", count);
    }

    /**
     * JSM licence mode: the host app chooses which of the non-whitelisted searched users are
     * inactive, and each one in an accepted directory loses its JSM group memberships.
     */
    public UserCleanupResult doJsmLicenseCleanup(
            String currentUserName,
            DryRunAttributes dryRunAttributes,
            CleanupRule cleanupRule,
            DateTime inactivityCutoffTimestamp,
            SearchRestriction searchRestriction,
            String dryRunString,
            String runId) throws ConfigurationException {

        // false: the JSM path never checks groupToRemove.
        controlCleanupConfiguration(cleanupRule, dryRunAttributes, false);
        final Iterable<User> users = getUsersWithSearchRestriction(false, null, searchRestriction);

        List<String> directoryExclusionList = getDirectoryExclusionList(cleanupRule);

        List<Long> cleanableDirectoryIds = getCleanableDirectoryIds(cleanupRule, directoryExclusionList);
        List<ApplicationUser> userList = getApplicationUsers(users, cleanupRule);

        ArrayList<UserSummary> affectedUsersList = new ArrayList<>();
        List<Directory> allDirectories = crowdDirectoryService.findAllDirectories();
        try{

            // The host receives the current user and the threshold; which users it returns as
            // inactive is decided there.
            List<ApplicationUser> inactiveUsers = ((JiraHostApp)hostApp).getUsersToJSMClean(currentUserName,  cleanupRule.getDaysInactiveThreshold(), userList);

            for (ApplicationUser inactiveUser : inactiveUsers) {
                // Same cancel check as the user loop, made before each inactive user.
                if(hostApp.getJsmCleanupExecuteStatus() == CleanupStatus.NOT_RUN) {
                    throw new BreakException();
                }

                // A user whose directory id is missing from the list makes get throw
                // NoSuchElementException.
                Directory inactiveUserDir = allDirectories.stream()
                        .filter(directory -> directory.getId() == inactiveUser.getDirectoryId())
                        .findFirst()
                        .get();
                if (isUserEligibleForJSMCleanup(inactiveUser.getDirectoryId(), cleanableDirectoryIds, getExcludedDirectoryIds(allDirectories, directoryExclusionList))) {
                    // Looks the user up again by name in their own directory to get the Crowd User
                    // that group removal and the summary need.
                    optionallyCleanupUser(dryRunString, dryRunAttributes, cleanupRule, affectedUsersList, hostApp.getDirectoryManager().findUserByName(inactiveUserDir.getId(), inactiveUser.getName()), inactiveUserDir, cleanableDirectoryIds.contains(inactiveUser.getDirectoryId()));
                }
            }

        } catch (UserNotFoundException | DirectoryNotFoundException | OperationFailedException e) {
            // Lookup failures are rethrown unchecked, ending the run without saving a result.
            throw new RuntimeException(e);
        } catch (BreakException e) {
            log.warn("Jsm license cleanup: Cleanup process was cancelled mid run. " + affectedUsersList.size() + " users were affected before cancel. You can find complete list of affected users in the jsm cleanup log directory");
        }
        // Also reached after a cancel, with the users affected before it.
        return createAndSaveUserCleanupResult(dryRunAttributes, affectedUsersList, inactivityCutoffTimestamp, runId, cleanupRule, CleanupMode.JSM);
    }

    /**
     * Entry point for a run: resolves rule and dates, optionally logs a trace pass, then
     * dispatches by mode.
     */
    @NotNull
    public UserCleanupResult cleanUsers(final String currentUserName, final DryRunAttributes dryRunAttributes,
            final DateTime runTimestamp, final String runId) throws ConfigurationException {
        try {
            String dryRunString = dryRunAttributes != null && dryRunAttributes.isDryRun() ? "Test run: " : "Real run: ";
            // The shared utility picks USERS or JSM from the attributes, so the matching rule JSON
            // is read.
            CleanupRule cleanupRule = getCleanupRule(CleanupUtilsShared.getCleanupMode(dryRunAttributes));
            DateTime inactivityCutoffTimestamp = getInactivityCutoffTimestamp(cleanupRule, dryRunAttributes, runTimestamp);
            // Expiry is midnight of the cutoff day minus the threshold: a cutoff at 14:30 with a
            // threshold of 30 gives midnight 30 days before that day, and later in
            // shouldCleanupUser only dates strictly before it are cleaned.
            DateTime expiryDate = inactivityCutoffTimestamp.withTimeAtStartOfDay()
                    .minusDays(cleanupRule.getDaysInactiveThreshold());

            // Don't perform noisy trace for user cleanup if trace logging not enabled
            if (log.isTraceEnabled()) {
                // Its return value is discarded; this pass only writes trace lines before the real
                // run.
                doUserCleanup(currentUserName, new DryRunAttributes(true, false, false), cleanupRule,
                        getSearchRestriction(false, expiryDate, true), inactivityCutoffTimestamp, expiryDate,
                        "true", runId, true);
            }
            // The JSM path is taken only when the attributes request it and the host is Jira;
            // otherwise the user cleanup runs.
            if (isJsmCleanup(dryRunAttributes)) {
                return doJsmLicenseCleanup(currentUserName, dryRunAttributes, cleanupRule, inactivityCutoffTimestamp,
                        getSearchRestriction(true, expiryDate, false), dryRunString, runId);
            } else {
                return doUserCleanup(currentUserName, dryRunAttributes, cleanupRule,
                        getSearchRestriction(false, expiryDate, false), inactivityCutoffTimestamp, expiryDate,
                        dryRunString, runId, false);
            }
        } catch (IOException e) {
            // A malformed rule reaches here as an IOException from Jackson and is reported as a
            // configuration problem.
            log.error("User cleanup: Failed to parse userCleanupRule json from config", e);
            throw new ConfigurationException("CleanupRule was not configured properly.", e);
        }

    }

    /**
     * Null attributes or a non-JSM request mean user mode; a JSM request also needs the host to
     * match "jira".
     */
    private boolean isJsmCleanup(DryRunAttributes dryRunAttributes) {
        if(dryRunAttributes == null) {
            return false;
        }
        if(!dryRunAttributes.isJsmCleanup()) {
            return false;
        }
        return hostApp.isProductMatch("jira");
    }

    /**
     * Replacing or clearing the cleaner affects only removals that start after the write.
     */
    public void setMembershipSoftCleaner(MembershipSoftCleaner membershipSoftCleaner) {
        this.membershipSoftCleaner = membershipSoftCleaner;
    }

    /**
     * Tries the soft cleaner first and falls back to the host app's removal when it declines;
     * returns whether the user counts as removed.
     */
    private boolean removeUserFromGroup(User user, String groupName) {
        // Read once into a local so a concurrent setter cannot change it between the null check
        // and the call.
        final MembershipSoftCleaner softCleaner = membershipSoftCleaner;

        if (softCleaner != null) {
            try {
                // false means the cleaner did not handle this membership, so control falls through
                // to the host removal.
                if (softCleaner.softClean(user.getDirectoryId(), user.getName(), groupName)) {
                    log.info("Soft-cleaned user {} from SCIM group {}", user.getName(), groupName);
                    return true;
                }
            }
            catch (RuntimeException e) {
                log.error("Soft-clean of user " + user.getName() + " from " + groupName + " failed", e);
                return false;
            }
        }

        // Every result code except FAILED counts as success.
        return (hostApp.removeUserFromGroup(user, groupName).code != GroupMembershipChangeResult.ResultCode.FAILED);
    }

    /**
     * Performs the chosen action for one user unless this is a dry run, and on success adds a
     * summary to affectedUsersList.
     */
    private void optionallyCleanupUser(String dryRunString, DryRunAttributes dryRunAttributes,
            CleanupRule cleanupRule, ArrayList<UserSummary> affectedUsersList, User user, Directory userDirectory,
            boolean userInCleanableDirectory) {
        boolean success = false;
        // Dry runs change nothing but still record the user as if the action succeeded.
        if(dryRunAttributes != null && dryRunAttributes.isDryRun()) {
            success = true;
        } else {
            if(isJsmCleanup(dryRunAttributes)) {
                // Starts true so a user in none of the JSM groups counts as done; each membership
                // found must then be removed.
                success = true;
                for (Group jsmGroup : hostApp.getJSMGroups()) {
                    if(hostApp.isUserInGroup(user.getName(), jsmGroup.getName())) {
                        // Because && short-circuits, once one removal fails the later groups are
                        // not attempted.
                        success = success && removeUserFromGroup(user, jsmGroup.getName());
                    }
                }
            } else {
                CleanupAction cleanupAction = cleanupRule.getCleanupAction();
                if (cleanupAction == org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupAction.REMOVE_FROM_GROUP) {
                    success = removeUserFromGroup(user, cleanupRule.getGroupToRemove());
                } else if (userInCleanableDirectory) {
                    success = deactivateUser(userDirectory, user);
                } else {
                    log.warn("User {} to be deactivated is in read-only directory.", user.getName());
                }
            }
        }
        if(success) {
            log.debug("{}Adding user {} to affected users", dryRunString, user.getName());
            String lastLoginMillis = hostApp
                    .getLastLoginMillisFromUserWithAttributes(hostApp.getUserForCleanup(user));
            // A null attribute means no login, so the creation date is recorded; a numeric string
            // is parsed as epoch milliseconds.
            DateTime lastLogin = lastLoginMillis == null ? new DateTime(((TimestampedUser)user).getCreatedDate()) : new DateTime(Long.parseLong(lastLoginMillis));

            // The three flags start false and are filled from the user's live state in
            // createAndSaveUserCleanupResult.
            affectedUsersList.add(new UserSummary(user.getName(), user.getEmailAddress(),
                    lastLogin.toString(), false, false, false));
        } else {
            log.debug("{}Not adding user {} to affected users", dryRunString, user.getName());
        }
    }

    /**
     * Builds the run result, refreshes each summary from the current user state, saves it as a
     * JSON file and returns it even when saving fails.
     */
    @NotNull
    private UserCleanupResult createAndSaveUserCleanupResult(final DryRunAttributes dryRunAttributes,
            final ArrayList<UserSummary> affectedUsersList, final DateTime now, final String runId,
            CleanupRule cleanupRule, CleanupMode cleanupMode) {
        String name = (dryRunAttributes != null && dryRunAttributes.isDryRun()) ? "dry-run" : "cleaned-users";

        // Colons are replaced by hyphens for the filename, so 14:30:00 appears as 14-30-00, while
        // the result's timestamp keeps colons.
        DateTimeFormatter filenameDtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH-mm-ss'Z'");
        DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // Starts with the timestamp so that lexical order of ids is time order, which
        // getUserCleanupResultsFromFiles sorts on.
        String filenameId = now.toString(filenameDtf) + "_" + name;

        // Reflects state after the action, so a deactivated user shows inactive and a removed user
        // shows not in the group.
        for (UserSummary summary : affectedUsersList) {
            UserWithAttributes userWithAttributes = hostApp.getCrowdService().getUserWithAttributes(summary.getUsername());
            if(userWithAttributes != null) {
                boolean canLogin = hostApp.isLicensed(userWithAttributes);
                summary.setIsLicensedGroupMember(canLogin);
                summary.setIsActive(userWithAttributes.isActive());
                summary.setInGroup(hostApp.isUserInGroup(userWithAttributes.getName(), cleanupRule.getGroupToRemove()));
            }
        }

        final UserCleanupResult result = new UserCleanupResult(
                filenameId, runId,
                now.toString(dtf), dryRunAttributes != null && dryRunAttributes.isDryRun(),
                dryRunAttributes != null && dryRunAttributes.isSimulateCronDate(),
                affectedUsersList.toArray(new UserSummary[0]), cleanupRule.getCleanupAction(),
                cleanupRule.getGroupToRemove(),
                cleanupRule.getDaysInactiveThreshold());


        // Chooses the subdirectory: dry runs split by whether a simulated cron date was used;
        // everything else is live.
        CleanupResultType logtype;
        if (dryRunAttributes != null && dryRunAttributes.isDryRun()) {
            logtype = dryRunAttributes.isSimulateCronDate() ? CleanupResultType.DRY_SIMULATED_DATE : CleanupResultType.DRY;
        }
        else {
            logtype = CleanupResultType.LIVE;
        }

        try {
            saveCleanupLogFile(filenameId, logtype, createJsonObjectFromCleanupResult(result), cleanupMode);
        }
        catch (Exception e) {
            final List<String> usernamesList = Arrays.stream(result.getAffectedUsers())
                    .map(userSummary -> userSummary.getUsername() + ": " + userSummary.getEmail())
                    .collect(Collectors.toList());
            log.warn("User cleanup: Failed to save UserCleanupResults log to file.", e);
            log.warn("User cleanup: The following users where affected by the cleanup operation:");
            usernamesList.forEach(log::warn);

        }
        return result;
    }

    /**
     *
     * @param cleanupLogAttributes which cleanup logs to get. If allLogs is true, will return all types. Otherwise same priority rules as the actual cleanup run will
     *    be used.
     * @return An array of the requested cleanup logs
     */
    public UserCleanupResult[] getCleanupLog(CleanupLogAttributes cleanupLogAttributes) {
            // jsm selects the JSM log directory tree; otherwise user cleanup logs are read.
            CleanupMode cleanupMode = cleanupLogAttributes.getJsmCleanup() ? CleanupMode.JSM : CleanupMode.USERS;
            CleanupResultType[] cleanupResultTypes;
            // includeAllLogs takes priority over the dry-run and simulated-date flags.
            if(cleanupLogAttributes.getIncludeAllLogs()) {
                cleanupResultTypes = new CleanupResultType[] {CleanupResultType.DRY, CleanupResultType.DRY_SIMULATED_DATE, CleanupResultType.LIVE};
            } else if(cleanupLogAttributes.isDryRun()) {
                if(cleanupLogAttributes.isSimulateCronDate()) {
                    cleanupResultTypes = new CleanupResultType[] {CleanupResultType.DRY_SIMULATED_DATE};
                } else {
                    cleanupResultTypes = new CleanupResultType[] {CleanupResultType.DRY};
                }
            } else {
                cleanupResultTypes = new CleanupResultType[] {CleanupResultType.LIVE};
            }

        return getUserCleanupResultsFromFiles(cleanupResultTypes, cleanupMode);
    }

    /**
     * Loads every non-empty result file from the subdirectories of the given types and returns
     * them sorted by filename id.
     */
    public UserCleanupResult[] getUserCleanupResultsFromFiles(CleanupResultType[] cleanupResultTypes, CleanupMode cleanupMode) {
        File baseDirectory = new File(hostApp.getHomeDirectory(), CleanupUtils.getCleanupDirName(cleanupMode));
        final List<UserCleanupResult> result = new ArrayList<>();
        ObjectReader jsonReader = jsonWrapper.objectReader();

        List<CleanupResultType> list = Arrays.asList(cleanupResultTypes);
        list.forEach(logType -> {
            File directory = getDirectoryFromResultType(baseDirectory, logType);
            File[] filesInDir = directory.listFiles();
            // listFiles returns null when the directory does not exist, which is treated as no
            // files.
            List<File> files = Arrays.asList(filesInDir == null ? new File[]{} : filesInDir);

            files.forEach(file -> {
                try(
                        InputStream is = new FileInputStream(file);
                ) {
                    String jsonText = IOUtils.toString(is, StandardCharsets.UTF_8);
                    // Empty files, such as those left by clearCleanupLogFile's truncate fallback,
                    // are skipped.
                    if(jsonText != null && jsonText.length() > 0) {
                        result.add(jsonReader.readValue(jsonText, UserCleanupResult.class));
                    }
                } catch (IOException e) {
                    // An unreadable file is logged and skipped so the other logs still load.
                    log.warn("User cleanup: Failed to get cleanup result from file: " + file.getName(), e);
                }
            });
        });
        // Limit the number of users sent to the GUI
        result.forEach( userCleanupResult -> {
            // Truncation keeps the first entries in stored order.
            if(userCleanupResult.getAffectedUsers().length > MAXIMUM_USERS_SENT_TO_GUI) {
                userCleanupResult.setAffectedUsers(Arrays.copyOf(userCleanupResult.getAffectedUsers(), MAXIMUM_USERS_SENT_TO_GUI));
            }
        });
        // The sorted list is copied into the array from result.toArray, which has exactly the
        // needed size, so that array is filled and returned.
        return (result.stream().sorted(Comparator.comparing(UserCleanupResult::getFilenameId)).collect(Collectors.toList())).toArray
                (result.toArray(new UserCleanupResult[]{}));
    }

    /**
     * Maps a result type to its subdirectory; LIVE and any other value go to liveCleanupLogs.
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
     * Writes the run's JSON under the mode and type directory, first pruning older files so the
     * directory stays small.
     */
    public void saveCleanupLogFile(String filenameId, CleanupResultType cleanupResultType, JSONObject jsonData, CleanupMode cleanupMode) throws IOException {
        File baseDirectory = new File(hostApp.getHomeDirectory(), CleanupUtils.getCleanupDirName(cleanupMode));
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
        // Limits are 1 for dry-run directories and 5 for live ones.
        int maxNofFiles = isDry ? 1 : 5; // Max no of auto-saved live cleanup logs set to 5

        // Pruning starts only once the directory already holds the limit or more files.
        if(filesInDir != null && filesInDir.length >= maxNofFiles) {
            List<File> sortedFiles = Arrays.stream(filesInDir)
                    .sorted(Comparator.comparingLong(File::lastModified))
                    .collect(Collectors.toList());
            // Make sure to leave the latest file
            while(sortedFiles.size() > maxNofFiles -1 && sortedFiles.size() > 1) {
                // Goes through clearCleanupLogFile, so a file that cannot be deleted may be
                // emptied instead.
                clearCleanupLogFile(sortedFiles.get(0).getName(), cleanupResultType, cleanupMode);
                sortedFiles.remove(0);
            }

        }
        File file = new File(directory, filenameId);
        // Commons IO creates missing parent directories, so the first run of a type needs no
        // setup.
        FileUtils.writeStringToFile(file, jsonData.toString(), StandardCharsets.UTF_8);
    }


    /**
     * Deletes one log file by name from the directory for its mode and type; returns true when the
     * file is gone or was emptied.
     */
    public boolean clearCleanupLogFile(String filenameId, CleanupResultType cleanupResultType, CleanupMode cleanupMode) {
        final int MAX_RETRIES = 3;
        try {
            File baseDirectory = new File(hostApp.getHomeDirectory(), CleanupUtils.getCleanupDirName(cleanupMode));
            File directory = getDirectoryFromResultType(baseDirectory, cleanupResultType);
            File fileToDelete = new File(directory, filenameId);
            // Only delete files located directly in the expected log directory
            final Path filePath = Paths.get(fileToDelete.getPath());

            final Path parentPathOfDeleteFile = filePath.getParent();
            // A name containing path separators or .. resolves to a different parent than the log
            // directory and is refused.
            if(parentPathOfDeleteFile == null || !(parentPathOfDeleteFile.equals(Paths.get(directory.getPath())))){
                 // The name is passed through SanitizedLogStatement before it is logged.
                 SanitizedLogStatement.of(filenameId).andThenLog(id ->log.warn("The file path does not seem to target the correct directory. Bailing deletion of file {}", id));
                return false;
            }


            boolean success = false;
            // A delete that fails, for example on a locked file, falls back to clearing the
            // contents. An absent file counts as deleted.
            for (int i = 0; i < MAX_RETRIES; i++) {
                boolean deleted;
                try {
                    deleted = Files.deleteIfExists(filePath);
                } catch (FileSystemException deleteFailure) {
                    deleted = false;
                }
                // A file that is already absent also counts as success.
                if (deleted || Files.notExists(filePath)) {
                    success = true;
                    break;
                }
                try {
                    SanitizedLogStatement.of(filenameId).andThenLog(fileId -> log.debug("User cleanup: Delete of logfile {} failed, attempt to clear file contents instead", fileId));
                    // On success the loop does not break, so the next pass tries the delete again;
                    // success stays true whatever those later passes do.
                    FileUtils.writeStringToFile(fileToDelete, "", StandardCharsets.UTF_8);
                    success = true;
                } catch (IOException e) {
                    final String msg = "User cleanup: Delete of logfile failed, tried to clear file contents instead. Also failed to clear file contents: " + filenameId;
                    SanitizedLogStatement.of(msg).andThenLog(m -> log.error(msg, e));
                }
            }
            if (!success) {
                final String msg = "User cleanup: unable to delete file: " + filenameId;
                SanitizedLogStatement.of(msg).andThenLog(m -> log.warn(msg));
            }
            return success;
        }
        catch (IOException e) {
            final String msg = "User cleanup: something went wrong trying to delete file: " + filenameId;
            SanitizedLogStatement.of(msg).andThenLog(m -> log.error(msg, e));
            return false;
        }
    }
    /**
     * Serialises the result with the shared writer and reparses it into an org.json object for
     * saving; on a serialisation error an empty object is returned.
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
     * Strictly before: a date exactly equal to the expiry date is kept.
     */
    private boolean shouldCleanupUser(DateTime lastUsed, DateTime expiryDate) {
        return lastUsed.isBefore(expiryDate);
    }

    /**
     * Deactivates by rewriting the user with the same name, display name and email and active set
     * to false; any exception is logged and reported as false.
     */
    public boolean deactivateUser(Directory directory, User user) {
        try {
            hostApp.updateUser(directory, user.getName(), user.getDisplayName(), user.getEmailAddress(), false);
            return true;
        } catch (Exception e) {
            log.error("User cleanup: Failed to deactivate user {}", user.getName(), e);
            return false;
        }
    }

}
