/*
 * Admin-only page for an identity provider's MFA settings. GET renders the idp-mfa template with a
 * model holding the provider selected by the request's id. POST reads the form, rebuilds that
 * provider's configuration with the new MFA flag and attribute through the OIDC or SAML builder,
 * saves it through idpConfManager, and then redirects.
 */
package org.obredor.atlaskerb.identityproviders;

import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.API.Match;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder.Oidc;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder.Saml;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.springframework.stereotype.Component;

@Component
public class EnforceIdpMfaServlet extends RequireAdminServlet {

    @Inject
    public EnforceIdpMfaServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {

        final Map<String, Object> model = newModel(req);
        resp.setContentType("text/html");

        try {
            // A write failure is rethrown unchecked rather than as the declared IOException.
            templateRenderer.render("templates/saml/idp-mfa.vm", model, resp.getWriter());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void doPostKsso(final HttpServletRequestFacade req, HttpServletResponseFacade resp)
            throws IOException {

        // Checkbox semantics: only the exact value "on" enables MFA, so a missing parameter or a
        // value such as "true" yields false.
        final boolean isMfaRequired = getSafeParameter("mfaRequired", req)
                .filter(val -> val.equals("on")).isDefined();
        // An absent attribute parameter is stored as an empty string, not null.
        final String mfaAttribute = getSafeParameter("mfaAttribute", req).getOrElse("");

        // A null id gives an empty Option, so nothing is saved but the redirect still happens. A
        // provider that is neither OIDC nor SAML matches no case, so Match(...).option is empty
        // and updateIdpConfiguration is skipped.
        Option.of(IdpConfManager.IdpServletUtil.getId(req))
                .map(idpConfManager::getIdentityProviderById)
                .peek(idp -> Match(idp).option(
                        Case($(IdpConfiguration::isOidc),
                                () -> Oidc.of((OidcIdpConfiguration) idp)
                                        .setMfaRequired(isMfaRequired).setMfaAttribute(mfaAttribute).build()),
                        Case($(IdpConfiguration::isSaml),
                                () -> Saml.of((SamlIdpConfiguration) idp)
                                        .setMfaRequired(isMfaRequired).setMfaAttribute(mfaAttribute).build()))
                        .peek(idpConfManager::updateIdpConfiguration));

        // Redirecting after the POST means a browser refresh does not resubmit the update.
        resp.sendRedirect("mfa");
    }

    @Override
    protected Map<String, Object> newModel(HttpServletRequestFacade req) {
        final Map<String, Object> model = super.newModel(req);
        // Uses the same request id lookup as doPostKsso, so the page shows the provider that the
        // form edits.
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(IdpConfManager.IdpServletUtil.getId(req));
        model.put("idp", configuration);
        model.put("topMenu", "SAML");
        model.put("menuItem", "mfa");
        return model;
    }

}
