/*
 * Holds one Keycloak connection's settings as string entries in the inherited properties, keyed by
 * the public constants that the connector type also uses as form and XML names. The getters read
 * them back, and getUriSchemeBuilder parses the stored base URI into a new URIBuilder for each
 * caller.
 */
package org.obredor.atlaskerb.connector.keycloak;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.utils.URIBuilder;
import org.obredor.atlaskerb.connector.model.Directory;

public class KeycloakDirectory extends Directory {
    public static final String REALM = "realm";
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String USERNAME = "kc_username";
    public static final String PASSWORD = "kc_password";
    public static final String URI_SCHEME = "uri_scheme";

    public KeycloakDirectory(Directory.Common common, String realm, String clientId, String clientSecret, String username, String password, String uriScheme) {
        super(common);
        properties.put(KeycloakDirectory.REALM, realm);
        properties.put(KeycloakDirectory.CLIENT_ID, clientId);
        properties.put(KeycloakDirectory.CLIENT_SECRET, clientSecret);
        properties.put(KeycloakDirectory.USERNAME, username);
        properties.put(KeycloakDirectory.PASSWORD, password);
        properties.put(KeycloakDirectory.URI_SCHEME, uriScheme);
    }

    public String getRealm() {
        return properties.getProperty(REALM);
    }

    public String getClientId() {
        return properties.getProperty(CLIENT_ID);
    }

    public String getClientSecret() {
        return properties.getProperty(CLIENT_SECRET);
    }

    public String getUsername() {
        return properties.getProperty(USERNAME);
    }

    @Override
    public String getPassword() {
        return properties.getProperty(PASSWORD);
    }

    public String getUriScheme() {
        return properties.getProperty(URI_SCHEME);
    }

    public URIBuilder getUriSchemeBuilder() {
        try {
            URI uri = new URI(properties.getProperty(URI_SCHEME));
            return new URIBuilder()
                    .setScheme(uri.getScheme())
                    .setHost(uri.getHost() + uri.getPath())
                    .setPort(uri.getPort());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getDisplayName() {
        // Directories of this type are listed under their client id.
        return getClientId();
    }
}
