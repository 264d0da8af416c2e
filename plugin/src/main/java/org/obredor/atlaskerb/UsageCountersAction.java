/*
 * Admin usage-counter page. GET renders stats.vm with the statistics, application properties,
 * manual-login-log switch and keytab state from KerbConfManager. POST stores the switch and
 * redirects to counters, so reloading the page does not resubmit the form.
 */
package org.obredor.atlaskerb;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UsageCountersAction extends RequireAdminServlet {

    private final TemplateRenderer renderer;
    private final KerbConfManager kerbConfManager;

    @Inject
    public UsageCountersAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.kerbConfManager = bucket.getKerbConfManager();
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        model.put("menuItem", "counters");
        model.put("topMenu", "dashboard");
        model.put("stats", kerbConfManager.getStats());
        model.put("applicationProperties", kerbConfManager.getApplicationProperties());
        model.put("manualLoginLogEnabled", kerbConfManager.isManualLoginLogEnabled());
        model.put("isKeytabConfigured",kerbConfManager.isKeytabConfigured());
        // Content type is set before getWriter, so the writer is created for HTML output.
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/stats.vm", model, resp.getWriter());
    }


    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // A ticked HTML checkbox sends on, and an unticked one sends nothing. Null and any other
        // value compare false, so a missing parameter turns the log off.
        boolean manualLoginLog = StringUtils.equalsIgnoreCase("on", req.getParameter("manualLoginLog"));
        kerbConfManager.setManualLoginLogEnabled(manualLoginLog);
        resp.sendRedirect("counters");
    }
}
