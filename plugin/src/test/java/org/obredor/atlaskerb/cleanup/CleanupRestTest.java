/*
 * Drives the inactive user cleanup on an issue tracker host through its REST endpoints as a
 * logged-in admin. All tests share one host and admin browser, started with an idle user in staff
 * and vip1 in vip. rest sends JSON with an Origin header equal to the host URL, and status reads
 * the user cleanup run state. The first test sets a rule, dry-runs it and polls status, reads its
 * log, toggles one user, then resets the status and deletes the log. The others check that a
 * scheduled rule writes a live log and that an execute with no body succeeds.
 */
package org.obredor.atlaskerb.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.testhost.TestHost;

import com.atlassian.crowd.embedded.api.CrowdService;

/** The admin sets a cleanup rule, runs it, watches and resets the run, reads the logs and fixes single users over REST. */
class CleanupRestTest {
    /**
     * Prefix for every endpoint; rest appends the endpoint name and any query string.
     */
    private static final String REST = "/rest/ksso-usercleanup/1.0/";
    private static TestHost host;
    private static TestHost.Browser admin;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start("jira");
        // vip is the group the first rule whitelists, so vip1 must be spared while idle, only in
        // staff, is caught.
        host.addUser("idle", "idle-pw", "staff");
        host.addUser("vip1", "vip-pw", "vip");
        admin = host.browser();
        admin.loginAsAdmin();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    static HttpResponse<String> rest(String method, String path, String json) throws Exception {
        // The Origin header is the host's own base URL; a null json sends no body, which
        // executeWithoutBodyRunsWithDefaults relies on.
        return admin.send(HttpRequest.newBuilder(URI.create(host.url(REST + path)))
                .header("Content-Type", "application/json").header("Origin", host.url(""))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)));
    }

    static JSONObject status() throws Exception {
        // isJsmCleanup false asks for the user cleanup status rather than the service desk one.
        return new JSONObject(rest("POST", "get-cleanup-status", "{\"isJsmCleanup\":false}").body());
    }

    @Test
    void setsRunsWatchesAndFixes() throws Exception {
        final String page = admin.get("/plugins/servlet/no.obredor.kerberosauth/userCleanup/inactiveUserCleanup").body();
        // The page reports an invalid licence on this host, yet the REST flow below still works.
        assertTrue(page.contains("Licence valid: false"), page);
        // The form post needs the CSRF token read from the page and redirects back to the cleanup
        // page.
        assertTrue(admin.post("/plugins/servlet/no.obredor.kerberosauth/inactiveUserCleanup", Map.of("krb_token", admin.csrfToken(page)))
                .headers().firstValue("Location").orElseThrow().endsWith("/no.obredor.kerberosauth/userCleanup/inactiveUserCleanup"));
        // the default rule is stored on first read
        assertEquals(30, new JSONObject(rest("GET", "get-cleanup-rule", null).body()).getInt("daysInactiveThreshold"));
        // A one-day threshold with vip whitelisted and the schedule off, so only the explicit
        // execute below runs.
        assertEquals(200, rest("POST", "set-cleanup-rule", "{\"daysInactiveThreshold\":1,\"cleanupMode\":\"USERS\",\"cleanupAction\":\"DEACTIVATE\","
                + "\"groupsWhitelist\":[\"vip\"],\"cronAttributes\":{\"cronSpringSchedule\":\"0 0 0 1 1 ?\",\"scheduleEnabled\":false}}").statusCode());
        // The stored rule records the admin from the session as the one who changed it.
        assertEquals("admin", new JSONObject(rest("GET", "get-cleanup-rule", null).body()).getString("changedByUsername"));

        // a dry run on the simulated next cron date (next 1 January) finds the new users not whitelisted
        final String runId = new JSONObject(rest("POST", "execute", "{\"dryRun\":true,\"simulateCronDate\":true}").body()).getString("runId");
        // Polls up to 100 times at 100 ms, about ten seconds, until status names this run and
        // reports SUCCESS; on timeout the loop just ends and the log checks fail instead.
        for (int i = 0; i < 100 && !(runId.equals(status().getString("lastRunId")) && "SUCCESS".equals(status().getString("executeStatus"))); i++) {
            Thread.sleep(100);
        }
        // The log query repeats the dry run and simulated date flags so it reads the same kind of
        // run.
        final JSONArray logs = new JSONArray(rest("POST", "get-cleanup-logs", "{\"nofRunsToFetch\":5,\"dryRun\":true,\"simulateCronDate\":true}").body());
        // The last entry must be this run, checked by its runId.
        final JSONObject run = logs.getJSONObject(logs.length() - 1);
        assertEquals(runId, run.getString("runId"));
        final String affected = run.getJSONArray("affectedUsers").toString();
        // Names are matched with their quotes so that a name contained in a longer one does not
        // count.
        assertTrue(affected.contains("\"idle\""), affected);
        assertFalse(affected.contains("\"vip1\"") || affected.contains("\"admin\""), affected);
        final CrowdService crowd = host.bean(CrowdService.class);
        // The dry run reports idle but leaves the account active.
        assertTrue(crowd.getUser("idle").isActive());

        // single-user fixes toggle the active flag and a group membership
        assertEquals(200, rest("POST", "execute-single-user", "{\"user\":\"idle\"}").statusCode());
        assertFalse(crowd.getUser("idle").isActive());
        // The same call again flips the flag back, so the endpoint toggles rather than sets.
        rest("POST", "execute-single-user", "{\"user\":\"idle\"}");
        assertTrue(crowd.getUser("idle").isActive());
        // With a group named, the call acts on membership of that group.
        rest("POST", "execute-single-user", "{\"user\":\"idle\",\"group\":\"staff\"}");
        assertFalse(crowd.isUserMemberOfGroup("idle", "staff"));

        // form data and last-login date (the admin has logged in)
        final JSONObject meta = new JSONObject(rest("GET", "get-cleanup-meta", null).body());
        assertTrue(meta.getJSONArray("allGroupsList").toList().contains("vip"));
        assertTrue(meta.getJSONArray("writableDirectoriesList").toList().contains("Internal directory"));
        // The body is a bare millisecond count, above zero because the admin logged in during
        // setup.
        assertTrue(Long.parseLong(rest("GET", "get-user-last-logged-in-date?username=admin", null).body()) > 0);

        // reset, then delete the log
        assertEquals(200, rest("POST", "reset-execute-status", "{\"cleanupMode\":\"USERS\"}").statusCode());
        // After the reset, status reads NOT_RUN again.
        assertEquals("NOT_RUN", status().getString("executeStatus"));
        // Simulated-date dry runs write under their own folder in the host home, in a file named
        // by the run's filenameId.
        final Path logFile = Path.of(System.getProperty("host.home"), "kerberos", "userCleanupLogs", "dryRunsWithSimulatedDate", run.getString("filenameId"));
        assertTrue(Files.exists(logFile), logFile.toString());
        // DRY_SIMULATED_DATE selects that same folder, so the file checked above is the one
        // removed.
        assertEquals(200, rest("DELETE", "delete-cleanup-result-file", "{\"filenameId\":\"" + run.getString("filenameId")
                + "\",\"cleanupResultType\":\"DRY_SIMULATED_DATE\"}").statusCode());
        assertFalse(Files.exists(logFile));
    }

    /** The scheduled rule fires on its cron (here every second) and makes a real run that writes a live log. */
    @Test
    void scheduledRuleRunsOnItsCron() throws Exception {
        final String rule = "{\"daysInactiveThreshold\":30,\"cleanupMode\":\"USERS\",\"cleanupAction\":\"DEACTIVATE\","
                + "\"cronAttributes\":{\"cronSpringSchedule\":\"* * * * * ?\",\"scheduleEnabled\":%s}}";
        // Live runs log here; the folder appearing is the sign that the schedule has fired.
        final Path live = Path.of(System.getProperty("host.home"), "kerberos", "userCleanupLogs", "liveCleanupLogs");
        assertEquals(200, rest("POST", "set-cleanup-rule", String.format(rule, true)).statusCode());
        // Waits up to about five seconds for the every-second schedule to create the folder.
        for (int i = 0; i < 50 && !Files.isDirectory(live); i++) {
            Thread.sleep(100);
        }
        // The schedule is switched off again so the stored rule left for later tests is
        // unscheduled.
        assertEquals(200, rest("POST", "set-cleanup-rule", String.format(rule, false)).statusCode());
        // The folder must hold at least one log file, not merely exist.
        assertTrue(Files.list(live).findAny().isPresent());
    }

    /** A run asked for without a body runs with the default attributes (here a rule that whitelists every user). */
    @Test
    void executeWithoutBodyRunsWithDefaults() throws Exception {
        // admin, idle and vip1 are whitelisted by name, so the run has nobody to change and should
        // end in SUCCESS.
        assertEquals(200, rest("POST", "set-cleanup-rule", "{\"daysInactiveThreshold\":30,\"cleanupMode\":\"USERS\",\"cleanupAction\":\"DEACTIVATE\","
                + "\"usersWhitelist\":[\"admin\",\"idle\",\"vip1\"],\"cronAttributes\":{\"cronSpringSchedule\":\"0 0 0 1 1 ?\",\"scheduleEnabled\":false}}").statusCode());
        final HttpResponse<String> started = rest("POST", "execute", null);
        assertEquals(200, started.statusCode(), started.body());
        final String runId = new JSONObject(started.body()).getString("runId");
        // Waits until status names this run and has left RUNNING, so a failed run also ends the
        // loop and the assertion below reports it.
        for (int i = 0; i < 100 && !(runId.equals(status().getString("lastRunId")) && !"RUNNING".equals(status().getString("executeStatus"))); i++) {
            Thread.sleep(100);
        }
        assertEquals("SUCCESS", status().getString("executeStatus"));
    }
}
