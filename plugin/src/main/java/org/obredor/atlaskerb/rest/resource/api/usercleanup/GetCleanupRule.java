/*
 * Returns the stored cleanup rule for one cleanup mode as JSON, creating and saving a default rule
 * when none is stored. doPost reads the mode from the request body, and doGet reuses doPost with
 * the USERS mode. getCleanupRule keeps the rule as a JSON string in KerbConfManager, one per mode.
 * A null string makes it store and return the rule from createInitRule. A string that fails to
 * parse is cleared and answered with a 400, so the next call for that mode falls into the null
 * branch and recreates the default.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup;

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
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

import obredor.shaded.com.fasterxml.jackson.databind.ObjectReader;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectWriter;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupModeJson;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupRule;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CronAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupAction;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebSudoRequired
@Path("get-cleanup-rule")
@PublicApi
public class GetCleanupRule {
    private static final Logger log = LoggerFactory.getLogger(GetCleanupRule.class);

    private final UserManager userManager;
    private final WebSudoManager webSudoManager;
    private final KerbConfManager kerbConfManager;
    private final HostApp hostApp;
    private final JsonWrapper jsonWrapper;

    @Inject
    public GetCleanupRule(@ComponentImport UserManager userManager, @ComponentImport WebSudoManager webSudoManager,
                          KerbConfManager kerbConfManager, HostAppFactory hostAppFactory, JsonWrapper jsonWrapper) {
        this.userManager = userManager;
        this.webSudoManager = webSudoManager;
        this.kerbConfManager = kerbConfManager;
        this.hostApp = hostAppFactory.getInstance();
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * Builds the default rule from the caller and the host. Group exceptions hold the host's
     * default admin group name, or are an empty array if the host returns null. The caller's
     * username is passed in, with CleanupMode.USERS and CleanupAction.DEACTIVATE. The cron
     * attributes are all null except the final false.
     */
    private CleanupRule createInitRule(UserProfile userProfile) {
        String defaultGroupException = hostApp.getDefaultAdminGroupName();
        String[] groupExceptions = defaultGroupException != null ? new String[]{defaultGroupException} : new String[]{};
        return new CleanupRule(30, false, userProfile.getUsername(), CleanupMode.USERS, CleanupAction.DEACTIVATE, null,
                null, groupExceptions, null, new CronAttributes(null, null, null, null,
                null, null, null, false));
    }

    /**
     * The userManager parameter shadows the field; reading and writing the stored JSON both go
     * through the reader and writer supplied by jsonWrapper.
     */
    private Response getCleanupRule(UserProfile userProfile, UserManager userManager, CleanupModeJson cleanupModeJson) {
        // The mode is read before the admin check; if cleanupModeJson is null this throws, and the
        // Try in doPost turns that into a 500.
        CleanupMode cleanupMode = cleanupModeJson.getCleanupMode();

        final ObjectReader objectReader = jsonWrapper.objectReader();
        final ObjectWriter objectWriter = jsonWrapper.objectWriter();

        if (userManager.isSystemAdmin(userProfile.getUserKey())) {
            CleanupRule rule;
            // Built on every admin call, even when a stored rule exists, because both fallback
            // branches below need it.
            CleanupRule initRule = createInitRule(userProfile);

            try {
                String json = kerbConfManager.getCleanupRuleJSONString(cleanupMode);
                //Json is not set
                if (json == null) {
                    // Saving the default means later calls for this mode read it back instead of
                    // building a new one, so its owner stays the first caller.
                    json = objectWriter.writeValueAsString(initRule);
                    kerbConfManager.setCleanupRuleJSONString(json, cleanupMode);

                    // The response is serialized again from initRule through jsonWrapper, not
                    // taken from the string just stored.
                    return jsonWrapper.tryBuildJsonString(initRule)
                            .map(jsonString -> Response.ok(jsonString, MediaType.APPLICATION_JSON_TYPE).build())
                            .onFailure(t -> log.error("Failed to build JSON: ", t))
                            .getOrElse(Response.serverError().build());
                }

                // The stored string is fetched again here; readValue throws an IOException for
                // malformed JSON, which lands in the catch below.
                rule = objectReader.readValue(kerbConfManager.getCleanupRuleJSONString(cleanupMode), CleanupRule.class);

                //The stored json did not yield a rule, so fall back to the initial rule.
                if (rule == null) {
                    // Overwrites the stored value with the default, so the next call finds a
                    // usable rule instead of returning here again.
                    json = objectWriter.writeValueAsString(initRule);
                    kerbConfManager.setCleanupRuleJSONString(json, cleanupMode);
                    return jsonWrapper.tryBuildJsonString(initRule)
                            .map(jsonString -> Response.ok(jsonString, MediaType.APPLICATION_JSON_TYPE).build())
                            .onFailure(t -> log.error("Failed to build JSON: ", t))
                            .getOrElse(Response.serverError().build());
                }
            } catch (IOException e) {
                log.error("Failed to map CleanupRule JSON to Object. Resetting config...", e);
                // Storing null clears this mode's rule. This call still answers 400, but the next
                // one takes the json == null branch and gets the default rule.
                kerbConfManager.setCleanupRuleJSONString(null, cleanupMode);
                return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, "Failed to map CleanupRule JSON to Object. Resetting config...");
            }

            // Reached only when a stored rule was parsed; it is re-serialized rather than echoing
            // the stored string.
            return jsonWrapper.tryBuildJsonString(rule)
                    .map(jsonString -> Response.ok(jsonString, MediaType.APPLICATION_JSON_TYPE).build())
                    .onFailure(t -> log.error("Failed to build JSON: ", t))
                    .getOrElse(Response.serverError().build());
        } else {
            return ResponseUtils.errorWithMessageInJson(Response.Status.FORBIDDEN, "Missing access privileges");
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response doPost(@Context HttpServletRequest request, CleanupModeJson cleanupModeJson) {
        // Exceptions thrown inside getCleanupRule, other than the IOException it handles itself,
        // are logged and become a 500.
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager).wrap(givenUserProfile -> {
                    return Try.of(() -> getCleanupRule(givenUserProfile, userManager, cleanupModeJson))
                            .onFailure(e -> log.error("Encountered an exception while attempting to GET cleanup rule. ", e))
                            .getOrElse(Response.serverError().build());
                }
        );
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response doGet(@Context HttpServletRequest request) {
        // A GET carries no body, so a USERS mode object is built here; it passes through the same
        // wrapper and admin check as doPost.
        return doPost(request, new CleanupModeJson("USERS")); //Default to cleanup of users
    }
}
