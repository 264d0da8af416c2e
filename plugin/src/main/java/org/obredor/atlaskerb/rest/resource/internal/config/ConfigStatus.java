/*
 * Serves a GET endpoint, open only to system administrators, that reports plugin status as a JSON
 * object. The object holds upgrade-state flags from the upgrade manager, SAML signing-certificate
 * warnings, the request's base URL with its context path, and the plugin root URI. Collaborators
 * arrive through constructor injection and are only read during the request. Every status value is
 * read fresh on each call and serialized into a new JSONObject.
 */
package org.obredor.atlaskerb.rest.resource.internal.config;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoNotRequired;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.cert.X509Certificate;

import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.saml.CertTool;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marked as not needing WebSudo, and fetchConfigStatus uses the sysadminOnly overload without a
 * WebSudo check, so an admin without an elevated sudo session can still read the status.
 */
@WebSudoNotRequired
@Path("/status")
public class ConfigStatus {

    private final UserManager userManager;
    private final KssoUpgradeManager kssoUpgradeManager;
    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;
    private final KerbConfManager kerbConfManager;

    private final Logger log = LoggerFactory.getLogger(ConfigStatus.class);

    @Inject
    public ConfigStatus(UserManager userManager, KssoUpgradeManager kssoUpgradeManager, IdpConfManager idpConfManager, HostAppFactory hostAppFactory, KerbConfManager kerbConfManager) {
        this.userManager = userManager;
        this.kssoUpgradeManager = kssoUpgradeManager;
        this.idpConfManager = idpConfManager;
        this.hostApp = hostAppFactory.getInstance();
        this.kerbConfManager = kerbConfManager;
    }


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchConfigStatus(@Context HttpServletRequest request) {
        // Non-admins get 403 before any manager is queried; an exception thrown inside the lambda
        // is logged by the wrapper and becomes an empty 500 instead of propagating.
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager).wrap(userProfile -> {
            JSONObject statusData = new JSONObject();
            statusData.put("isKssoConfigUpdateNeeded", kssoUpgradeManager.isKssoConfigUpgradeNeeded());
            statusData.put("hasUpgradeFailures",kssoUpgradeManager.hasUpgradeFailures());
            statusData.put("hasBadVersionUpgrade",kssoUpgradeManager.hasBadVersionUpgrade());
            statusData.put("isBreakingVersionDowngrade",kssoUpgradeManager.isBreakingVersionDowngrade());

            // The certificate keys are written only when SAML is enabled and the expiry warning is
            // switched on; otherwise the JSON lacks both keys, so clients must treat their absence
            // as no warning.
            boolean isSamlEnabled = idpConfManager.hasEnabledSamlProviders() && idpConfManager.isFederatedSsoEnabled();
            if (isSamlEnabled && idpConfManager.isWarnSamlKeyExpires()) {
                X509Certificate activeCert = idpConfManager.parseCert(idpConfManager.getSigningCert());
                boolean isValidCert = CertTool.isValidCertificate(activeCert, 0);
                boolean isExpiringSoon = CertTool.isExpiringSoon(activeCert);

                // The two flags never both hold: an invalid certificate reports expired and not
                // expiring, while a valid one reports expiring only when CertTool judges it close
                // to expiry.
                statusData.put("isSamlCertificateExpiring", isValidCert && isExpiringSoon);
                statusData.put("isSamlCertificateExpired", !isValidCert);
            }
            statusData.put("requestBaseUrl", HttpUrlUtils.extractRequestBaseUrlWithContextPath(HttpServletRequestFacade.of(request)));
            statusData.put("pluginRootUri", kerbConfManager.getPluginRootUri());

            return Response.ok(statusData.toString()).build();
        });
    }
}
