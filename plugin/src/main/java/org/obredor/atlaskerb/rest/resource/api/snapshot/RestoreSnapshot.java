/*
 * Restores configuration from a named snapshot zip for a sysadmin, optionally limited to listed
 * config subsets. run adds ".zip" to the id and looks up both the BackupInfo and the file through
 * BackupService. It then checks, in order, that the file exists (404 if not), that it is readable
 * (PluginException if not) and that the backup info exists (404 if not). With a null or empty
 * body, every ConfigSubset value is restored. Otherwise parseConfigSubsets reads a "configSubsets"
 * string array into Either values, and restoreFromFile runs only if every value resolves to a
 * subset.
 */
package org.obredor.atlaskerb.rest.resource.api.snapshot;

import com.atlassian.plugin.PluginException;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Either;
import io.vavr.control.Option;

import jakarta.ws.rs.core.Response;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import obredor.shaded.com.fasterxml.jackson.core.JsonProcessingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obredor.atlaskerb.backup.BackupInfo;
import org.obredor.atlaskerb.backup.BackupService;
import org.obredor.atlaskerb.config.ConfigNameSpaces;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreSnapshot {

    /**
     * Static logger shared by run and parseConfigSubsets.
     */
    static Logger log = LoggerFactory.getLogger(RestoreSnapshot.class);

    /**
     * Overload without a body: it passes null, which later selects the branch that restores all
     * subsets.
     */
    static Response run(UserManager userManager,
                        WebSudoManager webSudoManager,
                        BackupService snapshotService,
                        HttpServletRequestFacade request,
                        String snapshotInput,
                        boolean makeSnapshot,
                        JsonWrapper jsonWrapper) {
        return run(userManager, webSudoManager, snapshotService, request, snapshotInput, makeSnapshot, null, jsonWrapper);
    }

    static Response run(UserManager userManager,
                        WebSudoManager webSudoManager,
                        BackupService snapshotService,
                        HttpServletRequestFacade request,
                        String snapshotInput,
                        boolean makeSnapshot,
                        String body,
                        JsonWrapper jsonWrapper) {

        return ResponseUtils.sysadminOnly(request, userManager, webSudoManager)
                .wrap(userProfile -> {
                    // For example, id "nightly" becomes "nightly.zip", and that one name is used
                    // for both lookups and in every log line.
                    String snapshotFullName = snapshotInput + ".zip";

                    JSONObject jsonObject = new JSONObject();
                    BackupInfo snapshot = snapshotService.findBackup(snapshotFullName);
                    // The snapshot info may be null at this point; it is logged before the file
                    // checks decide the outcome.
                    jsonObject.put("snapshot", snapshot);
                    log.info(String.format("Obredor SSO API restoring snapshot %s", jsonObject.toString(4)));

                    Option<File> maybeSnapshotFile = snapshotService.getBackupFile(snapshotFullName);

                    // A missing file is answered with 404 before readability or backup info are
                    // checked.
                    if (maybeSnapshotFile.isEmpty()) {
                        log.error(String.format("Obredor SSO API restoring snapshot failed, file not found %s", snapshotFullName));
                        return Response.status(Response.Status.NOT_FOUND).build();
                    } else {
                        File snapshotFile = maybeSnapshotFile.get();
                        if (!snapshotFile.canRead()) {
                            log.error(String.format("Obredor SSO API restoring snapshot failed, file not readable %s", snapshotFullName));
                            // An unreadable file throws instead of returning a response, so the
                            // status the caller sees comes from the wrap helper or the REST layer.
                            throw new PluginException(String.format("Can't read snapshot file %s", snapshotFullName));
                        } else {
                            if (snapshot != null) {
                                // The full set of subsets is built in advance but used only when
                                // no body was sent.
                                Set<ConfigNameSpaces.ConfigSubset> allConfigSubsets = new HashSet<>(Arrays.asList(ConfigNameSpaces.ConfigSubset.values()));
                                if (body != null && !body.isEmpty()) {
                                    try {
                                        // Collecting into a vavr HashSet drops duplicates, so
                                        // ["A","A"] yields one entry, and two identical unknown
                                        // names are reported once.
                                        io.vavr.collection.Set<Either<String, ConfigNameSpaces.ConfigSubset>> configSubsets = io.vavr.collection.HashSet.ofAll(
                                                RestoreSnapshot.parseConfigSubsets(body)
                                        );

                                        // An empty "configSubsets" array gives an empty set and a
                                        // 400 without restoring anything.
                                        if (configSubsets.isEmpty()) {
                                            return Response.status(Response.Status.BAD_REQUEST).entity("Bad request. No config subsets found in json").build();
                                        } else if (!configSubsets.forAll(Either::isRight)) {
                                            String badSubsets = ListParseUtils.iterableToCommaSeparatedString(configSubsets.filter(Either::isLeft).map(Either::getLeft));
                                            return Response.status(Response.Status.BAD_REQUEST).entity("Bad request. Could not parse config subsets from json. Illegal values: " + badSubsets).build();
                                        } else {
                                            // The Right values are unwrapped into a Java set.
                                            // makeSnapshot is passed through to the service
                                            // unchanged.
                                            snapshotService.restoreFromFile(snapshotFile,
                                                    makeSnapshot,
                                                    configSubsets.map(Either::get).toJavaSet());
                                        }
                                    } catch (ErrorUtils.KssoException e) {
                                        return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
                                    } catch (Exception e) {
                                        // The body is written to the log through
                                        // SanitizedLogStatement before the 400 is built.
                                        SanitizedLogStatement.of(body).andThenLog(b -> log.error("Unable to parse json: " + b));
                                        return Response.status(Response.Status.BAD_REQUEST).entity("Bad request. Could not parse json: " + body).build();
                                    }
                                } else {
                                    // No body, or an empty one: every ConfigSubset value is
                                    // restored.
                                    snapshotService.restoreFromFile(snapshotFile,
                                            makeSnapshot,
                                            allConfigSubsets);
                                }
                            } else {
                                // The file exists but the service returned no backup info for the
                                // name, so nothing is restored and the caller gets 404.
                                log.error(String.format("Obredor SSO API restoring snapshot failed, no backup info for %s", snapshotFullName));
                                return Response.status(Response.Status.NOT_FOUND).build();
                            }
                            // Reached only after one of the two restoreFromFile calls has returned
                            // without throwing.
                            log.info(String.format("Obredor SSO API successfully restored snapshot %s", snapshotFullName));
                            try {
                                // The id in the reply is derived from the file name, so it matches
                                // the id the caller sent.
                                return Response.ok(jsonWrapper.buildJsonString(new SnapshotRestoredResponseModel(snapshotFile.getName()))).build();
                            } catch (JsonProcessingException e) {
                                log.error("KSSO: something went wrong processing json object ", e);
                                return Response.status(Response.Status.BAD_REQUEST).build();
                            }
                        }
                    }
                });
    }

    /**
     * Expects a body such as {"configSubsets": ["NAME", ...]} and returns one Either per string
     * from ConfigSubset.fromStringList. A Left holds text that did not match any subset. JSON
     * errors become KssoException, and any other error becomes RuntimeException; run maps both to
     * 400.
     */
    static Set<Either<String, ConfigNameSpaces.ConfigSubset>> parseConfigSubsets(String body) {
        try {
            JSONObject json = new JSONObject(body);
            // With org.json, a missing "configSubsets" key throws JSONException. A value that is
            // not an array fails the cast and falls to the generic catch instead.
            JSONArray jsonArray = (JSONArray) json.get("configSubsets");
            // Elements that are not strings, such as a number, fail the String cast and end up in
            // the generic catch.
            List<String> subsetStringList = jsonArray.toList().stream().map(String.class::cast).collect(Collectors.toList());
            return ConfigNameSpaces.ConfigSubset.fromStringList(subsetStringList);
        } catch (JSONException e) {
            SanitizedLogStatement.of(body).andThenLog(b -> log.error(ErrorUtils.createErrorMessage("KSSO-8K40KGYWM2", "Unable to parse json: " + b), e));
            throw new ErrorUtils.KssoException("KSSO-8K40KGYWM2", "Unable to parse json: " + body, e);
        } catch (Exception e) {
            SanitizedLogStatement.of(body).andThenLog(b -> log.error("Something went wrong parsing config subsets to restore snapshot: " + b, e));
            // Wrapped as RuntimeException, which run's generic catch turns into the "Could not
            // parse json" 400.
            throw new RuntimeException("Something went wrong parsing config subsets to restore snapshot: " + body, e);
        }
    }

}
