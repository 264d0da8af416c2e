/*
 * Serves an admin page that lists groups across all directories and lets the admin delete them.
 * The listing merges same-named groups (ignoring case) into one GroupInDirectory entry that
 * records every directory holding the group. Each directory entry carries whether it is writable
 * and, when fewer than 100 groups are found, the group's attributes. An optional groupName request
 * parameter narrows the listing to that exact name. POST removes a group from one directory or
 * through the crowd service, refuses to do so when the logged-in user is a member, and re-renders
 * the listing with any error message through the same modelAndRender path as GET.
 */
package org.obredor.atlaskerb.dircopy;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.group.InternalDirectoryGroup;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.velocity.model.DirectoryDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageGroupsInDirectoriesServlet extends RequireAdminServlet {
  private static final Logger log = LoggerFactory.getLogger(ManageGroupsInDirectoriesServlet.class);
  private final TemplateRenderer renderer;
  private final ApplicationProperties applicationProperties;
  private final HostApp hostApp;
  private final DirectoryManager directoryManager;

  @Inject
  public ManageGroupsInDirectoriesServlet(RequireAdminServletDependencyBucket bucket) {
    super(bucket);
    this.renderer = bucket.getTemplateRenderer();
    this.applicationProperties = bucket.getApplicationProperties();
    this.hostApp = bucket.getHostApp();
    this.directoryManager = hostApp.getDirectoryManager();
  }

  protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    // Null error fields mean the page shows no error.
    modelAndRender(req, resp, null, null);
  }

  /**
   * Shared by GET and POST; errorMessage and errorGroup come only from a POST that failed or was
   * refused.
   */
  private void modelAndRender(
      HttpServletRequestFacade req, HttpServletResponseFacade resp, String errorMessage, String errorGroup)
      throws IOException {

    Map<String, Object> model = newModel(req);
    model.put("topMenu", "dark-features");
    model.put("menuItem", "manageGroupsInDirectories");
    model.put("contextPath", req.getContextPath());
    model.put("displayName", applicationProperties.getDisplayName());
    model.put("errorMessage", errorMessage);
    model.put("errorGroup", errorGroup);

    // When present, this parameter switches the query from every group to an exact name match and
    // is echoed back into the model.
    String groupName = req.getParameter("groupName");

    // Get the groups from the directories
    ArrayList<Group> allGroupsInDirectories = new ArrayList<>();
    List<Directory> directories = hostApp.getCrowdDirectoryService().findAllDirectories();

    EntityQuery<InternalDirectoryGroup> groupQuery = QueryBuilder
        .queryFor(InternalDirectoryGroup.class, EntityDescriptor.group())
        .returningAtMost(-1);
    if (groupName != null) {
      model.put("groupName", groupName);
      groupQuery = QueryBuilder
          .queryFor(InternalDirectoryGroup.class, EntityDescriptor.group())
          .with(new TermRestriction(GroupTermKeys.NAME, MatchMode.EXACTLY_MATCHES, groupName))
          .returningAtMost(-1);
    }
    // Each directory is searched separately; a failure in one is logged and skipped, so the
    // listing can silently omit that directory's groups.
    for (Directory directory : directories) {
      try {
        List<InternalDirectoryGroup> groups = directoryManager.searchGroups(directory.getId(), groupQuery);
        allGroupsInDirectories.addAll(groups);
      } catch (DirectoryNotFoundException | OperationFailedException e) {
        log.error("Failed to get groups from directory: " + directory.getName(), e);
      }
    }

    Comparator<String> caseInsensitiveComparator = String::compareToIgnoreCase;
    // The case-insensitive TreeMap merges names that differ only in case and sorts keys
    // alphabetically ignoring case; "Admins" in one directory and "admins" in another share a
    // single entry, keyed by whichever was seen first.
    Map<String, GroupInDirectory> groupsInDirectories = new TreeMap<>(caseInsensitiveComparator);
    for (Group group : allGroupsInDirectories) {
      try {
        Directory directory = directoryManager.findDirectoryById(group.getDirectoryId());
        io.vavr.collection.Map<String, String> attributeMap = null;
        // Attributes cost one extra directory call per group, so they are fetched only below 100
        // groups in total: 99 groups means 99 extra lookups, while 100 means none. When they are
        // skipped, attributeMap stays null and DirectoryDetails reports an empty map.
        if (allGroupsInDirectories.size() < 100) {
          try {
            GroupWithAttributes groupWithAttributes = directoryManager.findGroupWithAttributesByName(
                directory.getId(), group.getName());
            attributeMap = io.vavr.collection.List.ofAll(groupWithAttributes.getKeys()).toMap(
                key -> key,
                key -> groupWithAttributes.getValue(key)
            );
          } catch (GroupNotFoundException | OperationFailedException e) {
            log.error("Failed to get group attributes from group: " + group.getName(), e);
          }
        }
        // The first directory in which a name is seen becomes the master directory, and later
        // matches are appended; the order follows the directory list and the search results.
        if (groupsInDirectories.containsKey(group.getName())) {
          groupsInDirectories.get(group.getName()).addDirectory(
              DirectoryDto.from(directory),
              hostApp.isWritableDirectory(directory),
              attributeMap);
        } else {
          GroupInDirectory groupInDirectory = new GroupInDirectory(
              group.getName(),
              directory,
              hostApp.isWritableDirectory(directory),
              attributeMap);
          groupsInDirectories.put(group.getName(), groupInDirectory);
        }
      } catch (DirectoryNotFoundException e) {
        log.error("Failed to get directory from group: " + group.getName(), e);
      }
    }
    model.put("groupsInDirectories", groupsInDirectories);

    resp.setContentType("text/html");
    renderer.render("templates/atlaskerb/manageGroupsInDirectories.vm", model, resp.getWriter());
  }

  @Override
  protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    super.doPostKsso(req, resp);
    String errorMessage = null;
    String group = req.getParameter("removeGroup");
    String directoryId = req.getParameter("removeFromDirectory");
    try {
      String loggedInUser = getLoggedInUsername(req);
      // If the current user belongs to the group, the page re-renders with an error and returns
      // before anything is removed.
      boolean isMember = hostApp.getCrowdService().isUserMemberOfGroup(loggedInUser, group);
      if (isMember) {
        errorMessage = "You cannot remove the group '" + group + "' that your user is a member of.";
        modelAndRender(req, resp, errorMessage, group);
        return;
      }
      // With a directory id, only that directory's copy is removed; otherwise the crowd service
      // removes whatever group getGroup returns for the name.
      if (StringUtils.isNotBlank(directoryId)) {
        Directory directory = directoryManager.findDirectoryById(Long.parseLong(directoryId));
        directoryManager.removeGroup(directory.getId(), group);
      } else {
        // remove all
        directoryId = "all directories";
        hostApp.getCrowdService().removeGroup(hostApp.getCrowdService().getGroup(group));
      }
    } catch (Exception e) {
      errorMessage = "Failed to remove group: " + group + " from directory with id " + directoryId;
      log.warn(errorMessage, e);
    }
    // Runs after both success and failure; on success errorMessage is null but the group name is
    // still passed as errorGroup.
    modelAndRender(req, resp, errorMessage, group);
  }

  /**
   * Collects one group name's presence across directories for the template: the master directory,
   * the other directories, and whether any of them is active.
   */
  public static class GroupInDirectory {
    private final String groupName;
    private boolean inOneOrMoreActiveDirs;
    private final DirectoryDetails masterDirectory;
    private ArrayList<DirectoryDetails> directories;

    public GroupInDirectory(
        String groupName,
        Directory masterDirectory,
        boolean isWritable,
        io.vavr.collection.Map<String, String> attributeMap) {
      this.groupName = groupName;
      this.masterDirectory = new DirectoryDetails(DirectoryDto.from(masterDirectory), isWritable, attributeMap);
      // The flag can only turn true, so a group counts as active if any directory holding it, the
      // master or a later one, is active.
      setInOneOrMoreActiveDirs(masterDirectory.isActive());
      directories = new ArrayList<>();
    }

    public String getGroupName() {
      return groupName;
    }

    public DirectoryDetails getMasterDirectory() {
      return masterDirectory;
    }

    public void addDirectory(
        DirectoryDto directory,
        boolean isWritable,
        io.vavr.collection.Map<String, String> attributeMap) {
      directories.add(new DirectoryDetails(directory, isWritable, attributeMap));
      setInOneOrMoreActiveDirs(directory.isActive());
    }

    public ArrayList<DirectoryDetails> getDirectories() {
      return directories;
    }

    public boolean isInOneOrMoreActiveDirs() {
      return inOneOrMoreActiveDirs;
    }

    /**
     * One-way latch: false input never resets an earlier true.
     */
    private void setInOneOrMoreActiveDirs(boolean isActive) {
      if (isActive) {
        inOneOrMoreActiveDirs = true;
      }
    }
  }

  /**
   * Holds one directory's view of a group: the directory, whether it is writable, and its optional
   * attributes.
   */
  public static class DirectoryDetails {
    private final DirectoryDto directory;
    private final boolean isWritable;

    private final io.vavr.collection.Map<String, String> attributeMap;

    public DirectoryDetails(
        DirectoryDto directory,
        boolean isWritable,
        io.vavr.collection.Map<String, String> attributeMap) {
      this.directory = directory;
      this.isWritable = isWritable;
      this.attributeMap = attributeMap;
    }

    public DirectoryDto getDirectory() {
      return directory;
    }

    public boolean isWritable() {
      return isWritable;
    }

    /**
     * A null map means attributes were not fetched, so a fresh empty HashMap is returned;
     * otherwise the vavr map is converted with toJavaMap.
     */
    public Map<String, String> getAttributeMap() {
      if (attributeMap == null) {
        return new HashMap<>();
      }
      return attributeMap.toJavaMap();
    }
  }

  private String getLoggedInUsername(HttpServletRequestFacade req) {
    // Option absorbs a null remote user and yields null when nobody is logged in; that null
    // username is then passed straight into the membership check.
    return Option.of(userManager.getRemoteUser(req))
        .map(UserProfile::getUsername)
        .getOrNull();
  }
}
