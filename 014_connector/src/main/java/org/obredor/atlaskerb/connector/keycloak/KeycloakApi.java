/*
 * Reads users, groups and group memberships from a Keycloak realm's admin endpoints and hands each
 * result to the caller's handler objects. Every request URI comes from generateUri, which writes
 * onto a URIBuilder that the constructor also gives to the KeycloakHttpClient that performs the
 * GET and parses the JSON reply. Groups are walked recursively, so nested subgroups are reported
 * too, each named by its path. For memberships, groups whose names differ only in case are merged
 * into one KeycloakGroupItem. The members of every merged group are then fetched and kept only if
 * they are among the users the caller included.
 */
package org.obredor.atlaskerb.connector.keycloak;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;

import java.io.UnsupportedEncodingException;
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
import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserMember;

public class KeycloakApi implements ConnectorAPI {
	private final KeycloakHttpClient client;
	/**
	 * The same builder instance the HTTP client receives, so each generateUri call rewrites its
	 * path and parameters, and a URI must be turned into a string before the next call.
	 */
	private final URIBuilder uriScheme;
	private final String realm;

	public KeycloakApi(String realm, String clientId, String clientSecret, String username, String password, URIBuilder uriScheme) {
		this.uriScheme = uriScheme;
		this.realm = realm;
		this.client = new KeycloakHttpClient(realm, clientId, clientSecret, username, password, uriScheme);
	}

	@Override
	public void findAllUsers(UserHandler userHandler) throws InterruptedException {
		// Checked only once, before the single request; the loop below has no interrupt check.
		if (Thread.currentThread().isInterrupted())
			throw new InterruptedException("findAllUsers aborting");

		try {
			// One request returns the full user list as a JSON array, and each element becomes a
			// UserItem in response order.
			ConnectorHttpClient.Response response = client.httpGet(generateUri("/users", new String[][]{
					{"max", "-1"},
					{"briefRepresentation", "false"}
			}));

			JSONArray responseJson = response.getAsJSONArray();

			for (int i = 0; i < responseJson.length(); i++) {
				JSONObject userJson = (JSONObject) responseJson.get(i);
				UserItem user = toUserItem(userJson);
				userHandler.handleUser(user);
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * id, enabled and username are read with getters that require the keys, while firstName,
	 * lastName and email are copied only when present.
	 */
	private UserItem toUserItem(JSONObject userJson) {
		UserItem user = new UserItem();
		user.setKey(userJson.getString("id"));
		user.setActive(userJson.getBoolean("enabled"));
		user.setName(userJson.getString("username"));
		user.setUserType(UserItem.UserType.MEMBER);

		if (userJson.has("firstName"))
			user.setFirstName(userJson.getString("firstName"));
		if (userJson.has("lastName"))
			user.setLastName(userJson.getString("lastName"));
		if (userJson.has("email"))
			user.setEmail(userJson.getString("email"));

		// Both name parts are needed for a composed name: first "A" and last "B" give "A B", but
		// with only one of them the display name falls back to the username.
		if (userJson.has("firstName") && userJson.has("lastName"))
			user.setDisplayName(user.getFirstName() + " " + user.getLastName());
		else
			user.setDisplayName(user.getName());

		return user;
	}

	@Override
	public void findAllGroups(GroupHandler groupHandler) throws InterruptedException {
		if (Thread.currentThread().isInterrupted())
			throw new InterruptedException("findAllGroups aborting");

		try {
			ConnectorHttpClient.Response response = client.httpGet(generateUri("/groups", new String[0][]));

			JSONArray responseJson = response.getAsJSONArray();

			// Each top-level element goes to handleSubgroups, which also reports every group
			// nested below it.
			for (int i = 0; i < responseJson.length(); i++) {
				JSONObject group = (JSONObject) responseJson.get(i);
				handleSubgroups(group, groupHandler);
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Depth-first, parent before children: paths /a, /a/b, /a/b/c, /d reach the handler in that
	 * order. Each group object must carry a subGroups array, even an empty one, or getJSONArray
	 * fails.
	 */
	private void handleSubgroups(JSONObject groupJson, GroupHandler groupHandler) {
		GroupItem groupItem = toGroupItem(groupJson);
		groupHandler.handleGroup(groupItem);
		JSONArray subgroups = groupJson.getJSONArray("subGroups");

		if (subgroups.length() > 0) {
			for (int i = 0; i < subgroups.length(); i++) {
				JSONObject subgroup = (JSONObject) subgroups.get(i);

				handleSubgroups(subgroup, groupHandler);
			}
		}
	}

	private GroupItem toGroupItem(JSONObject groupJson) {
		GroupItem group = new GroupItem();

		group.setId(groupJson.getString("id"));
		// Drops the first character of the path, so "/a/b" becomes "a/b"; an empty path would make
		// substring throw.
		group.setName(groupJson.getString("path").substring(1));
		group.setActive(true);

		return group;
	}

	/**
	 * Keys groups by lower-cased name, so "Dev" and "dev" collapse into one item. The first one
	 * iterated is wrapped, and the later ones only add their ids as related ids. Which one comes
	 * first follows the iteration order of the caller's set.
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
			// The caller's includedGroups set is changed below: groups whose id matches no merged
			// item's id are removed from it.
			Set<KeycloakGroupItem> includedKcGroups = getKeycloakGroupItems(includedGroups);

			// sideeffect: remove duplicates from group items
			includedGroups.removeIf(groupItem -> includedKcGroups.stream().noneMatch(g -> g.getId().equals(groupItem.getId())));

			// Lookup by user key for filtering group members; if two users share a key, the later
			// one in iteration order wins.
			Map<String, UserItem> userById = new HashMap<>();
			includedUsers.forEach(user -> {
				UserItem item = userById.put(user.getKey(), user);
			});

			for (KeycloakGroupItem group : includedKcGroups) {
				// Checked before each group's requests, so an interrupt stops the loop between
				// groups and no further memberships are reported.
				if (Thread.currentThread().isInterrupted())
					throw new InterruptedException("findAllMemberships aborting");

				Set<UserItem> members = fetchMembers(group, userById);
				membershipHandler.handleMembership(createMembership(group, members));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only user names go into the membership, under the merged group's name.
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
	 * Adds to the caller's set only the returned members whose id is a key of includedUsers;
	 * others are ignored.
	 */
	private void addMembersToGroupWithId(String groupId, Set<UserItem> members, Map<String, UserItem> includedUsers) throws UnsupportedEncodingException, InterruptedException {
		ConnectorHttpClient.Response response = client.httpGet(generateUri("/groups/" + groupId + "/members", new String[][]{
				{"briefRepresentation", "true"},
				{"max", "-1"}
		}));
		JSONArray responseJson = response.getAsJSONArray();
		for (int i = 0; i < responseJson.length(); i++) {
			JSONObject user = (JSONObject) responseJson.get(i);
			if (includedUsers.containsKey(user.get("id").toString()))
				members.add(includedUsers.get(user.get("id").toString()));
		}

	}

	/**
	 * One request per merged group id, all into the same set, so a user in several same-named
	 * groups appears once.
	 */
	private Set<UserItem> fetchMembers(KeycloakGroupItem group, Map<String, UserItem> includedUsers) throws UnsupportedEncodingException, InterruptedException {
		Set<UserItem> members = new HashSet<>();

		// Fetch members from all groups that shares the same display name
		addMembersToGroupWithId(group.getId(), members, includedUsers);
		for (int i = 0; i < group.getRelatedGroupIds().size(); i++) {
			addMembersToGroupWithId(group.getRelatedGroupIds().get(i), members, includedUsers);
		}

		return members;
	}

	/**
	 * The realm is set as given; the builder encodes the path. setParameter replaces a parameter of
	 * the same name but keeps other parameters already on the shared builder.
	 */
	private String generateUri(String pathAfterRealm, String[][] params) throws UnsupportedEncodingException {
		// Realm "r" with "/users" gives the path "admin/realms/r/users" on the shared builder's
		// scheme and host.
		this.uriScheme.setPath("admin/realms/" + realm + pathAfterRealm);
		for (String[] param : params) {
			this.uriScheme.setParameter(param[0], param[1]);
		}
		return this.uriScheme.toString();
	}

}
