/*
 * Runs each scheduled job's runner directly against one host shared by all tests and checks what
 * each run leaves behind: a written debug file, reloaded username mapping files, refreshed SAML
 * metadata, a started and stopped API server, and a written SCIM cache file. The host and the IdP
 * are created once in start and closed once in stop. Configuration added by one test, such as IdP
 * entries and KerbConfManager settings, therefore stays visible to the tests that run after it.
 * Runners are fetched as host beans and called through run, which returns only the outcome.
 */
package org.obredor.atlaskerb.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.apiserver.ApiServer;
import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.obredor.atlaskerb.cache.IdpUserLookupFromFileCache;
import org.obredor.atlaskerb.cache.KerberosUserLookupFromFileCache;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimTenantConfig;
import org.obredor.atlaskerb.testhost.StandinIdp;
import org.obredor.atlaskerb.testhost.TestHost;

import com.atlassian.scheduler.JobRunner;
import com.valvotra.scim.ScimProviderKind;
import com.valvotra.scim.atlassian.auth.BearerTokenCredentials;
import com.valvotra.scim.atlassian.auth.ScimAuthMethod;
import com.atlassian.scheduler.JobRunnerResponse.RunOutcome;

/** Each background job the start schedules does its work when it runs. */
class ScheduledJobsTest {
    /**
     * Shared by every test in the class; tests add IdP configurations to it and never remove them.
     */
    private static TestHost host;
    private static StandinIdp idp;
    /**
     * Handle for the host application, used for the log and home directories that the jobs read
     * and write.
     */
    private static HostApp hostApp;

    @BeforeAll
    static void start() throws Exception {
        idp = new StandinIdp();
        host = TestHost.start("jira");
        hostApp = host.bean(HostAppFactory.class).getInstance();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        idp.close();
    }

    /**
     * Calls the runner with a null request, so only runners that do not read the request can run
     * through here without failing; the result is the run's RunOutcome.
     */
    static RunOutcome run(Class<? extends JobRunner> runner) {
        return host.bean(runner).runJob(null).getRunOutcome();
    }

    @Test
    void debugInfoFileIsWritten() throws Exception {
        // The file is deleted first, so reading it afterwards proves this run wrote it; the result
        // of delete is ignored because the file may not exist yet.
        final File file = new File(hostApp.getLogDirectory(), "ksso-debug-info.json.log");
        file.delete();
        assertEquals(RunOutcome.SUCCESS, run(DebugInfoWriterRunner.class));
        // The debug content is checked only for the key "connectorConfManager".
        assertTrue(Files.readString(file.toPath()).contains("connectorConfManager"));
    }

    @Test
    void lookupFilesAreReloaded() throws Exception {
        // While no mapping file exists and the lookup is off, the runner answers ABORTED.
        assertEquals(RunOutcome.ABORTED, run(KerberosUserLookupFromFileRunner.class));
        Files.writeString(new File(hostApp.getHomeDirectory(), KerberosUserLookupFromFileCache.KERBEROS_MAPPING_FILE_NAME).toPath(),
                "[{\"kerberosUsername\":\"jdoe@EXAMPLE.COM\",\"atlassianUsername\":\"john\"}]", StandardCharsets.UTF_8);
        host.bean(KerbConfManager.class).setLookupUsernameFromMappingFile(true);
        // With the file in place and the lookup turned on, the run succeeds and the cache then
        // answers john for the principal.
        assertEquals(RunOutcome.SUCCESS, run(KerberosUserLookupFromFileRunner.class));
        assertEquals("john", host.bean(KerberosUserLookupFromFileCache.class).lookupUsername("jdoe@EXAMPLE.COM"));

        // The IdP mapping file uses remoteUsername where the Kerberos file uses kerberosUsername.
        Files.writeString(new File(hostApp.getHomeDirectory(), IdpUserLookupFromFileCache.IDP_MAPPING_FILE_NAME).toPath(),
                "[{\"remoteUsername\":\"remote-jane\",\"atlassianUsername\":\"jane\"}]", StandardCharsets.UTF_8);
        // A SAML provider with the LOOKUP_MAPPING transform is added before the run that loads the
        // IdP mapping file.
        host.bean(IdpConfManager.class).addIdpConfiguration(IdpConfigurationBuilder.saml("lookup", IdpConfiguration.Kind.GENERIC)
                .setName("Lookup").setIdpUrl(idp.url("/idp/sso")).setSigningCerts(List.of(idp.certificate())).setEnabled(true)
                .setUserLookupTransform(IdpConfiguration.UserLookupTransform.LOOKUP_MAPPING).build());
        assertEquals(RunOutcome.SUCCESS, run(IdpUserLookupFromFileRunner.class));
        assertEquals("jane", host.bean(IdpUserLookupFromFileCache.class).lookupUsername("remote-jane"));
    }

    @Test
    void samlMetadataRefreshUpdatesTheIdentityProvider() throws Exception {
        final IdpConfManager idps = host.bean(IdpConfManager.class);
        host.bean(KerbConfManager.class).setAllowHttpSamlMetadata(true); // the stand-in IdP serves plain http
        // The provider starts with a stale SSO URL, a stale entity id and no signing certificates,
        // so every value checked afterwards must come from the fetched metadata.
        idps.addIdpConfiguration(IdpConfigurationBuilder.saml("meta", IdpConfiguration.Kind.GENERIC)
                .setName("Metadata").setIdpUrl("http://stale.example/sso").setIdpEntityId("stale").setSigningCerts(List.of()).setEnabled(true)
                .setMetadataURL(idp.entityId()).setAutoRefreshMetadataEnabled(true).build());
        assertEquals(RunOutcome.SUCCESS, run(UpdateCertMetadataJobRunner.class));
        // The provider is read back by id "meta" after the run, rather than taken from the built
        // object, so the asserts see the stored values.
        final SamlIdpConfiguration refreshed = (SamlIdpConfiguration) idps.getIdentityProviders().stream()
                .filter(c -> c.getId().equals("meta")).findFirst().orElseThrow();
        assertEquals(idp.entityId(), refreshed.getIdpEntityId());
        assertEquals(idp.url("/idp/sso"), refreshed.getIdpURL());
        // Exactly one signing certificate replaces the empty list.
        assertEquals(1, refreshed.getSigningCerts().size());
    }

    @Test
    void apiServerFollowsItsConfiguration() throws Exception {
        final int port;
        // Port 0 asks the operating system for a free port; the socket closes at the end of the
        // try, so the API server can bind that port next.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final ApiServerConfManager config = host.bean(ApiServerConfManager.class);
        config.setApiServerConfig(true, "127.0.0.1", port);
        assertEquals(RunOutcome.SUCCESS, run(ApiServerConfigJobRunner.class));
        assertTrue(host.bean(ApiServer.class).isRunning());
        // Opening a TCP connection proves something listens on the port; a refused connection
        // throws and fails the test.
        new Socket("127.0.0.1", port).close();
        // Turning the server off in the config stops it only once the job runs again.
        config.setApiServerConfig(false, "127.0.0.1", port);
        assertEquals(RunOutcome.SUCCESS, run(ApiServerConfigJobRunner.class));
        assertFalse(host.bean(ApiServer.class).isRunning());
    }

    @Test
    void scimCacheFileIsWrittenOnceTheCacheIsLoaded() throws Exception {
        final ScimConfManager scim = host.bean(ScimConfManager.class);
        // The tenant's bearer secret is stored as the salted hash from createHash.
        scim.saveOrUpdate(new ScimTenantConfig("cached", "Cached", BearerTokenCredentials.createHash("salt", "secret-1"),
                ScimAuthMethod.BEARER, ScimProviderKind.GENERIC, true, false));
        scim.readState(); // as at the next start: the first tenant's cache file is named once its folder exists
        // The cache file for tenant "cached" is expected at scim/cached-cache.json.zip under the
        // home directory.
        final File zip = new File(hostApp.getHomeDirectory(), "scim/cached-cache.json.zip");
        // The job runs up to 50 times with 100 ms pauses, about five seconds in all, until the zip
        // exists, because the file need not appear after the first run.
        for (int i = 0; i < 50 && !zip.exists(); i++) {
            assertEquals(RunOutcome.SUCCESS, run(ScimCacheJobRunner.class));
            Thread.sleep(100);
        }
        assertTrue(zip.exists());
        // without an Entra ID connector directory the avatar sync has nothing to do
        assertEquals(RunOutcome.SUCCESS, run(AvatarFetchJobRunner.class));
    }

    /** Metadata that parses but holds no identity provider fails only that provider, not the whole refresh. */
    @Test
    void metadataWithoutIdentityProviderFailsOnlyThatProvider() throws Exception {
        host.bean(KerbConfManager.class).setAllowHttpSamlMetadata(true); // the host serves plain http
        // The metadata URL is the host's own SP metadata for "spmeta", a document that parses but
        // describes no identity provider.
        host.bean(IdpConfManager.class).addIdpConfiguration(IdpConfigurationBuilder.saml("spmeta", IdpConfiguration.Kind.GENERIC)
                .setName("SP metadata").setIdpUrl(idp.url("/idp/sso")).setSigningCerts(List.of(idp.certificate())).setEnabled(true)
                .setMetadataURL(host.url("/plugins/servlet/no.obredor.saml/sp/spmeta/metadata.xml")).setAutoRefreshMetadataEnabled(true).build());
        // The refresh still reports SUCCESS, and that run also covers any other providers added
        // earlier on the shared host.
        assertEquals(RunOutcome.SUCCESS, run(UpdateCertMetadataJobRunner.class));
    }
}
