/*
 * Backs a settings page for REST authentication. GET reads the enabled flag and the excluded path
 * list from KerbConfManager, adds the absolute base URL and display name from
 * ApplicationProperties, and renders restapi.vm. POST parses the form back into the same two
 * settings and redirects to the page. The excluded paths travel as one newline-separated text
 * field, so the join in doGet and the split in doPost have to stay in step.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

@Scanned
public class ConfigureRestAction extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final com.atlassian.sal.api.ApplicationProperties applicationProperties;

    @Inject
    public ConfigureRestAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();

        applicationProperties = bucket.getApplicationProperties();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Map<String, Object> model = newModel(req);
        model.put("restEnabled", kerbConfManager.isRestAuthEnabled());

        String actualUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
        model.put("actualBaseUrl", actualUrl);
        String displayName = applicationProperties.getDisplayName();
        model.put("displayName", displayName);
        // One path per line so the text area can show the list; doPost splits the submitted text
        // on line breaks to rebuild it.
        model.put("excludedPaths", StringUtils.join(kerbConfManager.getRestExcludedPaths(), "\n"));

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/restapi.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A checkbox sends "on" in any case when ticked; when it is unticked the parameter is
        // null, which equalsIgnoreCase treats as unequal, so an absent field disables REST auth.
        boolean restAuthEnabled = StringUtils.equalsIgnoreCase("on", req.getParameter("rest_auth"));

        String excludedPathsStr = req.getParameter("excludedPaths");
        // LinkedHashSet drops repeats and keeps entry order, e.g. "/a\n/b\n/a" is stored as [/a,
        // /b].
        Set<String> paths = new LinkedHashSet<>();
        if (excludedPathsStr != null && !excludedPathsStr.isEmpty()) {
            // Accepts both LF and CRLF endings, so lines from a browser text area keep no trailing
            // carriage return.
            String[] lines = excludedPathsStr.split("\\r?\\n");
            for (int i = 0; i < lines.length; i++) {
                // Commas are stripped after trimming, e.g. " /rest/api, " becomes "/rest/api";
                // lines that are left blank are skipped.
                String line = lines[i].trim().replace(",", "");
                if (!StringUtils.isBlank(line)) {
                    paths.add(line);
                }
            }
        }
        // Always stored, so a missing or empty field clears the list to an empty set.
        kerbConfManager.setRestExcludedPaths(paths);

        if (restAuthEnabled) {
            kerbConfManager.setRestAuthEnabled(true);
        } else {
            kerbConfManager.setRestAuthEnabled(false);
        }

        resp.sendRedirect("restapi");
    }
}
