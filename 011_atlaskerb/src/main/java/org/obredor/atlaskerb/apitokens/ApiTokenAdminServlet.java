/*
 * Admin page for API tokens. It lists every token in the product, filtered by request parameters
 * and split into pages, and handles POSTs that either delete a token by id or create a new one.
 * GET and POST both rebuild the same model through buildModel and render one template. After a
 * successful create, the new token value is added to the model under newApiToken.
 */
package org.obredor.atlaskerb.apitokens;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.collection.HashMap;
import io.vavr.control.Option;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.pagination.Paginator;
import org.obredor.atlaskerb.userlookup.UserLookupService;

public class ApiTokenAdminServlet extends RequireAdminServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final UserManager userManager;
    private final ApiTokenService apiTokenService;
    private final KerbConfManager kerbConfManager;
    private final UserLookupService userLookupService;

    @Inject
    public ApiTokenAdminServlet(
            RequireAdminServletDependencyBucket bucket,
            ApiTokenService apiTokenService
    ) {
        super(bucket);
        this.userManager = bucket.getUserManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.apiTokenService = apiTokenService;
        this.kerbConfManager = bucket.getKerbConfManager();
        this.userLookupService = bucket.getUserLookupService();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = buildModel(req);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/api-tokens-admin.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        super.doPostKsso(req, resp);
        // Initialise a prototype model that we then can decide to return early.
        HashMap<String, Object> protoModel = HashMap.empty();
        if (!protoModel.isEmpty()) return;

        // Delete a token
        if (Objects.equals("delete", req.getParameter("operation"))) {
            Option.of(req.getParameter("tokenId"))
                    .map(apiTokenService::findTokenById)
                    .filter(Objects::nonNull)
                    .forEach(apiTokenService::delete);
            buildModelAndRenderTemplate(req, resp, protoModel.toJavaMap());
        } else {
            // Any POST whose operation is not delete is treated as a create request. The service
            // reads its own inputs from the request and returns the token value only when one was
            // created.
            Option<String> maybeToken = apiTokenService.createAndPersistToken(req);
            if (maybeToken.isDefined()) {
                buildModelAndRenderTemplate(req, resp, protoModel.merge(protoModel.put("newApiToken", maybeToken.get())).toJavaMap());
            } else {
                buildModelAndRenderTemplate(req, resp, protoModel.toJavaMap());
            }
        }
    }

    /**
     * Entries from protoModel are added last, so they override any key of the same name in the
     * built model.
     */
    private void buildModelAndRenderTemplate(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> protoModel) throws IOException {
        Map<String, Object> model = this.buildModel(req);
        model.putAll(protoModel);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/api-tokens-admin.vm", model, resp.getWriter());
    }

    /**
     * Adds fixed menu keys, the product display name, the duration choices and the global enabled
     * flag. It then filters the token list and merges the Paginator's entries.
     */
    private Map<String, Object> buildModel(HttpServletRequestFacade req) {
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "api-tokens");
        model.put("menuItem", "api-tokens");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("durationOptions", ApiTokenUtil.DatePair.getDurationOptions());
        model.put("isApiTokensEnabled", kerbConfManager.isApiTokensEnabled());

        List<ApiTokenUtil.ApiTokenRepresentation> tokens = getTokensRepresentation();
        // Based on the unfiltered list, so the template can tell "no tokens at all" apart from "no
        // tokens match the filters".
        model.put("isEmptyTokens", tokens.isEmpty());

        //filter stuff
        List<ApiTokenUtil.ApiTokenRepresentation> filteredTokens = getFilteredTokens(req, model, tokens);

        Paginator<ApiTokenUtil.ApiTokenRepresentation> paginator = new Paginator<>();

        Map<String, Object> paginationMap = paginator.handlePagination(req, filteredTokens);

        model.putAll(paginationMap);

        return model;
    }

    /**
     * Active filters combine with AND. tokenActiveFilter=true keeps only tokens that are not
     * expired, false keeps only expired ones, and any other value is ignored. The user and
     * token-name filters are case-insensitive substring matches. For example,
     * tokenActiveFilter=true with tokenNameFilter "ci" keeps a live token aliased "CI-build" and
     * drops an expired one. Applied filter values are echoed into the model so the form can show
     * them again.
     */
    private List<ApiTokenUtil.ApiTokenRepresentation> getFilteredTokens(HttpServletRequestFacade req, Map<String, Object> model, List<ApiTokenUtil.ApiTokenRepresentation> tokens) {
        List<ApiTokenUtil.ApiTokenRepresentation> filteredTokens = new ArrayList<>();

        boolean filterExpiredTokens = req.getParameter("tokenActiveFilter") != null && req.getParameter("tokenActiveFilter").equals("true");

        boolean filterNonExpiredTokens = req.getParameter("tokenActiveFilter") != null && req.getParameter("tokenActiveFilter").equals("false");

        boolean filterUsername = req.getParameter("userNameFilter") != null && !req.getParameter("userNameFilter").isEmpty();

        boolean filterTokenName = req.getParameter("tokenNameFilter") != null && !req.getParameter("tokenNameFilter").isEmpty();


        if (filterExpiredTokens) {
            model.put("tokenActiveFilter", true);
        }

        if (filterNonExpiredTokens) {
            model.put("tokenActiveFilter", false);
        }

        if (filterUsername) {
            model.put("userNameFilter", req.getParameter("userNameFilter"));
        }

        if (filterTokenName) {
            model.put("tokenNameFilter", req.getParameter("tokenNameFilter"));
        }

        // With no filter active, every token is kept in its original order.
        if ((!filterExpiredTokens && !filterNonExpiredTokens && !filterUsername && !filterTokenName)) {
            filteredTokens.addAll(tokens);
        } else {
            String userNameParam = req.getParameter("userNameFilter");
            String tokenNameParam = req.getParameter("tokenNameFilter");

            for (ApiTokenUtil.ApiTokenRepresentation token : tokens) {
                boolean isExpired = token.isExpired();
                boolean matchesUser = userNameParam != null && token.getUsername().toUpperCase().contains(userNameParam.toUpperCase());
                boolean matchesTokenName = tokenNameParam != null && token.getAlias().toUpperCase().contains(tokenNameParam.toUpperCase());

                if ((filterExpiredTokens && isExpired) ||
                        (filterNonExpiredTokens && !isExpired) ||
                        (filterUsername && !matchesUser) ||
                        (filterTokenName && !matchesTokenName)) {
                    continue;
                }
                filteredTokens.add(token);
            }
        }
        return filteredTokens;
    }

    /**
     * Wraps each stored token for display and drops tokens whose alias is null, which keeps
     * getAlias().toUpperCase in the filter from meeting a null. The result is copied into a
     * mutable ArrayList.
     */
    private List<ApiTokenUtil.ApiTokenRepresentation> getTokensRepresentation() {
        return new ArrayList<>(io.vavr.collection.List.ofAll(apiTokenService.findAllTokens())
                .map(t -> new ApiTokenUtil.ApiTokenRepresentation(t, userManager, apiTokenService))
                .filter(t -> t.getAlias() != null)
                .asJava()
        );
    }
}
