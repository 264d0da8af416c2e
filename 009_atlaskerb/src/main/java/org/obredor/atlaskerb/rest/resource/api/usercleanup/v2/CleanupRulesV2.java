/*
 * Serves REST endpoints under cleanup-schedules that list, create, edit and delete stored user
 * cleanup rules, and that start their jobs again. Each public handler first goes through
 * sysadminOnly, which hands the caller's profile to a private worker. The worker runs inside a
 * vavr Try, so an exception that escapes it is logged and becomes an empty 500 response. The
 * workers themselves catch most failures and answer 400 with a JSON message. Rules are stored
 * through CleanupSchedulesAoService, and jobs are managed through JobManager, keyed by each rule's
 * job runner key. A rule gets a job only when its cron is non-empty and its schedule is enabled,
 * and a delete removes the job before the stored rule.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v2;

import static org.obredor.atlaskerb.rest.util.ResponseUtils.errorWithMessageInJson;
import static org.obredor.atlaskerb.rest.util.ResponseUtils.sysadminOnly;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.obtetro.cron.CronExpressionHandler;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Option;
import io.vavr.control.Try;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.obredor.atlaskerb.jobs.JobManager;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.CronAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.CleanupRuleDTOV2;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.obredor.atlaskerb.usercleanup.v2.config.model.CleanupSchedulesAoService;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CRUD resource for user cleanup rules.
 * Deletion of a rule also results in deletion of the scheduled running of this rule.
 */
@Path("cleanup-schedules")
public class CleanupRulesV2 {

    private static final Logger log = LoggerFactory.getLogger(CleanupRulesV2.class);

    private final UserManager userManager;
    private final JobManager jobManager;
    private final JsonWrapper jsonWrapper;
    private final CleanupSchedulesAoService cleanupSchedulesAoService;

    @Inject
    public CleanupRulesV2(
            @ComponentImport UserManager userManager,
            CleanupSchedulesAoService cleanupSchedulesAoService,
            JobManager jobManager,
            JsonWrapper jsonWrapper
    ) {
        this.userManager = userManager;
        this.jobManager = jobManager;
        this.jsonWrapper = jsonWrapper;
        this.cleanupSchedulesAoService = cleanupSchedulesAoService;
    }

    /**
     * Replaces rather than adds: every job already registered under the runner key is destroyed
     * first, so scheduling again after an edit leaves exactly the job with the new cron. The
     * rule's display name reaches the job through the parameter map.
     */
    private void scheduleJob(CleanupMode cleanupMode, String cron, String jobRunnerKey, String displayName) {
        jobManager.destroyJobsWithRunnerKey(JobRunnerKey.of(jobRunnerKey));
        Map<String, Serializable> params = new HashMap<>();
        params.put("displayName", displayName);
        jobManager.scheduleCleanupJobV2(cleanupMode, cron, JobRunnerKey.of(jobRunnerKey), params);
    }

    /**
     * A null key is only logged as a warning, so callers can pass a rule's key without checking it
     * first; the delete or edit that called this still carries on.
     */
    private void destroyJob(String jobRunnerKey) {
        if (jobRunnerKey != null) {
            jobManager.destroyJobsWithRunnerKey(JobRunnerKey.of(jobRunnerKey));
        } else {
            log.warn("Tried to destroy cleanup job with empty jobrunner key");
        }
    }

    /**
     * Records the caller as the last changer, stores the rule, and then schedules it if the stored
     * result qualifies. A null body gives 400. Any failure while storing or scheduling is logged
     * and also gives 400, with the submitted rule appended to the message.
     */
    private Response addCleanupRule(UserProfile userProfile, CleanupRuleDTOV2 cleanupRule) {
        if (cleanupRule != null) {
            cleanupRule.setChangedByUsername(userProfile.getUsername());
            try {
                CleanupRuleDTOV2 created = this.cleanupSchedulesAoService.addScheduledCleanupRule(cleanupRule);
                SanitizedLogStatement.of("Added cleanup rule: " + cleanupRule).andThenLog(log::debug);
                // The cron text is taken from the submitted rule, while whether to read it at all
                // depends on the stored result having cron attributes.
                String cronSchedule = created.getCronAttributes() != null
                        ? cleanupRule.getCronAttributes().getCronSpringSchedule()
                        : null;
                boolean scheduleEnabled = created.getCronAttributes() != null
                        && created.getCronAttributes().getScheduleEnabled();
                // A cron of "" with scheduleEnabled true schedules nothing, and neither does any
                // non-empty cron with scheduleEnabled false; in both cases the rule is still
                // stored and the response is 200.
                boolean shouldScheduleJob = cronSchedule != null && !cronSchedule.isEmpty() && scheduleEnabled;
                if (shouldScheduleJob) {
                    scheduleJob(created.getCleanupMode(), cronSchedule, created.getJobRunnerKey(), created.getDisplayName());
                    log.info("Cleanup rule with id: {} scheduled by user {}", created.getId(), userProfile.getUsername());
                }
                return Response.ok().entity("Successfully added cleanup rule with ID " + created.getId()).build();
            } catch (Exception e) {
                log.error("Failed to add scheduled cleanup rule", e);
                return errorWithMessageInJson(Response.Status.BAD_REQUEST, "Failed to add cleanup rule. Check the logs for more information. " + cleanupRule);
            }
        }
        return errorWithMessageInJson(Response.Status.BAD_REQUEST, "Cleanup rule data missing in request");
    }

    /**
     * The path id is always the rule that gets edited. It is copied into the body only when the
     * body carries no id of its own. A null result from the service means there is no such rule
     * and gives 404.
     */
    private Response editCleanupRule(String id, UserProfile userProfile, CleanupRuleDTOV2 cleanupRuleNewValues) {
        if (id == null) {
            return errorWithMessageInJson(Response.Status.BAD_REQUEST, "Cleanup rule id missing in request for edit");
        }
        if (cleanupRuleNewValues != null) {
            try {
                cleanupRuleNewValues.setChangedByUsername(userProfile.getUsername());
                if (cleanupRuleNewValues.getId() == null) {
                    cleanupRuleNewValues.setId(id);
                }
                CleanupRuleDTOV2 edited = this.cleanupSchedulesAoService.editScheduledCleanupRule(id, cleanupRuleNewValues);
                if (edited == null) {
                    return errorWithMessageInJson(Response.Status.NOT_FOUND, "Failed to edit cleanup rule: " + cleanupRuleNewValues);
                }
                SanitizedLogStatement.of("Edited cleanup rule: " + cleanupRuleNewValues
                                             + " to " + edited).andThenLog(log::debug);
                // The schedule decision reads the submitted values, not the stored result. The
                // else branch destroys the job, so clearing the cron or turning off scheduling on
                // edit stops any existing schedule for that rule.
                String cronSchedule = cleanupRuleNewValues.getCronAttributes() != null
                        ? cleanupRuleNewValues.getCronAttributes().getCronSpringSchedule()
                        : null;
                boolean scheduleEnabled = cleanupRuleNewValues.getCronAttributes() != null
                        && cleanupRuleNewValues.getCronAttributes().getScheduleEnabled();
                boolean shouldScheduleJob = cronSchedule != null && !cronSchedule.isEmpty() && scheduleEnabled;
                if (shouldScheduleJob) {
                    scheduleJob(edited.getCleanupMode(), cronSchedule, edited.getJobRunnerKey(), edited.getDisplayName());
                } else {
                    destroyJob(edited.getJobRunnerKey());
                }
                return Response.ok().entity("Successfully edited cleanup rule with JobRunnerKey " + edited.getJobRunnerKey()).build();
            } catch (Exception e) {
                log.error("Failed to edit scheduled cleanup rule", e);
                return errorWithMessageInJson(Response.Status.BAD_REQUEST, "Failed to edit cleanup rule");
            }
        }
        return errorWithMessageInJson(Response.Status.BAD_REQUEST, "Cleanup rule data missing in request");
    }

    /**
     * Loads the rule first to learn its job runner key, because the job can only be found by that
     * key once the stored rule is gone. A missing rule gives 404.
     */
    private Response deleteCleanupRule(String id, UserProfile userProfile) {
        if (id == null) {
            return errorWithMessageInJson(Response.Status.BAD_REQUEST,"Cleanup rule id missing in request for delete");
        }
        try {
            CleanupRuleDTOV2 toDelete = this.cleanupSchedulesAoService.getScheduledCleanupRule(id);
            if (toDelete == null) {
                return errorWithMessageInJson(Response.Status.NOT_FOUND, "Failed to delete cleanup rule. There is no cleanup rule with ID: " + id);
            }
            // The job is destroyed before the stored rule is removed. If the removal then throws,
            // the rule stays stored but has no scheduled job until it is edited or initialized
            // again.
            destroyJob(toDelete.getJobRunnerKey());
            this.cleanupSchedulesAoService.deleteScheduledCleanupRule(id);
            log.info("Cleanup rule with id: " + id + " deleted by user " + userProfile.getUsername());
            return Response.ok().entity("Successfully deleted cleanup rule with ID " + id).build();
        } catch (Exception e) {
            // The id comes from the request path, so it is passed through SanitizedLogStatement
            // before it reaches the error log.
            SanitizedLogStatement.of(id).andThenLog(sanitizedId -> log.error("Failed to delete cleanup rule: " + sanitizedId, e));
            return errorWithMessageInJson(Response.Status.BAD_REQUEST, "Failed to delete cleanup rule: " + id);
        }
    }

    private Response getCleanupRules(String cleanupMode) {
        try {
            // A blank or missing cleanupMode keeps every stored rule; otherwise only rules whose
            // mode isEqualTo the given text are kept. Each kept rule gets its next run time filled
            // in before sorting. The ids compare as strings, so "10" sorts before "9".
            CleanupRuleDTOV2[] parsedCleanupRules =
                    this.cleanupSchedulesAoService.getScheduledCleanupRules()
                            .stream()
                            .filter(cleanupRule -> StringUtils.isBlank(cleanupMode) || cleanupRule.getCleanupMode().isEqualTo(cleanupMode))
                            .map(cleanupRuleDTOV2 -> cleanupRuleDTOV2.setNextRunDateTimeUtc(
                                    dateTimeUtcNextRun((cleanupRuleDTOV2.getCronAttributes()))
                            ))
                            .sorted(Comparator.comparing(CleanupRuleDTOV2::getId))
                            .toArray(CleanupRuleDTOV2[]::new);
            return Response.ok().entity(parsedCleanupRules).build();
        } catch (Exception e) {
            log.error("Failed to get scheduled cleanup rules", e);
            return errorWithMessageInJson(Response.Status.BAD_REQUEST, "Failed to get cleanup rules");
        }
    }

    /**
     * Returns null when the cron is missing or empty, and also when computing the next run fails;
     * a failure is logged as a warning with the cron text, or with empty text when cronAttributes
     * is null. Otherwise the next fire time is returned as Joda ISO 8601 text in UTC.
     */
    private String dateTimeUtcNextRun(CronAttributes cronAttributes) {
        try {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            df.setTimeZone(tz);
            String cron = cronAttributes.getCronSpringSchedule();
            // A null cronAttributes throws on the line above and lands in the catch, so it also
            // yields null.
            if (StringUtils.equals("", cron) || cron == null) {
                return null;
            }
            CronExpressionHandler generator = new CronExpressionHandler(cron);
            // next(new Date()) gives the first fire time after the current moment, and
            // toDateTime(UTC) changes only the zone the instant is shown in.
            DateTime next = new DateTime(generator.next(new Date())).toDateTime(DateTimeZone.UTC);
            return next.toString();
        } catch (Exception e) {
            log.warn("Failed to get next run date for cron: "
                             + Option.of(cronAttributes)
                    .map(CronAttributes::getCronSpringSchedule)
                    .getOrElse(""),
                     e);
            return null;
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response doGet(@Context HttpServletRequest request) {
        // The optional cleanupMode query parameter is passed on as the list filter; when it is
        // absent, every rule is listed.
        return sysadminOnly(HttpServletRequestFacade.of(request), userManager).wrap(userProfile ->
            Try.of(() -> getCleanupRules(request.getParameter("cleanupMode")))
                    .onFailure(e -> log.error("Encountered an exception while attempting to GET cleanup rules. ", e))
                    .getOrElse(Response.serverError().build())
        );
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response doPost(@Context HttpServletRequest request, CleanupRuleDTOV2 cleanupRule) {
        return sysadminOnly(HttpServletRequestFacade.of(request), userManager).wrap(userProfile ->
            Try.of(() -> addCleanupRule(userProfile, cleanupRule))
                    .onFailure(e -> log.error("Encountered an exception while attempting to set new cleanup rule. ", e))
                    .getOrElse(Response.serverError().build())
        );
    }

    /**
     * Leaves the stored rules untouched and asks JobManager to set up their jobs. The reply is a
     * JSON object with a message field, unlike the plain string bodies of the other success
     * responses.
     */
    @Path("/initialize")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response initializeCleanupRules(@Context HttpServletRequest request) {
        return sysadminOnly(HttpServletRequestFacade.of(request), userManager).wrap(userProfile ->
            Try.of(() -> {
                jobManager.initializeJobs();
                String responseBody = new JSONObject().put("message", "Successfully initialized cleanup rules")
                        .toString();
                return Response.ok().entity(responseBody).build();
            })
                    .onFailure(e -> log.error("Encountered an exception while attempting to set new cleanup rule. ", e))
                    .getOrElse(Response.serverError().build())
        );
    }

    /**
     * The id in /edit/{id} names the rule to change; editCleanupRule decides how it combines with
     * any id in the body.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/edit/{id}")
    public Response doPut(@Context HttpServletRequest request, @PathParam("id") String id, CleanupRuleDTOV2 cleanupRule) {
        return sysadminOnly(HttpServletRequestFacade.of(request), userManager).wrap(userProfile ->
            Try.of(() -> editCleanupRule(id, userProfile, cleanupRule))
                    .onFailure(e -> log.error("Encountered an exception while attempting to set new cleanup rule. ", e))
                    .getOrElse(Response.serverError().build())
        );
    }

    /**
     * No body is read here even though JSON is declared; the rule is identified only by the path
     * id.
     */
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/delete/{id}")
    public Response doDelete(@Context HttpServletRequest request, @PathParam("id") String id) {
        return sysadminOnly(HttpServletRequestFacade.of(request), userManager).wrap(userProfile ->
            Try.of(() -> deleteCleanupRule(id, userProfile))
                    .onFailure(e -> log.error("Encountered an exception while attempting to set new cleanup rule. ", e))
                    .getOrElse(Response.serverError().build())
        );
    }

}
