/*
 * Serves an admin page for the list of target URL parameters that the Kerberos configuration
 * manager holds. GET fills a template model with menu markers and the current parameters, then
 * renders the page as HTML. POST runs the superclass's POST handling first, then applies an
 * optional removal and an optional addition taken from form fields, and redirects to the relative
 * path target-url-parameters.
 */
package org.obredor.atlaskerb.identityproviders;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.saml.IdpConfManager;

public class TargetUrlParameterServlet extends RequireAdminServlet {

	private final KerbConfManager kerbConfManager;
	private final IdpConfManager idpConfManager;
	private final TemplateRenderer renderer;
	private final ApplicationProperties applicationProperties;
	private final HostApp hostApp;

	public TargetUrlParameterServlet(RequireAdminServletDependencyBucket bucket) {
		super( bucket );
		this.kerbConfManager = bucket.getKerbConfManager();
		this.idpConfManager = bucket.getIdpConfManager();
		this.renderer = bucket.getTemplateRenderer();
		this.applicationProperties = bucket.getApplicationProperties();
		this.hostApp = bucket.getHostApp();
	}

	protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
		// newModel is inherited; the two menu keys select which navigation entry the template
		// shows as active.
		final Map<String, Object> model = newModel( req );
		model.put( "topMenu", "dark-features" );
		model.put( "menuItem", "targetUrlParameter" );

		model.put("configuredUrlParameters", kerbConfManager.getConfiguredTargetUrlParameters());

		resp.setContentType("text/html");
		renderer.render("templates/atlaskerb/target-parameter-configuration.vm", model, resp.getWriter());
	}

	@Override
	protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
		super.doPostKsso(req, resp);

		// Removal runs before addition, so a request carrying the same value in both fields
		// removes it first and then adds it again. Null, empty and whitespace-only values are
		// skipped.
		final String removeUrl = req.getParameter("removeParameter");
		if (StringUtils.isNotBlank(removeUrl)) {
			kerbConfManager.removeConfiguredTargetUrlParameters(removeUrl);
		}

		String addUrl = req.getParameter("addParameter");
		if (StringUtils.isNotBlank(addUrl)) {
			// Only the added value is trimmed: " q " is stored as "q", while a removal value is
			// passed on untrimmed.
			addUrl = addUrl.trim();
			kerbConfManager.addConfiguredTargetUrlParameters(addUrl);
		}

		resp.sendRedirect("target-url-parameters");
	}
}
