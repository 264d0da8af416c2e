package org.obredor.atlaskerb.upgrade;

import java.net.http.HttpResponse;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.backup.BackupService;
import org.obredor.atlaskerb.testhost.TestHost;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The config status page and REST status, the configuration upgrade (by hand and on admin POSTs), the upgrade notes. */
class ConfigUpgradeTest {

    /**
     * Admin servlet prefix; submit posts a form to a page below it.
     */
    private static final String ADMIN = "/plugins/servlet/no.obredor.kerberosauth/";

    static HttpResponse<String> submit(TestHost.Browser admin, String page, Map<String, String> form) throws Exception {
        return admin.submit(ADMIN + page, form);
    }

    /** The admin sees an old configuration version, upgrades it, and an admin POST upgrades it by itself too. */
    @Test
    void adminUpgradesTheConfiguration() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            final KerbConfManager conf = host.bean(KerbConfManager.class);
            // The running version is what a successful upgrade, confirm or reset stamps as the
            // saved version.
            final String running = KerbConfManager.getRunningKssoVersion().stringValue;
            final TestHost.Browser admin = host.browser();
            admin.loginAsAdmin();
            // A freshly started host reports its configuration as up to date.
            assertTrue(admin.get(ADMIN + "config-status").body().contains("up to date"));

            conf.setApiTokensEnabled(true);
            // Saving a version older than the running one is what makes both the page and the REST
            // flag report an upgrade as needed.
            conf.setKssoConfigVersion(org.obredor.atlaskerb.utils.Version.of("4.0.0"));
            assertTrue(admin.get(ADMIN + "config-status").body().contains("needs an upgrade"));
            assertTrue(new JSONObject(admin.get("/rest/ksso-config/1.0/status").body()).getBoolean("isKssoConfigUpdateNeeded"));

            // The page body is passed as the assertion message, so a failure shows what the admin
            // saw.
            final String upgraded = submit(admin, "config-status", Map.of("action", "doUpgrade")).body();
            assertTrue(upgraded.contains("up to date"), upgraded);
            assertEquals(running, conf.getSavedKssoConfigVersion().get().stringValue);
            assertFalse(new JSONObject(admin.get("/rest/ksso-config/1.0/status").body()).getBoolean("isKssoConfigUpdateNeeded"));

            // The version is set back to 4.0.0 to check that an admin POST upgrades the
            // configuration without the explicit action.
            conf.setKssoConfigVersion(org.obredor.atlaskerb.utils.Version.of("4.0.0"));
            final BackupService backups = host.bean(BackupService.class);
            // The upgrade makes a backup, so the backup count shows how many upgrades ran.
            final int before = backups.getBackups().size();
            Thread.sleep(1100); // backup names have one-second resolution
            // Any admin POST counts, even to a settings page unrelated to the upgrade.
            submit(admin, "api-tokens-advanced-settings", Map.of("additional-bearer-key", "Bearer"));
            assertEquals(running, conf.getSavedKssoConfigVersion().get().stringValue);
            // The second POST finds the running version already saved, so the count must grow by
            // exactly one.
            submit(admin, "api-tokens-advanced-settings", Map.of("additional-bearer-key", "Bearer"));
            assertEquals(before + 1, backups.getBackups().size(), "the upgrade ran once, not on each POST");
        }
    }

    /** The admin confirms a version change, then resets the version: both stamp the running version without an upgrade. */
    @Test
    void adminConfirmsAndResetsTheVersion() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            final KerbConfManager conf = host.bean(KerbConfManager.class);
            final TestHost.Browser admin = host.browser();
            admin.loginAsAdmin();
            conf.setApiTokensEnabled(true);
            // Both actions run on the same host, and each is preceded by stamping 4.0.0 again.
            for (String action : new String[] {"confirmVersionChange", "resetConfigVersion"}) {
                conf.setKssoConfigVersion(org.obredor.atlaskerb.utils.Version.of("4.0.0"));
                final String page = submit(admin, "config-status", Map.of("action", action)).body();
                assertTrue(page.contains("up to date"), page);
                assertEquals(KerbConfManager.getRunningKssoVersion(), conf.getSavedKssoConfigVersion().get());
            }
            // No backup shows that neither confirm nor reset ran the upgrade.
            assertEquals(0, host.bean(BackupService.class).getBackups().size());
        }
    }

    /** After a plug-in update the host runs the plug-in's upgrade task at start, which upgrades the configuration. */
    @Test
    void hostRunsTheUpgradeTaskOnPluginUpdate() throws Exception {
        // Plain try/finally instead of try-with-resources, because restart replaces the host and
        // finally must close the current one.
        TestHost host = TestHost.start("jira");
        try {
            final KerbConfManager conf = host.bean(KerbConfManager.class);
            conf.setApiTokensEnabled(true);
            conf.setKssoConfigVersion(org.obredor.atlaskerb.utils.Version.of("4.0.0"));
            // Stores an old build number under the plug-in's settings key, the state in which the
            // restarted host is expected to treat the plug-in as updated.
            host.bean(PluginSettingsFactory.class).createSettingsForKey(PluginKey.getPluginKey())
                    .put("standin.host.upgrade.build", "1");
            // Beans must be fetched again from the restarted host; the old references belong to
            // the closed one.
            host = host.restart();
            assertEquals(KerbConfManager.getRunningKssoVersion(), host.bean(KerbConfManager.class).getSavedKssoConfigVersion().get());
            assertEquals(1, host.bean(BackupService.class).getBackups().size());
        } finally {
            host.close();
        }
    }

    /** The admin reads the upgrade notes and verifies one; the history names the admin. */
    @Test
    void adminVerifiesUpgradeNotes() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            final TestHost.Browser admin = host.browser();
            admin.loginAsAdmin();
            final String page = admin.get(ADMIN + "upgrade-notes").body();
            // Pulls the id from the first note item. (?s) lets .*? cross line breaks, and the lazy
            // match stops at the first item. For example, id="note-abc" gives "abc". With no
            // match, replaceAll returns the whole page, which the next line checks.
            final String id = page.replaceAll("(?s).*?<li class=\"note\" id=\"note-([^\"]+)\".*", "$1");
            assertFalse(id.equals(page), page);
            // Verifying answers with a 302 redirect, not a page.
            assertEquals(302, submit(admin, "upgrade-notes", Map.of("action", "verify", "id", id)).statusCode());
            final String after = admin.get(ADMIN + "upgrade-notes").body();
            assertTrue(after.contains("verified by admin"), after);
        }
    }

    /** An old configuration whose only IP restrictions are its REST lists gets them in the new format on upgrade. */
    @Test
    void upgradeConvertsOldRestIpRestrictions() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            final KerbConfManager conf = host.bean(KerbConfManager.class);
            final TestHost.Browser admin = host.browser();
            admin.loginAsAdmin();
            // REST authentication on, an OPEN restriction type and only the legacy REST blocked
            // list set make the REST list the sole IP restriction to convert.
            conf.setKerberosRestAuthEnabled(true);
            conf.setRestIpRestrictionType(KerbConfManager.IpRestrictionType.OPEN);
            conf.put(KerbConfManager.KEYS.LEGACY_REST_IP_BLOCKEDLIST, "10.0.0.1");
            conf.setKssoConfigVersion(org.obredor.atlaskerb.utils.Version.of("4.0.0"));
            submit(admin, "config-status", Map.of("action", "doUpgrade"));
            // The single legacy entry must reappear unchanged under the new key.
            assertEquals("10.0.0.1", conf.get(KerbConfManager.KEYS.REST_IP_BLOCKEDLIST));
        }
    }

    /** An old IP list entry that the new format can't take fails the upgrade: the old version stays saved until the admin fixes it. */
    @Test
    void failedIpRestrictionConversionFailsTheUpgrade() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            final KerbConfManager conf = host.bean(KerbConfManager.class);
            final TestHost.Browser admin = host.browser();
            admin.loginAsAdmin();
            conf.setGlobalIpRestrictionType(KerbConfManager.IpRestrictionType.OPEN);
            // The wildcard entry is one the new list format rejects, so the conversion fails.
            conf.put(KerbConfManager.KEYS.LEGACY_GLOBAL_IP_BLOCKEDLIST, "10.0.0.*");
            conf.setKssoConfigVersion(org.obredor.atlaskerb.utils.Version.of("4.0.0"));
            final String page = submit(admin, "config-status", Map.of("action", "doUpgrade")).body();
            assertTrue(page.contains("The upgrade failed for"), page);
            // The saved version stays at 4.0.0 because a failed upgrade does not stamp the running
            // version.
            assertEquals("4.0.0", conf.getSavedKssoConfigVersion().get().stringValue);
        }
    }
}
