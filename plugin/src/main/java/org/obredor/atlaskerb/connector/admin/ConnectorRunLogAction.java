/*
 * Admin page that lists the recorded runs of one connector. GET looks up the directory from the
 * "id" parameter and sends 404 if it is absent. Otherwise it wraps each run from
 * ConnectorRunLogService in a ConnectorRunLogRow and gives the full list, together with the
 * request, to a Paginator. The paginator's result map is merged into the model, along with menu
 * keys, the connector type and a DateTool, before the run-log template is rendered.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.runlog.ConnectorRunLogRow;
import org.obredor.atlaskerb.connector.runlog.ConnectorRunLogService;
import org.obredor.atlaskerb.pagination.Paginator;

public class ConnectorRunLogAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final ConnectorRunLogService connectorRunLogService;
    private final TemplateRenderer renderer;

    @Inject
    public ConnectorRunLogAction(
            RequireAdminServletDependencyBucket bucket,
            ConnectorRunLogService connectorRunLogService) {
        super(bucket);
        this.applicationProperties = bucket.getApplicationProperties();
        this.connectorConfManager = bucket.getConnectorConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.connectorRunLogService = connectorRunLogService;
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);

        String id = req.getParameter("id");
        Directory dir = connectorConfManager.getDirectory(id);

        if(dir == null) {
            resp.sendError(404);
        } else {

            // Every run for the id is loaded and converted before pagination, so the whole list is
            // built whichever page is requested.
            List<ConnectorRunLogRow> runs = connectorRunLogService.findRuns(id).stream()
                    .map(ConnectorRunLogRow::new)
                    .collect(Collectors.toList());

            model.put("currentConnector", dir);
            model.put("topMenu", "connectors");
            model.put("menuItem", "run-log");
            model.put("displayName", applicationProperties.getDisplayName());
            model.put("connectorType", connectorConfManager.getConnectorTypes().get(dir.getKind()));
            model.put("dateTool", new DateTool());

            // The page size is 100, and the list of selectable sizes contains only 100.
            Paginator<ConnectorRunLogRow> paginator = new Paginator<>(100, Arrays.asList(100));
            // putAll copies every key the paginator returns into the model. A returned key that
            // matches one added earlier would overwrite it.
            model.putAll(paginator.handlePagination(req, runs));

            resp.setContentType("text/html");
            renderer.render("templates/atlaskerb/connector/connector-run-log.vm", model, resp.getWriter());
        }

    }

}
