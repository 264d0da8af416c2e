/*
 * Migrates saved plugin settings written by older saved config versions into their current
 * formats. run() calls a fixed sequence of update steps and collects an UpdateMessage from each.
 * Each step is gated by an isBreaking check that compares the saved config version with a
 * threshold. IP restrictions are converted in two stages: legacy keys are first copied into
 * version-5 keys, then the current keys are rewritten in place. Failed entries are stored as a
 * JSON array under CONFIG_UPDATE_FAILURES, read back by getUpdateFailures and pruned by
 * removeUpdateFailureAfterFix. All shared state lives in the KerbConfManager settings and the
 * Crowd directory service, not in this object.
 */
package org.obredor.atlaskerb.update.updaters;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.obtetro.jsonmapping.JsonMapping;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.Value;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.IpRestrictionConfig;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.update.KssoUpdateManager;
import org.obredor.atlaskerb.update.data.UpdateMessage;
import org.obredor.atlaskerb.update.data.UpdatePluginSettingsEntryResult;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.InternetAddressUtils;
import org.obredor.atlaskerb.utils.KssoStringUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.obredor.atlaskerb.utils.PageNameUtils;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalConfigUpdate {
	private static final Logger log = LoggerFactory.getLogger(GlobalConfigUpdate.class);
	/**
	 * Every settings read and write in this class goes through this manager, so each step sees the
	 * writes of the steps that ran before it.
	 */
	private final KerbConfManager kerbConfManager;
	private final UserLookupService userLookupService;
	private final HostApp hostApp;

	public GlobalConfigUpdate(KerbConfManager kerbConfManager, UserLookupService userLookupService, HostApp hostApp) {
		this.kerbConfManager = kerbConfManager;
		this.userLookupService = userLookupService;
		this.hostApp = hostApp;
	}

	/**
	 * List.of evaluates its arguments left to right, so the steps run in this order and the
	 * traditional login messages come last. Example: for a saved version of 6.10.0, the CSRF and
	 * traditional login steps report that nothing is needed, while the basic auth IP step is
	 * inside its version window.
	 */
	public List<UpdateMessage> run() {
		return List.of(
				updateCsrfCheck(),
				updateIpRestrictionsFormat(),
				updateBasicAuthIpRestrictionsAfterFlippedBool(),
				updateKerberosSingleToMultiRegex()
		).appendAll(updateDisableTraditionalLoginSettings());
	}

	/**
	 * An absent saved version counts as breaking through getOrElse(true). Example: 6.2.9 gives
	 * true and 6.3.0 gives false.
	 */
	public boolean isBreakingDisableTraditionalLogin() {
		var versionWithRefactoredTraditionalLogin = new Version("6.3.0");
		return kerbConfManager.getSavedKssoConfigVersion().map(version -> version.compareTo(versionWithRefactoredTraditionalLogin) < 0)
				.getOrElse(true);
	}

	/**
	 * Short-circuits at the first check that returns true. The CSRF and traditional login checks
	 * default to true when no version is saved, so an unversioned config always reports breaking
	 * changes.
	 */
	public boolean isBreakingChanges() {
		return isBreakingCsrfCheck() || isBreakingDisableTraditionalLogin() || isBreakingBasicAuthIpRestrictions() || isBreakingIpRestrictionsVersion6_20() ||
				isBreakingKerberosSingleToMultiRegex();
	}

	/**
	 * Same pattern as the traditional login check, with a threshold of 5.5.2 and true when no
	 * version is saved.
	 */
	public boolean isBreakingCsrfCheck() {
		var versionWithNewCsrfCheck = new Version("5.5.2");
		return kerbConfManager.getSavedKssoConfigVersion()
				.map(version -> version.compareTo(versionWithNewCsrfCheck) < 0)
				.getOrElse(true);
	}

	/**
	 * Matches the half-open range [6.3.0, 6.15.0), and an absent version gives false, unlike the
	 * CSRF check. Example: 6.14.9 gives true, while 6.2.0 and 6.15.0 give false.
	 */
	public boolean isBreakingBasicAuthIpRestrictions() {
		var firstVersionWithBasicAuthIpRestriction = Version.of("6.3.0");
		var versionWithBreakingChangesBasicAuth = new Version("6.15.0");
		return kerbConfManager.getSavedKssoConfigVersion()
				.map(version -> version.isLowerThan(versionWithBreakingChangesBasicAuth) && version.isHigherThanOrEqualTo(firstVersionWithBasicAuthIpRestriction))
				.getOrElse(false);
	}

	/**
	 * True only for a saved version below 6.20.0; when no version is saved it is false.
	 */
	public boolean isBreakingIpRestrictionsVersion6_20() {
		var versionWithBreakingChangesBasicAuth = new Version("6.20.0");
		return kerbConfManager.getSavedKssoConfigVersion()
				.map(version -> version.isLowerThan(versionWithBreakingChangesBasicAuth))
				.getOrElse(false);
	}

	/**
	 * True only for a saved version below 6.28.0; when no version is saved it is false.
	 */
	public boolean isBreakingKerberosSingleToMultiRegex() {
		var versionWithBreakingChanges = new Version("6.28.0");
		return kerbConfManager.getSavedKssoConfigVersion()
				.map(version -> version.isLowerThan(versionWithBreakingChanges))
				.getOrElse(false);
	}

	/**
	 * Copies each old flag into its new setter, and each setter's boolean return picks the success
	 * or failure message. When the check is breaking it returns exactly three messages; otherwise
	 * it returns a single message.
	 */
	private List<UpdateMessage> updateDisableTraditionalLoginSettings() {
		if (isBreakingDisableTraditionalLogin()) {
			log.info("Converting old traditional login settings to new format introduced in K-SSO Enterprise version 6.3");
			// All three old values are read before any setter runs, so no new write can influence
			// what is copied.
			boolean traditionalLoginPrevented = kerbConfManager.oldIsTraditionalLoginDisabled();
			boolean traditionalLoginJsmPrevented = kerbConfManager.oldIsTraditionalLoginDisabledJSD();
			boolean basicAuthDisabled = kerbConfManager.oldIsBasicAuthDisabled();
			// This URL is passed into some of the messages next to the page title text.
			String disableLoginUri = kerbConfManager.getPluginRootAbsoluteUrl() + "/disableLogin";
			String disableLoginTitle = "Disable traditional username/password login";

			UpdateMessage traditionalLogin = kerbConfManager.setTraditionalLoginPrevented(traditionalLoginPrevented)
					? new UpdateMessage(KssoUpdateManager.ResultCode.SUCCESS, "Successfully updated 'disable traditional username password login' to new format.")
					: new UpdateMessage(KssoUpdateManager.ResultCode.FAILURE, "Failed to update 'disable traditional username password login' to new format.", disableLoginUri, "Disable traditional username/password login");

			UpdateMessage traditionalLoginJsm = kerbConfManager.setTraditionalLoginJsmPrevented(traditionalLoginJsmPrevented)
					? new UpdateMessage(KssoUpdateManager.ResultCode.SUCCESS, "Successfully updated 'disable traditional username password login for JSM' to new format.", disableLoginUri, "Disable traditional username/password login")
					: new UpdateMessage(KssoUpdateManager.ResultCode.FAILURE, "Failed to update 'disable traditional username password login' to new format.", disableLoginUri, "Disable traditional username/password login");

			UpdateMessage basicAuth = kerbConfManager.setBasicAuthPrevented(basicAuthDisabled)
					? new UpdateMessage(KssoUpdateManager.ResultCode.SUCCESS, "Successfully updated 'disable traditional username password login' to new format.")
					: new UpdateMessage(KssoUpdateManager.ResultCode.FAILURE, "Failed to update 'disable traditional username password login' to new format.");

			return List.of(traditionalLogin, traditionalLoginJsm, basicAuth);
		}
		return List.of(new UpdateMessage(KssoUpdateManager.ResultCode.SUCCESS, "No need to update 'disable traditional login and basic auth' settings."));
	}

	/**
	 * For a saved version below 5.5.2, or no saved version, the origin check is forced on whatever
	 * it was before. The setter's return value decides the message.
	 */
	private UpdateMessage updateCsrfCheck() {
		if (isBreakingCsrfCheck()) {
			return kerbConfManager.setCsrfOriginCheckEnabled(true)
					? new UpdateMessage(KssoUpdateManager.ResultCode.SUCCESS, "Successfully upgraded CSRF origin header check to new format.")
					: new UpdateMessage(KssoUpdateManager.ResultCode.FAILURE, "Failed to upgrade CSRF origin header check to new format.");
		}
		return new UpdateMessage(KssoUpdateManager.ResultCode.SUCCESS, "No need to update CSRF origin header check.");
	}

	@NotNull
	private UpdateMessage updateIpRestrictionsFormat() {
		// There is no version gate at this level; both conversion stages apply their own gates. An
		// empty result list satisfies forAll, so having nothing to convert yields SUCCESS.
		var convertedIpRestrictionsResults = updateIpRestrictions();
		return convertedIpRestrictionsResults.forAll(UpdatePluginSettingsEntryResult::isSuccess)
				? new UpdateMessage(KssoUpdateManager.ResultCode.SUCCESS, "Successfully upgraded Obredor SSO Enterprise IP restrictions to new format.", convertedIpRestrictionsResults)
				: new UpdateMessage(KssoUpdateManager.ResultCode.FAILURE, "Failed to upgrade Obredor SSO Enterprise IP restrictions to new format.", convertedIpRestrictionsResults);
	}

	/**
	 * Acts only inside the [6.3.0, 6.15.0) window. Basic auth counts as previously enabled when it
	 * is not currently marked as prevented.
	 */
	private UpdateMessage updateBasicAuthIpRestrictionsAfterFlippedBool() {
		if (isBreakingBasicAuthIpRestrictions()) {
			var ipRestrictionConfig = kerbConfManager.getIpRestrictionConfig();
			var oldBasicAuthEnabled = !kerbConfManager.isBasicAuthPrevented();
			// Counts as configured if either the blocked list or the unblocked list for basic auth
			// has at least one entry.
			var hasConfiguredBasicAuthIpRestrictions = ipRestrictionConfig.getBasicAuthIpBlockedList().length > 0 || ipRestrictionConfig.getBasicAuthIpUnblockedList().length > 0;

			// Only convert when basic auth was allowed and IP restrictions for basic auth were configured.
			if (oldBasicAuthEnabled && hasConfiguredBasicAuthIpRestrictions) {
				log.info("Updating IP restrictions for basic auth to be compatible with new format");
				log.info("Setting basicAuthPrevented to true and let IP restrictions decide access to basic auth");
				// The prevented flag is written before any directory is touched, so it stays set
				// even if a later directory update fails.
				kerbConfManager.setBasicAuthPrevented(true);
				log.info("Setting all directories present to Basic Auth allowed directories.");
				for (Directory directory : userLookupService.getActiveUserDirectories()) {
					try {
						// The attributes are copied into a new HashMap, so only the rebuilt
						// directory carries the added key. Every other attribute is kept as it
						// was.
						ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
						HashMap<String, String> attrs = new HashMap<>(directory.getAttributes());
						attrs.put("ksso.basic.auth.allowed", "true");
						builder.setAttributes(attrs);
						hostApp.getCrowdDirectoryService().updateDirectory(builder.toDirectory());
					} catch (UnsupportedOperationException u) {
						String errorMessage = ErrorUtils.createErrorMessage("KSSO-UIBQ35Z52X", "Unable to update directory " + directory.getName() + " during update of config");
						log.error(errorMessage, u);
						// Returns on the first UnsupportedOperationException. Directories
						// processed before it keep the attribute, and the remaining ones are not
						// visited.
						return UpdateMessage.failure(errorMessage);
					}
				}
				return UpdateMessage.success("Successfully updated basic auth IP restrictions.");
			}
		}
		// Reached when the version is outside the window, or when basic auth was prevented or had
		// no IP lists.
		log.debug("Skipping update of Basic Auth Ip restrictions");
		return UpdateMessage.success("Skipping update of basic auth IP restrictions.");
	}

	/**
	 * Re-reads and parses the stored JSON on every call.
	 */
	public boolean hasUpdateFailures() {
		return !getUpdateFailures().isEmpty();
	}

	/**
	 * True if any of the seven legacy keys holds a non-blank string. The cast expects each stored
	 * value to be a String or null.
	 */
	public boolean hasSavedOldPreV5IpRestrictions() {
		return List.of(
				KerbConfManager.KEYS.LEGACY_GLOBAL_IP_BLOCKEDLIST,
				KerbConfManager.KEYS.LEGACY_GLOBAL_IP_UNBLOCKEDLIST,
				KerbConfManager.KEYS.LEGACY_REST_IP_BLOCKEDLIST,
				KerbConfManager.KEYS.LEGACY_REST_IP_UNBLOCKEDLIST,
				KerbConfManager.KEYS.LEGACY_API_TOKEN_IP_BLOCKEDLIST,
				KerbConfManager.KEYS.LEGACY_API_TOKEN_IP_UNBLOCKEDLIST,
				KerbConfManager.KEYS.LEGACY_HEADER_USERNAME_IP_UNBLOCKEDLIST
		).map(key -> (String) kerbConfManager.get(key)).exists(StringUtils::isNotBlank);
	}

	/**
	 * Same test as the legacy check, applied to the nine current keys.
	 */
	public boolean hasSavedIpRestrictions() {
		return ipRestrictionKeys()
				.map(key -> (String) kerbConfManager.get(key))
				.exists(StringUtils::isNotBlank);
	}

	/**
	 * Filters again to failures, so callers may pass mixed results. If every entry serializes, the
	 * JSON array replaces the stored value, and an empty list stores "[]". If any entry fails,
	 * nothing is written, the earlier value stays, and only the first error is logged.
	 */
	private void saveUpdateFailures(List<UpdatePluginSettingsEntryResult> failedResults) {
		var maybeJsonList = failedResults
				.filter(UpdatePluginSettingsEntryResult::isFailure)
				.map(JsonMapping.Write::objectAsJson);

		if (maybeJsonList.forAll(Try::isSuccess)) {
			var resultsToSave = new JSONArray(maybeJsonList.map(Try::get).toJavaList());
			kerbConfManager.put(KerbConfManager.KEYS.CONFIG_UPDATE_FAILURES, resultsToSave.toString());
		} else {
			maybeJsonList.find(Try::isFailure).map(Try::getCause).peek(throwable ->
					log.error("Encountered an error while saving the upgrade results: ", throwable));
		}
	}

	/**
	 * The version-5 stage runs before the 6.20 stage, so the second stage sees values the first
	 * one wrote. The cache is flushed only when every result succeeded. The failures are saved
	 * even when there are none, which overwrites any earlier stored failures with an empty array.
	 */
	private List<UpdatePluginSettingsEntryResult> updateIpRestrictions() {
		var results = updateToV5IpRestrictions()
				.appendAll(updateToV6_20IpRestrictions());
		if (results.forAll(UpdatePluginSettingsEntryResult::isSuccess)) {
			kerbConfManager.flushOneMinuteCache();
		}
		saveUpdateFailures(results.filter(UpdatePluginSettingsEntryResult::isFailure));
		if (results.isEmpty()) {
			log.info("No conversion needed for Obredor SSO IP restrictions. Skipping conversion.");
		}
		return results;
	}

	/**
	 * When both conditions hold, every one of the nine current keys gets its own result.
	 */
	private List<UpdatePluginSettingsEntryResult> updateToV6_20IpRestrictions() {
		if (isBreakingIpRestrictionsVersion6_20() && hasSavedIpRestrictions()) {
			log.info("Converting old IP restrictions to new format introduced in K-SSO Enterprise version 6.20.0");
			return ipRestrictionKeys().map(this::convertAndSaveToV6_20IpRestriction);
		}
		return List.empty();
	}

	/**
	 * Runs only when the version is below 6.28.0 and both the legacy lookup and the legacy
	 * replacement are non-null.
	 */
	private UpdateMessage updateKerberosSingleToMultiRegex() {
		if (isBreakingKerberosSingleToMultiRegex()
				&& kerbConfManager.get(KerbConfManager.KEYS.LEGACY_REGEX_LOOKUP) != null
				&& kerbConfManager.get(KerbConfManager.KEYS.LEGACY_REGEX_REPLACEMENT) != null
		) {
			log.info("Converting Kerberos single to multi regex");
			// Stores a JSON array holding one object with regexLookup and regexReplacement copied
			// from the two legacy values.
			kerbConfManager.setKerberosMultiRegex(
					new JSONArray().put(
							new JSONObject()
									.put("regexLookup", kerbConfManager.get(KerbConfManager.KEYS.LEGACY_REGEX_LOOKUP))
									.put("regexReplacement", kerbConfManager.get(KerbConfManager.KEYS.LEGACY_REGEX_REPLACEMENT))
					).toString()
			);
		}
		return UpdateMessage.success("Skipping update of Kerberos single to multi regex.");
	}

	/**
	 * Needs both a non-blank legacy value and a saved version below 5.0.0, or no saved version at
	 * all.
	 */
	private List<UpdatePluginSettingsEntryResult> updateToV5IpRestrictions() {
		if (hasSavedOldPreV5IpRestrictions() && isSavedConfigVersionPreV5()) {
			var ipRestrictionConfig = kerbConfManager.getIpRestrictionConfig();
			log.info("Converting old IP restrictions to new format introduced in K-SSO Enterprise version 5");
			var results = legacyIpRestrictionKeysMapped()
					.filter(oldKeyAndNewKey -> {
								boolean isSettingConfigured = false;
								if (oldKeyAndNewKey._1().equals(KerbConfManager.KEYS.LEGACY_GLOBAL_IP_BLOCKEDLIST)
										|| oldKeyAndNewKey._1().equals(KerbConfManager.KEYS.LEGACY_GLOBAL_IP_UNBLOCKEDLIST)) {
									// The global lists count as configured only while Kerberos is
									// enabled.
									isSettingConfigured = kerbConfManager.isKerberosEnabled() && ipRestrictionConfig.getGlobalRestrictionType() != KerbConfManager.IpRestrictionType.UNRESTRICTED;
								} else if (oldKeyAndNewKey._1().equals(KerbConfManager.KEYS.LEGACY_REST_IP_BLOCKEDLIST)
										|| oldKeyAndNewKey._1().equals(KerbConfManager.KEYS.LEGACY_REST_IP_UNBLOCKEDLIST)) {
									// The REST lists need both Kerberos and Kerberos REST
									// authentication enabled.
									isSettingConfigured = kerbConfManager.isKerberosEnabled() && kerbConfManager.isKerberosRestAuthEnabled() && ipRestrictionConfig.getRestRestrictionType() != KerbConfManager.IpRestrictionType.UNRESTRICTED;
								} else if (oldKeyAndNewKey._1().equals(KerbConfManager.KEYS.LEGACY_API_TOKEN_IP_BLOCKEDLIST)
										|| oldKeyAndNewKey._1().equals(KerbConfManager.KEYS.LEGACY_API_TOKEN_IP_UNBLOCKEDLIST)) {
									// The API token lists depend on API tokens being enabled, not
									// on Kerberos.
									isSettingConfigured = kerbConfManager.isApiTokensEnabled() && ipRestrictionConfig.getApiTokenRestrictionType() != KerbConfManager.IpRestrictionType.UNRESTRICTED;
								}
								return isSettingConfigured && StringUtils.isNotBlank((String) kerbConfManager.get(oldKeyAndNewKey._1));
							}
					)
					.map(this::convertAndSaveLegacyIpRestriction);

			if (results.forAll(UpdatePluginSettingsEntryResult::isSuccess)) {
				kerbConfManager.flushOneMinuteCache();
			}
			return results;
		}

		log.info("Skipping KSSO Version 5 format update. Already up to date.");
		return List.empty();
	}

	/**
	 * An absent saved version counts as pre-5 through getOrElse(true).
	 */
	private boolean isSavedConfigVersionPreV5() {
		return kerbConfManager.getSavedKssoConfigVersion()
				.map(v -> v.isLowerThan(Version.of("5.0.0"))).getOrElse(true);
	}

	/**
	 * After a failed conversion of a blocked list, writes a single match-all pattern to the target
	 * key, so every address falls into the blocked list. Example: LEGACY_REST_IP_BLOCKEDLIST
	 * writes "^.*$" plus a line separator under REST_IP_BLOCKEDLIST. Only the three legacy
	 * blocked-list keys match, so unblocked lists and current keys passed as oldConfigKey write
	 * nothing.
	 */
	private void blockEveryPatternInBlockedListDueToFailedUpdate(KerbConfManager.KEYS oldConfigKey, KerbConfManager.KEYS newConfigKey) {
		// System.lineSeparator makes the stored line ending depend on the platform.
		String blockEveryIpAddressPattern = "^.*$" + System.lineSeparator();

		java.util.List<KerbConfManager.KEYS> blockedListConfigKeys = Arrays.asList(KerbConfManager.KEYS.LEGACY_REST_IP_BLOCKEDLIST, KerbConfManager.KEYS.LEGACY_GLOBAL_IP_BLOCKEDLIST, KerbConfManager.KEYS.LEGACY_API_TOKEN_IP_BLOCKEDLIST);

		if (blockedListConfigKeys.contains(oldConfigKey)) {
			kerbConfManager.put(newConfigKey, blockEveryIpAddressPattern);
		}
	}

	/**
	 * A missing or blank value makes toTry fail, so the result is an empty list. Malformed JSON
	 * also ends in getOrElse and yields an empty list.
	 */
	public List<UpdatePluginSettingsEntryResult> getUpdateFailures() {
		return Option.of((String) kerbConfManager.get(KerbConfManager.KEYS.CONFIG_UPDATE_FAILURES))
				.filter(StringUtils::isNotBlank)
				.toTry()
				.mapTry(source -> {
					final var jsonArray = new JSONArray(source);
					java.util.List<JSONObject> jsonObjects = new ArrayList<>();
					for (int i = 0; i < jsonArray.length(); i++) {
						// optJSONObject gives null for elements that are not objects. Option.of
						// then turns these into failed Trys, which are dropped without logging,
						// while entries that fail mapping are logged and then dropped.
						jsonObjects.add(jsonArray.optJSONObject(i));
					}
					return List.ofAll(jsonObjects)
							.map(Option::of)
							.map(Value::toTry)
							.map(maybeJson -> maybeJson.flatMap(json -> JsonMapping.Read.valueFromJson(json, UpdatePluginSettingsEntryResult.class)
									.onFailure(error -> log.error("JSON error while reading config upgrade result: ", error))
							))
							.filter(Try::isSuccess)
							.map(Try::get);
				}).getOrElse(List.empty());
	}

	/**
	 * Removes only the first stored failure whose key is the same enum constant, then saves the
	 * rest. Once nothing remains, it asks the manager to update the stored version.
	 */
	public void removeUpdateFailureAfterFix(KerbConfManager.KEYS oldConfigurationKey) {
		var resultsReduced = getUpdateFailures()
				.removeFirst(failure -> failure.getOldConfigurationKey() == oldConfigurationKey);
		saveUpdateFailures(resultsReduced);
		if (!hasUpdateFailures()) {
			kerbConfManager.updateKssoVersionInConfig();
		}
	}

	@NotNull
	private UpdatePluginSettingsEntryResult convertAndSaveLegacyIpRestriction(Tuple2<KerbConfManager.KEYS, KerbConfManager.KEYS> oldKeyAndNewKey) {
		// Each element is an Either: a Right holds a converted entry and a Left holds the text of
		// an entry that could not be converted, as the two branches below read them.
		var convertedRestrictions = InternetAddressUtils.Versioning.convertOldIpRestrictionFormatToVersion5Format((String) kerbConfManager.get(oldKeyAndNewKey._1));

		// An empty conversion is reported as success, and the new key is not written.
		if (convertedRestrictions.isEmpty()) {
			return new UpdatePluginSettingsEntryResult(
					kerbConfManager.getSavedKssoConfigVersion().getOrNull(),
					KssoUpdateManager.ResultCode.SUCCESS,
					"No data for conversion found.",
					oldKeyAndNewKey._1,
					kerbConfManager.getPluginRootAbsoluteUrl() + "/" + PageNameUtils.getConfigPageRelativeUrl(oldKeyAndNewKey._2).getOrElse(""),
					PageNameUtils.getConfigPageTitle(oldKeyAndNewKey._2).getOrNull()
			);
		}

		// Every element must be a Right that passes isValidPermissionList. The values are then
		// joined with newlines and written under the new key, and the legacy key is left in place.
		if (isIpRestrictionConversionSuccessful(convertedRestrictions)) {
			var convertedIpRestrictions = ListParseUtils.listToStringWithNewlines(
					convertedRestrictions.map(Either::get)
			);
			log.info("Converted " + oldKeyAndNewKey._1.name());
			kerbConfManager.put(oldKeyAndNewKey._2, convertedIpRestrictions);
			return new UpdatePluginSettingsEntryResult(
					kerbConfManager.getSavedKssoConfigVersion().getOrNull(),
					KssoUpdateManager.ResultCode.SUCCESS,
					"Conversion succeeded for " + oldKeyAndNewKey._1.key,
					oldKeyAndNewKey._1,
					kerbConfManager.getPluginRootAbsoluteUrl() + "/" + PageNameUtils.getConfigPageRelativeUrl(oldKeyAndNewKey._2).getOrElse(""),
					PageNameUtils.getConfigPageTitle(oldKeyAndNewKey._2).getOrNull()
			);
		}


		log.error("Conversion failed for " + oldKeyAndNewKey._1.name());
		// getOrElse(getLeft) yields the converted value for a Right and the original text for a
		// Left, so the log and the stored detail list every entry.
		var failedConversions = convertedRestrictions.map(either -> either.getOrElse(either::getLeft));
		log.error("Failed conversion: " + ListParseUtils.listToSeparatedString(failedConversions, KssoStringUtils.StringLiteral.COMMA));

		// Runs before the failure result is built, so a failed blocked list is already replaced by
		// the match-all pattern when the failure is recorded.
		blockEveryPatternInBlockedListDueToFailedUpdate(oldKeyAndNewKey._1, oldKeyAndNewKey._2);

		// The failure carries the newline-joined entries as extra detail. updateIpRestrictions
		// later persists it through saveUpdateFailures.
		return new UpdatePluginSettingsEntryResult(
				kerbConfManager.getSavedKssoConfigVersion().map(Version::stringValue).getOrNull(),
				KssoUpdateManager.ResultCode.FAILURE,
				"Conversion failed for " + oldKeyAndNewKey._1.key,
				oldKeyAndNewKey._1,
				kerbConfManager.getPluginRootAbsoluteUrl() + "/" + PageNameUtils.getConfigPageRelativeUrl(oldKeyAndNewKey._2).getOrElse(""),
				PageNameUtils.getConfigPageTitle(oldKeyAndNewKey._2).getOrNull(),
				ListParseUtils.listToStringWithNewlines(failedConversions)
		);
	}

	@NotNull
	private UpdatePluginSettingsEntryResult convertAndSaveToV6_20IpRestriction(KerbConfManager.KEYS ipRestrictionKey) {
		// Converts in place: the same key is read and written. Each conversion result is reduced
		// to its Either before the shared checks run.
		var convertedRestrictions = InternetAddressUtils.Versioning.convertV5IpRestrictionFormatToV6_20Format((String) kerbConfManager.get(ipRestrictionKey))
				.map(InternetAddressUtils.IpRestrictionConversionResult::getMaybeConvertedRestriction);

		if (convertedRestrictions.isEmpty()) {
			return new UpdatePluginSettingsEntryResult(
					kerbConfManager.getSavedKssoConfigVersion().getOrNull(),
					KssoUpdateManager.ResultCode.SUCCESS,
					"No data for conversion found.",
					ipRestrictionKey,
					kerbConfManager.getPluginRootAbsoluteUrl() + "/" + PageNameUtils.getConfigPageRelativeUrl(ipRestrictionKey).getOrElse(""),
					PageNameUtils.getConfigPageTitle(ipRestrictionKey).getOrNull()
			);
		}

		if (isIpRestrictionConversionSuccessful(convertedRestrictions)) {
			var convertedIpRestrictions = ListParseUtils.listToStringWithNewlines(
					convertedRestrictions.map(Either::get)
			);
			log.info("Converted " + ipRestrictionKey.name());
			// Overwrites the current value, so a repeated run reads the already converted text.
			kerbConfManager.put(ipRestrictionKey, convertedIpRestrictions);
			return new UpdatePluginSettingsEntryResult(
					kerbConfManager.getSavedKssoConfigVersion().getOrNull(),
					KssoUpdateManager.ResultCode.SUCCESS,
					"Conversion succeeded for " + ipRestrictionKey.key,
					ipRestrictionKey,
					kerbConfManager.getPluginRootAbsoluteUrl() + "/" + PageNameUtils.getConfigPageRelativeUrl(ipRestrictionKey).getOrElse(""),
					PageNameUtils.getConfigPageTitle(ipRestrictionKey).getOrNull()
			);
		}


		log.error("Conversion failed for " + ipRestrictionKey.name());
		var failedConversions = convertedRestrictions.map(either -> either.getOrElse(either::getLeft));
		log.error("Failed conversion: " + ListParseUtils.listToSeparatedString(failedConversions, KssoStringUtils.StringLiteral.COMMA));

		// A current key is passed as the old key, and current keys are not in the legacy
		// blocked-key list, so no match-all pattern is written on this path.
		blockEveryPatternInBlockedListDueToFailedUpdate(ipRestrictionKey, ipRestrictionKey);

		return new UpdatePluginSettingsEntryResult(
				kerbConfManager.getSavedKssoConfigVersion().map(Version::stringValue).getOrNull(),
				KssoUpdateManager.ResultCode.FAILURE,
				"Conversion failed for " + ipRestrictionKey.key,
				ipRestrictionKey,
				kerbConfManager.getPluginRootAbsoluteUrl() + "/" + PageNameUtils.getConfigPageRelativeUrl(ipRestrictionKey).getOrElse(""),
				PageNameUtils.getConfigPageTitle(ipRestrictionKey).getOrNull(),
				ListParseUtils.listToStringWithNewlines(failedConversions)
		);
	}

	/**
	 * An empty list gives false. Example: [Right("a"), Left("b")] gives false because of the Left,
	 * before any validation runs.
	 */
	public boolean isIpRestrictionConversionSuccessful(List<Either<String, String>> convertedIpRestrictions) {
		return !convertedIpRestrictions.isEmpty() && convertedIpRestrictions.forAll(Either::isRight)
				&& convertedIpRestrictions.filter(Either::isRight).map(Either::get)
				.forAll(InternetAddressUtils::isValidPermissionList);
	}

	/**
	 * The nine current keys, including the basic auth lists, which have no legacy counterpart
	 * below.
	 */
	private static List<KerbConfManager.KEYS> ipRestrictionKeys() {
		return List.of(
				KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST,
				KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST,
				KerbConfManager.KEYS.REST_IP_BLOCKEDLIST,
				KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST,
				KerbConfManager.KEYS.API_TOKEN_IP_BLOCKEDLIST,
				KerbConfManager.KEYS.API_TOKEN_IP_UNBLOCKEDLIST,
				KerbConfManager.KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST,
				KerbConfManager.KEYS.BASIC_AUTH_IP_BLOCKEDLIST,
				KerbConfManager.KEYS.BASIC_AUTH_IP_UNBLOCKEDLIST
		);
	}

	/**
	 * Seven pairs mapping each legacy key to its current key; the order here sets the order of the
	 * version-5 results.
	 */
	private static List<Tuple2<KerbConfManager.KEYS, KerbConfManager.KEYS>> legacyIpRestrictionKeysMapped() {
		return List.of(
				Tuple.of(KerbConfManager.KEYS.LEGACY_GLOBAL_IP_BLOCKEDLIST, KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST),
				Tuple.of(KerbConfManager.KEYS.LEGACY_GLOBAL_IP_UNBLOCKEDLIST, KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST),
				Tuple.of(KerbConfManager.KEYS.LEGACY_REST_IP_BLOCKEDLIST, KerbConfManager.KEYS.REST_IP_BLOCKEDLIST),
				Tuple.of(KerbConfManager.KEYS.LEGACY_REST_IP_UNBLOCKEDLIST, KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST),
				Tuple.of(KerbConfManager.KEYS.LEGACY_API_TOKEN_IP_BLOCKEDLIST, KerbConfManager.KEYS.API_TOKEN_IP_BLOCKEDLIST),
				Tuple.of(KerbConfManager.KEYS.LEGACY_API_TOKEN_IP_UNBLOCKEDLIST, KerbConfManager.KEYS.API_TOKEN_IP_UNBLOCKEDLIST),
				Tuple.of(KerbConfManager.KEYS.LEGACY_HEADER_USERNAME_IP_UNBLOCKEDLIST, KerbConfManager.KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST)
		);
	}
}
