/*
 * Calls the host app's cleanupInactiveUsers directly with run dates forty days ahead and checks
 * which users each rule picks and what a real run changes. The shared host gets a second internal
 * directory, Partners, holding one user. Before each test, the staff users are re-added where
 * missing and updated, recent gets a login twenty days ahead, and the run status is set to
 * RUNNING. rule stores a rule through KerbConfManager, and run executes one run and returns the
 * affected names.
 */
package org.obredor.atlaskerb.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserSummary;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.testhost.TestHost;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.model.user.UserTemplate;

import standin.host.crowd.EmbeddedDirectoryManager;

/**
 * The cleanup rules: the inactivity cutoff, group and directory whitelists, dry run against a real run, log pruning
 * and the cancel break. Runs are dated ahead so that users made now count as long inactive.
 */
class CleanupRulesTest {
    private static TestHost host;
    private static HostApp hostApp;
    private static CrowdService crowd;
    /**
     * Counts runs to shift each run's date and name its id; see run for how the two use it.
     */
    private static int runs;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start("jira");
        hostApp = host.bean(HostAppFactory.class).getInstance();
        crowd = host.bean(CrowdService.class);
        final EmbeddedDirectoryManager directories = host.bean(EmbeddedDirectoryManager.class);
        // A second internal directory allowing every operation and mapped to the application, so
        // its user is in scope of the cleanup.
        final Directory partners = directories.addDirectory(ImmutableDirectory.newBuilder().setName("Partners")
                .setType(DirectoryType.INTERNAL).setAllowedOperations(EnumSet.allOf(OperationType.class)).toDirectory());
        directories.addDirectoryMapping(directories.getApplication(), partners, true);
        final UserTemplate partner = new UserTemplate("partner", partners.getId());
        partner.setActive(true);
        directories.addUser(partners.getId(), partner, new PasswordCredential("partner-pw"));
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @BeforeEach
    void users() throws Exception {
        // Earlier tests deactivate users or drop them from staff, so each test re-adds missing
        // users and restores staff membership.
        for (String name : new String[]{"never", "recent", "vip1"}) {
            if (crowd.getUser(name) == null) {
                host.addUser(name, name + "-pw", name.equals("vip1") ? new String[]{"staff", "vip"} : new String[]{"staff"});
            }
            crowd.addUserToGroup(crowd.getUser(name), crowd.getGroup("staff"));
        }
        // Each test user, partner included, is updated with true as the last argument; the later
        // isActive checks rely on this undoing earlier deactivations.
        for (String name : new String[]{"never", "recent", "vip1", "partner"}) {
            hostApp.updateUser(hostApp.getCrowdDirectoryService().findDirectoryById(crowd.getUser(name).getDirectoryId()),
                    name, name, name + "@example.com", true);
        }
        // logged in 20 days after now: within 30 days of a run 40 days ahead
        crowd.setUserAttribute(crowd.getUser("recent"), "login.lastLoginMillis",
                String.format("%013d", DateTime.now().plusDays(20).getMillis()));
        // The run continues only while this status is RUNNING; cancelBreaksTheRun sets NOT_RUN
        // instead.
        hostApp.setUserCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.RUNNING);
    }

    /**
     * Builds a 30-day rule that removes staff and whitelists vip, with the given names as the
     * directory whitelist; no names means no directory is whitelisted.
     */
    static void rule(String action, String... whitelists) {
        host.bean(KerbConfManager.class).setCleanupRuleJSONString("{\"daysInactiveThreshold\":30,\"cleanupMode\":\"USERS\","
                + "\"cleanupAction\":\"" + action + "\",\"groupToRemove\":\"staff\",\"groupsWhitelist\":[\"vip\"],"
                + "\"directoriesWhitelist\":[" + Arrays.stream(whitelists).map(w -> "\"" + w + "\"").collect(Collectors.joining(",")) + "]}",
                CleanupMode.USERS);
    }

    /** One run dated 40 days ahead; the names of the affected users. */
    static Set<String> run(boolean dryRun) throws Exception {
        // The first DryRunAttributes flag is the dry run; the date uses runs before the increment
        // and the id uses it after, e.g. with runs at 2 the date is now plus 40 days and 2 seconds
        // and the id is run-3.
        return Arrays.stream(hostApp.cleanupInactiveUsers(TestHost.ADMIN, new DryRunAttributes(dryRun, false, false),
                        DateTime.now().plusDays(40).plusSeconds(runs++), "run-" + runs).getAffectedUsers())
                .map(UserSummary::getUsername).collect(Collectors.toSet());
    }

    @Test
    void cutoffAndWhitelistsChooseTheUsersAndOnlyARealRunChangesThem() throws Exception {
        rule("DEACTIVATE");
        // the admin runs it, vip1 is in a whitelisted group, recent logged in after the cutoff
        assertEquals(Set.of("never", "partner"), run(true));
        // The dry run picks the same set as the real run below but leaves never active.
        assertTrue(crowd.getUser("never").isActive());
        assertEquals(Set.of("never", "partner"), run(false));
        assertFalse(crowd.getUser("never").isActive());
        // partner is deactivated too, since no directory is whitelisted and it never logged in.
        assertFalse(crowd.getUser("partner").isActive());
        assertTrue(crowd.getUser("recent").isActive());
    }

    /** A real run with the simulate-cron-date flag set still spares the admin who runs it. */
    @Test
    void liveRunWithTheSimulateFlagSparesTheRunningAdmin() throws Exception {
        rule("DEACTIVATE", "Partners");
        // The second DryRunAttributes flag, simulate-date, is set on a real run here; Partners is
        // whitelisted so partner is out of scope.
        hostApp.cleanupInactiveUsers(TestHost.ADMIN, new DryRunAttributes(false, true, false), DateTime.now().plusDays(40).plusSeconds(runs++), "run-" + runs);
        assertFalse(crowd.getUser("never").isActive());
        assertTrue(crowd.getUser(TestHost.ADMIN).isActive());
    }

    @Test
    void directoryWhitelistAndGroupRemoval() throws Exception {
        rule("REMOVE_FROM_GROUP", "Internal directory");
        // Whitelisting the internal directory spares its users, and partner is not in staff, so
        // nobody is affected.
        assertEquals(Set.of(), run(false));
        rule("REMOVE_FROM_GROUP", "Partners");
        // With Partners whitelisted instead, never is caught; it only loses staff and keeps an
        // active account, while recent stays inside the window.
        assertEquals(Set.of("never"), run(false));
        assertFalse(crowd.isUserMemberOfGroup("never", "staff"));
        assertTrue(crowd.getUser("never").isActive());
        assertTrue(crowd.isUserMemberOfGroup("recent", "staff"));
    }

    @Test
    void logsArePrunedBeforeEachWrite() throws Exception {
        // Both directories are whitelisted, so the runs change nobody and only the number of logs
        // matters.
        rule("DEACTIVATE", "Internal directory", "Partners");
        for (int i = 0; i < 3; i++) {
            run(true);
        }
        for (int i = 0; i < 7; i++) {
            run(false);
        }
        final File logs = new File(hostApp.getHomeDirectory(), "userCleanupLogs");
        // Three dry runs leave two files and seven live runs leave five, so each kind of log is
        // capped separately.
        assertEquals(2, new File(logs, "dryRuns").list().length);
        assertEquals(5, new File(logs, "liveCleanupLogs").list().length);
    }

    @Test
    void cancelBreaksTheRun() throws Exception {
        rule("DEACTIVATE", "Partners");
        // NOT_RUN replaces the RUNNING status set before each test, so the run returns no users
        // and never stays active.
        hostApp.setUserCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.NOT_RUN);
        assertEquals(Set.of(), run(false));
        assertTrue(crowd.getUser("never").isActive());
    }
}
