/*
 * Connects Okta to the generic connector framework. It builds OktaApi instances from stored
 * OktaDirectory settings, handles the edit-form submission, and writes and reads the domain and
 * token as XML element attributes. processEditDirectoryPost validates the form and keeps the
 * stored token when no new one is entered. It then test-fetches all groups before returning a new
 * directory; on any failure it fills the view model and returns null.
 */
package org.obredor.atlaskerb.connector.okta;

import com.atlassian.json.jsonorg.JSONException;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.MultipartHttpRequest;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class OktaConnectorType extends ConnectorType {
  private final static Logger log = LoggerFactory.getLogger(OktaConnectorType.class);
  @Override
  public ConnectorAPI getConnectorApi(Directory directory) {
    // The cast requires that directories of this connector type are always OktaDirectory
    // instances.
    OktaDirectory o = (OktaDirectory)directory;
    return new OktaApi(o.getDomain(), o.getToken(), o.getUsernameSelectionAttribute());
  }

  @Override
  public String getKey() {
    return OKTA;
  }

  @Override
  public String getDisplayName() {
    return "Okta";
  }


  @Override
  public String getEditDirectoryTemplate() {
    return "okta/edit-connector.vm";
  }

  @Override
  public Directory processEditDirectoryPost(MultipartHttpRequest multipartRequest,
                                            Map<String, Object> model, Directory existingConnector, Directory.Common common) {
    String domain = multipartRequest.getParameter("domain").trim();
    model.put("domain", domain);

    String token = null;
    // When editing, the stored token is the starting value, and tokenDefined tells the form that
    // one already exists.
    if (existingConnector != null) {
      OktaDirectory dir = (OktaDirectory) existingConnector;
      token = dir.getToken();
      model.put("tokenDefined", true);
    }
    String newToken = multipartRequest.getParameter("token");
    if (newToken != null) {
      newToken = newToken.trim();
    }
    // A blank token field keeps the stored token; a non-blank one replaces it, and tokenDefined is
    // reset so the form shows the supplied value.
    if (newToken != null && !newToken.isEmpty()) {
      token = newToken;
      model.put("suppliedToken", newToken);
      model.put("tokenDefined", false);
    }

    Set<String> missingFields = new HashSet<>();
    model.put("missingFields", missingFields);
    if (domain.isEmpty()) {
      missingFields.add("domain");
    }
    if (token == null || token.isEmpty()) {
      missingFields.add("token");
    }
    // Returning null signals an invalid form, and the model's missingFields names what to show.
    if (!missingFields.isEmpty()) {
      return null;
    }

    try {
      OktaApi connectorAPI = new OktaApi(domain, token, common.getUsernameSelectionAttribute());
      // Validates the settings by listing every group through the real API and discarding the
      // results; any request or parsing failure lands in the catch blocks below.
      connectorAPI.findAllGroups(g -> {});
      return new OktaDirectory(common, domain, token);
    } catch (JSONException e) {
      log.warn("Okta connector test against domain '{}' failed", domain, e);
      model.put("domain", domain);
      model.put("token", token);
      model.put("exception", "Unexpected response message received. Are you sure the domain adress is correct?");
      return null;
    } catch (Exception e) {
      log.warn("Okta connector test against domain '{}' failed", domain, e);
      model.put("domain", domain);
      model.put("token", token);
      model.put("exception", e.getMessage());
      return null;
    }
  }

  @Override
  public void persist(Directory directory, Element element) {
    OktaDirectory dir = (OktaDirectory) directory;
    element.setAttribute("domain", dir.getDomain());
    // These attribute names must match the ones parse reads back.
    element.setAttribute("token", dir.getToken());
  }

  @Override
  public IdpConfiguration.Kind getIdentityProviderKind() {
    return IdpConfiguration.Kind.OKTA;
  }

  @Override
  public void editDirectory(HttpServletRequestFacade req, Directory directory, Map<String, Object> model) {

    if (directory != null) {
      OktaDirectory dir = (OktaDirectory) directory;
      model.put("domain", dir.getDomain());
      // Only whether a token exists reaches the model, never the token itself.
      model.put("tokenDefined", dir.getToken() != null);
    }

  }

  @Override
  public Directory parse(Element element, Directory.Common common) {
      return new OktaDirectory(common, element.getAttribute("domain"), element.getAttribute("token"));
  }
}
