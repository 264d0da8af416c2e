/*
 * Exposes a POST endpoint that lets a system administrator run one cleanup action against a single
 * named user. doPost passes the request through sysadminOnly and then into run inside a Try.
 * Inside run, the administrator check is repeated, the license is verified, and the user is looked
 * up through the host app's crowd service. The action then goes to the injected
 * InactiveUserCleanerV2, either to change the user's active state or to manage their groups. The
 * host app is fixed at construction, while the cleaner can be replaced later through its setter.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v2;

import com.atlassian.annotations.PublicApi;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import io.vavr.control.Try;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.obredor.atlaskerb.hostapp.CleanupHostApp;
import org.obredor.atlaskerb.hostapp.CleanupHostAppFactoryV2;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.ExecuteSingleUserAttributesV2;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserCleanupResultV2;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.usercleanup.v2.InactiveUserCleanerV2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import static org.obredor.atlaskerb.rest.util.ResponseUtils.errorWithMessageInJson;
import static org.obredor.atlaskerb.rest.util.ResponseUtils.sysadminOnly;

@Path("execute-single-user")
@PublicApi
public class ExecuteSingleUserV2 {
  
  
  private static final Logger log = LoggerFactory.getLogger(ExecuteSingleUserV2.class);
  
  private final UserManager userManager;
  /**
   * Obtained once from the factory in the constructor and reused for every request.
   */
  private final CleanupHostApp<UserCleanupResultV2> hostApp;
  
  /**
   * Not final because setInactiveUserCleaner can overwrite the constructor-injected instance after
   * construction; run always reads this field.
   */
  private InactiveUserCleanerV2 inactiveUserCleanerV2;
  
  @Autowired
  @Inject
  public void setInactiveUserCleaner(InactiveUserCleanerV2 inactiveUserCleaner) {
    this.inactiveUserCleanerV2 = inactiveUserCleaner;
  }
  
  @Autowired
  @Inject
  public ExecuteSingleUserV2(@ComponentImport UserManager userManager,
                             CleanupHostAppFactoryV2 hostAppFactory,
                             InactiveUserCleanerV2 inactiveUserCleaner) {
    this.userManager = userManager;
    this.hostApp = hostAppFactory.getInstance();
    this.inactiveUserCleanerV2 = inactiveUserCleaner;
  }
  
  /**
   * Resends the user's existing name, display name and email with true as the last argument. Any
   * exception is reduced to a 400 with a fixed message, and the cause is dropped.
   */
  private Response activateUser(Directory userDirectory, User user) {
    
    try {
      hostApp.updateUser(userDirectory, user.getName(), user.getDisplayName(), user.getEmailAddress(), true );
    } catch (Exception e) {
      return errorWithMessageInJson(Response.Status.BAD_REQUEST, "Failed to activate user");
    }
    return Response.ok().build();
  }
  
  private Response deactivateUser(Directory userDirectory, User user) {
    // deactivateUser
    if (!hostApp.getInactiveUserCleaner().deactivateUser(userDirectory, user)) {
      return errorWithMessageInJson(Response.Status.BAD_REQUEST, "Failed to deactivate user");
    }
    
    return Response.ok().build();
  }
  
  private Directory getUserDirectory(User user) {
    // Linear scan over all directories, matching on the user's directory id. If nothing matches,
    // the method returns null.
    Optional<Directory> dirStream = hostApp.getCrowdDirectoryService().findAllDirectories().stream()
            .filter(directory -> directory.getId() == user.getDirectoryId())
            .findFirst();
    
    return dirStream.orElse(null);
  }
  
  
  private Response run(UserProfile userProfile,
                       UserManager userManager,
                       ExecuteSingleUserAttributesV2 executeSingleUserAttributes) {
    // Repeats the administrator check on the resolved profile and answers 403 when it fails.
    if (!userManager.isSystemAdmin(userProfile.getUserKey())) {
      return errorWithMessageInJson(Response.Status.FORBIDDEN, "Missing access privileges");
    }
    
    // Runs before the user lookup, so a failure here skips the action. An exception escapes run
    // and becomes the 500 in doPost.
    hostApp.verifyLicense();
    
    User user = hostApp.getCrowdService().getUser(executeSingleUserAttributes.getUser());
    List<String> groups = executeSingleUserAttributes.getGroups();
    String action = executeSingleUserAttributes.getAction();
    
    // An unknown username comes back as null and is reported as 400 "Unspecified user". groups and
    // action are read first, but they are not used on this path.
    if (user == null) {
      return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, "Unspecified user");
    }
    
    try {
      // The comparison ignores case, so "Deactivate" is passed on unchanged to
      // activateOrDeactivateUser. Any other value, including null, is treated as a group operation
      // using the supplied groups list.
      if ("activate".equalsIgnoreCase(action) || "deactivate".equalsIgnoreCase(action)) {
        inactiveUserCleanerV2.activateOrDeactivateUser(user, action);
      } else {
        inactiveUserCleanerV2.manageUserGroups(user, groups, action);
      }
    } catch (Exception e) {
      // Cleaner failures become a 400 whose body is the exception message. Only failures outside
      // this block reach the 500 fallback in doPost.
      return errorWithMessageInJson(Response.Status.BAD_REQUEST, e.getMessage());
    }
    
    return Response.ok().build();
  }
  
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response doPost(@Context HttpServletRequest request, ExecuteSingleUserAttributesV2
          executeSingleUserAttributes) {
    // Any exception thrown by run is logged and replaced with an empty 500 response, so no
    // exception leaves the endpoint.
    return sysadminOnly(request, userManager).wrap(profile ->
            Try.of(() -> run(profile, userManager, executeSingleUserAttributes))
                    .onFailure(e -> log.error("Encountered an exception while attempting to cleanup user. ", e))
                    .getOrElse(Response.serverError().<String>build())
    );
  }
  
}
