/*
 * Handles service-provider logout at paths ending in "/logout", resolving the identity-provider
 * configuration from the id in the path. On GET, an OIDC provider has the local session
 * invalidated and the browser redirected to the URL built by InitiateOidcLogout. A SAML provider
 * goes to the inherited logout handling, after an XSRF check when the logout is initiated locally.
 * Any other provider type raises a SecurityException. POST requests reach the superclass only when
 * a service-provider setup exists for the id. Collaborators come from the injected bucket and
 * helper factory once, at construction, and are shared by all requests.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.OidcProcedureFactoryWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.InitiateOidcLogout;
import org.obredor.atlaskerb.identityproviders.oidc.OIDCIdpConfiguration;
import org.obredor.atlaskerb.saml.logout.SingleLogoutAppHelper;
import org.obredor.atlaskerb.saml.logout.SingleLogoutAppHelperFactory;
import org.obredor.atlaskerb.saml.util.ErrorPageRenderer;
import org.obredor.samllib.SpLogoutServlet;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class AtlSpLogoutServlet extends SpLogoutServlet {

    private final static String PATH_POSTFIX = "/logout";
    private final static String PATH_PREFIX = "/plugins/servlet/no.obredor.saml/sp/";
    /**
     * A value of "init" in this parameter is what triggers the XSRF check in
     * performSamlSingleLogout.
     */
    private static final String PARAM_ACTION = "action";

    private final AtlSpServletSupport atlSpServletSupport;
    private final SingleLogoutAppHelper logoutAppHelper;
    private final HostApp hostApp;
    private final ApplicationProperties applicationProperties;
    private final OidcProcedureFactoryWrapper oidcProcedureFactoryWrapper;
    private final ErrorPageRenderer errorPageRenderer;

    private static final Logger log = LoggerFactory.getLogger(AtlSpLogoutServlet.class);

    @Inject
    public AtlSpLogoutServlet(
            AtlSpServletSupport atlSpServletSupport,
            SingleLogoutAppHelperFactory singleLogoutAppHelperFactory,
            RequireAdminServletDependencyBucket bucket,
            ErrorPageRenderer errorPageRendender
    ) {
        this.atlSpServletSupport = atlSpServletSupport;
        // The helper and host-app instances are fetched once here and reused for every request
        // this servlet serves.
        this.logoutAppHelper = singleLogoutAppHelperFactory.getInstance();
        this.hostApp = bucket.getHostAppFactory().getInstance();
        this.applicationProperties = bucket.getApplicationProperties();
        this.oidcProcedureFactoryWrapper = bucket.getOidcProcedureFactoryWrapper();
        this.errorPageRenderer = errorPageRendender;
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // Both an unparseable path and an id without configuration produce an empty Optional and
        // the not-found page.
        Optional<IdpConfiguration> maybeIdpConfig = AtlSpServletSupport.getSpId(req, PATH_PREFIX, PATH_POSTFIX).flatMap(atlSpServletSupport::getIdpConfig);

        if (!maybeIdpConfig.isPresent()) {
            atlSpServletSupport.renderNotFound(req, resp);
        } else {
            IdpConfiguration idpConfig = maybeIdpConfig.get();

            if (idpConfig.isOIDC()) {
                OIDCIdpConfiguration oidcConfig = (OIDCIdpConfiguration) idpConfig;
                performOidcSingleLogout(req, resp, oidcConfig);
            } else if (idpConfig.isSAML()) {
                performSamlSingleLogout(req, resp);
            } else {
                // The exception is unchecked, so it leaves doGet without any response being
                // written by this method.
                throw new SecurityException("Does not recognize the identity provider type.");
            }
        }
    }


    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // checkExists uses the same lookup as getServiceProviderSpi, so an id the superclass could
        // not resolve gets the not-found page instead.
        if (!checkExists(req)) {
            atlSpServletSupport.renderNotFound(req, resp);
        } else {
            super.doPost(req, resp);
        }
    }


    @Override
    protected ServiceProviderSpi getServiceProviderSpi(HttpServletRequest req) {

        return AtlSpServletSupport.getSpId(req, PATH_PREFIX, PATH_POSTFIX)
                .flatMap(atlSpServletSupport::getServiceProviderSpi)
                .orElse(null);
    }


    private boolean checkExists(HttpServletRequest req){
        return getServiceProviderSpi(req) != null;
    }


    private void performOidcSingleLogout(HttpServletRequest req, HttpServletResponse resp, OIDCIdpConfiguration oidcConf) throws IOException {
        // The session is invalidated before the logout URL is built, so it is already gone even if
        // InitiateOidcLogout.run or the redirect throws.
        hostApp.invalidateSession(resp, req);
        resp.sendRedirect(InitiateOidcLogout.run(oidcConf, applicationProperties, oidcProcedureFactoryWrapper, hostApp));
    }



    private void performSamlSingleLogout(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Only action=init is checked. A missing or different action value goes straight to
        // super.doGet without any token check.
        if ("init".equals(req.getParameter(PARAM_ACTION))) {
            // A false result ends the request with the not-found page and skips the inherited
            // logout entirely.
            if (!logoutAppHelper.optionallyValidateXsrfToken(req, resp)) {
                log.debug("Invalid XSRF token, aborting");
                atlSpServletSupport.renderNotFound(req, resp);
                return;
            }
        }

        super.doGet(req, resp);
    }

}
