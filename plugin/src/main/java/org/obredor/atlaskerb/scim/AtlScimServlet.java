/*
 * Screens SCIM requests before handing them to the base servlet, and looks up each tenant's SCIM
 * server SPI from the configuration manager. A request first gets 404 if this instance is not the
 * API server and the base-URL endpoint is disabled. It then gets 500 with a message if the app
 * license is missing or invalid. Otherwise the superclass handles it.
 */
package org.obredor.atlaskerb.scim;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.valvotra.scim.ScimServlet;
import com.valvotra.scim.spi.ScimServerSpi;

import io.vavr.control.Either;

import java.io.IOException;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UnrestrictedAccess
public class AtlScimServlet extends ScimServlet {

    private final static Logger log = LoggerFactory.getLogger(AtlScimServlet.class);

    private final ScimConfManager scimConfManager;
    private final PluginLicenseManager licenseManager;

    /**
     * When true, the base-URL enablement check is skipped and only the license check applies; the
     * injected constructor sets it false.
     */
    private final boolean iAmApiServer;

    @Inject
    public AtlScimServlet(ScimConfManager scimConfManager,
                          PluginLicenseManager licenseManager
    ) {
        this.scimConfManager = scimConfManager;
        this.licenseManager = licenseManager;
        this.iAmApiServer = false;
    }

    public AtlScimServlet(ScimConfManager scimConfManager,
                          PluginLicenseManager licenseManager,
                          boolean iAmApiServer
    ) {
        this.scimConfManager = scimConfManager;
        this.licenseManager = licenseManager;
        this.iAmApiServer = iAmApiServer;
    }

    @Override
    public void serviceKsso(HttpServletRequestFacade req, HttpServletResponseFacade res) throws IOException {
        if (!iAmApiServer && !scimConfManager.isScimBaseUrlEndpointEnabled()) {
            log.warn("SCIM on baseURL has been disabled");
            res.setStatus(404); // Not found
            return;
        }
        // Runs only after the endpoint check passes, so a disabled base URL yields 404 even when
        // the license is also bad.
        if (!isLicenseValid()) {
            res.setStatus(500); // Internal Server Error
            String msg = "License error: App license for Obredor SSO is not valid. Consult UPM for details.";
            res.getWriter().print(msg);
            log.warn(msg);
            return;
        }
        super.serviceKsso(req, res);
    }

    /**
     * An empty lookup becomes a Left whose message names the tenant id; a found SPI becomes a
     * Right.
     */
    protected Either<String, ScimServerSpi> getScimServerSpi(String tenantId) {
        return
            scimConfManager.getScimServerSpi(tenantId)
            .toEither(String.format("Tenant '%s' is unknown or disabled", tenantId));
    }

    private boolean isLicenseValid() {
        Option<PluginLicense> license = licenseManager.getLicense();
        // An absent license counts as invalid.
        if (!license.isDefined())
            return false;
        return license.get().isValid();
    }

}
