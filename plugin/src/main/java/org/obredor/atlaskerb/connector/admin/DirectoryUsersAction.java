/*
 * Serves an admin page listing the users of one connector directory, 50 at a time, optionally
 * narrowed by a filter text that may appear in the display name or the email address. doGetKsso
 * resolves the connector from the id parameter and reads filter and start-index. It fills the page
 * model, including the connector's group and user-type selection modes, and builds the
 * restriction. render finds the host's Crowd directory, runs a paged user query and wraps the
 * users, then adds avatar links when the host supplies them, adds paging indices and renders the
 * users template.
 */
package org.obredor.atlaskerb.connector.admin;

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

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.wrapper.crowd.CrowdUserWrapper;

public class DirectoryUsersAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    private final HostApp hostApp;

    @Inject
    public DirectoryUsersAction(
            RequireAdminServletDependencyBucket bucket) {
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

        String filter = req.getParameter("filter");

        Directory dir = connectorConfManager.getDirectory(id);

        if (dir == null) {
            resp.sendError(404);
            return;
        }

        int startIndex = 0;
        // start-index is the zero-based offset of the first user. An absent value means 0, and a
        // non-numeric value makes parseInt throw NumberFormatException.
        if(req.getParameter("start-index") != null) {
            startIndex = Integer.parseInt(req.getParameter("start-index"));
        }

        model.put("platformSupportsAvatars", hostApp.supportsAvatars(applicationProperties));
        model.put("kind", dir.getKind());
        // The group selection mode is stored as returned, while the user-type mode is turned into
        // its enum name string.
        model.put("groupSelectionMode", dir.getUserMembershipFilter().getMode());
        model.put("userTypeSelectionMode", dir.getUserTypeSelectionFilter().getMode().name());
        model.put("currentConnector", dir);
        model.put("topMenu", "connectors");
        model.put("menuItem", "directoryUsers");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("connectorType", connectorConfManager.getConnectorTypes().get(dir.getKind()));
        model.put("userFilter", filter);

        final SearchRestriction filterRestriction;
        // A blank filter gives no restriction and lists every user. Otherwise a user matches when
        // either the display name or the email contains the untrimmed filter text, and the
        // username itself is not searched.
        if(filter != null && !filter.trim().isEmpty()) {
            filterRestriction = new BooleanRestrictionImpl(
                    BooleanRestriction.BooleanLogic.OR,
                    new TermRestriction(UserTermKeys.DISPLAY_NAME, MatchMode.CONTAINS, filter),
                    new TermRestriction(UserTermKeys.EMAIL, MatchMode.CONTAINS, filter)

            );
        } else {
            filterRestriction = NullRestrictionImpl.INSTANCE;
        }
        render(dir, resp, model, filterRestriction, startIndex);
    }

    private void render(Directory dir, HttpServletResponseFacade resp, Map<String, Object> model, SearchRestriction restriction, int startIndex) throws IOException {
            try {
                // A connector without a matching Crowd directory in the host ends in a 404 before
                // the search runs.
                com.atlassian.crowd.embedded.api.Directory cd = new CrowdDirectoryFinder(hostApp).findDirectory(dir.getId());
                if(cd == null) {
                    resp.sendError(404);
                    return;
                }

                DirectoryManager directoryManager = hostApp.getDirectoryManager();


                final int maxResults = 50;
                // UserQuery takes the offset and page size directly. For example, start-index 50
                // returns users 51 to at most 100 of the filtered list.
                List<User> users = directoryManager
                        .searchUsers(cd.getId(), new UserQuery<>(User.class, restriction, startIndex, maxResults));

                List<CrowdUserWrapper> crowdUserWrappers = users
                        .stream()
                        .map(CrowdUserWrapper::new)
                        .collect(Collectors.toList());

                model.put("directoryUsers", crowdUserWrappers);
                // Hosts that do not implement profile pictures throw NotImplementedException,
                // which is ignored here, and usernameAvatarUriMap is then absent from the model.
                // The map is built from the same wrapped users shown on the page.
                try {
                    model.put("usernameAvatarUriMap", hostApp.getUsersProfilePictureForVelocity(crowdUserWrappers));
                } catch (NotImplementedException e) {
                    // Host application does not provide profile pictures
                }
                // This is the one-based range shown to the user. For example, start-index 50 with
                // 50 users gives 51 to 100, and with 7 users gives 51 to 57.
                model.put("firstIndex", startIndex + 1);
                model.put("lastIndex", startIndex + crowdUserWrappers.size());

                // Only a full page of 50 counts as possibly having more, so nextIndex is set for
                // 50 results and omitted for fewer.
                boolean isMore = maxResults == crowdUserWrappers.size();
                boolean isFirst = startIndex == 0;

                if(isMore) {
                    model.put("nextIndex", startIndex + crowdUserWrappers.size());
                }
                if(!isFirst) {
                    // For example, start-index 100 gives prevIndex 50, and the first page gets no
                    // prevIndex.
                    model.put("prevIndex", startIndex - maxResults);
                }

                // Set before getWriter so that the page is written as UTF-8.
                resp.setContentType("text/html");
                resp.setCharacterEncoding(StandardCharsets.UTF_8.name());

                renderer.render("templates/atlaskerb/connector/users.vm", model, resp.getWriter());
            } catch(DirectoryNotFoundException e) {
                // doGetKsso may only throw IOException, so these Crowd failures are rethrown
                // unchecked.
                throw new RuntimeException(e);
            } catch(OperationFailedException e) {
                throw new RuntimeException(e);
            }
    }
}
