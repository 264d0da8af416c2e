/*
 * Scheduled job runner that rereads the Kerberos user lookup cache file from the host
 * application's home directory when username lookup from a mapping file is enabled. JobManager
 * schedules it every ten minutes after a 20-second delay. When the setting is disabled the run
 * returns an aborted result. Any exception returns a failed result carrying the exception class
 * and message.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import jakarta.inject.Inject;

import org.jetbrains.annotations.Nullable;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.cache.KerberosUserLookupFromFileCache;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class KerberosUserLookupFromFileRunner implements JobRunner {

    /**
     * Concatenating a Class uses its toString, so the key reads "class
     * org.obredor.atlaskerb.jobs.KerberosUserLookupFromFileRunner.job".
     */
    public static final JobRunnerKey JOB_RUNNER_KEY =
            JobRunnerKey.of(KerberosUserLookupFromFileRunner.class + ".job");

    private final KerberosUserLookupFromFileCache kerberosUserLookupFromFileCache;

    private final HostApp hostApp;

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(KerberosUserLookupFromFileRunner.class);

    private final KerbConfManager kerbConfManager;


    @Inject
    public KerberosUserLookupFromFileRunner(KerberosUserLookupFromFileCache kerberosUserLookupFromFileCache,
                                            HostAppFactory hostAppFactory, KerbConfManager kerbConfManager) {
        this.kerberosUserLookupFromFileCache = kerberosUserLookupFromFileCache;
        // Resolved once here, so every run asks the same HostApp instance for its home directory.
        this.hostApp = hostAppFactory.getInstance();
        this.kerbConfManager = kerbConfManager;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {

        // The setting is checked on each run, so switching it on or off takes effect at the next
        // run without rescheduling.
        if (kerbConfManager.isLookupUsernameFromMappingFile()) {
            try {
                kerberosUserLookupFromFileCache.tryReadCacheFile(this.hostApp.getHomeDirectory());
                    return JobRunnerResponse.success();
            } catch (Exception e) {
                log.error("Exception reading kerberosUserLookupFromFileCache", e);
                return JobRunnerResponse.failed("Exception when reading kerberosUserLookupFromFileCache: " +
                        e.getClass() + ": " + e.getMessage());
            }
        } else {
            return JobRunnerResponse.aborted("Kerberos user lookup from file is not enabled");
        }

    }
}
