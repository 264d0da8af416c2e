/*
 * Admin page for the SameSite setting and the Content-Security-Policy host names. GET renders a
 * Velocity template showing the host list and a flag for whether the policy is NONE. POST either
 * switches the policy between NONE and DEFAULT or removes and adds a host name. The samesitePosted
 * parameter decides which of the two a post does.
 */
package org.obredor.atlaskerb.security;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class SamesiteContentSecurityPolicyHeadersServlet extends RequireAdminServlet {
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final Logger log = LoggerFactory.getLogger(SamesiteContentSecurityPolicyHeadersServlet.class);

    @Inject
    public SamesiteContentSecurityPolicyHeadersServlet(RequireAdminServletDependencyBucket bucket, @ComponentImport PluginAccessor pluginAccessor) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "dark-features");
        model.put("menuItem", "samesiteContentSecurityPolicyHeaders");
        model.put("contextPath", req.getContextPath());
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("contentSecurityPolicyHostNames", kerbConfManager.getContentSecurityPolicyHostNames());
        // Only NONE counts as checked, so a STRICT or LAX policy also renders as unchecked.
        model.put("samesite", kerbConfManager.getSameSiteCookiePolicy() == SameSiteCookiePolicy.NONE);

        resp.setContentType("text/html");

        renderer.render("templates/atlaskerb/samesite-and-content-security-policy.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The base class's post handling runs before any setting is changed.
        super.doPostKsso(req, resp);

        String samesitePosted = req.getParameter("samesitePosted");

        // Only the exact string "true" selects the policy form. A missing or different value falls
        // through to the host-name branch.
        if ("true".equals(samesitePosted)) {

            // A checked box posts "on" and gives NONE. An unchecked box sends no parameter and
            // gives DEFAULT, which makes the header filter pass requests through untouched.
            SameSiteCookiePolicy policy = "on".equals(req.getParameter("samesite")) ? SameSiteCookiePolicy.NONE : SameSiteCookiePolicy.DEFAULT;

            kerbConfManager.setSameSiteCookiePolicy(policy);

        } else {

            try {

                // Removal runs before addition, so a single post can replace one host name with
                // another. The removed name is used as posted, while the added name is trimmed
                // first.
                String removeHostName = req.getParameter("removeHostName");

                if (StringUtils.isNotBlank(removeHostName)) {
                    kerbConfManager.removeContentSecurityPolicyHostNames(removeHostName);
                }

                String addHostName = req.getParameter("addHostName");

                if (StringUtils.isNotBlank(addHostName)) {
                    kerbConfManager.addContentSecurityPolicyHostNames(addHostName.trim());
                }

                // Relative redirect back to this page's GET view.
                resp.sendRedirect("samesiteContentSecurityPolicyHeaders");
            } catch (Exception e) {
                // A failure in either manager call or in the redirect is reported through
                // sendSaveError and logged. In that case no redirect happens.
                HttpUrlUtils.sendSaveError(resp, e);
                log.error("Problem saving settings", e);
            }

        }

    }
}
