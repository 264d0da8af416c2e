/*
 * Serves the identity provider setup wizard: a GET renders the wizard page, and a POST carrying a
 * JSON "data" parameter is sent by its "action" name to one IdpActions handler, whose result is
 * written back as JSON with that handler's HTTP status. For requests with a "data" parameter,
 * serviceKsso first checks the WebSudo session and only then hands over to the inherited service
 * call. An expired session gets a 401 JSON reply and no action runs.
 */
package org.obredor.atlaskerb.identityproviders.setup;

import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.CheckedFunction0;
import io.vavr.collection.HashMap;
import io.vavr.control.Try;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;

import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.API.Function;
import static io.vavr.API.Match;
import static org.obredor.atlaskerb.identityproviders.setup.IdpActions.LegalActions.*;

public class SetupServlet extends RequireAdminServlet
{
    /**
     * Handlers for the wizard actions; each one is called with the request and the parsed action
     * object.
     */
    private final IdpActions idpActions;

    @Inject
    public SetupServlet(final IdpActions idpActions,
                        final RequireAdminServletDependencyBucket requireAdminServletDependencyBucket)
    {
        super(requireAdminServletDependencyBucket);
        this.idpActions = idpActions;
    }

    @Override
    protected void doGetKsso(final HttpServletRequestFacade req, final HttpServletResponseFacade resp) throws IOException
    {
        resp.setContentType("text/html");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // The model comes from the inherited newModel, and the page is written straight to the
        // response writer as UTF-8 HTML.
        getTemplateRenderer().render("templates/setup/idp-setup-wizard.vm", newModel(req), resp.getWriter());
    }

    @Override
    protected void doPostKsso(final HttpServletRequestFacade request, final HttpServletResponseFacade response) throws IOException
    {
        super.doPostKsso(request, response);

        // Any failure while building the object, such as a missing or malformed "data" parameter,
        // yields an empty object. optString("action") then returns an empty string, and the
        // request falls through to the catch-all case.
        final JSONObject actionObject = Try.of(
                (CheckedFunction0<JSONObject> & Serializable) () -> new JSONObject(request.getParameter("data"))
        ).getOrElse(JSONObject::new);

        // Each case compares the action string with an enum constant's name, and the matched
        // two-argument function is applied to the request and the action object. For example,
        // {"action":"LOAD_DRAFT"} calls loadDraft, while an unknown or absent action calls
        // _undefined.
        final IdpActionResult actionResult =
                Match(actionObject.optString("action"))
                        .of(// Generic
                                Case($(GET_STATIC_DATA.name()), Function(idpActions::getStaticData)),
                                // OIDC
                                Case($(OIDC_CREATE.name()), Function(idpActions::oidcCreate)),
                                Case($(OIDC_SCOPES_SUPPORTED.name()), Function(idpActions::oidcScopesSupported)),
                                // SAML
                                Case($(SAML_CREATE.name()), Function(idpActions::samlCreate)),
                                Case($(SAML_IMPORT_METADATA_FROM_PASTE.name()), Function(idpActions::samlImportMetadataFromPaste)),
                                Case($(SAML_IMPORT_METADATA_FROM_URL.name()), Function(idpActions::samlImportMetadataFromUrl)),
                                Case($(SAML_IMPORT_METADATA_FROM_SELF_SIGNED_URL.name()), Function(idpActions::samlImportMetadataFromSelfSignedUrl)),
                                // Context aware
                                Case($(IDP_ID.name()), Function(idpActions::idpId)),
                                Case($(STORE_DRAFT.name()), Function(idpActions::storeDraft)),
                                Case($(LOAD_DRAFT.name()), Function(idpActions::loadDraft)),
                                Case($(DELETE_DRAFT.name()), Function(idpActions::deleteDraft)),
                                // Splat
                                Case($(), () -> Function(idpActions::_undefined))
                        ).apply(request, actionObject);

        // The status, content type and body all come from the handler's result, so a handler's
        // error reaches the client with the handler's own code.
        response.setStatus(actionResult.getHttpCode());
        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(actionResult.toJsonObjectString());
        response.getWriter().flush();
    }

    @Override
    protected void serviceKsso(final HttpServletRequestFacade request, final HttpServletResponseFacade response) throws IOException
    {
        // Only action calls carry "data", so a plain load of the wizard page skips the WebSudo
        // check.
        if (request.getParameter("data") != null)
        {
            try
            {
                webSudoManager.willExecuteWebSudoRequest(request);
            }
            catch (final WebSudoSessionException wes)
            {
                // Built in the same result form as the handler replies, with a fixed 401 code.
                final IdpActionResult actionResult = new IdpActionResult(false,
                        "WebSudo has timed out",
                        HashMap.of("Error", "Websudo timed out"),
                        401);

                response.setStatus(401);
                response.setContentType("application/json");
                response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                response.getOutputStream().print(actionResult.toJsonObjectString());
                response.getOutputStream().flush();

                // Returning here skips the inherited service call, so no action handler runs for
                // this request.
                return;
            }
        }

        super.serviceKsso(request, response);
    }
}
