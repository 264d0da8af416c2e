/*
 * Jira component that runs the V2 JSM license cleanup. It checks the rule, searches candidate
 * users, drops whitelisted names, resolves each remaining user's directory, and lets the injected
 * V2 cleaner handle each eligible user before saving a result. Every step goes through
 * getInactiveUserCleaner, which the qualified setter fills. The thread-local hooks delegate to
 * JiraThreadLocalUtil's preCall and postCall. A run can be cancelled between users through the JSM
 * cleanup status, and the users affected up to that point are still saved.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.config.ConfigurationException;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.RunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.CleanupRuleDTOV2;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserCleanupResultV2;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserSummaryV2;
import org.obredor.atlaskerb.usercleanup.BreakException;
import org.obredor.atlaskerb.usercleanup.CleanupStatus;
import org.obredor.atlaskerb.usercleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@JiraComponent
public class JiraCleanupHostAppV2 extends JiraCleanupHostApp<UserCleanupResultV2> {

    private final Logger log = LoggerFactory.getLogger(JiraCleanupHostAppV2.class);
    private final JiraThreadLocalUtil jiraThreadLocalUtil;

    public JiraCleanupHostAppV2(@ComponentImport TransactionTemplate transactionTemplate,
                                ApplicationProperties applicationProperties,
                                @ComponentImport AuthenticationListener authenticationListener,
                                @ComponentImport EventPublisher eventPublisher,
                                @ComponentImport AuthenticationController authenticationController,
                                @ComponentImport CrowdDirectoryService crowdDirectoryService,
                                @ComponentImport CrowdService crowdService,
                                KerbConfManager kerbConfManager,
                                JsonWrapper wrapper,
                                @ComponentImport JiraThreadLocalUtil jiraThreadLocalUtil) {
            super(transactionTemplate, applicationProperties, authenticationListener,
                    eventPublisher, authenticationController, crowdDirectoryService, crowdService, kerbConfManager,
                    wrapper);
        this.jiraThreadLocalUtil = jiraThreadLocalUtil;
    }

    /**
     * The qualifier makes Spring inject the bean named inactiveUserCleanerV2 rather than any other
     * InactiveUserCleaner bean.
     */
    @Override
    @Autowired
    public void setInactiveUserCleaner(@Qualifier("inactiveUserCleanerV2") InactiveUserCleaner<UserCleanupResultV2> inactiveUserCleaner) {
        super.setInactiveUserCleaner(inactiveUserCleaner);
    }

    @Override
    public InactiveUserCleaner<UserCleanupResultV2> getInactiveUserCleaner() {
        return super.getInactiveUserCleaner();
    }

    /**
     * Jira's preCall prepares per-thread state for work outside a request and is meant to be
     * matched by postCallForCleanupThreadLocal.
     */
    @Override
    public void preCallForThreadLocal() {
        this.jiraThreadLocalUtil.preCall();
    }

    @Override
    public void postCallForCleanupThreadLocal(org.apache.log4j.Logger log) {
        this.jiraThreadLocalUtil.postCall(log);
    }

    @Override
    public UserCleanupResultV2 jsmCleanupV2(InactiveUserCleaner<UserCleanupResultV2> inactiveUserCleaner,
                                        String currentUserName,
                                        RunAttributes runAttributes,
                                        CleanupRuleDTOV2 cleanupRule,
                                        DateTime inactivityCutoffTimestamp,
                                        SearchRestriction searchRestriction,
                                        String dryRunString,
                                        String runId) throws ConfigurationException {


        // The rule and run attributes are checked before any user search, so if the check throws,
        // nothing is searched or saved.
        getInactiveUserCleaner().controlCleanupConfigurationV2(cleanupRule, runAttributes, false );
        
        Iterable<User> users = getInactiveUserCleaner().searchUsersBasedOnRemoveGroup (
                false
                , null
                , searchRestriction
                , cleanupRule.getMaximumNumberOfUsers());
        
        // Exclusions and the cleanable directory ids derived from them are computed once, before
        // the loop.
        List<String> directoryExclusionList = getInactiveUserCleaner().getDirectoryExclusionListV2(cleanupRule);
        List<Long> cleanableDirectoryIds = getInactiveUserCleaner().getCleanableDirectoryIdsV2(cleanupRule, directoryExclusionList);
        List<ApplicationUser> userList = getApplicationUsersV2(users, cleanupRule );
        List<UserSummaryV2> affectedUsersList = new ArrayList<>();
        // All directories are loaded once so that each user's directory can be found by id in
        // memory.
        List<Directory> allDirectories = crowdDirectoryService.findAllDirectories();
        try{
            List<ApplicationUser> inactiveUsers = getUsersToJSMClean(currentUserName, cleanupRule.getDaysInactiveThreshold(), cleanupRule.getHoursInactiveThreshold(), userList);
            for (ApplicationUser inactiveUser : inactiveUsers) {
                // The status is re-read before every user, so a cancel takes effect between users
                // and jumps to the BreakException handler below.
                if ( getJsmCleanupExecuteStatus() == CleanupStatus.NOT_RUN ) {
                    throw new BreakException();
                }
                // This is a linear search that compares ids as primitive longs; a user whose
                // directory id matches no directory yields null.
                Directory inactiveUserDir = allDirectories.stream()
                        .filter(directory -> directory.getId().longValue() == inactiveUser.getDirectoryId())
                        .findFirst()
                        .orElse(null);
                // Such users are logged and skipped rather than aborting the run.
                if (inactiveUserDir == null) {
                    log.warn("Could not resolve directory for inactive user {}", inactiveUser.getName());
                    continue;
                }

                // Eligibility combines the user's directory id, the cleanable ids and the excluded
                // ids, and the excluded ids are recomputed from allDirectories for each user.
                if (getInactiveUserCleaner().isUserEligibleForJSMCleanup(inactiveUser.getDirectoryId(), cleanableDirectoryIds, getInactiveUserCleaner().getExcludedDirectoryIds(allDirectories, directoryExclusionList))) {
                    // The user is re-fetched by directory id and name. The final flag tells the
                    // cleaner whether that directory is in the cleanable list, and affected users
                    // accumulate in affectedUsersList.
                    getInactiveUserCleaner().optionallyCleanupUserV2(dryRunString, runAttributes, cleanupRule, affectedUsersList,
                            getDirectoryManager().findUserByName(inactiveUserDir.getId(), inactiveUser.getName()),
                            inactiveUserDir, cleanableDirectoryIds.contains(inactiveUser.getDirectoryId()));
                }
            }
        }  catch(UserNotFoundException | DirectoryNotFoundException | OperationFailedException e) {
            // Lookup failures abort the run as an unchecked exception, so, unlike a cancel, no
            // result is saved.
            throw new RuntimeException(e);
        } catch (BreakException e) {
            log.warn(String.format("Jsm license cleanup: Cleanup process was cancelled mid run. %s users were affected " +
                    "before cancel. You can find complete list of affected users in the jsm cleanup log directory",
                    affectedUsersList.size()));
        }
        // Reached after a full pass or a cancel, this records CleanupMode.JSM with the users
        // collected so far. The cast narrows the cleaner's return value to the V2 type.
        return (UserCleanupResultV2) getInactiveUserCleaner().createAndSaveUserCleanupResultV2(
                runAttributes, affectedUsersList, inactivityCutoffTimestamp, runId, cleanupRule, CleanupMode.JSM );
    }

    /**
     * Drops names that exactly match the rule's whitelist and resolves each remaining name to an
     * ApplicationUser, keeping the search order. For example, candidates a, b and c with a
     * whitelist of {b} give [a, c].
     */
    public List<ApplicationUser> getApplicationUsersV2 ( Iterable<User> users, CleanupRuleDTOV2 cleanupRule ) {

        Set<String> whitelistedUserNames = getInactiveUserCleaner().getWhitelistedUserNamesV2( cleanupRule );
        List<ApplicationUser> userList = new ArrayList<>();
        users.forEach( user -> {
            if ( !whitelistedUserNames.contains( user.getName() ) ) {
                userList.add( getApplicationUser( user.getName() ) );
            }
        });

        return userList;
    }
}
