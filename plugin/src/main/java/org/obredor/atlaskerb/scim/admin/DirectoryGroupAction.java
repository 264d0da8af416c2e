/*
 * Admin page for one group of a SCIM tenant's directory. doGetKsso resolves the tenant from
 * tenantId, adds menu and display entries to the page model, and passes the host Directory and
 * group name to render. render loads the group, its direct user members and its directly nested
 * child groups through the host DirectoryManager. It then reads the group's ksso.scim attributes
 * and renders the group-details template. An unknown tenant or group answers 404, and other
 * directory failures are rethrown as unchecked exceptions.
 */
package org.obredor.atlaskerb.scim.admin;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimDirectory;
import org.obredor.atlaskerb.wrapper.crowd.CrowdGroupWrapper;
import org.obredor.atlaskerb.wrapper.crowd.CrowdUserWrapper;

/**
 * Shows the details of a single group in a SCIM directory.
 */
public class DirectoryGroupAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final ScimConfManager scimConfManager;
    private final TemplateRenderer renderer;
    private final HostApp hostApp;

    @Inject
    public DirectoryGroupAction(RequireAdminServletDependencyBucket bucket, @ComponentImport ApplicationProperties applicationProperties, ScimConfManager scimConfManager) {
        super(bucket);
        this.applicationProperties = applicationProperties;
        this.scimConfManager = scimConfManager;
        this.renderer = bucket.getTemplateRenderer();
        this.hostApp = bucket.getHostApp();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // newModel supplies the base model built from the request; this method only adds keys to
        // it.
        Map<String, Object> model = newModel(req);

        String tenantId = req.getParameter("tenantId");

        // A missing or unknown tenantId gives 404.
        Option<ScimDirectory> maybeDirectory = scimConfManager.getScimDirectory(tenantId);
        if (maybeDirectory.isEmpty()) {
            resp.sendError(404);
            return;
        }
        ScimDirectory scimDirectory = maybeDirectory.get();

        model.put("currentScimDirectory", scimDirectory);
        model.put("topMenu", "connectors");
        model.put("menuItem", "scimDirectoryGroups");
        model.put("displayName", applicationProperties.getDisplayName());

        // The group name is used as given. An unknown name raises GroupNotFoundException, which
        // render answers with 404.
        String groupName = req.getParameter("group-name");
        // The name goes into the model before the lookup. On a 404 the model is never rendered,
        // because sendError is used instead.
        model.put("groupName", groupName);

        // render works on the host Directory held by the ScimDirectory, whose id scopes every
        // lookup.
        render(scimDirectory.getDirectory(), groupName, resp, model);
    }

    private void render(Directory dir, String groupName, HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        try {
            // The DirectoryManager is fetched from hostApp on each request rather than stored in a
            // field.
            DirectoryManager directoryManager = hostApp.getDirectoryManager();

            // In Crowd's query API, returningAtMost(-1) means all results. Only direct members are
            // listed; users reached through nested groups are not.
            MembershipQuery<User> umq = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).childrenOf(EntityDescriptor.group()).withName(groupName).startingAt(0).returningAtMost(-1);
            // Same query shape as umq, but for Group entities, so it returns the groups nested
            // directly under this group.
            MembershipQuery<Group> gmq = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).childrenOf(EntityDescriptor.group()).withName(groupName).startingAt(0).returningAtMost(-1);

            // This lookup raises GroupNotFoundException for an unknown name. It runs before both
            // membership searches, so they run only for a group that was found.
            GroupWithAttributes groupWithAttributes = directoryManager.findGroupWithAttributesByName(dir.getId(), groupName);
            // Wrapping the group lets the attribute reads below go through
            // CrowdGroupWrapper.getValue.
            CrowdGroupWrapper group = new CrowdGroupWrapper(groupWithAttributes);

            // Each direct member is wrapped in CrowdUserWrapper before it goes into the model
            // under userMembers.
            List<User> directoryMembers = directoryManager.searchDirectGroupRelationships(dir.getId(), umq);
            List<CrowdUserWrapper> members = new ArrayList<>();
            for (User user : directoryMembers) {
                members.add(new CrowdUserWrapper(user));
            }

            // Each child group found by gmq is wrapped in CrowdGroupWrapper and goes into the
            // model under nestedGroups.
            List<Group> nestedGroupsDir = directoryManager.searchDirectGroupRelationships(dir.getId(), gmq);
            List<CrowdGroupWrapper> nestedGroups = new ArrayList<>();
            for (Group nestedGroup : nestedGroupsDir) {
                nestedGroups.add(new CrowdGroupWrapper(nestedGroup));
            }

            model.put("dateTool", new DateTool());
            model.put("group", group);
            // These ksso.scim attributes are null when absent, and the template receives the null.
            model.put("gid", group.getValue("ksso.scim.id"));
            model.put("shadowDisplayName", group.getValue("ksso.scim.shadow.displayName"));
            model.put("shadowReason", group.getValue("ksso.scim.shadow.reason"));
            // An absent attribute gives an empty Option, which maps back to null.
            model.put("externalId", Option.of(group.getValue("ksso.scim.extId")).getOrElse(() -> null));
            // Timestamps are stored as milliseconds since the epoch. A missing value shows as new
            // Date(0). A non-numeric value throws NumberFormatException, which is not caught here.
            model.put("groupcreated", Option.of(group.getValue("ksso.scim.created"))
                    .map(ts -> new Date(Long.parseLong(ts)))
                    .getOrElse(new Date(0)));
            // lastModified follows the same rule as created: milliseconds parsed with
            // Long.parseLong, or new Date(0) when the attribute is missing.
            model.put("groupmodified", Option.of(group.getValue("ksso.scim.lastModified"))
                    .map(ts -> new Date(Long.parseLong(ts)))
                    .getOrElse(new Date(0)));
            model.put("userMembers", members);
            model.put("nestedGroups", nestedGroups);

            // Content type and charset are set before getWriter is called, because the servlet API
            // applies the character encoding only if it is set before the writer is obtained.
            resp.setContentType("text/html");
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
            renderer.render("templates/atlaskerb/scim/group-details.vm", model, resp.getWriter());

        } catch (GroupNotFoundException e) {
            // Reached from the group lookup before anything is written, so an error status can
            // still be sent.
            resp.sendError(404);
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            // Wrapped as unchecked because doGetKsso declares only IOException.
            throw new RuntimeException(e);
        }
    }

}
