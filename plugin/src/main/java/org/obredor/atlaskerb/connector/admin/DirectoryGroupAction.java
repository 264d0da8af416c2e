/*
 * Admin page that lists the members of one group in the Crowd directory linked to a connector. GET
 * checks the connector from "id" and fills in menu and connector data. render then finds the Crowd
 * directory and, through the host DirectoryManager, loads the group named by "group-name" and
 * every nested member user. It wraps both for the template and writes the page as UTF-8 HTML. A
 * missing connector, a missing Crowd directory or an unknown group each give 404; other Crowd
 * lookup failures surface as RuntimeException.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.wrapper.crowd.CrowdGroupWrapper;
import org.obredor.atlaskerb.wrapper.crowd.CrowdUserWrapper;

public class DirectoryGroupAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    private final HostApp hostApp;

    @Inject
    public DirectoryGroupAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.applicationProperties = bucket.getApplicationProperties();
        this.connectorConfManager = bucket.getConnectorConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.hostApp = bucket.getHostApp();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);

        String id = req.getParameter("id");
        Directory dir = connectorConfManager.getDirectory(id);

        if(dir == null) {
            resp.sendError(404);
            return;
        }

        model.put("platformSupportsAvatars", hostApp.supportsAvatars(applicationProperties));
        model.put("currentConnector", dir);
        model.put("topMenu", "connectors");
        model.put("menuItem", "directoryGroups");
        model.put("displayName", applicationProperties.getDisplayName());

        model.put("connectorType", connectorConfManager.getConnectorTypes().get(dir.getKind()));

        // The name comes from the request unchanged and is used for both the group lookup and the
        // membership query.
        String groupName = req.getParameter("group-name");
        model.put("groupName", groupName);
        render(dir, groupName, resp, model);
    }

    /**
     * Called only after the connector is known to exist. The Crowd directory is resolved from the
     * connector's own id.
     */
    private void render(Directory dir, String groupName, HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        try {
            com.atlassian.crowd.embedded.api.Directory cd = new CrowdDirectoryFinder(hostApp).findDirectory(dir.getId());
            if(cd == null) {
                resp.sendError(404);
                return;
            }
            DirectoryManager directoryManager = hostApp.getDirectoryManager();

            // -1 returns all members
            MembershipQuery<User> membershipQuery = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                    .childrenOf(EntityDescriptor.group())
                    .withName(groupName)
                    .startingAt(0)
                    .returningAtMost(-1);
            // An unknown name raises GroupNotFoundException, which the handler below turns into
            // 404 before anything is written.
            Group group = directoryManager.findGroupByName(cd.getId(), groupName);
            CrowdGroupWrapper groupWrapper = new CrowdGroupWrapper(group);
            model.put("group", groupWrapper);
            // Nested search includes users reached through subgroups as well as direct members.
            // Each user is wrapped for the template.
            List<CrowdUserWrapper> groupMembers = directoryManager.searchNestedGroupRelationships(cd.getId(), membershipQuery).stream()
                    .map(CrowdUserWrapper::new)
                    .collect(Collectors.toList());
            model.put("groupMembers", groupMembers);

            resp.setContentType("text/html");
            // Set before the writer is taken, so the rendered names and other text are written as
            // UTF-8.
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
            renderer.render("templates/atlaskerb/connector/group-members.vm", model, resp.getWriter());
        } catch (DirectoryNotFoundException e) {
            // Directory and operation failures are rethrown unchecked and propagate out of
            // doGetKsso; this method produces no error page for them.
            throw new RuntimeException(e);
        } catch (OperationFailedException e) {
            throw new RuntimeException(e);
        } catch (GroupNotFoundException e) {
            resp.sendError(404);
        }
    }

}
