/*
 * Adds a SAML login widget to gadget login pages. It acts only when the request's url parameter
 * contains "gadgets/login.xml", the license is valid and at least one provider is active; any
 * other request passes down the chain untouched. For a matching request it first builds an HTML
 * fragment of script and stylesheet tags plus the rendered login template. It then runs the chain
 * with a response wrapper whose writer puts that fragment before "</body>". The fragment is
 * complete before the chain starts, so the wrapper only reads it.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.obredor.atlaskerb.BuildInfoUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;

@Scanned
public class Jira6SamlFilter implements Filter {

    /**
     * Renders the login template into the same buffer as the tags, so the tags come first.
     */
    private final TemplateRenderer templateRenderer;
    private final  IdpConfManager idpConfManager;
    /**
     * Read once from build info and used to pick the versioned login script.
     */
    private final String version;

    private final KerbConfManager kerbConfManager;

    @Inject
    public Jira6SamlFilter(@ComponentImport TemplateRenderer templateRenderer,
                           IdpConfManager idpConfManager,
                           KerbConfManager kerbConfManager) {

        this.templateRenderer = templateRenderer;
        this.idpConfManager = idpConfManager;
        this.version = BuildInfoUtils.getInstance().getVersion();
        this.kerbConfManager = kerbConfManager;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    /**
     * Builds a resource URL from the context path and a module key. For example, "/app" and
     * "k:a/b.js" give "/app/download/resources/k:a/b.js".
     */
    private void appendScript(StringWriter inject, String contextPath, String file) {

        String src = contextPath + "/download/resources/" + file;
        inject.append("<script src=\"" + src + "\"></script>");
    }

    private void appendLink(StringWriter inject, String contextPath, String file) {

        String src = contextPath + "/download/resources/" + file;
        inject.append("<link type=\"text/css\" rel=\"stylesheet\" href=\"" + src + "\">");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest)request;

        HttpServletResponse resp = (HttpServletResponse)response;

        String url = req.getParameter("url");
        // Any failed check skips all template work, so a request with no url parameter costs only
        // this test.
        if (url == null || !url.contains("gadgets/login.xml")
            || !idpConfManager.isLicenseValid()
            || idpConfManager.countActiveProviders() == 0) {

            chain.doFilter(request, response);
            return;
        }

        StringWriter inject = new StringWriter();
        String contextPath = req.getContextPath();

        // Example: with version "1.2" the file becomes "<plugin
        // key>:saml-login/saml-login-1.2.js".
        appendScript(inject, contextPath, PluginKey.getPluginKey()+":saml-login/saml-login-" + version +".js");

        appendScript(inject, req.getContextPath(), "com.atlassian.auiplugin:aui-dropdown2/dropdown2.js");
        appendLink(inject, req.getContextPath(), "com.atlassian.auiplugin:aui-buttons/aui-buttons.css");
        appendLink(inject, req.getContextPath(), "com.atlassian.auiplugin:aui-dropdown2/dropdown2.css");

        // Sets the context path as a global for the injected scripts.
        inject.append("<script>window.contextPath = \"" + req.getContextPath() + "\";</script>");

        Map<String,Object> model = new HashMap<>();
        model.put("samlLoginUsernamePlaceholder", kerbConfManager.getSamlLoginUsernamePlaceholder());
        model.put("nextButtonText", kerbConfManager.getNextButtonText());
        model.put("usernameFieldText", kerbConfManager.getUsernameFieldText());
        model.put("idpListTitleText", kerbConfManager.getIdpListTitleText());
        // This path never requests manual login.
        model.put("shouldLoginManually", false);
        // The delay number gets an "s" suffix, so 3 becomes "3s".
        model.put("redirectProgressDelay", idpConfManager.getRedirectProgressDelay() + "s");

        templateRenderer.render("templates/atlaskerb/saml-login.vm", model, inject);

        chain.doFilter(req, new HttpServletResponseWrapper(resp) {

            PrintWriter w;

            @Override
            public ServletOutputStream getOutputStream() throws IOException {
                return super.getOutputStream();
            }

            @Override
            public PrintWriter getWriter() throws IOException {

                // Created on first call, so repeated getWriter calls return one writer that shares
                // the same replacement rule.
                if (w == null ) {
                    w = new PrintWriter(super.getWriter()) {

                        @Override
                        public void write(String s) {

                            // Each "</body>" inside the string passed to write(String) gets the
                            // fragment in front of it. The match works per call, so a tag split
                            // across two writes is not matched.
                            super.write(s.replace("</body>", inject.toString() + "</body>"));
                        }
                    };
                }

                return w;
            }
        });
    }

    @Override
    public void destroy() {

    }
}
