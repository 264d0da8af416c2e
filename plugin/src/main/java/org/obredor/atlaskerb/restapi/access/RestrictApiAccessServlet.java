/*
 * Serves the admin page for REST API access rules: GET renders the template from a model of
 * current settings and stored endpoints, and POST applies the submitted changes before rendering
 * the same template. One POST can toggle the token-only and lockdown flags, add a restricted
 * endpoint, add an endpoint unblocked for a client IP, delete either kind by id, and save the
 * lockdown error page message. Messages from those steps collect in a separate map that is merged
 * over a freshly built model, so the page shows both the outcome and the updated lists.
 */
package org.obredor.atlaskerb.restapi.access;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.Tuple;
import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestrictApiAccessServlet extends RequireAdminServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final TokenEndpointService tokenEndpointService;
    private final KerbConfManager kerbConfManager;
    private final HostApp hostApp;
    /**
     * Prefix compared against an endpoint's internal path to detect a rule covering the whole API;
     * set to "/rest" in the constructor.
     */
    private final String REST;

    private final Logger log = LoggerFactory.getLogger(RestrictApiAccessServlet.class);

    /**
     * Takes the renderer, application properties, configuration manager and host app from the
     * dependency bucket, which is also handed to the base class; only the endpoint service is
     * injected separately.
     */
    @Inject
    public RestrictApiAccessServlet(RequireAdminServletDependencyBucket diBucket, TokenEndpointService tokenEndpointService ) {
        super(diBucket);

        this.renderer = diBucket.getTemplateRenderer();
        this.applicationProperties = diBucket.getApplicationProperties();
        this.tokenEndpointService = tokenEndpointService;
        this.kerbConfManager = diBucket.getKerbConfManager();
        this.hostApp = diBucket.getHostApp();
        this.REST = "/rest";
    }

    /**
     * Builds the model from current state and renders it; unlike the POST path, no extra
     * attributes are merged in.
     */
    protected void doGetKsso( final HttpServletRequestFacade req, final HttpServletResponseFacade resp ) throws IOException {
        final Map<String, Object> model = buildModel(req);

        resp.setContentType( "text/html" );
        renderer.render( "templates/atlaskerb/rest-api-access.vm", model, resp.getWriter() );
    }

    @Override
    protected void doPostKsso( final HttpServletRequestFacade req, final HttpServletResponseFacade resp ) throws IOException {
        Map<String, Object> postModel = new HashMap<>();

        // Only the exact value "on" counts as true; a missing or other value reads as false.
        final String isRestApiRestrictedToTokens = req.getParameter( "isRestApiRestrictedToTokens" );
        final String isRestApiCompleteLockdown = req.getParameter( "isRestApiCompleteLockdown" );
        final String setRestriction = req.getParameter( "setRestriction" );

        // The flags are written only when setRestriction is sent, so a post without it leaves both
        // settings untouched even though both flag parameters would then read as false.
        if (setRestriction != null) {
            kerbConfManager.setRestApiRestrictedToApiTokens("on".equals(isRestApiRestrictedToTokens),
                    "on".equals(isRestApiCompleteLockdown));
            postModel.put("isRestApiRestrictedToTokens", "on".equals(isRestApiRestrictedToTokens));
        }

        final String addRestrictedRestUrl = req.getParameter("addRestUrl");
        // A blank value skips this step. The raw input is sanitized first; on failure the
        // unsanitized text is echoed back under illegalInput and nothing is stored.
        if (StringUtils.isNotBlank(addRestrictedRestUrl)) {
            tokenEndpointService.sanitizeRelativePath(addRestrictedRestUrl)
                    .onFailure(throwable -> {
                        log.error("Could not save REST API token restricted REST API endpoint. Illegal input.", throwable);
                        postModel.put("illegalInput", "Could not save '" + addRestrictedRestUrl + "'. Illegal input.");
                    })
                    .onSuccess(sanitizedRelativePath -> {
                        // The full URL is used only in messages; if it cannot be built, the
                        // messages show an empty string in its place.
                        String entireUrl = tokenEndpointService
                                .tryBuildEntireUrlForRestEndpoint(sanitizedRelativePath)
                                .getOrElse("");

                        // The Either's left side becomes a (model key, message) pair: a
                        // DuplicateEntryException gets a duplicate-entry text naming the URL, and
                        // any other error gets its own message. Only the left side reaches the
                        // model, via peekLeft, together with attemptedToSaveUrl; the success text
                        // built by map is not stored.
                        tokenEndpointService.addRestApiTokenEndpoint(sanitizedRelativePath)
                                .mapLeft(throwable -> {
                                    return throwable instanceof TokenEndpointServiceImpl.DuplicateEntryException ?
                                            Tuple.of("addedEndpointError",
                                                    "Duplicate entry. The url '" 
                                                    + entireUrl + "' has already been restriced.") :
                                            Tuple.of("addedEndpointError",
                                                    "Something went wrong adding token endpoint: "
                                                        + throwable.getMessage());
                                })
                                .map(restrictAPIEndpoint -> "Successfully restricted " + entireUrl)
                                .peekLeft(left -> {
                                    postModel.put(left._1, left._2);
                                    postModel.put("attemptedToSaveUrl", entireUrl);
                                })
                        ;
                    });
        }

        final String addUnblockedRestUrl = req.getParameter("addUnblockedRestUrl");
        // StringUtils.trim returns null when the parameter is absent, and that null is passed to
        // the service as it is.
        final String addUnblockedClientIP = StringUtils.trim(req.getParameter("addUnblockedClientIP"));
        if (StringUtils.isNotBlank(addUnblockedRestUrl)) {
            // Same sequence as the restricted endpoint above, but errors go under the unblocked
            // keys and the duplicate message also names the client IP.
            tokenEndpointService.sanitizeRelativePath(addUnblockedRestUrl)
                    .onFailure(throwable -> {
                        log.error("Could not save ublocked REST API token restricted REST API endpoint. Illegal input.", throwable);
                        postModel.put("illegalInputUnblocked", "Could not save '" + addUnblockedRestUrl + "'. Illegal input.");
                    })
                    .onSuccess(sanitizedRelativePath -> {
                        String entireUnblockedUrl = tokenEndpointService
                                .tryBuildEntireUrlForRestEndpoint(sanitizedRelativePath)
                                .getOrElse("");

                        tokenEndpointService.addUnblockedRestApiTokenEndpoint(sanitizedRelativePath, addUnblockedClientIP)
                                .mapLeft(throwable -> {
                                    return throwable instanceof TokenEndpointServiceImpl.DuplicateEntryException ?
                                            Tuple.of("addedUnblockEndpointError","Duplicate entry. The url '" 
                                                    + entireUnblockedUrl + "' has already been restriced for ip '" 
                                                    + addUnblockedClientIP +"'") :
                                            Tuple.of("addedUnblockEndpointError",
                                                    "Something went wrong adding token endpoint: "
                                                    + throwable.getMessage());
                                })
                                .map(restrictAPIEndpoint -> "Successfully restricted " + entireUnblockedUrl)
                                .peekLeft(left -> {
                                    postModel.put(left._1, left._2);
                                    // Both add steps write attemptedToSaveUrl, so when both fail
                                    // in one request this later value wins.
                                    postModel.put("attemptedToSaveUrl", entireUnblockedUrl);
                                })
                        ;
                    });
        }

        // Missing or blank ids are skipped; an id with no stored endpoint finds nothing and
        // deletes nothing, with no message to the page.
        Option.of(req.getParameter( "removeRestUrl" ))
                .filter(StringUtils::isNotBlank)
                .flatMap(tokenEndpointService::findRestApiTokenEndpointById)
                .peek(tokenEndpointService::deleteRestApiTokenEndpoint);

        Option.of(req.getParameter( "removeUnblockedRestUrl" ))
                .filter(StringUtils::isNotBlank)
                .flatMap(tokenEndpointService::findUnblockedRestApiTokenEndpointById)
                .peek(tokenEndpointService::deleteUnblockedRestApiTokenEndpoint);

        String errorPageMessage = req.getParameter( "errorPageMessage" );
        // Saved whenever the parameter is sent, including an empty string.
        if (errorPageMessage != null) {
            kerbConfManager.setLockedRestApiErrorPageMessage(errorPageMessage);
        }

        // Runs after every change, so the rebuilt lists already include additions and omit deleted
        // entries.
        buildModelAndRenderTemplate(req, resp, postModel);
    }

    private void buildModelAndRenderTemplate(
            HttpServletRequestFacade req,
            HttpServletResponseFacade resp,
            Map<String, Object> additionalModelAttributes
    ) throws IOException {
        final Map<String, Object> model = buildModel(req);

        // Post results are copied in last, so a key present in both maps takes the post value.
        model.putAll(additionalModelAttributes);

        resp.setContentType( "text/html" );
        renderer.render( "templates/atlaskerb/rest-api-access.vm", model, resp.getWriter() );
    }

    private Map<String, Object> buildModel(HttpServletRequestFacade req) {

        final Map<String, Object> model = newModel(req);
        List<RestrictAPIEndpoint> restApiRestrictAPIEndpoints = this.tokenEndpointService.findAllRestApiTokenEndpoints();
        ArrayList<APIEndpoints> restrictEndpoints = new ArrayList<>();
        ArrayList<APIEndpoints> unblockedEndpoints = new ArrayList<>();

        // Each stored URL is URL-decoded and set back onto the entity before being copied; an
        // entry whose decoding throws UnsupportedEncodingException is left out of the list without
        // notice.
        for (RestrictAPIEndpoint restApiRestrictAPIEndpoint : restApiRestrictAPIEndpoints) {
            try {
                restApiRestrictAPIEndpoint.setCompleteUrl(HttpUrlUtils.urlDecode(restApiRestrictAPIEndpoint.getCompleteUrl()));
                restrictEndpoints.add(new APIEndpoints(restApiRestrictAPIEndpoint));
            } catch(UnsupportedEncodingException ignore) {}
        }

        // Flags the first restricted endpoint whose internal path covers the whole API, but only
        // while complete lockdown is on. The lockdown check ignores the endpoint, so with lockdown
        // off no warning appears. The reported URL is the decoded one set on the same entity in
        // the loop above.
        restApiRestrictAPIEndpoints
                .stream()
                .filter( (endpoint) -> pathIndicatesEntireAPIClosed(endpoint.getInternalPathRest()) )
                .filter( (endpoint) -> this.kerbConfManager.isRestApiCompleteLockdown() )
                .findFirst()
                .ifPresent( (endpoint) -> {
                    model.put( "warningClosedDownEntireApi", true );
                    model.put( "submittedURIWarningClosedDownEntireApi", endpoint.getCompleteUrl() );
                } );

        List<UnblockAPIEndpoint> unblockedRestApiRestrictAPIEndpoints = this.tokenEndpointService.findAllUnblockedRestApiTokenEndpoints();

        for (UnblockAPIEndpoint unblockedRestApiRestrictAPIEndpoint : unblockedRestApiRestrictAPIEndpoints) {
            try {
                unblockedRestApiRestrictAPIEndpoint.setCompleteUrl(HttpUrlUtils.urlDecode(unblockedRestApiRestrictAPIEndpoint.getCompleteUrl()));
                unblockedEndpoints.add(new APIEndpoints(unblockedRestApiRestrictAPIEndpoint));
            } catch(UnsupportedEncodingException ignore) {}
        }

        model.put( "topMenu", "api-tokens" );
        model.put( "menuItem", "rest-api-access" );
        model.put( "displayName", applicationProperties.getDisplayName() );
        model.put( "actualBaseUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) );
        model.put( "isApiTokensEnabled", kerbConfManager.isApiTokensEnabled() );
        model.put( "isRestApiRestrictedToToken", kerbConfManager.isRestApiRestrictedToApiTokens() );
        model.put( "isRestApiCompleteLockdown", kerbConfManager.isRestApiCompleteLockdown());
        model.put( "restrictionFilename", KerbConfManager.getRestApiRestrictedFilename() );
        model.put( "restrictedRestApiUrls", restrictEndpoints );
        model.put( "unblockedRestrictedRestApiUrls", unblockedEndpoints );
        model.put( "homeDirectory", this.kerbConfManager.getKerberosHomeDirectoryPath() );
        model.put( "errorPageMessageDefault", this.kerbConfManager.getTemplateLockedRestApiErrorPageMessage());
        model.put( "errorPageMessage", this.kerbConfManager.getLockedRestApiErrorPageMessage());

        return model;
    }

    /**
     * Returns false for a null path; otherwise the path is passed through
     * HttpUrlUtils.sanitizeUrlForTrailingSlashes and must then equal "/rest" or "/rest/api"
     * exactly. For example, "/rest/api" gives true and "/rest/api/2" gives false.
     */
    private boolean pathIndicatesEntireAPIClosed( String restPath ) {
        return Option.of(restPath)
                .map( HttpUrlUtils::sanitizeUrlForTrailingSlashes)
                .map( (path) -> this.REST.equals(path) || (this.REST + "/api").equals(path) )
                .getOrElse(false);
    }
}
