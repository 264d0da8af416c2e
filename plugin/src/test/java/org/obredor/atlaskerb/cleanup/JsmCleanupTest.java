package org.obredor.atlaskerb.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.hostapp.JiraHostApp;
import org.obredor.atlaskerb.jobs.JsmCleanupJobRunner;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserSummary;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.testhost.TestHost;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.scheduler.JobRunnerResponse;

import standin.host.jira.JiraIssues;

/** Job 5 (issue tracker only): service desk agents without recent service desk activity lose their agent groups. */
class JsmCleanupTest {

    @Test
    void unusedAgentsLoseTheirAgentGroups() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            final TestHost.Browser admin = host.browser();
            admin.loginAsAdmin();
            assertTrue(admin.get("/plugins/servlet/no.obredor.kerberosauth/userCleanup/unusedJSMCleanup").body().contains("Unused JSM agent cleanup"));

            host.addUser("idleagent", "pw-1", "jira-servicedesk-users");
            host.addUser("busyagent", "pw-2", "jira-servicedesk-users");
            final JiraHostApp hostApp = (JiraHostApp) host.bean(HostAppFactory.class).getInstance();
            final JiraIssues issues = host.bean(JiraIssues.class);
            issues.addIssue("HELP-1", "HELP", "service_desk", new Date());
            issues.addComment("HELP-1", hostApp.getApplicationUser("busyagent"), new Date());
            host.bean(KerbConfManager.class).setCleanupRuleJSONString(
                    "{\"daysInactiveThreshold\":30,\"cleanupMode\":\"JSM\",\"cleanupAction\":\"DEACTIVATE\"}", CleanupMode.JSM);

            // the job runs on the rule; no agent was made 30 days ago yet, so it changes nobody
            assertEquals(JobRunnerResponse.RunOutcome.SUCCESS, host.bean(JsmCleanupJobRunner.class).runJob(null).getRunOutcome());
            assertEquals(1, new File(hostApp.getHomeDirectory(), "jsmLicenseCleanupLogs/liveCleanupLogs").list().length);

            // the same run 40 days ahead
            hostApp.setJsmCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.RUNNING);
            final UserSummary[] affected = hostApp.cleanupInactiveUsers(null, new DryRunAttributes(false, false, true),
                    DateTime.now().plusDays(40), "jsm-run").getAffectedUsers();
            assertEquals("idleagent", Arrays.stream(affected).map(UserSummary::getUsername).collect(Collectors.joining(",")));
            final CrowdService crowd = host.bean(CrowdService.class);
            assertFalse(crowd.isUserMemberOfGroup("idleagent", "jira-servicedesk-users"));
            assertTrue(crowd.getUser("idleagent").isActive());
            assertTrue(crowd.isUserMemberOfGroup("busyagent", "jira-servicedesk-users"));
        }
    }
}
