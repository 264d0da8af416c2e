/*
 * Plugs Keycloak into the connector framework: it turns a stored KeycloakDirectory into a
 * KeycloakApi and moves the realm, client and login settings between the edit form, the persisted
 * XML element and the edit template model. The KeycloakDirectory constants name both the form
 * parameters and the XML attributes, so persist and parse mirror each other, and renaming a
 * constant changes both at once.
 */
package org.obredor.atlaskerb.connector.keycloak;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.MultipartHttpRequest;

import java.util.Map;

import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.w3c.dom.Element;

public class KeycloakConnectorType extends ConnectorType {

    @Override
    public ConnectorAPI getConnectorApi(Directory directory) {
        // Each call builds a new KeycloakApi with a fresh URIBuilder from getUriSchemeBuilder; the
        // cast fails for any other Directory subtype.
        KeycloakDirectory k = (KeycloakDirectory)directory;
        return new KeycloakApi(
                k.getRealm(),
                k.getClientId(),
                k.getClientSecret(),
                k.getUsername(),
                k.getPassword(),
                k.getUriSchemeBuilder(),
                k.getUsernameSelectionAttribute());
    }

    @Override
    public String getKey() {
        return KEYCLOAK;
    }

    @Override
    public String getDisplayName() {
        return "Keycloak";
    }

    @Override
    public String getEditDirectoryTemplate() {
        return "keycloak/edit-connector.vm";
    }

    @Override
    public Directory processEditDirectoryPost(MultipartHttpRequest multipartRequest, Map<String, Object> model, Directory existingConnector, Directory.Common common) {
        // Values are trimmed before they are stored, so spaces typed around them in the form never
        // reach the token request or the URI parser.
        String realm = multipartRequest.getParameter(KeycloakDirectory.REALM).trim();
        String clientId = multipartRequest.getParameter(KeycloakDirectory.CLIENT_ID).trim();
        String clientSecret = multipartRequest.getParameter(KeycloakDirectory.CLIENT_SECRET).trim();
        String username = multipartRequest.getParameter(KeycloakDirectory.USERNAME).trim();
        String password = multipartRequest.getParameter(KeycloakDirectory.PASSWORD).trim();
        String uriScheme = multipartRequest.getParameter(KeycloakDirectory.URI_SCHEME).trim();

        return new KeycloakDirectory(common, realm, clientId, clientSecret, username, password, uriScheme);
    }

    @Override
    public void persist(Directory directory, Element element) {
        KeycloakDirectory dir = (KeycloakDirectory)directory;

        // Each setting is written as an attribute named by its constant; parse reads the same six
        // names back in the constructor's order.
        element.setAttribute(KeycloakDirectory.REALM, dir.getRealm());
        element.setAttribute(KeycloakDirectory.CLIENT_ID, dir.getClientId());
        element.setAttribute(KeycloakDirectory.CLIENT_SECRET, dir.getClientSecret());
        element.setAttribute(KeycloakDirectory.USERNAME, dir.getUsername());
        element.setAttribute(KeycloakDirectory.PASSWORD, dir.getPassword());
        element.setAttribute(KeycloakDirectory.URI_SCHEME, dir.getUriScheme());
    }

    @Override
    public Directory parse(Element element, Directory.Common common) {
        return new KeycloakDirectory(common,
                element.getAttribute(KeycloakDirectory.REALM),
                element.getAttribute(KeycloakDirectory.CLIENT_ID),
                element.getAttribute(KeycloakDirectory.CLIENT_SECRET),
                element.getAttribute(KeycloakDirectory.USERNAME),
                element.getAttribute(KeycloakDirectory.PASSWORD),
                element.getAttribute(KeycloakDirectory.URI_SCHEME));
    }

    @Override
    public void editDirectory(HttpServletRequestFacade req, Directory directory, Map<String, Object> model) {
        // With no directory the model is left unchanged, so the template's fields get no preset
        // values.
        if (directory != null) {
            KeycloakDirectory dir = (KeycloakDirectory) directory;
            // These model keys are camel-case names, unlike the KeycloakDirectory constants used
            // for the posted form and the XML.
            model.put("clientId", dir.getClientId());
            model.put("clientSecret", dir.getClientSecret());
            model.put("realm", dir.getRealm());
            model.put("username", dir.getUsername());
            model.put("password", dir.getPassword());
            model.put("uriScheme", dir.getUriScheme());
        }
    }

    @Override
    public IdpConfiguration.Kind getIdentityProviderKind() {
        return IdpConfiguration.Kind.KEYCLOAK;
    }
}
