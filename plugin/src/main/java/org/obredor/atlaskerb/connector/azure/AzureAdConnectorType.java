/*
 * Plugs an Azure directory into the connector framework as a Spring component: it builds
 * AzureGraphApi clients from a stored AzureDirectory, handles the edit form, and writes and reads
 * the directory as XML element attributes. processEditDirectoryPost fills the view model, picks
 * the secret and returns null when a field is missing. It then checks the credentials by fetching
 * all groups before creating the directory, and a ConnectorApiException also gives null. Every
 * secret goes through AzureConnectorPropUtil, so an environment property takes precedence over the
 * stored secret.
 */
package org.obredor.atlaskerb.connector.azure;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.MultipartHttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.api.ConnectorApiException;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.model.SecurityGroupFilter;
import org.obredor.atlaskerb.connector.model.UsernameSelectionAttribute;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;

@Component
public class AzureAdConnectorType extends ConnectorType {

    /**
     * Names shared by form parameters, view-model keys and persisted XML attributes; renaming one
     * breaks reading directories already stored under the old name.
     */
    private static final String TENANT_ID = "tenantId";
    private static final String APPLICATION_ID = "applicationId";
    private static final String APPLICATION_SECRET = "applicationSecret";

    /**
     * These are only XML attribute names, written by persist and read back by parse.
     */
    private static final String AVATARS_ACTIVE = "isAvatarFetchActive";
    private static final String AVATARS_FETCH_FREQUENCY = "avatarFetchFrequency";
    private static final String AVATARS_LAST_FETCH_DATE = "avatarLastFetchDate";
    private static final String AVATAR_FETCH_STATUS = "avatarFetchStatus";
    private static final String USE_SAMACCOUNT_NAME = "useSAMAccountName";

    private static final Logger log = LoggerFactory.getLogger(AzureAdConnectorType.class);

    /**
     * Injected through the setter; persist checks it for null, while getConnectorApi and
     * processEditDirectoryPost call it directly.
     */
    private AzureConnectorPropUtil azureConnectorPropUtil;

    @Autowired
    public void setAzureConnectorPropUtil(AzureConnectorPropUtil azureConnectorPropUtil) {
        this.azureConnectorPropUtil = azureConnectorPropUtil;
    }

    @Override
    public ConnectorAPI getConnectorApi(Directory directory) {
        // The directory must be an AzureDirectory, otherwise the cast throws ClassCastException.
        AzureDirectory adir = (AzureDirectory) directory;

        // The secret handed to the client may come from an environment property instead of the
        // stored value, as AzureConnectorPropUtil decides.
        return new AzureGraphApi(
                adir.getTenantId(),
                adir.getApplicationId(),
                azureConnectorPropUtil.getClientSecret(adir.getApplicationId(), adir.getApplicationSecret()),
                adir.isUseSAMAccountName(),
                directory.getSecurityGroupFilter(),
                adir.getUsernameSelectionAttribute()
        );
    }

    @Override
    public String getKey() {
        return AZURE_AD;
    }

    @Override
    public String getEditDirectoryTemplate() {
        return "azure/edit-connector.vm";
    }

    @Override
    public Directory processEditDirectoryPost(MultipartHttpRequest multipartRequest, Map<String, Object> model, Directory existingConnector, Directory.Common common) {
        // Set first so the re-rendered form has it even when validation fails and null is
        // returned.
        model.put("redirectUrl", getRedirectUrl(multipartRequest));
        // Trimmed so whitespace-only input counts as missing below.
        String tenantId = multipartRequest.getParameter(TENANT_ID).trim();
        String applicationId = multipartRequest.getParameter(APPLICATION_ID).trim();

        String applicationSecret = null;
        // When editing, the stored secret is kept unless a non-blank new one is submitted.
        if (existingConnector != null) {
            AzureDirectory dir = (AzureDirectory) existingConnector;
            // init secretDefined to true as we are editing an existing directory. The user might replace it with a secret of an other application
            applicationSecret = dir.getApplicationSecret();
            model.put("applicationSecretDefined", true);
        }

        String newAppSecret = multipartRequest.getParameter(APPLICATION_SECRET);
        if (newAppSecret != null) {
            newAppSecret = newAppSecret.trim();
        }
        // A submitted secret of only spaces trims to empty and is ignored; a real one replaces the
        // stored secret, is echoed back as suppliedSecret and clears applicationSecretDefined.
        if (newAppSecret != null && !newAppSecret.isEmpty()) {
            applicationSecret = newAppSecret;
            model.put("suppliedSecret", newAppSecret);
            model.put("applicationSecretDefined", false);
        }

        Set<String> missingFields = new HashSet<>();
        // The model holds this same set, so fields added below still reach the form.
        model.put("missingFields", missingFields);

        if (tenantId.isEmpty()) {
            missingFields.add(TENANT_ID);
        }

        if (applicationId.isEmpty()) {
            missingFields.add(APPLICATION_ID);
        }
        if (applicationSecret == null || applicationSecret.isEmpty()) {
            missingFields.add(APPLICATION_SECRET);
        }

        model.put(TENANT_ID, tenantId);
        model.put(APPLICATION_ID, applicationId);
        model.put("requiredFields", true);

        // Any missing field returns null before a Graph call is made.
        if (!missingFields.isEmpty()) {
            return null;
        }

        try {
            // A throwaway client only used to test the credentials; the SAMAccountName flag and
            // username attribute are fixed here, and a new directory is tested with
            // SECURITY_GROUPS_ONLY.
            AzureGraphApi connectorAPI =
                    new AzureGraphApi(tenantId,
                            applicationId,
                            azureConnectorPropUtil.getClientSecret(applicationId, applicationSecret),
                            false,
                            existingConnector == null ? SecurityGroupFilter.SECURITY_GROUPS_ONLY : existingConnector.getSecurityGroupFilter(),
                            UsernameSelectionAttribute.USER_PRINCIPAL_NAME);

            // try to fetch all groups
            connectorAPI.findAllGroups(gi -> {});
            // Defaults for a new directory, as strings: avatar fetch off, the default frequency,
            // no last fetch date and status NOT_RUN.
            String isFetchActive = Boolean.toString(false);
            String fetchFrequency = Integer.toString(DEFAULT_AVATAR_FETCH_FREQUENCY);
            String lastFetchDate = "";
            String fetchStatus = AzureDirectory.AvatarFetchStatus.NOT_RUN.name();
            boolean useSAMAccountName = false;
            UsernameSelectionAttribute usernameSelectionAttribute = UsernameSelectionAttribute.USER_PRINCIPAL_NAME;

            // Editing keeps the existing avatar settings and SAMAccountName flag instead of the
            // defaults.
            if (existingConnector != null) {
                AzureDirectory dir = (AzureDirectory) existingConnector;
                isFetchActive = Boolean.toString(dir.isAvatarFetchActive());
                fetchFrequency = Integer.toString(dir.getAvatarFetchFrequency());
                lastFetchDate = dir.getAvatarLastFetchDate() != null ? dir.getAvatarLastFetchDate().toString() : "";
                fetchStatus = dir.getAvatarFetchStatus();
                useSAMAccountName = dir.isUseSAMAccountName();
                usernameSelectionAttribute = dir.getUsernameSelectionAttribute();
            }
            return new AzureDirectory(common, tenantId, applicationId, applicationSecret,
                    isFetchActive, fetchFrequency, lastFetchDate, fetchStatus,
                    useSAMAccountName);
        } catch (ConnectorApiException e) {
            // The exception goes into the model as jsonException for the form; null tells the
            // caller no directory was built.
            model.put(TENANT_ID, tenantId);
            model.put(APPLICATION_ID, applicationId);
            model.put("jsonException", e);
            return null;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getDisplayName() {
        return "Entra ID";
    }

    @Override
    public void persist(Directory directory, Element element) {
        AzureDirectory dir = (AzureDirectory) directory;
        element.setAttribute(AVATARS_ACTIVE, String.valueOf(dir.isAvatarFetchActive()));
        element.setAttribute(AVATARS_FETCH_FREQUENCY, String.valueOf(dir.getAvatarFetchFrequency()));
        // A null last fetch date is written as the text null.
        element.setAttribute(AVATARS_LAST_FETCH_DATE, String.valueOf(dir.getAvatarLastFetchDate()));
        element.setAttribute(AVATAR_FETCH_STATUS, dir.getAvatarFetchStatus());
        element.setAttribute(TENANT_ID, dir.getTenantId());
        element.setAttribute(APPLICATION_ID, dir.getApplicationId());
        // When the secret comes from an environment property only the USING_ENVIRONMENT_PROPERTY
        // marker is written; if the util is not injected or the location is KSSO_FILE, the stored
        // secret is written. A parsed marker is later replaced by getClientSecret while the
        // environment property exists.
        element.setAttribute(APPLICATION_SECRET, (azureConnectorPropUtil != null && azureConnectorPropUtil.getConfigurationLocation(dir.getApplicationId()) != AzureConnectorPropUtil.CONFIGURATION_LOCATION.KSSO_FILE)
                ? AzureConnectorPropUtil.USING_ENVIRONMENT_PROPERTY
                : dir.getApplicationSecret());
        element.setAttribute(USE_SAMACCOUNT_NAME, String.valueOf(dir.isUseSAMAccountName()));
    }

    @Override
    public IdpConfiguration.Kind getIdentityProviderKind() {
        return IdpConfiguration.Kind.AZURE_AD;
    }

    @Override
    public void editDirectory(HttpServletRequestFacade request, Directory directory, Map<String, Object> model) {
        model.put("redirectUrl", getRedirectUrl(request));
        if (directory != null) {
            AzureDirectory dir = (AzureDirectory) directory;
            model.put(TENANT_ID, dir.getTenantId());
            model.put(APPLICATION_ID, dir.getApplicationId());

            // Only a null secret counts as undefined; an empty string counts as defined.
            model.put("applicationSecretDefined", dir.getApplicationSecret() != null);

        }
    }

    private String getRedirectUrl(HttpServletRequestFacade req) {
        try {
            URI uri = new URI(req.getRequestURL().toString());
            // Keeps scheme, host and port of the request URL and replaces its path with the
            // context path plus /obtetro/azac, so context path /app gives /app/obtetro/azac; the
            // query is dropped.
            URI serviceUri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), req.getContextPath() + "/obtetro/azac", null, null);
            return serviceUri.toString();
        } catch (URISyntaxException e) {
            // The checked URISyntaxException is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Generate directory from persisted attributes
     *
     * @param element persisted directory attributes
     * @param common common elements
     * @return the populated AzureDirectory
     */
    @Override
    public Directory parse(Element element, Directory.Common common) {
        // Attributes are read back under the names persist wrote; Boolean.parseBoolean turns an
        // absent or non-true useSAMAccountName into false.
        return new AzureDirectory(common, element.getAttribute(TENANT_ID), element.getAttribute(APPLICATION_ID), element.getAttribute(APPLICATION_SECRET),
                element.getAttribute(AVATARS_ACTIVE), element.getAttribute(AVATARS_FETCH_FREQUENCY), element.getAttribute(AVATARS_LAST_FETCH_DATE), element.getAttribute(AVATAR_FETCH_STATUS),
                Boolean.parseBoolean(element.getAttribute(USE_SAMACCOUNT_NAME)));
    }


}
