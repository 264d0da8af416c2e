package org.obredor.atlaskerb.scim;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.valvotra.scim.ScimServlet;
import com.valvotra.scim.spi.ScimServerSpi;

import io.vavr.control.Either;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This implementation of [ScimServlet] passes requests along. Unless it acts as API server, it only does so
 * if the SCIM base URL endpoint has been enabled in the configuration.
 *
 * <p>Upon each HTTP request, {@link PluginLicenseManager} is consulted. If there is no valid license
 * for the app, the HTTP request is blocked.</p>
 */
@UnrestrictedAccess
public class AtlScimServlet extends ScimServlet {
    private static final Logger log = LoggerFactory.getLogger(AtlScimServlet.class);

    private final ScimConfManager scimConfManager;
    private final PluginLicenseManager licenseManager;
    private final boolean iAmApiServer;

    /**
     * The injected constructor always serves the tenantId-less base URL, so the configuration flag
     * gates every request.
     */
    @Inject public AtlScimServlet(ScimConfManager scimConfManager, PluginLicenseManager licenseManager) {
        this.scimConfManager = scimConfManager;
        this.licenseManager = licenseManager;
        this.iAmApiServer = false;
    }

    /**
     * With iAmApiServer true, the base URL flag is skipped and only the license check applies.
     */
    public AtlScimServlet(ScimConfManager scimConfManager, PluginLicenseManager licenseManager, boolean iAmApiServer) {
        this.scimConfManager = scimConfManager;
        this.licenseManager = licenseManager;
        this.iAmApiServer = iAmApiServer;
    }

    @Override
    public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // If we are not API server, this must be tenantId-less -> base URL. If enabled, we can fall through
        if (!iAmApiServer && !scimConfManager.isScimBaseUrlEndpointEnabled()) {
            log.warn("SCIM on baseURL has been disabled");
            res.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Requests reach super.service only when both checks pass; every rejected request returns
        // before delegating.
        if (!isLicenseValid()) {
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            String msg = "License error: App license for Obredor SSO is not valid. Consult UPM for details.";
            res.getWriter().print(msg);
            log.warn(msg);
            return;
        }

        super.service(req, res);
    }

    @Override
    protected Either<String, ScimServerSpi> getScimServerSpi(String tenantId) {
        return scimConfManager.getScimServerSpi(tenantId).//getScimServerSpi returns Option<>, but we need Either<,>
                toEither(String.format("Tenant '%s' is unknown or disabled", tenantId));
    }

    /**
     * Check if valid UPM license is in place.
     *
     * @return true if there is a valid license
     */
    private boolean isLicenseValid() {
        Option<PluginLicense> license = licenseManager.getLicense();
        if (!license.isDefined())
            return false;

        // A license that exists but is not valid also blocks requests.
        return license.get().isValid();
    }
}
