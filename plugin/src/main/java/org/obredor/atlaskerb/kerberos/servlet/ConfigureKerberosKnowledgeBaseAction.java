/*
 * Admin page for one on/off setting, the Kerberos knowledge base flag. GET renders the
 * disable-kerberos-knowledgebase template with the current value and the product display name.
 * POST reads the checkbox, stores the value through KerbConfManager and replies through
 * HttpUrlUtils.sendSaveSuccess instead of redirecting.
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
import org.obredor.atlaskerb.utils.HttpUrlUtils;

public class ConfigureKerberosKnowledgeBaseAction extends RequireAdminServlet {

  private final KerbConfManager kerbConfManager;
  private final TemplateRenderer renderer;
  private final ApplicationProperties applicationProperties;

  @Inject
  public ConfigureKerberosKnowledgeBaseAction(final RequireAdminServletDependencyBucket bucket) {
    super(bucket);
    kerbConfManager = bucket.getKerbConfManager();
    renderer = bucket.getTemplateRenderer();
    applicationProperties = bucket.getApplicationProperties();
  }

  protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    Map<String, Object> model = newModel(req);
    model.put("kerberosKnowledgeBaseEnabled", kerbConfManager.isKerberosKnowledgeBaseEnabled());
    model.put("displayName", applicationProperties.getDisplayName());
    resp.setContentType("text/html");
    renderer.render("templates/atlaskerb/disable-kerberos-knowledgebase.vm", model, resp.getWriter());
  }

  @Override
  protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    // A missing parameter, as sent by an unchecked checkbox, is null and disables the flag; "on"
    // in any case enables it.
    kerbConfManager.setKerberosKnowledgeBaseEnabled(StringUtils.equalsIgnoreCase("on", req.getParameter("kerberosKnowledgeBaseEnabled")));
    HttpUrlUtils.sendSaveSuccess(resp);
  }

}
