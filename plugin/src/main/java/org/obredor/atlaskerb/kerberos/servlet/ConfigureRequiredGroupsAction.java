/*
 * Admin page for the list of required groups and two user-related flags. GET joins the stored
 * groups one per line for the form and adds the avatar SSO and user-details-in-comments flags.
 * POST passes the raw groups text to KerbConfManager, reads both checkboxes, and redirects back to
 * "requiredgroups" so the page reloads with the saved values.
 */
package org.obredor.atlaskerb.kerberos.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;

public class ConfigureRequiredGroupsAction extends RequireAdminServlet {

  private final KerbConfManager kerbConfManager;
  private final TemplateRenderer renderer;
  private final ApplicationProperties applicationProperties;

  @Inject
  public ConfigureRequiredGroupsAction(final RequireAdminServletDependencyBucket bucket) {
    super(bucket);
    renderer = bucket.getTemplateRenderer();
    kerbConfManager = bucket.getKerbConfManager();
    applicationProperties = bucket.getApplicationProperties();
  }

  protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    Map<String, Object> model = newModel(req);
    model.put("displayName", applicationProperties.getDisplayName());
    // Groups are joined with newlines, so the form shows one group per line.
    model.put("requiredGroups", StringUtils.join(kerbConfManager.getRequiredGroups(), "\n"));
    model.put("SSOEnabledForUserAvatar", kerbConfManager.isSSOEnabledForUserAvatar());
    model.put("userdetailsInComments", kerbConfManager.isUserdetailsInCommentsEnabled());
    resp.setContentType("text/html");
    renderer.render("templates/atlaskerb/required-groups.vm", model, resp.getWriter());
  }

  @Override
  protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    // The raw parameter is handed over unparsed, and it is null when the field is absent.
    kerbConfManager.setRequiredGroups(req.getParameter("requiredGroups"));
    // Only the exact lowercase "on" enables these flags, unlike the pages that compare ignoring
    // case.
    kerbConfManager.setSSOEnabledForUserAvatar("on".equals(req.getParameter("SSOEnabledForUserAvatar")));
    kerbConfManager.setUserdetailsInCommentsEnabled("on".equals(req.getParameter("userdetailsInComments")));
    resp.sendRedirect("requiredgroups");
  }
}
