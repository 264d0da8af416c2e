/*
 * Lists the users of one SCIM directory fifty at a time and lets an administrator delete a user. A
 * GET finds the directory by `tenantId`, reads an optional `filter` and `start-index`, and turns
 * the filter into a Crowd search restriction. `render` runs the paged search and puts the rows and
 * paging indices into the users template. A POST deletes the named user when `operation` is
 * `deleteUser`. It then redirects to the list with the same tenant, filter and start index, so the
 * admin returns to the same page.
 */
package org.obredor.atlaskerb.scim.admin;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimDirectory;
import org.obredor.atlaskerb.wrapper.crowd.CrowdUserWrapper;

public class DirectoryUsersAction extends RequireAdminServlet {

  private final ApplicationProperties applicationProperties;
  private final TemplateRenderer renderer;
  private final HostApp hostApp;

  private final ScimConfManager scimConfManager;

  /**
   * Only `scimConfManager` is injected directly; the other collaborators are taken from the
   * bucket.
   */
  @Inject
  public DirectoryUsersAction(RequireAdminServletDependencyBucket bucket, ScimConfManager scimConfManager
  ) {
    super(bucket);
    this.applicationProperties = bucket.getApplicationProperties();
    this.renderer = bucket.getTemplateRenderer();
    this.hostApp = bucket.getHostApp();
    this.scimConfManager = scimConfManager;
  }

  @Override
  protected void doGetKsso(
    HttpServletRequestFacade req,
    HttpServletResponseFacade resp
  ) throws IOException {
    Map<String, Object> model = newModel(req);
    String tenantId = req.getParameter("tenantId");
    String filter = req.getParameter("filter");

    // An unknown `tenantId` stops the request with 404 before the model is used.
    final Option<ScimDirectory> maybeDirectory = scimConfManager.getScimDirectory(tenantId);
    if (maybeDirectory.isEmpty()) {
      resp.sendError(404);
      return;
    }

    final ScimDirectory scimDirectory = maybeDirectory.get();

    // With no `start-index` parameter the list starts at 0; a value that is not a number makes
    // `parseInt` throw.
    int startIndex = 0;
    if (req.getParameter("start-index") != null) {
      startIndex = Integer.parseInt(req.getParameter("start-index"));
    }

    model.put("topMenu", "connectors");
    model.put("menuItem", "scimDirectoryUsers");
    model.put("displayName", applicationProperties.getDisplayName());
    // The raw filter is put back into the model so the page can show what was searched.
    model.put("userFilter", filter);

    final SearchRestriction filterRestriction;
    // A filter of only whitespace counts as none. Otherwise a user matches if the display name or
    // the email contains the text: "ann" matches display name "Joanne" or any email containing
    // "ann".
    if (filter != null && !filter.trim().isEmpty()) {
      filterRestriction = new BooleanRestrictionImpl(
        BooleanRestriction.BooleanLogic.OR,
        new TermRestriction(
          UserTermKeys.DISPLAY_NAME,
          MatchMode.CONTAINS,
          filter
        ),
        new TermRestriction(
          UserTermKeys.EMAIL,
          MatchMode.CONTAINS,
          filter
        )
      );
    } else {
      // With no filter the null restriction applies, and every user in the directory is a
      // candidate.
      filterRestriction = NullRestrictionImpl.INSTANCE;
    }

    render(scimDirectory, resp, model, filterRestriction, startIndex);
  }

  @Override
  protected void doPostKsso(final HttpServletRequestFacade req, final HttpServletResponseFacade resp) throws IOException {
    final String tenantId = req.getParameter("tenantId");
    final String operation = req.getParameter("operation");
    // This form posts `userName` with a capital N, unlike the `username` parameter of the
    // single-user page.
    final String userName = req.getParameter("userName");

    final Option<ScimDirectory> maybeDirectory = scimConfManager.getScimDirectory(tenantId);
    if (maybeDirectory.isEmpty()) {
      resp.sendError(404);
      return;
    }

    final ScimDirectory scimDirectory = maybeDirectory.get();

    // Any other `operation` value, or none, skips the delete and only redirects.
    if ("deleteUser".equals(operation)) {
      final DirectoryManager directoryManager = hostApp.getDirectoryManager();
      // Any failure while removing the user is rethrown unchecked, so no redirect is sent.
      try {
        directoryManager.removeUser(scimDirectory.getDirectoryId(), userName);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    // Filter and start index are carried over only when non-empty; each value is URL-encoded as
    // UTF-8.
    String query = "?tenantId=" + URLEncoder.encode(tenantId, StandardCharsets.UTF_8.name());

    String filter = req.getParameter("filter");
    if (StringUtils.isNotEmpty(filter)) {
      query += "&filter=" + URLEncoder.encode(filter, StandardCharsets.UTF_8.name());
    }

    String startIndex = req.getParameter("start-index");
    if (StringUtils.isNotEmpty(startIndex)) {
      query += "&start-index=" + URLEncoder.encode(startIndex, StandardCharsets.UTF_8.name());
    }

    // The redirect is relative, to the "users" list next to this servlet.
    resp.sendRedirect("users" + query);
  }

  private void render(
    ScimDirectory scimDirectory,
    HttpServletResponseFacade resp,
    Map<String, Object> model,
    SearchRestriction restriction,
    int startIndex
  ) throws IOException {
    try {
      DirectoryManager directoryManager = hostApp.getDirectoryManager();
      Directory dir = scimDirectory.getDirectory();

      // The page size is also the step for the previous-page index.
      int maxResults = 50;
      List<User> directoryUsers = directoryManager.searchUsers(
        dir.getId(),
        new UserQuery<>(
          User.class,
          restriction,
          startIndex,
          maxResults
        )
      );

      List<CrowdUserWrapper> users = new ArrayList<>();
      for (User user : directoryUsers) {
        users.add(new CrowdUserWrapper(user));
      }

      model.put("currentScimDirectory", scimDirectory);
      model.put("directoryUsers", users);

      // The indices are one-based for display: start 0 with 50 users gives 1 to 50; an empty first
      // page gives 1 to 0.
      model.put("firstIndex", startIndex + 1);
      model.put("lastIndex", startIndex + users.size());

      // A full page suggests there may be more results
      boolean isMore = maxResults == users.size();
      boolean isFirst = startIndex == 0;
      if (isMore) {
        // The next page starts right after the rows shown, so start 50 with a full page of 50
        // gives `nextIndex` 100.
        model.put("nextIndex", startIndex + users.size());
      }
      // `prevIndex` steps back one page size, so start 100 gives 50; on the first page the key is
      // left out of the model.
      if (!isFirst) {
        model.put("prevIndex", startIndex - maxResults);
      }

      // The encoding must be set before `getWriter` for the rendered HTML to come out as UTF-8.
      resp.setContentType("text/html");
      resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
      renderer.render("templates/atlaskerb/scim/users.vm", model, resp.getWriter());

    } catch (DirectoryNotFoundException | OperationFailedException e) {
      throw new RuntimeException(e);
    }
  }
}
