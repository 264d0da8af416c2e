/*
 * Base type for an identity connector kind, such as the OKTA, GSUITE, AZURE_AD or KEYCLOAK keys.
 * Subclasses supply a key, a display name and an edit template. They also build the API client for
 * a directory, read and write directory settings as XML elements, handle the edit form post, and
 * report the matching identity provider kind. Default avatar settings are defined here.
 */
package org.obredor.atlaskerb.connector;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.MultipartHttpRequest;

import java.util.Arrays;
import java.util.Map;

import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.w3c.dom.Element;

public abstract class ConnectorType
{
    /**
     * These constants are instance fields, not static ones, so each subclass instance carries its
     * own copy.
     */
    public String OKTA = "OKTA";
    public String GSUITE = "GSUITE";
    public String AZURE_AD = "AZURE_AD";
    public String KEYCLOAK = "KEYCLOAK";

    public String[] CONNECTORS_SUPPORTING_AVATARS = { AZURE_AD };

    public static final boolean DEFAULT_AVATAR_IS_ACTIVE = false;
    public static final int DEFAULT_AVATAR_FETCH_FREQUENCY = 24;

    public abstract ConnectorAPI getConnectorApi(final Directory directory);
    public abstract String getKey();
    public abstract String getDisplayName();
    public abstract String getEditDirectoryTemplate();

    public boolean supportsAvatars()
    {
        // Checks the subclass key against a list that holds only AZURE_AD, so only a connector
        // whose key is "AZURE_AD" reports avatar support.
        return Arrays.asList(CONNECTORS_SUPPORTING_AVATARS).contains(getKey());
    }

    public abstract Directory processEditDirectoryPost(
            final MultipartHttpRequest req,
            final Map<String, Object> context,
            final Directory dir,
            Directory.Common common);

    public abstract void persist(final Directory dir, final Element el);

    public abstract Directory parse(final Element el, final Directory.Common common);

    public abstract void editDirectory(final HttpServletRequestFacade req, final Directory dir, final Map<String, Object> context);

    public abstract IdpConfiguration.Kind getIdentityProviderKind();
}
