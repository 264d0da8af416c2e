/*
 * Splices a script block into Service Desk pages right after the first "<head>" tag the page
 * writes. doFilterKsso picks one of three paths per request. If traditional login is blocked for
 * unlicensed users, or federated SSO applies, the response stream and writer are replaced by
 * InjectingOutputStream and InjectingWriter, which get their markup from the shared
 * ScriptInjector. If only a header e-mail or a signup allow-list is set,
 * InjectingEmailOutputStream renders the signup e-mail template instead; otherwise the request
 * passes through untouched. Each wrapper captures values read once per request before the chain
 * runs.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.web.context.HttpContext;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.FilterConfigFacade;
import com.obtetro.servlet.FilterFacade;
import com.obtetro.servlet.OverridingServletOutputStreamFacade;
import com.obtetro.servlet.ServletOutputStreamFacade;
import com.obtetro.servlet.WriteListenerFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.util.FacadeWrappingPolicy;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.saml.util.ScriptInjector;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.TraditionalLoginUtils;
import org.obredor.atlaskerb.wrapper.webresource.WebResourceManagerWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UnrestrictedAccess
public class ServiceDeskLoginFilter extends FilterFacade {
    private final HttpContext httpContext;
    private final TemplateRenderer templateRenderer;
    private final SsoScriptLoginHookUrlReadingCondition ssoScriptLoginHookUrlReadingCondition;
    private final HostApp hostApp;
    private final KerbConfManager kerbConfManager;
    private final IdpConfManager idpConfManager;
    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Built once in the constructor and shared by every InjectingOutputStream and InjectingWriter,
     * which call it to produce the login-script markup for each response.
     */
    private final ScriptInjector scriptInjector;
    private final UserLookupService userLookupService;

    /**
     * KerbConfManager and UserLookupService come out of the dependency bucket, and HostApp is
     * resolved once here, so every request reuses these instances; the bucket and factory are also
     * handed to the ScriptInjector built below.
     */
    @Inject
    public ServiceDeskLoginFilter(
            @ComponentImport TemplateRenderer templateRenderer,
            @ComponentImport HttpContext httpContext,
            WebResourceManagerWrapper webResourceManager,
            HostAppFactory hostAppFactory,
            IdpConfManager idpConfManager,
            SsoScriptLoginHookUrlReadingCondition ssoScriptLoginHookUrlReadingCondition,
            RequireAdminServletDependencyBucket bucket
    ) {
        this.httpContext = httpContext;
        this.hostApp = hostAppFactory.getInstance();
        this.templateRenderer = templateRenderer;
        this.kerbConfManager = bucket.getKerbConfManager();
        this.idpConfManager = idpConfManager;
        this.userLookupService = bucket.getUserLookupService();
        this.ssoScriptLoginHookUrlReadingCondition = ssoScriptLoginHookUrlReadingCondition;
        this.scriptInjector = new ScriptInjector(webResourceManager, templateRenderer, kerbConfManager, idpConfManager, hostAppFactory, bucket);
    }

    public void initKssoFilter(FilterConfigFacade filterConfig) {
    }

    /**
     * The header e-mail, signup allow-list and form URL parts are read once here and captured by
     * whichever wrapper is chosen, so every write in one response sees the same values. The header
     * e-mail is null unless ServiceDeskSignupFilter.getEmailFromHeader accepts the header.
     */
    public void doFilterKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp, FilterChainFacade chain) throws IOException {
        String emailFromHeader = ServiceDeskSignupFilter.getEmailFromHeader(req, kerbConfManager);
        String jsmSignupEmailUnblockedList = kerbConfManager.getJsmSignupEmailUnblockedList();
        String jsmUrlFormUrlparts = kerbConfManager.getJsmSignupFormUrlparts();

        // Both the URL-reading condition and the IdP setting for Service Desk must agree; the
        // login-script branch below is also taken without this flag when traditional login is
        // blocked for all unlicensed users.
        boolean enableFederatedSSO =
                ssoScriptLoginHookUrlReadingCondition.shouldDoFederatedSSO(req) && idpConfManager.isLoginEnabledForJSM();

        // Inject the login scripts when traditional login is blocked or federated SSO applies
        if (TraditionalLoginUtils.isTraditionalLoginPreventedForAllUnlicensedUsers(kerbConfManager, userLookupService) ||
                enableFederatedSSO) {
            // Only getOutputStreamFacade and getWriter are overridden, so every other response
            // method goes straight to the wrapped response.
            chain.doFilterKsso(HttpServletRequestFacade.of(req), new HttpServletResponseFacade(resp, FacadeWrappingPolicy.KEEP_WRAPPED) {
                // Created lazily on first access and then reused, so code that asks for the stream
                // more than once keeps writing into the same injecting stream.
                ServletOutputStreamFacade out;
                PrintWriter pw;


                @Override
                public ServletOutputStreamFacade getOutputStreamFacade() throws IOException {
                    if (out == null) {
                        log.debug("Setting up ServiceDeskLoginFilter. ServletOutputStream out == null");
                        // The host-app flags and the login-prevention check are evaluated here, on
                        // first access to the stream, not when the filter was entered. This path
                        // passes the check for all users, while the writer path below passes the
                        // check for unlicensed users.
                        out = new InjectingOutputStream(
                                req,
                                resp,
                                hostApp.shouldLoginManually(req, resp),
                                hostApp.shouldDisableRedirect(req),
                                enableFederatedSSO,
                                TraditionalLoginUtils.isTraditionalLoginPreventedForAllUsers(kerbConfManager, userLookupService),
                                super.getOutputStreamFacade(),
                                idpConfManager.getRedirectProgressDelay(),
                                emailFromHeader,
                                jsmSignupEmailUnblockedList,
                                jsmUrlFormUrlparts
                        );

                    }
                    return out;
                }

                @Override
                public PrintWriter getWriter() throws IOException {
                    if (pw == null) {
                        log.debug("Setting up ServiceDeskLoginFilter. PrintWriter pw == null");
                        // Same lazy set-up as the stream above, but wrapping the character writer,
                        // for pages produced through getWriter.
                        pw = new InjectingWriter(
                                req,
                                resp,
                                hostApp.shouldLoginManually(req, resp),
                                hostApp.shouldDisableRedirect(req),
                                enableFederatedSSO,
                                TraditionalLoginUtils.isTraditionalLoginPreventedForAllUnlicensedUsers(kerbConfManager, userLookupService),
                                super.getWriter(),
                                idpConfManager.getRedirectProgressDelay(),
                                emailFromHeader,
                                jsmSignupEmailUnblockedList,
                                jsmUrlFormUrlparts
                        );
                    }
                    return pw;
                }
            });
        } else if (StringUtils.isNotBlank(emailFromHeader) || StringUtils.isNotBlank(jsmSignupEmailUnblockedList)) {
            // Signing up, in all places not only login, where we patch in the user's e-mail
            chain.doFilterKsso(HttpServletRequestFacade.of(req), new HttpServletResponseFacade(resp, FacadeWrappingPolicy.KEEP_WRAPPED) {
                // Only the byte stream is wrapped on this branch; output written through getWriter
                // reaches the client without the signup template.
                ServletOutputStreamFacade out;

                @Override
                public ServletOutputStreamFacade getOutputStreamFacade() throws IOException {
                    if (out == null) {
                        log.debug("Setting up InjectingEmailOutputStream. ServletOutputStream out == null");
                        // Renders the signup e-mail template rather than the login scripts, using
                        // the same three values captured above.
                        out = new InjectingEmailOutputStream(emailFromHeader, jsmSignupEmailUnblockedList, jsmUrlFormUrlparts, super.getOutputStreamFacade());
                    }
                    return out;
                }
            });

        } else {
            // Neither login scripts nor signup data apply, so the original request and response
            // continue unwrapped and no bytes are scanned.
            chain.doFilterKsso(req, resp);
        }
    }

    public void destroy() {

    }

    /**
     * Byte-stream wrapper that passes output through until a write(byte[], int, int) call whose
     * range holds "<head>", then inserts the login scripts right after that tag. The tag is only
     * found when all six bytes arrive in one such call; write(int) and the print overrides forward
     * straight to the parent.
     */
    private class InjectingOutputStream extends OverridingServletOutputStreamFacade {

        private final int samlRedirectDelay;
        private final boolean manualLogin;
        private final boolean shouldDisableRedirect;
        private final boolean enableSaml;
        private final boolean isTraditionalLoginDisabled;
        /**
         * UTF-8 bytes of "<head>", six bytes long; the search compares raw bytes, so it matches
         * only this exact lowercase tag with no attributes.
         */
        private final byte[] headStart;
        private final String emailFromHeader;
        private final String jsmSignupEmailUnblockedList;
        private final String jsmUrlFormUrlparts;
        private final HttpServletRequestFacade req;
        /**
         * Kept so prepareInjectScript sees the live request and response at the moment the tag is
         * written.
         */
        private final HttpServletResponseFacade resp;

        public InjectingOutputStream(HttpServletRequestFacade req, HttpServletResponseFacade resp, boolean manualLogin, boolean shouldDisableRedirect, boolean enableSaml,
                                     boolean isTraditionalLoginDisabled, ServletOutputStreamFacade outputStream, int samlRedirectDelay,
                                     String emailFromHeader, String jsmSignupEmailUnblockedList, String jsmUrlFormUrlparts) {
            super(outputStream);
            this.req = req;
            this.resp = resp;
            this.manualLogin = manualLogin;
            this.shouldDisableRedirect = shouldDisableRedirect;
            this.enableSaml = enableSaml;
            this.isTraditionalLoginDisabled = isTraditionalLoginDisabled;
            this.samlRedirectDelay = samlRedirectDelay;
            this.emailFromHeader = emailFromHeader;
            this.jsmSignupEmailUnblockedList = jsmSignupEmailUnblockedList;
            this.jsmUrlFormUrlparts = jsmUrlFormUrlparts;
            this.headStart = "<head>".getBytes(StandardCharsets.UTF_8);
        }

        /**
         * Example: off 0, len 20, tag at index 8. Bytes 0 to 13 are written (8 - 0 + 6 = 14 bytes,
         * tag included), then the script, then the remaining 20 - 8 - 6 = 6 bytes from index 14.
         * Only the first match in the range is handled, so a second tag in the same call gets no
         * script.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            int head = findHeadStart(b, off, len);
            if (head != -1) {
                super.write(b, off, (head - off) + headStart.length);
                // The script depends on the flags fixed when this stream was created plus the
                // current request and response.
                StringWriter inject = scriptInjector.prepareInjectScript(req,
                        resp,
                        isTraditionalLoginDisabled,
                        enableSaml,
                        manualLogin,
                        shouldDisableRedirect,
                        samlRedirectDelay,
                        emailFromHeader,
                        jsmSignupEmailUnblockedList,
                        jsmUrlFormUrlparts
                );
                // Encoded as UTF-8, the same encoding used to build the tag bytes being searched
                // for.
                super.write(inject.toString().getBytes(StandardCharsets.UTF_8));
                // Resumes right after the tag; if the tag ends the range, the length is zero and
                // nothing more is written.
                super.write(b, head + headStart.length, off + len - head - headStart.length);

            } else {
                super.write(b, off, len);
            }
        }

        /**
         * Returns the index of the first "<head>" starting between off and off + len - 6, or -1.
         * When len is below 6 the bound falls below off and nothing is scanned, so short writes
         * never match.
         */
        private int findHeadStart(byte[] b, int off, int len) {
            for (int i = off; i <= (off + len - headStart.length); i++) {
                if (findHeadStart(b, i)) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Compares the six tag bytes starting at i; the caller's bound keeps i + 5 inside the
         * range being scanned.
         */
        private boolean findHeadStart(byte[] b, int i) {
            for (int h = 0; h < (headStart.length); h++) {
                if (b[i + h] != headStart[h]) {
                    return false;
                }
            }

            return true;
        }

        /**
         * The print and println overrides below only delegate to the parent and add no injection
         * of their own.
         */
        @Override
        public void print(String s) throws IOException {
            super.print(s);
        }

        @Override
        public void print(boolean b) throws IOException {
            super.print(b);
        }

        @Override
        public void print(char c) throws IOException {
            super.print(c);
        }

        @Override
        public void print(int i) throws IOException {
            super.print(i);
        }

        @Override
        public void print(long l) throws IOException {
            super.print(l);
        }

        @Override
        public void print(float v) throws IOException {
            super.print(v);
        }

        @Override
        public void print(double v) throws IOException {
            super.print(v);
        }

        @Override
        public void println() throws IOException {
            super.println();
        }

        @Override
        public void println(String s) throws IOException {
            super.println(s);
        }

        @Override
        public void println(boolean b) throws IOException {
            super.println(b);
        }

        @Override
        public void println(char c) throws IOException {
            super.println(c);
        }

        @Override
        public void println(int i) throws IOException {
            super.println(i);
        }

        @Override
        public void println(long l) throws IOException {
            super.println(l);
        }

        @Override
        public void println(float v) throws IOException {
            super.println(v);
        }

        @Override
        public void println(double v) throws IOException {
            super.println(v);
        }

        @Override
        public boolean isReady() {
            return super.isReady();
        }

        @Override
        public void setWriteListenerFacade(WriteListenerFacade writeListener) {
            super.setWriteListenerFacade(writeListener);
        }

        @Override
        public void write(int b) throws IOException {
            super.write(b);
        }

        @Override
        public void write(byte[] b) throws IOException {
            super.write(b);
        }

        @Override
        public void flush() throws IOException {
            super.flush();
        }

        @Override
        public void close() throws IOException {
            super.close();
        }
    }

    /**
     * Stream used when no login scripts are needed but signup data exists. After the first
     * "<head>" in a write call it inserts the rendered signup e-mail template, using the same byte
     * search and three-part split as InjectingOutputStream.
     */
    private class InjectingEmailOutputStream extends OverridingServletOutputStreamFacade {
        private final String emailFromHeader;
        private final byte[] headStart;
        private final String jsmSignupEmailUnblockedList;
        private final String jsmUrlFormUrlparts;
        private final ServletOutputStreamFacade out;

        public InjectingEmailOutputStream(String emailFromHeader, String jsmSignupEmailUnblockedList, String jsmUrlFormUrlparts, ServletOutputStreamFacade outputStream) {
            super(outputStream);
            this.emailFromHeader = emailFromHeader;
            this.jsmSignupEmailUnblockedList = jsmSignupEmailUnblockedList;
            this.jsmUrlFormUrlparts = jsmUrlFormUrlparts;
            this.out = outputStream;
            this.headStart = "<head>".getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public void write(int b) throws IOException {
            super.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            int head = findHeadStart(b, off, len);
            if (head != -1) {
                super.write(b, off, (head - off) + headStart.length);
                StringWriter inject = new StringWriter();
                log.debug("Writing js changes. emailFromHeader: " + emailFromHeader);
                // The template reads these three keys; the values go into the model exactly as
                // captured by doFilterKsso.
                Map<String, Object> model = new HashMap<>();
                model.put("emailFromHeader", emailFromHeader);
                model.put("jsmSignupEmailUnblockedList", jsmSignupEmailUnblockedList);
                model.put("jsmUrlFormUrlparts", jsmUrlFormUrlparts);
                try {
                    // An IOException from rendering is rethrown unchecked, aborting this write
                    // after the bytes up to and including the tag have already been sent.
                    templateRenderer.render("templates/atlaskerb/jsm-signup-email.vm", model, inject);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                super.write(inject.toString().getBytes(StandardCharsets.UTF_8));
                // Continues right after the tag with the rest of the range; a tag at the very end
                // leaves a zero-length write.
                super.write(b, head + headStart.length, off + len - head - headStart.length);
            } else {
                super.write(b, off, len);
            }
        }

        /**
         * Same bounded search as in InjectingOutputStream: the first tag start in the range, or
         * -1, and no match for writes shorter than six bytes.
         */
        private int findHeadStart(byte[] b, int off, int len) {
            for (int i = off; i <= (off + len - headStart.length); i++) {
                if (findHeadStart(b, i)) {
                    return i;
                }
            }

            return -1;
        }

        private boolean findHeadStart(byte[] b, int i) {
            for (int h = 0; h < (headStart.length); h++) {
                if (b[i + h] != headStart[h]) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public boolean isReady() {
            return super.isReady();
        }
    }



    /**
     * Character counterpart of InjectingOutputStream for pages written through getWriter. String
     * writes become char arrays and are routed through write(char[], int, int), where the tag
     * search and the splice happen.
     */
    private class InjectingWriter extends PrintWriter {

        private final int samlRedirectDelay;
        private final boolean manualLogin;
        private final boolean shouldDisableRedirect;
        private final boolean enableSaml;
        private final boolean isTraditionalLoginDisabled;
        private final PrintWriter out;
        private final byte[] headStart;
        private final String emailFromHeader;
        private final String jsmSignupEmailUnblockedList;
        private final String jsmUrlFormUrlparts;
        private final HttpServletRequestFacade req;
        private final HttpServletResponseFacade resp;

        public InjectingWriter(HttpServletRequestFacade req, HttpServletResponseFacade resp, boolean manualLogin, boolean shouldDisableRedirect, boolean enableSaml, boolean isTraditionalLoginDisabled, PrintWriter writer, int samlRedirectDelay, String emailFromHeader, String jsmSignupEmailUnblockedList, String jsmUrlFormUrlparts) {
            super(writer);
            this.req = req;
            this.resp = resp;
            this.manualLogin = manualLogin;
            this.shouldDisableRedirect = shouldDisableRedirect;
            this.enableSaml = enableSaml;
            this.isTraditionalLoginDisabled = isTraditionalLoginDisabled;
            this.out = writer;
            this.samlRedirectDelay = samlRedirectDelay;
            this.headStart = "<head>".getBytes(StandardCharsets.UTF_8);
            this.emailFromHeader = emailFromHeader;
            this.jsmSignupEmailUnblockedList = jsmSignupEmailUnblockedList;
            this.jsmUrlFormUrlparts = jsmUrlFormUrlparts;
        }

        /**
         * Converting to a char array keeps off and len as char positions, so they pass on
         * unchanged.
         */
        @Override
        public void write(@NotNull String s, int off, int len) {
            char[] buf = s.toCharArray();
            write(buf, off, len);
        }

        @Override
        public void write(@NotNull String s) {
            // Routes whole-string writes through the same path, so they are searched too.
            write(s, 0, s.length());
        }

        @Override
        public void write(char[] buf, int off, int len) {
            // The search runs over the UTF-8 bytes of the whole buffer, and the index it returns
            // is then used to split the char array.
            int head = findHeadStart(new String(buf).getBytes(StandardCharsets.UTF_8), off, len);
            if (head != -1) {
                super.write(buf, off, (head - off) + headStart.length);
                StringWriter inject = null;
                try {
                    // prepareInjectScript can throw IOException, which PrintWriter.write cannot
                    // declare, so it is rethrown unchecked.
                    inject = scriptInjector.prepareInjectScript(req, resp, isTraditionalLoginDisabled, enableSaml, manualLogin, shouldDisableRedirect, samlRedirectDelay, emailFromHeader, jsmSignupEmailUnblockedList, jsmUrlFormUrlparts);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                // The script is written as chars to the wrapped writer, which applies its own
                // encoding.
                super.write(inject.toString().toCharArray());
                super.write(buf, head + headStart.length, off + len - head - headStart.length);
            } else {
                super.write(buf, off, len);
            }
        }

        private int findHeadStart(byte[] b, int off, int len) {
            for (int i = off; i <= (off + len - headStart.length); i++) {
                if (findHeadStart(b, i)) {
                    return i;
                }
            }

            return -1;
        }

        private boolean findHeadStart(byte[] b, int i) {
            for (int h = 0; h < (headStart.length); h++) {
                if (b[i + h] != headStart[h]) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public void flush() {
            super.flush();
        }

        @Override
        public void close() {
            super.close();
        }
    }
}
