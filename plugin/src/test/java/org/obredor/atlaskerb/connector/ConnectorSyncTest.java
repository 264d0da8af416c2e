package org.obredor.atlaskerb.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.obredor.atlaskerb.connector.ConnectorSupport.ADMIN;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.testhost.TestLicence;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;

import standin.directories.KeycloakStandIn;
import standin.directories.StandInDirectory;

/** The sync and its rules: an attached connector fills the host's Crowd directory through the embedded API server. */
class ConnectorSyncTest {
    private static ConnectorSupport directories;
    private static TestHost host;
    private static TestHost.Browser admin;
    private static String csrf;

    @BeforeAll
    static void start() throws Exception {
        directories = new ConnectorSupport();
        host = TestHost.start("jira", TestLicence::install);
        admin = host.browser();
        admin.loginAsAdmin();
        csrf = admin.csrfToken(admin.get(ADMIN + "edit-connector?kind=OKTA").body());
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final String okta = addConnector("OKTA");
        assertEquals(302, admin.post(ADMIN + "connector/" + okta, Map.of("krb_token", csrf, "startServer", "1",
                "crowdApiAddress", "127.0.0.1", "crowdApiPort", String.valueOf(port))).statusCode());
        assertTrue(admin.get(ADMIN + "connector/" + okta).body().contains("Embedded API server: running"));
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        directories.close();
    }

    private static String addConnector(String kind) throws Exception {
        return addConnector(kind, directories.form(kind));
    }

    private static String addConnector(String kind, Map<String, String> form) throws Exception {
        final String location = ConnectorSupport.postConnector(host, admin, csrf, kind, null, form,
                kind.equals("GSUITE") ? directories.googleKeyJson : null).headers().firstValue("Location").orElseThrow();
        return location.substring(location.lastIndexOf('/') + 1);
    }

    /** Attaches the connector: the host gets its Crowd directory and synchronises it at once. */
    private static Directory attach(String connectorId) throws Exception {
        assertEquals(302, admin.post(ADMIN + "connector/" + connectorId, Map.of("krb_token", csrf, "autoAdd", "1",
                "permission_mode", "READ_ONLY", "synchronizeUsersNow", "on")).statusCode());
        final String page = admin.get(ADMIN + "connector/" + connectorId).body();
        final String name = page.replaceAll("(?s).*id=\"crowdDirectory\">([^<]*)<.*", "$1");
        return host.bean(DirectoryManager.class).findDirectoryByName(name);
    }

    private static TreeSet<String> users(Directory directory) throws Exception {
        return new TreeSet<>(host.bean(DirectoryManager.class).searchUsers(directory.getId(),
                QueryBuilder.queryFor(String.class, EntityDescriptor.user()).returningAtMost(EntityQuery.ALL_RESULTS)));
    }

    private static TreeSet<String> members(Directory directory, String group) throws Exception {
        return new TreeSet<>(host.bean(DirectoryManager.class).searchDirectGroupRelationships(directory.getId(), QueryBuilder
                .queryFor(String.class, EntityDescriptor.user()).childrenOf(EntityDescriptor.group()).withName(group).returningAtMost(EntityQuery.ALL_RESULTS)));
    }

    @Test
    void eachKindSyncsUsersGroupsAndMembershipsIntoTheHost() throws Exception {
        for (StandInDirectory cloud : List.of(directories.okta, directories.entra, directories.keycloak, directories.google)) {
            final StandInDirectory.User ann = cloud.addUser("ann@corp.example", "ann@corp.example", "Ann", "Archer");
            final StandInDirectory.User bo = cloud.addUser("bo@corp.example", "bo@corp.example", "Bo", "Baker");
            cloud.addGroup("devs", ann, bo);
            cloud.addGroup("ops", bo);
        }
        directories.okta.setPageSize(1);
        directories.entra.setPageSize(1);
        directories.google.setPageSize(1);
        for (String kind : new String[]{"OKTA", "AZURE_AD", "KEYCLOAK", "GSUITE"}) {
            final Directory synced = attach(addConnector(kind));
            assertTrue(users(synced).containsAll(List.of("ann@corp.example", "bo@corp.example")), kind);
            assertEquals(new TreeSet<>(List.of("ann@corp.example", "bo@corp.example")), members(synced, "devs"), kind);
            assertEquals(new TreeSet<>(List.of("bo@corp.example")), members(synced, "ops"), kind);
            assertEquals("Ann Archer", host.bean(DirectoryManager.class).findUserByName(synced.getId(), "ann@corp.example").getDisplayName());
        }
    }

    @Test
    void darkFeaturesShowAndKeepTheCrowdTypeOfAnAttachedDirectory() throws Exception {
        final long id = attach(addConnector("OKTA")).getId();
        final String dark = "/plugins/servlet/no.obredor.kerberosauth/dark-features", toggle = "crowdDirectoryToggle" + id;
        assertTrue(admin.get(dark).body().contains("name=\"" + toggle + "\" checked"));
        final Map<String, String> flag = new HashMap<>(Map.of("allowAnySamlIssuerChanged", "true", toggle, "on"));
        assertTrue(admin.get(dark).body().contains("<input type=\"hidden\" name=\"" + toggle + "\" value=\"on\">"));
        admin.submit(dark, flag);
        assertEquals("ATLASSIAN_CROWD", host.bean(DirectoryManager.class).findDirectoryById(id).getAttributes().get("crowdType"));
        admin.submit(dark, Map.of());
        assertFalse(admin.get(dark).body().contains("name=\"" + toggle + "\" checked"));
        flag.remove(toggle);
        admin.submit(dark, flag);
        assertEquals("JIRA_CROWD", host.bean(DirectoryManager.class).findDirectoryById(id).getAttributes().get("crowdType"));
    }

    /** A Keycloak realm of its own (each test gets one), with the connector form fields for it. */
    private static KeycloakStandIn realm(Map<String, String> form) throws Exception {
        final KeycloakStandIn realm = new KeycloakStandIn(0, "corp", Map.of("client_id", "kc-client", "client_secret", "kc-secret",
                "username", "kc-admin", "password", "kc-pass"));
        form.putAll(directories.form("KEYCLOAK"));
        form.put("uri_scheme", realm.url());
        return realm;
    }

    private static void syncNow(String connectorId) throws Exception {
        assertEquals(302, admin.post(ADMIN + "connector/" + connectorId, Map.of("krb_token", csrf, "syncNow", "1")).statusCode());
    }

    @Test
    void filtersGroupsAndMembersAndMapsUserNames() throws Exception {
        final Map<String, String> form = new HashMap<>();
        try (KeycloakStandIn realm = realm(form)) {
            final StandInDirectory.User ann = realm.addUser("ann@corp.example", "ann@corp.example", "Ann", "A");
            final StandInDirectory.User bo = realm.addUser("bo@corp.example", "bo@corp.example", "Bo", "B");
            final StandInDirectory.User cy = realm.addUser("cy@corp.example", "cy@corp.example", "Cy", "C");
            realm.addGroup("devs", ann, bo);
            realm.addGroup("ops", bo, cy);
            final String id = addConnector("KEYCLOAK", form);
            csrf = admin.csrfToken(admin.get(ADMIN + "user-filtering?id=" + id).body());
            assertEquals(302, admin.post(ADMIN + "user-filtering", Map.of("krb_token", csrf, "connectorId", id,
                    "objectTypeFilter", "USERS_GROUPS_MEMBERSHIPS", "groups", "INCLUDE_SUBSET", "includedGroupsKeep", "devs",
                    "memberships", "INCLUDE_SUBSET", "includedMembershipInclude", "devs", "usertype", "ALL",
                    "usernameSelectionAttribute", "USER_PRINCIPAL_NAME", "userLookupTransform", "NAME_PART")).statusCode());
            final Directory synced = attach(id);
            assertEquals(new TreeSet<>(List.of("ann", "bo")), users(synced));
            assertEquals(new TreeSet<>(List.of("ann", "bo")), members(synced, "devs"));
            assertEquals(List.of("devs"), host.bean(DirectoryManager.class).searchGroups(synced.getId(),
                    QueryBuilder.queryFor(String.class, EntityDescriptor.group()).returningAtMost(EntityQuery.ALL_RESULTS)));
        }
    }

    private static void setInterval(Directory directory, String seconds) throws Exception {
        final DirectoryManager manager = host.bean(DirectoryManager.class);
        final Directory current = manager.findDirectoryById(directory.getId());
        final Map<String, String> attributes = new HashMap<>(current.getAttributes());
        attributes.put("directory.cache.synchronise.interval", seconds);
        manager.updateDirectory(ImmutableDirectory.newBuilder(current).setAttributes(attributes).toDirectory());
    }

    /** The host synchronises a connector's directory on its interval, without anyone asking. */
    @Test
    void followsTheCloudDirectoryOnItsInterval() throws Exception {
        final Map<String, String> form = new HashMap<>();
        try (KeycloakStandIn realm = realm(form)) {
            final Directory synced = attach(addConnector("KEYCLOAK", form));
            setInterval(synced, "1");
            realm.addUser("eve@corp.example", "eve@corp.example", "Eve", "E");
            final long deadline = System.currentTimeMillis() + 10_000;
            while (!users(synced).contains("eve@corp.example") && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            assertTrue(users(synced).contains("eve@corp.example"));
            setInterval(synced, "3600");
        }
    }

    @Test
    void refusesUnlistedCallersAndHoldsBackAbnormalDrops() throws Exception {
        final Map<String, String> form = new HashMap<>(Map.of("syncAnomalyProtectionEnabled", "on", "abnormalDropThresholdPercent", "30",
                "maxConsecutiveAnomalousSyncRounds", "1"));
        try (KeycloakStandIn realm = realm(form)) {
            final List<StandInDirectory.User> staff = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                staff.add(realm.addUser("u" + i, "u" + i + "@corp.example", "U", String.valueOf(i)));
            }
            realm.addGroup("staff", staff.toArray());
            final String id = addConnector("KEYCLOAK", form);
            final Directory synced = attach(id);
            assertEquals(10, users(synced).size());

            admin.post(ADMIN + "remote-addresses", Map.of("krb_token", csrf, "id", id, "address", "10.9.9.9"));
            admin.post(ADMIN + "remote-addresses", Map.of("krb_token", csrf, "id", id, "address", "127.0.0.1", "remove", "1"));
            assertFalse(admin.get(ADMIN + "remote-addresses?id=" + id).body().contains("127.0.0.1"));
            realm.removeUser(staff.get(0));
            syncNow(id);
            assertEquals(10, users(synced).size());
            assertEquals("directory.caching.sync.failure", host.bean(DirectoryManager.class)
                    .getDirectorySynchronisationInformation(synced.getId()).getLastRound().getStatusKey());

            admin.post(ADMIN + "remote-addresses", Map.of("krb_token", csrf, "id", id, "address", "127.0.0.1"));
            syncNow(id);
            assertEquals(9, users(synced).size());
            for (int i = 1; i < 6; i++) {
                realm.removeUser(staff.get(i));
            }
            syncNow(id);
            assertEquals(9, users(synced).size(), "a drop of more than 30 % is held back once");
            syncNow(id);
            assertEquals(4, users(synced).size(), "after the allowed number of held-back rounds the drop goes through");
        }
    }

    @Test
    void inspectsSyncedDataSetsPermissionsAndFetchesAvatars() throws Exception {
        final StandInDirectory.User pia = directories.entra.addUser("pia@corp.example", "pia@corp.example", "Pia", "Photo");
        final java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
        pia.photo = jpeg.toByteArray();
        directories.entra.addGroup("photographers", pia);
        final String id = addConnector("AZURE_AD");
        final Directory synced = attach(id);

        assertTrue(admin.get(ADMIN + "users?id=" + id).body().contains(">pia@corp.example</a>"));
        assertTrue(admin.get(ADMIN + "user?id=" + id + "&username=pia@corp.example").body().contains("<li class=\"group\">photographers</li>"));
        assertTrue(admin.get(ADMIN + "groups?id=" + id).body().contains(">photographers</a>"));
        assertTrue(admin.get(ADMIN + "group?id=" + id + "&group-name=photographers").body().contains("<li class=\"member\">pia@corp.example</li>"));
        assertTrue(admin.get(ADMIN + "run-log?id=" + id).body().contains("<td>SUCCESS</td>"));
        assertEquals(200, admin.get(ADMIN + "user-authentication?id=" + id).statusCode());
        assertEquals(200, admin.get(ADMIN + "configure-avatars?id=" + id).statusCode());

        admin.post(ADMIN + "crowd-permissions", Map.of("krb_token", csrf, "id", id, "permission_mode", "READ_ONLY_LOCAL_GROUPS"));
        assertTrue(host.bean(DirectoryManager.class).findDirectoryById(synced.getId()).getAllowedOperations()
                .contains(com.atlassian.crowd.embedded.api.OperationType.CREATE_GROUP));
        assertTrue(admin.get(ADMIN + "crowd-permissions?id=" + id).body().contains("value=\"READ_ONLY_LOCAL_GROUPS\" checked"));

        final var consent = admin.get("/obtetro/azac");
        assertEquals(302, consent.statusCode());
        assertEquals(200, admin.get(consent.headers().firstValue("Location").orElseThrow().replaceFirst("^https?://[^/]+", "")).statusCode());

        admin.post(ADMIN + "configure-avatars", Map.of("krb_token", csrf, "id", id, "chk-avatar-fetch-enabled", "on", "txt-sync-frequency", "1"));
        host.bean(org.obredor.atlaskerb.jobs.AvatarFetchJobRunner.class).runJob(null);
        final var user = host.bean(com.atlassian.jira.user.util.UserManager.class).getUserByName("pia@corp.example");
        assertTrue(host.bean(standin.host.jira.JiraAvatars.class).getAvatarUrlNoPermCheck(user, null).toString().contains("avatarId="));
    }

    @Test
    void syncsARealmWhoseNameHasASpace() throws Exception {
        // the stand-in matches the raw request path, so it gets the realm as the path carries it
        try (KeycloakStandIn realm = new KeycloakStandIn(0, "sales%20eu", Map.of("client_id", "kc-client", "client_secret", "kc-secret",
                "username", "kc-admin", "password", "kc-pass"))) {
            realm.addUser("kim@corp.example", "kim@corp.example", "Kim", "K");
            final Map<String, String> form = new HashMap<>(directories.form("KEYCLOAK"));
            form.put("uri_scheme", realm.url());
            form.put("realm", "sales eu");
            assertTrue(users(attach(addConnector("KEYCLOAK", form))).contains("kim@corp.example"));
        }
    }

    @Test
    void syncsNestedGroupsThatContainEachOther() throws Exception {
        final StandInDirectory.User kai = directories.google.addUser("kai@corp.example", "kai@corp.example", "Kai", "K");
        final StandInDirectory.Group ringA = directories.google.addGroup("ring-a", kai);
        final StandInDirectory.Group ringB = directories.google.addGroup("ring-b", ringA);
        ringA.members.add(ringB.id);
        final String id = addConnector("GSUITE");
        assertEquals(302, admin.post(ADMIN + "connector/" + id, Map.of("krb_token", csrf, "autoAdd", "1",
                "permission_mode", "READ_ONLY", "useNestedGroups", "on", "synchronizeUsersNow", "on")).statusCode());
        final String name = admin.get(ADMIN + "connector/" + id).body().replaceAll("(?s).*id=\"crowdDirectory\">([^<]*)<.*", "$1");
        assertEquals(new TreeSet<>(List.of("kai@corp.example")), members(host.bean(DirectoryManager.class).findDirectoryByName(name), "ring-b"));
    }
}
