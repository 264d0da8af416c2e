/*
 * Admin page for the Teams integration settings. GET fills the "templates/msteams.vm" model with
 * both Teams flags, the client id, a masked secret, the identity providers and the Confluence
 * clickjacking state, then renders it. POST saves only the fields of the tab named by the "tab"
 * parameter, and an unknown tab is answered with a save error. The masked secret makes a round
 * trip: the form shows and posts back stars, and the stored secret changes only when the posted
 * value differs from them.
 */
package org.obredor.atlaskerb.msteams;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsTeamsConfigServlet extends RequireAdminServlet {

	private static final Logger log = LoggerFactory.getLogger(MsTeamsConfigServlet.class);

	private static final String DISABLE_CLICKJACKING_PROTECTION_PROPERTY = "confluence.clickjacking.protection.disable";

	private final TemplateRenderer templateRenderer;
	private final KerbConfManager kerbConfManager;
	private final IdpConfManager idpConfManager;
	private final ApplicationProperties applicationProperties;

	@Inject
	public MsTeamsConfigServlet(RequireAdminServletDependencyBucket requireAdminServletDependencyBucket) {
		super(requireAdminServletDependencyBucket);
		this.templateRenderer = requireAdminServletDependencyBucket.getTemplateRenderer();
		this.idpConfManager = requireAdminServletDependencyBucket.getIdpConfManager();
		this.applicationProperties = requireAdminServletDependencyBucket.getApplicationProperties();
		this.kerbConfManager = requireAdminServletDependencyBucket.getKerbConfManager();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("text/html");

		Map<String, Object> model = newModel(req);
		model.put("menuItem", "msteams");
		model.put("topMenu", "dashboard");
		model.put("displayName", applicationProperties.getDisplayName());

		model.put("msTeamsSecurityHeadersEnabled", kerbConfManager.isMsTeamsSecurityHeadersEnabled());
		model.put("msTeamsAuthenticationEnabled", kerbConfManager.isMsTeamsAuthenticationEnabled());

		model.put("msTeamsClientId", kerbConfManager.getMsTeamsClientId());
		model.put("msTeamsSecret", makeStars(kerbConfManager.getMsTeamsSecret()));

		model.put("identityProviders", idpConfManager.getIdentityProviders());

		// Boolean.getBoolean is true only when the JVM system property equals "true", ignoring
		// case, so protection is reported as on unless that property is set that way.
		model.put("confluenceClickjackingProtectionEnabled", !Boolean.getBoolean(DISABLE_CLICKJACKING_PROTECTION_PROPERTY));

		templateRenderer.render("templates/msteams.vm", model, resp.getWriter());
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {
			final String tabName = req.getParameter("tab");
			String param = "";
			if (StringUtils.isNotBlank(tabName)) {
				param = "?tab=" + tabName;
			}

			if (StringUtils.equals(tabName, "client-config")) {

				kerbConfManager.setMsTeamsClientId(req.getParameter("msTeamsClientId"));
				// An untouched secret field posts back the same stars, so the stored secret is
				// kept. For example, a stored "abc" is shown as "***", and posting "***" skips the
				// setter.
				if (!StringUtils.equals(makeStars(kerbConfManager.getMsTeamsSecret()), req.getParameter("msTeamsSecret"))) {
					kerbConfManager.setMsTeamsSecret(req.getParameter("msTeamsSecret"));
				}

				HttpUrlUtils.sendSaveSuccess(resp);

			}
			else if (StringUtils.equals(tabName, "settings")) {

				// Checkboxes that are not ticked are not sent at all, so a missing parameter saves
				// false.
				kerbConfManager.setMsTeamsSecurityHeadersEnabled(req.getParameter("msTeamsSecurityHeadersEnabled") != null);
				kerbConfManager.setMsTeamsAuthenticationEnabled(req.getParameter("msTeamsAuthenticationEnabled") != null);

				HttpUrlUtils.sendSaveSuccess(resp);
			}
			else {
				// A missing or unrecognised tab saves nothing and reports an error with no
				// exception attached.
				HttpUrlUtils.sendSaveError(resp, null);
				log.error("Problem saving Teams settings");
			}
		} catch (Exception e) {
			HttpUrlUtils.sendSaveError(resp, e);
			log.error("Problem saving Teams settings", e);
		}
	}

	/**
	 * Returns one "*" per character of the secret, so "s3cr" becomes "****" and null becomes an
	 * empty string, which reveals only the length.
	 */
	private String makeStars(String secret) {
		StringBuilder stars = new StringBuilder();
		if (secret != null) {
			for (int i = 0; i < secret.length(); i++) {
				stars.append("*");
			}
		}
		return stars.toString();
	}
}
