/*
 * Servlet filter that, on Jira only, requires the SAML login web resource and wraps the response
 * so that text appended through its writer gains a script tag and the rendered login-condition
 * template just before "</body>". Requests on other host apps pass through untouched. Whether the
 * user logs in manually is decided once per request before the chain runs and captured by each
 * injecting writer, while the redirect delay is read each time the writer is requested. The legacy
 * or new login entry point is chosen from the host app both when requiring the resource and when
 * writing the script tag.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.FilterFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.util.FacadeWrappingPolicy;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.wrapper.webresource.WebResourceManagerWrapper;

/**
 * Injects the SAML login scripts and template into JIRA pages.
 */
@UnrestrictedAccess
public class JiraMobileFilter extends FilterFacade {

    /**
     * Decided once, from the application display name matching "jira" case-insensitively.
     */
    private final boolean isJira;
    private final IdpConfManager idpConfManager;
    private final WebResourceManagerWrapper webResourceManager;
    private final TemplateRenderer templateRenderer;
    private final HostApp hostApp;
    private final KerbConfManager kerbConfManager;

    @Inject
    public JiraMobileFilter(@ComponentImport ApplicationProperties applicationProperties,
                            @ComponentImport TemplateRenderer templateRenderer,
                            WebResourceManagerWrapper webResourceManager, IdpConfManager idpConfManager,
                            HostAppFactory hostAppFactory, KerbConfManager kerbConfManager) {
        this.templateRenderer = templateRenderer;
        this.webResourceManager = webResourceManager;
        this.hostApp = hostAppFactory.getInstance();
        this.idpConfManager = idpConfManager;
        this.isJira = applicationProperties.getDisplayName().equalsIgnoreCase("jira");
        this.kerbConfManager = kerbConfManager;
    }

    @Override
    public void doFilterKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp, FilterChainFacade chain) throws IOException {

        if (!isJira) {
            chain.doFilterKsso(req, resp);
            return;
        }

        if (hostApp.shouldUseLegacyLoginExperience()) {
            webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-saml-legacy-login");
        } else {
            webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-saml-login");
        }

        // Manual login applies only when the host app asks for it and no provider forces a fresh
        // login after logout.
        boolean manualLogin = hostApp.shouldLoginManually(req, resp) && !idpConfManager.isAnyProviderForcingReLoginAfterLogout();

        // Wrap the response so that its writer injects the login scripts into the page
        HttpServletRequestFacade reqContext = HttpServletRequestFacade.of(req);
        // Every getWriter call returns a new injecting writer over the underlying one, reading the
        // redirect delay at that moment.
        HttpServletResponseFacade respContext = new HttpServletResponseFacade(resp, FacadeWrappingPolicy.KEEP_WRAPPED) {
            @Override
            public PrintWriter getWriter() throws IOException {
                return new InjectingPrintWriter(super.getWriter(),
                        req.getContextPath(), manualLogin, idpConfManager.getRedirectProgressDelay()
                );
            }
        };

        chain.doFilterKsso(reqContext, respContext);
    }

    @Override
    public void destroy() {
    }

    /**
     * Only append(CharSequence) is overridden, so text sent through write or print reaches the
     * page without injection.
     */
    private class InjectingPrintWriter extends PrintWriter {

        private final String contextPath;
        private final boolean manualLogin;
        private final int redirectDelay;

        // We need to intercept the PrintWriter so that we can modify the body-tag so that we can include our script

        public InjectingPrintWriter(PrintWriter writer, String contextPath, boolean manualLogin, int redirectDelay) {
            super(writer);
            this.contextPath = contextPath;
            this.manualLogin = manualLogin;
            this.redirectDelay = redirectDelay;
        }

        @Override
        public PrintWriter append(CharSequence csq) {
            // The scripts and template are rendered on every append call, even when the appended
            // text has no "</body>".
            StringWriter writer = new StringWriter();
            if (hostApp.shouldUseLegacyLoginExperience()) {
                appendScript(writer, PluginKey.getPluginKeyBasepart() + ":entrypoint-saml-legacy-login/saml-legacy-login.js");
            } else {
                appendScript(writer, PluginKey.getPluginKeyBasepart() + ":entrypoint-saml-login/saml-login.js");
            }

            try {
                Map<String, Object> model = new HashMap<>();
                model.put("shouldUseLegacyLoginExperience", hostApp.shouldUseLegacyLoginExperience());
                model.put("shouldLoginManually", manualLogin);
                // The delay is passed as seconds with a unit suffix, e.g. 3 becomes "3s".
                model.put("redirectProgressDelay", redirectDelay + "s");
                model.put("useIdpPriority", idpConfManager.isUseIdpPriority());
                templateRenderer.render("templates/atlaskerb/login-page/saml-login-condition.vm", model, writer);
            } catch (IOException e) {
                // append cannot throw IOException, so a rendering failure is rethrown unchecked.
                throw new RuntimeException(e);
            }
            String out = csq.toString();
            // Every "</body>" in this chunk is replaced; a tag split across two append calls is
            // not matched.
            return super.append(out.replace("</body>", writer + "</body>"));
        }

        private void appendScript(StringWriter inject, String file) {
            // With context path "/jira" this gives "/jira/download/resources/" followed by the
            // resource key and file name.
            String src = contextPath + "/download/resources/" + file;
            inject.append("<script src=\"").append(src).append("\"></script>");
        }
    }

}
