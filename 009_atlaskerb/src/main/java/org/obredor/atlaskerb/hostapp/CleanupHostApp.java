package org.obredor.atlaskerb.hostapp;

import com.atlassian.config.ConfigurationException;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;

import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.UnifiedLicenseInfo;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.CleanupRuleDTOV1;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.RunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserCleanupResultV1;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.CleanupRuleDTOV2;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserCleanupResultV2;
import org.obredor.atlaskerb.usercleanup.CleanupStatus;
import org.obredor.atlaskerb.usercleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.usercleanup.v2.BlockedResourceException;
import org.springframework.stereotype.Service;

/**
 * R is the result type a cleanup run returns, e.g. UserCleanupResultV1 or UserCleanupResultV2 as
 * bound by the two factories.
 */
@Service("CleanupHostApp")
public interface CleanupHostApp <R> extends CommonHostApp {
    public InactiveUserCleaner<R> getInactiveUserCleaner();

    void preCallForThreadLocal();

    void postCallForCleanupThreadLocal(Logger log);

    /**
     * Getter for status marker of JSM cleanup
     */
    @Deprecated
    CleanupStatus getJsmCleanupExecuteStatus();

    /**
     * Getter for status marker of user cleanup
     */
    @Deprecated
    CleanupStatus getUserCleanupExecuteStatus();

    /**
     * Deprecated together with the matching status getters above.
     */
    @Deprecated
    void setUserCleanupExecuteStatus(CleanupStatus status);
    @Deprecated
    void setJsmCleanupExecuteStatus(CleanupStatus status);

    /**
     * Map a batch of users (usernames) to their external ids in the host app.
     *
     * Note: existing data in the map must not be deleted.
     *
     * @param userBatch List of users (and other data)
     * @param userData Existing map of usernames to external ids (may be empty)
     * @return userData with added KVP from batch.
     */
    Map<String, String> mapNameToExternalId(List<User> userBatch, Map<String, String> userData);

    /**
     * @return Last successful runs
     */
    String getUserCleanupLastRunId();
    String getJsmCleanupLastRunId();

    /**
     * Attempts to set last runid
     */
    void setUserCleanupLastRunId(String runId);
    void setJsmCleanupLastRunId(String runId);

    boolean isJSMUser(String username);

    Set<Group> getJSMGroups();

    /**
     * Perform cleanup V1 of inactive users
     */
    R cleanupInactiveUsers(final String runId, RunAttributes runAttributes, DateTime now, String lastRunId) throws ConfigurationException;

    /**
     * Perform cleanup V2 of inactive users
     */
    R cleanupInactiveUsersV2(final String runConfigId, final String runId, RunAttributes runAttributes, DateTime now, String lastRunId)
            throws ConfigurationException, InterruptedException, BlockedResourceException;

    /**
     * Retrieve the last login value from a user with attributes
     */
    String getLastLoginMillisFromUserWithAttributes(UserWithAttributes user);

    /**
     * Retrieve key for application specific parameter
     */
    String getLastLoginParameter();

    /**
     * Retrieve user with attributes for further processing
     */
    UserWithAttributes getUserForCleanup(User user);

    /**
     * Perform JSM cleanup of a single cleanup rule
     */
    R jsmCleanup(final InactiveUserCleaner<UserCleanupResultV1> inactiveUserCleaner, final String crontaskId,
                          RunAttributes runAttributes, final CleanupRuleDTOV1 cleanupRule, DateTime now,
                          SearchRestriction searchRestriction, String lastRunId, String jsmRunId)
            throws ConfigurationException, UnsupportedOperationException;

    /**
     * Perform JSM cleanup V2 of a single cleanup rule
     */
    R jsmCleanupV2(final InactiveUserCleaner<UserCleanupResultV2> inactiveUserCleaner, final String crontaskId,
                          RunAttributes runAttributes, final CleanupRuleDTOV2 cleanupRule, DateTime now,
                          SearchRestriction searchRestriction, String lastRunId, String jsmRunId)
            throws ConfigurationException, UnsupportedOperationException;

    /**
     * The Bitbucket implementation reports -1 as the maximum number of users when it is unknown.
     */
    UnifiedLicenseInfo getLicenseSize();

    /**
     * Check if a user is a member of any of the provided groups (array of group names)
     */
    boolean isUserMemberOfAnyGroup(CrowdService crowdService, String username, String[] uGroups);

    /**
     * The Bitbucket implementation returns the same single role for every user.
     */
    Set<String> getUserApplicationRoles(Principal user);
}
