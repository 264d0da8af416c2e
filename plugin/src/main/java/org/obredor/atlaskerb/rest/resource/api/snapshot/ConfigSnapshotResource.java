/*
 * REST resource under config/snapshot that lists configuration snapshots, creates a new one and
 * restores one by id. The list and create endpoints run their work inside
 * ResponseUtils.sysadminOnly with the UserManager and WebSudoManager, and the class carries
 * @WebSudoRequired. BackupService does the file work, and JsonWrapper turns the response models
 * into the JSON body. Restore is handed entirely to RestoreSnapshot.run, which makes the same
 * sysadmin check itself.
 */
package org.obredor.atlaskerb.rest.resource.api.snapshot;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import obredor.shaded.com.fasterxml.jackson.core.JsonProcessingException;

import org.json.JSONObject;
import org.obredor.atlaskerb.backup.BackupInfo;
import org.obredor.atlaskerb.backup.BackupService;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebSudoRequired
@Path("/config/snapshot/")
public class ConfigSnapshotResource {
    private final Logger log = LoggerFactory.getLogger(ConfigSnapshotResource.class);

    private final UserManager userManager;
    private final WebSudoManager webSudoManager;
    /**
     * Snapshots are the backups this service manages, so the field and the log text say "snapshot"
     * while calling backup methods.
     */
    private final BackupService snapshotService;
    private final JsonWrapper jsonWrapper;

    @Inject
    public ConfigSnapshotResource(
            @ComponentImport UserManager userManager,
            @ComponentImport WebSudoManager webSudoManager,
            BackupService snapshotService,
            JsonWrapper jsonWrapper) {
        this.userManager = userManager;
        this.webSudoManager = webSudoManager;
        this.snapshotService = snapshotService;
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * Lists every backup the service knows, each turned into a SnapshotInfoModel.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response doGet(@Context HttpServletRequest request) {
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager)
                .wrap(userProfile -> {
                    List<BackupInfo> snapshots = snapshotService.getBackups();
                    // The same mapped list feeds both the debug log and the response body.
                    List<SnapshotInfoModel> snapshotInfoModelList = snapshots.stream().map(SnapshotInfoModel::new).collect(Collectors.toList());
                    JSONObject debugJson = new JSONObject();
                    // debugJson exists only for the debug log line below. String.format runs
                    // before the logger checks the level, so the indented JSON is built even when
                    // debug logging is off.
                    debugJson.put("snapshotInfo", snapshotInfoModelList);

                    log.info("Obredor SSO API Retrieving configuration snapshots");
                    log.debug(String.format("Obredor SSO API Listing available snapshots %s", debugJson.toString(4)));
                    try {
                        // If serialization fails, the caller gets a 400 with no body.
                        return Response.ok(jsonWrapper.buildJsonString(snapshotInfoModelList)).build();
                    } catch (JsonProcessingException e) {
                        log.error("KSSO: something went wrong processing json object ", e);
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }
                });
    }

    /**
     * Creates a snapshot and returns its id, taken from the name of the created file.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response doPost(@Context HttpServletRequest request, @DefaultValue("") @QueryParam ("description")  String description) {
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager)
                .wrap(userProfile -> {
                    // A missing description arrives as "" through @DefaultValue. In that case the
                    // service's filename() is used as the description.
                    String snapshotDescription = description.isEmpty() ? snapshotService.filename() : description;
                    File snapshot = snapshotService.createBackup(snapshotDescription);

                    log.info(String.format("Obredor SSO API Created snapshot via REST api %s", snapshot.getName()));
                    try {
                        // SnapshotCreatedResponseModel derives the id from the zip file name, so
                        // the id can be passed straight back to the restore path.
                        return Response.ok(jsonWrapper.buildJsonString(new SnapshotCreatedResponseModel(snapshot.getName()))).build();
                    } catch (JsonProcessingException e) {
                        log.error("KSSO: something went wrong processing json object ", e);
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }
                });
    }

    /**
     * The {id} segment is the snapshot name without ".zip". A missing makeSnapshot parameter binds
     * to false. This overload passes no body to RestoreSnapshot, which makes the restore cover
     * every config subset.
     */
    @Path("/restore/{id}")
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response doPost(@Context HttpServletRequest request, @PathParam("id") String snapshotInput, @QueryParam("makeSnapshot") boolean makeSnapshot) {
        return RestoreSnapshot.run(userManager, webSudoManager, snapshotService, HttpServletRequestFacade.of(request), snapshotInput, makeSnapshot, jsonWrapper);
    }
}
