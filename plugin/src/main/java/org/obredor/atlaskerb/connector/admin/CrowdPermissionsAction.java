/*
 * Admin page that shows and switches the group-write permissions of the Crowd directory linked to
 * a connector. GET resolves the connector from "id", finds its Crowd directory through
 * CrowdDirectoryFinder, and exposes whether creating, updating and deleting groups are all
 * allowed. POST rebuilds that Crowd directory with a new allowed-operation set and
 * "ldap.local.groups" attribute chosen by "permission_mode", saves it in a transaction, then
 * redirects back to the GET page.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.hostapp.HostApp;

public class CrowdPermissionsAction extends RequireAdminServlet {

    private final TransactionTemplate transactionTemplate;
    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    private final HostApp hostApp;

    @Inject
    public CrowdPermissionsAction(
            RequireAdminServletDependencyBucket bucket,
            @ComponentImport TransactionTemplate transactionTemplate) {
        super(bucket);
        this.applicationProperties = bucket.getApplicationProperties();
        this.connectorConfManager = bucket.getConnectorConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.hostApp = bucket.getHostApp();
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);

        String id = req.getParameter("id");
        Directory dir = connectorConfManager.getDirectory(id);

        if(dir == null) {
            resp.sendError(404);
        } else {
            model.put("platformSupportsAvatars", hostApp.supportsAvatars(applicationProperties));
            model.put("currentConnector", dir);
            model.put("topMenu", "connectors");
            model.put("menuItem", "localGroups");
            model.put("connectorType", connectorConfManager.getConnectorTypes().get(dir.getKind()));

            com.atlassian.crowd.embedded.api.Directory cwd = new CrowdDirectoryFinder(hostApp).findDirectory(id);
            model.put("crowdDirectory", cwd);
            // canWriteGroups is added only when a Crowd directory exists. Without one, the key is
            // missing from the model.
            if (cwd != null) {
                Set<OperationType> allowed = cwd.getAllowedOperations();
                // True only when CREATE_GROUP, UPDATE_GROUP and DELETE_GROUP are all allowed. If
                // any one of them is missing, the result is false.
                model.put("canWriteGroups",allowed.contains(OperationType.CREATE_GROUP) && allowed.contains(OperationType.UPDATE_GROUP) &&
                        allowed.contains(OperationType.DELETE_GROUP));
            }

            model.put("displayName", applicationProperties.getDisplayName());
            resp.setContentType("text/html");
            renderer.render("templates/atlaskerb/connector/crowd-permissions.vm", model, resp.getWriter());
        }

    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String id = req.getParameter("id");
        String permissionMode = req.getParameter("permission_mode");

        Directory directory = connectorConfManager.getDirectory(id);
        if (directory != null) {
            com.atlassian.crowd.embedded.api.Directory cwd = new CrowdDirectoryFinder(hostApp).findDirectory(directory.getId());
            // With no mode given, both this check and the update below are skipped and the request
            // just redirects. A mode given with no linked Crowd directory gets 404.
            if(permissionMode != null && cwd == null) {
                resp.sendError(404);
                return;
            }
            if(permissionMode != null) {
                transactionTemplate.execute(new TransactionCallback<com.atlassian.crowd.embedded.api.Directory>() {
                    @Override
                    public com.atlassian.crowd.embedded.api.Directory doInTransaction() {
                        // The directory is immutable, so a builder is seeded from cwd and its
                        // attributes are copied into a new HashMap. The modified copy is what gets
                        // saved.
                        ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(cwd);
                        HashMap<String, String> attrs = new HashMap<>(cwd.getAttributes());
                        // "READ_ONLY_LOCAL_GROUPS" allows group create, update and delete plus the
                        // two attribute updates, and sets ldap.local.groups to "true". Any other
                        // non-null value, e.g. "X", allows only the two attribute-update
                        // operations and removes the flag.
                        if ("READ_ONLY_LOCAL_GROUPS".equals(permissionMode)) {
                            builder.setAllowedOperations(EnumSet.of(OperationType.UPDATE_GROUP, OperationType.CREATE_GROUP, OperationType.DELETE_GROUP, OperationType.UPDATE_GROUP_ATTRIBUTE, OperationType.UPDATE_USER_ATTRIBUTE));
                            attrs.put("ldap.local.groups", "true");
                        } else {
                            builder.setAllowedOperations(new HashSet<>(Arrays.asList(OperationType.UPDATE_GROUP_ATTRIBUTE, OperationType.UPDATE_USER_ATTRIBUTE)));
                            attrs.remove("ldap.local.groups");
                        }

                        builder.setAttributes(attrs);

                        // Saves the rebuilt directory through the host's Crowd directory service
                        // inside the surrounding transaction.
                        return hostApp.getCrowdDirectoryService().updateDirectory(builder.toDirectory());
                    }
                });
            }
            // Redirecting after the POST means reloading the browser page repeats the GET and does
            // not resubmit the form.
            resp.sendRedirect("crowd-permissions?id=" + id);
        } else {
            resp.sendError(404);
        }
    }

}
