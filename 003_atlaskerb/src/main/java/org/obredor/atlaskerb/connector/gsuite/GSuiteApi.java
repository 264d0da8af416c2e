/*
 * Pages through the Google Admin Directory v1 endpoints for users, groups and group members, and
 * passes the results to caller-supplied handlers. Every request URI comes from requestUriBuilder
 * and is fetched through the GSuiteHttpClient built in the constructor. Each listing keeps
 * requesting pages while the response carries a nextPageToken, and the user and group listings
 * check thread interruption before every page. Memberships are built in two phases. First, the
 * member pages of every included group are fetched and merged per group id. Then each group's
 * members are resolved against the included users and, on request, flattened through included
 * nested groups.
 */
package org.obredor.atlaskerb.connector.gsuite;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GSuiteApi implements ConnectorAPI {
    private static final Logger log = LoggerFactory.getLogger(GSuiteApi.class);

    private final String domainName;
    private final String customerId;
    /**
     * Field initializers run before the constructor body, so this value is already set when the
     * constructor hands it to the client; requestUriBuilder prefixes the same base to every path.
     */
    private final String apiBaseUrl = System.getProperty("connector.gsuite.api.url", "https://www.googleapis.com");
    private final GSuiteHttpClient client;

    /**
     * With the default of -1, or any value of 0 or below, no maxResults parameter is sent; a
     * non-numeric property makes construction fail with NumberFormatException.
     */
    private final int maxResults = Integer.parseInt(System.getProperty("connector.gsuite.maxResults", "-1"));

    public GSuiteApi(String domainName, String customerId, String serviceAccountId, String adminAccountAddress, String privateKey) {
        this.domainName = domainName;
        this.customerId = customerId;
        // The client takes the admin address before the service account id, the reverse of this
        // constructor's parameter order.
        this.client = new GSuiteHttpClient(apiBaseUrl, adminAccountAddress, serviceAccountId, privateKey);
    }


    @Override
    public void findAllUsers(UserHandler userHandler) throws InterruptedException {
        String nextPageToken = null;
        do {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("findAllUsers aborting");
            }

            ConnectorURIBuilder builder = requestUriBuilder("/admin/directory/v1/users");
            // A non-blank customer id takes precedence over the domain, so the two are never sent
            // together; groups below are always filtered by domain.
            builder = StringUtils.isNotBlank(customerId) ? builder.queryParam("customer", customerId) : builder.queryParam("domain", domainName);
            if (nextPageToken != null) {
                builder.queryParam("pageToken", nextPageToken);
            }

            String u = builder.toString();
            ConnectorHttpClient.Response response = client.httpGet(u);
            JSONObject responseJson = response.getAsJSONObject();

            // isNull is true for a missing key as well as a JSON null, so the page without a token
            // ends the do-while loop.
            if (!responseJson.isNull("nextPageToken")) {
                nextPageToken = responseJson.getString("nextPageToken");
            } else {
                nextPageToken = null;
            }
            JSONArray usersJson = (JSONArray) responseJson.get("users");
            for (int i = 0; i < usersJson.length(); i++) {
                // toUserItem returns null for an entry it cannot convert, and that null is passed
                // on, so the handler receives it.
                UserItem user = toUserItem((JSONObject) usersJson.get(i));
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

            ConnectorURIBuilder builder = requestUriBuilder("/admin/directory/v1/groups")
                    .queryParam("domain", domainName);
            if (nextPageToken != null) {
                builder.queryParam("pageToken", nextPageToken);
            }

            String u = builder.toString();
            ConnectorHttpClient.Response response = client.httpGet(u);
            JSONObject responseJson = response.getAsJSONObject();

            if (!responseJson.isNull("nextPageToken")) {
                nextPageToken = responseJson.getString("nextPageToken");
            } else {
                nextPageToken = null;
            }
            // A page without a groups array counts as empty, while its token, if any, still leads
            // to the next request.
            JSONArray groupsJson = responseJson.isNull("groups") ? new JSONArray() : (JSONArray) responseJson.get("groups");
            List<GroupItem> groups = unpackGroups(groupsJson);
            groups.forEach(groupHandler::handleGroup);
        } while (nextPageToken != null);
    }

    /**
     * Keeps only array entries that are JSON objects with both name and id, and marks each one
     * active; non-objects are logged at debug and incomplete objects are dropped silently. For
     * example [{name:a,id:1}, "x", {name:b}] yields the single group a with id 1.
     */
    List<GroupItem> unpackGroups(JSONArray json) {
        List<GroupItem> groupItems = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            if(json.get(i) instanceof JSONObject) {
                JSONObject groupJson = (JSONObject) json.get(i);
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
        // Keyed by id, so two included groups with the same id collapse to the last one seen;
        // HashMap iteration leaves the order of handled memberships unspecified.
        Map<String, String> groupNameById = new HashMap<>();
        includedGroups.forEach(g -> groupNameById.put(g.getId(), g.getName()));

        Map<String, String> userNameById = new HashMap<>();
        includedUsers.forEach(u -> userNameById.put(u.getKey(), u.getName()));

        // All member pages are fetched before the loop, so the interruption check below first runs
        // after every included group has been queried.
        Map<String, JSONObject> memberships = extractGroupMemberships(includedGroups);

        for (String groupId : groupNameById.keySet()) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("findAllMemberships aborting");
            }
            String groupName = groupNameById.get(groupId);
            MembershipItem group = new MembershipItem();
            group.setName(groupName);
            addMembers(memberships, userNameById, groupNameById, groupId, groupName, group, useNestedGroups);
            membershipHandler.handleMembership(group);
        }
    }

    /**
     * Returns one response object per group id whose members array holds the members of all pages.
     * With page one {members:[A,B], nextPageToken:t} and page two {members:[C]}, the stored object
     * ends with members [A,B,C]; the first object is kept and mutated, not replaced.
     */
    @NotNull
    private Map<String, JSONObject> extractGroupMemberships(Set<GroupItem> includedGroups) throws InterruptedException {
        Map<String, JSONObject> memberships = new HashMap<>();
        for (GroupItem groupItem : includedGroups) {
            String nextPageToken = null;
            do {
                JSONObject responseJson = extractGroupMembers(groupItem.getId(), nextPageToken);

                if (!responseJson.isNull("nextPageToken")) {
                    nextPageToken = responseJson.getString("nextPageToken");
                } else {
                    nextPageToken = null;
                }
                // append members of later pages to those already collected for the group
                JSONObject existing = memberships.get(groupItem.getId());
                if (existing != null && !existing.isNull("members") && !responseJson.isNull("members")) {
                    JSONArray members = (JSONArray) existing.get("members");
                    JSONArray pageMembers = (JSONArray) responseJson.get("members");
                    for (int i = 0; i < pageMembers.length(); i++) {
                        members.put(pageMembers.get(i));
                    }
                } else if (existing == null || !responseJson.isNull("members")) {
                    memberships.put(groupItem.getId(), responseJson);
                }
            } while (nextPageToken != null);
        }
        return memberships;
    }

    /**
     * USER entries whose id is among the included users are added by name, GROUP entries are
     * followed recursively when useNestedGroups is set, and any other type, or a GROUP with
     * nesting off, is ignored. A group id with no entry in memberships, because it was never
     * fetched or is on the current path, adds nothing.
     */
    private void addMembers(Map<String, JSONObject> memberships, Map<String, String> userNameById, Map<String, String> groupNameById, String groupId, String groupName, MembershipItem group, boolean useNestedGroups) {
        JSONObject responseJson = memberships.get(groupId);
        if (responseJson != null && !responseJson.isNull("members")) {
            JSONArray membersJson = (JSONArray) responseJson.get("members");
            for (int i = 0; i < membersJson.length(); i++) {
                JSONObject memberJson = (JSONObject) membersJson.get(i);
                String type = memberJson.getString("type");
                if ("USER".equals(type)) {
                    String userId = memberJson.getString("id");
                    String userName = userNameById.get(userId);
                    if (userName != null) {
                        UserMember member = new UserMember();
                        member.setName(userName);
                        group.getUserCollection().getUsers().add(member);
                    } else {
                        // will reach here if user inclusion rules made the user not project into the AtlasKerb user store
                        String email = memberJson.optString("email");
                        log.debug("User {} ({}) is member of {} but wasn't found in filtered user list; skipping.", userId, email, groupName);
                    }
                } else if ("GROUP".equals(type) && useNestedGroups) {
                    String subGroupId = memberJson.getString("id");
                    // The sub-group's name is null when it was not among the included groups; it
                    // is used only in the log message.
                    String subGroupName = groupNameById.get(subGroupId);
                    log.debug("Nested groups. Unpacking members of group with id " + subGroupId + " and name " + subGroupName + " to parent group " + groupName);
                    // Passes the parent's name and MembershipItem down, so users at every nesting
                    // level land flat in the top group. A sub-group contributes only if it was
                    // among the included groups. Groups already on the current path are left out so
                    // that cycles end.
                    memberships.remove(groupId);
                    try {
                        addMembers(memberships, userNameById, groupNameById, subGroupId, groupName, group, true);
                    } finally {
                        // The finally restores the entry even if recursion throws, so later
                        // top-level groups and sibling sub-groups that reach this group still see
                        // its members.
                        memberships.put(groupId, responseJson);
                    }
                }
            }
        }
    }

    private JSONObject extractGroupMembers(String groupId, String nextPageToken) throws InterruptedException {
        ConnectorURIBuilder builder = requestUriBuilder("/admin/directory/v1/groups/" + groupId + "/members");
        if (nextPageToken != null) {
            builder.queryParam("pageToken", nextPageToken);
        }

        String u = builder.toString();
        ConnectorHttpClient.Response response = client.httpGet(u);
        return response.getAsJSONObject();
    }

    /**
     * Maps name.fullName, name.givenName, name.familyName, id, suspended and primaryEmail; the
     * primary email becomes both email and login name, and active is the inverse of suspended. A
     * missing key of any of these, not only name, raises JSONException, which is logged with the
     * whole object and turns into a null result.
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
            user.setActive(!jsonUser.getBoolean("suspended"));
            String primaryEmail = jsonUser.getString("primaryEmail");
            user.setEmail(primaryEmail);
            user.setName(primaryEmail);
            return user;
        } catch (JSONException e) {
            log.warn(String.format("Retrieved a JSON object from Gsuite without a name. Unable to convert it to a user object: %s", jsonUser.toString(0)));
            return null;
        }
    }

    /**
     * With maxResults 200, the URI for /admin/directory/v1/users becomes the base URL plus that
     * path and ?maxResults=200; callers add any further query parameters.
     */
    private ConnectorURIBuilder requestUriBuilder(String path) {
        ConnectorURIBuilder builder = ConnectorURIBuilder.builder(apiBaseUrl + path);
        if (maxResults > 0) {
            builder.queryParam("maxResults", String.valueOf(maxResults));
        }
        return builder;
    }
}
