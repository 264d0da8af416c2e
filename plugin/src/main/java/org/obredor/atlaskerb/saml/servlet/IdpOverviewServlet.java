/*
 * Renders the read-only overview page for one identity provider, answering 404 when the id from
 * the request is unknown. It collects display data from the configuration, the connector manager,
 * the recorded tests and the active user directories into the model and hands it to the
 * idp-overview template. SAML providers additionally get a summary of each signing certificate;
 * OIDC providers do not.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;
import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.saml.CertTool;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.TestRecord;
import org.obredor.atlaskerb.userlookup.UserLookupService;

public class IdpOverviewServlet extends RequireAdminServlet {

    private final IdpConfManager idpConfManager;
    private final UserLookupService userLookupService;
    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;

    @Inject
    public IdpOverviewServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        idpConfManager = bucket.getIdpConfManager();
        userLookupService = bucket.getUserLookupService();
        connectorConfManager = bucket.getConnectorConfManager();
        applicationProperties = bucket.getApplicationProperties();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        resp.setContentType("text/html");

        String id = IdpConfManager.IdpServletUtil.getId(req);

        IdpConfiguration idpConfig = idpConfManager.getIdentityProviderById(id);
        if (idpConfig == null) {
            resp.sendError(404);
            return;
        }
        model.put("topMenu", "SAML");
        model.put("menuItem", "overview");
        model.put("idp", idpConfig);

        // Builds a numbered HTML list, e.g. two entries give "1. <name><br>2. <name>:
        // \"attr\"<br>"; only the custom attribute entry shows its configured name, with a blank
        // name shown as italic "empty". A null priority list leaves the string empty.
        String usernameAttributes = "";
        List<Pair<UsernameAttribute, String>> attributePriority = idpConfig.getUsernameAttributePriority();
        if (attributePriority != null) {
            for (int i = 0; i < attributePriority.size(); i++)
            {
                usernameAttributes += (i + 1) + ". " + attributePriority.get(i).getLeft().getDisplayName();
                if (attributePriority.get(i).getLeft() == UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME)
                {
                    String custom = attributePriority.get(i).getRight();
                    if (StringUtils.isBlank(custom))
                    {
                        custom = "<i>empty</i>";
                    }
                    usernameAttributes += ": \"" + custom +"\"";
                }
                usernameAttributes += "<br>";
            }
        }

        model.put("usernameAttributesWithHTML", usernameAttributes);

        model.put("displayName", applicationProperties.getDisplayName());
        model.put("knownDomains", idpConfig.getKnownDomains());
        model.put("matchingConnectors", connectorConfManager.findMatchingConnectors(idpConfig.getKind()));
        model.put("connectorTypes", connectorConfManager.getConnectorTypes());
        model.put("dateTool", new DateTool());

        model.put("userTestURL", idpConfManager.getServiceProviderNonAdminTestUrl(req, id));
        // Passed as a string via toString so the template can compare it with option values.
        model.put("selectedUserLookupTransform", idpConfig.getUserLookupTransform().toString());

        model.put("isSingleLogoutEnabled", idpConfig.isSingleLogoutEnabled());

        // The same constant is used by the redirect rules page, so both pages refer to the "not
        // found in directory" choice identically.
        model.put("NOT_FOUND_IN_DIR_ID", IdpRedirectRulesServlet.NOT_FOUND_IN_DIR_ID);

        // Runs only for SAML configurations, so "validationCerts" is absent from the model for
        // others.
        idpConfig.ifSaml(samlConf -> {
            List<byte[]> signingCerts = samlConf.getSigningCerts();
            List<JSONObject> validationCerts = io.vavr.collection.List.ofAll(signingCerts)
                .map(bytes -> {
                    // Each stored byte array is parsed into a certificate; the fingerprint is
                    // computed from the raw bytes, not from the parsed object.
                    X509Certificate cert = CertTool.parse(bytes);

                    JSONObject certJson = new JSONObject();
                    certJson.put("subjectDn", cert.getSubjectDN().getName());
                    certJson.put("notBefore", cert.getNotBefore().toString());
                    certJson.put("notAfter", cert.getNotAfter().toString());
                    certJson.put("sigAlgName", cert.getSigAlgName());
                    certJson.put("keySize", String.valueOf(CertTool.getKeySize(cert)));
                    certJson.put("fingerPrint", CertTool.fingerPrint(bytes));

                    return certJson;
                }).asJava();
            model.put("validationCerts", validationCerts);
        });

        List<TestRecord> recordedTests = idpConfManager.getRecordedTests(idpConfig.getId());
        // With no recorded tests "latestTest" stays unset; otherwise the first element of the
        // returned list is shown.
        if (!recordedTests.isEmpty()) {
            model.put("latestTest", recordedTests.iterator().next());
        }

        List<Directory> matchingUserDirectories = new ArrayList<>();
        // Keeps the order of getActiveUserDirectories; directories that are matched but not active
        // are left out.
        for (Directory directory : userLookupService.getActiveUserDirectories()) {
            if (idpConfig.getRedirectProperties().getMatchedUserDirectoryIds().contains(directory.getId())) {
                matchingUserDirectories.add(directory);
            }
        }
        model.put("matchingUserDirectories", matchingUserDirectories);

        getTemplateRenderer().render("templates/saml/idp-overview.vm", model, resp.getWriter());
    }
}
