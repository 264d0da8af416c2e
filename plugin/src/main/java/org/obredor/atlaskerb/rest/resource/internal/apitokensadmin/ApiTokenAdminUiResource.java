/*
 * Exposes admin endpoints to list, create and delete API tokens and to remove expired ones, either
 * the caller's own or everyone's. Each handler runs inside ResponseUtils.sysadminOnly(...).wrap,
 * which supplies the UserProfile. Listing makes one pass over apiTokenService.streamAllTokens to
 * count, filter and window the tokens, then lets Paginator derive the paging fields from the match
 * count. Creation parses the JSON body, resolves the duration and returns only the new token
 * string. Expired-token removal hands either the current user's token representations or all
 * aliased ones to ApiTokenUserServlet.deleteExpiredTokens.
 */
package org.obredor.atlaskerb.rest.resource.internal.apitokensadmin;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.obtetro.jsonmapping.JsonMapping;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Option;
import io.vavr.control.Try;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.apitokens.ApiTokenEntity;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.apitokens.ApiTokenUserServlet;
import org.obredor.atlaskerb.apitokens.ApiTokenUtil;
import org.obredor.atlaskerb.pagination.Paginator;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.DateTimeUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebSudoRequired
@Path("/")
public class ApiTokenAdminUiResource {

    private static final Logger log = LoggerFactory.getLogger(ApiTokenAdminUiResource.class);

    private final UserManager userManager;
    private final WebSudoManager webSudoManager;
    private final ApiTokenService apiTokenService;

    /**
     * This rowsPerPage value switches off windowing: the offset becomes 0 and the window has no
     * upper bound.
     */
    private static final int SHOW_ALL_ROWS_PER_PAGE = 10_000;
    /**
     * Only these values are accepted; parseRowsPerPage maps any other value to 20.
     */
    private static final List<Integer> ROWS_PER_PAGE_OPTIONS = Arrays.asList(10, 20, 50, 100, SHOW_ALL_ROWS_PER_PAGE);

    @Inject
    public ApiTokenAdminUiResource(
            UserManager userManager,
            WebSudoManager webSudoManager,
            ApiTokenService apiTokenService
    ) {
        this.userManager = userManager;
        this.webSudoManager = webSudoManager;
        this.apiTokenService = apiTokenService;
    }

    @GET
    @Path("/tokens")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTokens(@Context final HttpServletRequest request) {
        final HttpServletRequestFacade req = HttpServletRequestFacade.of(request);
        return ResponseUtils.sysadminOnly(req, userManager, webSudoManager).wrap(userProfile ->
            Response.ok(buildTokensListJson(req).toString()).build());
    }

    @POST
    @Path("/tokens")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createToken(@Context final HttpServletRequest request, final String body) {
        final HttpServletRequestFacade req = HttpServletRequestFacade.of(request);
        return ResponseUtils.sysadminOnly(req, userManager, webSudoManager).wrap(userProfile -> {

            // A null or blank body becomes a failed Try through Option.toTry, and so does
            // unparsable JSON. Both cases are logged and answered with a 400 whose text is
            // "Invalid JSON: " followed by the cause's message.
            final Try<JSONObject> maybeJson = Option.of(body)
                    .filter(StringUtils::isNotBlank)
                    .toTry()
                    .flatMap(JsonMapping.Write::stringAsJson)
                    .onFailure(throwable -> log.error("Unable to build JSON from request: ", throwable));
            if (maybeJson.isFailure()) {
                return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST,
                        "Invalid JSON: " + maybeJson.getCause().getMessage());
            }

            final JSONObject json = maybeJson.get();
            // tokenName has no fallback, so a missing key yields null and is rejected below;
            // description falls back to "".
            final String tokenName = json.optString("tokenName", null);
            final String description = json.optString("description", "");
            final String validFor = json.optString("validFor", null);
            final String userMaxValidForCustom = json.optString("userMaxValidForCustom", null);

            // When validFor is "custom", the duration comes from userMaxValidForCustom and is
            // converted from days. For example, {"validFor":"custom","userMaxValidForCustom":"30"}
            // parses 30 and passes it to convertDaysToMillis. Any other validFor value is parsed
            // and used unchanged as validForMillis.
            final boolean isCustomDuration = "custom".equals(validFor);
            final String tokenDuration = isCustomDuration ? userMaxValidForCustom : validFor;
            final Try<Long> maybeDuration = ApiTokenUtil.Validation.tryParseTokenTimeLimit(tokenDuration);
            // An unparsable duration and a missing name both produce the same generic 400 message.
            if (maybeDuration.isFailure() || tokenName == null) {
                return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, "Failed to create API token.");
            }

            final long validForMillis = isCustomDuration
                    ? DateTimeUtil.convertDaysToMillis(maybeDuration.get())
                    : maybeDuration.get();

            // The first fold branch turns the service's error string into a 400. The second
            // returns only {"newApiToken": ...}, where optString yields "" if the token JSON has
            // no apiToken key.
            return apiTokenService.createAndPersistTokenJson(userProfile, tokenName, description, validForMillis)
                    .fold(
                            error -> ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, error),
                            tokenJson -> {
                                final JSONObject responseJson = new JSONObject();
                                responseJson.put("newApiToken", tokenJson.optString("apiToken"));
                                return Response.ok(responseJson.toString()).build();
                            }
                    );
        });
    }

    @DELETE
    @Path("/tokens/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteToken(@Context final HttpServletRequest request, @PathParam("id") final String id) {
        final HttpServletRequestFacade req = HttpServletRequestFacade.of(request);
        return ResponseUtils.sysadminOnly(req, userManager, webSudoManager).wrap(userProfile -> {
            // A vavr Option maps a null lookup result to Some(null), so the nonNull filter is what
            // prevents delete(null). An unknown or null id still returns 200.
            Option.of(id)
                    .map(apiTokenService::findTokenById)
                    .filter(Objects::nonNull)
                    .forEach(apiTokenService::delete);
            return Response.ok().build();
        });
    }

    @POST
    @Path("/tokens/remove-my-expired")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeMyExpiredTokens(@Context final HttpServletRequest request) {
        final HttpServletRequestFacade req = HttpServletRequestFacade.of(request);
        return ResponseUtils.sysadminOnly(req, userManager, webSudoManager).wrap(userProfile -> {
            ApiTokenUserServlet.deleteExpiredTokens(
                    ApiTokenUserServlet.getCurrentUserTokensRepresentation(req, userManager, apiTokenService),
                    req, apiTokenService);
            return Response.ok().build();
        });
    }

    @POST
    @Path("/tokens/remove-all-expired")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeAllExpiredTokens(@Context final HttpServletRequest request) {
        final HttpServletRequestFacade req = HttpServletRequestFacade.of(request);
        return ResponseUtils.sysadminOnly(req, userManager, webSudoManager).wrap(userProfile -> {
            // Only tokens whose representation has a non-null alias are considered; see
            // getTokensRepresentation.
            ApiTokenUserServlet.deleteExpiredTokens(getTokensRepresentation(), req, apiTokenService);
            return Response.ok().build();
        });
    }

    private JSONObject buildTokensListJson(final HttpServletRequestFacade req) {
        // Blank filter parameters are treated as absent, so they match every token.
        final Option<String> tokenNameFilter = Option.of(req.getParameter("tokenNameFilter"))
                .filter(StringUtils::isNotBlank);
        final Option<String> userNameFilter = Option.of(req.getParameter("userNameFilter"))
                .filter(StringUtils::isNotBlank);
        // Only the exact strings "true" and "false" enable the active filter; anything else means
        // no filter.
        final Option<Boolean> activeFilter = parseActiveFilter(req.getParameter("tokenActiveFilter"));

        final int rowsPerPage = parseRowsPerPage(req.getParameter("rowsPerPage"));
        final boolean showAll = rowsPerPage == SHOW_ALL_ROWS_PER_PAGE;
        // A missing, non-numeric or non-positive page number becomes 1.
        final int currentPage = Math.max(1, parseIntOrDefault(req.getParameter("currentPage"), 1));
        // offset and windowEnd are the matching-token window to extract from the stream
        final int offset = showAll ? 0 : (currentPage - 1) * rowsPerPage;
        // For example, page 3 with 20 rows gives offset 40 and windowEnd 60, so matches 40 through
        // 59 are kept.
        final int windowEnd = showAll ? Integer.MAX_VALUE : offset + rowsPerPage;

        // AtomicIntegers let the callback update counts that a lambda could not reassign as plain
        // local ints.
        final AtomicInteger unfilteredCount = new AtomicInteger(0);
        final AtomicInteger matchCount = new AtomicInteger(0);
        final List<ApiTokenEntity> pageEntities = new ArrayList<>();
        apiTokenService.streamAllTokens(entity -> {
            // A token with a null name is skipped completely: it is neither counted nor matched.
            if (entity.getTokenName() == null) {
                return;
            }
            // Counts before filtering, so isEmptyTokens is true only when no named token exists,
            // even if filters leave zero matches.
            unfilteredCount.incrementAndGet();
            if (!matchesFilters(entity, tokenNameFilter, userNameFilter, activeFilter)) {
                return;
            }
            // matchIndex is the token's position among matching tokens in stream order; only the
            // positions in [offset, windowEnd) are kept.
            final int matchIndex = matchCount.getAndIncrement();
            if (matchIndex >= offset && matchIndex < windowEnd) {
                pageEntities.add(entity);
            }
        });

        // handlePagination computes the pagination fields from matchCount; its "offset" key is dropped
        final Paginator<ApiTokenEntity> paginator = new Paginator<>();
        final Map<String, Object> paginationMap = paginator.handlePagination(req, matchCount.get());
        paginationMap.remove("offset");

        final JSONArray tokensJson = new JSONArray();
        for (final ApiTokenEntity entity : pageEntities) {
            // Representations are built only for the current page's tokens, after streaming has
            // finished.
            tokensJson.put(new ApiTokenUtil.ApiTokenRepresentation(entity, userManager, apiTokenService).toJson());
        }

        final JSONObject json = new JSONObject();
        json.put("isEmptyTokens", unfilteredCount.get() == 0);
        json.put("tokens", tokensJson);
        // The paging fields are put after "tokens" and "isEmptyTokens", so a paginator key with
        // either name would overwrite it.
        for (final Map.Entry<String, Object> entry : paginationMap.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    /**
     * For example, "50" stays 50, "30" and "abc" become 20, and "10000" shows all rows.
     */
    private int parseRowsPerPage(String rowsPerPageParam) {
        final int parsed = parseIntOrDefault(rowsPerPageParam, 20);
        return ROWS_PER_PAGE_OPTIONS.contains(parsed) ? parsed : 20;
    }

    /**
     * A null or non-numeric value yields the default; negative numbers pass through unchanged.
     */
    private int parseIntOrDefault(String value, int defaultValue) {
        try {
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private boolean matchesFilters(
            final ApiTokenEntity entity,
            final Option<String> tokenNameFilter,
            final Option<String> userNameFilter,
            final Option<Boolean> activeFilter
    ) {
        // An absent filter never rejects a token. Matching is case-insensitive substring search,
        // and containsIgnoreCase returns false for a null field, so a token with a null username
        // fails any user filter.
        if (tokenNameFilter.exists(f -> !StringUtils.containsIgnoreCase(entity.getTokenName(), f))) {
            return false;
        }
        if (userNameFilter.exists(f -> !StringUtils.containsIgnoreCase(entity.getUsername(), f))) {
            return false;
        }
        if (activeFilter.isDefined()) {
            // A token counts as expired only when validFor is positive and now is past createdAt
            // plus validFor; for example, createdAt 1000 and validFor 500 expire after 1500. A
            // validFor of zero or less never expires.
            final boolean expired = entity.getValidFor() > 0 &&
                    System.currentTimeMillis() > entity.getCreatedAt() + entity.getValidFor();
            // A filter value of true keeps unexpired tokens, and false keeps only expired ones.
            if (activeFilter.get() == expired) {
                return false;
            }
        }
        return true;
    }

    private Option<Boolean> parseActiveFilter(final String tokenActiveFilter) {
        if ("true".equals(tokenActiveFilter)) {
            return Option.of(true);
        }
        if ("false".equals(tokenActiveFilter)) {
            return Option.of(false);
        }
        return Option.none();
    }

    /**
     * Builds a representation for every token, drops those with a null alias and returns a new
     * mutable ArrayList.
     */
    private List<ApiTokenUtil.ApiTokenRepresentation> getTokensRepresentation() {
        return new ArrayList<>(
                io.vavr.collection.List.ofAll(apiTokenService.findAllTokens())
                        .map(t -> new ApiTokenUtil.ApiTokenRepresentation(t, userManager, apiTokenService))
                        .filter(t -> t.getAlias() != null)
                        .asJava()
        );
    }

}
