/*
 * Captures the whole downstream response and, for HTML that has a closing body tag, puts login
 * scripts just before the first one. Before the chain runs, it reads an email from the request
 * headers and decides on federated SSO and manual login, because the ScriptInjector output depends
 * on them. A CharResponseWrapper holds everything the chain writes. Afterwards the content is
 * written through the real response writer, changed or as it was.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.web.context.HttpContext;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.UserLookupService;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.saml.util.ScriptInjector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefinedMobileLoginFilter implements Filter {
    private final TemplateRenderer templateRenderer;
    /**
     * Built here from the injected context and factories rather than injected itself; it decides
     * per request whether federated SSO applies.
     */
    private final SSOScriptLoginHookCondition SSOScriptLoginHookCondition;
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private final HostApp hostApp;
    private final KerbConfManager kerbConfManager;

    /**
     * Read once in the constructor, so this instance keeps that delay for its lifetime.
     */
    private int samlRedirectDelay;

    @Inject
    public RefinedMobileLoginFilter(@ComponentImport TemplateRenderer templateRenderer,
                                    @ComponentImport HttpContext httpContext,
                                    HostAppFactory hostAppFactory,
                                    IdpConfManager idpConfManager,
                                    KerbConfManager kerbConfManager,
                                    UserLookupService userLookupService) {
        this.hostApp = hostAppFactory.getInstance();
        this.templateRenderer = templateRenderer;
        this.kerbConfManager = kerbConfManager;
        this.SSOScriptLoginHookCondition = new SSOScriptLoginHookCondition(httpContext, hostAppFactory, idpConfManager);
        this.samlRedirectDelay = idpConfManager.getRedirectProgressDelay();

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;
        // Found through a static helper that uses the configuration manager.
        String emailFromHeader = ServiceDeskSignupFilter.getEmailFromHeader(req, kerbConfManager);


        boolean enableFederatedSSO = SSOScriptLoginHookCondition.shouldDoFederatedSSO(req);
        // Gets the real response, not the wrapper, because the wrapper is created afterwards.
        boolean manualLogin = hostApp.shouldLoginManually(req, resp);

        CharResponseWrapper wrapper = new CharResponseWrapper((HttpServletResponse) response);
        // Downstream output only goes into the wrapper's buffers, so the page can still be changed
        // before anything reaches the client.
        chain.doFilter(request, wrapper);

        // The real writer is taken only after the chain has finished writing into the wrapper.
        PrintWriter responseWriter = response.getWriter();

        String contentType = wrapper.getContentType();
        // All three checks must pass. Non-HTML content, a missing content type, or HTML without
        // "</body>" goes out unchanged.
        if(contentType != null && contentType.contains("text/html") && wrapper.toString().contains("</body>")) {
            CharArrayWriter charWriter = new CharArrayWriter();

            String originalContent = wrapper.toString();
            // This is the first occurrence, and contains() above guarantees it is not -1.
            int bodyTagIndex = originalContent.indexOf("</body>");
            charWriter.write(originalContent.substring(0, bodyTagIndex));
            ScriptInjector scriptInjector = new ScriptInjector(templateRenderer, kerbConfManager, req.getContextPath());
            // The generated scripts go right after the content that comes before the closing body
            // tag.
            charWriter.write(scriptInjector.prepareInjectScript(kerbConfManager.isTraditionalLoginDisabled(), enableFederatedSSO, manualLogin, samlRedirectDelay, emailFromHeader).toString());
            // After load, this script watches DOM changes. Each time, it adds the form-buttons
            // class to workAccountForm if that element exists, and gives the first bar-fill
            // element the computed text color of loginMainButton.
            charWriter.write("<script>\n" +
                    "window.addEventListener(\"load\", function () {\n" +
                    "  if (\"MutationObserver\" in window) {\n" +
                    "    var obs = new MutationObserver(function (mutations, observer) {\n" +
                    "      console.log(\"Observed mutation design fix\");\n" +
                    "      var formNode = document.getElementById('workAccountForm');\n" +
                    "       if (formNode) formNode.classList.add(\"form-buttons\");\n" +
                    "       var bar = document.getElementsByClassName('bar-fill');\n" +
                    "      var button = document.getElementById('loginMainButton');" +
                    "      if (bar.length > 0 && button) bar[0].style.backgroundColor = " +
                    "        window.getComputedStyle(button).getPropertyValue('color')\n" +
                    "    });      obs.observe(document.body, {childList: true, subtree: true});\n" +
                    "  }\n" +
                    "});\n" +
                    "</script>"
            );

            charWriter.write(originalContent.substring(bodyTagIndex));

            String alteredContent = charWriter.toString();
            // Counted in bytes under the response's character encoding, not in chars. For example,
            // "é" counts as two bytes in UTF-8.
            response.setContentLength(alteredContent.getBytes(response.getCharacterEncoding()).length);
            responseWriter.write(alteredContent);
        } else {
            // Output-stream bytes are decoded into chars here, so binary output goes out through
            // the writer in its decoded form.
            responseWriter.write(wrapper.toString());
        }

    }

    /**
     * Every getWriter call wraps the same char buffer, so all writers add to one shared content.
     * Bytes written to the output stream are buffered too, so nothing reaches the client before the
     * filter writes. toString returns that content.
     */
    private class CharResponseWrapper extends HttpServletResponseWrapper {
        /**
         * Shared by every writer handed out by getWriter.
         */
        private CharArrayWriter writer = new CharArrayWriter();
        /**
         * Collects anything the chain writes through getOutputStream.
         */
        private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        public CharResponseWrapper(HttpServletResponse response) {
            super(response);
        }

        @Override
        public PrintWriter getWriter() {
            return new PrintWriter(writer);
        }

        @Override
        public ServletOutputStream getOutputStream() {
            // isReady always returns true and the listener is ignored, so writes are synchronous
            // and go straight into the buffer.
            return new ServletOutputStream() {
                @Override
                public void write(int b) {
                    bytes.write(b);
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                }
            };
        }

        @Override
        public String toString() {
            // Writer text always comes before stream bytes, whatever order they were written in.
            return writer.toString() + new String(bytes.toByteArray(), Charset.forName(getCharacterEncoding()));
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {

    }
}
