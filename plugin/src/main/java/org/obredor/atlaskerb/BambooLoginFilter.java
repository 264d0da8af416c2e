/*
 * Inserts a login script into HTML responses right after a "<head>" tag found within a single
 * write call. doFilterKsso passes the request straight on when the host uses its legacy login
 * experience. Otherwise it wraps the response so that the response writer becomes an
 * InjectingWriter. The writer's flags (federated SSO, manual login, redirect suppression,
 * traditional-login prevention) are fixed once per response and handed to the ScriptInjector,
 * which renders the text spliced into the output. One ScriptInjector is built in the constructor
 * and serves every request through this filter.
 */
package org.obredor.atlaskerb;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.web.context.HttpContext;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.FilterConfigFacade;
import com.obtetro.servlet.FilterFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.util.FacadeWrappingPolicy;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SsoScriptLoginHookUrlReadingCondition;
import org.obredor.atlaskerb.saml.util.ScriptInjector;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.TraditionalLoginUtils;
import org.obredor.atlaskerb.wrapper.webresource.WebResourceManagerWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UnrestrictedAccess
public class BambooLoginFilter extends FilterFacade {

    private final HttpContext httpContext;
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final KerbConfManager kerbConfManager;
    private final HostApp hostApp;
    private final IdpConfManager idpConfManager;
    /**
     * Asked per request whether federated SSO applies to the page; it is combined with the global
     * federated SSO switch.
     */
    private final SsoScriptLoginHookUrlReadingCondition SsoScriptLoginHookCondition;
    private final UserLookupService userLookupService;
    private final ScriptInjector scriptInjector;

    @Inject
    public BambooLoginFilter(
            @ComponentImport TemplateRenderer templateRenderer,
            @ComponentImport HttpContext httpContext,
            WebResourceManagerWrapper webResourceManager,
            HostAppFactory hostAppFactory,
            RequireAdminServletDependencyBucket bucket,
            IdpConfManager idpConfManager,
            SsoScriptLoginHookUrlReadingCondition ssoScriptLoginHookUrlReadingCondition
    ) {
        // The host application is resolved once, at construction.
        this.hostApp = hostAppFactory.getInstance();
        this.kerbConfManager = bucket.getKerbConfManager();
        this.httpContext = httpContext;
        this.idpConfManager = idpConfManager;
        this.SsoScriptLoginHookCondition = ssoScriptLoginHookUrlReadingCondition;
        this.userLookupService = bucket.getUserLookupService();

        // Built once and shared across all requests, so it must not keep per-request state.
        scriptInjector = new ScriptInjector(
                webResourceManager,
                templateRenderer,
                kerbConfManager,
                idpConfManager,
                hostAppFactory,
                bucket
        );
    }

    @Override
    public void initKssoFilter(FilterConfigFacade filterConfig) {
    }

    @Override
    public void doFilterKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp, FilterChainFacade chain) throws IOException {
        // With the legacy login experience the response is left untouched.
        if (hostApp.shouldUseLegacyLoginExperience()) {
            chain.doFilterKsso(req, resp);
            return;
        }
        // Evaluated before the chain runs; both the page-level condition and the global federated
        // SSO setting must hold.
        boolean enableKsso = SsoScriptLoginHookCondition.shouldDoFederatedSSO(req) && idpConfManager.isFederatedSsoEnabled();
        // Only getWriter is replaced, so just text written through the writer is scanned for the
        // tag.
        chain.doFilterKsso(HttpServletRequestFacade.of(req), new HttpServletResponseFacade(resp, FacadeWrappingPolicy.KEEP_WRAPPED) {
            PrintWriter pw;

            @Override
            public PrintWriter getWriter() throws IOException {
                // Created on the first getWriter call and reused for later calls on the same
                // response. The login checks therefore run only once, when the response starts
                // writing rather than at filter entry.
                if (this.pw == null) {
                    log.debug("Setting up BambooLoginFilter. ServletOutputStream out == null");
                    this.pw = new InjectingWriter(
                            req,
                            resp,
                            hostApp.shouldLoginManually(req, resp),
                            hostApp.shouldDisableRedirect(req),
                            enableKsso,
                            TraditionalLoginUtils.shouldTraditionalLoginBePreventedForThisPage(
                                    kerbConfManager,
                                    userLookupService,
                                    hostApp,
                                    req
                            ),
                            super.getWriter(),
                            idpConfManager.getRedirectProgressDelay(),
                            scriptInjector
                    );
                }
                return this.pw;
            }
        });
    }

    @Override
    public void destroy() {

    }

    /**
     * Forwards written characters to the real response writer and splices the rendered script in
     * after a "<head>" tag seen within one write call.
     */
    private class InjectingWriter extends PrintWriter {

        private final int samlRedirectDelay;
        private final boolean manualLogin;
        private final boolean shouldDisableRedirect;
        private final boolean enableSaml;
        private final boolean isTraditionalLoginDisabled;

        private final byte[] headStart;
        private final PrintWriter out;
        final HttpServletRequestFacade req;
        final HttpServletResponseFacade resp;
        private final ScriptInjector scriptInjector;

        public InjectingWriter(HttpServletRequestFacade req, HttpServletResponseFacade resp, boolean manualLogin, boolean shouldDisableRedirect, boolean enableSaml, boolean isTraditionalLoginDisabled, PrintWriter out, int samlRedirectDelay, ScriptInjector scriptInjector) {
            super(out);
            this.req = req;
            this.resp = resp;
            this.manualLogin = manualLogin;
            this.shouldDisableRedirect = shouldDisableRedirect;
            this.enableSaml = enableSaml;
            this.isTraditionalLoginDisabled = isTraditionalLoginDisabled;
            this.out = out;
            this.samlRedirectDelay = samlRedirectDelay;
            this.scriptInjector = scriptInjector;
            // The tag as ASCII bytes. Matching is exact and case-sensitive, so "<HEAD>" or "<head
            // lang=en>" is not matched.
            this.headStart = "<head>".getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public void write(@NotNull String s, int off, int len) {
            // String writes funnel into the char[] overload so tag detection lives in one place.
            char[] buf = s.toCharArray();
            write(buf, off, len);
        }

        @Override
        public void write(@NotNull String s) {
            write(s, 0, s.length());
        }

        @Override
        public void write(char[] buf, int off, int len) {
            // The whole buffer is converted, but only positions off to off+len-1 are searched; a
            // tag split across two write calls is never seen.
            int head = findHeadStart(toIndexedBytes(buf), off, len);
            if (head != -1) {
                // Example: off 0, len 100, tag at 15. The first 21 chars go out through the
                // closing '>', then the script, then the remaining 79 chars starting at index 21.
                out.write(buf, off, head - off + headStart.length);

                StringWriter inject = null;
                try {
                    inject = scriptInjector.prepareInjectScript(
                            req,
                            resp,
                            isTraditionalLoginDisabled,
                            enableSaml,
                            manualLogin,
                            shouldDisableRedirect,
                            samlRedirectDelay,
                            null,
                            null,
                            null
                    );
                } catch (IOException e) {
                    // write cannot throw checked exceptions, so a rendering failure propagates to
                    // the caller as an unchecked one.
                    throw new RuntimeException(e);
                }
                out.write(inject.toString().toCharArray());
                // Remainder of the chunk after the "<head>" tag
                out.write(buf, head + headStart.length, off + len - head - headStart.length);
            } else {
                // Chunks without the tag pass through unchanged.
                out.write(buf, off, len);
            }
        }

        private int findHeadStart(byte[] b, int off, int len) {
            // The last start tried is off+len-6, so a chunk shorter than six chars returns -1 at
            // once; the earliest match wins.
            for (int i = off; i <= off + len - headStart.length; i++) {
                if (findHeadStart(b, i)) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * One byte per char, so byte positions equal char positions; non-ASCII chars become 0.
         */
        private byte[] toIndexedBytes(char[] buf) {
            byte[] b = new byte[buf.length];
            for (int i = 0; i < buf.length; i++) {
                // Zero equals no tag byte, so non-ASCII chars can never produce a false match.
                b[i] = buf[i] < 0x80 ? (byte) buf[i] : 0;
            }
            return b;
        }

        private boolean findHeadStart(byte[] b, int i) {
            for (int h = 0; h < headStart.length; h++) {
                // The caller's loop bound keeps i+5 inside the searched range, so this never reads
                // past it.
                if (b[i + h] != headStart[h]) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void flush() {
            // Flush and close go straight to the wrapped response writer.
            out.flush();
        }

        @Override
        public void close() {
            out.close();
        }
    }
}
