/*
 * Admin support page that collects a JSON snapshot from the configuration managers, the host
 * application and the user lookup service, then renders it pretty-printed through debuginfo.vm.
 * The constructor takes every collaborator from the dependency bucket once. doGet asks each one
 * for its asJson view and nests the results under fixed keys in a single JSONObject.
 */
package org.obredor.atlaskerb;

import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.collection.List;
import io.vavr.control.Try;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.scim.ScimConfManager;

public class DebugInfoServlet extends RequireAdminServlet {

    final ConnectorConfManager connectorConfManager;
    final HostApp hostApp;
    final IdpConfManager idpConfManager;
    final KerbConfManager kerbConfManager;
    final ScimConfManager scimConfManager;
    final TemplateRenderer templateRenderer;
    final UserLookupService userLookupService;

    @Inject
    public DebugInfoServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        connectorConfManager = bucket.getConnectorConfManager();
        hostApp = bucket.getHostAppFactory().getInstance();
        idpConfManager = bucket.getIdpConfManager();
        kerbConfManager = bucket.getKerbConfManager();
        scimConfManager = bucket.getScimConfManager();
        templateRenderer = bucket.getTemplateRenderer();
        userLookupService = bucket.getUserLookupService();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        JSONObject debugInfo = new JSONObject();

        // Each section is wrapped in a Vavr Try, so an exception from one asJson call leaves an
        // empty object under that key instead of failing the whole page.
        debugInfo.put("connectorConfManager", Try.of(() -> connectorConfManager).map(ConnectorConfManager::asJson).getOrElse(new JSONObject()));
        debugInfo.put("scimConfManager", Try.of(() -> scimConfManager).mapTry(ScimConfManager::asJson).getOrElse(new JSONObject()));
        debugInfo.put("idpConfManager", Try.of(() -> idpConfManager).mapTry(IdpConfManager::asJson).getOrElse(new JSONObject()));
        // The identity provider list is not wrapped in Try, so an exception from
        // getIdentityProviders or from any IdpConfiguration.asJson propagates out of doGet.
        debugInfo.put("idpConfigs", List.ofAll(idpConfManager.getIdentityProviders()).map(IdpConfiguration::asJson).toJavaList());
        // The method reference compiles only because HostApp is a DebugInfo, whose asJson supplies
        // this section.
        debugInfo.put("hostApp", Try.of(() -> hostApp).mapTry(DebugInfo::asJson).getOrElse(new JSONObject()));
        debugInfo.put("kerbConfManager", Try.of(() -> kerbConfManager).mapTry(KerbConfManager::asJson).getOrElse(new JSONObject()));
        debugInfo.put("userLookupService", Try.of(() -> userLookupService).mapTry(UserLookupService::asJson).getOrElse(new JSONObject()));

        resp.setContentType("text/html");

        Map<String, Object> model = newModel(req);

        model.put("topMenu", "support");
        model.put("menuItem", "debuginfo");
        model.put("highlightjs", PluginKey.getPluginKey() + ":highlightjs");
        // toString(4) pretty-prints the JSON with four-space indentation before the text is handed
        // to the template.
        model.put("debugInfo", debugInfo.toString(4));

        templateRenderer.render("templates/debuginfo.vm", model, resp.getWriter());
    }

}
