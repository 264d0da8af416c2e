/*
 * Serves stored user-cleanup run results as JSON to system administrators. Both the POST body and
 * the GET query parameters are turned into CleanupLogAttributesV2 and go through run, which
 * fetches a list of runs. When includeUsers is set, run also refreshes each affected user's
 * licence and active status. GET /{filenameId} loads one log and annotates each affected user with
 * application roles, active state, and which target groups still contain them. hostApp is not
 * injected directly; it is taken from whichever InactiveUserCleanerV2 is assigned first, through
 * the constructor or the setter. Every entry point turns exceptions and JSON failures into a 500.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v2;

import com.atlassian.annotations.PublicApi;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import io.vavr.control.Try;

import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.obredor.atlaskerb.hostapp.CleanupHostApp;
import org.obredor.atlaskerb.hostapp.CleanupHostAppFactoryV2;
import org.obredor.atlaskerb.hostapp.DefaultCleanupHostApp;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserSummary;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.CleanupLogAttributesV2;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserCleanupResultV2;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserSummaryV2;
import org.obredor.atlaskerb.usercleanup.v2.InactiveUserCleanerV2;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import static org.obredor.atlaskerb.rest.util.ResponseUtils.errorWithMessageInJson;
import static org.obredor.atlaskerb.rest.util.ResponseUtils.sysadminOnly;

/**
 * GetCleanupLogsV2 provides access to cleanup logs.
 * <p>
 * The result is returned as a Response JSON string.
 */
@Path("cleanup-logs")
@PublicApi
public class GetCleanupLogsV2 {
  
  
  private static final Logger log = LoggerFactory.getLogger(GetCleanupLogsV2.class);
  
  private final UserManager userManager;
  /**
   * Derived from the cleaner's getHostApp and stays null until a non-null cleaner is assigned. It
   * is non-final because the setter may fill it in later.
   */
  private CleanupHostApp<UserCleanupResultV2> hostApp;
  private final JsonWrapper jsonWrapper;
  private InactiveUserCleanerV2 inactiveUserCleanerV2;
  
  CleanupHostAppFactoryV2 cleanupHostAppFactoryV2;
  
  @Autowired
  @Inject
  public GetCleanupLogsV2(@ComponentImport UserManager userManager,
                          JsonWrapper jsonWrapper
          , InactiveUserCleanerV2 inactiveUserCleanerV2
  ) {
    this.userManager = userManager;
    this.jsonWrapper = jsonWrapper;
    log.info("GetCleanupLogsV2 constructor");
    this.inactiveUserCleanerV2 = inactiveUserCleanerV2;
    
    // With a null cleaner, hostApp stays null instead of dereferencing the cleaner.
    if (this.inactiveUserCleanerV2 != null) {
      this.hostApp = inactiveUserCleanerV2.getHostApp();
    }
  }
  
  @Autowired
  public void setInactiveUserCleaner(InactiveUserCleanerV2 inactiveUserCleaner) {
    log.info("GetCleanupLogsV2 setInactiveUserCleaner");
    // Only the first non-null cleaner is kept. A constructor-injected cleaner is never replaced
    // here, and passing null while the field is empty changes nothing.
    if (this.inactiveUserCleanerV2 == null) {
      this.inactiveUserCleanerV2 = inactiveUserCleaner;
      if (this.inactiveUserCleanerV2 != null) {
        this.hostApp = inactiveUserCleanerV2.getHostApp();
      }
    }
  }
  
  private Response run(UserProfile userProfile,
                       UserManager userManager,
                       CleanupLogAttributesV2 cleanupLogAttributes,
                       HttpServletRequest req
  ) {
    // Repeats the administrator check inside the sysadminOnly wrapper and answers 403 when it
    // fails.
    if (!userManager.isSystemAdmin(userProfile.getUserKey())) {
      return errorWithMessageInJson(Response.Status.FORBIDDEN, "Missing access privileges");
    }
    log.info("GetCleanupLogsV2 this.inactiveUserCleanerV2.getCleanupLog");
    // The attributes decide which runs come back; the resulting array is serialized as returned,
    // except for the optional per-user enrichment below.
    UserCleanupResultV2[] cleanupLog = this.inactiveUserCleanerV2.getCleanupLog(cleanupLogAttributes);
    // For each affected user still found by username, licensed-group membership is recomputed via
    // canLogin with a Principal named after that user. Active state comes from current data, and
    // inGroup is always cleared. Users who no longer exist keep their stored summary.
    if (cleanupLogAttributes.isIncludeUsers()) {
      for (UserCleanupResultV2 res : cleanupLog) {
        for (UserSummary summary : res.getAffectedUsers()) {
          User userWithAttributes = hostApp.getCrowdService().getUser(summary.getUsername());
          if (userWithAttributes != null) {
            Principal principal = () -> {
              if (userWithAttributes == null) return "";
              return userWithAttributes.getName();
            };
            summary.setIsLicensedGroupMember(hostApp.canLogin(principal, req));
            summary.setIsActive(userWithAttributes.isActive());
            summary.setInGroup(false);
          }
        }
      }
    }
    
    // A serialization failure is logged and answered with an empty 500 instead of throwing.
    return jsonWrapper.tryBuildJsonString(cleanupLog).map(jsonString -> Response
            .ok(jsonString, MediaType.APPLICATION_JSON_TYPE).build())
            .onFailure(throwable -> log.error("Failed to build JSON: ", throwable)).getOrElse(Response.serverError().build());
  }
  
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response doPost(@Context HttpServletRequest request,
                         CleanupLogAttributesV2 cleanupLogAttributes
  ) {
    // Any exception escaping run is logged and replaced with an empty 500.
    return sysadminOnly(request, userManager).wrap(profile ->
            Try.of(() -> run(profile, userManager, cleanupLogAttributes, request))
                    .onFailure(e -> log.error("Encountered an exception while atempting to GET cleanup rule. ", e))
                    .getOrElse(Response.serverError().<String>build())
    );
  }
  
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response doGet(@Context HttpServletRequest request,
                        @QueryParam("nofRunsToFetch") @DefaultValue("10") int nofRunsToFetch,
                        @QueryParam("dryRun") @DefaultValue("false") boolean dryRun,
                        @QueryParam("simulateCronDate") @DefaultValue("false") boolean simulateCronDate,
                        @QueryParam("includeAllLogs") @DefaultValue("true") boolean includeAllLogs,
                        @QueryParam("jsmCleanup") @DefaultValue("false") boolean jsmCleanup,
                        @QueryParam("includeUsers") @DefaultValue("false") Boolean includeUsers
  ) {
    
    // includeUsers is a boxed Boolean, so a null is normalised to false before it reaches the
    // attributes object.
    if (includeUsers == null) {
      includeUsers = false;
    }
    
    // Built before the administrator check; from here the request follows exactly the same path as
    // POST.
    CleanupLogAttributesV2 cleanupLogAttributes = new CleanupLogAttributesV2(nofRunsToFetch, dryRun, simulateCronDate,
            includeAllLogs, jsmCleanup, includeUsers);
    
    return sysadminOnly(request, userManager).wrap(profile ->
            Try.of(() -> run(profile, userManager, cleanupLogAttributes, request))
                    .onFailure(e -> log.error("Encountered an exception while attempting to GET cleanup rule. ", e))
                    .getOrElse(Response.serverError().<String>build())
    );
  }
  
  @GET
  @Path("{filenameId}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response doGetSingleLog(@Context HttpServletRequest request,
                                 @PathParam("filenameId") String filenameId) {
    return sysadminOnly(request, userManager).wrap(profile -> {
      UserProfile userProfile = profile;
      
      // 1. Verify if the user is a system admin
      if (!userManager.isSystemAdmin(userProfile.getUserKey())) {
        return errorWithMessageInJson(Response.Status.FORBIDDEN, "Missing access privileges");
      }
      // An unknown filenameId yields null and is answered with an empty 404.
      UserCleanupResultV2 cleanupLog = inactiveUserCleanerV2.getCleanupLogByFilenameId(filenameId);
      
      // If the cleanup log is not found, return a 404 Not Found response
      if (cleanupLog == null) {
        return Response.status(Response.Status.NOT_FOUND).build();
      }
      
      
      // 2. For each group find eligible members for removal
      Map<String, Set<String>> groupToUserNamesMap = new HashMap<>();
      if (cleanupLog.getGroupsToRemove() != null) {
        for (String group : cleanupLog.getGroupsToRemove()) {
          Iterable<User> usersInGroup = this.inactiveUserCleanerV2.searchUsersBasedOnEligibleGroupNames(true, new String[]{group}, NullRestrictionImpl.INSTANCE, -1);
          Set<String> userNames = new HashSet<>();
          for (User user : usersInGroup) {
            userNames.add(user.getName());
          }
          groupToUserNamesMap.put(group, userNames);
        }
      } else {
        // A missing group list becomes an empty array, so the JSON shows an empty list and the
        // per-user check takes the no-groups branch.
        cleanupLog.setGroupsToRemove(new String[0]);
      }
      
      
      // If affectedUsersV2 is null, set it to an empty UserSummaryV2 array
      // 3. Loop through all the affected users, add the relevat information for the response.
      if (cleanupLog.getAffectedUsersV2() != null) {
        for (UserSummaryV2 summary : cleanupLog.getAffectedUsersV2()) {
          User userWithAttributes = hostApp.getCrowdService().getUser(summary.getUsername());
          if (userWithAttributes != null) {
            Principal principal = () -> {
              if (userWithAttributes == null) return "";
              return userWithAttributes.getName();
            };
            
            // Application roles are only filled in when the host app is a DefaultCleanupHostApp;
            // for other host apps, roles keep whatever the stored log holds.
            if (hostApp instanceof DefaultCleanupHostApp) {
              Set<String> userApplicationRoles = ((DefaultCleanupHostApp) hostApp).getUserApplicationRoles(userWithAttributes);
              Set<String> userApplicationRolesMaped = new HashSet<>();
              for (String userApplicationRole : userApplicationRoles) {
                userApplicationRolesMaped.add(userApplicationRole);
              }
              summary.setRoles(userApplicationRolesMaped);
            }
            
            // A user still found in a group's set counts as not removed from it, otherwise as
            // removed. Example: groupsToRemove {a, b} with the user still listed only under a
            // gives inGroup true, notRemovedFromGroups {a} and removedFromGroups {b}.
            if (cleanupLog.getGroupsToRemove() != null && cleanupLog.getGroupsToRemove().length > 0) {
              boolean isInGroup = false;
              Set<String> notRemovedFromGroups = new HashSet<>();
              Set<String> removedFromGroups = new HashSet<>();
              for (String group : cleanupLog.getGroupsToRemove()) {
                // we have stored all  the usernames in a group in a map, eligibleGroupName-->Set<userUsernames>
                Set<String> userNamesInGroup = groupToUserNamesMap.get(group);
                // A group with no entry in the map is treated the same as one that no longer
                // contains the user.
                if (userNamesInGroup != null && userNamesInGroup.contains(userWithAttributes.getName())) {
                  isInGroup = true;
                  notRemovedFromGroups.add(group); // Add group that the user was not removed from
                } else {
                  removedFromGroups.add(group); // Add group that the user was removed from
                }
              }
              
              summary.setInGroup(isInGroup);
              summary.setNotRemovedFromGroups(notRemovedFromGroups.toArray(new String[0])); // Add groups not removed from
              summary.setRemovedFromGroups(removedFromGroups.toArray(new String[0])); // Add groups removed from
              
            } else {
              summary.setInGroup(false);
            }
            // Reflects the user's current active flag, not the value recorded when the cleanup
            // ran.
            summary.setIsActive(userWithAttributes.isActive());
          }
        }
      } else {
        // A missing summary array becomes an empty one, so the JSON always contains the field.
        cleanupLog.setAffectedUsersV2(new UserSummaryV2[0]);
      }
      
      // 4. Convert the cleanup log to a JSON string and return it in the response.
      return jsonWrapper.tryBuildJsonString(cleanupLog)
              .map(jsonString -> Response.ok(jsonString, MediaType.APPLICATION_JSON_TYPE).build())
              .onFailure(throwable -> log.error("Failed to build JSON: ", throwable))
              .getOrElse(Response.serverError().build());
    });
  }
}
