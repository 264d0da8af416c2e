/*
 * Shows and saves the known-domain and username-policy settings of one identity provider,
 * addressed by the id in the request path. A GET renders the stored values, and an optional tab
 * parameter selects the active tab. A POST reads the username policy, the comma-separated domain
 * list and the hosted-domain checkbox. It saves them through a builder seeded from the stored
 * configuration and redirects back.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;

@Scanned
public class IdpKnownDomainsServlet extends RequireAdminServlet {
    private final IdpConfManager idpConfManager;

    private final ApplicationProperties applicationProperties;

    /**
     * These are the allowed values of the tab parameter; any other value is ignored and no
     * activeTab is set.
     */
    private final Set<String> tabs = new HashSet<>(Arrays.asList("location", "accounts", "domains", "idpsetup"));

    @Inject
    public IdpKnownDomainsServlet(RequireAdminServletDependencyBucket bucket) {

        super(bucket);
        this.idpConfManager = bucket.getIdpConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        renderPage(req, resp, newModel(req));
    }

    private void renderPage(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");

        String id = getId(req);
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);

        if (configuration == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        String tab = req.getParameter("tab");
        if (tab != null && tabs.contains(tab)) {
            model.put("activeTab", tab);

        }

        model.put("topMenu", "SAML");
        model.put("menuItem", "domains");
        model.put("idp", configuration);
        model.put("ssoProtocol", configuration.getProtocol());
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("allowedDomains", idpConfManager.commaSeparated(configuration.getKnownDomains()));
        model.put("hostedDomainEnabled", configuration.isHostedDomain());
        getTemplateRenderer().render("templates/saml/saml-idp-known-domains.vm", model, resp.getWriter());
    }

    // The IdP id is the second-to-last segment of the path info
    private String getId(HttpServletRequest req) {
        // Path info such as "/abc/domains" gives "abc". A null path info, or one without "/",
        // throws.
        String p = req.getPathInfo();
        p = p.substring(0, p.lastIndexOf("/"));
        return p.substring(p.lastIndexOf("/") + 1);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String id = getId(req);
        IdpConfiguration existing = idpConfManager.getIdentityProviderById(id);
        if (existing == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        String usernamePolicyParam = req.getParameter("usernamePolicy");

        // valueOf throws NullPointerException when the parameter is missing and
        // IllegalArgumentException for an unknown name. Either happens before anything is saved.
        final IdpConfiguration.UsernamePolicy usernamePolicy = IdpConfiguration.UsernamePolicy.valueOf(usernamePolicyParam);

        String knownDomainsParam = req.getParameter("knownDomains");
        LinkedHashSet<String> knownDomains = parseSet(knownDomainsParam);

        // Only "on", the value a browser sends for a checked box that has no value of its own,
        // enables the hosted domain; anything else disables it.
        boolean hostedDomainEnabled = "on".equals(req.getParameter("hostedDomainEnabled"));

        @SuppressWarnings("unchecked")
        IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(existing);

        builder.setUsernamePolicy(usernamePolicy);
        builder.setKnownDomains(knownDomains);
        builder.setHostedDomain(hostedDomainEnabled);

        idpConfManager.updateIdpConfiguration(builder.build());

        // This is a relative redirect back to the domains page of the same provider.
        resp.sendRedirect("domains");

    }

    /**
     * Splits on commas, trims each piece, drops empty pieces and keeps first-seen order without
     * duplicates. For example, " a.com, ,b.com,a.com" gives [a.com, b.com], and null gives an
     * empty set.
     */
    private LinkedHashSet<String> parseSet(String defaultGroupsParam) {
        LinkedHashSet<String> defaultGroups = new LinkedHashSet<>();
        if (defaultGroupsParam != null) {
            for (String g : defaultGroupsParam.split(",")) {
                g = g.trim();
                if (!g.isEmpty()) {
                    defaultGroups.add(g);
                }
            }
        }
        return defaultGroups;
    }

}
