/*
 * An admin page for the preemptive login settings. GET renders preemptive.vm with the two login
 * flags, the host's preemptive path mappings, the forced SSO URLs and the excluded paths. POST has
 * two modes. A form carrying require_login_saved saves the two flags and answers with a short HTML
 * confirmation. Any other POST applies the remove and add parameters for forced URLs and excluded
 * paths in a single request, then redirects back to the page.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;

public class ConfigurePreemptiveAction extends RequireAdminServlet {

	private final KerbConfManager kerbConfManager;
	private final TemplateRenderer renderer;
	private final ApplicationProperties applicationProperties;
	private final HostApp hostApp;

	@Inject
	public ConfigurePreemptiveAction(RequireAdminServletDependencyBucket bucket) {
		super(bucket);
		this.kerbConfManager = bucket.getKerbConfManager();
		this.renderer = bucket.getTemplateRenderer();
		this.applicationProperties = bucket.getApplicationProperties();
		this.hostApp = bucket.getHostAppFactory().getInstance();
	}

	@Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String,Object> model = newModel(req);

        model.put("topMenu", "dashboard");
        model.put("menuItem", "preemptive");

        model.put("require_login", kerbConfManager.isPreemptiveAuthEnabled());
        // The stored send-to-login flag is shown as a mode: true becomes "force_login", false
        // becomes "attempt_login".
        model.put("login_mode", kerbConfManager.isSendToLoginEnabled() ? "force_login" : "attempt_login");

        model.put("preemptivePaths", hostApp.getPreemptivePathMappings());
        model.put("forcedSsoUrls", kerbConfManager.getForcedSsoUrls());

        String contextPath = req.getContextPath();
        model.put("contextPath", contextPath);
        model.put("excludedPaths", kerbConfManager.getPreemptiveAuthExcludedPaths());
        model.put("displayName",applicationProperties.getDisplayName());

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/preemptive.vm", model, resp.getWriter());
    }

	@Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        super.doPost(req, resp);

        // The presence of require_login_saved, not its value, selects the flag form over the URL
        // list edits.
        if (req.getParameter("require_login_saved") != null) {
            kerbConfManager.setPreemptiveAuthEnabled("on".equals(req.getParameter("require_login")));
            // Any login_mode other than "attempt_login", including a missing one, turns
            // send-to-login on.
            kerbConfManager.setSendToLoginEnabled(! "attempt_login".equals(req.getParameter("login_mode")));
            sendSuccess(resp);
        } else {
            // Removals are applied before additions, and each parameter is acted on only when it
            // is not blank.
            String removeUrl = req.getParameter("removeUrl");
            if (StringUtils.isNotBlank(removeUrl))
                kerbConfManager.removeForcedSsoUrls(removeUrl);

            removeUrl = req.getParameter("removeExcludedUrl");
            if (StringUtils.isNotBlank(removeUrl))
                kerbConfManager.removePreemptiveAuthExcludedPaths(removeUrl);

            String addUrl = req.getParameter("addUrl");
            if (StringUtils.isNotBlank(addUrl)) {
                addUrl = addUrl.trim();

                String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);

                addUrl = StringUtils.removeStart(addUrl, baseUrl);
                addUrl = StringUtils.removeStart(addUrl, StringUtils.removeStart(baseUrl, "https://"));
                addUrl = StringUtils.removeStart(addUrl, StringUtils.removeStart(baseUrl, "http://"));

                // Ensures a leading slash: "secure/Dashboard.jspa" is stored as
                // "/secure/Dashboard.jspa".
                if (! StringUtils.startsWith(addUrl, "/"))
                    addUrl = "/" + addUrl;

                kerbConfManager.addForcedSsoUrls(addUrl);
            }

            // Excluded paths go through the same trimming, base URL stripping and leading-slash
            // rule as forced SSO URLs.
            addUrl = req.getParameter("excludedUrl");
            if (StringUtils.isNotBlank(addUrl)) {
                addUrl = addUrl.trim();

                String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);

                addUrl = StringUtils.removeStart(addUrl, baseUrl);
                addUrl = StringUtils.removeStart(addUrl, StringUtils.removeStart(baseUrl, "https://"));
                addUrl = StringUtils.removeStart(addUrl, StringUtils.removeStart(baseUrl, "http://"));

                if (! StringUtils.startsWith(addUrl, "/"))
                    addUrl = "/" + addUrl;

                kerbConfManager.addPreemptiveAuthExcludedPaths(addUrl);
            }


            resp.sendRedirect("preemptive");
        }
    }

	/**
	 * Sets status 200 with a fixed HTML body. This answers the flag form in place of the redirect
	 * used by the other POST mode.
	 */
	private static void sendSuccess(HttpServletResponse response) throws IOException {
		response.setStatus(200);
		PrintWriter writer = response.getWriter();
		writer.print("<html>Settings was saved</html>");
	}
}
