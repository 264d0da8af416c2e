/*
 * Admin page showing how the caller's address is seen through proxies and whether each
 * authentication IP filter accepts it. GET renders the page from buildModel. POST stores whether
 * the X-Forwarded-For header is used and how many proxies to count, then renders the same
 * template. Its model is built after the change, so the page reflects the new settings.
 */
package org.obredor.atlaskerb.proxy;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.obredor.atlaskerb.IpRestrictionConfig;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

public class ProxyIpRuleServlet extends RequireAdminServlet {
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final KerbConfManager kerbConfManager;


    @Inject
    public ProxyIpRuleServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.kerbConfManager = bucket.getKerbConfManager();
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = buildModel(req);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/ip-proxy-rule.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> protoModel = new HashMap<>();
        String forwarded = req.getParameter("forwarded");
        // Without a "forwarded" parameter nothing is saved and nothing is rendered.
        if (forwarded != null) {
            // Only the exact value "YES" turns the header on; any other value that is present
            // clears it to null.
            kerbConfManager.setPreferredProxyHeader("YES".equals(forwarded) ? "x-forwarded-for" : null);
            String proxyCount = req.getParameter("proxyCount");
            // The pattern allows a single digit from 1 to 9, so parseInt cannot fail; any other
            // value keeps the stored count.
            if (proxyCount != null && proxyCount.trim().matches("[1-9]")) {
                kerbConfManager.setProxyCount(Integer.parseInt(proxyCount.trim()));
            }

            buildModelAndRenderTemplate(req, resp, protoModel);
        }

    }

    private void buildModelAndRenderTemplate(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> protoModel) throws IOException {
        Map<String, Object> model = buildModel(req);
        // putAll runs after buildModel, so protoModel entries replace any keys of the same name.
        model.putAll(protoModel);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/ip-proxy-rule.vm", model, resp.getWriter());
    }

    private Map<String, Object> buildModel(HttpServletRequestFacade req) {
        Map<String, Object> model = newModel(req);
        IpRestrictionConfig ipRestrictionConfig = kerbConfManager.getIpRestrictionConfig();
        model.put("topMenu", "dashboard");
        model.put("menuItem", "api-tokens");
        model.put("displayName", applicationProperties.getDisplayName());
        // This is the address as KerbConfManager resolves it from the request. Every filter check
        // below uses this value, while userIP and xForwardedFor show the raw inputs for
        // comparison.
        String remoteIpAddress = kerbConfManager.getRemoteIpAddress(req);
        model.put("remoteIpAddress", remoteIpAddress);
        model.put("isKerberosEnabledAndConfigured", kerbConfManager.isKerberosEnabled() && kerbConfManager.isKeytabConfigured());

        model.put("isKerberosRemoteAddressEnabled", ipRestrictionConfig.getGlobalIpFilter().isRemoteAddressEnabled(remoteIpAddress));
        model.put("isKerberosForRestEnabled", kerbConfManager.isKerberosRestAuthEnabled());
        model.put("isKerberosForRestRemoteAddressEnabled", ipRestrictionConfig.getRestIpFilter().isRemoteAddressEnabled(remoteIpAddress));
        model.put("isApiTokenRemoteAddressEnabled", ipRestrictionConfig.getApiTokenFilter().isRemoteAddressEnabled(remoteIpAddress));
        model.put("isBasicAuthEnabledForAll", kerbConfManager.getBasicAuthPermissionType() == KerbConfManager.BasicAuthUserPermissionType.ENABLE_ALL_USERS);
        // This is true for any permission type but DISABLE_ALL_USERS, so it is also true whenever
        // isBasicAuthEnabledForAll is.
        model.put("isBasicAuthEnabledForSome", kerbConfManager.getBasicAuthPermissionType() != KerbConfManager.BasicAuthUserPermissionType.DISABLE_ALL_USERS);
        model.put("isBasicAuthRemoteAddressEnabled", ipRestrictionConfig.getBasicAuthFilter().isRemoteAddressEnabled(remoteIpAddress));

        // Proxy use is recorded only as whether a preferred header is set.
        model.put("isProxied", kerbConfManager.getPreferredProxyHeader() != null);
        model.put("proxyCount", kerbConfManager.getProxyCount());
        model.put("userIP", req.getRemoteAddr());
        model.put("xForwardedFor", req.getHeader("X-Forwarded-For"));
        model.put("hasRemoteIpValve", HttpUrlUtils.isRemoteIpValveConfigured());
        return model;
    }

}
