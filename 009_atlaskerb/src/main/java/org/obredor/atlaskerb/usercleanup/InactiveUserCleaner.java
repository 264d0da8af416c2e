/*
 * Contract for a service that selects users and cleans them up, either as user cleanup or JSM
 * cleanup, with V1 and V2 forms of most operations that take the matching rule and summary types.
 * It exposes per-mode status and last run id, a worker executor, group-based user searches,
 * directory filters, per-user steps and result files saved and read by result type and mode. R is
 * the result type each run returns and that is read back from files.
 */
package org.obredor.atlaskerb.usercleanup;

import com.atlassian.config.ConfigurationException;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.api.LicenseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupResultType;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.CleanupRuleDTOV1;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.RunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserSummary;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.CleanupRuleDTOV2;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserSummaryV2;
import org.obredor.atlaskerb.usercleanup.v2.BlockedResourceException;

public interface InactiveUserCleaner<R> {

    ExecutorService getWorkers();


    /**
     * Status and last run id exist once per mode, so user and JSM cleanups are tracked apart; the
     * setters move a mode through the CleanupStatus states.
     */
    CleanupStatus getUserCleanupExecuteStatus();
    CleanupStatus getJsmCleanupExecuteStatus();
    void setUserCleanupExecuteStatus(CleanupStatus status);
    void setJsmCleanupExecuteStatus(CleanupStatus status);



    String getUserCleanupLastRunId();
    String getJsmCleanupLastRunId();
    void setUserCleanupLastRunId(String runId);
    void setJsmCleanupLastRunId(String runId);



    /**
     * Of these four entry points, only the V2 ones declare InterruptedException, and
     * BlockedResourceException appears on all of them except doUserCleanup.
     */
    R doUserCleanup(String runId, RunAttributes runAttributes, CleanupRuleDTOV1 cleanupRule, SearchRestriction searchRestriction, DateTime jobCreatedTime, DateTime jobScheduledTime, String runningUserKey, String originUrl) throws ConfigurationException;
    R doUserCleanupV2(String runId, RunAttributes runAttributes, CleanupRuleDTOV2 cleanupRule, SearchRestriction searchRestriction, DateTime jobCreatedTime, DateTime jobScheduledTime, String runningUserKey, String originUrl) throws InterruptedException, BlockedResourceException, ConfigurationException;

    /**
     * The JSM variants take a single ranTime instead of separate creation and scheduled times.
     */
    R doJsmLicenseCleanup(String runId, RunAttributes runAttributes, CleanupRuleDTOV1 cleanupRule, DateTime ranTime, SearchRestriction restrictUsers, String runningUserKey, String originUrl) throws ConfigurationException, BlockedResourceException;
    R doJsmLicenseCleanupV2(String runId, RunAttributes runAttributes, CleanupRuleDTOV2 cleanupRule, DateTime ranTime, SearchRestriction restrictUsers, String runningUserKey, String originUrl) throws ConfigurationException, InterruptedException, BlockedResourceException;




    /**
     * Only cleanUsersV2 adds a target directory and LicenseException, and it puts runningUserKey
     * before runAttributes.
     */
    R cleanUsers(String runId, RunAttributes runAttributes, DateTime ranTime, String runningUserKey) throws ConfigurationException;
    R cleanUsersV2(String runId, String runningUserKey, RunAttributes runAttributes, DateTime ranTime, String targetDirectory) throws ConfigurationException, InterruptedException, BlockedResourceException, LicenseException;



    /**
     * Returns an array of R read back from stored result files, chosen by result types and mode.
     */
    R[] getUserCleanupResultsFromFiles(CleanupResultType[] cleanupResultTypes, CleanupMode cleanupMode);


    File getDirectoryFromResultType(File log4jCleanupLogDir, CleanupResultType cleaneResultType);
    /**
     * Saving may throw IOException, while clearing reports its outcome as a boolean.
     */
    void saveCleanupLogFile(String resultType, CleanupResultType cleanupResultType, JSONObject cleanupResultData, CleanupMode mode) throws IOException;
    boolean clearCleanupLogFile(String resultType, CleanupResultType cleanupResultType, CleanupMode cleanupMode);
    /**
     * Reports its outcome as a boolean rather than by throwing, so callers must check it.
     */
    boolean deactivateUser(Directory directory, User user);


    void controlCleanupConfiguration(CleanupRuleDTOV1 cleanupRule, RunAttributes runAttributes, boolean canProceed) throws ConfigurationException;
    void controlCleanupConfigurationV2(CleanupRuleDTOV2 cleanupRule, RunAttributes runAttributes, boolean canProceed) throws ConfigurationException;




    /**
     * Both searches cap results at numberOfMaxResults and can exclude deactivated users. One
     * matches any of several group names, the other a single Group.
     */
    Iterable<User> searchUsersBasedOnEligibleGroupNames(boolean excludeDeactivatedUsers, String[] eligibleTargetGroupNames, SearchRestriction searchRestriction, int numberOfMaxResults);
    Iterable<User> searchUsersBasedOnRemoveGroup(boolean excludeDeactivatedUsers, Group ruleRemoveGroup, SearchRestriction searchRestriction, int numberOfMaxResults);



    List<String> getDirectoryExclusionList(CleanupRuleDTOV1 cleanupRule);
    List<String> getDirectoryExclusionListV2(CleanupRuleDTOV2 cleanupRule);
    List<Long> getCleanableDirectoryIds(CleanupRuleDTOV1 cleanupRule, List<String> excludedDirectoryNames);
    List<Long> getCleanableDirectoryIdsV2(CleanupRuleDTOV2 cleanupRule, List<String> excludedDirectoryNames);
    /**
     * Takes both the cleanable directory ids and an excluded id set, the shapes that
     * getCleanableDirectoryIds and getExcludedDirectoryIds return.
     */
    boolean isUserEligibleForJSMCleanup(long userDirectoryId, List<Long> cleanableDirectoryIds, Set<Long> cleanupExcludedDirectoryIds);




    Set<Long> getExcludedDirectoryIds(List<Directory> directoryList, List<String> excludedDirectoryNames);
    void optionallyCleanupUser(String callerUserKey, RunAttributes runAttributes, CleanupRuleDTOV1 cleanupRule, ArrayList<UserSummary> activeUsers, User user, Directory directory, boolean isOverPlannedCleanupUserLimit);
    /**
     * Unlike the void V1 step, the V2 step returns a boolean and takes a List rather than an
     * ArrayList of summaries.
     */
    boolean optionallyCleanupUserV2(String callerUserKey, RunAttributes runAttributes, CleanupRuleDTOV2 cleanupRule, List<UserSummaryV2> cleanupCalledUsers, User user, Directory directory, boolean isOverPlannedCleanupUserLimit);
    R createAndSaveUserCleanupResult(RunAttributes runAttributes, ArrayList<UserSummary> activeUsers, DateTime ranTime, String createdBy, CleanupRuleDTOV1 cleanupRule, CleanupMode cleanupMode);
    R createAndSaveUserCleanupResultV2(RunAttributes runAttributes, List<UserSummaryV2> cleanupCalledUsers, DateTime ranTime, String createdBy, CleanupRuleDTOV2 cleanupRule, CleanupMode cleanupMode);



    /**
     * Whitelisted names come as a Set, with one getter per rule version.
     */
    Set<String> getWhitelistedUserNames(CleanupRuleDTOV1 cleanupRule);
    Set<String> getWhitelistedUserNamesV2(CleanupRuleDTOV2 cleanupRule);
}
