/*
 * Admin page for group-add mappings, each pairing a required group with a group to add. GET either
 * answers a group search, when a query parameter is present, or renders the list of mappings. POST
 * saves or deletes one mapping and then redirects back to the page.
 */
package org.obredor.atlaskerb;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.utils.GroupSearchUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KerberosGroupMembershipsServlet extends RequireAdminServlet {
  private final KerbConfManager kerbConfManager;
  private final TemplateRenderer renderer;

  private final Logger log = LoggerFactory.getLogger(this.getClass());

  public static final String REQUIRED_GROUP = "requiredGroup";
  public static final String ADDED_GROUP = "addedGroup";

  @Inject
  public KerberosGroupMembershipsServlet(RequireAdminServletDependencyBucket bucket) {
    super(bucket);

    this.kerbConfManager = bucket.getKerbConfManager();
    this.renderer = bucket.getTemplateRenderer();
  }

  protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    final String query = req.getParameter("query");
    // A query parameter turns the request into a group search handled by GroupSearchUtil, and the
    // page is not rendered.
    if (query != null) {
      GroupSearchUtil.printGroupsAsJson(resp, query, userManager);
      return;
    }
    final Map<String, Object> model = newModel(req);
    model.put("topMenu", "Kerberos");
    model.put("menuItem", "kerberos-group-memberships");

    resp.setContentType("text/html");
    model.put("groupMappings", kerbConfManager.getGroupAddMapping());
    renderer.render("templates/atlaskerb/kerberos-group-memberships.vm", model, resp.getWriter());
  }

  @Override
  protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    String action = req.getParameter("action");
    // StringUtils.trim returns null for null, so a missing parameter reaches KerbConfManager as
    // null.
    String requiredGroup = StringUtils.trim(req.getParameter(REQUIRED_GROUP));
    String addedGroup = StringUtils.trim(req.getParameter(ADDED_GROUP));

    // Only addedGroup has to be non-blank; requiredGroup may be blank or null. An unknown action,
    // or a blank addedGroup, changes nothing.
    if (StringUtils.isNotBlank(addedGroup)) {
      if ("save".equals(action)) {
        kerbConfManager.addGroupAddMapping(requiredGroup, addedGroup);
      }
      if ("delete".equals(action)) {
        kerbConfManager.removeGroupAddMapping(requiredGroup, addedGroup);
      }
    }
    // Redirects to the relative page path in every case, so a browser refresh repeats the GET
    // rather than the POST.
    resp.sendRedirect("kerberos-group-memberships");
  }
}
