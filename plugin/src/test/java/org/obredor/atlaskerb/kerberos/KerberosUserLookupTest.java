package org.obredor.atlaskerb.kerberos;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.jobs.KerberosUserLookupFromFileRunner;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestKdc;
import org.obredor.atlaskerb.testhost.TestLicence;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 2: the Kerberos principal is mapped to a host username by a regex rule, and by the mapping file its job reloads. */
class KerberosUserLookupTest {

    @Test
    void principalMappedByRegexAndByReloadedMappingFile() throws Exception {
        try (TestKdc kdc = TestKdc.start(); TestHost host = TestHost.start("jira", TestLicence::install)) {
            AdminPages.prepareKerberos(kdc, host);
            kdc.addUser("a.smith", "smith-pw");
            host.addUser("asmith", "pw", "jira-software-users");
            host.addUser("bob", "pw", "jira-software-users");
            final AdminPages admin = new AdminPages(host);

            admin.submit("usermapping", Map.of("userLookupTransform", "REGEX", "regexLookup0", "^(\\w)\\.(\\w+)@.*$", "regexReplacement0", "$1$2",
                    "additionalUserSuffix", "", "kerberosPrincipal", ""));
            assertTrue(loginAs(kdc, host, "a.smith", "smith-pw").contains("Logged in as asmith"));

            final Path mappingFile = host.bean(HostAppFactory.class).getInstance().getHomeDirectory().toPath().resolve("kerberosUsernameLookupFromFile.json");
            Files.writeString(mappingFile, "[{\"kerberosUsername\": \"a.smith@EXAMPLE.COM\", \"atlassianUsername\": \"alice\"}]");
            admin.submit("usermapping", Map.of("userLookupTransform", "LOOKUP_MAPPING", "additionalUserSuffix", "", "kerberosPrincipal", ""));
            assertTrue(loginAs(kdc, host, "a.smith", "smith-pw").contains("Logged in as alice"));

            Files.writeString(mappingFile, "[{\"kerberosUsername\": \"a.smith@EXAMPLE.COM\", \"atlassianUsername\": \"bob\"}]");
            host.bean(KerberosUserLookupFromFileRunner.class).runJob(null);
            assertTrue(loginAs(kdc, host, "a.smith", "smith-pw").contains("Logged in as bob"));
            assertTrue(host.bean(KerbConfManager.class).isLookupUsernameFromMappingFile());
        }
    }

    private static String loginAs(TestKdc kdc, TestHost host, String user, String password) throws Exception {
        final TestHost.Browser browser = host.browser();
        browser.get("/login.jsp?os_destination=%2F", "Authorization", kdc.negotiateHeader(user, password, "HTTP/localhost"));
        return browser.get("/").body();
    }
}
