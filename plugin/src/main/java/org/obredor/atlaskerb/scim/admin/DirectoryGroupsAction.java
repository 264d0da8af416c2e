/*
 * Lists the groups of one tenant's SCIM directory 50 at a time, with an optional name-contains
 * filter, and deletes a single group on request. doGetKsso resolves the tenant (404 if unknown),
 * turns the filter into a Crowd search restriction and calls render. render queries the host's
 * DirectoryManager, marks groups that carry a shadow display-name attribute, and computes the
 * paging indexes for the template. doPostKsso deletes the named group when asked. It then
 * redirects back to the list with the same tenant, filter and start index.
 */
package org.obredor.atlaskerb.scim.admin;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.GroupWithAttributes;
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

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimDirectory;
import org.obredor.atlaskerb.wrapper.crowd.CrowdGroupWrapper;

/**
 * Lists and deletes groups in a SCIM directory.
 */
public class DirectoryGroupsAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final TemplateRenderer renderer;
    /**
     * Supplies the DirectoryManager used for both searching and deleting groups.
     */
    private final HostApp hostApp;
    private final ScimConfManager scimConfManager;

    @Inject
    public DirectoryGroupsAction(RequireAdminServletDependencyBucket bucket, ScimConfManager scimConfManager) {
        super(bucket);
        applicationProperties = bucket.getApplicationProperties();
        renderer = bucket.getTemplateRenderer();
        hostApp = bucket.getHostApp();
        this.scimConfManager = scimConfManager;
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        String tenantId = req.getParameter("tenantId");
        String filter = req.getParameter("filter");

        Option<ScimDirectory> maybeDirectory = scimConfManager.getScimDirectory(tenantId);
        if (maybeDirectory.isEmpty()) {
            resp.sendError(404);
            return;
        }
        ScimDirectory scimDirectory = maybeDirectory.get();

        int startIndex = 0;
        // Without start-index the list starts at 0; a non-numeric value throws
        // NumberFormatException.
        if (req.getParameter("start-index") != null) {
            startIndex = Integer.parseInt(req.getParameter("start-index"));
        }
        model.put("currentScimDirectory", scimDirectory);
        model.put("topMenu", "connectors");
        model.put("menuItem", "scimDirectoryGroups");
        model.put("displayName", applicationProperties.getDisplayName());

        model.put("groupFilter", filter);
        final SearchRestriction filterRestriction;
        // An empty or whitespace-only filter means no restriction. A non-blank filter is passed
        // untrimmed, so " adm" only matches names containing the leading space.
        if (filter != null && !filter.trim().isEmpty()) {
            filterRestriction = new TermRestriction<String>(GroupTermKeys.NAME, MatchMode.CONTAINS, filter);
        } else {
            filterRestriction = NullRestrictionImpl.INSTANCE;
        }

        render(scimDirectory.getDirectory(), resp, model, filterRestriction, startIndex);
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String tenantId = req.getParameter("tenantId");
        String operation = req.getParameter("operation");
        String groupName = req.getParameter("groupName");

        Option<ScimDirectory> maybeDirectory = scimConfManager.getScimDirectory(tenantId);
        if (maybeDirectory.isEmpty()) {
            resp.sendError(404);
            return;
        }
        ScimDirectory scimDirectory = maybeDirectory.get();

        // Only operation=deleteGroup changes anything; any other value just redirects. A failed
        // delete is rethrown unchecked instead of redirecting.
        if ("deleteGroup".equals(operation)) {
            DirectoryManager directoryManager = hostApp.getDirectoryManager();
            try {
                directoryManager.removeGroup(scimDirectory.getDirectoryId(), groupName);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // Rebuilds the list's query so the admin returns to the same filter and page; only the
        // filter is URL-encoded, and tenantId and start-index are copied as given.
        String query = "?tenantId=" + tenantId;
        String filter = req.getParameter("filter");
        if (StringUtils.isNotEmpty(filter)) {
            query += "&filter=" + URLEncoder.encode(filter, StandardCharsets.UTF_8.name());
        }
        String startIndex = req.getParameter("start-index");
        if (StringUtils.isNotEmpty(startIndex)) {
            query += "&start-index=" + startIndex;
        }

        resp.sendRedirect("groups" + query);
    }

    /**
     * Fetches one page of groups, then loads each group again with its attributes, so one page
     * costs up to 50 extra lookups. Puts the wrapped groups, shadow names and paging indexes in
     * the model and writes the page as UTF-8 HTML.
     */
    private void render(Directory dir, HttpServletResponseFacade resp, Map<String, Object> model, SearchRestriction restriction, int startIndex) throws IOException {
        try {
            DirectoryManager directoryManager = hostApp.getDirectoryManager();

            // Page size, used both as the query limit and as the step for prevIndex.
            int maxResults = 50;
            EntityQuery<InternalDirectoryGroup> groupQuery =
                    QueryBuilder.queryFor(InternalDirectoryGroup.class, EntityDescriptor.group()).with(restriction).startingAt(startIndex).returningAtMost(maxResults);

            List<InternalDirectoryGroup> groups = directoryManager.searchGroups(dir.getId(), groupQuery);
            List<CrowdGroupWrapper> wrappedGroups = new ArrayList<>();

            HashSet<String> shadowGroupNames = new HashSet<>();

            for (InternalDirectoryGroup group : groups) {
                GroupWithAttributes groupWithAttributes = directoryManager.findGroupWithAttributesByName(dir.getId(), group.getName());
                CrowdGroupWrapper wrappedGroup = new CrowdGroupWrapper(groupWithAttributes);
                wrappedGroups.add(wrappedGroup);

                // A group counts as a shadow group when this attribute is present, whatever its
                // value.
                if (groupWithAttributes.getValue("ksso.scim.shadow.displayName") != null) {
                    shadowGroupNames.add(group.getName());
                }
            }

            model.put("directoryGroups", wrappedGroups);
            model.put("shadowGroupNames", shadowGroupNames);

            // Indexes shown to the user are 1-based. For example, start 50 with 20 results gives
            // 51 to 70; an empty first page gives 1 to 1 because of the max.
            model.put("firstIndex", startIndex+1);
            model.put("lastIndex", Math.max(1, startIndex + groups.size()));

            // A full page counts as a sign of more results: start 0 with 50 groups sets nextIndex
            // to 50, while 49 groups sets no next link.
            boolean isMore = maxResults == groups.size();
            boolean isFirst = startIndex == 0;

            if (isMore) model.put("nextIndex", startIndex+groups.size());
            // prevIndex steps back one page size, e.g. start 100 gives 50; on the first page no
            // previous link is set.
            if (!isFirst) model.put("prevIndex", startIndex-maxResults);

            resp.setContentType("text/html");
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
            renderer.render("templates/atlaskerb/scim/groups.vm", model, resp.getWriter());

        } catch (DirectoryNotFoundException | OperationFailedException | GroupNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

}
