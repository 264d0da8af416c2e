/*
 * Renders the Kerberos configuration summary for admins, or sends them to "setup" when no keytab
 * file exists on disk. The GET handler builds a template model from several sources: the
 * configured keytab file with its parsed entries and realms, the Java specification version, any
 * defined license, and whether Kerberos login is closed to every directory and group. It then
 * renders the configure template. The POST handler resets the stored configuration when asked,
 * then redirects back to "config".
 */
package org.obredor.atlaskerb.kerberos.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.Keytab;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.wrapper.upm.PluginLicenseWrapper;

/**
 * Show main manage config page
 * 
 */
public class ConfigureKerberosAction extends RequireAdminServlet {

  private final KerbConfManager kerbConfManager;
  private final TemplateRenderer renderer;
  private final ApplicationProperties applicationProperties;
  private final UserLookupService userLookupService;

  @Inject
  public ConfigureKerberosAction(final RequireAdminServletDependencyBucket bucket) {
    super(bucket);
    kerbConfManager = bucket.getKerbConfManager();
    renderer = bucket.getTemplateRenderer();
    applicationProperties = bucket.getApplicationProperties();
    userLookupService = bucket.getUserLookupService();
  }

  protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    File file = kerbConfManager.getKeytabFile();
    // A null keytab file gives a null path here; the existence check below turns that case into a
    // redirect.
    String keytabFile = file == null ? null : file.getAbsolutePath();

    Map<String, Object> model = newModel(req);
    model.put("menuItem", "config");
    model.put("topMenu", "Kerberos");
    model.put("displayName", applicationProperties.getDisplayName());
    model.put("keytabFile", keytabFile);

    // The keytab must exist and be a regular file; a missing path or a directory redirects to
    // setup, and the return stops any rendering after the redirect.
    if (file != null && file.exists() && file.isFile()) {
      model.put("keytabFileExists", true);
      Keytab keytab = new Keytab(kerbConfManager.getKeytabInfos());
      model.put("keytab", keytab);
      // The "realms" key is set only when the keytab names at least one realm, so the template
      // sees it as absent otherwise.
      Set<String> realms = keytab.realms();
      if (!realms.isEmpty()) {
        model.put("realms", realms);
      }
    } else {
      resp.sendRedirect("setup");
      return;
    }

    // The spec version string is read as a float, e.g. "1.6" gives 1.6 and is flagged as outdated,
    // while "11" gives 11.0 and is not.
    float specificationVersion = Float.parseFloat(System.getProperty("java.specification.version"));
    if (specificationVersion < 1.7f) {
      model.put("outdatedJava", System.getProperty("java.specification.version"));
    }

    if (kerbConfManager.getLicenseManager().getLicense().isDefined()) {
      PluginLicenseWrapper license = new PluginLicenseWrapper(kerbConfManager.getLicenseManager().getLicense()
          .get());
      model.put("license", license);
    }

    model.put("kerberosEnabled", kerbConfManager.isKerberosEnabled());
    // True only when no user directory allows Kerberos login and both the allow and disallow group
    // lists are empty.
    model.put("kerberosDisabledForAll", userLookupService.getDirectoriesAllowingKerberosLogin()
                                                         .size() == 0
        && kerbConfManager.getAllowKerberosLoginGroups().size() == 0
        && kerbConfManager.getDisallowKerberosLoginGroups().size() == 0);

    resp.setContentType("text/html");
    renderer.render("templates/atlaskerb/configure.vm", model, resp.getWriter());
  }

  @Override
  protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    // Any value of "resetconfig", even an empty one, triggers the reset; without the parameter the
    // POST only redirects.
    if (req.getParameter("resetconfig") != null) {
      kerbConfManager.resetConfiguration();
    }
    resp.sendRedirect("config");
  }
}
