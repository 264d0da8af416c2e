/*
 * Saves a user-cleanup rule sent by POST and keeps that rule's scheduled job in step with it.
 * doPost passes the request through a system-administrator and web-sudo gate. run then stamps the
 * caller's username on the rule, serialises it to JSON and stores the text in KerbConfManager
 * under the rule's cleanup mode. The rule's cron attributes then decide whether a job is scheduled
 * or removed for that mode. JSM and every other mode each use their own job runner key, so each
 * call schedules or destroys jobs under only its own mode's key.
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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import obredor.shaded.com.fasterxml.jackson.core.JsonProcessingException;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.jobs.JobManager;
import org.obredor.atlaskerb.jobs.JsmCleanupJobRunner;
import org.obredor.atlaskerb.jobs.UserCleanupJobRunner;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupRule;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebSudoRequired
@Path("set-cleanup-rule")
@PublicApi
public class SetCleanupRule {
    private static final Logger log = LoggerFactory.getLogger(SetCleanupRule.class);

    private final UserManager userManager;
    private final WebSudoManager webSudoManager;
    private final KerbConfManager kerbConfManager;
    private final JobManager jobManager;
    private final JsonWrapper jsonWrapper;

    @Inject
    public SetCleanupRule(@ComponentImport UserManager userManager,
                          @ComponentImport WebSudoManager webSudoManager,
                          KerbConfManager kerbConfManager,
                          JobManager jobManager,
                          JsonWrapper jsonWrapper) {
        this.userManager = userManager;
        this.webSudoManager = webSudoManager;
        this.kerbConfManager = kerbConfManager;
        this.jobManager = jobManager;
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * Destroys any existing jobs for the mode's runner key first, so saving the rule again
     * replaces the schedule instead of adding a second job alongside it.
     */
    private void scheduleJob(String cron, CleanupMode cleanupMode) {
        destroyJob(cleanupMode);
        if (cleanupMode == CleanupMode.JSM) {
            jobManager.scheduleJsmCleanupJob(cron, JsmCleanupJobRunner.JOB_RUNNER_KEY);
        } else {
            jobManager.scheduleUserCleanupJob(cron, UserCleanupJobRunner.JOB_RUNNER_KEY);
        }
    }

    /**
     * Maps JSM to the JSM runner key and any other mode to the user cleanup runner key; run also
     * calls this to turn scheduling off.
     */
    private void destroyJob(CleanupMode cleanupMode) {
        jobManager.destroyJobsWithRunnerKey(cleanupMode == CleanupMode.JSM ? JsmCleanupJobRunner.JOB_RUNNER_KEY : UserCleanupJobRunner.JOB_RUNNER_KEY);
    }

    /**
     * Returns 200 once the rule is stored and its job is synced. Returns 400 when the body is
     * absent or the rule cannot be written as JSON.
     */
    private Response run(UserProfile userProfile, UserManager userManager, CleanupRule cleanupRule) {
        if (cleanupRule != null) {
            // Done before serialising so the stored JSON records the server-side username; a null
            // username is ignored and keeps what the client sent.
            cleanupRule.setChangedByUsername(userProfile.getUsername());

            // The JSON constructor of CleanupRule defaults a missing mode to USERS; this value
            // picks both the storage slot and the job.
            CleanupMode cleanupMode = cleanupRule.getCleanupMode();

            // Allow cleanup rule with null value
            String json;

            try {
                json = jsonWrapper.objectWriter().writeValueAsString(cleanupRule);
            } catch (JsonProcessingException e) {
                log.error("Failed to map CleanupRule object to JSON", e);
                return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, "Failed to map CleanupRule object to JSON.");
            }

            if (json == null) {
                kerbConfManager.setCleanupRuleJSONString("", cleanupMode);
            } else {
                kerbConfManager.setCleanupRuleJSONString(json, cleanupMode);
            }

            // Scheduling needs cron attributes, a non-empty cronSpringSchedule and scheduleEnabled
            // true. For example, a filled schedule with scheduleEnabled false gives
            // shouldScheduleJob false, so the mode's job is destroyed while the rule stays saved.
            String cronSchedule = (cleanupRule.getCronAttributes() != null) ? cleanupRule.getCronAttributes().getCronSpringSchedule() : null;
            boolean scheduleEnabled = (cleanupRule.getCronAttributes() != null) && cleanupRule.getCronAttributes().getScheduleEnabled();
            boolean shouldScheduleJob = (cronSchedule != null && cronSchedule.length() > 0 && scheduleEnabled);

            if (shouldScheduleJob) {
                scheduleJob(cronSchedule, cleanupMode);
            } else {
                destroyJob(cleanupMode);
            }

            return ResponseUtils.ok();
        } else {
            return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, "Cleanup rule data missing in request");
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response doPost(@Context HttpServletRequest request, final CleanupRule cleanupRule) {
        // Any exception thrown by run, such as a storage or scheduler failure, is logged and
        // turned into a bare 500 response.
        return ResponseUtils
                .sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager)
                .wrap((UserProfile userProfile) -> Try
                        .of(() -> run(userProfile, userManager, cleanupRule))
                        .onFailure(e -> log.error("Encountered an exception while attempting to set new cleanup rule. ", e))
                        .getOrElse(Response.serverError().build())
                );
    }

}
