/*
 * Lets product pages be framed by Teams when HostApp reports the Teams security headers as
 * enabled. Before the chain continues, the Teams origin is appended to an existing
 * Content-Security-Policy header, and an X-Frame-Options of DENY is relaxed to SAMEORIGIN. Only
 * headers already set on the response at this point are seen and changed. The request is always
 * passed on down the chain.
 */
package org.obredor.atlaskerb.msteams;

import com.atlassian.annotations.security.UnrestrictedAccess;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UnrestrictedAccess
final public class MsTeamsSecurityHeadersFilter implements Filter {

	private static final Logger log = LoggerFactory.getLogger(MsTeamsSecurityHeadersFilter.class);

	private final HostApp hostApp;

	@Inject
	public MsTeamsSecurityHeadersFilter(
			RequireAdminServletDependencyBucket requireAdminServletDependencyBucket) {
		hostApp = requireAdminServletDependencyBucket.getHostApp();
	}

	public void init(FilterConfig filterConfig) throws ServletException {}
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

		HttpServletResponse response = (HttpServletResponse) servletResponse;

		// Allow the pages to be framed by Teams when enabled
		if (response != null && hostApp.isMsTeamsSecurityHeadersEnabled()) {

			if (response.getHeader("Content-Security-Policy") != null) {
				response.setHeader("Content-Security-Policy", response.getHeader("Content-Security-Policy") + " https://teams.microsoft.com");
			}
			// Values other than exactly "DENY" are left unchanged.
			if (StringUtils.equals("DENY",response.getHeader("X-Frame-Options"))) {
				response.setHeader("X-Frame-Options", "SAMEORIGIN");
			}
		}

		filterChain.doFilter(servletRequest, servletResponse);
	}

	public void destroy() {}
}
