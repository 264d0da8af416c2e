/*
 * Scheduled job that reloads the user lookup file into IdpUserLookupFromFileCache, but only when
 * at least one enabled identity provider uses the LOOKUP_MAPPING transform. It scans the
 * configured providers first, then has the cache read from the host application's home directory.
 * The run ends as success, failure or abort.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import jakarta.inject.Inject;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;
import org.obredor.atlaskerb.cache.IdpUserLookupFromFileCache;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IdpUserLookupFromFileRunner  implements JobRunner {

    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(IdpUserLookupFromFileRunner.class + ".job");

    private final IdpUserLookupFromFileCache idpUserLookupFromFileCache;
    private final HostApp hostApp;
    private final static Logger log = LoggerFactory.getLogger(IdpUserLookupFromFileRunner.class);

    private final IdpConfManager idpConfManager;

    @Inject
    public IdpUserLookupFromFileRunner (IdpUserLookupFromFileCache idpUserLookupFromFileCache,
                                        HostAppFactory hostAppFactory,
                                        IdpConfManager idpConfManager) {
        this.idpUserLookupFromFileCache = idpUserLookupFromFileCache;
        // The host app is resolved once at construction; its home directory is read again on each
        // run.
        hostApp = hostAppFactory.getInstance();
        this.idpConfManager = idpConfManager;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {

        Collection<IdpConfiguration> idps = idpConfManager.getIdentityProviders();

        boolean anyIdpsUsingLookup = false;

        // The scan stops at the first match. Disabled providers are ignored even when set to
        // LOOKUP_MAPPING, and an empty collection goes straight to the aborted response.
        for (IdpConfiguration idp : idps){

            if (idp.isEnabled() && IdpConfiguration.UserLookupTransform.LOOKUP_MAPPING.equals(idp.getUserLookupTransform())){
                 anyIdpsUsingLookup = true;
                 break;
            }
        }

        if (anyIdpsUsingLookup) {
            try {
                // Any exception from the read, checked or not, becomes a failed response carrying
                // the exception class and message.
                idpUserLookupFromFileCache.tryReadCacheFile(hostApp.getHomeDirectory());
                return JobRunnerResponse.success();
            } catch (Exception e) {
                log.error("Exception reading idpUserLookupFromFileCache", e);
                return JobRunnerResponse.failed("Exception when reading idpUserLookupFromFileCache: " + e.getClass() + ": " + e.getMessage());
            }
        }

        // The result is aborted rather than failed, so a run with no lookup-based provider is not
        // reported as an error.
        return JobRunnerResponse.aborted("IdP user lookup from file is not in use for any IdP configuration");
    }
}
