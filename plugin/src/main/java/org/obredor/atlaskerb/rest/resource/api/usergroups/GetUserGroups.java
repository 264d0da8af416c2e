/*
 * Serves a GET endpoint that returns the groups matching a query as
 * {"groups":[{"name":...,"id":...}]}. doGet passes the request to ResponseUtils.sysadminOnly, and
 * its wrap hands a UserProfile to run. run repeats a system-admin check, fetches group maps from
 * GroupSearchUtil, copies them into Jackson nodes and serializes them through JsonWrapper.
 * Failures end in 403 for non-admins, 400 when the search or mapping throws, and 500 when
 * serialization or anything escaping run fails.
 */
package org.obredor.atlaskerb.rest.resource.api.usergroups;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Try;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

import obredor.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import obredor.shaded.com.fasterxml.jackson.databind.node.ArrayNode;
import obredor.shaded.com.fasterxml.jackson.databind.node.ObjectNode;

import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.GroupSearchUtil;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebSudoRequired
@Path("get-user-groups")
@PublicApi
public class GetUserGroups {
    private static final Logger log = LoggerFactory.getLogger(GetUserGroups.class);

    /**
     * These fields are assigned only in the constructor, and the injected UserManager is also
     * passed explicitly into run.
     */
    UserManager userManager;
    WebSudoManager webSudoManager;
    JsonWrapper jsonWrapper;

    @Inject
    public GetUserGroups(
            @ComponentImport UserManager userManager,
            @ComponentImport WebSudoManager webSudoManager,
            JsonWrapper jsonWrapper
    ) {
        this.userManager = userManager;
        this.webSudoManager = webSudoManager;
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * The admin check uses the profile's user key and runs before any search, so a non-admin gets
     * a 403 with a JSON message and no group data.
     */
    private Response run(UserProfile userProfile, String query, UserManager userManager) {
        if (!userManager.isSystemAdmin(userProfile.getUserKey())) {
            return ResponseUtils.errorWithMessageInJson(Response.Status.FORBIDDEN, "Missing access privileges");
        }

        try {
            // The query is passed through as given, null included. Only the "name" and "id"
            // entries of each map are copied, and a missing entry becomes a JSON null through
            // ObjectNode.put.
            List<Map<String, String>> groups = GroupSearchUtil.getGroupsAsListMap(query, userManager);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode rootNode = mapper.createObjectNode();
            ArrayNode listGroups = mapper.createArrayNode();
            for (Map<String, String> value : groups) {
                ObjectNode group = mapper.createObjectNode();
                group.put("name", value.get("name"));
                group.put("id", value.get("id"));
                listGroups.add(group);
            }
            // rootNode is new, so putIfAbsent always adds the array; a search with no results
            // yields {"groups":[]}. For example, one map {name: "dev", id: "10"} yields
            // {"groups":[{"name":"dev","id":"10"}]}.
            rootNode.putIfAbsent("groups", listGroups);

            // Serialization returns a Try. Success gives a 200 with the JSON string, while failure
            // is logged and gives a 500 with an empty body.
            return jsonWrapper.tryBuildJsonString(rootNode)
                    .map(jsonString -> Response.ok(jsonString, MediaType.APPLICATION_JSON_TYPE).build())
                    .onFailure(throwable -> log.error("Failed to build JSON: ", throwable))
                    .getOrElse(Response.serverError().build());
        } catch (Exception e) {
            // Any exception from the search or from building the nodes is reported as a 400, not a
            // 500.
            log.error("Failed to map groups to object", e);
            return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, "Failed to map groups JSON to Object.");
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response doGet(@Context HttpServletRequest request,
                          @QueryParam("query") String query) {
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager)
                .wrap((UserProfile userProfile) ->
                        Try.of(() -> run(userProfile, query, userManager))
                                .onFailure(e -> log.error("Encountered an exception while atempting to GET user groups. ", e))
                                .getOrElse(Response.serverError().build())
                );
    }
}
