/*
 * Exercises three ways the plugin turns a Kerberos principal into a host username: a regex rule, a
 * JSON mapping file in the host home directory, and a search through an LDAP-backed Crowd
 * directory. Every login goes through loginAs. It sends a fresh Negotiate header to the login page
 * and then reads the home page with the same browser, so the session from the first request
 * carries over. In the mapping-file case the file is rewritten and the reload job is run by hand
 * before the new mapping is checked.
 */
package org.obredor.atlaskerb.kerberos;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.model.user.UserTemplate;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.UserMappingUtils;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.jobs.KerberosUserLookupFromFileRunner;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestKdc;
import org.obredor.atlaskerb.testhost.TestLdap;
import org.obredor.atlaskerb.testhost.TestLicence;
import standin.host.crowd.EmbeddedDirectoryManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Kerberos principal is mapped to a host username by a regex rule, the mapping file its job reloads, and an LDAP lookup. */
class KerberosUserLookupTest {

    @Test
    void principalMappedByRegexAndByReloadedMappingFile() throws Exception {
        try (TestKdc kdc = TestKdc.start(); TestHost host = TestHost.start("jira", TestLicence::install)) {
            AdminPages.prepareKerberos(kdc, host);
            // The KDC principal a.smith differs from every host username, so the login succeeds
            // only through a mapping.
            kdc.addUser("a.smith", "smith-pw");
            host.addUser("asmith", "pw", "jira-software-users");
            host.addUser("bob", "pw", "jira-software-users");
            final AdminPages admin = new AdminPages(host);

            admin.submit("usermapping", Map.of("userLookupTransform", "REGEX", "regexLookup0", "^(\\w)\\.(\\w+)@.*$", "regexReplacement0", "$1$2",
                    "additionalUserSuffix", "", "kerberosPrincipal", ""));
            assertTrue(loginAs(kdc, host, "a.smith", "smith-pw").contains("Logged in as asmith"));

            final Path mappingFile = host.bean(HostAppFactory.class).getInstance().getHomeDirectory().toPath().resolve("kerberosUsernameLookupFromFile.json");
            // A JSON array of pairs keyed by the full principal including the realm.
            Files.writeString(mappingFile, "[{\"kerberosUsername\": \"a.smith@EXAMPLE.COM\", \"atlassianUsername\": \"alice\"}]");
            // LOOKUP_MAPPING reads the file just written, so the same principal now resolves to
            // alice instead of asmith.
            admin.submit("usermapping", Map.of("userLookupTransform", "LOOKUP_MAPPING", "additionalUserSuffix", "", "kerberosPrincipal", ""));
            assertTrue(loginAs(kdc, host, "a.smith", "smith-pw").contains("Logged in as alice"));

            // The file is changed to map to bob, and the reload job is run directly with a null
            // argument; the next login must reflect the new file.
            Files.writeString(mappingFile, "[{\"kerberosUsername\": \"a.smith@EXAMPLE.COM\", \"atlassianUsername\": \"bob\"}]");
            host.bean(KerberosUserLookupFromFileRunner.class).runJob(null);
            assertTrue(loginAs(kdc, host, "a.smith", "smith-pw").contains("Logged in as bob"));
            assertTrue(host.bean(KerbConfManager.class).isLookupUsernameFromMappingFile());
        }
    }

    /** An Active Directory whose usernames are another attribute (uid): the principal's account is looked up in LDAP. */
    @Test
    void principalMappedByLdapAttributeLookup() throws Exception {
        // The KDC principal is csmith but the host account is carol.smith; only the LDAP entry
        // links the two.
        try (TestKdc kdc = TestKdc.start(); TestLdap ldap = TestLdap.start(); TestHost host = TestHost.start("jira", TestLicence::install)) {
            AdminPages.prepareKerberos(kdc, host);
            kdc.addUser("csmith", "smith-pw");
            ldap.addServiceAccount("svc-sso", "svc-pw");
            // Links account csmith to the second value carol.smith. With ldap.user.username set to
            // uid, the directory names its users by that value.
            ldap.addUser("csmith", "carol.smith");
            final EmbeddedDirectoryManager directories = host.bean(EmbeddedDirectoryManager.class);
            // The connector binds as the service account, whose DN sits under CN=Users, and
            // searches below TestLdap.BASE.
            final Directory ad = directories.addDirectory(ImmutableDirectory.newBuilder().setName("Company AD").setType(DirectoryType.CONNECTOR)
                    .setActive(true).setImplementationClass("com.atlassian.crowd.directory.MicrosoftActiveDirectory")
                    .setAttributes(Map.of("ldap.url", ldap.url(), "ldap.userdn", "CN=svc-sso,CN=Users," + TestLdap.BASE, "ldap.password", "svc-pw",
                            "ldap.basedn", TestLdap.BASE, "ldap.user.username", "uid")).toDirectory());
            // Maps the new directory to the host's application so its users are visible to logins.
            directories.addDirectoryMapping(directories.getApplication(), ad, true);
            // Creates carol.smith in that directory so the name found through LDAP resolves to an
            // existing user.
            directories.addUser(ad.getId(), new UserTemplate("carol.smith", ad.getId()), new PasswordCredential("pw"));
            assertTrue(loginAs(kdc, host, "csmith", "smith-pw").contains("Logged in as carol.smith"));
        }
    }

    private static String loginAs(TestKdc kdc, TestHost host, String user, String password) throws Exception {
        final TestHost.Browser browser = host.browser();
        // The ticket is for service HTTP/localhost, the host the browser talks to;
        // os_destination=%2F points the login back at the home page.
        browser.get("/login.jsp?os_destination=%2F", "Authorization", kdc.negotiateHeader(user, password, "HTTP/localhost"));
        // Same browser object, so the session set by the login request is reused and the body
        // shows who is logged in.
        return browser.get("/").body();
    }

    /** A case marker around two group references keeps both of them in the mapped name. */
    @Test
    void caseMarkerKeepsEveryGroupReference() {
        // \L lowercases what follows. Both $1 and $2 must be kept inside it, so a and smith give
        // asmith and not just a.
        assertEquals("asmith", UserMappingUtils.regexTransformPairToResult("a.smith@EXAMPLE.COM", "^(\\w)\\.(\\w+)@.*$", "\\L$1$2").getResult());
    }
}
