/*
 * Adds signup support to Service Desk pages by inserting scripts and template output right after
 * the first "<head>" tag of the response body. getEmailFromHeader reads a user's e-mail from a
 * configured request header, but only for client addresses on a configured list;
 * ServiceDeskLoginFilter calls it too. doFilterKsso wraps the response stream only when that
 * e-mail or the signup allow-list is set. Otherwise the request passes through unchanged.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.FilterFacade;
import com.obtetro.servlet.ServletOutputStreamFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.util.FacadeWrappingPolicy;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.utils.InternetAddressUtils;
import org.obredor.atlaskerb.utils.ValidationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UnrestrictedAccess
public class ServiceDeskSignupFilter extends FilterFacade {
    private final TemplateRenderer templateRenderer;
    private final KerbConfManager kerbConfManager;
    private final Logger log = LoggerFactory.getLogger(ServiceDeskSignupFilter.class);


    @Inject
    public ServiceDeskSignupFilter(@ComponentImport TemplateRenderer templateRenderer, KerbConfManager kerbConfManager) {
        this.templateRenderer = templateRenderer;
        this.kerbConfManager = kerbConfManager;
    }


    /**
     * Returns null unless three things hold: the remote address matches the header IP list, a
     * header name is configured, and the header value passes e-mail validation. A missing header
     * yields null, and so does a caller outside the listed addresses, even if it sends the header.
     */
    public static String getEmailFromHeader(HttpServletRequestFacade req, KerbConfManager kerbConfManager) {
        String remoteAddr = req.getRemoteAddr();
        String emailFromHeader = null;
        boolean headerUsernameIpUnblocked = InternetAddressUtils.isAddressPermissionMatch(remoteAddr, kerbConfManager.getHeaderUsernameIpUnblockedList());
        if (headerUsernameIpUnblocked && kerbConfManager.getHeaderEmailAttribute() != null) {
            emailFromHeader = req.getHeader(kerbConfManager.getHeaderEmailAttribute());
        }
        return ValidationUtils.isValidEmail(emailFromHeader) ? emailFromHeader : null;
    }


    public void doFilterKsso(HttpServletRequestFacade request, HttpServletResponseFacade response, FilterChainFacade chain) throws IOException {
        // Both facades are re-wrapped through of() first, and the anonymous response below
        // delegates to these wrapped objects.
        HttpServletRequestFacade req = HttpServletRequestFacade.of(request);
        HttpServletResponseFacade resp = HttpServletResponseFacade.of(response);

        String emailFromHeader = getEmailFromHeader(req, kerbConfManager);
        String jsmSignupEmailUnblockedList = kerbConfManager.getJsmSignupEmailUnblockedList();
        String jsmUrlFormUrlparts = kerbConfManager.getJsmSignupFormUrlparts();

        // The wrapper is skipped when neither value is set, so ordinary responses incur no byte
        // scanning.
        if (StringUtils.isNotBlank(emailFromHeader) || StringUtils.isNotBlank(jsmSignupEmailUnblockedList)) {
            chain.doFilterKsso(HttpServletRequestFacade.of(req), new HttpServletResponseFacade(resp, FacadeWrappingPolicy.KEEP_WRAPPED) {
                // Created on first call and reused for the rest of the response; getWriter is not
                // overridden, so writer output is not modified.
                ServletOutputStreamFacade out;

                @Override
                public ServletOutputStreamFacade getOutputStreamFacade() throws IOException {
                    if (out == null) {
                        log.debug("Setting up ServiceDeskSignupFilter. ServletOutputStream out == null");
                        out = new InjectingOutputStream(emailFromHeader, jsmSignupEmailUnblockedList, jsmUrlFormUrlparts, super.getOutputStreamFacade());
                    }
                    return out;
                }
            });

        } else {
            chain.doFilterKsso(req, resp);
        }
    }


    public void destroy() {

    }


    /**
     * Extends ServletOutputStreamFacade directly; only write(int) and write(byte[], int, int) are
     * overridden, and only the latter looks for the tag.
     */
    private class InjectingOutputStream extends ServletOutputStreamFacade {
        private final byte[] headStart;
        private final String emailFromHeader;
        private final String jsmSignupEmailUnblockedList;
        private final String jsmUrlFormUrlparts;

        public InjectingOutputStream(String emailFromHeader, String jsmSignupEmailUnblockedList, String jsmUrlFormUrlparts, ServletOutputStreamFacade outputStream) {
            super(outputStream);
            this.emailFromHeader = emailFromHeader;
            this.jsmSignupEmailUnblockedList = jsmSignupEmailUnblockedList;
            this.jsmUrlFormUrlparts = jsmUrlFormUrlparts;
            this.headStart = "<head>".getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public void write(int b) throws IOException {
            super.write(b);
        }

        /**
         * Example: a 10-byte write "xx<head>yy" at off 0 finds the tag at 2. It writes "xx<head>"
         * (8 bytes), then the injected block, then "yy" (10 - 2 - 6 = 2 bytes). Only the first tag
         * in the call is handled.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            int head = findHeadStart(b, off, len);
            if (head != -1) {
                super.write(b, off, (head - off) + headStart.length);
                StringWriter inject = new StringWriter();
                log.debug("Writing js changes. emailFromHeader: " + emailFromHeader);
                Map<String, Object> model = new HashMap<>();
                // Values are escaped so they stay inside the JavaScript string literals
                inject.append("<script type=\"text/javascript\">emailFromHeader = '").append(StringEscapeUtils.escapeEcmaScript(StringUtils.defaultString(emailFromHeader))).append("'</script>");
                inject.append("<script type=\"text/javascript\">jsmSignupEmailUnblockedList = '").append(StringEscapeUtils.escapeEcmaScript(jsmSignupEmailUnblockedList)).append("'</script>");

                // The same values also go into the template model without escaping; the template
                // output is appended after the two script tags already in inject.
                model.put("jsmSignupEmailUnblockedList", jsmSignupEmailUnblockedList);
                model.put("jsmUrlFormUrlparts", jsmUrlFormUrlparts);
                model.put("emailFromHeader", emailFromHeader);
                try {
                    // Rendering appends to the same StringWriter, so one write emits both script
                    // tags and the template together. A render IOException is rethrown unchecked
                    // after the tag bytes were already sent.
                    templateRenderer.render("templates/atlaskerb/jsm-signup-email.vm", model, inject);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                super.write(inject.toString().getBytes(StandardCharsets.UTF_8));
                super.write(b, head + headStart.length, off + len - head - headStart.length);
            } else {
                super.write(b, off, len);
            }
        }

        /**
         * Scans from off up to off + len - 6 and returns the first tag start, or -1. Writes
         * shorter than six bytes never match, and neither does a tag split across two calls.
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
    }
}
