package standin.host.scheduler;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Component;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;

/**
 * Stand-in host: the scheduler. Jobs run on a small pool of daemon threads: interval jobs at a
 * fixed rate from their first run time, cron jobs (Spring cron syntax; a seventh, year field is
 * dropped) at each next matching time in the host's time zone. A job whose runner is not
 * registered when it fires is skipped.
 */
@Component
public class HostSchedulerService implements SchedulerService, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(HostSchedulerService.class);

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    /**
     * Jobs exist only in this map and the executor, so none survive a restart; atlassian-scheduler
     * stores jobs that run once per cluster in the host's database and schedules them again after
     * a restart.
     */
    private final Map<JobId, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();
    private final AtomicInteger threads = new AtomicInteger();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
        final Thread thread = new Thread(r, "host-scheduler-" + threads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    @Override
    public JobId scheduleJobWithGeneratedId(JobConfig jobConfig) throws SchedulerServiceException {
        final JobId jobId = JobId.of(UUID.randomUUID().toString());
        final Schedule schedule = jobConfig.getSchedule();
        if (schedule.getType() == Schedule.Type.CRON_EXPRESSION) {
            final CronExpression cron;
            try {
                // Spring numbers days of the week differently from the Quartz syntax that
                // atlassian-scheduler cron expressions use: Spring counts 0 or 7 as Sunday and 1
                // as Monday, Quartz counts 1 as Sunday, so a Quartz "2" (Monday) fires on Tuesday
                // here.
                cron = CronExpression.parse(springCron(schedule.getCronExpression()));
            } catch (IllegalArgumentException | NullPointerException e) {
                throw new SchedulerServiceException("Invalid cron expression: " + schedule.getCronExpression(), e);
            }
            scheduleNextCron(jobId, jobConfig, cron);
        } else {
            final long delay = schedule.getFirstRunTime() == null ? 0
                    : Math.max(0, schedule.getFirstRunTime().getTime() - System.currentTimeMillis());
            final Runnable run = () -> run(jobId, jobConfig);
            jobs.put(jobId, schedule.getIntervalInMillis() > 0
                    ? executor.scheduleAtFixedRate(run, delay, schedule.getIntervalInMillis(), TimeUnit.MILLISECONDS)
                    : executor.schedule(run, delay, TimeUnit.MILLISECONDS));
        }
        return jobId;
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        final ScheduledFuture<?> future = jobs.remove(jobId);
        if (future != null) {
            future.cancel(false);
        }
    }

    /** Spring cron has six fields; a Quartz-style seventh (year) field is dropped. */
    static String springCron(String expression) {
        final String[] fields = expression.trim().split("\\s+");
        return fields.length == 7 ? String.join(" ", java.util.Arrays.copyOf(fields, 6)) : expression.trim();
    }

    private void scheduleNextCron(JobId jobId, JobConfig jobConfig, CronExpression cron) {
        final LocalDateTime now = LocalDateTime.now();
        final LocalDateTime next = cron.next(now);
        if (next == null) {
            jobs.remove(jobId);
            return;
        }
        final long delay = Math.max(0, next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - System.currentTimeMillis());
        jobs.put(jobId, executor.schedule(() -> {
            run(jobId, jobConfig);
            if (jobs.containsKey(jobId)) {
                scheduleNextCron(jobId, jobConfig, cron);
            }
        }, delay, TimeUnit.MILLISECONDS));
    }

    private void run(JobId jobId, JobConfig jobConfig) {
        final JobRunner runner = runners.get(jobConfig.getJobRunnerKey());
        if (runner == null) {
            log.debug("No job runner registered for {}; job {} skipped", jobConfig.getJobRunnerKey(), jobId);
            return;
        }
        final Date start = new Date();
        final JobRunnerRequest request = new JobRunnerRequest() {
            @Override
            public Date getStartTime() {
                return start;
            }

            @Override
            public JobId getJobId() {
                return jobId;
            }

            @Override
            public JobConfig getJobConfig() {
                return jobConfig;
            }
        };
        try {
            final JobRunnerResponse response = runner.runJob(request);
            log.debug("Job {} ({}): {}", jobId, jobConfig.getJobRunnerKey(), response);
        } catch (Throwable t) {
            log.warn("Job {} ({}) failed", jobId, jobConfig.getJobRunnerKey(), t);
        }
    }

    @Override
    public void destroy() {
        executor.shutdownNow();
    }
}
