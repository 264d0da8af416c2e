/*
 * Writes a cookie recording which identity provider the current session logged in through, for use
 * after the session ends. Each request runs through doFilter: it reads the IdP id from the HTTP
 * session and looks up that provider's configuration. It then joins the id, the key and any OIDC
 * id token or SAML session data with '#', Base64-encodes the result and adds it as the
 * ksso_idp_session_data cookie. Finally it passes the request down the chain.
 */
package org.obredor.atlaskerb;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.security.CookieSecurity;

@UnrestrictedAccess
public class RememberJsmLogoutFilter implements Filter {
	
    private final ApplicationProperties applicationProperties;
    private final IdpConfManager idpConfManager;
    
	@Inject
	RememberJsmLogoutFilter(
	        @ComponentImport ApplicationProperties applicationProperties,
	        IdpConfManager idpConfManager
			) {
	    this.applicationProperties = applicationProperties;
	    this.idpConfManager = idpConfManager;
	}
    @Override
    public void init(FilterConfig filterConfig) {}

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        
        String sessionCookieValue = null;
        IdpConfiguration idpConf = null;
        
        // getSession() creates a session when none exists; without this attribute no cookie is
        // written and the request simply continues down the chain.
        String idpIdSessionKey = (String) req.getSession().getAttribute("ksso.idp.id.session.key");
        if (idpIdSessionKey != null) {
            idpConf = idpConfManager.getIdentityProviderById(idpIdSessionKey);
        
            // Cookie value: idp id, session key and optional OIDC id token / SAML session identification, '#'-separated
            sessionCookieValue = idpConf.getId() + "#" + idpIdSessionKey;

            String idTokenSessionKey = (String) req.getSession().getAttribute("ksso.oidc.idtoken");
            // Blank or whitespace-only tokens are skipped, so the token segment appears only when
            // it has content.
            if (StringUtils.isNotBlank(idTokenSessionKey)) {
                sessionCookieValue += "#" + idTokenSessionKey;
            }

            Object samlSessionIdentification = req.getSession().getAttribute("ksso.saml.session.identification");
            if (samlSessionIdentification != null) {
                // The attribute is appended through its toString; e.g. id "a", key "k", token "t"
                // and SAML data "s" give "a#k#t#s" before encoding.
                sessionCookieValue += "#" + samlSessionIdentification;
            }

            // Encoding the UTF-8 bytes leaves only Base64 characters in the cookie value, whatever
            // the session values contain.
            sessionCookieValue = Base64.getEncoder().encodeToString(sessionCookieValue.getBytes(StandardCharsets.UTF_8));
            
        }
        if (sessionCookieValue != null) {
            Cookie cookie = CookieSecurity.cookieWithDynamicSecurity(applicationProperties, "ksso_idp_session_data",
                    sessionCookieValue);
            // The context path plus "/" makes the browser send the cookie for every path of this
            // application, e.g. "/app" gives "/app/" and a root context gives "/".
            cookie.setPath(req.getContextPath() + "/");
            res.addCookie(cookie);
        }
        
        // The cookie is added before the chain runs so it is already on the response before
        // downstream code writes output and commits it.
        chain.doFilter(req, res);
    }

    @Override
    public void destroy() {}
}
