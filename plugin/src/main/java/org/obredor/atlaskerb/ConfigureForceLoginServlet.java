/*
 * Admin page for the login-enforcement settings: whether login is required, force versus attempt
 * mode, the dashboard redirect after login, a list of forced-SSO URLs, and a list of excluded
 * paths. GET fills a template model from the stored settings. POST picks one action from the
 * marker parameter present. The two save forms store their flags and answer with a short HTML
 * body. Any other POST edits the two URL lists and then redirects back so GET re-renders them.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.saml.IdpConfManager;

/**
 * Servlet for handling force login configuration.
 */
public class ConfigureForceLoginServlet extends RequireAdminServlet
{

  private final KerbConfManager kerbConfManager;
  private final IdpConfManager idpConfManager;
  private final TemplateRenderer renderer;
  private final ApplicationProperties applicationProperties;
  private final HostApp hostApp;

  @Inject
  public ConfigureForceLoginServlet(RequireAdminServletDependencyBucket bucket)
  {
    super(bucket);
    kerbConfManager = bucket.getKerbConfManager();
    idpConfManager = bucket.getIdpConfManager();
    renderer = bucket.getTemplateRenderer();
    applicationProperties = bucket.getApplicationProperties();
    hostApp = bucket.getHostApp();
  }


  @Override
  protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException
  {
    Map<String, Object> model = newModel(req);
    model.put("topMenu", "dashboard");
    model.put("menuItem", "force-login");
    model.put("require_login", kerbConfManager.isRequireLogin());
    model.put("sendToDashboardAfterLogin", kerbConfManager.isSendToDashboardAfterLogin());
    // The template gets one of two mode names built from a single boolean: true gives
    // "force_login", false gives "attempt_login".
    model.put("login_mode", kerbConfManager.isForceLogin() ? "force_login" : "attempt_login");
    model.put("requireLoginPathMappings",hostApp.getRequireLoginPathMappings());
    model.put("forcedSsoUrls", kerbConfManager.getForcedSsoUrls());
    String contextPath = req.getContextPath();
    model.put("contextPath", contextPath);
    // Built-in default paths are removed from this set so the page lists only custom exclusions,
    // and the defaults go to the model on their own below.
    Set<String> excludedPaths = kerbConfManager.getRequireLoginExcludedPaths();
    excludedPaths.removeAll(kerbConfManager.getDefaultRequireLoginExcludedPaths());
    model.put("excludedPaths", excludedPaths);
    model.put("defaultExcludedPaths", kerbConfManager.getDefaultRequireLoginExcludedPaths());
    model.put("displayName", applicationProperties.getDisplayName());

    resp.setContentType("text/html");
    renderer.render("templates/atlaskerb/force-login.vm", model, resp.getWriter());
  }

  @Override
  protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException
  {
    super.doPostKsso(req, resp);
    // Each form sends its own marker parameter, and that marker decides which settings this
    // request saves.
    if (req.getParameter("require_login_saved") != null) {
      // A checkbox counts as ticked only when its value is exactly "on". Any login_mode other than
      // "attempt_login", a missing one included, turns force login on.
      kerbConfManager.setRequireLogin("on".equals(req.getParameter("require_login")));
      kerbConfManager.setForceLogin(!"attempt_login".equals(req.getParameter("login_mode")));
      sendSuccess(resp);
    } else if (req.getParameter("dashboardAfterLogin_saved") != null) {
      kerbConfManager.setSendToDashboardAfterLogin("on".equals(req.getParameter("sendToDashboardAfterLogin")));
      sendSuccess(resp);
    } else {
      // Removals run before additions, so a single request can remove one URL and add another.
      String removeUrl = req.getParameter("removeUrl");
      if (StringUtils.isNotBlank(removeUrl)) {
        kerbConfManager.removeForcedSsoUrls(removeUrl);
      }
      removeUrl = req.getParameter("removeExcludedUrl");
      if (StringUtils.isNotBlank(removeUrl)) {
        kerbConfManager.removePreemptiveAuthExcludedPaths(removeUrl);
      }
      String addUrl = req.getParameter("addUrl");
      if (StringUtils.isNotBlank(addUrl)) {
        addUrl = addUrl.trim();
        String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
        addUrl = StringUtils.removeStart(addUrl, baseUrl);
        // These two steps strip the base URL without its scheme. The prefix that does not match
        // the base URL's scheme leaves it unchanged, so that step strips the same prefix as the
        // line above.
        addUrl = StringUtils.removeStart(addUrl, StringUtils.removeStart(baseUrl, "https://"));
        addUrl = StringUtils.removeStart(addUrl, StringUtils.removeStart(baseUrl, "http://"));
        if (!StringUtils.startsWith(addUrl, "/")) {
          addUrl = "/" + addUrl;
        }
        kerbConfManager.addForcedSsoUrls(addUrl);
      }
      // Excluded paths go through the same normalisation as forced-SSO URLs before they are
      // stored.
      addUrl = req.getParameter("excludedUrl");
      if (StringUtils.isNotBlank(addUrl)) {
        addUrl = addUrl.trim();
        String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
        addUrl = StringUtils.removeStart(addUrl, baseUrl);
        addUrl = StringUtils.removeStart(addUrl, StringUtils.removeStart(baseUrl, "https://"));
        addUrl = StringUtils.removeStart(addUrl, StringUtils.removeStart(baseUrl, "http://"));
        if (!StringUtils.startsWith(addUrl, "/")) {
          addUrl = "/" + addUrl;
        }
        kerbConfManager.addPreemptiveAuthExcludedPaths(addUrl);
      }
      // Redirects to the GET page so the updated lists are shown.
      resp.sendRedirect("force-login");
    }
  }

  /**
   * Replies 200 with a fixed HTML body; the save forms use this in place of a redirect.
   */
  private static void sendSuccess(HttpServletResponseFacade response) throws IOException
  {
    response.setStatus(200);
    response.getWriter().print("<html>Settings was saved</html>");
  }
}
