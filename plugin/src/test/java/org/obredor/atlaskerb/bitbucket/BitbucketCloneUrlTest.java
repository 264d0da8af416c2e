/*
 * Starts a Bitbucket host and checks the clone URL pieces. These are two KerberosCloneUrlCondition
 * instances set up for high and low priority, the context provider that builds the Kerberos clone
 * URL for a repository, and two internal REST reads of the clone URL settings.
 */
package org.obredor.atlaskerb.bitbucket;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.testhost.TestHost;

import com.atlassian.bitbucket.repository.Repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The git server shows Kerberos clone URLs when the admin turns them on, first when they are the default. */
class BitbucketCloneUrlTest {

    @Test
    void kerberosCloneUrlsAppear() throws Exception {
        try (TestHost host = TestHost.start("bitbucket")) {
            final KerbConfManager conf = host.bean(KerbConfManager.class);
            final KerberosCloneUrlCondition high = host.create(KerberosCloneUrlCondition.class);
            high.init(Map.of("priority", "high"));
            final KerberosCloneUrlCondition low = host.create(KerberosCloneUrlCondition.class);
            low.init(Map.of("priority", "low"));
            // With Kerberos clone URLs off, neither priority shows.
            assertFalse(high.shouldDisplay(Map.of()) || low.shouldDisplay(Map.of()));

            conf.setBitbucketKerberosScmUrlsEnabled(true);
            conf.setBitbucketKerberosScmUrlsDefault(true);
            conf.setBitbucketKerberosScmUrlTypes("bothWithColonAtDefault");
            // With the Kerberos URLs on and made the default, only the high-priority condition
            // shows.
            assertTrue(high.shouldDisplay(Map.of()));
            assertFalse(low.shouldDisplay(Map.of()));

            // The repository gives only a slug and a project key, the two parts the URL is built
            // from.
            final Repository repository = new Repository() {
                public String getSlug() { return "tools"; }
                public Project getProject() { return () -> "OPS"; }
            };
            final Object cloneUrl = host.create(KerberosCloneUrlContextProvider.class).getContextMap(Map.of("repository", repository)).get("cloneUrl");
            // The key OPS appears lower-cased in /kerberos-scm/ops/tools.git, and an empty user
            // and password, :@, come right after the scheme.
            assertEquals(host.url("/kerberos-scm/ops/tools.git").replace("http://", "http://:@"), cloneUrl);

            // The type comes back as a JSON string, quotes included.
            assertEquals("\"bothWithColonAtDefault\"", host.browser().get("/rest/ksso-internal/1.0/get-bitbucket-kerberos-scm-types").body());
            assertEquals("true", host.browser().get("/rest/ksso-internal/1.0/get-bitbucket-show-both-urls").body());
        }
    }
}
