/*
 * Reads users, groups, memberships and profile photos from Microsoft Graph over one authenticated
 * AzureGraphHttpClient built in the constructor. User and group listings fetch a page at a time
 * and follow @odata.nextLink until it is absent, handing each converted item to the caller's
 * handler. Group members and avatars are fetched through AzureAdBatchHandler: requests are
 * registered first, then run() sends them and the callbacks get each result. For memberships, one
 * MembershipItem is built per fetched group, and subgroup members are then merged into their
 * parents. getUsername picks the login name and serves both user conversion and membership
 * logging, steered by the SAM flag and the selection attribute.
 */
package org.obredor.atlaskerb.connector.azure;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;

import io.vavr.control.Option;

import jakarta.xml.bind.DatatypeConverter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.obredor.atlaskerb.connector.ConnectorHttpClient;
import org.obredor.atlaskerb.connector.ConnectorURIBuilder;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.api.ConnectorApiException;
import org.obredor.atlaskerb.connector.api.GroupHandler;
import org.obredor.atlaskerb.connector.api.MembershipHandler;
import org.obredor.atlaskerb.connector.api.UserHandler;
import org.obredor.atlaskerb.connector.model.SecurityGroupFilter;
import org.obredor.atlaskerb.connector.model.UsernameSelectionAttribute;
import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserMember;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureGraphApi implements ConnectorAPI {
    private final AzureGraphHttpClient client;
    private final Logger log = LoggerFactory.getLogger(AzureGraphApi.class);
    private final String adminBaseUrl;
    private final int top;
    private boolean isUseSAMAccountName;
    private UsernameSelectionAttribute usernameSelectionAttribute;
    private final String tenantId;
    private final String clientSecret;
    private SecurityGroupFilter securityGroupFilter = SecurityGroupFilter.SECURITY_GROUPS_ONLY;

    public AzureGraphApi(String tenantId, String applicationId, String clientSecret, boolean isUseSAMAccountName,
                         UsernameSelectionAttribute usernameSelectionAttribute) {
        // System properties can override both endpoints and the page size; top defaults to -1,
        // which requestUriBuilder treats as "add no $top".
        final String loginBaseUrl = System.getProperty("connector.azure.login.url", "https://login.microsoftonline.com");
        adminBaseUrl = System.getProperty("connector.azure.graph.url", "https://graph.microsoft.com");
        top = Integer.parseInt(System.getProperty("connector.azure.top", "-1"));
        // The client is created once here and shared by every request this instance makes, paged
        // and batched alike.
        client = AzureGraphHttpClient.createAzureGraphHttpClient(loginBaseUrl, tenantId, applicationId, clientSecret);

        this.isUseSAMAccountName = isUseSAMAccountName;
        this.usernameSelectionAttribute = usernameSelectionAttribute;
        this.tenantId = tenantId;
        this.clientSecret = clientSecret;
    }

    public AzureGraphApi(String tenantId, String applicationId, String clientSecret, boolean isUseSAMAccountName,
                         SecurityGroupFilter securityGroupFilter, UsernameSelectionAttribute usernameSelectionAttribute) {
        // Delegates to the main constructor and then replaces the SECURITY_GROUPS_ONLY default,
        // which otherwise stays in effect.
        this(tenantId, applicationId, clientSecret, isUseSAMAccountName, usernameSelectionAttribute);
        this.securityGroupFilter = securityGroupFilter;
    }

    private String getUserSelectionAttributes() {
        // Every field toUserItem reads must be listed here. onPremisesSamAccountName is requested
        // only when the flag or the SAM selection is set; getUsername checks for it with isNull, so
        // if it is absent the lookup falls through to the next attribute.
        String attrs="id,userPrincipalName,mail,givenName,surname,displayName,accountEnabled,userType";
        if (isUseSAMAccountName || usernameSelectionAttribute == UsernameSelectionAttribute.SAM_ACCOUNT_NAME) attrs += ",onPremisesSamAccountName";
        return attrs;
    }

    private void deleteDir(Path dirPath)  {
        try {
            // The whole directory tree is removed, and an IOException is rethrown unchecked.
            FileUtils.deleteDirectory(dirPath.toFile());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets profile avatar images for provided users in the host application
     *
     * @param userNameToId      a map containing username ⇒ userId mapping
     */
    @Override
    public void setAvatars(Map<String, String> userNameToId, Path homeDir, String dirName, HostApp hostApp) throws InterruptedException {

       // Per-directory folder under the home directory where the host app is given the photos; it
       // is created before any request is sent.
       final Path avatarDirPath =  Paths.get(homeDir.toString(),
               "avatars",
               "aad",
               "directories",
               dirName);
       try {
           Files.createDirectories(avatarDirPath);
       } catch (IOException e) {
           throw new RuntimeException(e);
       }

       AzureAdBatchHandler aadBatchHandler = new AzureAdBatchHandler(adminBaseUrl, client){
           @Override
           public void onSuccess(String requestReference, JSONArray values) {
               // As read here, index 0 holds the Base64 image and index 1 the file extension.
               String fileExtension = (String) values.get(1);
               byte[] imageBytes = DatatypeConverter.parseBase64Binary(values.get(0).toString());
               // Standard Base64 output holds only letters, digits, '+', '/' and '=', none of
               // which escapeXml11 changes, so the final decode yields the same bytes that were
               // decoded first.
               String imageStringData = Base64.getEncoder().encodeToString(imageBytes);
               String sanitizedImage =  StringEscapeUtils.escapeXml11(imageStringData);
               imageBytes = Base64.getDecoder().decode(sanitizedImage);
               hostApp.setUserProfilePicture(requestReference, fileExtension, imageBytes, avatarDirPath);
           }

           @Override
           public void onError(String requestReference, int status, JSONObject response) {
               // A 404 is not logged; any other failure status is logged with the user reference
               // and the loop over other results is left to the handler.
               if (status != 404){
                   AzureGraphApi.this.log.warn("Failed to fetch avatar of user {}, responded with status {}", requestReference, status);
               }
           }
       };

       for (String userName : userNameToId.keySet()) {
           // Interruption is checked once per user while requests are being registered, before
           // run() is reached.
           if (Thread.currentThread().isInterrupted()) {
               throw new InterruptedException("setAvatars aborting");
           }

           // The trimmed user name becomes the request reference that onSuccess passes to the host
           // app, while the id lookup uses the untrimmed key.
           aadBatchHandler.registerRequest(userName.trim(),
                   requestUriBuilder("/users/" + userNameToId.get(userName) + "/photo/$value/").toString(true));
       }

       aadBatchHandler.run();
       // This deletes the whole "avatars" folder, not only avatarDirPath, so nothing written under
       // it survives past this call.
       deleteDir(Paths.get(homeDir.toString(), "avatars"));
    }

    @Override
    public void findAllUsers(UserHandler userHandler) throws InterruptedException {
        // Only the first request carries $select; later pages use the absolute nextLink returned
        // by Graph, which already carries the query.
        final ConnectorURIBuilder uriBuilder = requestUriBuilder("/v1.0/users")
                .queryParam("$select", getUserSelectionAttributes());
        String url = uriBuilder.toString();
        do {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("findAllUsers aborting");
            }

            final ConnectorHttpClient.Response response = client.httpGet(url);
            final JSONObject json = response.getAsJSONObject();
            // A missing or null nextLink ends the loop after this page has been handled, so a
            // single-page result makes exactly one request.
            if (json.isNull("@odata.nextLink")) {
                url = null;
            } else {
                url = json.getString("@odata.nextLink");
            }
            final JSONArray jsonUsers = (JSONArray) json.get("value");
            for (int i = 0; i < jsonUsers.length(); i++) {
                final JSONObject jsonUser = (JSONObject) jsonUsers.get(i);
                final UserItem userItem = toUserItem(jsonUser);
                // Users with no usable name, for which toUserItem returns null, are skipped, and a
                // null handler turns the loop into a plain page walk.
                if (userItem != null && userHandler != null) {
                    userHandler.handleUser(userItem);
                }
            }
        } while (url != null);
    }

    @Override
    public void findAllGroups(GroupHandler groupHandler) throws InterruptedException {
        ConnectorURIBuilder uriBuilder = requestUriBuilder("/v1.0/groups");

        // Any filter value other than SECURITY_GROUPS_ONLY sends no $filter, so every group type
        // is listed.
        if(securityGroupFilter == SecurityGroupFilter.SECURITY_GROUPS_ONLY) {
            uriBuilder = uriBuilder.queryParam("$filter", "securityEnabled eq true");
        }

        String url = uriBuilder.toString();
        do {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("findAllGroups aborting");
            }

            final ConnectorHttpClient.Response response = client.httpGet(url);
            final JSONObject json = response.getAsJSONObject();
            if (json.isNull("@odata.nextLink")) {
                url = null;
            } else {
                url = json.getString("@odata.nextLink");
            }
            JSONArray jsonGroups = (JSONArray) json.get("value");
            for (int i = 0; i < jsonGroups.length(); i++) {
                final JSONObject jsonGroup = (JSONObject) jsonGroups.get(i);
                final GroupItem group = new GroupItem();
                // Description is optional and stays unset when null; every group is reported as
                // active.
                group.setName(jsonGroup.getString("displayName"));
                if (!jsonGroup.isNull("description")) {
                    group.setDescription(jsonGroup.getString("description"));
                }
                group.setId(jsonGroup.getString("id"));
                group.setActive(true);
                groupHandler.handleGroup(group);
            }
        } while (url != null);
    }

/**
 * Returns AAD group memberships for a user via the transitiveMemberOf API endpoint.
 * Groups are derived directly from the user's AAD relationships, resolving nested memberships server-side.
 */
public Collection<MembershipItem> getMembershipsForUser(String userName) throws InterruptedException {
    String userId = null;
    // Single quotes are doubled to fit an OData string literal: O'Neil becomes 'O''Neil' inside
    // the filter.
    String quotedUserName = StringUtils.replace(userName, "'", "''");
    ConnectorURIBuilder uriBuilder = requestUriBuilder("/v1.0/users")
            .queryParam("$filter", "userPrincipalName eq '" + quotedUserName + "'")
            .queryParam("$select", "id");
    var userResponse = client.httpGet(uriBuilder.toString()); 
    JSONArray userArray = userResponse.getAsJSONObject().getJSONArray("value");
    // No match gives an empty list; on several matches only the first id is used.
    if (userArray.length() == 0) {
        log.debug("getMembershipsForUser() empty API response searching for {}", userName);
        return Collections.emptyList();
    } else {
        userId = userArray.getJSONObject(0).getString("id");
        log.trace("Found user ID {} for username {}", userId, userName);  
    }
    
    List<MembershipItem> memberships = new ArrayList<>();

    // Fetch transitive group memberships (including nested groups)
    String nextLink = adminBaseUrl + "/v1.0/users/" + userId + "/transitiveMemberOf/microsoft.graph.group";
    do {
        var groupsResponse = client.httpGet(nextLink);
        var groupsJson = groupsResponse.getAsJSONObject();
        JSONArray transitiveGroups = groupsJson.getJSONArray("value");
        for (int i = 0; i < transitiveGroups.length(); i++) {
            JSONObject groupObj = transitiveGroups.getJSONObject(i);
            // Each group gets its own MembershipItem holding only this one user, so the result has
            // one entry per transitive group.
            MembershipItem membership = new MembershipItem();
            membership.setName(groupObj.getString("displayName"));
            UserMember member = new UserMember();
            member.setName(userName);
            membership.getUserCollection().getUsers().add(member);
            log.trace("Adding group {} for user {}", member.getName(), userName);
            memberships.add(membership);
        }
        // Paging stops when Graph omits nextLink, as in the user and group listings.
        nextLink = groupsJson.isNull("@odata.nextLink") ? null : groupsJson.getString("@odata.nextLink");
        log.trace("Next link for group memberships: {}", nextLink);
    } while (nextLink != null);
    return memberships;
}

    @Override
    public void findAllMemberships(Set<UserItem> includedUsers, Set<GroupItem> includedGroups, MembershipHandler membershipHandler, boolean useNestedGroups)
            throws InterruptedException {

        // The lookup maps are filled from the included sets before any request; users are keyed by
        // getKey, which toUserItem sets to the Graph id, so members can be matched by id.
        Map<String, String> userNameById = new HashMap<>();
        Map<String, String> groupNameById = new HashMap<>();
        Map<String, MembershipItem> memItemByGroupId = new HashMap<>();
        Map<String, List<String>> subgroupIdsByGroupId = new HashMap<>();
        Map<String,String> groupIdByName = new HashMap<>();
        
        UserHandler userHandler = user -> {
            userNameById.put(user.getKey(), user.getName());
        };
        
        includedUsers.forEach(userHandler::handleUser);

        GroupHandler groupHandler = group -> {
            groupNameById.put(group.getId(), group.getName());
            // With duplicate names, the later group's id replaces the earlier one in
            // groupIdByName, so both batch results resolve to that one id.
            if(groupIdByName.containsKey(group.getName())) {
                log.warn("Groups with duplicate names: " + group.getName());
            }
            groupIdByName.put(group.getName(), group.getId());
        };

        includedGroups.forEach(groupHandler::handleGroup);
        
        // Batch results come back keyed by group name, and groupIdByName turns that name back into
        // the id used by memItemByGroupId and subgroupIdsByGroupId.
        AzureAdBatchHandler aadBatchHandler = new AzureAdBatchHandler(adminBaseUrl, client) {
            @Override
            public void onSuccess(String groupName, JSONArray values) {
                MembershipItem membershipItem = new MembershipItem();
                membershipItem.setName(groupName);

                for (int j = 0; j < values.length(); j++) {
                    JSONObject jsonMember = (JSONObject) values.get(j);
                    if ("#microsoft.graph.user".equals(jsonMember.getString("@odata.type"))) {
                       final String userId = jsonMember.getString("id");
                       final String username = getUsername(jsonMember);
                       // A member counts only if its id is among the included users, and the
                       // included user's name is stored; getUsername is used for the skip log
                       // alone.
                       Option.of(userNameById.get(userId))
                               .map(uname -> {
                                   UserMember mem = new UserMember();
                                   mem.setName(uname);
                                   return mem;
                               })
                               .peek(userMember -> membershipItem.getUserCollection().getUsers().add(userMember))
                               .onEmpty(() -> AzureGraphApi.this.log.debug("User {}/{} is member of {} but not present in filtered user list; skipping.", userId, username, groupName));
                    }
                    else if ("#microsoft.graph.group".equals(jsonMember.getString("@odata.type")) && useNestedGroups){
                        String groupId = groupIdByName.get(groupName);
                        String subgroupId = jsonMember.getString("id");
                        if (subgroupIdsByGroupId.containsKey(groupId)){
                            if (!subgroupId.equals(groupId))
                                subgroupIdsByGroupId.get(groupId).add(subgroupId);
                        } else{
                            subgroupIdsByGroupId.put(groupId, new ArrayList<>(Collections.singletonList(subgroupId)));
                        }
                    }
                }
                memItemByGroupId.put(groupIdByName.get(groupName), membershipItem);
            }

            @Override
            public void onError(String requestReference, int status, JSONObject responseBody) {
                // Any failed group request throws ConnectorApiException, ending the whole
                // membership sync instead of skipping that group.
                throwConnectorException(status,
                        "Batch request " + requestReference + " failed to execute",
                        responseBody);
            }
        };

        groupNameById.forEach((groupId, groupName) -> aadBatchHandler
                .registerRequest(groupName, requestUriBuilder("/groups/" + groupId + "/members").toString(true)));

        aadBatchHandler.run();
        // Merging runs only after every batch result is in, because it needs all MembershipItems
        // and the full subgroup map.
        if (useNestedGroups) {
            subgroupIdsByGroupId.keySet().forEach((parentGroupId) -> {
                // need to have a visited map for each root parent group
                var visitedGroupIds = new HashMap<String, Boolean>();
                // Drill down every group and its subgroups to merge subgroup memberships with their parent group.
                recursivelyUpdateMemberships(parentGroupId, subgroupIdsByGroupId, memItemByGroupId, parentGroupId, visitedGroupIds);
            });

        }
        // Every fetched group is handed over once, already holding its merged subgroup members.
        memItemByGroupId.values().forEach(membershipHandler::handleMembership);

    }

    /**
     * Visits subgroups depth first before moving this group's members to parentId, so deeper
     * members have already reached the subgroup. For A→B→C: C goes into B, B into A, and finally A
     * into A, which transferMembers ignores. The visited map ends cycles, so in A→B→A the second A
     * is skipped.
     */
    private void recursivelyUpdateMemberships(String groupId, Map<String, List<String>> subgroupIdsByGroupId,
        Map<String, MembershipItem> memItemByGroupId, String parentId, Map<String, Boolean> visitedGroupIds) {

        visitedGroupIds.put(groupId, true);

        // recurse into each not yet visited subgroup,
        // then transfer this group's members to its parent
        if (subgroupIdsByGroupId.get(groupId) != null){
            subgroupIdsByGroupId.get(groupId).forEach(subgroupId -> {
                if (!visitedGroupIds.containsKey(subgroupId)){
                    recursivelyUpdateMemberships(subgroupId, subgroupIdsByGroupId, memItemByGroupId, groupId, visitedGroupIds);
                }
            });
        }

        // A subgroup outside the included groups has no MembershipItem, so its members cannot be
        // merged and only a warning is logged.
        if(memItemByGroupId.get(groupId) != null && memItemByGroupId.get(parentId) != null){
            transferMembers(memItemByGroupId.get(groupId),memItemByGroupId.get(parentId));
        } else if (memItemByGroupId.get(groupId) == null) {
            log.warn("Group with ID {}'s MembershipItem object is null. This is commonly caused by having nested groups where the parent group specified in user/group filtering, but the subgroups are not.", groupId);
        } else {
            log.warn("Parent with ID {}'s MembershipItem object is null. Please contact Obredor SSO Enterprise support for help with this error.", parentId);
        }
    }

    private void transferMembers(MembershipItem from, MembershipItem to) {
        // Returns when the names match, which happens when the root group is passed as its own
        // parent.
        if (from.getName().equals(to.getName())) {
            return;
        }

        // Duplicates are found through UserMember's equals and hashCode, so a user already in the
        // target is not added twice.
        Map<UserMember,Boolean> toUserMap = new HashMap<>();

        to.getUserCollection().getUsers().forEach(user -> {
            toUserMap.put(user, true);
        });

        from.getUserCollection().getUsers().forEach(user -> {
            if(!toUserMap.containsKey(user)) {
                to.getUserCollection().getUsers().add(user);
            }
        });

    }

    private UserItem toUserItem(JSONObject jsonUser) {
        // Users without any usable name return null, and findAllUsers drops them.
        final String userName = getUsername(jsonUser);
        if (userName != null) {
            final String userPrincipalName = jsonUser.isNull("userPrincipalName") ? null
                    : jsonUser.getString("userPrincipalName");
            final String mail = jsonUser.isNull("mail") ? null : jsonUser.getString("mail");
            UserItem user = new UserItem();
            user.setFirstName(jsonUser.getString("givenName"));
            user.setLastName(jsonUser.getString("surname"));
            user.setDisplayName(jsonUser.getString("displayName"));
            user.setUserType(UserItem.UserType.fromAzure(jsonUser.getString("userType")));
            // Some users may not have any value for e-mail field, in this case fallback to userPrincipalName
            user.setEmail(mail != null ? mail : userPrincipalName);
            user.setActive(jsonUser.getBoolean("accountEnabled"));
            user.setKey(jsonUser.getString("id"));
            user.setName(userName);
            // The UPN is kept as the fallback name even when the chosen name is the mail or SAM
            // account name.
            user.setFallbackName(userPrincipalName);

            log.debug("Sync user from AzureAD key: '" + user.getKey() + "', username: '" + user.getName()
                    + "' email: '" + user.getEmail() + "', displayName: '" + user.getDisplayName() + "', firstName: '"
                    + user.getFirstName() + "', lastName: '" + user.getLastName() + "', isActive: '" + user.isActive()
                    + "', userType: " + user.getUserType() + "'");

            return user;
        } else {
            return null;
        }

    }

    /**
     * Checks in order: the SAM name when requested and present; the mail when MAIL is selected;
     * the mail for guest users; the userPrincipalName; the mail; then null. A member user with
     * both UPN and mail gets the mail only under MAIL, otherwise the UPN.
     */
    String getUsername(JSONObject jsonUser) {
        if (!jsonUser.isNull("onPremisesSamAccountName") && (isUseSAMAccountName || usernameSelectionAttribute.equals(UsernameSelectionAttribute.SAM_ACCOUNT_NAME))) {
            return jsonUser.getString("onPremisesSamAccountName");
        } else if (!jsonUser.isNull("mail") && usernameSelectionAttribute.equals(UsernameSelectionAttribute.MAIL)) {
            return jsonUser.getString("mail");
        } else if (!jsonUser.isNull("userType") && (UserItem.UserType.fromAzure(jsonUser.getString("userType")) == UserItem.UserType.GUEST) && !jsonUser.isNull("mail")) {
            return jsonUser.getString("mail");
        } else  if (!jsonUser.isNull("userPrincipalName")) {
            return jsonUser.getString("userPrincipalName");
        } else if (!jsonUser.isNull("mail")) {
            return jsonUser.getString("mail");
        } else {
            return null;
        }
    }

    private ConnectorURIBuilder requestUriBuilder(String path) {
        final ConnectorURIBuilder builder = ConnectorURIBuilder.builder(adminBaseUrl + path);
        // With top=100, "/v1.0/users" gets $top=100; paths ending in "$batch" never get it, and
        // top ≤ 0 adds it nowhere.
        if (top > 0 && !path.endsWith("$batch")) {
            builder.queryParam("$top", String.valueOf(top));
        }
        return builder;
    }

    private void throwConnectorException(final int status, final String message, final JSONObject responseItem) {
        // This always throws; the method exists so that the batch onError callback can raise the
        // error.
        throw new ConnectorApiException(status, message, responseItem);
    }

    public String getTenantId() {
        return this.tenantId;
    }

}
