/*
 * Starts a cleanup run for a stored scheduled rule and answers at once, before the run finishes.
 * doPost passes the request through ResponseUtils.sysadminOnly, whose wrapped handler calls run.
 * run looks up the rule's job runner key, submits a CleanupRunnable to the host app's worker pool
 * and returns a placeholder result as JSON. The runnable records RUNNING, the run id and then
 * SUCCESS or FAILED on the shared hostApp. It picks the JSM or the user-cleanup status by the
 * cleanup mode derived from the run attributes.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v2;

import com.atlassian.annotations.PublicApi;
import com.atlassian.config.ConfigurationException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.CheckedFunction0;
import io.vavr.CheckedFunction1;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.Serializable;
import java.util.UUID;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.obredor.atlaskerb.hostapp.CleanupHostApp;
import org.obredor.atlaskerb.hostapp.CleanupHostAppFactoryV2;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.RunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.CleanupRuleDTOV2;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserCleanupResultV2;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserSummaryV2;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.usercleanup.CleanupStatus;
import org.obredor.atlaskerb.usercleanup.CleanupUtilsShared;
import org.obredor.atlaskerb.usercleanup.v2.BlockedResourceException;
import org.obredor.atlaskerb.usercleanup.v2.config.model.CleanupSchedulesAoService;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("execute")
@PublicApi
public class ExecuteV2 {

  private static final Logger log = LoggerFactory.getLogger(ExecuteV2.class);

  private final UserManager userManager;
  private final CleanupHostApp<UserCleanupResultV2> hostApp;
  private final JsonWrapper jsonWrapper;
  private final CleanupSchedulesAoService cleanupSchedulesAoService;

  @Inject
  public ExecuteV2(@ComponentImport UserManager userManager,
                   CleanupHostAppFactoryV2 hostAppFactory,
                   JsonWrapper jsonWrapper,
                   CleanupSchedulesAoService cleanupSchedulesAoService) {
    this.userManager = userManager;
    // The host app is fetched once, at construction, so every run of this resource reads and
    // writes status on the same instance.
    this.hostApp = hostAppFactory.getInstance();
    this.jsonWrapper = jsonWrapper;
    this.cleanupSchedulesAoService = cleanupSchedulesAoService;
  }

  /**
   * Inner, non-static class, so it can use the enclosing resource's hostApp and status setters;
   * all run data is captured when the task is built on the request thread.
   */
  class CleanupRunnable implements Runnable {

    private final String jobRunnerKey;
    private final UUID runId;
    private final DateTime runStartTime;
    private final RunAttributes runAttributes;
    private final String username;
    private final CleanupMode cleanupMode;

    public CleanupRunnable(String jobRunnerKey, UUID runId, DateTime runStartTime, RunAttributes runAttributes, String username) {
      this.jobRunnerKey = jobRunnerKey;
      this.runId = runId;
      this.runStartTime = runStartTime;
      this.runAttributes = runAttributes;
      this.username = username;
      // The mode is fixed here, so the status written at start and at end always goes to the same
      // slot (JSM or user cleanup).
      this.cleanupMode = CleanupUtilsShared.getCleanupMode(runAttributes);
    }

    @Override
    public void run() {
      try {
        // initialize loggers for the thread
        hostApp.preCallForThreadLocal();
        String threadName = Thread.currentThread().getName();
        long threadId = Thread.currentThread().getId();
        log.info(String.format("User cleanup thread starting at %s %s %d %s", runStartTime.toString(), threadName, threadId, runId));
        // Status is set to RUNNING before the cleanup call, so anything reading the status while
        // the work runs sees RUNNING rather than the previous outcome.
        setSameCleanupModeExecuteStatus(cleanupMode, CleanupStatus.RUNNING);
        setSameCleanupModeLastRunId(cleanupMode, runId.toString());
        // Null attributes fall back to all three flags false, matching the default applied in run.
        hostApp.cleanupInactiveUsersV2(
          jobRunnerKey,
          username,
          runAttributes != null ? runAttributes : new RunAttributes(false, false, false),
          runStartTime,
          runId.toString()
        );
        // Reached only if cleanupInactiveUsersV2 returns normally; any exception skips it and the
        // catch blocks record FAILED instead.
        setSameCleanupModeExecuteStatus(cleanupMode, CleanupStatus.SUCCESS);
      } catch (ConfigurationException e) {
        // A ConfigurationException is logged and marked FAILED but not rethrown, unlike the other
        // two branches, so the task ends normally for the executor.
        log.error("User cleanup failed", e);
        setSameCleanupModeExecuteStatus(cleanupMode, CleanupStatus.FAILED);
      } catch (InterruptedException | BlockedResourceException e) {
        log.error("User cleanup failed", e);
        if (e instanceof InterruptedException) {
          // Catching InterruptedException clears the thread's interrupt flag, so it is set again
          // for code further up the worker thread.
          Thread.currentThread().interrupt();
        }
        setSameCleanupModeExecuteStatus(cleanupMode, CleanupStatus.FAILED);
        // The status is already FAILED; the wrapped rethrow only makes the failure visible to the
        // executor running the task.
        throw new RuntimeException(e);
      } catch (Exception e) {
        log.error("User cleanup failed", e);
        setSameCleanupModeExecuteStatus(cleanupMode, CleanupStatus.FAILED);
        throw new RuntimeException(e);
      } finally {
        // Runs on every path, including the rethrows, so the thread-local state set up by
        // preCallForThreadLocal is released on the pooled worker thread; it takes a log4j logger,
        // not the slf4j one used elsewhere.
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(ExecuteV2.class);
        hostApp.postCallForCleanupThreadLocal(logger);
      }
    }
  }

  private void setSameCleanupModeLastRunId(CleanupMode cleanupMode, String runId) {
    // Any mode other than JSM writes to the user-cleanup slot.
    if (cleanupMode.equals(CleanupMode.JSM)) {
      hostApp.setJsmCleanupLastRunId(runId);
    } else {
      hostApp.setUserCleanupLastRunId(runId);
    }
  }

  private void setSameCleanupModeExecuteStatus(CleanupMode cleanupMode, CleanupStatus newStatus) {
    if (cleanupMode.equals(CleanupMode.JSM)) {
      hostApp.setJsmCleanupExecuteStatus(newStatus);
    } else {
      hostApp.setUserCleanupExecuteStatus(newStatus);
    }
  }

  /**
   * @return true if a job of the same cleanup mode is currently running.
   */
  private boolean isSameCleanupModeRunning(RunAttributes runAttributes) {
    // Same mode split as the setters: anything but JSM reads the user-cleanup status.
    CleanupMode cleanupMode = CleanupUtilsShared.getCleanupMode(runAttributes);
    if (cleanupMode.equals(CleanupMode.JSM)) {
      return hostApp.getJsmCleanupExecuteStatus().equals(CleanupStatus.RUNNING);
    } else {
      return hostApp.getUserCleanupExecuteStatus().equals(CleanupStatus.RUNNING);
    }
  }

  private Response run(UserProfile userProfile, String id, RunAttributes runAttributes) {
    UUID runUUID = UUID.randomUUID();
    DateTime runStartTime = DateTime.now();
    // A request with no body is treated as all three flags false.
    if (runAttributes == null) {
      runAttributes = new RunAttributes(false, false, false);
    }
    boolean dryRun = runAttributes.isDryRun();
    String username = userProfile.getUsername();

    // Look up the job runner key of the scheduled cleanup rule with the given id
    Option<String> jobRunnerKey =
      Option.of(cleanupSchedulesAoService.getScheduledCleanupRule(id))
        .map(CleanupRuleDTOV2::getJobRunnerKey)
        .filter(StringUtils::isNotEmpty);

    // A missing rule, or one whose job runner key is null or empty, gives an empty 500 response
    // and nothing is submitted.
    if (jobRunnerKey.isEmpty()) {
      log.error("No cleanup rule found for id: " + id);
      return Response.serverError().build();
    }

    // submit only queues the task; the cleanup runs later on a worker thread, so the response
    // below never holds real results.
    hostApp.getInactiveUserCleaner().getWorkers().submit(new CleanupRunnable(jobRunnerKey.get(), runUUID, runStartTime, runAttributes, username));

    // Summaries and lists are empty and the four counts are -1 because the run has only been
    // queued. The third field is the run id with a prefix: "no.obredor.usermanagement:" followed
    // by the UUID.
    UserCleanupResultV2 result = new UserCleanupResultV2(
      runUUID.toString(),
      runUUID.toString(),
      "no.obredor.usermanagement:" + runUUID.toString(),
      runStartTime.toString(),
      dryRun,
      runAttributes.isSimulateCronDate(),
      new UserSummaryV2[0],
      null,
      new String[0],
      new String[0],
      -1,
      -1,
      -1,
      -1);

    // If the result cannot be serialized the failure is logged and a 500 is returned, although the
    // run has already been queued.
    return jsonWrapper.tryBuildJsonString(result)
      .map(jsonString -> Response.ok(jsonString, MediaType.APPLICATION_JSON_TYPE).build())
      .onFailure(throwable -> log.error("Failed to build JSON: ", throwable))
      .getOrElse(Response.serverError().build());

  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/{id}")
  public Response doPost(@Context HttpServletRequest request,
                         @PathParam("id") String id,
                         RunAttributes runAttributes) {
    // The intersection casts make both lambdas Serializable; any exception thrown from run is
    // logged and turned into an empty 500 response.
    return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager)
      .wrap(
        (CheckedFunction1<UserProfile, Response> & Serializable) userProfile ->
          Try.of((CheckedFunction0<Response> & Serializable) () -> run(userProfile, id, runAttributes))
            .onFailure(e -> log.error("Encountered an exception while attempting to cleanup users. ", e))
            .getOrElse(Response.serverError().build())
      );
  }

}
