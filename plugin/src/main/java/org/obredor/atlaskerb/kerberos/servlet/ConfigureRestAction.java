/*
 * Admin page for Kerberos on the REST API: two flags and a list of excluded paths. GET renders the
 * current flags, the absolute base URL and the paths joined one per line. POST parses the text
 * area into an ordered set of unique paths, stores the paths and then both flags, and redirects
 * back to "restapi".
 */
package org.obredor.atlaskerb.kerberos.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;

public class ConfigureRestAction extends RequireAdminServlet {

  private final KerbConfManager kerbConfManager;
  private final TemplateRenderer renderer;
  private final ApplicationProperties applicationProperties;

  @Inject
  public ConfigureRestAction(final RequireAdminServletDependencyBucket bucket) {
    super(bucket);
    kerbConfManager = bucket.getKerbConfManager();
    renderer = bucket.getTemplateRenderer();
    applicationProperties = bucket.getApplicationProperties();
  }

  protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    Map<String, Object> model = newModel(req);
    model.put("kerberosRestAuthEnabled", kerbConfManager.isKerberosRestAuthEnabled());
    model.put("browserKerberosRestAuthEnabled", kerbConfManager.isKerberosRestFromBrowserEnabled());
    String actualUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
    model.put("actualBaseUrl", actualUrl);
    model.put("displayName", applicationProperties.getDisplayName());
    // One path per line, mirroring the line splitting in doPostKsso, so saving an unchanged form
    // keeps the same list.
    model.put("excludedPaths", StringUtils.join(kerbConfManager.getRestExcludedPaths(), "\n"));
    resp.setContentType("text/html");
    renderer.render("templates/atlaskerb/restapi.vm", model, resp.getWriter());
  }

  @Override
  protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    boolean kerberosRestAuthEnabled = StringUtils.equalsIgnoreCase("on", req.getParameter("kerberosRestAuthEnabled"));
    boolean browserKerberosRestAuthEnabled =
        StringUtils.equalsIgnoreCase("on", req.getParameter("browserKerberosRestAuthEnabled"));

    String excludedPathsStr = req.getParameter("excludedPaths");
    // A LinkedHashSet keeps the order typed in the form and drops repeated paths.
    Set<String> paths = new LinkedHashSet<>();
    if (excludedPathsStr != null && !excludedPathsStr.isEmpty()) {
      // Splits on both LF and CRLF line ends, so pasted text from any platform yields clean lines.
      String[] lines = excludedPathsStr.split("\\r?\\n");
      for (String l : lines) {
        // Each line is trimmed, then all commas are removed, and blank results are skipped.
        // Example: lines " /rest/api, ", "" and "/rest/api" yield the single path "/rest/api".
        String line = l.trim().replace(",", "");
        if (!StringUtils.isBlank(line)) {
          paths.add(line);
        }
      }
    }
    // A missing or empty parameter stores an empty set, which clears any earlier exclusions.
    kerbConfManager.setRestExcludedPaths(paths);
    kerbConfManager.setKerberosRestAuthEnabled(kerberosRestAuthEnabled);
    kerbConfManager.setKerberosRestFromBrowserEnabled(browserKerberosRestAuthEnabled);
    resp.sendRedirect("restapi");
  }
}
