/*
 * Serves the logged-in user's own API token page. GET renders the user's token list and the
 * creation form. POST deletes one token, deletes the user's expired tokens, or creates a new
 * token, and then re-renders the same template. Both paths build their data in buildModel, which
 * decides whether the user may create tokens and which durations are offered, then filters and
 * paginates the user's tokens using request parameters. GET redirects users that
 * HttpUrlUtils.isSystemAdmin accepts to the admin token page, and any POST is refused with 403
 * while the product is read-only.
 */
package org.obredor.atlaskerb.apitokens;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.Tuple;
import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.RequireLoggedInUserServlet;
import org.obredor.atlaskerb.pagination.Paginator;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.UserManagerUtils;

public class ApiTokenUserServlet extends RequireLoggedInUserServlet {
    private final ApiTokenService apiTokenService;
    private final TemplateRenderer renderer;
    private final UserManager userManager;
    private final ApplicationProperties applicationProperties;
    private final KerbConfManager kerbConfManager;
    private final UserLookupService userLookupService;

    @Inject
    public ApiTokenUserServlet(RequireAdminServletDependencyBucket requireAdminServletDependencyBucket, ApiTokenService apiTokenService) {
        super(requireAdminServletDependencyBucket.getUserManager(), requireAdminServletDependencyBucket.getLoginUriProvider());
        this.apiTokenService = apiTokenService;
        renderer = requireAdminServletDependencyBucket.getTemplateRenderer();
        userManager = requireAdminServletDependencyBucket.getUserManager();
        applicationProperties = requireAdminServletDependencyBucket.getApplicationProperties();
        kerbConfManager = requireAdminServletDependencyBucket.getKerbConfManager();
        userLookupService = requireAdminServletDependencyBucket.getUserLookupService();
    }


    /**
     * The return after the redirect is needed so that a redirected request does not also render
     * the user template into the same response.
     */
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        if(HttpUrlUtils.isSystemAdmin(userManager, req)) {
            // Builds an absolute URL from the base URL, then "/plugins/servlet/", then the plugin
            // key base part, then "/api-tokens".
            resp.sendRedirect(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)+"/plugins/servlet/"+PluginKey.getPluginKeyBasepart()+"/api-tokens");
            return;
        }

        Map<String, Object> model = buildModel(req);
        // Only the GET path sets this flag. POST never reaches rendering in read-only mode because
        // it is refused first.
        model.put("isInReadOnlyMode", apiTokenService.isProductInReadOnlyMode());
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/api-tokens-user.vm", model, resp.getWriter());
    }


    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // This check runs before the operation parameter is read, so delete, cleanup and create
        // are all blocked in read-only mode.
        if (apiTokenService.isProductInReadOnlyMode()) {
            resp.sendError(403, "API tokens are disabled in read-only mode");
            return;
        }

        // Holds the values that result from this POST. buildModelAndRenderTemplate merges them
        // over the base model, so they win on any shared key.
        Map<String, Object> protoModel = new HashMap<>();
        if ("delete".equals(req.getParameter("operation"))) {
            // A missing tokenId or username becomes "". The lookup needs both the id and the
            // current user's name, so only a token owned by the requester can be found. If the
            // lookup returns null, Option.of gives an empty option and forEach deletes nothing.
            Option.of(Tuple.of(Option.of(req.getParameter("tokenId")).getOrElse(""),
                            UserManagerUtils.extractUsername(userManager.getRemoteUser(req)).getOrElse("")) // gets the username of the current logged in user
                    .apply(apiTokenService::findTokenByIdAndUsername))
                    .forEach(apiTokenService::delete);

            buildModelAndRenderTemplate(req, resp, protoModel);
        } else if ("removeMyExpiredTokens".equals(req.getParameter("operation"))) {
            // Works on the requester's full token list, so the tokenActiveFilter and
            // tokenNameFilter parameters have no effect on what is removed.
            List<ApiTokenUtil.ApiTokenRepresentation> allUsersTokens = getCurrentUserTokensRepresentation(req, userManager, apiTokenService);
            deleteExpiredTokens(allUsersTokens, req, apiTokenService);

            buildModelAndRenderTemplate(req, resp, protoModel);
        } else {
            // Any other operation value, including a missing one, creates a token from the
            // request. An empty result puts no newApiToken into the model.
            Option<String> maybeToken = apiTokenService.createAndPersistToken(req);
            if (maybeToken.isDefined()) {
                protoModel.put("newApiToken", maybeToken.get());
            }
            buildModelAndRenderTemplate(req, resp, protoModel);
        }
    }

    /**
     * Each representation holds only copied fields, so every expired token is looked up again by
     * its id, as a string, to get the entity to delete. Tokens with validFor of zero or less never
     * count as expired, so they are never removed here.
     */
    public static void deleteExpiredTokens(List<ApiTokenUtil.ApiTokenRepresentation> allUsersTokens, HttpServletRequestFacade req, ApiTokenService apiTokenService){
        for (ApiTokenUtil.ApiTokenRepresentation token : allUsersTokens){

            if (token.isExpired()) {
                ApiTokenEntity deleteToken = apiTokenService.findTokenById(Integer.toString(token.getId()));
                apiTokenService.delete(deleteToken);
            }
        }
    }

    /**
     * The base model is built first so that putAll lets the POST-specific values override it.
     */
    private void buildModelAndRenderTemplate(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> protoModel) throws IOException {
        Map<String, Object> model = buildModel(req);
        model.putAll(protoModel);

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/api-tokens-user.vm", model, resp.getWriter());
    }

    private Map<String, Object> buildModel(HttpServletRequestFacade req) {
        Map<String, Object> model = newModel(req);
        model.put("displayName", applicationProperties.getDisplayName());
        Option<String> maybeUsername = UserManagerUtils.extractUsername(userManager.getRemoteUser(req));
        // Checks if API tokens are enabled
        model.put("isApiTokensEnabled", kerbConfManager.isApiTokensEnabled());
        boolean userApiTokenEnabled = false;
        // If option user groups is selected for permissions
        if (kerbConfManager.getApiTokenUserPermission() == ApiTokenUtil.TokenUserPermission.USER_GROUPS) {
            // get() needs a username to be extractable from the remote user. An empty option would
            // throw here.
            Long maximumTokenDuration = apiTokenService.userGroupMaximumTimeRestriction(maybeUsername.get());
            // If users are in a group that allows API Tokens
            if (maximumTokenDuration != 0){
                userApiTokenEnabled = true;
            }
            model.put("durationOptions", ApiTokenUtil.DatePair.getDurationOptionsRestricted(maximumTokenDuration));
            // These are set before the global fallback further down. Because the fallback uses
            // putIfAbsent, the group values are kept.
            model.putIfAbsent("maximumTokenDuration", ApiTokenUtil.Time.convertMillisToDays(maximumTokenDuration));
            model.putIfAbsent("maximumTokenDurationMillis", maximumTokenDuration);

        } else if(kerbConfManager.getApiTokenUserPermission() == ApiTokenUtil.TokenUserPermission.ALL_USERS) {
            // Every user has permissions to create API Tokens
            userApiTokenEnabled = true;
        }
        // With NO_USERS neither branch runs, so the flag stays false.
        model.put("isUserApiTokenEnabled", userApiTokenEnabled);

        model.put("username", maybeUsername.getOrNull());
        // isEmptyTokens comes from the unfiltered list, so the template can tell "no tokens at
        // all" apart from "no tokens match the filters".
        List<ApiTokenUtil.ApiTokenRepresentation> tokens = getCurrentUserTokensRepresentation(req, userManager, apiTokenService);
        model.put("isEmptyTokens", tokens.isEmpty());
        List<ApiTokenUtil.ApiTokenRepresentation> tokensFiltered = getFilteredTokens(req, model, tokens);
        Paginator<ApiTokenUtil.ApiTokenRepresentation> paginator = new Paginator<>();
        // Pagination runs on the filtered list, and its result keys are merged into the model.
        Map<String, Object> paginationMap = paginator.handlePagination(req, tokensFiltered);
        model.putAll(paginationMap);
        // Falls back to the global user time restriction for any duration values not set by a group restriction above
        long maximumTokenDuration = kerbConfManager.getApiTokensUserMaxTimeRestriction();
        model.putIfAbsent("durationOptions", ApiTokenUtil.DatePair.getDurationOptionsRestricted(maximumTokenDuration));
        model.putIfAbsent("maximumTokenDuration", ApiTokenUtil.Time.convertMillisToDays(maximumTokenDuration));
        model.putIfAbsent("maximumTokenDurationMillis", maximumTokenDuration);
        return model;
    }

    /**
     * tokenActiveFilter=true keeps only unexpired tokens, and false keeps only expired ones. Any
     * other value is ignored. A non-empty tokenNameFilter keeps tokens whose alias contains it,
     * ignoring case. All active filters must pass together. For example, true with "ci" keeps
     * unexpired tokens whose alias contains "CI" in any case. The chosen filter values are echoed
     * into the model so the form keeps them.
     */
    private List<ApiTokenUtil.ApiTokenRepresentation> getFilteredTokens(HttpServletRequestFacade req, Map<String, Object> model, List<ApiTokenUtil.ApiTokenRepresentation> tokens) {
        List<ApiTokenUtil.ApiTokenRepresentation> filteredTokens = new ArrayList<>();
        boolean filterExpiredTokens = req.getParameter("tokenActiveFilter") != null && req.getParameter("tokenActiveFilter").equals("true");
        boolean filterNonExpiredTokens = req.getParameter("tokenActiveFilter") != null && req.getParameter("tokenActiveFilter").equals("false");
        boolean filterTokenName = req.getParameter("tokenNameFilter") != null && !req.getParameter("tokenNameFilter").isEmpty();

        if (filterExpiredTokens) {
            model.put("tokenActiveFilter", true);
        }
        if (filterNonExpiredTokens) {
            model.put("tokenActiveFilter", false);
        }
        if (filterTokenName) {
            model.put("tokenNameFilter", req.getParameter("tokenNameFilter"));
        }

        if (!filterExpiredTokens && !filterNonExpiredTokens && !filterTokenName) {
            filteredTokens.addAll(tokens);
        } else {
            String tokenNameParam = req.getParameter("tokenNameFilter");

            for (ApiTokenUtil.ApiTokenRepresentation token : tokens) {
                boolean isExpired = token.isExpired();
                boolean matchesTokenName = tokenNameParam != null && token.getAlias().toUpperCase().contains(tokenNameParam.toUpperCase());

                // A token is dropped if any one active filter rejects it, so the filters combine
                // with AND.
                if (!((filterExpiredTokens && isExpired) || (filterNonExpiredTokens && !isExpired) || (filterTokenName && !matchesTokenName))) {
                    filteredTokens.add(token);
                }
            }
        }
        return  filteredTokens;
    }

    /**
     * Returns an empty list when no username can be extracted. Each entity is wrapped in a
     * representation, and building one queries the user manager and the group permission for that
     * token.
     */
    public static List<ApiTokenUtil.ApiTokenRepresentation> getCurrentUserTokensRepresentation(HttpServletRequestFacade req, UserManager userManager, ApiTokenService apiTokenService){
       return UserManagerUtils.extractUsername(userManager.getRemoteUser(req))
                .map(apiTokenService::findTokensByUsername)
                .map(io.vavr.collection.List::ofAll)
                .getOrElse(io.vavr.collection.List.empty())
                .map(t -> new ApiTokenUtil.ApiTokenRepresentation(t, userManager, apiTokenService))
                .asJava();
    }
}
