/*
 * Migrates stored API tokens to a format with new fields, leaving the work to ApiTokenService.
 * isBreakingChanges says whether the saved configuration version is older than 5.7.0, and a
 * missing version counts as older. run performs the migration and returns a single message.
 */
package org.obredor.atlaskerb.update.updaters;

import io.vavr.collection.List;

import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.restapi.access.TokenEndpointService;
import org.obredor.atlaskerb.update.KssoUpdateManager;
import org.obredor.atlaskerb.update.data.UpdateMessage;
import org.obredor.atlaskerb.utils.Version;

public class ActiveObjectsUpdate {
    private final ApiTokenService apiTokenService;
    private final TokenEndpointService tokenEndpointService;
    private final KerbConfManager kerbConfManager;

    public ActiveObjectsUpdate(ApiTokenService apiTokenService, TokenEndpointService tokenEndpointService, KerbConfManager kerbConfManager) {
        this.apiTokenService = apiTokenService;
        this.tokenEndpointService = tokenEndpointService;
        this.kerbConfManager = kerbConfManager;
    }

    @NotNull
    public List<UpdateMessage> run() {
        return List.of(updateApiTokens());
    }

    @NotNull
    private UpdateMessage updateApiTokens() {
        // The boolean from migrateOldSettings alone picks the message: true gives SUCCESS and
        // false gives FAILURE.
        return apiTokenService.migrateOldSettings()
                ? new UpdateMessage(KssoUpdateManager.ResultCode.SUCCESS, "Successfully updated Obredor SSO Enterprise API Tokens to new format.")
                : new UpdateMessage(KssoUpdateManager.ResultCode.FAILURE, "Failed to updated Obredor SSO Enterprise API Tokens to new format.");
    }

    public boolean isBreakingChanges() {
        var versionWithNewFieldsInApiToken = new Version("5.7.0");
        // Example: a saved 5.6.9 gives true, 5.7.0 or later gives false, and no saved version
        // gives true through getOrElse.
        return kerbConfManager.getSavedKssoConfigVersion()
                .map(version -> version.compareTo(versionWithNewFieldsInApiToken) < 0)
                .getOrElse(true);
    }

}
