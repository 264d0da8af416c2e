/*
 * Admin page for the Crowd auto-add groups setting. GET shows the stored value in a template, and
 * POST saves the submitted text and redirects to the config page.
 */
package org.obredor.atlaskerb;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

public class ConfigureCrowdAutoAddGroupsAction extends RequireAdminServlet
{
  private final KerbConfManager kerbConfManager;
  private final TemplateRenderer renderer;

  @Inject
  public ConfigureCrowdAutoAddGroupsAction(RequireAdminServletDependencyBucket bucket)
  {
    super(bucket);
    this.kerbConfManager = bucket.getKerbConfManager();
    this.renderer = bucket.getTemplateRenderer();
  }

  @Override
  protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException
  {

    Map<String, Object> model = newModel(req);
    String crowdAutoAddGroups = kerbConfManager.getCrowdAutoAddGroups();
    model.put("crowdAutoAddGroups", crowdAutoAddGroups);
    resp.setContentType("text/html");
    renderer.render("templates/atlaskerb/crowd-auto-add-groups.vm", model, resp.getWriter());
  }

  @Override
  protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException
  {
    // Surrounding whitespace is trimmed before the value is checked and stored.
    String crowdAutoAddGroups = req.getParameter("crowdAutoAddGroups").trim();
    // A blank entry is stored as null rather than an empty string, so the setting is cleared; for
    // example, "   " trims to "" and becomes null.
    if(crowdAutoAddGroups.isEmpty()){
      crowdAutoAddGroups = null;
    }
    kerbConfManager.setCrowdAutoAddGroups(crowdAutoAddGroups);
    // Relative redirect, resolved against this servlet's own URL.
    resp.sendRedirect("config");
  }
}
