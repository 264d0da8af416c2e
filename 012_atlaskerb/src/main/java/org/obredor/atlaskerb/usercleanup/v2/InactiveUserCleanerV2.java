/*
 * Runs scheduled inactive-user cleanups against the host application's user directories and
 * records each run as a JSON log file. cleanUsersV2 loads a rule by job runner key, derives the
 * cutoff and expiry times and builds a Crowd search restriction. It then hands off to either the
 * JSM path or doUserCleanupV2, and each path holds its own named cluster lock for up to two hours.
 * doUserCleanupV2 searches candidates and filters them by rule owner, running user, whitelist and
 * directory rules; processUsers then deactivates users, removes or adds groups, or migrates users
 * between directories, collecting UserSummaryV2 rows. createAndSaveUserCleanupResultV2 writes
 * those rows into per-run-type folders capped at 20 files, and they are read back from the folders
 * or a cache.
 */
package org.obredor.atlaskerb.usercleanup.v2;

import com.atlassian.beehive.ClusterLockService;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.config.ConfigurationException;
import com.atlassian.crowd.directory.InternalDirectory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.exception.DirectoryCurrentlySynchronisingException;
import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidUserException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.directory.DirectoryImpl;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.PropertyImpl;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.extras.api.LicenseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.obtetro.cron.CronExpressionHandler;

import io.vavr.Tuple;
import io.vavr.collection.Stream;
import io.vavr.control.Option;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

import obredor.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectReader;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectWriter;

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
import org.obredor.atlaskerb.hostapp.DefaultCleanupHostApp;
import org.obredor.atlaskerb.hostapp.JiraCleanupHostAppV2;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupAction;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupResultType;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.PostCleanupAction;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.UnifiedLicenseInfo;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.CleanupRuleDTOV1;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.RunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserCleanupResultV1;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserSummary;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.CleanupLogAttributesV2;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.CleanupRuleDTOV2;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserCleanupResultV2;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserSummaryV2;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.obredor.atlaskerb.usercleanup.BreakException;
import org.obredor.atlaskerb.usercleanup.CleanupStatus;
import org.obredor.atlaskerb.usercleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.usercleanup.v2.config.model.CleanupSchedulesAoService;
import org.obredor.atlaskerb.utils.CleanupUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@DependsOn("org.obredor.atlaskerb.hostapp.CleanupHostApp")
@Component("inactiveUserCleanerV2")
public class InactiveUserCleanerV2 implements InactiveUserCleaner<UserCleanupResultV2> {
    /**
     * doUserCleanupV2 waits on this lock name. A second user cleanup on any node waits up to
     * LOCK_ACQUIRE_TIMEOUT and then fails with BlockedResourceException instead of running
     * alongside the first.
     */
    private static final String USER_CLEANUP_LOCK = "no.obredor.usermanagement.UserCleanupLock"; // cluster shared lock
    /**
     * Kept apart from the user cleanup lock, so one JSM run and one user run can hold their locks
     * at the same time.
     */
    private static final String JSM_CLEANUP_LOCK = "no.obredor.usermanagement.JsmCleanupLock"; // cluster shared lock
    /**
     * Two hours, 7,200,000 ms, is how long each tryLock call waits before giving up.
     */
    private static final long LOCK_ACQUIRE_TIMEOUT = TimeUnit.HOURS.toMillis(2);

    private final Cache<String, List<UserCleanupResultV2>> userCleanupResultsCache;
    /**
     * Parsed logs keyed by filename id. getCleanupLogByFilenameId checks it first and fills it
     * after a file hit.
     */
    private final Cache<String, UserCleanupResultV2> cleanupLogCache;


    private static final Logger log = LoggerFactory.getLogger(InactiveUserCleanerV2.class);

    /**
     * The shared scan order of log folders. getCleanupLogByFilenameId returns the first match in
     * this order, so a DRY file wins over a LIVE file whose name starts the same way.
     */
    public static final CleanupResultType[] CLEANUP_RESULT_TYPES = new CleanupResultType[]{CleanupResultType.DRY, CleanupResultType.DRY_SIMULATED_DATE, CleanupResultType.LIVE};

    final JsonWrapper jsonWrapper;

    final KerbConfManager kerbConfManager;
    final ClusterLockService clusterLockService;
    final CrowdService crowdService;
    final CrowdDirectoryService crowdDirectoryService;

    /**
     * Injected through setHostApp rather than the constructor. Directories, groups, login
     * attributes, license data and the home folder are all read through it, so it must be set
     * before any cleanup call.
     */
    private CleanupHostApp<UserCleanupResultV2> hostApp;
    private final AtomicReference<String> lastUserCleanupRunId;
    private final AtomicReference<String> lastJsmCleanupRunId;
    private final ExecutorService workers;
    private final CleanupSchedulesAoService cleanupSchedulesAoService;

    private DirectoryManager directoryManager;

    private final TransactionTemplate transactionTemplate;


    public CleanupHostApp<UserCleanupResultV2> getHostApp() {
        return hostApp;
    }

    @Inject
    public InactiveUserCleanerV2(@ComponentImport ClusterLockService clusterLockService,
                                               @ComponentImport CrowdService crowdService,
                                               @ComponentImport CrowdDirectoryService crowdDirectoryService,
                                               @ComponentImport CacheManager cacheManager,
                                               KerbConfManager kerbConfManager,
                                               JsonWrapper jsonWrapper,
                                               CleanupSchedulesAoService cleanupSchedulesAoService, @ComponentImport TransactionTemplate transactionTemplate)
    {
        this.clusterLockService = clusterLockService;
        this.crowdService = crowdService;
        this.crowdDirectoryService = crowdDirectoryService;
        this.kerbConfManager = kerbConfManager;
        this.jsonWrapper = jsonWrapper;
        this.cleanupSchedulesAoService = cleanupSchedulesAoService;
        // Run ids start as an empty string, so the getters return "" rather than null before
        // anything is stored.
        lastUserCleanupRunId = new AtomicReference<>("");
        lastJsmCleanupRunId = new AtomicReference<>("");
        // One daemon worker thread. Tasks handed out through getWorkers run one at a time in
        // submission order, and the thread does not keep the JVM alive at shutdown.
        this.workers = Executors.newFixedThreadPool(1, new ThreadFactoryBuilder().setDaemon(true).setNameFormat("User-Cleanup-%d").build());
        // Both caches are looked up by name from the CacheManager and are shared with anything
        // else that asks for the same names.
        this.userCleanupResultsCache = cacheManager.getCache("userCleanupResultsCache");
        this.cleanupLogCache = cacheManager.getCache("KSSOcleanupLogCache");
        this.transactionTemplate = transactionTemplate;
    }


    @Override
    public ExecutorService getWorkers() {
        return workers;
    }

    @Autowired
    public void setHostApp(CleanupHostApp<UserCleanupResultV2> cleanupHostApp) {
        this.hostApp = cleanupHostApp;
        // The directory manager is captured once here. migrateUser and findScimDirectories use
        // this copy, not a fresh lookup on the host app.
        directoryManager = hostApp.getDirectoryManager();
    }

    @Override
    @Deprecated
    public CleanupStatus getUserCleanupExecuteStatus() {
        // Deprecated status tracking always reports NOT_RUN, and the matching setters below
        // discard their argument, so no status can be read back through these methods.
        return CleanupStatus.NOT_RUN;
    }

    @Override
    @Deprecated
    public CleanupStatus getJsmCleanupExecuteStatus() {
        return CleanupStatus.NOT_RUN;
    }

    @Deprecated
    @Override
    public void setUserCleanupExecuteStatus(CleanupStatus status) {
    }

    @Deprecated
    @Override
    public void setJsmCleanupExecuteStatus(CleanupStatus status) {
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
    public void setUserCleanupLastRunId(String status) {
        // Stores whatever string the caller passes, despite the parameter name. The cleanup paths
        // in this class do not set it themselves.
        lastUserCleanupRunId.set(status);
    }

    @Override
    public void setJsmCleanupLastRunId(String status) {
        lastJsmCleanupRunId.set(status);
    }

    @Override
    public UserCleanupResultV2 doUserCleanup(String currentUserName, RunAttributes runAttributes, CleanupRuleDTOV1 cleanupRule, SearchRestriction searchRestriction, DateTime inactivityCutoffTimestamp, DateTime expiryDate, String dryRunString, String runId) {
        // The version-one entry points throw UnsupportedOperationException. Callers must go
        // through cleanUsersV2, doUserCleanupV2 or doJsmLicenseCleanupV2 instead.
        throw new UnsupportedOperationException("Method not implemented, only for version 1");
    }

    @Override
    public UserCleanupResultV2 doJsmLicenseCleanup(String currentUserName, RunAttributes runAttributes, CleanupRuleDTOV1 cleanupRule, DateTime inactivityCutoffTimestamp, SearchRestriction searchRestriction, String dryRunString, String runId) throws ConfigurationException {
        throw new UnsupportedOperationException("Method not implemented, only for version 1");
    }

    @Override
    public UserCleanupResultV2 cleanUsers(String currentUserName, RunAttributes runAttributes, DateTime runTimestamp, String runId) {
        throw new UnsupportedOperationException("Method not implemented, only for version 1");
    }


    private List<CleanupRuleDTOV2> getCleanupRules() throws ConfigurationException, IOException {
        // A null rule list is logged and turned into a ConfigurationException. An empty list is
        // returned unchanged, so callers have to handle the case of zero rules themselves.
        final List<CleanupRuleDTOV2> cleanupRules = cleanupSchedulesAoService.getScheduledCleanupRules();

        if (cleanupRules == null) {
            log.warn("User cleanup: Could not find CleanupRule. Skipping user cleanup");
            throw new ConfigurationException("Could not find CleanupRule. Skipping user cleanup");
        }
        return cleanupRules;
    }

    // fast fail on inactivity days and hours threshold
    private DateTime getInactivityCutoffTimestamp(CleanupRuleDTOV2 cleanupRule, RunAttributes runAttributes, DateTime runTimestamp) throws ConfigurationException {
        // Negative values are rejected before any timestamp work. A rule with -1 days therefore
        // fails with ConfigurationException instead of making cleanUsersV2 compute an expiry later
        // than the cutoff.
        final int daysInactiveThreshold = cleanupRule.getDaysInactiveThreshold();
        final int hoursInactiveThreshold = cleanupRule.getHoursInactiveThreshold();
        if (daysInactiveThreshold < 0) {
            log.warn("User cleanup: Invalid daysInactiveThreshold value");
            throw new ConfigurationException("Invalid daysInactiveThreshold value");
        }

        if (hoursInactiveThreshold < 0) {
            log.warn("User cleanup: Invalid hoursInactiveThreshold value");
            throw new ConfigurationException("Invalid hoursInactiveThreshold value");
        }

        // With both values zero, cleanUsersV2 sets the expiry to the cutoff itself, so nearly any
        // active user would match. This is accepted only for the LIST action or for the
        // COPY_TO_DIR and ADD_TO_GROUP post actions; for example, DEACTIVATE with 0 days, 0 hours
        // and post action MOVE_TO_DIR is rejected.
        if (daysInactiveThreshold == 0 && hoursInactiveThreshold == 0 && !CleanupAction.LIST.equals(cleanupRule.getCleanupAction()) && !PostCleanupAction.COPY_TO_DIR.equals(cleanupRule.getPostCleanupAction()) && !PostCleanupAction.ADD_TO_GROUP.equals(cleanupRule.getPostCleanupAction())) {
            log.warn("User cleanup: Invalid daysInactiveThreshold value");
            throw new ConfigurationException("Invalid inactivity threshold, 0 days and 0 hours can only be used for listing users or copying to directory or adding to group");
        }

        DateTime inactivityCutoffTimestamp;
        // Only a dry run that asks to simulate the cron date moves the cutoff. It then uses the
        // next fire time of the rule's cron schedule after the current clock, not after
        // runTimestamp. Without cron attributes or a schedule string it falls back to
        // runTimestamp, as real runs do.
        if (runAttributes != null && runAttributes.isDryRun() && runAttributes.isSimulateCronDate()) {
            // Simulate cron run
            if (cleanupRule.getCronAttributes() != null && cleanupRule.getCronAttributes().getCronSpringSchedule() != null) {
                final CronExpressionHandler generator = new CronExpressionHandler(cleanupRule.getCronAttributes().getCronSpringSchedule());
                Date nextExecutionDate = generator.next(new Date());
                inactivityCutoffTimestamp = new DateTime(nextExecutionDate);
            } else {
                inactivityCutoffTimestamp = runTimestamp;
            }
        } else {
            inactivityCutoffTimestamp = runTimestamp;
        }

        //noinspection UnnecessaryLocalVariable
        return inactivityCutoffTimestamp;
    }

    /**
     * Builds the Crowd restriction that preselects candidates. Every mode requires an active user
     * created before expiryDate. The three JSM flag modes add one user property that must equal
     * the string "true", plain JSM adds nothing more, and every other mode adds the last-login
     * condition.
     */
    private SearchRestriction getUserActivitySearchRestriction(CleanupMode cleanupMode, DateTime expiryDate) {
        SearchRestriction activePartialSearchRestriction = Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(Boolean.TRUE);

        // created date older than threshold
        SearchRestriction createdDateOlderThanThresholdRestriction = Restriction.on(UserTermKeys.CREATED_DATE).lessThan(expiryDate.toDate());

        // These JSM flags are compared as the exact string "true", so a property holding "TRUE" or
        // a boolean form would not match.
        SearchRestriction jsmEmailRestriction = Restriction.on(new PropertyImpl("local.servicedesk.external.email", String.class)).exactlyMatching("true");

        SearchRestriction jsmSignuplRestriction = Restriction.on(new PropertyImpl("local.servicedesk.external.signup", String.class)).exactlyMatching("true");

        SearchRestriction jsmExternalRestriction = Restriction.on(new PropertyImpl("local.servicedesk.external", String.class)).exactlyMatching("true");


        // Last login restriction: last login attribute is null OR last login attribute is older than threshold
        SearchRestriction lastLoginRestriction = new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.OR,
                Restriction.on(new PropertyImpl(this.hostApp.getLastLoginParameter(), String.class)).isNull(),
                Restriction.on(new PropertyImpl(this.hostApp.getLastLoginParameter(), String.class)).lessThan(String.format("%013d", expiryDate.getMillis()))
        );


        switch (cleanupMode) {
            case JSM:
                //active, created date
                return new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.AND,
                        activePartialSearchRestriction,
                        createdDateOlderThanThresholdRestriction
                );
            case JSMEMAIL:
                //active, created date, external email flag
                return new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.AND,
                        activePartialSearchRestriction,
                        createdDateOlderThanThresholdRestriction,
                        jsmEmailRestriction
                );
            case JSMSIGNUP:
                //active, created date, external signup flag
                return new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.AND,
                        activePartialSearchRestriction,
                        createdDateOlderThanThresholdRestriction,
                        jsmSignuplRestriction
                );
            case JSMEXTERNAL:
                //active, created date, external flag
                return new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.AND,
                        activePartialSearchRestriction,
                        createdDateOlderThanThresholdRestriction,
                        jsmExternalRestriction
                );
            default:
                //active, created date, last login
                return new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.AND,
                        activePartialSearchRestriction,
                        createdDateOlderThanThresholdRestriction, lastLoginRestriction
                );
        }
    }

    /**
     * Configuration controls.
     */
    public void controlCleanupConfiguration(CleanupRuleDTOV2 cleanupRule, RunAttributes runAttributes, boolean isRemoveFromGroupAction) throws ConfigurationException {

        // Joins the removal groups for the check and the log line. {"a","b"} gives "a,b", and an
        // empty array gives "", which triggers the missing-group error for a remove-from-group
        // run.
        String groupsToRemove = String.join(",", cleanupRule.getGroupsToRemove());

        //Return error and abort cleanup if removeFromGroup is selected and no user group name is configured
        if (isRemoveFromGroupAction && groupsToRemove.isEmpty()) {
            log.warn("User cleanup: CleanupRule was not configured. Missing groupToRemove value. Skipping user cleanup");
            throw new ConfigurationException("CleanupRule was not configured. Missing groupToRemove value.");
        }

        // When the rule records who last changed it, that account must still exist and be active.
        // Otherwise the whole run aborts with ConfigurationException before any user is touched. A
        // rule with no recorded changer skips this check.
        if (cleanupRule.getChangedByUsername() != null) {
            // Check if user creator/modifier is still active
            User user = crowdService.getUser(cleanupRule.getChangedByUsername());
            if (user == null || !user.isActive()) {
                log.error("User cleanup rule owner user profile is no longer active or has been deleted. Skipping user cleanup");
                throw new ConfigurationException("User cleanup rule owner user profile is no longer active or has been deleted. Skipping user cleanup");
            }
        }

        // Logged before any search runs. formatInactiveThreshold renders the threshold, for
        // example "30 days" or "0 days and 12 hours".
        log.info("{}User cleanup: Starting user cleanup. {} users not logged in for past {}",
                runAttributes != null && runAttributes.isDryRun() ? "Test run: " : "Real run: ",
                isRemoveFromGroupAction ? "Removing " + groupsToRemove + " from" : "Deactivating",
                formatInactiveThreshold(cleanupRule));
    }

    @Override
    public List<String> getDirectoryExclusionList(CleanupRuleDTOV1 cleanupRule) {
        // The version-one overloads in this part return empty lists and never read the rule.
        return Collections.emptyList();
    }

    /**
     * Get list of directories to be excluded from cleanup.
     */
    @Override
    public List<String> getDirectoryExclusionListV2(CleanupRuleDTOV2 cleanupRule) {
        // The rule's directory "whitelist" holds names of directories to leave alone. Blank
        // entries are dropped, and a null array yields an empty list. The CleanupRuleDTOV2
        // overload of getDirectoryExclusionList below computes the same value.
        return cleanupRule.getDirectoriesWhitelist() != null ? Arrays.stream(cleanupRule.getDirectoriesWhitelist()).filter(StringUtils::isNotBlank).collect(Collectors.toList()) : Collections.emptyList();
    }

    @Override
    public List<Long> getCleanableDirectoryIds(CleanupRuleDTOV1 cleanupRule, List<String> directoryExclusionList) {
        return Collections.emptyList();
    }

    //
    // V2 related methods
    //
    private boolean getIsRemoveFromGroupAction(RunAttributes runAttributes, CleanupRuleDTOV2 cleanupRule) {
        // Group removal applies only outside JSM runs. Null runAttributes counts as a non-JSM run,
        // so then the rule's action alone decides.
        return (runAttributes == null || !runAttributes.isJsmCleanup()) && (cleanupRule.getCleanupAction() == CleanupAction.REMOVE_FROM_GROUP);
    }

    /**
     * Builds and returns the users matching the searchRestriction, limited to members of the
     * eligible groups when any are given.
     */
    @Override
    public Iterable<User> searchUsersBasedOnEligibleGroupNames(boolean isRemoveFromGroupAction, String[] cleanupEligibleGroupNames, SearchRestriction searchRestriction, int userBatchSize) {
        final Set<User> users = new HashSet<>();
        // A zero or negative batch size becomes -1, the value this class also passes elsewhere to
        // fetch all results.
        final int batchSize = (userBatchSize <= 0) ? -1 : userBatchSize;

        // With eligible groups, each group is searched separately with the same limit and the
        // results merge into one set. The total can therefore exceed the limit: three groups with
        // a limit of 100 can yield up to 300 users, and the set keeps one entry for equal User
        // objects.
        if (cleanupEligibleGroupNames != null && cleanupEligibleGroupNames.length != 0) {
            for (String groupName : cleanupEligibleGroupNames) {
                Iterable<User> usersFromSearch = crowdService.search(
                        QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                                .with(searchRestriction)
                                .childrenOf(EntityDescriptor.group())
                                .withName(groupName)
                                .returningAtMost(batchSize));
                usersFromSearch.forEach(users::add);

            }

            return users;

        } else { // No eligible groups: search all users

            // With no eligible groups, meaning a null or empty array, the restriction alone
            // selects users, capped by the same limit.
            Iterable<User> usersFromSearch = crowdService.search(QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                    .with(searchRestriction)
                    .returningAtMost(batchSize));
            usersFromSearch.forEach(users::add);

            return users;
        }
    }


    /**
     * Builds and returns a list of users to manage for eligibility according to group configured in remove user group action
     * Use the searchRestriction to ... restrict the search.
     */
    @Override
    public Iterable<User> searchUsersBasedOnRemoveGroup(boolean isRemoveFromGroupAction, Group groupToRemoveGroup, SearchRestriction searchRestriction, int userBatchSize) {
        // Narrows the search to members of groupToRemoveGroup only when the flag is set and the
        // group is non-null. Otherwise the same restriction runs over all users. Unlike the
        // eligible-groups search, the service's Iterable is returned as it is, without being
        // gathered into a set.
        final int batchSize = (userBatchSize <= 0) ? -1 : userBatchSize;

        return crowdService.search((isRemoveFromGroupAction && groupToRemoveGroup != null) ?
                QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                        .with(searchRestriction)
                        .childrenOf(EntityDescriptor.group())
                        .withName(groupToRemoveGroup.getName())
                        .returningAtMost(batchSize)
                :
                QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                        .with(searchRestriction)
                        .returningAtMost(batchSize));
    }

    /**
     * Get list of directories to be excluded from cleanup.
     */
    public List<String> getDirectoryExclusionList(CleanupRuleDTOV2 cleanupRule) {
        return cleanupRule.getDirectoriesWhitelist() != null ? Arrays.stream(cleanupRule.getDirectoriesWhitelist()).filter(StringUtils::isNotBlank).collect(Collectors.toList()) : Collections.emptyList();
    }

    @Override
    public List<Long> getCleanableDirectoryIdsV2(CleanupRuleDTOV2 cleanupRule, List<String> directoryExclusionList) {
        // Cleanable directories are the host app's writable user directories minus those whose
        // name is in the exclusion list. A null whitelist on the rule keeps all writable
        // directories. Read-only directories never appear here, which later gates both eligibility
        // and deactivation.
        final Set<Directory> writableUserDirectories = hostApp.getWritableUserDirectories();

        final Set<Directory> cleanableDirectories =
                (cleanupRule.getDirectoriesWhitelist() == null ?
                        writableUserDirectories
                        :
                        writableUserDirectories.stream().filter(directory -> directoryExclusionList.stream().noneMatch(directoryName -> directoryName.equals(directory.getName()))).collect(Collectors.toSet()));
        return cleanableDirectories.stream().map(Directory::getId).collect(Collectors.toList());
    }


    /**
     * Get list of user names to be excluded from cleanup.
     */
    @Override
    public Set<String> getWhitelistedUserNamesV2(CleanupRuleDTOV2 cleanupRule) {
        // Group names are resolved through the host app. Blank names are skipped, and names that
        // resolve to null are dropped before the search, so a misspelt group protects no one. The
        // search returns the user names of members of the remaining groups, with no limit.
        String[] groupsWhitelistConfig = cleanupRule.getGroupsWhitelist();

        List<Group> groupWhitelist = groupsWhitelistConfig == null ? Collections.emptyList() : Arrays.stream(groupsWhitelistConfig)
                .filter(StringUtils::isNotBlank)
                .map(hostApp::getGroup)
                .collect(Collectors.toList());

        final Iterable<String> usernamesInWhitelistedGroups = crowdService.search(QueryBuilder.queryFor(String.class, EntityDescriptor.user())
                .childrenOf(EntityDescriptor.group())
                .withNames(groupWhitelist.stream().filter(Objects::nonNull).map(Group::getName).toArray(String[]::new))
                .returningAtMost(-1));

        return StreamSupport.stream(usernamesInWhitelistedGroups.spliterator(), false).collect(Collectors.toSet());
    }

    /**
     * Returns the cleanup log with the given filename id, from the cache or else from the log files.
     */
    public UserCleanupResultV2 getCleanupLogByFilenameId(String filenameId) {
        // Looks in cleanupLogCache first; a cache failure is logged and treated as a miss.
        UserCleanupResultV2 result = null;
        try {
            result = cleanupLogCache.get(filenameId);
            if (result != null) {
                return result;
            }
        } catch (Exception e) {
            log.error("User cleanup: Failed to get cleanup result from cache: " + filenameId, e);
        }

        // Only the USERS cleanup folder is scanned, so JSM logs are never found here even when the
        // id matches.
        File baseDirectory = new File(hostApp.getHomeDirectory(), CleanupUtils.getCleanupDirName(CleanupMode.USERS));
        final ObjectReader jsonReader = jsonWrapper.objectReader();


        // Make sure we check all directories
        for (CleanupResultType logType : CLEANUP_RESULT_TYPES) {
            File directory = getDirectoryFromResultType(baseDirectory, logType);

            // listFiles returns null for a missing folder, which is mapped to an empty file list.
            File[] filesInDir = directory.listFiles();

            List<File> files = Arrays.asList(filesInDir == null ? new File[0] : filesInDir);


            for (File file : files) {

                if (file.getName().startsWith(filenameId)) {
                    try {
                        try (InputStream is = Files.newInputStream(file.toPath())) {
                            String jsonText = IOUtils.toString(is, StandardCharsets.UTF_8);
                            if (jsonText != null && jsonText.length() > 0) {
                                result = jsonReader.readValue(jsonText, UserCleanupResultV2.class);

                                try {
                                    cleanupLogCache.put(filenameId, result);
                                } catch (Exception e) {
                                    log.error("User cleanup: Failed to put cleanup result in cache: " + filenameId, e);
                                }
                                return result;
                            }
                        }
                    } catch (IOException e) {
                        log.warn("User cleanup: Failed to get cleanup result from file: " + file.getName(), e);
                    }
                }
            }
        }

        return null;
    }


    /**
     * Get list of directory Ids to be excluded from cleanup.
     */
    @Override
    public Set<Long> getExcludedDirectoryIds(List<Directory> allDirectories, List<String> directoryExclusionList) {
        // Exclusion is by exact, case-sensitive directory name. Names that match no directory are
        // ignored.
        return allDirectories.stream()
                .filter(directory -> directoryExclusionList.contains(directory.getName()))
                .map(Directory::getId)
                .collect(Collectors.toSet());
    }

    /**
     * The version-one hooks in this group do nothing, return null or return an empty set.
     */
    @Override
    public void optionallyCleanupUser(String dryRunString, RunAttributes runAttributes, CleanupRuleDTOV1 cleanupRule, ArrayList<UserSummary> affectedUsersList, User user, Directory userDirectory, boolean userInCleanableDirectory) {

    }

    @Override
    public UserCleanupResultV2 createAndSaveUserCleanupResult(RunAttributes runAttributes, ArrayList<UserSummary> affectedUsersList, DateTime inactivityCutoffTimestamp, String runId, CleanupRuleDTOV1 cleanupRule, CleanupMode cleanupMode) {
        return null;
    }


    @Override
    public Set<String> getWhitelistedUserNames(CleanupRuleDTOV1 cleanupRule) {
        return Collections.emptySet();
    }

    /**
     * Decides whether a searched user may be processed at all. The rule's last changer is always
     * shielded, and the user must be active and outside the whitelisted groups. The directory test
     * depends on the action: remove-from-group accepts any directory not excluded by name, even a
     * read-only one, while other actions need the user's directory among the cleanable ids.
     */
    private boolean isUserEligibleForCleanup(String currentUserName, User user, CleanupRuleDTOV2 cleanupRule, boolean isNotSimulatedDateOrNotDryRun, boolean isRemoveFromGroupAction, List<Long> cleanableDirectoryIds, Set<Long> excludedDirectoryIds, Set<String> whitelistedUserNames) {
        // The running user is shielded unless this is a dry run with a simulated cron date, which
        // can therefore list the person who started it.
        final boolean isCurrentLoggedInUser = currentUserName != null &&
                isNotSimulatedDateOrNotDryRun &&
                currentUserName.equals(user.getName());
        final boolean isCurrentCleanupRuleOwner = cleanupRule.getChangedByUsername() != null && cleanupRule.getChangedByUsername().equals(user.getName());
        final boolean isUserWhitelisted = whitelistedUserNames.contains(user.getName());


        // For example, under a DEACTIVATE rule a user in a read-only directory fails the last
        // clause. The same user under REMOVE_FROM_GROUP passes if that directory's name is not
        // excluded.
        return !isCurrentCleanupRuleOwner && !isCurrentLoggedInUser && user.isActive() && !isUserWhitelisted && ((isRemoveFromGroupAction && !excludedDirectoryIds.contains(user.getDirectoryId())) || cleanableDirectoryIds.contains(user.getDirectoryId()));
    }

    @Override
    public boolean isUserEligibleForJSMCleanup(long userId, List<Long> cleanableDirectoryIds, Set<Long> excludedDirectoryIds) {
        return !excludedDirectoryIds.contains(userId) || cleanableDirectoryIds.contains(userId);
    }

    /**
     * The user's directory must be present in allDirectories, because Optional.get throws
     * NoSuchElementException when nothing matches.
     */
    private Directory getUserDirectory(List<Directory> allDirectories, User user) {
        return allDirectories.stream().filter(directory -> directory.getId() == user.getDirectoryId()).findFirst().get();
    }

    /**
     * Returns the date to compare against the expiry, and whether it came from a login. A numeric
     * last-login string gives that instant and true. A missing value falls back to the creation
     * date and false, which needs the User to be a TimestampedUser. Any other non-null value
     * returns null, and processUsers then skips the user without recording them.
     */
    private ImmutablePair<DateTime, Boolean> getLoginOrCreationDateForUser(User user) {
        final UserWithAttributes userWithAttributes = hostApp.getUserForCleanup(user);
        final String lastLoginMillis = hostApp.getLastLoginMillisFromUserWithAttributes(userWithAttributes); // we do filtering against lastLoginMillis parameter
        if (NumberUtils.isCreatable(lastLoginMillis)) {
            return new ImmutablePair<>(new DateTime(Long.parseLong(lastLoginMillis)), true);
        } else if (lastLoginMillis == null) {
            return new ImmutablePair<>(new DateTime(((TimestampedUser) user).getCreatedDate()), false);
        } else {
            // Do nothing
            return null;
        }
    }

    /**
     * Returns true only when the date is strictly before the expiry and optionallyCleanupUserV2
     * reports success. Dry runs and LIST rules count as success there. The boolean drives the
     * add-to-group and migration steps in processUsers.
     */
    private boolean maybeCleanupUserV2(boolean hasLoggedIn, String dryRunString, User user, DateTime lastLoginOrCreationDate, DateTime expiryDate, CleanupRuleDTOV2 cleanupRule, RunAttributes runAttributes, Directory userDirectory, List<Long> cleanableDirectoryIds, List<UserSummaryV2> affectedUsersList) {
        if (hasLoggedIn) {
            log.debug("{}Checking if user {} should be cleaned. Lastlogin: {}", dryRunString, user.getName(), lastLoginOrCreationDate);
        } else {
            log.debug("{}Checking if user {} should be cleaned. created: {}", dryRunString, user.getName(), lastLoginOrCreationDate);
        }

        if (shouldCleanupUser(lastLoginOrCreationDate, expiryDate)) {
            if (hasLoggedIn) {
                log.info("{}User cleanup: Cleaning user {}. Not logged in for more than {}", dryRunString, user.getName(), formatInactiveThreshold(cleanupRule));
            } else {
                log.info("{}User cleanup: Cleaning user {}. Created more than {} ago but never logged in.", dryRunString, user.getName(), formatInactiveThreshold(cleanupRule));
            }

            return optionallyCleanupUserV2(dryRunString, runAttributes, cleanupRule, affectedUsersList, user, userDirectory, cleanableDirectoryIds.contains(user.getDirectoryId()));
        }
        return false;
    }

    /**
     * Walks the candidates once and applies the rule to each. Before the loop, a real move-or-copy
     * run picks or creates the target directory. In the loop, each eligible user with a usable
     * date is judged and cleaned, then optionally added to groups and migrated. After the loop,
     * the target directory may be deactivated or removed. Rows collect in the caller's
     * affectedUsersList.
     */
    public void processUsers(Iterable<User> users, String currentUserName, CleanupRuleDTOV2 cleanupRule, DateTime inactivityCutoffTimestamp,
                             boolean isNotSimulatedDateOrNotDryRun, boolean isRemoveFromGroupAction, List<Long> cleanableDirectoryIds,
                             Set<Long> excludedDirectoryIds, Set<String> whitelistedUserNames, List<Directory> allDirectories,
                             String dryRunString, final DateTime expiryDate, RunAttributes runAttributes,
                             List<UserSummaryV2> affectedUsersList, String directoryNamePrefix, List<String> directoryExclusionlist) {

        // Single-slot holder for the migration target. It stays null for dry runs, for rules
        // without a move or copy post action, and when directory creation fails, and every later
        // migration step checks it.
        final Directory[] internalDirectoryToMoveUsersTo = {null};
        boolean isMoveToDirAction = getIsMoveOrCopyToDirectoryAction(cleanupRule);

        if (isMoveToDirAction) {
            // runAttributes is read here without a null check, so move or copy rules need non-null
            // run attributes.
            if (!runAttributes.isDryRun()) {
                try {
                    //Check if the template to be used to create directory name is empty
                    String targetDirectoryTemplate = cleanupRule.getTargetDirectoryTemplate();
                    // An empty or null template falls back to the caller's prefix, so JSM and user
                    // runs default to different directory names.
                    String formattedNameOfDirectory = StringUtils.isEmpty(targetDirectoryTemplate) ? directoryNamePrefix : targetDirectoryTemplate;


                    // An existing directory with exactly this name is reused, whatever its type,
                    // so repeated runs gather users into one directory rather than creating a new
                    // one each time.
                    Optional<Directory> existingDirectory = allDirectories.stream().
                            filter(directory -> Objects.equals
                                    (directory.getName(), formattedNameOfDirectory)).findFirst();
                    if (existingDirectory.isPresent()) {
                        internalDirectoryToMoveUsersTo[0] = existingDirectory.get();
                    } else {
                        internalDirectoryToMoveUsersTo[0] = createInternalDirectory(formattedNameOfDirectory);
                    }
                    // Put the target directory first in the directory order
                    crowdDirectoryService.setDirectoryPosition(internalDirectoryToMoveUsersTo[0].getId(), 0);
                } catch (DirectoryInstantiationException e) {
                    log.error("Failed to create internal directory", e);
                }
            }
        }

        Iterator<User> userIterator = users.iterator();
        int countAnalysedUsers = 0;
        try {


            while (userIterator.hasNext()) {
                final User user = userIterator.next();
                final long cleanedUserDirectoryId = user.getDirectoryId();
                if (isUserEligibleForCleanup(currentUserName, user, cleanupRule, isNotSimulatedDateOrNotDryRun, isRemoveFromGroupAction, cleanableDirectoryIds, excludedDirectoryIds, whitelistedUserNames)) {
                    final Directory userDirectory = getUserDirectory(allDirectories, user);

                    final ImmutablePair<DateTime, Boolean> loginOrCreationDate = getLoginOrCreationDateForUser(user);

                    if (loginOrCreationDate != null) {
                        // userCleanuedUp is also true for dry runs and LIST rules, because
                        // optionallyCleanupUserV2 reports those as successes. The later steps
                        // therefore carry their own dry-run checks.
                        final boolean userCleanuedUp = maybeCleanupUserV2(loginOrCreationDate.getRight(), dryRunString, user, loginOrCreationDate.getLeft(), expiryDate, cleanupRule, runAttributes, userDirectory, cleanableDirectoryIds, affectedUsersList);
                        boolean addToGroupSuccess = false;
// if the cleanup rule action is "Add user to groups after cleanup" and the user is not in a dry run
                        if (cleanupRule.getPostCleanupAction().equals(PostCleanupAction.ADD_TO_GROUP) && !runAttributes.isDryRun()) {
                            if (userCleanuedUp) {

                                // Each configured group is attempted on its own. A failure on one
                                // group is logged at debug level and does not stop the others.
                                final String[] groupsToAdd = cleanupRule.getGroupsToAdd();

                                // Loop through the groups to which we want to add the user
                                for (String group : groupsToAdd) {
                                    // Add the user to each group
                                    addToGroupSuccess = hostApp.addUserToGroup(user, group);

                                    // Check if the user was successfully added to the group
                                    if (addToGroupSuccess) {
                                        // If yes, log a debug message with the ID of the cleanup rule, the name of the user, and the name of the group
                                        log.debug("User cleanup rule #{}: User {} was added to group {}", cleanupRule.getId(), user.getName(), group);
                                    } else {
                                        // If no, log a debug message with the ID of the cleanup rule, the name of the user, and the name of the group
                                        log.debug("User cleanup rule #{}: User {} was not added to group {}", cleanupRule.getId(), user.getName(), group);
                                    }
                                }
                            }
                        }


                        // if exists -> continue migrating (note, use the same variable internalDirectoryToMoveUsersTo from now)
                        if (internalDirectoryToMoveUsersTo[0] != null && !runAttributes.isDryRun() && isMoveToDirAction && userCleanuedUp) {

                            // Any migration failure comes back as OperationFailedException. The
                            // catch below then ends the loop, so users after it are not processed
                            // in this run.
                            copyToNewDirectoryAndDeleteInOld(internalDirectoryToMoveUsersTo[0], "Copying the active user {} to internal directory {}", user, currentUserName, cleanedUserDirectoryId, directoryExclusionlist, cleanupRule.getCleanupAction(), cleanupRule);

                        }

                    }
                } else {
                    log.debug("User {} is not eligible for cleanup", user.getName());
                }

                countAnalysedUsers++;
            }

            // After all users, the target directory is switched off for
            // MOVE_TO_DIR_AND_DEACTIVATE, or switched off and then removed for
            // MOVE_TO_DIR_AND_DELETE. MOVE_TO_DIR and COPY_TO_DIR leave it active. A run that
            // migrated nobody still does this to a directory it found or created.
            if (internalDirectoryToMoveUsersTo[0] != null) {
                if (cleanupRule.getPostCleanupAction().equals(PostCleanupAction.MOVE_TO_DIR_AND_DEACTIVATE)) {
                    // The update object is built from the target directory, so the only setting
                    // changed is the active flag.
                    DirectoryImpl directoryForDeactivation = new DirectoryImpl(internalDirectoryToMoveUsersTo[0]);
                    directoryForDeactivation.setActive(false);

                    crowdDirectoryService.updateDirectory(directoryForDeactivation);                }

                if (cleanupRule.getPostCleanupAction().equals(PostCleanupAction.MOVE_TO_DIR_AND_DELETE)) {
                    DirectoryImpl directoryForDeactivation = new DirectoryImpl(internalDirectoryToMoveUsersTo[0]);
                    directoryForDeactivation.setActive(false);

                    crowdDirectoryService.updateDirectory(directoryForDeactivation);
                    crowdDirectoryService.removeDirectory(internalDirectoryToMoveUsersTo[0].getId());
                }
            }
            log.debug("{}Analysed {} users. ", dryRunString, countAnalysedUsers);
        } catch (BreakException e) {
            log.warn("User cleanup: Cleanup process was cancelled mid run. " + affectedUsersList.size() + " users were affected before cancel. You can find complete list of affected users in the user cleanup log directory");
        } catch (UserNotFoundException | DirectoryPermissionException | OperationFailedException | DirectoryNotFoundException | DirectoryCurrentlySynchronisingException ex) {
            log.error("User cleanup: Failed to cleanup users", ex);
        }

    }


    /**
     * Runs one user cleanup under the cluster lock: validate the rule, search candidates, compute
     * the directory and whitelist filters, process users, then build and save the result. Once the
     * lock is taken, finally releases it on every path, including validation failures.
     */
    @Override
    public UserCleanupResultV2 doUserCleanupV2(String currentUserName, RunAttributes runAttributes, CleanupRuleDTOV2 cleanupRule, SearchRestriction searchRestriction, DateTime inactivityCutoffTimestamp, DateTime expiryDate, String dryRunString, String runId) throws InterruptedException, BlockedResourceException, ConfigurationException {



        final Lock userCleanupLock = clusterLockService.getLockForName(USER_CLEANUP_LOCK);
        // Waits up to two hours for the lock. If it is still held elsewhere, the run fails with
        // BlockedResourceException and nothing is searched or changed.
        if (userCleanupLock.tryLock(LOCK_ACQUIRE_TIMEOUT, TimeUnit.MILLISECONDS)) {
            try {
                log.info("User cleanup started for runID {}, job {}, jobRunnerKey {}", runId, cleanupRule.getDisplayName(), cleanupRule.getJobRunnerKey());
                log.debug("Lock {} acquired for runID {}, jobRunnerKey {}. ", USER_CLEANUP_LOCK, runId, cleanupRule.getJobRunnerKey());

                final boolean isRemoveFromGroupAction = getIsRemoveFromGroupAction(runAttributes, cleanupRule);
                // Validation runs after the lock is taken, so a failing rule still takes and
                // releases the lock. Its ConfigurationException reaches the caller through the
                // catch below.
                controlCleanupConfiguration(cleanupRule, runAttributes, isRemoveFromGroupAction);
                // The rule's maximum user count limits each group search, not the run as a whole.
                Iterable<User> users = searchUsersBasedOnEligibleGroupNames(true, cleanupRule.getCleanupEligibleGroups(), searchRestriction, cleanupRule.getMaximumNumberOfUsers());

                List<String> directoryExclusionList = getDirectoryExclusionList(cleanupRule);
                List<Long> cleanableDirectoryIds = getCleanableDirectoryIdsV2(cleanupRule, directoryExclusionList);
                Set<String> whitelistedUserNames = getWhitelistedUserNamesV2(cleanupRule);

                int countAnalysedUsers = 0;

                log.debug("{} Starting to analyze how many users need to be cleaned.", dryRunString);
                // False only for a dry run that simulates the cron date; null run attributes count
                // as a real run. isUserEligibleForCleanup uses this flag to decide whether the
                // running user is shielded.
                boolean isNotSimulatedDateOrNotDryRun = runAttributes == null || !runAttributes.isSimulateCronDate() || !runAttributes.isDryRun();


                // Directories are read once, inside a transaction, and shared by the exclusion
                // filter, the per-user directory lookups and the target selection in processUsers.
                final List<Directory> allDirectories = transactionTemplate.execute(crowdDirectoryService::findAllDirectories);

                Set<Long> excludedDirectoryIds = getExcludedDirectoryIds(allDirectories, directoryExclusionList);

                final List<UserSummaryV2> affectedUsersList = new ArrayList<>();


                // On a Jira host with one of the JSM flag modes, the host app rebuilds the
                // candidate list from the search result and the inactivity thresholds before
                // processing. Every other case processes the search result directly. The prefix
                // argument only matters when the rule has no target directory template.
                if (hostApp instanceof JiraCleanupHostAppV2 && (cleanupRule.getCleanupMode() == CleanupMode.JSMEMAIL || cleanupRule.getCleanupMode() == CleanupMode.JSMSIGNUP || cleanupRule.getCleanupMode() == CleanupMode.JSMEXTERNAL)


                ) {


                    Iterable<User> usersWithJsmActivity = ((JiraCleanupHostAppV2) hostApp).getUsersToJSMCleanNoRoles(currentUserName, cleanupRule.getDaysInactiveThreshold(), cleanupRule.getHoursInactiveThreshold(), users, cleanupRule.getCleanupMode());
                    processUsers(usersWithJsmActivity, currentUserName, cleanupRule, inactivityCutoffTimestamp, isNotSimulatedDateOrNotDryRun, isRemoveFromGroupAction, cleanableDirectoryIds, excludedDirectoryIds, whitelistedUserNames, allDirectories, dryRunString, expiryDate, runAttributes, affectedUsersList, "OBREDOR USER CLEANUP for JSM",directoryExclusionList);


                } else {
                    processUsers(users, currentUserName, cleanupRule, inactivityCutoffTimestamp, isNotSimulatedDateOrNotDryRun, isRemoveFromGroupAction, cleanableDirectoryIds, excludedDirectoryIds, whitelistedUserNames, allDirectories, dryRunString, expiryDate, runAttributes, affectedUsersList, "OBREDOR USER CLEANUP",directoryExclusionList);

                }


                // The log is always filed under the USERS cleanup folder, even for the JSM flag
                // modes, and it carries inactivityCutoffTimestamp as its run time.
                return createAndSaveUserCleanupResultV2(runAttributes, affectedUsersList, inactivityCutoffTimestamp, runId, cleanupRule, CleanupMode.USERS);
            } catch (Exception e) {
                log.error("User cleanup: Failed to cleanup users", e);
                throw e;
            } finally {
                log.info("Done user cleanup for runID {}, job {}, jobRunnerKey {}", runId, cleanupRule.getDisplayName(), cleanupRule.getJobRunnerKey());
                log.debug("Lock {} released for runID {}, jobRunnerKey {}", userCleanupLock, runId, cleanupRule.getJobRunnerKey());
                userCleanupLock.unlock();
            }

        } else {
            log.info("User cleanup: Could not acquire lock {}. Skipping user cleanup", USER_CLEANUP_LOCK);
            throw new BlockedResourceException(String.format("Could not acquire lock %s for cleanup. Skipping user cleanup", USER_CLEANUP_LOCK));
        }

    }


    private static boolean getIsMoveOrCopyToDirectoryAction(CleanupRuleDTOV2 cleanupRule) {

        // These four post actions need a target directory; ADD_TO_GROUP and the rest do not.
        return EnumSet.of(PostCleanupAction.MOVE_TO_DIR, PostCleanupAction.MOVE_TO_DIR_AND_DEACTIVATE, PostCleanupAction.MOVE_TO_DIR_AND_DELETE, PostCleanupAction.COPY_TO_DIR).contains(cleanupRule.getPostCleanupAction());
    }


    /**
     * Copies or moves one user into internalDirectory through migrateUser, with a fresh counter.
     * Any exception, checked or not, is rewrapped as OperationFailedException naming the user. A
     * null directory does nothing.
     */
    private void copyToNewDirectoryAndDeleteInOld(Directory internalDirectory, String logMessage, User user, String currentUserName, long cleanedUserDirectoryId, List<String> directoryExclusionList, CleanupAction cleanupAction, CleanupRuleDTOV2 cleanupRule) throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException, OperationFailedException {

        // do copy
        if (internalDirectory != null) {

            log.debug(logMessage, user.getName(), internalDirectory.getName());
            try {
                migrateUser(cleanedUserDirectoryId, internalDirectory.getId(), currentUserName, user, new AtomicLong(), directoryExclusionList, cleanupAction, cleanupRule);
            } catch (Exception e) {
                log.error("Failed to migrate user", e);
                throw new OperationFailedException("Failed to migrate user " + user.getName(), e);
            }

        }
    }


    @Override
    public UserCleanupResultV2 doJsmLicenseCleanupV2(String currentUserName, RunAttributes runAttributes, CleanupRuleDTOV2 cleanupRule, DateTime inactivityCutoffTimestamp, SearchRestriction searchRestriction, String dryRunString, String runId) throws InterruptedException, BlockedResourceException, ConfigurationException {
        // The JSM work itself is delegated to the host app, which receives this cleaner, the rule
        // and the restriction. The lock is released in finally whether that call returns or
        // throws.
        final Lock cleanupLock = clusterLockService.getLockForName(JSM_CLEANUP_LOCK);
        if (cleanupLock.tryLock(LOCK_ACQUIRE_TIMEOUT, TimeUnit.MILLISECONDS)) {
            try {
                final UserCleanupResultV2 result = hostApp.jsmCleanupV2(this, currentUserName, runAttributes, cleanupRule, inactivityCutoffTimestamp, searchRestriction, dryRunString, runId);
                return result;
            } finally {
                cleanupLock.unlock();
            }
        } else {
            throw new BlockedResourceException("Could not acquire lock for cleanup. Skipping JSM cleanup");
        }
    }

    /**
     * Entry point for a V2 run. The license check comes first, so a LicenseException stops the run
     * before the rule is loaded. The rule is then found by job runner key, its cutoff and expiry
     * are derived, and the run goes to the JSM path or the user path.
     */
    @Override
    public UserCleanupResultV2 cleanUsersV2(String jobRunnerKey, String currentUserName, RunAttributes runAttributes, DateTime runTimestamp, String runId) throws ConfigurationException, InterruptedException, BlockedResourceException, LicenseException {
        hostApp.verifyLicense();
        String dryRunString = runAttributes != null && runAttributes.isDryRun() ? "Test run: " : "Real run: ";

        final CleanupRuleDTOV2 cleanupRule = cleanupSchedulesAoService.findCleanupRuleByJobRunnerkey(jobRunnerKey);
        final DateTime inactivityCutoffTimestamp = getInactivityCutoffTimestamp(cleanupRule, runAttributes, runTimestamp);
        final DateTime expiryDate;
        // Worked expiry values. With hours set, 3 days and 5 hours from a cutoff at 14:30 gives
        // 09:30 three days earlier, keeping the time of day. With 0 days and 0 hours the expiry
        // equals the cutoff. With days only, the cutoff is first rounded down to midnight, so 30
        // days from 14:30 gives midnight 30 days earlier.
        if (cleanupRule.getHoursInactiveThreshold() > 0) {
            expiryDate = inactivityCutoffTimestamp.minusDays(cleanupRule.getDaysInactiveThreshold()).minusHours(cleanupRule.getHoursInactiveThreshold());
        } else if (cleanupRule.getDaysInactiveThreshold() == 0) {
            expiryDate = inactivityCutoffTimestamp;
        } else {
            expiryDate = inactivityCutoffTimestamp.withTimeAtStartOfDay().minusDays(cleanupRule.getDaysInactiveThreshold());
        }

        final CleanupMode cleanupMode = cleanupRule.getCleanupMode();
        if (isJsmCleanup(runAttributes)) {

            return doJsmLicenseCleanupV2(currentUserName, runAttributes, cleanupRule, inactivityCutoffTimestamp, getUserActivitySearchRestriction(cleanupMode, expiryDate), dryRunString, runId);
        } else {

            return doUserCleanupV2(currentUserName, runAttributes, cleanupRule, getUserActivitySearchRestriction(cleanupMode, expiryDate), inactivityCutoffTimestamp, expiryDate, dryRunString, runId);

        }
    }

    /**
     * A run is a JSM run only when run attributes exist, ask for JSM, and the host app matches the
     * product "jira". Otherwise even a JSM request goes down the user path.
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

    /**
     * Applies the rule's action to one user and records them in affectedUsersList either way. Dry
     * runs, LIST, and any action whose name starts with MOVE_TO_DIR make no change here, record a
     * message and return true.
     */
    @Override
    public boolean optionallyCleanupUserV2(String dryRunString, RunAttributes runAttributes, CleanupRuleDTOV2 cleanupRule, List<UserSummaryV2> affectedUsersList, User user, Directory userDirectory, boolean userInCleanableDirectory) {
        boolean isDryRun = runAttributes != null && runAttributes.isDryRun();
        boolean isListAction = cleanupRule.getCleanupAction() == CleanupAction.LIST;
        // This tests the cleanup action's name, not the post-cleanup action. A DEACTIVATE action
        // with a MOVE_TO_DIR post action therefore still deactivates here.
        boolean isMoveToDirAction = cleanupRule.getCleanupAction().name().startsWith("MOVE_TO_DIR");


        if (!isDryRun && !isListAction && !isMoveToDirAction) {


            boolean success = false;
            String cleanupMessage = "";
            List<String> removedGroupMemberships = new ArrayList<>();
            List<String> failedRemoveGroupMemberships = new ArrayList<>();

            // Plain JSM mode ignores the configured action and removes the user from the JSM
            // groups instead.
            if (cleanupRule.getCleanupMode() == CleanupMode.JSM) {
                // Remove from any jsm groups
                success = cleanupJsmUser(user);
                cleanupMessage = "Cleaned with JSM user cleanup";
            } else {
                // Actions other than the two cases below fall through with success false and an
                // empty message, so they are recorded as "[FAILED] ".
                switch (cleanupRule.getCleanupAction()) {
                    case REMOVE_FROM_GROUP:
                        // Remove from groups
                        for (String group : cleanupRule.getGroupsToRemove()) {


                            // Each configured group is tried, and failures are collected. Success
                            // means at least one removal worked: removing 1 of 3 groups counts as
                            // success, with the message "Removed user from 1 groups out of 3."
                            if (hostApp.removeUserFromGroup(user, group)) {

                                removedGroupMemberships.add(group);
                                log.debug("User cleanup rule #{}: User {} was removed from group {}", cleanupRule.getId(), user.getName(), group);
                            } else {
                                log.debug("User cleanup rule #{}: User {} was not removed from group {}", cleanupRule.getId(), user.getName(), group);

                                log.debug("Is user in cleanable directory: " + userInCleanableDirectory);
                                failedRemoveGroupMemberships.add(group);
                            }
                        }
                        log.debug("User cleanup: User {} was removed from {} groups.", user.getName(), removedGroupMemberships.size());
                        cleanupMessage = String.format("Removed user from %d groups out of %d.", removedGroupMemberships.size(), cleanupRule.getGroupsToRemove().length);

                        // A user outside the cleanable ids can reach this branch because
                        // remove-from-group eligibility only needs a directory that is not
                        // excluded. The message then notes the read-only directory.
                        if (!userInCleanableDirectory) {
                            cleanupMessage += " User is in read-only directory.";
                            log.warn("User cleanup: User {} to be cleaned is in read-only directory.", user.getName());
                        }
                        success = !removedGroupMemberships.isEmpty();

                        break;


                    case DEACTIVATE:
                        // Deactivate user
                        log.debug("User cleanup: User {} is being deactivated.", user.getName());


                        // Deactivation needs the user's directory to be cleanable. Otherwise
                        // cleanupUser returns false without calling the host app.
                        success = cleanupUser(userDirectory, user, userInCleanableDirectory);
                        cleanupMessage = success ? "Deactivated user" : "Failed to deactivate user";
                        break;
                }

            }

            // The [SUCCESS] or [FAILED] prefix lets the saved message alone show the outcome.
            cleanupMessage = success ? String.format("[SUCCESS] %s", cleanupMessage) : String.format("[FAILED] %s", cleanupMessage);

            // For the JSM and DEACTIVATE branches the removed list is empty, so this debug line
            // fires whenever the rule lists any removal groups.
            if (removedGroupMemberships.size() != cleanupRule.getGroupsToRemove().length) {
                log.debug("User cleanup: User {} was removed from {} groups out of the configured {}.", user.getName(), removedGroupMemberships.size(), cleanupRule.getGroupsToRemove().length);
            }

            addUserToAffectedUsers(dryRunString, user, removedGroupMemberships, failedRemoveGroupMemberships, cleanupRule.getCleanupMode(), cleanupMessage, affectedUsersList);

            return success;
        } else {
            // The message records both flags, for example "Is dry run: true, Is list action:
            // false". The move-to-dir case has no flag of its own in this text.
            addUserToAffectedUsers(dryRunString, user, cleanupRule.getCleanupMode(), String.format("Is dry run: %b, Is list action: %b", isDryRun, isListAction), affectedUsersList);
            return true;
        }
    }

    /**
     * Removes the user from each JSM group they belong to. Because of the && short circuit, once
     * one removal fails the remaining groups are not attempted. With no JSM groups, or no
     * memberships, the result is true.
     */
    private boolean cleanupJsmUser(User user) {
        boolean success = true;
        for (Group jsmGroup : hostApp.getJSMGroups()) {
            if (hostApp.isUserInGroup(user.getName(), jsmGroup.getName())) {
                success = success && hostApp.removeUserFromGroup(user, jsmGroup.getName());
            }
        }

        return success;
    }

    private boolean cleanupUser(Directory userDirectory, User user, boolean userInCleanableDirectory) {
        if (userInCleanableDirectory) {
            return deactivateUser(userDirectory, user);
        } else {
            log.warn("User {} to be deactivated is in read-only directory.", user.getName());
            return false;
        }
    }

    /**
     * Builds the summary row for a user whose cleanup was attempted. The date shown is the last
     * login when present, else the creation date, which needs a TimestampedUser. A non-numeric
     * login value would throw in Long.parseLong; values that pass processUsers' filter are numeric
     * or missing. Application roles are filled only for a DefaultCleanupHostApp and are empty
     * otherwise.
     */
    private void addUserToAffectedUsers(String dryRunString, User user,
                                        List<String> removedGroupMemberships, List<String> failedRemoveGroupMemberships, CleanupMode cleanupMode, String cleanupMessage, List<UserSummaryV2> affectedUsersList) {
        log.debug("{}Adding user {} to affected users", dryRunString, user.getName());
        final String lastLoginMillis = hostApp.getLastLoginMillisFromUserWithAttributes(hostApp.getUserForCleanup(user));
        final DateTime lastLogin = (lastLoginMillis == null ? new DateTime(((TimestampedUser) user).getCreatedDate()) : new DateTime(Long.parseLong(lastLoginMillis)));


        Set<String> userApplicationRoles = new HashSet<>();
        if (hostApp instanceof DefaultCleanupHostApp) {
            Set<String> userApplicationRolesFromUser = ((DefaultCleanupHostApp) hostApp).getUserApplicationRoles(user);
            userApplicationRolesFromUser.stream().forEach(userApplicationRoles::add);

        }


        affectedUsersList.add(new
                UserSummaryV2(user.getName(),
                user.getEmailAddress(),
                lastLogin.toString(),
                removedGroupMemberships.toArray(new String[0]),
                failedRemoveGroupMemberships.toArray(new String[0]),
                userApplicationRoles != null ? userApplicationRoles : Collections.emptySet(),
                cleanupMode,
                cleanupMessage
        ));
    }

    /**
     * The same row with empty group lists, used for dry-run, list and move-to-dir records.
     */
    private void addUserToAffectedUsers(String dryRunString, User user, CleanupMode cleanupMode, String cleanupMessage, List<UserSummaryV2> affectedUsersList) {
        log.debug("{}Adding user {} to affected users", dryRunString, user.getName());
        final String lastLoginMillis = hostApp.getLastLoginMillisFromUserWithAttributes(hostApp.getUserForCleanup(user));
        final DateTime lastLogin = (lastLoginMillis == null ? new DateTime(((TimestampedUser) user).getCreatedDate()) : new DateTime(Long.parseLong(lastLoginMillis)));

        Set<String> userApplicationRoles = new HashSet<>();
        if (hostApp instanceof DefaultCleanupHostApp) {
            Set<String> userApplicationRolesFromUser = ((DefaultCleanupHostApp) hostApp).getUserApplicationRoles(user);
            userApplicationRolesFromUser.stream().forEach(userApplicationRoles::add);

        }

        affectedUsersList.add(new UserSummaryV2(user.getName(),
                user.getEmailAddress(),
                lastLogin.toString(),
                new String[0], // removedGroups
                new String[0], // failedToRemoveFromGroups
                userApplicationRoles != null ? userApplicationRoles : Collections.emptySet(),
                cleanupMode,
                cleanupMessage

        ));
    }


    /**
     * Builds the run result and writes it to disk. The filename id is the run time in pattern
     * yyyy-MM-dd'T'HH-mm-ss'Z' followed by "_dry-run" or "_cleaned-users". The Z is a literal
     * letter, and the time stays in the DateTime's own zone. Two runs of the same kind within one
     * second share an id, and the second file replaces the first.
     */
    @Override
    public UserCleanupResultV2 createAndSaveUserCleanupResultV2(RunAttributes runAttributes, List<UserSummaryV2> affectedUsersList, DateTime now, String runId, CleanupRuleDTOV2 cleanupRule, CleanupMode cleanupMode) {
        final String name = (runAttributes != null && runAttributes.isDryRun()) ? "dry-run" : "cleaned-users";
        final DateTimeFormatter filenameDtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH-mm-ss'Z'");
        final DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

        final String filenameId = now.toString(filenameDtf) + "_" + name;


        // License totals are read at save time and stored in the result next to the rule settings.
        final UnifiedLicenseInfo licenseSize = hostApp.getLicenseSize();

        final UserCleanupResultV2 result = new UserCleanupResultV2(
                filenameId,
                runId,
                cleanupRule.getJobRunnerKey(),
                now.toString(dtf),
                runAttributes == null ? false : runAttributes.isDryRun(),
                runAttributes == null ? false : runAttributes.isSimulateCronDate(),
                affectedUsersList.toArray(new UserSummaryV2[0]),
                cleanupRule.getCleanupAction(),
                cleanupRule.getGroupsToRemove(),
                cleanupRule.getCleanupEligibleGroups(),
                cleanupRule.getDaysInactiveThreshold(),
                licenseSize.getTotalBillableUsers(),
                licenseSize.getMaximumNumberOfUsers(),
                cleanupRule.getHoursInactiveThreshold()
        );


        // Live runs, including those with null run attributes, go to LIVE. Dry runs go to
        // DRY_SIMULATED_DATE when simulating the cron date and to DRY otherwise.
        final CleanupResultType logtype = (runAttributes != null && runAttributes.isDryRun()) ? (runAttributes.isSimulateCronDate() ? CleanupResultType.DRY_SIMULATED_DATE : CleanupResultType.DRY) : CleanupResultType.LIVE;

        try {
            // A serialization failure yields an empty JSON object, which is still written as the
            // file.
            saveCleanupLogFile(filenameId, logtype, createJsonObjectFromCleanupResultV2(result), cleanupMode);
        } catch (Exception e) {
            List<String> usernamesList = Arrays.stream(result.getAffectedUsers())
                    .map(userSummary -> userSummary.getUsername() + ": " + userSummary.getEmail())
                    .collect(Collectors.toList());
            log.warn("User cleanup: Failed to save UserCleanupResults log to file.", e);
            log.warn("User cleanup: The following users where affected by the cleanup operation:");
            usernamesList.forEach(log::warn);
        }

        return result;
    }

    /**
     * Maps the log request to folders: all three types, or only the one matching the dry-run and
     * simulate flags. The JSM flag picks the JSM cleanup folder instead of the USERS one.
     * getCleanupLogV2 below computes the same thing using the shared constant.
     */
    public UserCleanupResultV2[] getCleanupLog(CleanupLogAttributesV2 cleanupLogAttributes) {
        final CleanupMode cleanupMode = cleanupLogAttributes.getJsmCleanup() ? CleanupMode.JSM : CleanupMode.USERS;


        final CleanupResultType[] cleanupResultTypes;
        if (cleanupLogAttributes.getIncludeAllLogs()) {
            cleanupResultTypes = new CleanupResultType[]{CleanupResultType.DRY, CleanupResultType.DRY_SIMULATED_DATE, CleanupResultType.LIVE};
        } else if (cleanupLogAttributes.isDryRun()) {
            if (cleanupLogAttributes.isSimulateCronDate()) {
                cleanupResultTypes = new CleanupResultType[]{CleanupResultType.DRY_SIMULATED_DATE};
            } else {
                cleanupResultTypes = new CleanupResultType[]{CleanupResultType.DRY};
            }
        } else {
            cleanupResultTypes = new CleanupResultType[]{CleanupResultType.LIVE};
        }

        return getUserCleanupResultsFromFilesV2(cleanupResultTypes, cleanupMode);
    }


    public UserCleanupResultV2[] getCleanupLogV2(CleanupLogAttributesV2 cleanupLogAttributes) {
        final CleanupMode cleanupMode = cleanupLogAttributes.getJsmCleanup() ? CleanupMode.JSM : CleanupMode.USERS;

        final CleanupResultType[] cleanupResultTypes;
        if (cleanupLogAttributes.getIncludeAllLogs()) {
            cleanupResultTypes = CLEANUP_RESULT_TYPES;
        } else if (cleanupLogAttributes.isDryRun()) {
            if (cleanupLogAttributes.isSimulateCronDate()) {
                cleanupResultTypes = new CleanupResultType[]{CleanupResultType.DRY_SIMULATED_DATE};
            } else {
                cleanupResultTypes = new CleanupResultType[]{CleanupResultType.DRY};
            }
        } else {
            cleanupResultTypes = new CleanupResultType[]{CleanupResultType.LIVE};
        }

        return getUserCleanupResultsFromFilesV2(cleanupResultTypes, cleanupMode);
    }

    /**
     * Reads every file in the chosen folders as a UserCleanupResultV2. Files without a run id are
     * skipped silently, and files that fail to parse are skipped with a warning. The list is
     * sorted by filename id, and since ids start with the run time, that gives chronological order
     * for runs in the same zone. getUserCleanupResultsFromFilesV2 does the same.
     */
    @Override
    public UserCleanupResultV2[] getUserCleanupResultsFromFiles(final CleanupResultType[] cleanupResultTypes, final CleanupMode cleanupMode) {

        File baseDirectory = new File(hostApp.getHomeDirectory(), CleanupUtils.getCleanupDirName(cleanupMode));


        List<UserCleanupResultV2> result = new ArrayList<>();

        ObjectReader jsonReader = jsonWrapper.objectReader();

        List<CleanupResultType> list = Arrays.asList(cleanupResultTypes);
        list.forEach(logType -> {
            File directory = getDirectoryFromResultType(baseDirectory, logType);

            File[] filesInDir = directory.listFiles();
            List<File> files = Arrays.asList(filesInDir == null ? new File[0] : filesInDir);

            files.forEach(file -> {
                try {
                    UserCleanupResultV2 cleanupResult = jsonReader.readValue(file, UserCleanupResultV2.class);
                    if (cleanupResult != null && cleanupResult.getRunId() != null) {
                        result.add(cleanupResult);
                    }
                } catch (IOException e) {
                    log.warn("User cleanup: Failed to get cleanup result from file: " + file.getName(), e);
                } catch (Exception e) {
                    log.warn("User cleanup: Failed to get cleanup result from file: " + file.getName(), e);
                }
            });
        });

        // The array passed to toArray already has the list's size, so the sorted elements are
        // written into it and that array is returned.
        return result.stream().sorted(Comparator.comparing(UserCleanupResultV1::getFilenameId)).collect(Collectors.toList()).toArray(result.toArray(new UserCleanupResultV2[0]));
    }

    public UserCleanupResultV2[] getUserCleanupResultsFromFilesV2(final CleanupResultType[] cleanupResultTypes, final CleanupMode cleanupMode) {

        File baseDirectory = new File(hostApp.getHomeDirectory(), CleanupUtils.getCleanupDirName(cleanupMode));


        List<UserCleanupResultV2> result = new ArrayList<>();

        ObjectReader jsonReader = jsonWrapper.objectReader();

        List<CleanupResultType> list = Arrays.asList(cleanupResultTypes);
        list.forEach(logType -> {
            File directory = getDirectoryFromResultType(baseDirectory, logType);

            File[] filesInDir = directory.listFiles();
            List<File> files = Arrays.asList(filesInDir == null ? new File[0] : filesInDir);

            files.forEach(file -> {
                try {
                    UserCleanupResultV2 cleanupResult = jsonReader.readValue(file, UserCleanupResultV2.class);
                    if (cleanupResult != null && cleanupResult.getRunId() != null) {
                        result.add(cleanupResult);
                    }
                } catch (IOException e) {
                    log.warn("User cleanup: Failed to get cleanup result from file: " + file.getName(), e);
                } catch (Exception e) {
                    log.warn("User cleanup: Failed to get cleanup result from file: " + file.getName(), e);
                }
            });
        });

        return result.stream().sorted(Comparator.comparing(UserCleanupResultV1::getFilenameId)).collect(Collectors.toList()).toArray(result.toArray(new UserCleanupResultV2[0]));
    }

    /**
     * DRY and DRY_SIMULATED_DATE get their own folders, while LIVE and any other type share
     * liveCleanupLogs. saveCleanupLogFile repeats this mapping inline, so the two must change
     * together.
     */
    @Override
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
     * Writes one log file after pruning the folder, so the folder holds at most 20 files once the
     * write is done.
     */
    @Override
    public void saveCleanupLogFile(String filenameId, CleanupResultType cleanupResultType, JSONObject jsonData, CleanupMode cleanupMode) throws IOException {

        File baseDirectory = new File(hostApp.getHomeDirectory(), CleanupUtils.getCleanupDirName(cleanupMode));

        boolean isDry = true;
        File directory;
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

        // The limit is 20 for dry and live folders alike.
        int maxNofFiles = isDry ? 20 : 20;

        // A missing folder gives null, so nothing is pruned; writeStringToFile then creates the
        // folder along with the file.
        if (filesInDir != null) {
            if (filesInDir.length >= maxNofFiles) {
                List<File> sortedFiles = Arrays.stream(filesInDir).sorted(Comparator.comparingLong(File::lastModified)).collect(Collectors.toList());
                // Trims the oldest-first list until it holds maxNofFiles - 1 entries, so the
                // folder has room for the file written below. Deletion starts at index 0, the
                // oldest file. For example, 25 files and a limit of 20 take six passes, removing
                // the six oldest and leaving 19 before the new file makes 20.
                // An entry leaves the list whether or not clearCleanupLogFile succeeded, so the
                // loop always ends.
                while (sortedFiles.size() > (maxNofFiles - 1) && sortedFiles.size() > 1) {
                    clearCleanupLogFile(sortedFiles.get(0).getName(), cleanupResultType, cleanupMode);
                    sortedFiles.remove(0);
                }
            }
        }

        File file = new File(directory, filenameId);
        // Writes UTF-8 text and replaces any existing file with the same name.
        FileUtils.writeStringToFile(file, jsonData.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Deletes a specified result file from the file system, falling back to clearing its contents.
     * Returns a boolean depending on if this was a success or not.
     */
    @Override
    public boolean clearCleanupLogFile(String filenameId, CleanupResultType cleanupResultType, CleanupMode cleanupMode) {
        try {
            File baseDirectory = new File(hostApp.getHomeDirectory(), CleanupUtils.getCleanupDirName(cleanupMode));
            File directory = getDirectoryFromResultType(baseDirectory, cleanupResultType);

            File fileToDelete = new File(directory, filenameId);


            Path filePath = Paths.get(fileToDelete.getPath());


            Path parentPathOfDeleteFile = filePath.getParent();

            // Rejects names that leave the folder. "../x" or "sub/x" resolve to a different
            // parent, so the method returns false without touching anything.
            if (parentPathOfDeleteFile != null && parentPathOfDeleteFile.equals(Paths.get(directory.getPath()))) {


                boolean success = false;
                // Up to three passes. A pass ends the loop when the file was deleted or is already
                // gone. Otherwise it overwrites the file with an empty string, which counts as
                // success, and the next pass tries deleting again. A file that cannot be deleted
                // but can be cleared ends up empty, with true returned.
                for (int i = 0; i < 3; i++) {


                    boolean deleted;
                    try {
                        deleted = Files.deleteIfExists(filePath);
                    } catch (FileSystemException deleteFailure) {
                        deleted = false;
                    }
                    if (deleted || Files.notExists(filePath))
                    {
                        success = true;
                        break;
                    }
                    {
                        try {

                            FileUtils.writeStringToFile(fileToDelete, "", StandardCharsets.UTF_8);
                            success = true;
                        } catch (IOException e) {
                            String msg = "User cleanup: Delete of logfile failed, tried to clear file contents instead. Also failed to clear file contents: " + filenameId;
                            log.error(msg, e);

                        }
                    }
                }
                if (!success) {
                    String msg = "User cleanup: Failed to delete file: " + filenameId;

                    SanitizedLogStatement.of(msg).andThenLog(m -> log.warn(m));
                }

                return success;

            } else {
                SanitizedLogStatement.of(filenameId).andThenLog(id -> log.warn("The file path does not seem to target the correct directory. Bailing deletion of file {}", id));
                return false;
            }
        } catch (IOException e) {
            String msg = "User cleanup: Something went wrong trying to delete file: " + filenameId;

            SanitizedLogStatement.of(msg).andThenLog(m -> log.error(m, e));
            return false;
        }

    }

    /**
     * Version-one serializer: any JsonProcessingException gives an empty JSONObject, with no log
     * entry.
     */
    private JSONObject createJsonObjectFromCleanupResult(UserCleanupResultV1 result) {
        ObjectWriter objectWriter = jsonWrapper.objectWriter();
        try {
            final String jsonStr = objectWriter.writeValueAsString(result);
            return new JSONObject(jsonStr);
        } catch (JsonProcessingException e) {
            return new JSONObject();
        }
    }

    /**
     * Serializes with Jackson and then reparses into org.json. On failure it logs and returns an
     * empty object, so the saved file holds {}.
     */
    private JSONObject createJsonObjectFromCleanupResultV2(UserCleanupResultV2 result) {
        ObjectWriter objectWriter = jsonWrapper.objectWriter();
        try {
            final String jsonStr = objectWriter.writeValueAsString(result);
            return new JSONObject(jsonStr);
        } catch (JsonProcessingException e) {
            log.error("User cleanup: Failed to create JSON object from UserCleanupResultV2 {}", result, e);
            return new JSONObject();
        }
    }

    /**
     * For example, 30 days and 0 hours gives "30 days", while 0 days and 12 hours gives "0 days
     * and 12 hours".
     */
    private static String formatInactiveThreshold(CleanupRuleDTOV2 cleanupRule) {
        if (cleanupRule.getHoursInactiveThreshold() == 0) {
            return cleanupRule.getDaysInactiveThreshold() + " days";
        } else {
            return cleanupRule.getDaysInactiveThreshold() + " days and " + cleanupRule.getHoursInactiveThreshold() + " hours";
        }
    }

    /**
     * Strictly before, so a user whose last activity equals the expiry instant is kept.
     */
    private boolean shouldCleanupUser(DateTime lastUsed, DateTime expiryDate) {
        return lastUsed.isBefore(expiryDate);
    }

    /**
     * Deactivation rewrites the name, display name and email with active set to false through the
     * host app. Any exception is logged and reported as false, never thrown.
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

    /**
     * The action is matched case-insensitively, "add" or "remove". Groups already in the wanted
     * state are skipped. The first failed change throws, leaving earlier groups changed, and any
     * other action throws before touching anything.
     */
    public void manageUserGroups(User user, List<String> groups, String action) throws Exception {
        if ("add".equalsIgnoreCase(action)) {
            for (String group : groups) {
                if (!hostApp.isUserInGroup(user.getName(), group)) {
                    if (!hostApp.addUserToGroup(user, group)) {
                        throw new Exception("Failed to add user " + user.getName() + " to group " + group);
                    }
                }
            }
        } else if ("remove".equalsIgnoreCase(action)) {
            for (String group : groups) {
                if (hostApp.isUserInGroup(user.getName(), group)) {
                    if (!hostApp.removeUserFromGroup(user, group)) {
                        throw new Exception("Failed to remove user " + user.getName() + " from group " + group);
                    }
                }
            }
        } else {
            throw new Exception("Invalid action specified");
        }
    }

    /**
     * Looks up the user's directory first and throws if none matches. Then "activate" or
     * "deactivate", case-insensitive, flips the active flag through the host app, and a false
     * result becomes an exception. No eligibility, whitelist or read-only check applies here.
     */
    public void activateOrDeactivateUser(User user, String action) throws Exception {
        final Directory userDirectory = this.getUserDirectory(user);
        if (userDirectory == null) {
            throw new Exception("Unable to find user directory");
        }

        if ("activate".equalsIgnoreCase(action)) {
            if (!activateUser(userDirectory, user)) {
                throw new Exception("Failed to activate user");
            }
        } else if ("deactivate".equalsIgnoreCase(action)) {
            if (!deactivateUser(userDirectory, user)) {
                throw new Exception("Failed to deactivate user");
            }
        } else {
            throw new Exception("Invalid action specified");
        }
    }

    /**
     * Returns null rather than throwing when no directory matches. It reads directories through
     * the host app's service without the transaction template used in doUserCleanupV2.
     */
    private Directory getUserDirectory(User user) {
        Optional<Directory> dirStream = hostApp.getCrowdDirectoryService().findAllDirectories().stream().filter(
                directory -> directory.getId() == user.getDirectoryId()
        ).findFirst();

        return dirStream.isPresent() ? dirStream.get() : null;
    }

    private boolean activateUser(Directory userDirectory, User user) {

        try {
            hostApp.updateUser(userDirectory, user.getName(), user.getDisplayName(), user.getEmailAddress(), true);
            return true;
        } catch (Exception e) {
            log.error("User cleanup: Failed to activate user " + user.getName(), e);
            return false;
        }
    }

    /**
     * Copies one user into the target directory and, unless the post action is COPY_TO_DIR,
     * removes them from the source and from other directories. It adds the user with a random
     * password, copies attributes plus marker values, recreates missing groups in the target and
     * adds the memberships, then drops the source memberships and the source user and deletes
     * same-named users in other non-excluded directories. The running user, compared ignoring
     * case, is never migrated.
     */
    private void migrateUser(long fromDirectoryId, long toDirectoryId, String remoteUser, User user, AtomicLong migratedCount, List<String> directoryExclusionList, CleanupAction action, CleanupRuleDTOV2 cleanupRule) throws Exception {

        if (!user.getName().equalsIgnoreCase(remoteUser)) {
            // Attributes are read before the copy is added, while the source user is still certain
            // to exist.
            com.atlassian.crowd.model.user.UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(fromDirectoryId, user.getName());

            PostCleanupAction postCleanupAction = cleanupRule.getPostCleanupAction();


            try {
                final UserTemplate newUser = new UserTemplate(user);
                newUser.setDirectoryId(toDirectoryId);
                if (CleanupAction.DEACTIVATE.equals(cleanupRule.getCleanupAction())) {
                    newUser.setActive(false);
                }

                // A DEACTIVATE rule makes the copy inactive. If the target rejects the user with
                // InvalidUserException, the method returns quietly: no attributes, memberships or
                // removals happen, and the count is not incremented.
                directoryManager.addUser(toDirectoryId, newUser, new PasswordCredential(generatePassword()));
            } catch (InvalidUserException e) {

                return;
            }


            Set<String> keys = userWithAttributes.getKeys();
            Map<String, Set<String>> attributes = new HashMap<String, Set<String>>();
            for (String key : keys) {
                Set<String> values = userWithAttributes.getValues(key);
                attributes.put(key, values);
            }
            // Marks when the copy was made, as epoch milliseconds in a string.
            attributes.put("obredor_user_cleanup_migrated_at", Collections.singleton(String.valueOf(new Date().getTime())));
            if (user != null && user instanceof TimestampedUser) {
                try { // failures reading the original timestamps are ignored
                    final TimestampedUser bizUser = (TimestampedUser) user;
                    attributes.put("obredor_user_cleanup_org_created_date", Collections.singleton(String.valueOf(bizUser.getCreatedDate().getTime())));
                    attributes.put("obredor_user_cleanup_org_updated_date", Collections.singleton(String.valueOf(bizUser.getUpdatedDate().getTime())));
                } catch (Exception e) {
                    // No more to do
                }
            }
            directoryManager.storeUserAttributes(toDirectoryId, user.getName(), attributes);

            /** migrate group membership **/
            final MembershipQuery<com.atlassian.crowd.model.group.Group> groupQuery = QueryBuilder.queryFor(com.atlassian.crowd.model.group.Group.class, EntityDescriptor.group())
                    .parentsOf(EntityDescriptor.user())
                    .withName(user.getName())
                    .returningAtMost(-1); // all groups

            /** get all groups **/
            List<com.atlassian.crowd.model.group.Group> groups = directoryManager.searchDirectGroupRelationships(fromDirectoryId, groupQuery);

            /**  attempt to migrate the user group membership to new directory **/

            for (com.atlassian.crowd.model.group.Group group : groups) {

                try {

                    // findGroupByName throws GroupNotFoundException when the group is missing in
                    // the target, and that is the cue to create a copy of it there.
                    directoryManager.findGroupByName(toDirectoryId, group.getName());
                } catch (GroupNotFoundException ex) {
                    GroupTemplate newGroup = new GroupTemplate(group);
                    newGroup.setDirectoryId(toDirectoryId);
                    directoryManager.addGroup(toDirectoryId, newGroup);
                }
                directoryManager.addUserToGroup(toDirectoryId, user.getName(), group.getName());
                if (postCleanupAction != PostCleanupAction.COPY_TO_DIR) {
                    directoryManager.removeUserFromGroup(fromDirectoryId, user.getName(), group.getName());
                }
            }

            if (postCleanupAction != PostCleanupAction.COPY_TO_DIR) {
                directoryManager.removeUser(fromDirectoryId, user.getName());
            }

            // Directories are fetched again here, apart from processUsers' list, so a directory
            // created during this run is included.
            final List<Directory> allDirectories = crowdDirectoryService.findAllDirectories();
            Set<Long> excludedDirectoryIds = getExcludedDirectoryIds(allDirectories, directoryExclusionList);

            if (postCleanupAction != PostCleanupAction.COPY_TO_DIR) {

                for (Directory directory : allDirectories) {
                    long currentIteratedDirectoryId = directory.getId();
                    // This loop also revisits the source directory, where the user has already
                    // been removed. The lookup there fails, and the catch ignores it.
                    if (currentIteratedDirectoryId != toDirectoryId && !excludedDirectoryIds.contains(currentIteratedDirectoryId)) {
                        try {
                            UserWithAttributes userInOtherDirsWithAttributes = directoryManager.findUserWithAttributesByName(currentIteratedDirectoryId, user.getName());
                            if (userInOtherDirsWithAttributes != null) {
                                directoryManager.removeUser(currentIteratedDirectoryId, userInOtherDirsWithAttributes.getName());
                            }
                        } catch (Exception e) {
                            // We attempt this operation for all eligible directories and if the user does not exist there, an exception will be thrown, in which case we do nothing
                        }
                    }
                }
            }

            // Counts only users that reach the end. The caller in this class passes a new counter
            // for each user.
            migratedCount.addAndGet(1);
        }
    }

    /**
     * Builds a password from 130 random bits written in base 32: at most 26 characters, since 130
     * / 5 = 26, and fewer when the leading digits are zero. A fixed six-character suffix of mixed
     * case and digits is appended.
     */
    public static String generatePassword() {
        Random random = new SecureRandom();
        return new BigInteger(130, random).toString(32) + "ABab23";
    }

    /**
     * Creates an active internal directory inside a transaction, using the given name as both name
     * and description, allowing all operation types and tagging it with a marker attribute. An
     * OperationFailedException from the service is wrapped in a RuntimeException, so it passes
     * processUsers' DirectoryInstantiationException catch and reaches doUserCleanupV2's catch.
     */
    public Directory createInternalDirectory(String INTERNAL_DIRECTORY_NAME) throws DirectoryInstantiationException {


        final com.atlassian.crowd.embedded.api.Directory createdDirectory = transactionTemplate.execute(() -> {
            final ImmutableDirectory.Builder immutableDirectoryBuilder = ImmutableDirectory.newBuilder();

            immutableDirectoryBuilder.setName(INTERNAL_DIRECTORY_NAME);
            immutableDirectoryBuilder.setActive(true);
            immutableDirectoryBuilder.setType(DirectoryType.INTERNAL);
            immutableDirectoryBuilder.setDescription(INTERNAL_DIRECTORY_NAME);
            immutableDirectoryBuilder.setImplementationClass(InternalDirectory.class.getCanonicalName());
            immutableDirectoryBuilder.setCreatedDate(new Date());

            immutableDirectoryBuilder.setUpdatedDate(new Date());
            immutableDirectoryBuilder.setAllowedOperations(Sets.newHashSet(OperationType.values()));
            Map<String, String> directoryAttributes = new HashMap<String, String>();
            directoryAttributes.put("user_encryption_method", "atlassian-security");
            directoryAttributes.put("obredor_user_cleanup_directory", "true");

            immutableDirectoryBuilder.setAttributes(directoryAttributes);

            final com.atlassian.crowd.embedded.api.Directory directory = immutableDirectoryBuilder.toDirectory();


            try {

                return crowdDirectoryService.addDirectory(directory);
            } catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
                throw new RuntimeException(e);
            }


        });
        return createdDirectory;

    }

    public DirectoryManager getDirectoryManager() {
        return directoryManager;
    }


    /*
        Get all internal directories where the attribute `ksso.scim.tenantId` is set, keyed by tenant id
    */
    public io.vavr.collection.Map<String, Directory> findScimDirectories() {
        // Non-internal directories and those without the tenant attribute are left out. The
        // resulting vavr map is keyed by tenant id.
        return Stream.ofAll(directoryManager.findAllDirectories())
                .filter(d -> d.getType() == DirectoryType.INTERNAL)
                .map(d -> Tuple.of(d.getAttributes().get("ksso.scim.tenantId"), d))
                .filter(tuple -> tuple._1 != null) // only where tenant id is set
                .toMap(tuple -> tuple._1, tuple -> tuple._2);

    }

    /**
     * Rebuilds the whole map on each call, so every lookup lists all directories. It returns an
     * empty Option when no directory carries the id.
     */
    public Option<Directory> findDirectoryByTenantId(String tenantId) {
        // The directory whose `ksso.scim.tenantId` equals the given tenant id, if any

        return findScimDirectories().get(tenantId);

    }

    private boolean directoryExists(String tenantId) {
        // True when some internal directory carries this tenant id.
        return findDirectoryByTenantId(tenantId).isDefined();
    }

    /**
     * These overloads do nothing. V2 validation runs in the public controlCleanupConfiguration
     * method that takes a CleanupRuleDTOV2.
     */
    @Override
    public void controlCleanupConfiguration(CleanupRuleDTOV1 cleanupRule, RunAttributes runAttributes, boolean isRemoveFromGroupAction) throws ConfigurationException {

    }

    @Override
    public void controlCleanupConfigurationV2(CleanupRuleDTOV2 cleanupRule, RunAttributes runAttributes, boolean isRemoveFromGroupAction) throws ConfigurationException {

    }


}
