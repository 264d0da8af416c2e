/*
 * Shows and processes the form for creating or editing one connector directory. A GET picks the
 * connector type in one of two ways: from a "kind" parameter, which means a new connector, or from
 * the stored directory named by "id", which means an edit. It then fills the model with the shared
 * sync-anomaly settings, lets the connector type add its own fields, and renders that type's
 * template. A POST reads the form as multipart and builds a Directory.Common, either from the
 * existing connector or from fixed defaults. It hands parsing to the type's
 * processEditDirectoryPost, then saves and redirects when a directory comes back, or re-renders
 * the form when the result is null.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.MultipartHttpRequest;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.azure.AzureAdConnectorType;
import org.obredor.atlaskerb.connector.azure.AzureConnectorPropUtil;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.model.ObjectTypeFilter;
import org.obredor.atlaskerb.connector.model.UsernameSelectionAttribute;
import org.obredor.atlaskerb.connector.model.filters.GroupFilter;
import org.obredor.atlaskerb.connector.model.filters.UserMembershipFilter;
import org.obredor.atlaskerb.connector.model.filters.UserTypeSelectionFilter;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.kerberos.servlet.TestKerberosAction;
import org.obredor.atlaskerb.userlookup.UserLookupTransform;
import org.obredor.atlaskerb.utils.ValidationUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EditConnectorAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    private final HostApp hostApp;

    /**
     * Filled by the setter below rather than the constructor. It is read on a GET for an existing
     * connector and handed to Azure connector types on a POST.
     */
    private AzureConnectorPropUtil azureConnectorPropUtil;

    @SuppressWarnings("unused")
    @Autowired
    void setAzureConnectorPropUtil(AzureConnectorPropUtil azureConnectorPropUtil) {
        this.azureConnectorPropUtil = azureConnectorPropUtil;
    }

    @Inject
    public EditConnectorAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        applicationProperties = bucket.getApplicationProperties();
        connectorConfManager = bucket.getConnectorConfManager();
        renderer = bucket.getTemplateRenderer();
        hostApp = bucket.getHostApp();
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        try {
            Map<String, Object> model = newModel(req);
            // Hands the model and the browser's User-Agent header to the browser check from the
            // Kerberos test action, which may add entries to the model before anything else is
            // added.
            TestKerberosAction.checkSupportedBrowser(model, req.getHeader("User-Agent"));

            ConnectorType connectorType;
            Directory directory = null;

            // "kind" wins over "id". If both are sent, the id is ignored, directory stays null,
            // and the page behaves as a new-connector form.
            String kind = req.getParameter("kind");
            if (kind != null) {
                connectorType = connectorConfManager.getConnectorTypes().get(kind);
            } else {

                String id = req.getParameter("id");
                if (id == null) {
                    throw new IllegalArgumentException("Missing id or kind parameter");
                }

                // On an edit, the connector type is looked up from the stored directory's kind,
                // not from any request parameter.
                directory = connectorConfManager.getDirectory(id);

                connectorType = connectorConfManager.getConnectorTypes().get(directory.getKind());

                // some extra model parameters for azure
                String clientSecretConfigurationLocation = azureConnectorPropUtil.getConfigurationLocation(id).toString();
                // These Azure-related entries are added for every edited directory, whatever its
                // kind. A new-connector form gets none of them, nor connectorType, connectorId or
                // currentConnector.
                model.put("clientSecretConfigLocation", clientSecretConfigurationLocation);
                model.put("clientSecretEnvName", AzureConnectorPropUtil.getClientSecretPropertyPath(id));
                model.put("clientSecretEnvNameStatic", AzureConnectorPropUtil.getClientSecretPropertyPath());
                model.put("connectorType", connectorType);
                model.put("platformSupportsAvatars", hostApp.supportsAvatars(applicationProperties));
                model.put("connectorId", directory.getId());
                model.put("currentConnector", directory);
            }

            // Every page gets these four keys. A new connector shows the Directory defaults and
            // protection switched off, while an edit shows the stored values.
            model.put("syncAnomalyProtectionEnabled",
                    directory != null ? directory.isSyncAnomalyProtectionEnabled() : false);
            model.put("abnormalDropThresholdPercent",
                    directory != null ? directory.getAbnormalDropThresholdPercent() : Directory.DEFAULT_ABNORMAL_DROP_THRESHOLD_PERCENT);
            model.put("abnormalDropThresholdUserCount",
                    directory != null ? directory.getAbnormalDropThresholdUserCount() : Directory.DEFAULT_ABNORMAL_DROP_THRESHOLD_USER_COUNT);
            model.put("maxConsecutiveAnomalousSyncRounds",
                    directory != null ? directory.getMaxConsecutiveAnomalousSyncRounds() : Directory.DEFAULT_MAX_CONSECUTIVE_ANOMALOUS_SYNC_ROUNDS);

            // The type receives the directory, which is null for a new connector. It runs after
            // the common entries, so it can add to or overwrite them.
            connectorType.editDirectory(req, directory, model);

            renderPage(connectorType, resp, model);
        } catch (IOException e) {
            // Rendering failures are rethrown unchecked, so nothing is rendered in their place.
            throw new RuntimeException(e);
        }
    }


    /**
     * Puts the type's key into the model as "kind", which the form posts back so doPostKsso can
     * find the same type. The template path is the fixed folder plus the type's template name; for
     * example, a name of "edit-x.vm" gives "templates/atlaskerb/connector/edit-x.vm".
     */
    private void renderPage(ConnectorType connectorType, HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        model.put("kind", connectorType.getKey());
        renderTemplate(resp, model, "templates/atlaskerb/connector/" + connectorType.getEditDirectoryTemplate());
    }


    /**
     * Shared by the edit page and the upload error page, so both get the same menu selection and
     * display name.
     */
    private void renderTemplate(HttpServletResponseFacade resp, Map<String, Object> model, String template) throws IOException {
        model.put("topMenu", "connectors");
        model.put("menuItem", "editConnector");
        model.put("displayName", applicationProperties.getDisplayName());


        resp.setContentType("text/html");
        renderer.render(template, model, resp.getWriter());

    }

    /**
     * The checkbox is true only when its parameter is present at all, since an unticked box is not
     * submitted. Each number is parsed with its bounds and a fallback: 0 to 100 for the
     * percentage, 0 to Integer.MAX_VALUE for the two counts, and the Directory default.
     */
    private void applySyncRobustnessSettings(MultipartHttpRequest req, Directory dir) {
        dir.setSyncAnomalyProtectionEnabled(req.getParameter("syncAnomalyProtectionEnabled") != null);
        dir.setAbnormalDropThresholdPercent(ValidationUtils.parseClampedInt(
                req.getParameter("abnormalDropThresholdPercent"),
                0, 100, Directory.DEFAULT_ABNORMAL_DROP_THRESHOLD_PERCENT));
        dir.setAbnormalDropThresholdUserCount(ValidationUtils.parseClampedInt(
                req.getParameter("abnormalDropThresholdUserCount"),
                0, Integer.MAX_VALUE, Directory.DEFAULT_ABNORMAL_DROP_THRESHOLD_USER_COUNT));
        dir.setMaxConsecutiveAnomalousSyncRounds(ValidationUtils.parseClampedInt(
                req.getParameter("maxConsecutiveAnomalousSyncRounds"),
                0, Integer.MAX_VALUE, Directory.DEFAULT_MAX_CONSECUTIVE_ANOMALOUS_SYNC_ROUNDS));
    }

    // posted forms are read as multipart requests
    @Override
    protected boolean expectsMultipart(){
        return true;
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) {

        try {
            Map<String, Object> model = newModel(req);

            // The upload limit is 10,000,000, which the error page shows as 10000 after the
            // division by 1000 below.
            long maxSize = 10000000L;
            MultipartHttpRequest mreq;
            try {
                // If the multipart body cannot be read, the upload error page is rendered and no
                // form field is looked at.
                mreq = getMultipartRequest(req,maxSize);
            } catch (IOException e) {
                model.put("uploadException",e);
                model.put("maxSize",maxSize/1000); // in kilobytes
                renderTemplate(resp, model, "templates/atlaskerb/connector/upload-error.vm");
                // abort
                return;
            }

            // The type comes from the posted "kind" field, which renderPage put into the page.
            ConnectorType connectorType = connectorConfManager.getConnectorTypes().get(mreq.getParameter("kind"));

            // connectorId is on the form when we edit an existing connector
            String connectorId = mreq.getParameter("connectorId");
            Directory existingConnector = null;
            // A missing or blank connectorId means a new connector is being created.
            if (StringUtils.isNotBlank(connectorId)) {
                existingConnector = connectorConfManager.getDirectory(connectorId);
                model.put("connectorId",existingConnector.getId());
                model.put("currentConnector",existingConnector);
            }

            String id;
            String kind;
            String password;
            Set<String> remoteAddresses;
            UserMembershipFilter userMembershipFilter;
            GroupFilter groupFilter;
            UserTypeSelectionFilter userTypeFilter;
            UserLookupTransform usernameTransformation;
            ObjectTypeFilter objectTypeFilter;
            UsernameSelectionAttribute usernameSelectionAttribute;

            // An edit keeps the stored identity, password, addresses, filters and username
            // settings. Only what the connector type parses from the form can change them.
            if (existingConnector != null) {
                id = existingConnector.getId();
                kind = existingConnector.getKind();
                password = existingConnector.getPassword();
                remoteAddresses = existingConnector.getRemoteAddresses();
                userMembershipFilter = existingConnector.getUserMembershipFilter();
                groupFilter = existingConnector.getGroupFilter();
                userTypeFilter = existingConnector.getUserTypeSelectionFilter();
                usernameTransformation = existingConnector.getUsernameTransformation();
                objectTypeFilter = existingConnector.getObjectTypeFilter();
                usernameSelectionAttribute = existingConnector.getUsernameSelectionAttribute();
            } else {
                // A new connector gets the next free id and the type's key as its kind. Its
                // default addresses are only the loopback address, and its default filters take
                // all users and groups.
                id = connectorConfManager.nextId();
                kind = connectorType.getKey();
                password = connectorType.getKey(); // Default password is the same as the kind.
                remoteAddresses = Collections.singleton("127.0.0.1");
                userMembershipFilter = UserMembershipFilter.ALL;
                groupFilter = GroupFilter.ALL;
                userTypeFilter = new UserTypeSelectionFilter(UserTypeSelectionFilter.SelectionMode.MEMBERS_ONLY);
                usernameTransformation  = UserLookupTransform.NONE;
                objectTypeFilter = ObjectTypeFilter.USERS_GROUPS_MEMBERSHIPS;

                // user principal name by default
                usernameSelectionAttribute = UsernameSelectionAttribute.USER_PRINCIPAL_NAME;
            }

            // An edit keeps the regex rules and security group filter set on the user filtering page.
            List<Pair<String, String>> userTransformationRegexes = existingConnector != null
                    ? existingConnector.getUserTransformationRegexes() : new ArrayList<>();

            // Arguments are positional, so their order must match the Directory.Common
            // constructor.
            Directory.Common common = new Directory.Common(
                    id,kind,password,remoteAddresses,userMembershipFilter,groupFilter,userTypeFilter,objectTypeFilter,usernameTransformation,userTransformationRegexes,usernameSelectionAttribute);

            // Hack to inject the utility class into the connector type
            if (connectorType instanceof AzureAdConnectorType) {
                ((AzureAdConnectorType) connectorType).setAzureConnectorPropUtil(azureConnectorPropUtil);
            }

            // The type builds the directory from the form and the common values. When it returns
            // null, the model it filled is rendered again on the same form.
            Directory dir = connectorType.processEditDirectoryPost(mreq, model, existingConnector, common);
            if (dir != null) {
                if (existingConnector != null) {
                    // The security group filter is not part of Directory.Common, so it is copied
                    // from the stored connector to keep it across an edit.
                    dir.setSecurityGroupFilter(existingConnector.getSecurityGroupFilter());
                }
                // Runs after the type has built the directory, so the posted sync robustness
                // values are the ones that get saved.
                applySyncRobustnessSettings(mreq, dir);
                connectorConfManager.saveOrEdit(dir);
                // The redirect is relative and goes to the saved connector's page, for example
                // "connector/5".
                resp.sendRedirect("connector/" + dir.getId());
            } else {
                renderPage(connectorType, resp, model);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }
}
