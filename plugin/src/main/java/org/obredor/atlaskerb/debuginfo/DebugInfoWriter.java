/*
 * Gathers configuration and recorded SSO test results from seven collaborating managers into one
 * JSON document, masks secret values, and hands it both to callers of getDebugJson and to a file
 * in the host application's log directory. The collaborators arrive through setters, and each
 * setter calls writeWhenReady. That method writes the file once all seven are non-null and again
 * on every later setter call. getDebugJson builds its sections one after another, most wrapped in
 * Try so a failing section turns into an empty object or array instead of aborting, then runs
 * scrambleSecrets over the whole tree as the last step.
 */
package org.obredor.atlaskerb.debuginfo;

import com.atlassian.sal.api.ApplicationProperties;

import io.vavr.collection.HashSet;
import io.vavr.collection.List;
import io.vavr.control.Try;

import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Set;
import java.util.stream.Collectors;

import obredor.shaded.org.opensaml.saml.saml2.core.AuthnRequest;
import obredor.shaded.org.opensaml.saml.saml2.core.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcTestRecord;
import org.obredor.atlaskerb.saml.EvaluateTestServlet;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.TestRecord;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.upgrade.notes.UpgradeNote;
import org.obredor.atlaskerb.upgrade.notes.UpgradeNotes;
import org.obredor.atlaskerb.upgrade.notes.UpgradeNotesState;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.TestUtils;
import org.obredor.atlaskerb.utils.Version;
import org.obredor.samllib.xml.XmlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Will write debug info to the log directory when all dependencies are set
 */
@Component
public class DebugInfoWriter {

    private static final Logger LOGGER = LoggerFactory.getLogger(DebugInfoWriter.class);
    private final ApplicationProperties applicationProperties;

    /**
     * ApplicationProperties is the only constructor dependency and is used only for the
     * upgrade-note assessment; the managers below stay null until their setters run.
     */
    public DebugInfoWriter(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    private static final Logger log = LoggerFactory.getLogger(DebugInfoWriter.class);
    private ConnectorConfManager connectorConfManager;
    private UserLookupService userLookupService;
    private ScimConfManager scimConfManager;
    private IdpConfManager idpConfManager;
    private HostApp hostApp;
    private KerbConfManager kerbConfManager;
    private ApiServerConfManager apiServerConfManager;

    /**
     * Like every setter here, stores the dependency and then attempts the file write.
     */
    public void setKerbConfManager(KerbConfManager kerbConfManager) {
        this.kerbConfManager = kerbConfManager;
        writeWhenReady();
    }

    public void setHostApp(HostApp hostApp) {
        this.hostApp = hostApp;
        writeWhenReady();
    }

    public void setConnectorConfManager(ConnectorConfManager connectorConfManager) {
        this.connectorConfManager = connectorConfManager;
        writeWhenReady();
    }

    public void setScimConfManager(ScimConfManager scimConfManager) {
        this.scimConfManager = scimConfManager;
        writeWhenReady();
    }

    public void setUserLookupService(UserLookupService userLookupService) {
        this.userLookupService = userLookupService;
        writeWhenReady();
    }

    public void setIdpConfManager(IdpConfManager idpConfManager) {
        this.idpConfManager = idpConfManager;
        writeWhenReady();
    }

    public void setApiServerConfManager(ApiServerConfManager apiServerConfManager) {
        this.apiServerConfManager = apiServerConfManager;
        writeWhenReady();
    }

    /**
     * All seven dependencies must be set; until then calls do nothing, and once they are, each
     * call rewrites the file.
     */
    public void writeWhenReady() {
        if (kerbConfManager != null && hostApp != null &&
                connectorConfManager != null && scimConfManager != null && userLookupService !=null &&
                idpConfManager != null && apiServerConfManager != null) {
            writeDebugInfoFile();
        }
    }

    /**
     * Synchronized so two writes cannot interleave in the same file. The file is opened, and
     * emptied, before the JSON is built, so an exception from getDebugJson leaves it empty; any
     * exception is logged and reported as false.
     */
    public synchronized boolean writeDebugInfoFile() {
        boolean successStatus = false;
        try {
            Path logDir = hostApp.getLogDirectory().toPath();
            // Fixed name in the log directory; each successful write replaces the previous
            // content.
            Path debugInfoFile = logDir.resolve("ksso-debug-info.json.log");
            try (Writer fileWriter = Files.newBufferedWriter(debugInfoFile, StandardCharsets.UTF_8)) {
                JSONObject debugJson = getDebugJson();
                // Four-space indentation, same format as the servlet page.
                fileWriter.write(debugJson.toString(4));
            }
            log.debug("Debug info written to: {}", debugInfoFile.toAbsolutePath());
            successStatus = true;
        } catch (Exception e) {
            log.error("Error while writing debug info file", e);
        }

        return successStatus;
    }

    @NotNull
    public JSONObject getDebugJson() {
        JSONObject debugInfo = new JSONObject();

        // A null manager makes mapTry throw, so the section becomes an empty object; failures here
        // are not logged.
        debugInfo.put("connectorConfManager", Try.of(() -> connectorConfManager)
                .mapTry(cm -> cm.asJson())
                .getOrElse(new JSONObject()));

        // Each directory that fails to serialize becomes an empty object in place, keeping the
        // others; the getDirectories call itself is outside the Try.
        debugInfo.put("connectorDirectories", List.ofAll(connectorConfManager.getDirectories())
                .map(directory -> Try.of(() -> directory.asJson())
                        .onFailure(t -> log.debug("Failed to add connectors to KSSO debug info: ", t))
                        .getOrElse(JSONObject::new))
                .toJavaList());

        debugInfo.put("scimConfManager",Try.of(() -> scimConfManager)
                .mapTry(sm -> sm.asJson())
                .onFailure(t -> log.error("Failed to add SCIM to KSSO debug info: ", t))
                .getOrElse(new JSONObject()));

        debugInfo.put("idpConfManager", Try.of(() -> idpConfManager)
                .mapTry(c -> c.asJson())
                .onFailure(t -> log.error("Failed to add idp conf manager to KSSO debug info: ", t))
                .getOrElse(new JSONObject()));

        // Same per-entry fallback for identity providers, logged at error level.
        debugInfo.put("idpConfigs", List.ofAll(idpConfManager.getIdentityProviders())
                .map(idpConfiguration -> Try.of(() -> idpConfiguration.asJson())
                        .onFailure(t -> log.error("Failed to add identity providers to KSSO debug info: ", t))
                        .getOrElse(JSONObject::new))
                .toJavaList());

        // upgradeNotesJson runs entirely inside the Try, so any failure in it yields an empty
        // object.
        debugInfo.put("upgradeNotes", Try.of(this::upgradeNotesJson)
                .onFailure(t -> log.error("Failed to add upgrade notes to KSSO debug info: ", t))
                .getOrElse(JSONObject::new));

        debugInfo.put("hostApp", Try.of(() -> hostApp)
            .mapTry(h -> h.asJson())
            .onFailure(t -> log.error("Failed to add hostapp to KSSO debug info: ", t))
            .getOrElse(new JSONObject()));

        debugInfo.put("kerbConfManager", Try.of(() -> kerbConfManager)
                .mapTry(k -> k.asJson())
                .onFailure(t -> log.error("Failed to add kerbConfManager to KSSO debug info: ", t))
                .getOrElse(new JSONObject()));

        // Like the connector section, failures here are replaced silently.
        debugInfo.put("apiServerConfManager", Try.of(() -> apiServerConfManager)
                .mapTry(k -> k.asJson())
                .getOrElse(new JSONObject()));

        debugInfo.put("userLookupService", Try.of(() -> userLookupService)
                .mapTry(u -> u.asJson())
                .onFailure(t -> log.error("Failed to add userLookupService to KSSO debug info: ", t))
                .getOrElse(new JSONObject()));

        // Test results hold one single-key object per enabled identity provider, e.g. an OIDC IdP
        // with id "7" yields {"oidc-test-results-idp-7": [...]}. Exceptions that escape the
        // per-provider Try land in the catch below and leave out the testResults key entirely.
        try {
            JSONArray testResultsJsonArray = new JSONArray();
            List.ofAll(idpConfManager.getIdentityProviders())
                .filter(IdpConfiguration::isEnabled)
                .forEach(idp -> {
                    // Records are filtered by protocol below: OIDC IdPs keep only OIDC records,
                    // all others keep every non-OIDC record.
                    List<TestRecord> recordedTests = List.ofAll(idpConfManager.getRecordedTests(idp.getId()));
                    // OIDC
                    if (idp.isOidc()) {
                        // Any failure converting one record empties the whole array for this IdP;
                        // records go through a Java Set, so the array order need not match the
                        // recorded order.
                        JSONArray oidcTestRecords =
                                Try.of(() -> recordedTests.filter(testRecord -> testRecord.getSsoProtocol() == IdpConfiguration.Protocol.OIDC)
                                        .map(OidcTestRecord::ofTestRecord)
                                        .map(oidcRecord -> buildOidcTestRecordJson(idp, oidcRecord))
                                        .toJavaSet())
                                        .mapTry(JSONArray::new)
                                        .onFailure(t -> log.debug("Failed to add OIDC data to KSSO debug info: ", t))
                                        .getOrElse(new JSONArray());
                        JSONObject oidcJsonTest = new JSONObject();
                        oidcJsonTest.put("oidc-test-results-idp-"+idp.getId(), oidcTestRecords);
                        testResultsJsonArray.put(oidcJsonTest);
                    } else { //SAML
                        JSONArray samlTestRecords =
                                Try.of(() -> recordedTests.filter(record -> record.getSsoProtocol() != IdpConfiguration.Protocol.OIDC)
                                        .map(record -> buildSamlTestRecordJson(idp, record))
                                        .toJavaSet())
                                        .mapTry(JSONArray::new)
                                        .onFailure(t -> log.debug("Failed to add SAML data to KSSO debug info: ", t))
                                        .getOrElse(new JSONArray());
                        JSONObject samlJsonTest = new JSONObject();
                        samlJsonTest.put("saml-test-results-idp-"+idp.getId(), samlTestRecords);
                        testResultsJsonArray.put(samlJsonTest);
                    }
                });
            debugInfo.put("testResults", testResultsJsonArray);
        } catch (Exception e) {
            log.debug("Failed to build test records into debug info: ", e);
        }

        try {
            // Masking is the final step so every section added above is covered.
            scrambleSecrets(debugInfo);
        } catch (RuntimeException e) {
            log.error("Unable to scramble debug info JSON", e);
            // If masking fails, the unmasked JSON is discarded and callers, including the file
            // write and the servlet page, get only this error object.
            return new JSONObject().put("error", "Debug info could not be masked, see the log");
        }

        return debugInfo;
    }

    @NotNull private JSONObject upgradeNotesJson() {
        JSONObject json = new JSONObject();

        // Empty string when no version has been recorded as seen.
        json.put("seenVersion", kerbConfManager.getUpgradeNotesSeenVersion().map(Version::stringValue).getOrElse(""));

        UpgradeNotesState state = UpgradeNotes.state(kerbConfManager);
        json.put("required", state.getRequired());

        JSONObject verified = new JSONObject();
        // Each verified note id maps to its "by" and "date" values joined with a space.
        state.getVerified().forEach((id, verification) ->
                verified.put(id, verification.getBy() + " " + verification.getDate()));
        json.put("verified", verified);


        JSONObject used = new JSONObject();
        // Each note maps to its status, followed by ": " and its affected names joined by ", "
        // when it has any; e.g. status S with affected A and B gives "S: A, B", and without
        // affected just "S".
        for (UpgradeNote note: UpgradeNotes.all(UpgradeNotes.Instance.of(
                kerbConfManager, idpConfManager, applicationProperties, hostApp))) {
            used.put(note.getId(), note.getStatus() +
                    note.getAffected().stream()
                            .map(UpgradeNote.Affected::getName)
                            .collect(Collectors.joining(", ", note.hasAffected() ? ": " : "", "")));
        }
        json.put("assessment", used);
        return json;
    }

    /**
     * Assembles one OIDC test record: the record itself plus whichever procedure snapshots and
     * parsed profile exist on disk; a missing file or a failed procedure read simply leaves its
     * key out.
     */
    public JSONObject buildOidcTestRecordJson(IdpConfiguration idp, OidcTestRecord oidcRecord) {
        JSONObject testJson = new JSONObject();
        testJson.put("record", oidcRecord.asJson());

        File beforeRequestProcedureFile = idpConfManager.getRecordedTestOidcProcedureFileBeforeRequest(idp.getId(), oidcRecord.getId());
        File initProcedureFile = idpConfManager.getRecordedTestStartedOIDCProcedureFile(idp.getId(), oidcRecord.getId());
        // The before-request snapshot is preferred; the started-procedure file is a fallback
        // stored under the same key, so the output doesn't show which one was used.
        if (beforeRequestProcedureFile.exists()) {
            Try<String> oidcProcedureJson = TestUtils.readOidcProcedureJsonRepresentationFromFile(beforeRequestProcedureFile);
            oidcProcedureJson.onSuccess(jsonString -> testJson.put("oidcProcedureJsonBeforeRequest", new JSONObject(jsonString)));
        } else if (initProcedureFile.exists()) {
            Try<String> oidcProcedureJson = TestUtils.readOidcProcedureJsonRepresentationFromFile(initProcedureFile);
            oidcProcedureJson.onSuccess(jsonString -> testJson.put("oidcProcedureJsonBeforeRequest", new JSONObject(jsonString)));
        }

        File afterResponseProcedureFile = idpConfManager.getRecordedTestOidcProcedureFileAfterResponse(idp.getId(), oidcRecord.getId());
        if (afterResponseProcedureFile.exists()) {
            Try<String> oidcProcedureJson = TestUtils.readOidcProcedureJsonRepresentationFromFile(afterResponseProcedureFile);
            oidcProcedureJson.onSuccess(jsonString -> testJson.put("oidcProcedureJsonAfterResponse", new JSONObject(jsonString)));
        }

        File responseFile = idpConfManager.getRecordedOidcTestResponseFile(idp.getId(), oidcRecord.getId());
        if (responseFile.exists()) {
            // Unlike the procedure reads, this call is not wrapped in a Try here.
            JSONObject profileJson = EvaluateTestServlet.parseJsonProfile(responseFile);
            testJson.put("profile", profileJson);
        }

        return testJson;
    }

    /**
     * Adds the recorded SAML request and response as reformatted XML when their files exist;
     * exceptions are not caught here and reach the Try in getDebugJson, which then drops all
     * records of that IdP.
     */
    @NotNull private JSONObject buildSamlTestRecordJson(IdpConfiguration idp, TestRecord testRecord) {
        JSONObject testJson = new JSONObject();
        testJson.put("record", testRecord.asJson());
        File requestFile = idpConfManager.getRecordedTestRequestFile(idp.getId(), testRecord.getId());
        if (requestFile.exists()) {
            AuthnRequest authnRequest = XmlUtils.parseRequestFile(requestFile);
            testJson.put("requestXML", XmlUtils.formatXml(authnRequest.getDOM()));
        }
        File responseFile = idpConfManager.getRecordedTestResponseFile(idp.getId(), testRecord.getId());
        if (responseFile.exists()) {
            Response response = XmlUtils.parseResponseFile(responseFile);
            testJson.put("responseXML", XmlUtils.formatXml(response.getDOM()));
        }
        return testJson;
    }

    /**
     * Keys whose value gets masked, compared exactly and case-sensitively after the plugin prefix
     * is stripped, so "userPassword" or "Password" are not matched. Two entries come from the key
     * definitions of other classes.
     */
    static final Set<String> SECRET_KEYS = HashSet.of(
            "ldap.password",
            "application.password",
            "clientSecret",
            "applicationSecret",
            "privateKey",
            "kc_password", "password", "client_secret", "token",
            IdpConfManager.IDP_CONFIG_KEYS.SAML_PRIVATE_KEY_PASSWORD.getKeyWithoutPrefix(),
            "ksso.ldapPassword",
            KerbConfManager.KEYS.LDAP_PASSWORD_ENCRYPTION_KEY.name()
    ).toJavaSet();

    /**
     * Walks the JSON tree in place: a key whose stripped name is in SECRET_KEYS and whose value is
     * a scalar gets ten asterisks, while objects and arrays, even under a secret key, are
     * descended into instead. Non-JSON values such as strings are left as they are.
     */
    static void scrambleSecrets(Object json) {
        if (json instanceof JSONObject obj) {
            // Iterates over a copy of the key set because the loop writes back into the same
            // object.
            for (String key : new ArrayList<>(obj.keySet())) {
                Object value = obj.get(key);
                // E.g. "clientSecret": "abc" becomes "**********", while "clientSecret": {"value":
                // "abc"} is kept and only its inner keys are checked.
                if (SECRET_KEYS.contains(PluginKey.stripPluginPrefixForKey(key)) && !(value instanceof JSONObject || value instanceof JSONArray)) {
                    obj.put(key, "**********");
                } else {
                    scrambleSecrets(value);
                }
            }
        } else if (json instanceof JSONArray) {
            // Array elements are checked only for nested objects; a bare string in an array is
            // never masked.
            for (Object element : (JSONArray) json) {
                scrambleSecrets(element);
            }
        }
    }

}
