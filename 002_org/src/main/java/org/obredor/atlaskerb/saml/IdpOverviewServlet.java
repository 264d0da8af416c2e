/*
 * Renders the read-only overview page of one identity provider, selected by the second-to-last
 * path segment. doGet gathers values from the configuration, the IdP manager, the connector
 * manager and the user lookup service into one template model. For SAML providers it also decodes
 * each stored signing certificate into a JSON summary. An unknown id returns 404 before anything
 * is rendered.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.UserLookupService;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

@Scanned
public class IdpOverviewServlet extends RequireAdminServlet {
    private final IdpConfManager idpConfManager;
    private final UserLookupService userLookupService;
    private final HostApp hostApp;
    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;


    @Inject
    public IdpOverviewServlet(final RequireAdminServletDependencyBucket requireAdminServletDependencyBucket) {
        super(requireAdminServletDependencyBucket);
        this.idpConfManager = requireAdminServletDependencyBucket.getIdpConfManager();
        this.userLookupService = requireAdminServletDependencyBucket.getUserLookupService();
        this.hostApp = requireAdminServletDependencyBucket.getHostAppFactory().getInstance();
        this.connectorConfManager = requireAdminServletDependencyBucket.getConnectorConfManager();
        this.applicationProperties = requireAdminServletDependencyBucket.getApplicationProperties();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Map<String, Object> model = newModel(req);
        resp.setContentType("text/html");

        String id = getId(req);
        IdpConfiguration idpConfig = idpConfManager.getIdentityProviderById(id);
        if (idpConfig == null) {
            resp.sendError(HttpURLConnection.HTTP_NOT_FOUND);
            return;
        }

        model.put("topMenu", "SAML");
        model.put("menuItem", "overview");
        model.put("idp", idpConfig);
        model.put("displayName", applicationProperties.getDisplayName());
        // The group set is turned into one comma-separated string for display.
        model.put("defaultGroups", idpConfManager.commaSeparated(idpConfig.getDefaultGroups()));
        model.put("knownDomains", idpConfig.getKnownDomains());
        // Connectors are filtered by the provider's kind.
        model.put("matchingConnectors", connectorConfManager.findMatchingConnectors(idpConfig.getKind()));
        model.put("connectorTypes", connectorConfManager.getConnectorTypes());
        model.put("dateTool", new DateTool());
        model.put("userTestURL", idpConfManager.getServiceProviderNonAdminTestURL(req, id));
        // The transform is passed as a string so the template can compare it with option values.
        model.put("selectedUserLookupTransform", idpConfig.getUserLookupTransform().toString());
        model.put("isSingleLogoutEnabled", idpConfig.isSingleLogoutEnabled());

        // Runs only for SAML configurations. For other kinds the validationCerts key is never set.
        idpConfig.ifSaml(samlConf -> {
            List<byte[]> signingCerts = samlConf.getSigningCerts();
            CertTool certTool = new CertTool();
            // Each stored certificate is parsed from its raw bytes. Its subject, validity window,
            // signature algorithm and key size go into one JSON object. The fingerprint is
            // computed from the original bytes rather than from the parsed certificate.
            final List<JSONObject> validationCerts = io.vavr.collection.List.ofAll(signingCerts)
                    .map(bytes -> {
                        X509Certificate cert = certTool.parse(bytes);

                        JSONObject certJson = new JSONObject();
                        certJson.put("subjectDn", cert.getSubjectDN().getName());
                        certJson.put("notBefore", cert.getNotBefore().toString());
                        certJson.put("notAfter", cert.getNotAfter().toString());
                        certJson.put("sigAlgName", cert.getSigAlgName());
                        certJson.put("keySize", String.valueOf(certTool.getKeySize(cert)));
                        certJson.put("fingerPrint", certTool.fingerPrint(bytes));
                        return certJson;
                    }).asJava();
            model.put("validationCerts", validationCerts);
        });

        // The first entry the manager returns is exposed as latestTest. With no recorded tests the
        // key stays unset, so the template can test for its absence.
        List<TestRecord> recordedTests = idpConfManager.getRecordedTests(idpConfig.getId());
        if (!recordedTests.isEmpty()) {
            model.put("latestTest", recordedTests.iterator().next());
        }

        // Only active directories whose ids are stored on the provider are listed, in the order of
        // the active directory list. Stored ids that match no active directory are skipped.
        List<Directory> matchingUserDirectories = new ArrayList<>();
        for (Directory directory : userLookupService.getActiveUserDirectories()) {
            if (idpConfig.getMatchedUserDirectoryIds().contains(directory.getId())) {
                matchingUserDirectories.add(directory);
            }
        }
        model.put("matchingUserDirectories", matchingUserDirectories);
        getTemplateRenderer().render("templates/saml/idp-overview.vm", model, resp.getWriter());
    }


    /**
     * Drops the last path segment and returns the previous one, so "/saml/abc123/overview" becomes
     * "abc123". The path info must contain at least one slash.
     */
    private String getId(HttpServletRequest req) {
        String path = req.getPathInfo();
        path = path.substring(0, path.lastIndexOf("/"));
        return path.substring(path.lastIndexOf("/")+1);
    }

}
