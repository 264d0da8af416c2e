/*
 * Serves an admin page listing the groups of one connector directory, 50 at a time, optionally
 * narrowed to group names that contain a filter text. doGetKsso resolves the connector from the id
 * parameter, reads filter and start-index, fills the shared page-model entries and builds the
 * search restriction. render then finds the host's Crowd directory, runs a paged group query, adds
 * paging indices and renders the groups template. A failed lookup of either directory ends the
 * request with a 404 before anything is rendered.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.InternalDirectoryGroup;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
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

public class DirectoryGroupsAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    private final HostApp hostApp;

    @Inject
    public DirectoryGroupsAction(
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

        // An id with no configured connector yields null here and ends the request with a 404
        // before any model entry is filled.
        Directory dir = connectorConfManager.getDirectory(id);

        if (dir == null) {
            resp.sendError(404);
            return;
        }

        int startIndex = 0;
        // start-index is the zero-based offset of the first group on the page. Without it paging
        // starts at 0, and a non-numeric value makes parseInt throw NumberFormatException.
        if(req.getParameter("start-index") != null) {
            startIndex = Integer.parseInt(req.getParameter("start-index"));
        }
        
        model.put("platformSupportsAvatars", hostApp.supportsAvatars(applicationProperties));
        model.put("currentConnector", dir);
        model.put("topMenu", "connectors");
        model.put("menuItem", "directoryGroups");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("connectorType", connectorConfManager.getConnectorTypes().get(dir.getKind()));
        model.put("groupFilter", filter);

        final SearchRestriction filterRestriction;
        // A blank or whitespace-only filter counts as no filter, so NullRestrictionImpl lets every
        // group through. Otherwise the group name must contain the raw, untrimmed filter text.
        if(filter != null && !filter.trim().isEmpty()) {
            filterRestriction = new TermRestriction(GroupTermKeys.NAME, MatchMode.CONTAINS, filter);
        } else {
            filterRestriction = NullRestrictionImpl.INSTANCE;
        }
        render(dir, resp, model, filterRestriction, startIndex);

    }

    private void render(Directory dir, HttpServletResponseFacade resp, Map<String, Object> model, SearchRestriction restriction, int startIndex) throws IOException {
        try {
            // Maps the connector directory to the host's Crowd directory. A null result means the
            // host has no such directory, and the request also ends in a 404.
            com.atlassian.crowd.embedded.api.Directory cd = new CrowdDirectoryFinder(hostApp).findDirectory(dir.getId());
            if(cd == null) {
                resp.sendError(404);
                return;
            }
            
            DirectoryManager directoryManager = hostApp.getDirectoryManager();


            final int maxResults = 50;
            EntityQuery<InternalDirectoryGroup> groupQuery = QueryBuilder.queryFor(InternalDirectoryGroup.class, EntityDescriptor.group())
                    .with(restriction)
                    .startingAt(startIndex)
                    .returningAtMost(maxResults);

            List<CrowdGroupWrapper> groups = directoryManager
                    .searchGroups(cd.getId(), groupQuery)
                    .stream()
                    .map(CrowdGroupWrapper::new)
                    .collect(Collectors.toList());

            model.put("directoryGroups", groups);
            
            // These are the one-based positions shown to the user. For example, start-index 100
            // with 50 groups gives 101 to 150, and with 20 groups gives 101 to 120.
            model.put("firstIndex", startIndex + 1);
            model.put("lastIndex", startIndex + groups.size());
            
            // A full page is taken as the sign that more groups may follow, so nextIndex is set
            // only when exactly 50 came back. For example, start-index 100 gives nextIndex 150.
            boolean isMore = maxResults == groups.size();
            boolean isFirst = startIndex == 0;

            if(isMore) {
                model.put("nextIndex", startIndex + groups.size());
            }
            if(!isFirst) {
                // Steps back one page size from the current offset, so start-index 100 gives
                // prevIndex 50. On the first page no prevIndex is set.
                model.put("prevIndex", startIndex - maxResults);
            }

            // Content type and charset are set before getWriter so that the writer encodes the
            // page as UTF-8.
            resp.setContentType("text/html");
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());

            renderer.render("templates/atlaskerb/connector/groups.vm", model, resp.getWriter());
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            // doGetKsso may only throw IOException, so directory and search failures are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }


}
