/*
 * Shows one user of a SCIM directory and lets an administrator restore that user's soft-cleaned
 * group memberships. A GET finds the directory by `tenantId` and answers 404 if there is none. It
 * then fills a template model: the user's nested groups, account data, SCIM attributes (id,
 * external id, created and modified times) and the soft-cleaned group names. A POST runs the
 * restore only when asked, then redirects back to the GET page for the same tenant and user, so a
 * reload never repeats the POST.
 */
package org.obredor.atlaskerb.scim.admin;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimDirectory;
import org.obredor.atlaskerb.wrapper.crowd.CrowdGroupWrapper;
import org.obredor.atlaskerb.wrapper.crowd.CrowdUserWrapper;

public class DirectoryUserAction extends RequireAdminServlet {
  private final ApplicationProperties applicationProperties;
  private final TemplateRenderer renderer;
  private final HostApp hostApp;
  private final ScimConfManager scimConfManager;

  /**
   * All collaborators except `scimConfManager` come from the shared dependency bucket, which is
   * also handed to the base servlet.
   */
  @Inject
  public DirectoryUserAction(
      RequireAdminServletDependencyBucket bucket,
      ScimConfManager scimConfManager
  ) {
    super(bucket);
    this.applicationProperties = bucket.getApplicationProperties();
    this.renderer = bucket.getTemplateRenderer();
    this.hostApp = bucket.getHostApp();
    this.scimConfManager = scimConfManager;
  }

  @Override
  protected void doGetKsso(
      final HttpServletRequestFacade req,
      final HttpServletResponseFacade resp
  ) throws IOException {
    Map<String, Object> model = newModel(req);

    final String tenantId = req.getParameter("tenantId");

    // An empty Option means no SCIM directory is configured for this `tenantId`, and the 404 goes
    // out before any model entries are added.
    final Option<ScimDirectory> maybeDirectory = scimConfManager.getScimDirectory(tenantId);
    if (maybeDirectory.isEmpty()) {
      resp.sendError(404);
      return;
    }

    final ScimDirectory scimDirectory = maybeDirectory.get();

    model.put("topMenu", "connectors");
    model.put("menuItem", "directoryUsers");
    model.put("displayName", applicationProperties.getDisplayName());

    // The username is not checked here: `render` looks it up and turns `UserNotFoundException`
    // into a 404.
    String username = req.getParameter("username");
    model.put("username", username);

    render(scimDirectory, username, resp, model);
  }

  @Override
  protected void doPostKsso(final HttpServletRequestFacade req, final HttpServletResponseFacade resp) throws IOException {
    final String tenantId = req.getParameter("tenantId");
    final String username = req.getParameter("username");

    final Option<ScimDirectory> maybeDirectory = scimConfManager.getScimDirectory(tenantId);
    // A blank username also yields 404, because the restore call and the redirect both need it.
    if (maybeDirectory.isEmpty() || StringUtils.isBlank(username)) {
      resp.sendError(404);
      return;
    }

    // Only the presence of `restoreSoftCleaned` matters, so any value, even an empty one, starts
    // the restore.
    if (req.getParameter("restoreSoftCleaned")!= null) {
      scimConfManager.restoreSoftCleanedMemberships(tenantId, username);
    }

    // Both parameters are URL-encoded as UTF-8 form values (a space becomes "+"), so names with
    // spaces or "&" survive the round trip to the relative "user" page.
    resp.sendRedirect("user?tenantId=" + URLEncoder.encode(tenantId, StandardCharsets.UTF_8.name()) +
      "&username=" + URLEncoder.encode(username, StandardCharsets.UTF_8.name()));
  }

  private void render(ScimDirectory scimDirectory, String username, HttpServletResponseFacade resp,
                      Map<String, Object> model) throws IOException {
    try {
      Directory dir = scimDirectory.getDirectory();
      final DirectoryManager directoryManager = hostApp.getDirectoryManager();

      // Asks for the names of groups that are parents of the named user, starting at 0; -1 is
      // Crowd's all-results limit, so every membership is returned.
      final MembershipQuery<String> membershipQuery = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
        .parentsOf(EntityDescriptor.user())
        .withName(username)
        .startingAt(0)
        .returningAtMost(-1);

      // The nested search also returns groups reached through group-in-group membership, not just
      // direct parents.
      List<String> groupNames = directoryManager.searchNestedGroupRelationships(dir.getId(), membershipQuery);

      List<CrowdGroupWrapper> userGroups = groupNames.stream()
        .map(groupName -> {
          // `findGroupByName` throws checked exceptions that a stream lambda cannot pass on, so
          // they are wrapped; a group missing at this point aborts the whole page.
          try {
            return directoryManager.findGroupByName(dir.getId(), groupName);
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        }).map(CrowdGroupWrapper::new)
        .collect(Collectors.toList());

      model.put("groups", userGroups);

      // This lookup is the one that raises `UserNotFoundException` for an unknown username, which
      // the catch below maps to 404.
      final UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(dir.getId(), username);
      final CrowdUserWrapper user = new CrowdUserWrapper(userWithAttributes);
      model.put("currentScimDirectory", scimDirectory);
      model.put("userAccount", user);
      model.put("uid", getUid(user));
      model.put("atlassianExternalId", userWithAttributes.getExternalId());
      // Crowd's own external id and the identity provider's id, kept in the `ksso.scim.extId`
      // attribute, are shown side by side.
      model.put("idpExternalId", user.getValue("ksso.scim.extId"));
      model.put("created", getCreated(user));
      model.put("lastModified", getLastModified(user));
      model.put("isActive", user.isActive());
      model.put("dateTool", new DateTool());
      // `toJavaList` turns the vavr collection into a `java.util.List` for the template.
      model.put("softCleanedGroups", scimConfManager.findSoftCleanedGroupNames(scimDirectory.getTenantId(), username).toJavaList());

      // Content type and UTF-8 encoding are set before `getWriter`, because a servlet writer takes
      // its encoding when it is created.
      resp.setContentType("text/html");
      resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
      renderer.render("templates/atlaskerb/scim/user-details.vm", model, resp.getWriter());
    } catch (DirectoryNotFoundException | OperationFailedException e) {
      throw new RuntimeException(e);
    } catch (UserNotFoundException e) {
      resp.sendError(404, "No such user found");
    }
  }

  /**
   * The SCIM resource id is read from the `ksso.scim.id` user attribute.
   */
  private String getUid(CrowdUserWrapper user) {
    return user.getValue("ksso.scim.id");
  }

  // Timestamps are stored as epoch milliseconds; missing values fall back to the epoch
  private Date getCreated(CrowdUserWrapper user) {
    // For example, "86400000" becomes a Date one day after the epoch; a value that is not a number
    // makes `parseLong` throw and fails the page.
    return Option.of(user.getValue("ksso.scim.created"))
      .map(v -> new Date(Long.parseLong(v)))
      .getOrElse(new Date(0L));
  }

  /**
   * Works like `getCreated`, but reads the `ksso.scim.lastModified` attribute.
   */
  private Date getLastModified(CrowdUserWrapper user) {
    return Option.of(user.getValue("ksso.scim.lastModified"))
      .map(v -> new Date(Long.parseLong(v)))
      .getOrElse(new Date(0L));
  }

}
