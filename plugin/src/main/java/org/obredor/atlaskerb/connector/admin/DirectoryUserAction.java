/*
 * Serves an admin page showing one user of a connector directory together with every group the
 * user belongs to, including nested memberships. doGetKsso resolves the connector from the id
 * parameter, fills the shared page-model entries and reads the username parameter. render locates
 * the host's Crowd directory, collects group names through a nested membership query, loads each
 * group by name, loads the user and renders the user-groups template. An unknown connector, host
 * directory or user each ends in a 404.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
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

public class DirectoryUserAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    private final HostApp hostApp;

    @Inject
    public DirectoryUserAction(
            RequireAdminServletDependencyBucket bucket
    ) {
        super(bucket);
        applicationProperties = bucket.getApplicationProperties();
        connectorConfManager = bucket.getConnectorConfManager();
        renderer = bucket.getTemplateRenderer();
        hostApp = bucket.getHostApp();

    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);

        String id = req.getParameter("id");
        Directory dir = connectorConfManager.getDirectory(id);

        if (dir == null) {
            resp.sendError(404);
            return;
        }

        model.put("platformSupportsAvatars", hostApp.supportsAvatars(applicationProperties));
        model.put("currentConnector", dir);
        model.put("topMenu", "connectors");
        model.put("menuItem", "directoryUsers");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("connectorType", connectorConfManager.getConnectorTypes().get(dir.getKind()));

        // The user is chosen by name, not by id. The same string drives both the membership query
        // and the user lookup.
        String username = req.getParameter("username");
        model.put("username", username);

        render(dir, username, resp, model);
    }

    private void render(Directory dir, String username, HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        try {
            com.atlassian.crowd.embedded.api.Directory cd = new CrowdDirectoryFinder(hostApp).findDirectory(dir.getId());
            if(cd == null) {
                resp.sendError(404);
                return;
            }
            DirectoryManager directoryManager = hostApp.getDirectoryManager();

            // Asks for the names of all groups that have this user as a member. startingAt 0 with
            // returningAtMost -1 requests the whole list rather than one page.
            MembershipQuery<String> membershipQuery = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
                    .parentsOf(EntityDescriptor.user())
                    .withName(username)
                    .startingAt(0)
                    .returningAtMost(-1);

            // searchNestedGroupRelationships includes groups reached through group-in-group
            // membership, not only direct ones.
            List<String> groupNames = directoryManager.searchNestedGroupRelationships(cd.getId(), membershipQuery);
            List<CrowdGroupWrapper> userGroups = groupNames.stream()
                            .map(groupName -> {
                                try {
                                    return directoryManager.findGroupByName(cd.getId(), groupName);
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            })
                            .map(CrowdGroupWrapper::new)
                            .collect(Collectors.toList());



            model.put("groups", userGroups);

            // The user is loaded after the groups. If the name is unknown, UserNotFoundException
            // skips rendering and the catch below sends a 404.
            User user = directoryManager.findUserByName(cd.getId(), username);
            model.put("userAccount", new CrowdUserWrapper(user));
            model.put("isActive", user.isActive());

            // Content type and charset are set before getWriter so that the writer encodes the
            // page as UTF-8.
            resp.setContentType("text/html");
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());

            renderer.render("templates/atlaskerb/connector/user-groups.vm", model, resp.getWriter());
        } catch (DirectoryNotFoundException e){
            // Directory and search failures are rethrown unchecked because doGetKsso may only
            // throw IOException.
            throw new RuntimeException(e);
        } catch(OperationFailedException e) {
            throw new RuntimeException(e);
        } catch (UserNotFoundException e) {
            // Unlike the other failures, a missing user is answered with a 404 and a message
            // rather than an exception.
            resp.sendError(404, "No such user found");
        }
    }
}
