/*
 * Schedules two recurring background jobs when the Spring context initialises the bean, and
 * removes them when the bean is destroyed. afterPropertiesSet builds a schedule for each runner
 * and passes it to scheduleJob. scheduleJob registers the runner with the Atlassian
 * SchedulerService, schedules it under a generated id and records both the runner key and the job
 * id. destroy later walks those two lists, unscheduling every recorded job and then unregistering
 * every recorded runner key.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import org.obredor.atlaskerb.apiserver.ApiServerConfigJobRunner;
import org.obredor.atlaskerb.saml.cert.UpdateCertMetadataJobRunner;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class JobManager implements InitializingBean, DisposableBean {
    private final SchedulerService schedulerService;

	private final ApiServerConfigJobRunner apiServerConfigJobRunner;
    private final UpdateCertMetadataJobRunner updateCertMetadataJobRunner;

	/**
	 * Copy-on-write lists let destroy iterate over a stable snapshot even if a registration is
	 * added at the same time.
	 */
	private final List<JobId> scheduledJobIds;
	private final List<JobRunnerKey> registeredJobRunnerKeys;

	@Inject
	public JobManager(ApiServerConfigJobRunner apiServerConfigJobRunner, UpdateCertMetadataJobRunner updateCertMetadataJobRunner) {
		this.scheduledJobIds = new CopyOnWriteArrayList<>();
		this.registeredJobRunnerKeys = new CopyOnWriteArrayList<>();
		// The scheduler is fetched from the component locator, while the two runners arrive
		// through the injected constructor.
		schedulerService = (SchedulerService) ComponentLocator.getComponent(SchedulerService.class);
		this.apiServerConfigJobRunner = apiServerConfigJobRunner;
		this.updateCertMetadataJobRunner = updateCertMetadataJobRunner;
	}

	public void afterPropertiesSet() {
		scheduleApiServerConfigJob();
		scheduleSamlCertMetadataJob();
	}

	private void scheduleApiServerConfigJob() {
		JobRunnerKey jobRunnerKey = ApiServerConfigJobRunner.JOB_RUNNER_KEY;
		// Runs every 2 * 60 * 1000 = 120000 ms, that is two minutes, with the first run 20000 ms
		// (20 seconds) after scheduling.
		Schedule schedule = Schedule.forInterval(2 * 60 * 1000, new Date(System.currentTimeMillis()+20000));
		scheduleJob(jobRunnerKey, schedule, apiServerConfigJobRunner);
	}

	private void scheduleSamlCertMetadataJob() {
		// 24 * 60 * 60 * 1000 = 86400000 ms; the L suffix makes the product computed in long
		// arithmetic.
		long twentyFourHoursInMillis = 24*60*60*1000L;
		Schedule schedule = Schedule.forInterval(twentyFourHoursInMillis, new Date(System.currentTimeMillis()+20000));
		scheduleJob(UpdateCertMetadataJobRunner.JOB_RUNNER_KEY, schedule, updateCertMetadataJobRunner);
	}

	private void scheduleJob(JobRunnerKey jobRunnerKey, Schedule schedule, JobRunner runner) {
		// RUN_LOCALLY has the job run on the local node.
		JobConfig jobConfig = JobConfig.forJobRunnerKey(jobRunnerKey).withSchedule(schedule).withRunMode(RunMode.RUN_LOCALLY);
		// The key is registered and recorded before scheduling, so destroy still unregisters it if
		// scheduling throws. The wrapping RuntimeException then aborts afterPropertiesSet, so a
		// failure on the first job leaves the second unscheduled.
		schedulerService.registerJobRunner(jobRunnerKey, runner);
		registeredJobRunnerKeys.add(jobRunnerKey);
		try {
			scheduledJobIds.add(schedulerService.scheduleJobWithGeneratedId(jobConfig));
		} catch (SchedulerServiceException e) {
			throw new RuntimeException(e);
		}
	}

	public void destroy() throws Exception {
		for (JobId scheduledJobId : scheduledJobIds) {
			schedulerService.unscheduleJob(scheduledJobId);
		}
		for (JobRunnerKey registeredJobRunnerKey : registeredJobRunnerKeys) {
			schedulerService.unregisterJobRunner(registeredJobRunnerKey);
		}
	}
}
