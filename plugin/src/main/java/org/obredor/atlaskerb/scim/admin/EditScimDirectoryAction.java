/*
 * Edits the name, provider kind and secret of an existing SCIM directory. A GET fills the edit
 * form from the stored tenant config, answering 404 for a blank `tenantId`. A POST first checks
 * the new name: it must not be blank and must not clash with another directory. If it fails, the
 * form is shown again with the entered values and error keys. Otherwise a new config is built that
 * keeps the auth method and other settings, new credentials are hashed only when a real secret is
 * sent, the config is saved, and the browser is redirected to the directory's page.
 */
package org.obredor.atlaskerb.scim.admin;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.valvotra.scim.ScimProviderKind;
import com.valvotra.scim.atlassian.auth.BasicAuthCredentials;
import com.valvotra.scim.atlassian.auth.BearerTokenCredentials;
import com.valvotra.scim.atlassian.auth.Credentials;
import com.valvotra.scim.atlassian.auth.ScimAuthMethod;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimDirectory;
import org.obredor.atlaskerb.scim.ScimTenantConfig;

public class EditScimDirectoryAction extends RequireAdminServlet {
  private final ApplicationProperties applicationProperties;
  private final ScimConfManager scimConfManager;
  private final TemplateRenderer renderer;

  @Inject
  public EditScimDirectoryAction(RequireAdminServletDependencyBucket bucket,
                                 ScimConfManager scimConfManager) {
    super(bucket);
    this.applicationProperties = bucket.getApplicationProperties();
    this.renderer = bucket.getTemplateRenderer();
    this.scimConfManager = scimConfManager;
  }

  @Override
  protected void doGetKsso(final HttpServletRequestFacade req, HttpServletResponseFacade resp)
    throws IOException {
    final String tenantId = req.getParameter("tenantId");
    // Only a blank `tenantId` gets a 404; a non-blank one with no directory makes
    // `getScimDirectory` throw.
    if (StringUtils.isBlank(tenantId)) {
      resp.sendError(404);
      return;
    }

    final Map<String, Object> model = newModel(req);
    final ScimDirectory scimDirectory = getScimDirectory(tenantId);
    final ScimTenantConfig config = scimDirectory.getConfig();
    model.put("currentScimDirectory", scimDirectory);
    model.put("tenantId", tenantId);
    model.put("directoryName", config.getTenantName());
    // The auth method goes in as `toString()` and the kind as the enum `name()`, the string that
    // the POST later passes to `valueOf`.
    model.put("authMethod", config.getScimAuthMethod().toString());
    model.put("kind", config.getKind().name());

    renderPage(resp, model);
  }

  @Override
  protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    // Collects error keys for the template; an empty set means the submission can be saved.
    final Set<String> missingFields = new HashSet<>();
    final String tenantId = req.getParameter("tenantId");
    // `kind` comes straight from the form, and a missing or unknown name makes
    // `ScimProviderKind.valueOf` throw when the config is built.
    final String kind = req.getParameter("kind");
    final String newDirectoryName = req.getParameter("directoryName");
    if (StringUtils.isBlank(newDirectoryName)) {
      missingFields.add("directoryName");
    }
    final String applicationSecretPlainText = req.getParameter("applicationSecret");
    final String passwordPlainText = req.getParameter("password");

    // The POST has no blank check, so a `tenantId` with no directory ends in the RuntimeException
    // from `getScimDirectory`.
    final ScimDirectory existingDirectory = getScimDirectory(tenantId);

    final ScimTenantConfig existingConfig = existingDirectory.getConfig();
    // The auth method cannot be changed here; it always comes from the stored config.
    final ScimAuthMethod authMethod = existingConfig.getScimAuthMethod();

    // A name clash is recorded under the `directoryNameExitsAlready` key, next to any blank-name
    // error, so both can show at once.
    if (SetupScimAction.directoryNameExistsAlready(existingDirectory, newDirectoryName, scimConfManager, hostApp)) {
      missingFields.add("directoryNameExitsAlready");
    }

    if (!missingFields.isEmpty()) {
      final Map<String, Object> model = newModel(req);
      model.put("missingFields", missingFields);
      model.put("tenantId", tenantId);
      model.put("kind", kind);
      model.put("directoryName", newDirectoryName);
      model.put("authMethod", authMethod.toString());
      // On a re-render the submitted secret is sent back into the form: the application secret for
      // bearer auth, or the password for basic auth.
      if (authMethod == ScimAuthMethod.BEARER) {
        model.put("applicationSecret", applicationSecretPlainText);
      } else if (authMethod == ScimAuthMethod.BASIC) {
        // For basic auth the username shown is the `tenantId`, the same value used to hash the
        // credentials below.
        model.put("username", tenantId);
        model.put("password", passwordPlainText);
      }
      model.put("currentScimDirectory", existingDirectory);
      renderPage(resp, model);
      return;
    }

    // The stored credentials are the default and are replaced only by the checks that follow.
    Credentials credentials = existingConfig.getCredentials();

    // Existing credentials are kept unless a new, non-placeholder secret is submitted
    final String placeholderText = "********";
    if (authMethod == ScimAuthMethod.BEARER) {
      // For example, a blank field or the mask "********" keeps the old hash, while any other text
      // is hashed with a new salt.
      if (StringUtils.isNotBlank(applicationSecretPlainText) && !StringUtils.equals(placeholderText, applicationSecretPlainText)) {
        // Each new secret gets a fresh salt from `nextId()`.
        final String salt = scimConfManager.nextId();
        credentials = BearerTokenCredentials.createHash(salt, applicationSecretPlainText);
      }
    } else if (authMethod == ScimAuthMethod.BASIC &&
        StringUtils.isNotBlank(passwordPlainText) &&
        !StringUtils.equals(placeholderText, passwordPlainText)) {
      final String salt = scimConfManager.nextId();
      credentials = BasicAuthCredentials.createHash(tenantId, salt, passwordPlainText);
    }

    // Only the name, kind and credentials can change; the cache-file flag, link-on-create flag and
    // group protection are copied from the existing config.
    final ScimTenantConfig newCfg = new ScimTenantConfig(
        tenantId, newDirectoryName, credentials, authMethod, ScimProviderKind.valueOf(kind),
        existingConfig.isUseCacheFile(), existingConfig.isLinkUsersOnCreate(), existingConfig.getGroupProtection());
    scimConfManager.saveOrUpdate(newCfg);

    // The redirect is relative, to the "directory/" path plus the `tenantId`.
    resp.sendRedirect("directory/" + tenantId);
  }

  /**
   * Turns a missing directory into an unchecked exception whose message names the `tenantId`; no
   * caller in this class catches it.
   */
  private ScimDirectory getScimDirectory(String tenantId) {
    return scimConfManager.getScimDirectory(tenantId)
        .getOrElseThrow(() -> new RuntimeException("SCIM tenantId not found: " + tenantId));
  }

  private void renderPage(HttpServletResponseFacade resp, Map<String, Object> model)
      throws IOException {
    // The menu keys and display name are added here, so both the GET form and the POST error
    // re-render get them.
    model.put("topMenu", "connectors");
    model.put("menuItem", "editScimDirectory");
    model.put("displayName", applicationProperties.getDisplayName());
    resp.setContentType("text/html");
    renderer.render("templates/atlaskerb/scim/edit-scim-directory.vm", model, resp.getWriter());
  }
}
