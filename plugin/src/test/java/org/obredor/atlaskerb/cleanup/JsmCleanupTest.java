/*
 * Checks the service desk agent cleanup on an issue tracker host, each test starting its own host.
 * The first test checks the admin page and makes two agents in the service desk users group, one
 * of them commenting on a service desk issue. It then lets a schedule set over REST fire, and
 * finally runs the cleanup forty days ahead to see only the idle agent lose the group. The second
 * runs the job runner directly after an authorless comment and expects SUCCESS.
 */
package org.obredor.atlaskerb.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.hostapp.JiraHostApp;
import org.obredor.atlaskerb.jobs.JsmCleanupJobRunner;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserSummary;
import org.obredor.atlaskerb.testhost.TestHost;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.scheduler.JobRunnerResponse.RunOutcome;

import standin.host.jira.JiraIssues;

/** Issue tracker only: service desk agents without recent service desk activity lose their agent groups, by the scheduled job. */
class JsmCleanupTest {

    @Test
    void unusedAgentsLoseTheirAgentGroups() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            final TestHost.Browser admin = host.browser();
            admin.loginAsAdmin();
            // The page is recognised by its heading text after admin login.
            assertTrue(admin.get("/plugins/servlet/no.obredor.kerberosauth/userCleanup/unusedJSMCleanup").body().contains("Unused JSM agent cleanup"));

            host.addUser("idleagent", "pw-1", "jira-servicedesk-users");
            host.addUser("busyagent", "pw-2", "jira-servicedesk-users");
            final JiraHostApp hostApp = (JiraHostApp) host.bean(HostAppFactory.class).getInstance();
            final JiraIssues issues = host.bean(JiraIssues.class);
            // Issue HELP-1 of type service_desk, created now; busyagent's comment on it is the
            // activity that keeps busyagent out of the cleanup.
            issues.addIssue("HELP-1", "HELP", "service_desk", new Date());
            issues.addComment("HELP-1", hostApp.getApplicationUser("busyagent"), new Date());
            // the admin schedules the rule every second; the job runs on it, and as no agent was made 30 days ago yet
            // it changes nobody but writes its log
            final String rule = "{\"daysInactiveThreshold\":30,\"cleanupMode\":\"JSM\",\"cleanupAction\":\"DEACTIVATE\","
                    + "\"cronAttributes\":{\"cronSpringSchedule\":\"* * * * * ?\",\"scheduleEnabled\":%s}}";
            // Service desk runs log under their own folder in the plugin home, apart from the user
            // cleanup logs.
            final File live = new File(hostApp.getHomeDirectory(), "jsmLicenseCleanupLogs/liveCleanupLogs");
            assertEquals(200, setRule(host, admin, String.format(rule, true)));
            // Waits up to about five seconds for the every-second schedule to create the live log
            // folder.
            for (int i = 0; i < 50 && !live.isDirectory(); i++) {
                Thread.sleep(100);
            }
            // The schedule is switched off again before the direct run below.
            assertEquals(200, setRule(host, admin, String.format(rule, false)));
            assertTrue(live.list().length > 0);

            // the same run 40 days ahead
            hostApp.setJsmCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.RUNNING);
            // No admin name is passed; the third DryRunAttributes flag selects the service desk
            // cleanup, with dry run off so the change is real.
            final UserSummary[] affected = hostApp.cleanupInactiveUsers(null, new DryRunAttributes(false, false, true),
                    DateTime.now().plusDays(40), "jsm-run").getAffectedUsers();
            // Joining the names makes the check exact: only idleagent, because busyagent's comment
            // counts as recent activity.
            assertEquals("idleagent", Arrays.stream(affected).map(UserSummary::getUsername).collect(Collectors.joining(",")));
            final CrowdService crowd = host.bean(CrowdService.class);
            assertFalse(crowd.isUserMemberOfGroup("idleagent", "jira-servicedesk-users"));
            // Despite the DEACTIVATE action, the agent's account stays active.
            assertTrue(crowd.getUser("idleagent").isActive());
            assertTrue(crowd.isUserMemberOfGroup("busyagent", "jira-servicedesk-users"));
        }
    }

    /**
     * Posts rule JSON to the cleanup REST endpoint with the admin's session and returns only the
     * status code.
     */
    static int setRule(TestHost host, TestHost.Browser admin, String json) throws Exception {
        return admin.send(HttpRequest.newBuilder(URI.create(host.url("/rest/ksso-usercleanup/1.0/set-cleanup-rule")))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json))).statusCode();
    }

    /** An anonymous comment (no author) on a service desk issue does not fail the scheduled run. */
    @Test
    void anonymousCommentDoesNotFailTheRun() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            final TestHost.Browser admin = host.browser();
            admin.loginAsAdmin();
            assertEquals(200, setRule(host, admin, "{\"daysInactiveThreshold\":30,\"cleanupMode\":\"JSM\",\"cleanupAction\":\"DEACTIVATE\","
                    + "\"cronAttributes\":{\"cronSpringSchedule\":\"0 0 0 1 1 ?\",\"scheduleEnabled\":false}}"));
            final JiraIssues issues = host.bean(JiraIssues.class);
            issues.addIssue("HELP-2", "HELP", "service_desk", new Date());
            // A null author stands for the anonymous comment.
            issues.addComment("HELP-2", null, new Date());
            // The runner is called directly with a null request, as the schedule stays off.
            assertEquals(RunOutcome.SUCCESS, host.bean(JsmCleanupJobRunner.class).runJob(null).getRunOutcome());
        }
    }
}
