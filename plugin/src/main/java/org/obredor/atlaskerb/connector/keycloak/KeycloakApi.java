/*
 * Reads users, groups and group memberships from one Keycloak realm's admin REST endpoints,
 * converts them to the connector's crowd-style items and hands them to the caller's handlers.
 * findAllUsers and findAllGroups each make one GET and walk the returned JSON array, and groups
 * are walked depth first through their nested subGroups. findAllMemberships first folds included
 * groups whose names differ only by case into one KeycloakGroupItem. It then issues one member GET
 * per Keycloak group id and keeps only members found among the included users. All URIs come from
 * one URIBuilder that the HTTP client also writes its token path onto, so a URI is read right
 * after its path is set.
 */
package org.obredor.atlaskerb.connector.keycloak;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;

import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.utils.URIBuilder;
import org.obredor.atlaskerb.connector.ConnectorHttpClient;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.api.GroupHandler;
import org.obredor.atlaskerb.connector.api.MembershipHandler;
import org.obredor.atlaskerb.connector.api.UserHandler;
import org.obredor.atlaskerb.connector.model.UsernameSelectionAttribute;
import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserMember;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeycloakApi implements ConnectorAPI {

    private static final Logger log = LoggerFactory.getLogger(KeycloakApi.class);

    private final KeycloakHttpClient client;
    /**
     * The same instance is handed to the KeycloakHttpClient created in the constructor, which sets
     * its token path on it, so code here must set the path before reading a URI.
     */
    private final URIBuilder uriScheme;
    private final String realm;
    private final UsernameSelectionAttribute usernameSelectionAttribute;

    public KeycloakApi(String realm,
                     String clientId,
                     String clientSecret,
                     String username,
                     String password,
                     URIBuilder uriScheme,
                       UsernameSelectionAttribute usernameSelectionAttribute) {

        this.uriScheme = uriScheme;
        this.realm = realm;
        this.client = new KeycloakHttpClient(realm, clientId, clientSecret, username, password, uriScheme);
        this.usernameSelectionAttribute = usernameSelectionAttribute;
    }

    @Override
    public void findAllUsers(UserHandler userHandler) throws InterruptedException {
        // Interruption is checked only here, before the single request, not while the users are
        // being handed on.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("findAllUsers aborting");
        }
        try {
            String uri = generateUri("/users", new String[][]{{"max", "-1"},
                                                                {"briefRepresentation", "false"}});
            log.debug("Fetching users from Keycloak: {}", uri);
            ConnectorHttpClient.Response response = client.httpGet(uri);
            // The whole response is parsed into one JSONArray before any user reaches the handler.
            JSONArray responseJson = response.getAsJSONArray();
            log.debug("Received {} users from Keycloak", responseJson.length());
            log.trace("Keycloak users response body: {}", responseJson);

            for (int i = 0; i < responseJson.length(); i++) {
                JSONObject userJson = (JSONObject) responseJson.get(i);
                UserItem user = toUserItem(userJson);
                userHandler.handleUser(user);
            }
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException comes from generateUri's signature; it is rethrown
            // unchecked so this method declares only InterruptedException.
            throw new RuntimeException(e);
        }
    }

    /**
     * The key is the Keycloak id, which findAllMemberships later matches against member ids; the
     * name comes from getUsername, and fallbackName is always the raw username. The display name
     * is "first last" only when both keys exist. For example, Ann and Lee give "Ann Lee", while a
     * user with only a firstName gets the name chosen by getUsername.
     */
    private UserItem toUserItem(JSONObject userJson) {
        UserItem user = new UserItem();
        user.setKey(userJson.getString("id"));
        user.setActive(userJson.getBoolean("enabled"));
        user.setName(getUsername(userJson));
        user.setUserType(UserItem.UserType.MEMBER);
        user.setFallbackName(userJson.getString("username"));

        if (userJson.has("firstName")) {
            user.setFirstName(userJson.getString("firstName"));
        }
        if (userJson.has("lastName")) {
            user.setLastName(userJson.getString("lastName"));
        }
        if (userJson.has("email")) {
            user.setEmail(userJson.getString("email"));
        }
        if (userJson.has("firstName") && userJson.has("lastName")) {
            user.setDisplayName(
                    user.getFirstName() + " " + user.getLastName()
            );
        }
        else {
            user.setDisplayName(
                    user.getName()
            );
        }

        return user;
    }

    /**
     * In MAIL mode a non-null email wins; otherwise the username is used, then the email, and the
     * result is null when both are missing or JSON null. For example, MAIL mode with no email
     * falls back to the username, and any other mode with no username returns the email.
     */
    private String getUsername(JSONObject jsonUser) {
        if (usernameSelectionAttribute.equals(UsernameSelectionAttribute.MAIL)) {
            if (!jsonUser.isNull("email")) {
                return jsonUser.getString("email");
            }
        }

        if (!jsonUser.isNull("username")) {
            return jsonUser.getString("username");
        }

        if (!jsonUser.isNull("email")) {
            return jsonUser.getString("email");
        }

        return null;
    }

    @Override
    public void findAllGroups(GroupHandler groupHandler) throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("findAllGroups aborting");
        }
        try {
            // Only top-level groups come back as array entries; their children arrive nested in
            // each group's subGroups array and are reached through handleSubgroups.
            String uri = generateUri("/groups", new String[][]{});
            log.debug("Fetching groups from Keycloak: {}", uri);
            ConnectorHttpClient.Response response = client.httpGet(uri);

            JSONArray responseJson = response.getAsJSONArray();
            log.debug("Received {} top-level groups from Keycloak", responseJson.length());
            log.trace("Keycloak groups response body: {}", responseJson);

            for (int i = 0; i < responseJson.length(); i++) {
                JSONObject group = (JSONObject) responseJson.get(i);
                handleSubgroups(group, groupHandler);
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each group is handed on before its subgroups are visited, so a parent always reaches the
     * handler before its children. Every group object must carry a subGroups array, which is empty
     * for leaves.
     */
    private void handleSubgroups(JSONObject groupJson, GroupHandler groupHandler) {
        GroupItem groupItem = toGroupItem(groupJson);

        groupHandler.handleGroup(groupItem);

        JSONArray subgroups = groupJson.getJSONArray("subGroups");
        if (subgroups.length() > 0) {
            for (int i = 0; i < subgroups.length(); i++) {
                handleSubgroups((JSONObject) subgroups.get(i), groupHandler);
            }
        }
    }

    private GroupItem toGroupItem(JSONObject groupJson) {
        GroupItem group = new GroupItem();
        group.setId(groupJson.getString("id"));
        // Paths start with a slash, so dropping the first character turns /eng/backend into
        // eng/backend; a nested group's name is therefore its full path.
        group.setName(groupJson.getString("path").substring(1));
        group.setActive(true);

        return group;
    }

    /**
     * The first group seen under a lowercased name becomes the KeycloakGroupItem, and later ones
     * only add their ids to it. For example, Dev with id a followed by dev with id b give one item
     * with id a and related id b. Which of the two comes first follows the iteration order of the
     * given set.
     */
    public Set<KeycloakGroupItem> getKeycloakGroupItems(Set<GroupItem> includedGroups) {
        Map<String, KeycloakGroupItem> keycloakGroupItemMap = new HashMap<>();
        for (GroupItem group : includedGroups) {
            String key = group.getName().toLowerCase();
            if (keycloakGroupItemMap.containsKey(key)) {
                keycloakGroupItemMap.get(key).addRelatedGroupId(group.getId());
            } else {
                KeycloakGroupItem kcGroupItem = new KeycloakGroupItem(group);
                keycloakGroupItemMap.put(key, kcGroupItem);
            }
        }
        return new HashSet<>(keycloakGroupItemMap.values());
    }

    @Override
    public void findAllMemberships(Set<UserItem> includedUsers, Set<GroupItem> includedGroups, MembershipHandler membershipHandler, boolean useNestedGroups) throws InterruptedException {
        try {
            // The caller's set is changed in place: groups folded into another group's related ids
            // are removed, leaving one entry per case-insensitive name.
            Set<KeycloakGroupItem> includedKcGroups = getKeycloakGroupItems(includedGroups);
            // clean included groups
            includedGroups.removeIf(groupItem -> includedKcGroups.stream().noneMatch(g -> g.getId().equals(groupItem.getId())
            ));

            // Member replies carry Keycloak ids, which are matched against UserItem keys; users
            // outside includedUsers are dropped.
            Map<String, UserItem> userById = new HashMap<>();
            includedUsers.forEach(user -> userById.put(user.getKey(), user));

            for (KeycloakGroupItem group : includedKcGroups) {
                // Interruption is checked once per merged group, between member requests.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("findAllMemberships aborting");
                }
                Set<UserItem> members = fetchMembers(group, userById);
                membershipHandler.handleMembership(createMembership(group, members));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setAvatars(Map<String, String> userNameToId, Path homeDir, String dirName, HostApp hostApp) throws UnsupportedOperationException {
        // Avatar import has no Keycloak support, so every call fails.
        throw new UnsupportedOperationException("Avatars not supported for Keycloak");
    }

    /**
     * The membership takes the primary group's name, and each member is named by its chosen user
     * name, which in MAIL mode may be an email.
     */
    private MembershipItem createMembership(GroupItem group, Set<UserItem> members) {
        MembershipItem membership = new MembershipItem();
        membership.setName(group.getName());

        for (UserItem member : members) {
            UserMember mem = new UserMember();
            mem.setName(member.getName());

            membership.getUserCollection().getUsers().add(mem);
        }

        return membership;
    }

    /**
     * Only users whose id is a key of includedUsers are added to the shared set, so a member
     * outside the sync scope never appears in a membership.
     */
    private void addMembersToGroupWithId(String groupId, Set<UserItem> members, Map<String, UserItem> includedUsers) throws UnsupportedEncodingException, InterruptedException {
        String uri = generateUri("/groups/"+groupId+"/members", new String[][]{{"briefRepresentation", "true"},
                                                                                {"max", "-1"}});
        log.debug("Fetching members of Keycloak group {}: {}", groupId, uri);
        ConnectorHttpClient.Response response = client.httpGet(uri);
        JSONArray responseJson = response.getAsJSONArray();
        log.debug("Received {} members for Keycloak group {}", responseJson.length(), groupId);
        log.trace("Keycloak group {} members response body: {}", groupId, responseJson);

        for (int i = 0; i < responseJson.length(); i++) {
            JSONObject user = (JSONObject) responseJson.get(i);
            if (includedUsers.containsKey(user.get("id").toString())) {
                members.add(includedUsers.get(user.get("id").toString()));
            }
        }
    }

    /**
     * Members of the primary id and of each related id are unioned into one set, with one request
     * per id; an item with two related ids makes three requests.
     */
    private Set<UserItem> fetchMembers(KeycloakGroupItem group, Map<String, UserItem> includedUsers) throws UnsupportedEncodingException, InterruptedException {
        Set<UserItem> members = new HashSet<>();
        addMembersToGroupWithId(group.getId(), members, includedUsers);

        for (int i = 0; i < group.getRelatedGroupIds().size(); i++) {
            addMembersToGroupWithId(group.getRelatedGroupIds().get(i), members, includedUsers);
        }

        return members;
    }

    /**
     * setParameter replaces a value under the same name and keeps the others, so parameters from
     * earlier calls stay on the shared builder. The realm and the path suffix are set as given;
     * the builder encodes the path.
     */
    private String generateUri(String pathAfterRealm, String[][] params) throws UnsupportedEncodingException {
        // For example, realm acme and suffix /users give the path admin/realms/acme/users. The
        // path must be set on every call because the HTTP client writes the token path onto the
        // same builder.
        uriScheme.setPath("admin/realms/" + realm + pathAfterRealm);
        for (String[] param : params) {
            uriScheme.setParameter(param[0], param[1]);
        }
        return uriScheme.toString();
    }
}
