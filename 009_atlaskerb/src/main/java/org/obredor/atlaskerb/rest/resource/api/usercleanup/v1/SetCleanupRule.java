/*
 * Accepts a cleanup rule as JSON from a system administrator, saves it, and starts or stops the
 * matching cleanup job. doPostKsso first gates the request through ResponseUtils.sysadminOnly,
 * then calls run with the caller's profile. run stamps the caller's username on the rule,
 * serializes it with jsonWrapper, and stores the JSON in kerbConfManager under the rule's cleanup
 * mode. It then either replaces that mode's scheduled job or removes it. Each mode has one runner
 * key, so the USERS and JSM rules and their jobs are kept apart.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v1;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Try;

import jakarta.inject.Inject;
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
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.CleanupRuleDTOV1;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("set-cleanup-rule")
@PublicApi
public class SetCleanupRule {

  private static final Logger log = LoggerFactory.getLogger(SetCleanupRule.class);


  private final UserManager userManager;
  private final KerbConfManager kerbConfManager;
  private final JobManager jobManager;
  private final JsonWrapper jsonWrapper;

  @Inject
  public SetCleanupRule(
      @ComponentImport UserManager userManager,
      KerbConfManager kerbConfManager,
      JobManager jobManager,
      JsonWrapper jsonWrapper
  ) {
    this.userManager = userManager;
    this.kerbConfManager = kerbConfManager;
    this.jobManager = jobManager;
    this.jsonWrapper = jsonWrapper;
  }

  /**
   * Existing jobs under the rule's runner key are destroyed first, so the new schedule replaces the
   * old one rather than running beside it. The job runs in the mode the saved rule has.
   */
  private void scheduleJob(String cron, CleanupMode cleanupMode) {
    destroyJob(cleanupMode);
    jobManager.scheduleCleanupJob(cleanupMode, cron,
        cleanupMode == CleanupMode.JSM ? JsmCleanupJobRunner.JOB_RUNNER_KEY : UserCleanupJobRunner.JOB_RUNNER_KEY);
  }

  /**
   * JSM mode maps to the JSM runner key and every other mode maps to the user-cleanup key. It is
   * called when a schedule is replaced and when scheduling is turned off, so a saved rule never
   * leaves an old job of its own mode running.
   */
  private void destroyJob(CleanupMode cleanupMode) {
    jobManager.destroyJobsWithRunnerKey(
        cleanupMode == CleanupMode.JSM ? JsmCleanupJobRunner.JOB_RUNNER_KEY : UserCleanupJobRunner.JOB_RUNNER_KEY);
  }

  /**
   * The userManager parameter is the same field instance passed in by doPostKsso. The admin check
   * is repeated here, so run refuses non-admins even when called on its own.
   */
  private Response run(UserProfile userProfile, UserManager userManager,
      CleanupRuleDTOV1 cleanupRule) {

    if (userManager.isSystemAdmin(userProfile.getUserKey()) && cleanupRule != null) {
      // This is done before serialization so the stored JSON records who saved the rule. A null
      // username leaves any value sent by the client in place.
      cleanupRule.setChangedByUsername(userProfile.getUsername());
      CleanupMode cleanupMode = cleanupRule.getCleanupMode();
      //Map the CleanupRule class object to json and set the kbConf value
      String json;
      try {
        // If serialization fails, the method returns 400 before the stored configuration or the
        // job is touched.
        json = jsonWrapper.objectWriter().writeValueAsString(cleanupRule);
      } catch (JsonProcessingException e) {
        log.error("Failed to map CleanupRule object to JSON", e);
        return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST,
            "Failed to map CleanupRule object to JSON.");
      }
      // A null JSON result is stored as an empty string, never as null.
      if (json == null) {
        kerbConfManager.setCleanupRuleJSONString("", cleanupMode);
      } else {
        kerbConfManager.setCleanupRuleJSONString(json, cleanupMode);
      }
      String cronSchedule = cleanupRule.getCronAttributes() != null
          ? cleanupRule.getCronAttributes().getCronSpringSchedule() : null;
      boolean scheduleEnabled = cleanupRule.getCronAttributes() != null
          && cleanupRule.getCronAttributes().getScheduleEnabled();
      // A job is scheduled only when cronAttributes is present, cronSpringSchedule is non-empty
      // and scheduleEnabled is true. For example, a schedule string with scheduleEnabled false, or
      // an empty schedule with it true, both lead to destroyJob.
      boolean shouldScheduleJob = cronSchedule != null && cronSchedule.length() > 0
          && scheduleEnabled;

      // schedule job
      if (shouldScheduleJob) {
        scheduleJob(cronSchedule, cleanupMode);
      } else {
        destroyJob(cleanupMode);
      }
      return ResponseUtils.ok();
    }
    // This is reached when the caller is not an admin or the rule is null. A null rule is checked
    // first, so it gets 400 even for a non-admin, and only a non-null rule from a non-admin gets
    // 403.
    if (cleanupRule == null) {
      return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, "Cleanup rule data missing in request");
    }
    return ResponseUtils.errorWithMessageInJson(Response.Status.FORBIDDEN, "Missing access privileges");
  }




  /**
   * run is wrapped in a Try, so any exception it throws is logged and answered with a bare 500
   * response instead of escaping to the framework.
   */
  @POST
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  public Response doPostKsso(@Context final HttpServletRequestFacade request, CleanupRuleDTOV1 cleanupRule) {

    return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager)
           .wrap((UserProfile u) -> Try.of(() -> run(u, userManager, cleanupRule))
                                        .onFailure(e -> log.error(
                                            "Encountered an exception while attempting to set new cleanup rule. ",
                                            e))
                                        .getOrElse(Response.serverError().build()));

  }

}
