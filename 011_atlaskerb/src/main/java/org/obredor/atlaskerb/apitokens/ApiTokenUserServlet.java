/*
 * Self-service API token page for the logged-in user. It lists only that user's tokens and lets
 * them delete their own tokens or create new ones. System administrators are redirected to the
 * admin token page, and POSTs are rejected with 403 while the product is in read-only mode.
 * buildModel works out from the configured permission whether this user may create tokens and
 * which durations to offer, falling back to the global user maximum when no group limit applies.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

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
    public ApiTokenUserServlet(
            RequireAdminServletDependencyBucket bucket,
            ApiTokenService apiTokenService
    ) {
        super(bucket.getUserManager(), bucket.getLoginUriProvider());
        this.apiTokenService = apiTokenService;
        this.renderer = bucket.getTemplateRenderer();
        this.userManager = bucket.getUserManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.kerbConfManager = bucket.getKerbConfManager();
        this.userLookupService = bucket.getUserLookupService();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // System admins get an absolute redirect to the admin servlet path built from the plugin
        // key, so they never see this page.
        if (HttpUrlUtils.isSystemAdmin(userManager, req)) {
            resp.sendRedirect(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/" + PluginKey.getPluginKeyBasepart() + "/api-tokens");
            return;
        }
        Map<String, Object> model = buildModel(req);
        // Added only on GET; POST responses render without this flag.
        model.put("isInReadOnlyMode", apiTokenService.isProductInReadOnlyMode());
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/api-tokens-user.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // Checked before any operation, so neither delete nor create runs in read-only mode.
        if (apiTokenService.isProductInReadOnlyMode()) {
            resp.sendError(403, "API tokens are disabled in read-only mode");
            return;
        }
        // Initialise a prototype model that we then can decide to return early.
        Map<String, Object> protoModel = new HashMap<>();

        // Delete a token
        if ("delete".equals(req.getParameter("operation"))) {
            // A missing token id or username becomes an empty string. Because the lookup matches
            // the id together with the caller's username, a user can delete only their own tokens.
            // A null lookup result gives an empty Option, and nothing is deleted.
            Option.of(
                    Tuple.of(
                            Option.of(req.getParameter("tokenId")).getOrElse(""),
                            UserManagerUtils.extractUsername(userManager.getRemoteUser(req)).getOrElse("")
                    ).apply(apiTokenService::findTokenByIdAndUsername)
            ).forEach(apiTokenService::delete);
            buildModelAndRenderTemplate(req, resp, protoModel);
        } else {
            // Every POST that is not a delete attempts a create. The new token value is shown only
            // when the service returns one.
            Option<String> maybeToken = apiTokenService.createAndPersistToken(req);
            if (maybeToken.isDefined()) {
                protoModel.put("newApiToken", maybeToken.get());
            }
            buildModelAndRenderTemplate(req, resp, protoModel);
        }
    }

    /**
     * protoModel entries are added after the built model and override matching keys.
     */
    private void buildModelAndRenderTemplate(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> protoModel) throws IOException {
        Map<String, Object> model = this.buildModel(req);
        model.putAll(protoModel);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/api-tokens-user.vm", model, resp.getWriter());
    }

    /**
     * The order of the puts matters. Under USER_GROUPS the group limit sets durationOptions and
     * the maximum-duration keys first, and the putIfAbsent calls at the end fill those keys from
     * the global user maximum only when no group limit has set them. Under ALL_USERS, token
     * creation is enabled and the durations come from the global maximum. Under any other
     * permission, creation stays disabled.
     */
    private Map<String, Object> buildModel(HttpServletRequestFacade req) {
        Map<String, Object> model = newModel(req);

        model.put("displayName", applicationProperties.getDisplayName());

        Option<String> maybeUsername = UserManagerUtils.extractUsername(userManager.getRemoteUser(req));
        model.put("isApiTokensEnabled", kerbConfManager.isApiTokensEnabled());

        boolean userApiTokenEnabled = false;
        if (kerbConfManager.getApiTokenUserPermission() == ApiTokenUtil.TokenUserPermission.USER_GROUPS) {
            // The group limit is in milliseconds. Zero leaves this user's token creation disabled,
            // while any other value enables it and caps the offered durations.
            Long maximumTokenDuration = apiTokenService.userGroupMaximumTimeRestriction(maybeUsername.get());
            if (maximumTokenDuration != 0) {
                userApiTokenEnabled = true;
            }
            model.put("durationOptions", ApiTokenUtil.DatePair.getDurationOptionsRestricted(maximumTokenDuration));
            // The same limit is stored twice: converted to days, and in raw milliseconds.
            model.putIfAbsent("maximumTokenDuration", ApiTokenUtil.Time.convertMillisToDays(maximumTokenDuration));
            model.putIfAbsent("maximumTokenDurationMillis", maximumTokenDuration);
        } else if (kerbConfManager.getApiTokenUserPermission() == ApiTokenUtil.TokenUserPermission.ALL_USERS) {
            userApiTokenEnabled = true;
        }
        model.put("isUserApiTokenEnabled", userApiTokenEnabled);

        // Null when no username can be taken from the request.
        model.put("username", maybeUsername.getOrNull());

        List<ApiTokenUtil.ApiTokenRepresentation> tokens = getTokensRepresentation(req);
        // Computed before filtering, so it reflects whether the user owns any tokens at all.
        model.put("isEmptyTokens", tokens.isEmpty());

        List<ApiTokenUtil.ApiTokenRepresentation> tokensFiltered = getFilteredTokens(req, model, tokens);

        Paginator<ApiTokenUtil.ApiTokenRepresentation> paginator = new Paginator<>();
        Map<String, Object> paginationMap = paginator.handlePagination(req, tokensFiltered);
        model.putAll(paginationMap);

        // The global per-user limit applies only to keys still absent, so it never overrides a
        // group limit.
        long maximumTokenDuration = kerbConfManager.getApiTokensUserMaxTimeRestriction();
        model.putIfAbsent("durationOptions", ApiTokenUtil.DatePair.getDurationOptionsRestricted(maximumTokenDuration));
        model.putIfAbsent("maximumTokenDuration", ApiTokenUtil.Time.convertMillisToDays(maximumTokenDuration));
        model.putIfAbsent("maximumTokenDurationMillis", maximumTokenDuration);

        return model;
    }

    /**
     * Same rules as the admin filter, but with no username filter because the list holds only the
     * caller's tokens. tokenActiveFilter=true keeps tokens that are not expired, false keeps
     * expired ones, and a token-name filter is a case-insensitive substring match, combined with
     * AND.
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

        if ((!filterExpiredTokens && !filterNonExpiredTokens && !filterTokenName)) {
            filteredTokens.addAll(tokens);
        } else {
            String tokenNameParam = req.getParameter("tokenNameFilter");

            for (ApiTokenUtil.ApiTokenRepresentation token : tokens) {
                boolean isExpired = token.isExpired();
                boolean matchesTokenName = tokenNameParam != null && token.getAlias().toUpperCase().contains(tokenNameParam.toUpperCase());

                if ((filterExpiredTokens && isExpired) ||
                        (filterNonExpiredTokens && !isExpired) ||
                        (filterTokenName && !matchesTokenName)) {
                    continue;
                }
                filteredTokens.add(token);
            }
        }
        return filteredTokens;
    }

    /**
     * A request with no extractable username yields an empty list rather than an error.
     */
    private List<ApiTokenUtil.ApiTokenRepresentation> getTokensRepresentation(HttpServletRequestFacade req) {
        return UserManagerUtils.extractUsername(userManager.getRemoteUser(req))
                .map(apiTokenService::findTokensByUsername)
                .map(io.vavr.collection.List::ofAll)
                .getOrElse(io.vavr.collection.List.empty())
                .map(apiToken -> new ApiTokenUtil.ApiTokenRepresentation(apiToken, userManager, apiTokenService))
                .asJava();
    }
}
