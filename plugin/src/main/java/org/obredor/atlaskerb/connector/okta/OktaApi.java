/*
 * Reads users, groups and group memberships from an Okta organisation's REST API and passes each
 * converted item to a handler supplied by the caller. Each listing builds its first URL with
 * requestBuilder and fetches a page through OktaHttpClient. It then takes the next page's URL from
 * the Link header and repeats until no next link remains. User and group JSON is mapped into the
 * connector's UserItem, GroupItem and MembershipItem models, and absent profile attributes become
 * empty strings. The base URL and page size come from system properties that are read once, in the
 * constructor.
 */
package org.obredor.atlaskerb.connector.okta;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;

import io.vavr.collection.HashSet;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.connector.ConnectorHttpClient;
import org.obredor.atlaskerb.connector.ConnectorURIBuilder;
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

public class OktaApi implements ConnectorAPI {

  private final OktaHttpClient client;
  private final String baseUrl;
  /**
   * Page size sent as the limit query parameter; zero or negative values, including the default
   * -1, leave the parameter off.
   */
  private final int limit;
  private final Logger log = LoggerFactory.getLogger(getClass());

  private final UsernameSelectionAttribute usernameSelectionAttribute;

  public OktaApi(String domain, String token, UsernameSelectionAttribute usernameSelectionAttribute){
    this.client = new OktaHttpClient(domain, token);
    // The connector.okta.url system property replaces the whole base URL; without it, the https
    // scheme is put in front of the configured domain.
    this.baseUrl = System.getProperty("connector.okta.url", "https://"+domain);
    this.limit = Integer.parseInt(System.getProperty("connector.okta.limit", "-1"));
    this.usernameSelectionAttribute = usernameSelectionAttribute;
  }

  @Override
  public void findAllUsers(UserHandler userHandler) throws InterruptedException {
    String nextLink = requestBuilder("/api/v1/users").toString();
    // Interruption is checked once per page, before its request, so a page already fetched is
    // always handed to the handler in full.
    do {
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedException("findAllUsers aborting");
      }

      ConnectorHttpClient.Response response = client.httpGet(nextLink);
      // The next link is read before the body is parsed, so the loop condition is settled for this
      // page.
      nextLink = getNextLink(response.getHeaderFields());
      JSONArray responseJson = response.getAsJSONArray();
      for(int i=0;i<responseJson.length();i++){
        JSONObject userJson = (JSONObject) responseJson.get(i);
        UserItem user = toUserItem(userJson);
        userHandler.handleUser(user);
      }
    } while(nextLink != null);
  }

  @Override
  public void findAllGroups(GroupHandler groupHandler) throws InterruptedException {
    String nextLink = requestBuilder("/api/v1/groups").toString();
    do {
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedException("findAllGroups aborting");
      }

      ConnectorHttpClient.Response response = client.httpGet(nextLink);
      nextLink = getNextLink(response.getHeaderFields());
      JSONArray responseJson = response.getAsJSONArray();
      for(int i=0;i<responseJson.length();i++){
        JSONObject groupJson = (JSONObject) responseJson.get(i);
        JSONObject profileJson = groupJson.getJSONObject("profile");
        GroupItem group = new GroupItem();
        group.setName(profileJson.getString("name"));
        // Group descriptions are optional in the profile, so a missing one becomes an empty
        // string.
        group.setDescription(missingAttributeSafeguard(profileJson,"description"));
        group.setId(groupJson.getString("id"));
        // Every group returned by Okta is reported as active.
        group.setActive(true);
        groupHandler.handleGroup(group);
      }
    } while(nextLink != null);
  }

  @Override
  public void findAllMemberships(Set<UserItem> includedUsers, Set<GroupItem> includedGroups, MembershipHandler membershipHandler, boolean useNestedGroups) throws InterruptedException {
    // Maps group id to name; when includedGroups is null, all groups are fetched first through
    // findAllGroups, otherwise only the supplied groups are walked.
    Map<String,String> groupNameById = new HashMap<>();
    if (includedGroups == null) {
      findAllGroups((g) -> groupNameById.put(g.getId(), g.getName()));
    } else {
      includedGroups.forEach((g) -> groupNameById.put(g.getId(), g.getName()));
    }

    // Builds one MembershipItem per group and hands it over only after every page of that group's
    // members has been collected.
    for (String groupId : groupNameById.keySet()) {
      MembershipItem membershipItem = new MembershipItem();
      membershipItem.setName(groupNameById.get(groupId));
      String nextLink = requestBuilder("/api/v1/groups/" + groupId + "/users").toString();
      do {
        ConnectorHttpClient.Response response = client.httpGet(nextLink);
        nextLink = getNextLink(response.getHeaderFields());
        JSONArray responseJson = response.getAsJSONArray();
        for (int i = 0; i < responseJson.length(); i++) {
          JSONObject userJson = (JSONObject) responseJson.get(i);
          JSONObject profileJson = userJson.getJSONObject("profile");
          UserMember mem = new UserMember();
          membershipItem.getUserCollection().getUsers().add(mem);
          // Members are named by their profile login, whatever usernameSelectionAttribute is set
          // to.
          mem.setName(profileJson.getString("login"));
        }
      } while (nextLink != null);
      membershipHandler.handleMembership(membershipItem);
    }

  }

  @Override
  public void setAvatars(Map<String, String> userNameToId, Path homeDir, String dirName, HostApp hostApp) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Avatars not supported for Okta");
  }

  private ConnectorURIBuilder requestBuilder(String path) {
    ConnectorURIBuilder builder = ConnectorURIBuilder.builder(baseUrl + path);
    if (limit > 0) {
      builder.queryParam("limit", String.valueOf(limit));
    }
    return builder;
  }

  /**
   * Picks the username from the profile. With MAIL selected and a non-null email, the email is
   * used; otherwise the login, then the email, then null. For example, MAIL with a null email and
   * login "u1" gives "u1".
   */
  private String getUsername(JSONObject jsonUser) {

    if(usernameSelectionAttribute.equals(UsernameSelectionAttribute.MAIL) && !jsonUser.isNull("email")) {
      return jsonUser.getString("email");
    }
    if( !jsonUser.isNull("login")){
      return jsonUser.getString("login");
    }

    if(!jsonUser.isNull("email")){
      return jsonUser.getString("email");
    }

    return null;


  }

  private UserItem toUserItem(JSONObject userJson) {

    UserItem user = new UserItem();

    user.setKey(userJson.getString("id"));
    JSONObject profileJson = userJson.getJSONObject("profile");
    String userName = getUsername(profileJson);

    user.setFirstName(missingAttributeSafeguard(profileJson,"firstName"));
    user.setLastName(missingAttributeSafeguard(profileJson,"lastName"));
    user.setEmail(missingAttributeSafeguard(profileJson,"email"));
    user.setName(userName);
    user.setUserType(UserItem.UserType.MEMBER);
    // Only the exact status "ACTIVE" marks the user active; any other status string makes them
    // inactive.
    user.setActive("ACTIVE".equals(userJson.getString("status")));
    // This must run after the first, last and user names are set, because it reads them.
    user.setDisplayName(getOrBuildDisplayName(user));
    user.setFallbackName(profileJson.getString("login"));

    log.debug("Username {} from OktaAPI has status from Okta {}.", user.getName(), userJson.getString("status"));


    return user;
  }

  /**
   * Joins first and last name and trims the result; for example "Ann" and "" give "Ann". When both
   * are empty, it falls back to the user name, or "" if that is null.
   */
  private static String getOrBuildDisplayName(UserItem user) {
    String displayName = (user.getFirstName() + " " + user.getLastName()).trim();
    if (!displayName.isEmpty()) return displayName;

    return user.getName() == null ? "" : user.getName();
  }

  /**
   * isNull is true for both a missing key and a JSON null, and either gives "".
   */
  private static String missingAttributeSafeguard(JSONObject json, String key) {
    return json.isNull(key) ? "" : json.getString(key);
  }

  // Extracts the URL of the rel="next" entry from the "Link" response header, or null if there is none
  private String getNextLink(Map<String,List<String>> headerFields) {
    // The header name is matched case-insensitively. A value is kept only if it contains
    // rel="next" and both angle brackets, and the URL is the text between the first "<" and the
    // first ">". So a value of the form <X>; rel="next" yields X.
    return HashSet.ofAll(headerFields.entrySet())
        .filter((entry) -> StringUtils.equalsIgnoreCase(entry.getKey(), "link"))
        .map(Map.Entry::getValue)
        .map(io.vavr.collection.List::ofAll)
        .getOrElse(io.vavr.collection.List.<String>empty())
        .filter((headerVal) -> headerVal.contains("rel=\"next\"") && headerVal.contains("<") && headerVal.contains(">"))
        .map((headerVal) -> headerVal.substring(headerVal.indexOf("<")+1,headerVal.indexOf(">")))
        .getOrNull();
  }

}
