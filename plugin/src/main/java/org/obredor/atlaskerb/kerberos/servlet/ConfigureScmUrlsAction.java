/*
 * Admin page for the Bitbucket SCM URL settings kept in KerbConfManager. A GET copies the five
 * current settings into the template model and renders the bitbucketscm template. A POST writes
 * only the settings whose form fields arrived, then redirects back to the page, so a browser
 * reload repeats the GET rather than the submission.
 */
package org.obredor.atlaskerb.kerberos.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;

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
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        resp.setContentType("text/html");
        Map<String, Object> model = newModel(req);
        model.put("bitbucketScmUrlsEnabled", kerbConfManager.isBitbucketScmUrlsEnabled());
        model.put("bitbucketScmUrlsUsed", kerbConfManager.isBitbucketScmUrlsUsed());
        model.put("bitbucketKerberosScmUrlsEnabled", kerbConfManager.isBitbucketKerberosScmUrlsEnabled());
        model.put("bitbucketKerberosScmUrlsDefault", kerbConfManager.isBitbucketKerberosScmUrlsDefault());
        model.put("kerberosUrlTypes", kerbConfManager.getBitbucketKerberosScmUrlTypes());


        renderer.render("templates/atlaskerb/bitbucketscm.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // An absent scm field turns the SCM URLs off and "on" turns them on. Any other value
        // leaves the stored setting unchanged.
        if (req.getParameter("scm") == null) {
            kerbConfManager.setBitbucketScmUrlsEnabled(false);
        } else if ("on".equals(req.getParameter("scm"))) {
            kerbConfManager.setBitbucketScmUrlsEnabled(true);
        }

        // kerberosScm only marks that the Kerberos block was submitted; inside that block a
        // missing checkbox means false. The default flag needs both checkboxes, so
        // kerberosScmEnabled absent with kerberosScmDefault present stores false for both.
        if (req.getParameter("kerberosScm") != null) {
            boolean enabled = req.getParameter("kerberosScmEnabled") != null;
            kerbConfManager.setBitbucketKerberosScmUrlsEnabled(enabled);
            kerbConfManager.setBitbucketKerberosScmUrlsDefault(enabled && req.getParameter("kerberosScmDefault") != null);
        }

        String kerberosUrlTypes = req.getParameter("kerberosUrlTypes");
        // The URL types are stored as the raw string whenever the field is present, an empty value
        // included. An absent field keeps the old types.
        if (kerberosUrlTypes != null) {
            kerbConfManager.setBitbucketKerberosScmUrlTypes(kerberosUrlTypes);
        }
        resp.sendRedirect("bitbucketscm");
    }

}
