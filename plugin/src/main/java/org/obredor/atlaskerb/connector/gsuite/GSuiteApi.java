/*
 * Reads users, groups and group memberships from the Google Workspace Admin Directory API and
 * feeds them one by one to the connector's handlers. Users and groups are fetched page by page,
 * following nextPageToken until the response has none, and the calling thread's interrupt flag is
 * checked before each page. Memberships need the user and group sets already gathered: all member
 * pages for every included group are fetched first, then each group's members are resolved against
 * those sets, with nested groups optionally flattened into their parent. All requests go through
 * GSuiteHttpClient built from the service account details.
 */
package org.obredor.atlaskerb.connector.gsuite;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.connector.ConnectorHttpClient;
import org.obredor.atlaskerb.connector.ConnectorURIBuilder;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.api.GroupHandler;
import org.obredor.atlaskerb.connector.api.MembershipHandler;
import org.obredor.atlaskerb.connector.api.UserHandler;
import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserMember;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GSuiteApi implements ConnectorAPI {

    private static final Logger log = LoggerFactory.getLogger(GSuiteApi.class);
    private final String domainName;
    private final String customerId;
    /**
     * Base URL for all API requests, overridable through a system property.
     */
    private final String apiBaseUrl = System.getProperty("connector.gsuite.api.url", "https://www.googleapis.com");

    private final GSuiteHttpClient client;

    /**
     * Page size sent as maxResults; the default -1, like any value not above 0, leaves the
     * parameter out.
     */
    private final int maxResults = Integer.parseInt(System.getProperty("connector.gsuite.maxResults", "-1"));

    public GSuiteApi(String domainName, String customerId, String serviceAccountId, String adminAccountAddress, String privateKey) {
        this.domainName = domainName;
        this.customerId = customerId;
        this.client = new GSuiteHttpClient(apiBaseUrl, adminAccountAddress, serviceAccountId, privateKey);
    }


    @Override
    public void findAllUsers(UserHandler userHandler) throws InterruptedException {
        String nextPageToken = null;
        // A do-while sends the first request without a pageToken and stops after the first
        // response that has no nextPageToken.
        do {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("findAllUsers aborting");
            }
            ConnectorURIBuilder builder = requestUriBuilder("/admin/directory/v1/users");
            // A non-blank customerId takes precedence, so users are listed per customer; otherwise
            // they are listed for domainName.
            builder = StringUtils.isNotBlank(customerId) ? builder.queryParam("customer", customerId) : builder.queryParam("domain", domainName);
            if (nextPageToken != null) {
                builder.queryParam("pageToken", nextPageToken);
            }
            String url = builder.toString();

            ConnectorHttpClient.Response response = client.httpGet(url);
            JSONObject responseJson = response.getAsJSONObject();
            if (!responseJson.isNull("nextPageToken")) {
                nextPageToken = responseJson.getString("nextPageToken");
            } else {
                nextPageToken = null;
            }

            JSONArray usersJson = (JSONArray) responseJson.get("users");
            for (int i = 0; i < usersJson.length(); i++) {
                // toUserItem returns null for an entry it cannot convert, and that result still
                // reaches handleUser.
                UserItem user = toUserItem((JSONObject) usersJson.get(i));
                log.debug("Synchronizing user from Google: " + user);
                userHandler.handleUser(user);
            }

        } while (nextPageToken != null);
    }

    @Override
    public void findAllGroups(GroupHandler groupHandler) throws InterruptedException {
        String nextPageToken = null;
        do {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("findAllGroups aborting");
            }
            // Groups are always listed by domain, even when a customerId is set for users.
            ConnectorURIBuilder builder = requestUriBuilder("/admin/directory/v1/groups").queryParam("domain", domainName);
            if (nextPageToken != null) {
                builder.queryParam("pageToken", nextPageToken);
            }
            String url = builder.toString();
            ConnectorHttpClient.Response response = client.httpGet(url);
            JSONObject responseJson = response.getAsJSONObject();

            if (!responseJson.isNull("nextPageToken")) {
                nextPageToken = responseJson.getString("nextPageToken");
            } else {
                nextPageToken = null;
            }

            // A page without a groups field is treated as an empty page rather than an error.
            JSONArray groupsJson = responseJson.isNull("groups") ? new JSONArray() : (JSONArray) responseJson.get("groups");
            List<GroupItem> groups = unpackGroups(groupsJson);

            for (int i = 0; i < groups.size(); i++) {
                GroupItem groupItem = groups.get(i);

                log.debug("Synchronizing group from Google: " + groupItem);
                groupHandler.handleGroup(groupItem);
            }

        } while (nextPageToken != null);
    }

    private List<GroupItem> unpackGroups(JSONArray json) {
        List<GroupItem> groupItems = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            if (json.get(i) instanceof JSONObject) {
                JSONObject groupJson = (JSONObject) json.get(i);
                // Entries that are not JSON objects or lack name or id are dropped; every kept
                // group is marked active.
                if (groupJson.has("name") && groupJson.has("id")) {
                    GroupItem group = new GroupItem();
                    group.setName(groupJson.getString("name"));
                    group.setId(groupJson.getString("id"));
                    group.setActive(true);
                    groupItems.add(group);
                }
            } else {
                log.debug("Group Item was not of type JSON Object");
            }
        }
        return groupItems;
    }

    @Override
    public void findAllMemberships(Set<UserItem> includedUsers, Set<GroupItem> includedGroups, MembershipHandler membershipHandler, boolean useNestedGroups) throws InterruptedException {
        // The lookups map Google ids to Crowd names: group id to group name, and user key (the
        // Google user id) to user name (the primary email).
        Map<String, String> groupNameById = new HashMap<>();
        includedGroups.forEach(g -> groupNameById.put(g.getId(), g.getName()));

        Map<String, String> userNameById = new HashMap<>();
        includedUsers.forEach(u -> userNameById.put(u.getKey(), u.getName()));

        // All member pages of every included group are fetched before any membership is handed on,
        // so nested groups can be resolved from memory.
        Map<String, List<Member>> memberships = extractGroupMemberships(includedGroups);

        // Groups with the same id collapse into one key, so each id yields exactly one
        // MembershipItem.
        for (String groupId : groupNameById.keySet()) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("findAllMemberships aborting");
            }
            String groupName = groupNameById.get(groupId);
            MembershipItem group = new MembershipItem();
            group.setName(groupName);

            log.debug("Handling memberships for group from Google: " + group.getName());

            // The group's own name and item are passed as the target, so direct and nested members
            // both collect into this one MembershipItem.
            addMembers(memberships, userNameById, groupNameById, groupId, groupName, group, useNestedGroups);

            membershipHandler.handleMembership(group);
        }
    }

    @Override
    public void setAvatars(Map<String, String> userNameToId, Path homeDir, String dirName, HostApp hostApp) throws UnsupportedOperationException {
        // Avatar sync is not offered by this connector; calling it always throws.
        throw new UnsupportedOperationException("Avatars not supported for Google Workspace");
    }

    @NotNull
    private Map<String, List<Member>> extractGroupMemberships(Set<GroupItem> includedGroups) throws InterruptedException {
        // Keyed by group id; each value holds the members from all pages of that group.
        Map<String, List<Member>> memberships = new HashMap<>();
        log.debug("Getting memberships from Google for " + includedGroups.size() + " includedGroups");
        for (GroupItem groupItem : includedGroups) {
            String nextPageToken = null;
            do {
                log.debug("Fetching members for groupName: '" + groupItem.getName() + "' id: " + groupItem.getId());
                JSONObject responseJson = extractGroupMembers(groupItem.getId(), nextPageToken);

                if (!responseJson.isNull("nextPageToken")) {
                    log.debug("nextPageToken: " + nextPageToken + " groupItem.getId(): " + groupItem.getId());
                    nextPageToken = responseJson.getString("nextPageToken");
                } else {
                    log.debug("nextPageToken set to null groupItem.getId(): " + groupItem.getId());
                    nextPageToken = null;
                }
                // The first page creates the group's list and later pages are appended to that
                // same list.
                if (memberships.get(groupItem.getId()) == null) {
                    memberships.put(groupItem.getId(), getMembers(responseJson));
                } else {
                    List<Member> existingMembers = memberships.get(groupItem.getId());
                    existingMembers.addAll(getMembers(responseJson));
                }
            } while (nextPageToken != null);
        }
        return memberships;
    }

    private static class Member {
        private String type;
        private String id;

        private Member(String type, String id) {
            this.type = type;
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public String getId() {
            return id;
        }
    }


    /**
     * A null response or one without a members field yields an empty list; each member keeps only
     * its type and id.
     */
    private List<Member> getMembers(JSONObject responseJson) {
        List<Member> members = new ArrayList<>();
        if (responseJson != null) {
            if (!responseJson.isNull("members")) {
                JSONArray membersJson = (JSONArray) responseJson.get("members");
                for (int i = 0; i < membersJson.length(); i++) {
                    JSONObject memberJson = (JSONObject) membersJson.get(i);
                    members.add(new Member(memberJson.getString("type"), memberJson.getString("id")));
                }
            }
        }
        return members;
    }

    private void addMembers(Map<String, List<Member>> memberships,
                            Map<String, String> userNameById,
                            Map<String, String> groupNameById,
                            String groupId,
                            String groupName,
                            MembershipItem group, boolean useNestedGroups) {
        // A group with no fetched members, including one outside includedGroups or one currently
        // removed from the map during recursion, adds nothing.
        List<Member> members = memberships.get(groupId);
        if (members != null && members.size() > 0) {
            for (Member m : members) {
                if ("USER".equals(m.getType())) {
                    String userName = userNameById.get(m.getId());
                    // Members whose id is not among the included users are skipped, so the
                    // membership reflects only users that were synced.
                    if (userName != null) {
                        UserMember member = new UserMember();
                        member.setName(userName);
                        log.debug("Adding user: '{}' to group '{}' from Google", userName, group.getName());
                        group.getUserCollection().getUsers().add(member);
                    } else {
                        log.debug("User {} is member of {} but wasn't found in filtered user list; skipping.", m.getId(), groupName);
                    }
                } else if ("GROUP".equals(m.getType())) {
                    // Without nested groups, GROUP members are ignored and only direct USER
                    // members are added.
                    if (useNestedGroups) {
                        String subGroupId = m.getId();
                        String subGroupName = groupNameById.get(subGroupId);
                        log.debug("Nested groups. Unpacking members of group with id " + subGroupId + " and name " + subGroupName + " to parent group " + groupName);
                        // Passes the parent's name and item so members found at any depth land in
                        // the top-level group.
                        // Groups already on the current path are left out so that cycles end.
                        memberships.remove(groupId);
                        try {
                            addMembers(memberships, userNameById, groupNameById, subGroupId, groupName, group, true);
                        } finally {
                            // Restoring in finally puts the group back even if the recursion
                            // throws, so later top-level groups still see its members.
                            memberships.put(groupId, members);
                        }
                    }
                }
            }
        }
    }

    private JSONObject extractGroupMembers(String groupId, String nextPageToken) throws InterruptedException {
        // The group id is placed directly into the path; paging follows the same pageToken rule as
        // users and groups.
        ConnectorURIBuilder builder = requestUriBuilder("/admin/directory/v1/groups/" + groupId + "/members");
        if (nextPageToken != null) {
            log.debug("setting pageToken=nextPageToken: " + nextPageToken);
            builder.queryParam("pageToken", nextPageToken);
        }
        String url = builder.toString();
        ConnectorHttpClient.Response response = client.httpGet(url);
        log.debug("memberJson from Google" + response.getAsJSONObject());
        return response.getAsJSONObject();
    }


    /**
     * Missing fields make the getters throw JSONException, which is logged with the raw object and
     * turned into a null result.
     */
    private UserItem toUserItem(JSONObject jsonUser) {
        try {
            JSONObject nameJson = (JSONObject) jsonUser.get("name");
            UserItem user = new UserItem();
            user.setDisplayName(nameJson.getString("fullName"));
            user.setFirstName(nameJson.getString("givenName"));
            user.setLastName(nameJson.getString("familyName"));
            user.setKey(jsonUser.getString("id"));
            user.setUserType(UserItem.UserType.MEMBER);
            // A user who is suspended or archived is synced as inactive rather than left out.
            boolean isDeactivated = jsonUser.getBoolean("suspended") ||
                    jsonUser.getBoolean("archived");
            user.setActive(!isDeactivated);
            String primaryEmail = jsonUser.getString("primaryEmail");
            user.setEmail(primaryEmail);
            // The primary email serves as both email and user name, and is the name memberships
            // refer to through the user key.
            user.setName(primaryEmail);
            return user;
        } catch (JSONException e) {
            log.warn(String.format("Retrieved an incomplete JSON object from Google Workspace. Unable to convert it to a user object: %s", jsonUser.toString(0)));
            return null;
        }
    }

    private ConnectorURIBuilder requestUriBuilder(String path) {
        ConnectorURIBuilder builder = ConnectorURIBuilder.builder(apiBaseUrl + path);
        // Every request built here carries the configured page size when one is set.
        if (maxResults > 0) {
            builder.queryParam("maxResults", String.valueOf(maxResults));
        }
        return builder;
    }
}
