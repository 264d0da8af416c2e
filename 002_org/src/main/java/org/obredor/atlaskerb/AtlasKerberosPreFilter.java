/*
 * Servlet filter that, for requests belonging to the configured products, decides before normal
 * login whether a request may go on down the chain. SCIM requests pass through with their
 * Authorization header renamed to ScimAuthorization, so standard authentication does not see it.
 * When Basic Auth is disabled, Basic Auth requests are rejected with 403 unless they carry an API
 * token or are Jira Crowd requests. When traditional login is disabled, password-login requests
 * are checked against the directories and groups that allow or disallow password use. Such a
 * request is then passed on, or answered with a failed-login JSON body, a 403, or the configured
 * message. init fills the product list that gates every request, so it runs before doFilter.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Filter blocks disabled Basic Auth and traditional password logins,
 * and hides the Authorization header from the normal login for SCIM requests.
 */
@Scanned
public class AtlasKerberosPreFilter implements Filter{
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final KerbConfManager kerbConfManager;
    private final ApiTokenService apiTokenService;
    private final UserManager userManager;
    private final HostApp hostApp;
    /**
     * Trimmed, lower-cased product names from the filter's "products" init parameter; filled by
     * init and read on every request by isProductMatch.
     */
    private String[] products;
    private UserLookupService userLookupService;


    @Inject
    public AtlasKerberosPreFilter(@ComponentImport UserManager userManager, KerbConfManager kerbConfManager, ApiTokenService apiTokenService, HostAppFactory hostAppFactory, UserLookupService userLookupService) {
        this.userManager = userManager;
        this.kerbConfManager = kerbConfManager;
        this.apiTokenService = apiTokenService;
        // The host app is resolved once here; every product-specific request check (SCIM, Crowd,
        // password login, login page) goes through it.
        this.hostApp = hostAppFactory.getInstance();
        this.userLookupService = userLookupService;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        // Requests for products not listed in the init parameter skip every check below unchanged.
        if(!isProductMatch()) {
            chain.doFilter(request, response);
            return;
        }

        if(hostApp.isScimRequest(req)){
            // Only the wrapped request goes on, so later filters see the SCIM credentials under
            // ScimAuthorization instead of Authorization.
            chain.doFilter(wrapScimAuthHeader(req), res);
            log.debug("Request to SCIM server. Avoid normal login");
            return;
        }



        //Block basic auth logins
        if(kerbConfManager.isBasicAuthDisabled() && isBasicAuth(req) && !apiTokenService.requestHasApiToken(req)  && !hostApp.isJiraCrowdRequest(req)) {
            // Reached only when all four conditions hold: Basic Auth is disabled, some
            // Authorization header starts with "Basic", no API token is present, and the request
            // is not a Jira Crowd request; the chain is not called.
            log.debug("Blocking BasicAuth authentication request");
            sendError(res);
            return;
        }

        //Block traditional logins
        if(kerbConfManager.isTraditionalLoginDisabled() && hostApp.isPasswordLoginRequest(req)) {
            //We have to check if the logged in user has access
            List<Directory> dirsAllowing = new ArrayList<>();

            // If the directory lookup throws, the list stays empty, so the request is handled as
            // if no directory allowed password login.
            try {
                dirsAllowing = userLookupService.getDirectoriesAllowingTraditionalLogin();
            } catch (RuntimeException e) {
                log.warn("Not able to search for directories: " + e.getMessage());
            }
            // With no allowing directory and both group lists empty there is nothing to match the
            // user against, so the outcome depends only on the JSD setting and the access check
            // below.
            if(dirsAllowing.size()<=0 && kerbConfManager.getAllowTraditionalLoginGroups().size()<=0 && kerbConfManager.getDisallowTraditionalLoginGroups().size()<=0){
                //No directory or group allows/disallows traditional login
                if(!kerbConfManager.isTraditionalLoginDisabledJSD()){
                    //If traditional login is not disabled for JSD we have to check if the user has rights to use the password form
                    if(userLookupService.hasUserAccess(req)) {
                        log.debug("Blocking request giving incorrect password because no rights to use passwords with roles");
                        //Answer as a failed login
                        res.setContentType("application/json");
                        // The body imitates a failed login, with loginSucceeded false; the chain
                        // is not called, so the credentials never reach the host app.
                        res.getWriter().print("{\"loginSucceeded\":false,\"loginError\":false,\"communicationError\":false,\"elevatedSecurityCheckShown\":false,\"captchaFailure\":false,\"loginFailedByPermissions\":false,\"passwordResetRequired\":false}");
                    }else{
                        //If there is no access to the login form, just continue the pipeline to get the right message
                        chain.doFilter(request, response);
                    }
                }else{
                    // When traditional login is also disabled for JSD, the request is refused
                    // outright with 403.
                    log.debug("Blocking request containing password parameter");
                    sendError(res);
                }
            }
            else if (userLookupService.hasUserAccess(req) && userLookupService.userInAllowedDirectoryOrGroup(req, dirsAllowing,hostApp, kerbConfManager.getAllowTraditionalLoginGroups(),kerbConfManager.getDisallowTraditionalLoginGroups(), hostApp.getLoginRequestUsername(req))) {
                // Passes only when the access check holds and the lookup service accepts the login
                // username against the allowing directories and the allow and disallow group
                // lists.
                chain.doFilter(request, response);
            }else {
                // When JSD password login is still enabled and the access check fails, the login
                // proceeds; otherwise the configured message is written as the response body.
                if(!kerbConfManager.isTraditionalLoginDisabledJSD() && !userLookupService.hasUserAccess(req)){
                    //Let the login continue down the chain
                    chain.doFilter(request, response);
                }else{
                    //Print the configured message, filled with the login page link if it has placeholders

                    String errorPage = kerbConfManager.getTraditionalLoginDisabledMessage();
                    // The message is formatted only if it contains "%s%s". For example,
                    // href="%s%s" with context path /jira and a login page of /login.jsp gives
                    // href="/jira/login.jsp".
                    if(StringUtils.contains(kerbConfManager.getTraditionalLoginDisabledMessage(),"%s%s"))
                       errorPage = String.format(kerbConfManager.getTraditionalLoginDisabledMessage(), req.getContextPath(), hostApp.getLoginPage());
                    res.getWriter().print(errorPage);
                }
            }
        }else{
            // Requests that are not password logins, or any request while traditional login is
            // enabled, pass unchanged.
            chain.doFilter(request, response);
        }
    }

    /**
     * Case-sensitive prefix test; StringUtils.startsWith returns false for a null value.
     */
    private boolean isBasicAuth(String authzHeaderValue) {
        return StringUtils.startsWith(authzHeaderValue, "Basic");
    }

    private boolean isBasicAuth(HttpServletRequest request) {
        // A request may carry several Authorization headers, and one starting with "Basic" is
        // enough.
        Enumeration<String> headers = request.getHeaders("Authorization");
        while(headers.hasMoreElements()) {
            String header = headers.nextElement();
            if(isBasicAuth(header)) {
                return true;
            }
        }
        return false;
    }

    private void sendError(HttpServletResponse res) throws IOException {
        // Answers 403 with a fixed message instead of calling the chain.
        res.sendError(HttpServletResponse.SC_FORBIDDEN, "Username and password authentication has been disabled by the administrator.");
    }

    @Override
    public void destroy() {

    }

    private boolean isProductMatch() {
        // True as soon as the host app matches any listed product; an empty list matches nothing.
        for (String product: products) {

            if (hostApp.isProductMatch(product)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void init(FilterConfig filterConfig) {

        final String productsParam = filterConfig.getInitParameter("products");
        if (productsParam != null) {
            // For example, " Jira, Confluence " becomes ["jira", "confluence"].
            products = productsParam.split(",");
            for (int i=0; i < products.length; ++i) {
                products[i] = products[i].trim().toLowerCase();
            }
        }
    }

    /**
     * Hides the "Authorization" header from the wrapped request and
     * exposes its value under the name "ScimAuthorization" instead.
     * @param request the request to wrap
     * @return wrapped request
     */
    private HttpServletRequest wrapScimAuthHeader(final HttpServletRequest request) {
        // Each call builds a new wrapper with its own header-name cache, so the cache lives only
        // as long as one request.
        return new HttpServletRequestWrapper(request) {

            // Built lazily on the first getHeaderNames call and reused after that; because it is a
            // set, the original order of header names is not kept.
            private Set<String> headerNameSet;

            @Override
            public Enumeration<String> getHeaderNames() {
                if(headerNameSet == null) {
                    headerNameSet = new HashSet<String>();
                    Enumeration<String> wrappedHeaderNames = super.getHeaderNames();
                    while(wrappedHeaderNames.hasMoreElements()) {
                        String headerName = wrappedHeaderNames.nextElement();
                        // Names are compared ignoring case, so any spelling of Authorization is
                        // listed as ScimAuthorization.
                        if("Authorization".equalsIgnoreCase(headerName)) {
                            //Map "Authorization" to "ScimAuthorization"
                            headerNameSet.add("ScimAuthorization");
                        } else {
                            headerNameSet.add(headerName);
                        }
                    }
                }
                return Collections.enumeration(headerNameSet);
            }

            @Override
            public Enumeration<String> getHeaders(String name) {
                // Both names are matched ignoring case, so "authorization" is hidden and
                // "scimauthorization" resolves as well.
                if("Authorization".equalsIgnoreCase(name)) {
                    //Hide "Authorization"
                    return Collections.emptyEnumeration();
                }
                if("ScimAuthorization".equalsIgnoreCase(name)) {
                    //Expose "Authorization" as "ScimAuthorization"
                    return super.getHeaders("Authorization");
                }
                return super.getHeaders(name);
            }

            @Override
            public String getHeader(String name) {
                if("Authorization".equalsIgnoreCase(name)) {
                    //Hide "Authorization"
                    return null;
                }
                if("ScimAuthorization".equalsIgnoreCase(name)) {
                    //Expose "Authorization" as "ScimAuthorization"
                    return super.getHeader("Authorization");
                }
                return super.getHeader(name);
            }
        };
    }

}
