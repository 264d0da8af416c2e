/*
 * Admin page for remember-me cookies. GET fills a model with whether the cookie is enabled and
 * whether the host app can remove all remember-me tokens, then renders the rememberme-cookies
 * template. POST may remove all tokens and may save the enabled flag, then redirects to the same
 * page, so a browser reload does not repeat the post.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.obredor.atlaskerb.hostapp.HostApp;

public class RememberMeCookiesAction extends RequireAdminServlet {

	private final TemplateRenderer renderer;
	private final HostApp hostApp;
	private final ApplicationProperties applicationProperties;
	private final KerbConfManager kerbConfManager;

	@Inject
	public RememberMeCookiesAction(RequireAdminServletDependencyBucket bucket) {
		super(bucket);

		this.renderer = bucket.getTemplateRenderer();
		this.hostApp = bucket.getHostApp();
		this.applicationProperties = bucket.getApplicationProperties();
		this.kerbConfManager = bucket.getKerbConfManager();
	}

	@Override
	protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
		Map<String, Object> model = newModel(req);
		model.put("topMenu", "dashboard");
		model.put("menuItem", "rememberme-cookies");
		model.put("displayName", applicationProperties.getDisplayName());

		model.put("remembermeCookieEnabled", kerbConfManager.isRemembermeCookieEnabled());
		model.put("supportsRemoveAllRememberMecookies", hostApp.supportsRemoveAllRememberMeTokens());

		resp.setContentType("text/html");

		renderer.render("templates/atlaskerb/rememberme-cookies.vm", model, resp.getWriter());
	}

	@Override
	protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
		// Removal needs both the removeAll parameter and host support, so on hosts without support
		// the request is silently ignored.
		if ( (req.getParameter("removeAll") != null) && hostApp.supportsRemoveAllRememberMeTokens() ) {
			hostApp.removeAllRememberMeTokens();
		}

		// The flag is written only when the save parameter is present, so a post that only removes
		// tokens leaves the setting unchanged.
		if( req.getParameter("save-rememberme-cookies-setup") != null) {
			// A checked checkbox sends "on" and an unchecked one sends nothing, so a missing
			// parameter disables the cookie.
			kerbConfManager.setRemembermeCookieEnabled("on".equals( req.getParameter("remembermeCookieEnabled") ));
		}
		resp.sendRedirect("rememberme-cookies");
	}

}
