/*
 * Admin page for one on/off setting, the Kerberos JSM flag. GET renders the disable-kerberos-jsm
 * template with the current value and the product display name. POST stores the new value from the
 * form and answers with a small HTML success body rather than a redirect, so the form's caller
 * receives status 200 directly.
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

public class ConfigureKerberosJSMAction extends RequireAdminServlet {

  private final KerbConfManager kerbConfManager;
  private final TemplateRenderer renderer;
  private final ApplicationProperties applicationProperties;


  @Inject
  public ConfigureKerberosJSMAction(final RequireAdminServletDependencyBucket bucket) {
    super(bucket);
    kerbConfManager = bucket.getKerbConfManager();
    renderer = bucket.getTemplateRenderer();
    applicationProperties = bucket.getApplicationProperties();
  }

  protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    Map<String, Object> model = newModel(req);
    model.put("kerberosJsmEnabled", kerbConfManager.isKerberosJsmEnabled());
    model.put("displayName", applicationProperties.getDisplayName());
    resp.setContentType("text/html");
    renderer.render("templates/atlaskerb/disable-kerberos-jsm.vm", model, resp.getWriter());
  }

  @Override
  protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    // Unchecked checkboxes send no parameter, so a null value gives false; "on" in any letter case
    // gives true.
    kerbConfManager.setKerberosJsmEnabled(StringUtils.equalsIgnoreCase("on", req.getParameter("kerberosJsmEnabled")));
    sendSuccess(resp);
  }

  /**
   * Writes status 200 and a fixed HTML message; nothing else is set on the response, including the
   * content type.
   */
  private static void sendSuccess(HttpServletResponseFacade response) throws IOException {
    response.setStatus(200);
    response.getWriter().print("<html>Settings was saved</html>");
  }
}
