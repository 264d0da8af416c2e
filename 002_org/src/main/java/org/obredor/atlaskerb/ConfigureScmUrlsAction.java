/*
 * Backs a settings page for Bitbucket SCM URL options. GET renders four KerbConfManager flags into
 * bitbucketscm.vm. POST updates the plain SCM flag and the Kerberos pair independently, then
 * redirects back. A setting is only changed when the form carries the parameters that mark it as
 * submitted.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Scanned
public class ConfigureScmUrlsAction extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;

    @Inject
    public ConfigureScmUrlsAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/html");
        Map<String, Object> model = newModel(req);

        model.put("bitbucketScmUrlsEnabled", kerbConfManager.isBitbucketScmUrlsEnabled());
        model.put("bitbucketScmUrlsUsed", kerbConfManager.isBitbucketScmUrlsUsed());
        model.put("bitbucketKerberosScmUrlsEnabled", kerbConfManager.isBitbucketKerberosScmUrlsEnabled());
        model.put("bitbucketKerberosScmUrlsDefault", kerbConfManager.isBitbucketKerberosScmUrlsDefault());

        renderer.render("templates/atlaskerb/bitbucketscm.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // An unticked "scm" box sends nothing, so null means disable; a present value other than
        // "on" leaves the setting as it was.
        if (req.getParameter("scm") == null) {
            kerbConfManager.setBitbucketScmUrlsEnabled(false);
        } else if ("on".equals(req.getParameter("scm"))) {
            kerbConfManager.setBitbucketScmUrlsEnabled(true);
        }

        // "kerberosScm" marks that the Kerberos section was part of the form; without it both
        // Kerberos flags stay untouched, so a form lacking that section cannot reset them.
        if (req.getParameter("kerberosScm") != null) {
            boolean enabled = req.getParameter("kerberosScmEnabled") != null;
            kerbConfManager.setBitbucketKerberosScmUrlsEnabled(enabled);
            // Default can only be true while enabled, e.g. kerberosScmDefault sent without
            // kerberosScmEnabled stores enabled=false and default=false.
            kerbConfManager.setBitbucketKerberosScmUrlsDefault(enabled && req.getParameter("kerberosScmDefault") != null);
        }

        resp.sendRedirect("bitbucketscm");
    }
}
