/*
 * Starts an inactive user cleanup in the background and answers at once with a placeholder result.
 * run derives the cleanup mode from the request attributes. Under a class-wide lock it refuses
 * with 409 if that mode's status is already RUNNING; otherwise it marks the mode RUNNING and
 * submits a CleanupRunnable to the cleaner's worker pool. The runnable records its run id, calls
 * the host app's cleanupInactiveUsers and leaves the status at SUCCESS or FAILED. JSM and ordinary
 * user cleanups keep separate status and last run id values in the host app, so the busy check for
 * one mode ignores the other.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Try;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.UUID;

import org.joda.time.DateTime;
import org.obredor.atlaskerb.cleanup.CleanupUtilsShared;
import org.obredor.atlaskerb.cleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserCleanupResult;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserSummary;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON_TYPE;

@WebSudoRequired
@Path("execute")
@PublicApi
public class Execute {
    private static final Logger log = LoggerFactory.getLogger(Execute.class);
    /**
     * The lock is static, so every instance of this resource shares it. It turns the status check
     * and the switch to RUNNING in run into one step, so two concurrent POSTs for the same mode
     * cannot both pass the check.
     */
    private static final Object CLEANUP_START_LOCK = new Object();

    private final UserManager userManager;
    private final WebSudoManager webSudoManager;
    private final HostApp hostApp;
    private final JsonWrapper jsonWrapper;

    @Inject
    public Execute(@ComponentImport UserManager userManager, @ComponentImport WebSudoManager webSudoManager,
                   HostAppFactory hostAppFactory, JsonWrapper jsonWrapper) {
        this.userManager = userManager;
        this.webSudoManager = webSudoManager;
        this.hostApp = hostAppFactory.getInstance();
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * Holds the work submitted to the worker pool for one run. It carries the same id and start
     * time that run returns to the client, so the response and the cleanup call agree on them.
     */
    class CleanupRunnable implements Runnable {
        private final UUID runId;
        private final DateTime runStartTime;
        private final DryRunAttributes dryRunAttributes;
        private final String username;

        private final CleanupMode cleanupMode;

        public CleanupRunnable(UUID runId, DateTime runStartTime, DryRunAttributes dryRunAttributes, String username) {
            this.runId = runId;
            this.runStartTime = runStartTime;
            this.dryRunAttributes = dryRunAttributes;
            this.username = username;
            // The mode is resolved once, at construction, so every status and run id write of this
            // run targets the same mode.
            this.cleanupMode = CleanupUtilsShared.getCleanupMode(dryRunAttributes);
        }

        public void run() {
            try {
                String threadName = Thread.currentThread().getName();
                long threadId = Thread.currentThread().getId();
                log.info(String.format("User cleanup thread starting at %s %s %d %s", this.runStartTime.toString(), threadName, threadId, this.runId));

                // The status turns RUNNING when the task is submitted and is set again when a
                // worker starts this task.
                setSameCleanupModeExecuteStatus(cleanupMode, InactiveUserCleaner.CleanupStatus.RUNNING);
                // The run id is recorded only when a worker actually starts the task, not at
                // submission.
                setSameCleanupModeLastRunId(cleanupMode, this.runId.toString());
                // The null fallback uses the same all-false attributes that run substitutes for a
                // missing body.
                hostApp.cleanupInactiveUsers(username,
                        this.dryRunAttributes != null ? this.dryRunAttributes : new DryRunAttributes(false, false, false),
                        this.runStartTime, this.runId.toString());
                setSameCleanupModeExecuteStatus(cleanupMode, InactiveUserCleaner.CleanupStatus.SUCCESS);
            } catch (Exception e) {
                log.error("User cleanup failed", e);
                // Any exception from the cleanup leaves the mode at FAILED rather than RUNNING, so
                // a later POST for that mode is not refused with 409.
                setSameCleanupModeExecuteStatus(cleanupMode, InactiveUserCleaner.CleanupStatus.FAILED);
            }
        }
    }

    private void setSameCleanupModeLastRunId(CleanupMode cleanupMode, String runId) {
        if (cleanupMode.equals(CleanupMode.JSM)) {
            hostApp.setJsmCleanupLastRunId(runId);
        } else {
            hostApp.setUserCleanupLastRunId(runId);
        }
    }

    /**
     * Any mode other than JSM writes the ordinary user cleanup status.
     */
    private void setSameCleanupModeExecuteStatus(CleanupMode cleanupMode, InactiveUserCleaner.CleanupStatus newStatus) {
        if (cleanupMode.equals(CleanupMode.JSM)) {
            hostApp.setJsmCleanupExecuteStatus(newStatus);
        } else {
            hostApp.setUserCleanupExecuteStatus(newStatus);
        }
    }

    private boolean isSameCleanupModeRunning(DryRunAttributes dryRunAttributes) {
        CleanupMode cleanupMode = CleanupUtilsShared.getCleanupMode(dryRunAttributes);
        if (cleanupMode.equals(CleanupMode.JSM)) {
            return hostApp.getJsmCleanupExecuteStatus().equals(InactiveUserCleaner.CleanupStatus.RUNNING);
        } else {
            return hostApp.getUserCleanupExecuteStatus().equals(InactiveUserCleaner.CleanupStatus.RUNNING);
        }
    }

    /**
     * A missing body is replaced with all-false attributes before the mode is derived, so the lock
     * block and the runnable always receive a non-null value.
     */
    private Response run(UserProfile userProfile, UserManager userManager, DryRunAttributes dryRunAttributes) {
        final UUID runUUID = UUID.randomUUID();
        final DateTime runStartTime = DateTime.now();
        if (dryRunAttributes == null) {
            dryRunAttributes = new DryRunAttributes(false, false, false);
        }
        final boolean dryRun = dryRunAttributes.isDryRun();
        final String username = userProfile.getUsername();

        synchronized (CLEANUP_START_LOCK) {
            if (!isSameCleanupModeRunning(dryRunAttributes)) {
                CleanupMode cleanupMode = CleanupUtilsShared.getCleanupMode(dryRunAttributes);
                // RUNNING is set before submitting and while the lock is still held. A second
                // request that arrives before a worker picks up the task therefore already sees
                // RUNNING and gets 409.
                setSameCleanupModeExecuteStatus(cleanupMode, InactiveUserCleaner.CleanupStatus.RUNNING);
                try {
                    hostApp.getInactiveUserCleaner().getWorkers()
                            .submit(new CleanupRunnable(runUUID, runStartTime, dryRunAttributes, username));
                } catch (RuntimeException e) {
                    // If submitting throws, the status goes to FAILED so the mode is not left
                    // stuck at RUNNING. The rethrow reaches doPost's Try, which answers 500.
                    setSameCleanupModeExecuteStatus(cleanupMode, InactiveUserCleaner.CleanupStatus.FAILED);
                    throw e;
                }
            } else {
                return Response.status(Response.Status.CONFLICT)
                        .entity("Conflict: cleanup mode already running").build();
            }
        }

        // This placeholder is returned immediately. The run UUID fills the first two fields, the
        // start time and dry run flags come from this request, no users are listed and the
        // trailing count is -1. The real outcome comes later from the worker.
        UserCleanupResult result = new UserCleanupResult(runUUID.toString(), runUUID.toString(), runStartTime.toString(),
                dryRun, dryRunAttributes.isSimulateCronDate(), new UserSummary[0], null, null, -1);

        // A serialization failure is logged and answered with a bare 500, even though the cleanup
        // has already been submitted.
        return jsonWrapper.tryBuildJsonString(result)
                .map(jsonString -> Response.ok(jsonString, APPLICATION_JSON_TYPE).build())
                .onFailure(throwable -> log.error("Failed to build JSON: ", throwable))
                .getOrElse(Response.serverError().build());
    }

    @POST
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response doPost(@Context HttpServletRequest request, DryRunAttributes dryRunAttributes) {
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager)
                .wrap(userProfile ->
                        Try.of(() -> run(userProfile, userManager, dryRunAttributes))
                                .onFailure((Throwable e) -> {
                                    log.error("Encountered an exception while atempting to cleanup users. ", e);
                                }).getOrElse(Response.serverError().build())
                );
    }

}
