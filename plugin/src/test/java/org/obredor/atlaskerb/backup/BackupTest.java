/*
 * One Jira host serves both tests. The first saves a SCIM tenant named Before, backs up through
 * the admin pages and renames the tenant to After. It then restores first without and then with
 * the user-provisioning subset, showing that only the chosen subsets come back, and deletes the
 * backup file. The second plants a file that is not a zip in the backups folder and checks that
 * the overview still lists it.
 */
package org.obredor.atlaskerb.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.atlassian.crowd.manager.directory.DirectoryManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.scim.ScimConfManager;
import com.valvotra.scim.ScimProviderKind;
import com.valvotra.scim.atlassian.auth.BearerTokenCredentials;
import com.valvotra.scim.atlassian.auth.ScimAuthMethod;
import org.obredor.atlaskerb.scim.ScimTenantConfig;
import org.obredor.atlaskerb.testhost.TestHost;

/** The admin backs up the SSO configuration and restores chosen parts of it. */
class BackupTest {
    private static final String ADMIN = "/plugins/servlet/no.obredor.kerberosauth/";
    private static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start("jira");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    private static String tenantName(ScimConfManager scim) {
        // head() takes the first tenant; only tenant t1 is ever saved here, so it is the one
        // checked.
        return scim.getTenantConfigs().head().getTenantName();
    }

    private static ScimTenantConfig tenant(String name) {
        // The fixed id t1 makes the second saveOrUpdate rename the same tenant instead of adding
        // one.
        return new ScimTenantConfig("t1", name, BearerTokenCredentials.createHash("salt", "secret-1"), ScimAuthMethod.BEARER,
                ScimProviderKind.GENERIC, false, false);
    }

    @Test
    void backsUpAndRestoresTheChosenParts() throws Exception {
        final ScimConfManager scim = host.bean(ScimConfManager.class);
        scim.saveOrUpdate(tenant("Before"));
        final TestHost.Browser admin = host.browser();
        admin.loginAsAdmin();
        // One CSRF token is read here and reused for every later post in the test.
        final String csrf = admin.csrfToken(admin.get(ADMIN + "create-backup").body());
        assertEquals(302, admin.post(ADMIN + "create-backup", Map.of("krb_token", csrf, "create", "1", "description", "first")).statusCode());
        final String list = admin.get(ADMIN + "backup").body();
        // Finds the backup file name in the row whose description is first.
        final Matcher file = Pattern.compile("<td>(sso-backup-[^<]*\\.zip)</td>\\s*<td>[^<]*</td><td>first</td>").matcher(list);
        assertTrue(file.find(), list);

        Thread.sleep(1100); // backup names have one-second resolution; a later backup in the same second replaces this one
        scim.saveOrUpdate(tenant("After"));
        // Without restore=1 the post only answers with the confirmation form, which lists a
        // checkbox per subset.
        final String confirm = admin.post(ADMIN + "restore-backup", Map.of("krb_token", csrf, "filename", file.group(1))).body();
        assertTrue(confirm.contains("name=\"config_subset:cloudUserProvisioning\""), confirm);
        final Map<String, String> restore = new HashMap<>(Map.of("krb_token", csrf, "filename", file.group(1), "restore", "1"));
        // Restoring only the kerberos subset must leave the SCIM tenant and its directory named
        // After.
        restore.put("config_subset:kerberos", "on");
        admin.post(ADMIN + "restore-backup", restore);
        assertEquals("After", tenantName(scim));
        assertEquals("SCIM: After", host.bean(DirectoryManager.class).findDirectoryById(scim.getScimDirectory("t1").get().getDirectoryId()).getName(), "a restore without SCIM keeps the SCIM directories");
        restore.put("config_subset:cloudUserProvisioning", "on");
        // With cloudUserProvisioning ticked too, the restore redirects to backup?restored and the
        // tenant is Before again.
        assertTrue(admin.post(ADMIN + "restore-backup", restore).headers().firstValue("Location").orElseThrow().endsWith("backup?restored"));
        assertEquals("Before", tenantName(scim));

        final String overview = admin.get(ADMIN + "backup?restored").body();
        assertTrue(overview.contains("id=\"restored\""));
        admin.post(ADMIN + "backup", Map.of("krb_token", csrf, "delete", "1", "deleteFiles", file.group(1)));
        assertFalse(admin.get(ADMIN + "backup").body().contains(file.group(1)));
    }

    /** A damaged file ending in .zip in the backups folder is listed as unreadable; the overview still opens. */
    @Test
    void damagedZipIsListedAsUnreadable() throws Exception {
        final Path damaged = host.bean(BackupService.class).getBackupsDirectory().toPath().resolve("damaged.zip");
        // The folder may not exist yet, so it is created before the file is written.
        Files.createDirectories(damaged.getParent());
        Files.writeString(damaged, "not a zip");
        try {
            final TestHost.Browser admin = host.browser();
            admin.loginAsAdmin();
            final String list = admin.get(ADMIN + "backup").body();
            assertTrue(Pattern.compile("<td>damaged\\.zip</td>\\s*<td>\\s*unreadable</td>").matcher(list).find(), list);
        } finally {
            // The file is removed even on failure, so the shared host's later listings don't show
            // it.
            Files.delete(damaged);
        }
    }
}
