/*
 * Admin page servlet for the known-domains and username policy settings of one identity provider.
 * A GET renders the provider's domains as one comma-separated string along with the hosted-domain
 * flag and an optional active tab. When the host offers one, it also passes the absolute URL of
 * the anonymous browsing settings. A POST parses the comma list back into an ordered set, applies
 * the username policy and hosted-domain flag through a builder copied from the stored
 * configuration, saves it, and redirects to the page with backUrl and backLinkDescription carried
 * along.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Try;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

public class IdpKnownDomainsServlet extends RequireAdminServlet {

	private final IdpConfManager idpConfManager;
	private final ApplicationProperties applicationProperties;
	/**
	 * The tab names the page may open on; any other tab value is ignored and no active tab is set.
	 */
	private final Set<String> tabs = new HashSet<>(Arrays.asList("location", "accounts", "domains", "idpsetup"));

	@Inject
	public IdpKnownDomainsServlet ( RequireAdminServletDependencyBucket bucket ) {
		super(bucket);

		this.idpConfManager = bucket.getIdpConfManager();
		this.applicationProperties = bucket.getApplicationProperties();
	}

	@Override
	protected void doGetKsso ( HttpServletRequestFacade req, HttpServletResponseFacade resp ) throws IOException {
		renderPage(req, resp, newModel(req));
	}

	private void renderPage ( HttpServletRequestFacade req, HttpServletResponseFacade resp, Map < String, Object > model ) throws IOException {
		resp.setContentType("text/html");

		String id = IdpConfManager.IdpServletUtil.getId(req);
		IdpConfiguration configuration = this.idpConfManager.getIdentityProviderById(id);
		if ( configuration == null ) {
			resp.sendError(404);
			return;
		}

		String tab = req.getParameter("tab");
		if ( tab != null && this.tabs.contains(tab) ) {
			model.put("activeTab", tab);
		}

		model.put("topMenu", "SAML");
		model.put("menuItem", "domains");
		model.put("idp", configuration);
		model.put("ssoProtocol", configuration.getProtocol());
		model.put("displayName", this.applicationProperties.getDisplayName());
		model.put("allowedDomains", this.idpConfManager.commaSeparated(configuration.getKnownDomains()));
		model.put("hostedDomainEnabled", configuration.isHostedDomain());


		// hostApp comes from the superclass. Both keys are set only when the host returns a
		// settings path, which is joined to the absolute base URL.
		hostApp.getAnonymousBrowsingSettingsUrl()
				.map(relativePath -> applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)+ relativePath)
				.peek(_url -> model.put("hostAppSupportsAnonymousBrowsing", true))
				.peek(url -> model.put("anonymousBrowsingSettingsUrl", url));

		getTemplateRenderer().render("templates/saml/saml-idp-known-domains.vm", model, resp.getWriter());
	}

	@Override
	protected void doPostKsso ( HttpServletRequestFacade req, HttpServletResponseFacade resp ) throws IOException {
		String id = IdpConfManager.IdpServletUtil.getId(req);

		IdpConfiguration existing = this.idpConfManager.getIdentityProviderById(id);
		if ( existing == null ) {
			resp.sendError(404);
			return;
		}

		// Accept chosen username policy
		String usernamePolicyParam = req.getParameter("usernamePolicy");
		// A missing or unknown policy name makes valueOf throw, and the stored policy is kept.
		IdpConfiguration.UsernamePolicy usernamePolicy = Try.of(() -> IdpConfiguration.UsernamePolicy.valueOf(usernamePolicyParam)).getOrElse(existing.getUsernamePolicy());
		String knownDomainsParam = req.getParameter("knownDomains");

		LinkedHashSet<String> knownDomains = this.parseSet(knownDomainsParam);
		// Only the checkbox value "on" enables the hosted domain; an absent field turns it off.
		boolean hostedDomainEnabled = "on".equals(req.getParameter("hostedDomainEnabled"));


		IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(existing);
		builder.setUsernamePolicy(usernamePolicy);
		builder.setKnownDomains(knownDomains);
		builder.setHostedDomain(hostedDomainEnabled);

		// The query string is rebuilt from the two back-link parameters, so the redirect keeps the
		// way back to the calling page.
		StringBuffer queryString = new StringBuffer();
		HttpUrlUtils.keepQueryParameterFromRequest(queryString, "backUrl", req);
		HttpUrlUtils.keepQueryParameterFromRequest(queryString, "backLinkDescription", req);

		this.idpConfManager.updateIdpConfiguration(builder.build());
		resp.sendRedirect("domains" + queryString);
	}

	/**
	 * Splits on commas, trims each entry and skips empty ones, keeping first-seen order and
	 * dropping repeats. For example " a.com, ,b.com,a.com" gives [a.com, b.com], and a null
	 * parameter gives an empty set.
	 */
	private LinkedHashSet < String > parseSet ( String knownDomainsParam ) {
		LinkedHashSet<String> knownDomains = new LinkedHashSet<>();

		if ( knownDomainsParam != null ) {
			for (String domain : knownDomainsParam.split(",")) {
				domain = domain.trim();
				if ( !domain.isEmpty() ) {
					knownDomains.add(domain);
				}
			}
		}

		return knownDomains;
	}
}
