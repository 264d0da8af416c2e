/*
 * Turns the single sign-on configuration into a fixed list of upgrade notes. Each note is marked
 * as applying, to be checked, or not applicable, and lists the identity providers it concerns.
 * Instance.of takes a snapshot of the configuration, and every note factory reads only that
 * snapshot, never the managers. The stored verification state goes through UpgradeNotesState:
 * update requires the notes released since the last seen version and stores the new seen version,
 * while verify and unverify record confirmations. These three writers are synchronized on the
 * class, so their read, change and write of the stored state do not interleave.
 */
package org.obredor.atlaskerb.upgrade.notes;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import io.vavr.control.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.JiraHostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.utils.Version;

/**
 * Builds the upgrade notes from the running configuration and keeps track of which the
 * administrator has to check or has verified.
 */
public final class UpgradeNotes {

    /** The release that introduced the notes. */
    static final Version V8_16_0 = Version.of(8, 16, 0);

    // Note IDs that may be stored as required but have been replaced by other notes.
    private static final Map<String, List<String>> REPLACED = Collections.singletonMap(
            "saml-response-checks", Arrays.asList("saml-issuer", "saml-single-assertion"));

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private UpgradeNotes() {
    }

    /** The parts of the configuration that the notes read. */
    public static final class Instance {
        final String productName;
        final String baseUrl;
        /**
         * A copy of the manager's providers taken in of(), so the notes of one snapshot are built
         * from one fixed list.
         */
        final Collection<IdpConfiguration> idps;
        final boolean httpsBaseUrl;
        /**
         * True when a preferred proxy header is configured, that is when it is not null; it turns
         * on the proxy-count note.
         */
        final boolean behindProxy;
        /**
         * Set when either isTraditionalLoginPrevented or isTraditionalLoginJsmPrevented holds, so
         * one of the two is enough to make the traditional-login note a check.
         */
        final boolean traditionalLoginPrevented;
        final boolean jira;
        /**
         * True when the header username allowed list is not blank; an empty or whitespace-only
         * list leaves the header-authentication note not applicable.
         */
        final boolean headerAuth;

        /**
         * Stores its arguments as given, with no copying or null checks; only of() copies the
         * provider list.
         */
        Instance(String productName, String baseUrl, Collection<IdpConfiguration> idps, boolean httpsBaseUrl,
                boolean behindProxy, boolean traditionalLoginPrevented, boolean jira, boolean headerAuth) {
            this.productName = productName;
            this.baseUrl = baseUrl;
            this.idps = idps;
            this.httpsBaseUrl = httpsBaseUrl;
            this.behindProxy = behindProxy;
            this.traditionalLoginPrevented = traditionalLoginPrevented;
            this.jira = jira;
            this.headerAuth = headerAuth;
        }

        public static Instance of(KerbConfManager kerbConfManager, IdpConfManager idpConfManager,
                ApplicationProperties applicationProperties, HostApp hostApp) {
            return new Instance(
                    applicationProperties.getDisplayName(),
                    applicationProperties.getBaseUrl(UrlMode.CANONICAL),
                    new ArrayList<>(idpConfManager.getIdentityProviders()),
                    StringUtils.startsWithIgnoreCase(applicationProperties.getBaseUrl(UrlMode.CANONICAL), "https://"),
                    kerbConfManager.getPreferredProxyHeader() != null,
                    kerbConfManager.isTraditionalLoginPrevented() || kerbConfManager.isTraditionalLoginJsmPrevented(),
                    hostApp instanceof JiraHostApp,
                    StringUtils.isNotBlank(kerbConfManager.getHeaderUsernameIpUnblockedListAsString()));
        }
    }

    /** All notes. */
    public static List<UpgradeNote> all(Instance instance) {
        // Builds every note afresh from the snapshot, in a fixed order that idsOf and releases
        // follow. Every note here carries V8_16_0 as its release, and these IDs are the only ones
        // that state() keeps and verify() accepts.
        return Arrays.asList(
                encryptedAssertions(instance),
                httpMetadata(instance),
                samlIssuer(instance),
                samlSingleAssertion(instance),
                samlBaseUrl(instance),
                browserBinding(instance),
                oidcRequireMfa(instance),
                githubRequireMfa(instance),
                proxyCount(instance),
                traditionalLogin(instance),
                headerAuth(instance),
                pinnedTls(instance));
    }

    /**
     * The releases that have notes, newest first.
     */
    public static List<Version> releases(Instance instance) {
        // Keeps the first note of each distinct version number, then sorts by major, minor and
        // patch with the arguments swapped, giving newest first. All twelve notes share 8.16.0, so
        // the result is the single entry 8.16.0.
        return all(instance).stream()
                .map(UpgradeNote::getSince)
                .filter(distinctBy(Version::getVersionNumber))
                .sorted((a, b) -> compare(b, a))
                .collect(Collectors.toList());
    }

    /**
     * Parses the stored state as it is, without swapping replaced IDs or dropping unknown ones.
     */
    public static UpgradeNotesState state(KerbConfManager kerbConfManager) {
        return UpgradeNotesState.parse(kerbConfManager.getUpgradeNotesState());
    }

    // state(kerbConfManager), with replaced IDs swapped for their replacements (REPLACED) and
    // required IDs that no longer name a note dropped.
    static UpgradeNotesState state(KerbConfManager kerbConfManager, Instance instance) {
        UpgradeNotesState state = state(kerbConfManager);
        // Runs before retainRequired, so a stored "saml-response-checks" is first turned into its
        // two successor IDs, which are known notes and survive the pruning. In the other order the
        // old ID would be dropped before it could be replaced.
        REPLACED.forEach(state::replaceRequired);
        // Only required IDs are pruned, against the IDs of all notes; this method does not write
        // the pruned state back.
        state.retainRequired(all(instance).stream().map(UpgradeNote::getId).collect(Collectors.toSet()));
        return state;
    }

    /**
     * Requires the notes introduced after the last seen version, up to the current release, that the
     * configuration uses, and records the current release as seen. Nothing is changed when no
     * version has been seen or the seen version is not older than the current release.
     */
    public static synchronized UpgradeNotesState update(KerbConfManager kerbConfManager, Instance instance,
            Version running) {
        // Starts from the cleaned state, so when the branch below writes, the replacements and
        // pruning are stored as well.
        UpgradeNotesState state = state(kerbConfManager, instance);
        Option<Version> seen = kerbConfManager.getUpgradeNotesSeenVersion()
                // Falls back to the version the configuration was last saved with.
                .orElse(kerbConfManager::getSavedKssoConfigVersion);

        // The seen version is compared with the normalised release, not the raw running version;
        // running 8.14.0 gives 8.16.0 here.
        Version current = currentRelease(running);
        // Example: seen 8.15.2 and running 8.17.1 make current 8.17.1. Every note since 8.16.0
        // lies after 8.15.2 and not after 8.17.1, so those used by the configuration become
        // required. The next call sees 8.17.1, which is not older, and writes nothing. With no
        // seen version, nothing is ever required.
        if (!seen.isEmpty() && compare(seen.get(), current) < 0) {
            state.require(all(instance).stream()
                    .filter(note -> compare(note.getSince(), seen.get()) > 0)
                    .filter(note -> compare(note.getSince(), current) <= 0)
                    .filter(UpgradeNote::isUsedByConfiguration)
                    .map(UpgradeNote::getId)
                    .collect(Collectors.toList()));

            // The state and the seen version are written only in this branch; otherwise the
            // cleaned state is returned but not stored.
            kerbConfManager.setUpgradeNotesState(state.serialize());
            // Storing current rather than running keeps the seen version at 8.16.0 or later,
            // reduced to its version number.
            kerbConfManager.setUpgradeNotesSeenVersion(current);
        }
        return state;
    }

    /** Records an administrator's confirmation. IDs that name no note are ignored. */
    public static synchronized void verify(KerbConfManager kerbConfManager, Instance instance, List<String> ids,
            String by, String date, String action) {
        // IDs are checked against the notes of this snapshot, so an ID that no longer names a note
        // is dropped. With no valid ID left, the method returns before reading or writing the
        // state.
        Set<String> known = all(instance).stream().map(UpgradeNote::getId).collect(Collectors.toSet());
        List<String> verified = ids.stream().filter(known::contains).collect(Collectors.toList());
        if (verified.isEmpty()) {
            return;
        }

        // Reads the stored state without the replacement and pruning step of
        // state(kerbConfManager, instance), and writes it back after marking the IDs.
        UpgradeNotesState state = state(kerbConfManager);
        state.verify(verified, by, date, action);
        kerbConfManager.setUpgradeNotesState(state.serialize());
    }

    /**
     * Unlike verify, the ID is not checked against the notes, and the state is written back after
     * UpgradeNotesState.unverify has run.
     */
    public static synchronized void unverify(KerbConfManager kerbConfManager, String id, String by, String date) {
        UpgradeNotesState state = state(kerbConfManager);
        state.unverify(id, by, date);
        kerbConfManager.setUpgradeNotesState(state.serialize());
    }

    /** The note IDs that belong to a release, which decides what "verify all for this release" confirms. */
    public static List<String> idsOf(Instance instance, String release) {
        // Compares each note's since version as a string with the given release. A release that no
        // note has, an empty string included, yields an empty list, and verify then changes
        // nothing.
        return all(instance).stream()
                .filter(note -> note.getSinceVersion().equals(release))
                .map(UpgradeNote::getId)
                .collect(Collectors.toList());
    }

    /**
     * The later of the running version and 8.16.0, reduced to its version number.
     */
    static Version currentRelease(Version running) {
        // Uses compare(), so only major, minor and patch decide which of the two wins: running
        // 8.12.3 gives 8.16.0 and running 8.17.0 gives 8.17.0. The list has two elements, so max
        // never comes back empty here.
        return Arrays.asList(running, V8_16_0).stream()
                .max(UpgradeNotes::compare)
                .map(version -> Version.of(version.getVersionNumber()))
                .orElse(running);
    }

    /**
     * Keeps a value only the first time its key is seen, because Set.add returns false for a key
     * already present. The set belongs to the returned predicate, so each call gives a fresh
     * filter, meant for one sequential stream.
     */
    private static <T> Predicate<T> distinctBy(Function<T, Object> key) {
        Set<Object> seen = new HashSet<>();
        return value -> seen.add(key.apply(value));
    }

    static int compare(Version a, Version b) {
        // Only major, minor and patch are compared, so versions that differ only in other parts of
        // Version compare as equal.
        return Comparator.comparingInt(Version::getMajor)
                .thenComparingInt(Version::getMinor)
                .thenComparingInt(Version::getPatch)
                .compare(a, b);
    }

    private static UpgradeNote encryptedAssertions(Instance instance) {
        // Lists the SAML providers that require encrypted assertions, each linked to its SAML
        // settings page; any entry makes the note apply.
        List<UpgradeNote.Affected> affected = saml(instance, SamlIdpConfiguration::isEncryptedAssertionsRequired,
                idp -> "providers/" + idp.getId() + "/samlsettings");
        return new UpgradeNote(
                "encrypted-saml-assertions",
                V8_16_0,
                "Encrypted SAML assertions",
                "Assertions encrypted with RSA-1_5 key transport or a CBC block cipher (AES-CBC, Triple DES) are no longer accepted by default.",
                "Log in through each identity provider listed. If logins fail with " + "KSSO-C8VBOH42GK"
                        + ", configure the identity provider to use AES-GCM and RSA-OAEP, stop requiring encrypted assertions, "
                        + "or turn on allowWeakSamlEncryptionAlgorithms on the Dark Features page.",
                "dark-features",
                affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.APPLIES,
                affected)
                .withLogCodes("KSSO-C8VBOH42GK");
    }

    private static UpgradeNote httpMetadata(Instance instance) {
        List<UpgradeNote.Affected> affected = saml(instance,
                idp -> StringUtils.startsWithIgnoreCase(idp.getMetadataUrl(), "http://"),
                idp -> "providers/" + idp.getId() + "/metadata");
        return new UpgradeNote(
                "saml-metadata-https",
                V8_16_0,
                "SAML metadata over HTTPS only",
                "Identity provider metadata is only fetched over HTTPS. Metadata URLs starting with http:// "
                        + "are no longer refreshed, so certificate changes at the identity provider are not picked up.",
                "Change the metadata URL of each identity provider listed to https://, or upload its metadata manually "
                        + "and keep it up to date. If an identity provider can only serve its metadata over http, turn on "
                        + "allowHttpSamlMetadata on the Dark Features page.",
                "dark-features",
                affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.APPLIES,
                affected);
    }

    private static UpgradeNote samlIssuer(Instance instance) {
        // Every SAML provider is affected, so the note is a check whenever at least one SAML
        // provider exists; each links to its test page.
        List<UpgradeNote.Affected> affected = saml(instance, idp -> true,
                idp -> "providers/" + idp.getId() + "/test");
        return new UpgradeNote(
                "saml-issuer",
                V8_16_0,
                "SAML issuer must match the entity ID",
                "The issuer of a SAML response must match the identity provider's entity ID. An identity provider "
                        + "without a stored entity ID stores it at its first login.",
                "Log in through each SAML identity provider listed. If logins fail with " + "KSSO-FYVKRCPHG9"
                        + " because the identity provider's entity ID has changed, update its metadata in Obredor SSO. "
                        + "If an identity provider legitimately uses several issuers, "
                        + "turn on allowAnySamlIssuer on the Dark Features page.",
                "dark-features",
                affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.CHECK,
                affected)
                .withLogCodes("KSSO-FYVKRCPHG9");
    }

    private static UpgradeNote samlSingleAssertion(Instance instance) {
        // Same selection as the issuer note: all SAML providers, linked to their test pages.
        List<UpgradeNote.Affected> affected = saml(instance, idp -> true,
                idp -> "providers/" + idp.getId() + "/test");
        return new UpgradeNote(
                "saml-single-assertion",
                V8_16_0,
                "One assertion per SAML response",
                "A SAML response may carry only one assertion.",
                "Log in through each SAML identity provider listed. If logins fail with " + "KSSO-88PIZI3ECM"
                        + ", configure the identity provider to send a single assertion, "
                        + "or turn on allowMultipleSamlAssertions on the Dark Features page.",
                "dark-features",
                affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.CHECK,
                affected)
                .withLogCodes("KSSO-88PIZI3ECM");
    }

    private static UpgradeNote samlBaseUrl(Instance instance) {
        // Again all SAML providers; the change text embeds the snapshot's base URL.
        List<UpgradeNote.Affected> affected = saml(instance, idp -> true,
                idp -> "providers/" + idp.getId() + "/test");
        return new UpgradeNote(
                "saml-base-url",
                V8_16_0,
                "SAML responses addressed to the base URL",
                "The recipient, destination and audience of a SAML response must be this service provider's "
                        + "address on the base URL, " + instance.baseUrl + ".",
                "Log in through each SAML identity provider listed. If logins fail with " + "KSSO-G9C6H7ZA9Z"
                        + ", configure the identity provider with the addresses on the base URL, "
                        + "or, if it must use another host name, add that base URL to additionalSamlBaseUrls "
                        + "on the Dark Features page.",
                "dark-features",
                affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.CHECK,
                affected)
                .withLogCodes("KSSO-G9C6H7ZA9Z");
    }

    private static UpgradeNote browserBinding(Instance instance) {
        // && binds tighter than ||, so any OIDC provider makes this a check, while a SAML provider
        // does so only when the base URL uses HTTPS. No providers are listed.
        boolean applies = instance.idps.stream().anyMatch(idp ->
                idp.isOidc() || idp.isSaml() && instance.httpsBaseUrl);
        return new UpgradeNote(
                "browser-bound-logins",
                V8_16_0,
                "Logins finish in the browser that started them",
                "A login started from " + instance.productName + " must be finished in the same browser and "
                        + "on the base URL's host name. For SAML this applies when the base URL uses HTTPS. "
                        + "Safari 12 and older cannot finish such logins.",
                "Check whether users reach " + instance.productName + " on other host names than the base URL, such as "
                        + "a short intranet name, and redirect those to the base URL. The checks can be turned off on "
                        + "the Dark Features page.",
                "dark-features",
                applies ? UpgradeNote.Status.CHECK : UpgradeNote.Status.NOT_APPLICABLE,
                Collections.emptyList())
                .withLogCodes("KSSO-RJKUDRKRBO", "KSSO-7QX4WN2MZD");
    }

    private static UpgradeNote oidcRequireMfa(Instance instance) {
        // Selects OIDC providers with MFA both supported and required, whose kind gets an empty
        // result from getOidcLibRepresentation; each links to its MFA page.
        List<UpgradeNote.Affected> affected = oidc(instance,
                idp -> idp.mfaSupported() && idp.mfaRequired()
                        && OidcIdpConfiguration.getOidcLibRepresentation(idp.getKind()).isEmpty());
        return new UpgradeNote(
                "oidc-require-mfa",
                V8_16_0,
                "Require MFA for OpenID Connect",
                "With Require MFA on, the ID token's amr claim must contain the required values, \"mfa\" "
                        + "unless other values are configured.",
                "Log in through each identity provider listed. If logins fail with " + "KSSO-SC45AM95L3"
                        + ", make the identity provider send these values, or set 'Required amr values' on its Enforce MFA page.",
                null,
                affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.APPLIES,
                affected)
                .withLogCodes("KSSO-SC45AM95L3");
    }

    private static UpgradeNote githubRequireMfa(Instance instance) {
        // Picks GitHub-kind OIDC providers with MFA required; mfaSupported is not checked.
        List<UpgradeNote.Affected> affected = oidc(instance,
                idp -> idp.getKind() == IdpConfiguration.Kind.GITHUB && idp.mfaRequired());
        return new UpgradeNote(
                "github-require-mfa",
                V8_16_0,
                "Require MFA for GitHub",
                "GitHub sign-in does not report how the user authenticated, so Require MFA is not supported "
                        + "for GitHub identity providers and is shown as off. Logins are not affected.",
                "Require two-factor authentication in your GitHub organization instead.",
                null,
                affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.APPLIES,
                affected);
    }

    private static UpgradeNote proxyCount(Instance instance) {
        // Depends only on behindProxy; no providers are listed.
        return new UpgradeNote(
                "proxy-count",
                V8_16_0,
                "Number of proxy servers",
                "With \"" + instance.productName + " is fronted by a proxy server\" on, "
                        + "the client IP used for IP restrictions is read from X-Forwarded-For according to a new "
                        + "setting: the number of proxy servers, 1 by default.",
                "Count the proxy servers between users and " + instance.productName + ", including CDNs and load "
                        + "balancers, and set that number on the proxy page.",
                "proxy-rule",
                instance.behindProxy ? UpgradeNote.Status.CHECK : UpgradeNote.Status.NOT_APPLICABLE,
                Collections.emptyList());
    }

    private static UpgradeNote traditionalLogin(Instance instance) {
        // On Jira the texts also name its session login resource.
        String change = "Prevent traditional login also covers REST password logins on every API version"
                + (instance.jira ? ", including Jira's POST /rest/auth/1/session." : ".");
        // Both texts switch on the jira flag, so the same note ID carries different wording on
        // Jira and on other hosts.
        String action = (instance.jira
                ? "Search the access logs for POST /rest/auth/1/session. Integrations found there"
                : "Integrations that log in with a username and password")
                + " need an API token or an account allowed to use traditional login.";
        // The status is a check only when traditional login is prevented; the texts are built even
        // when the note does not apply.
        return new UpgradeNote(
                "prevent-traditional-login",
                V8_16_0,
                "Prevent traditional login",
                change,
                action,
                "disableLogin",
                instance.traditionalLoginPrevented ? UpgradeNote.Status.CHECK : UpgradeNote.Status.NOT_APPLICABLE,
                Collections.emptyList());
    }

    private static UpgradeNote headerAuth(Instance instance) {
        // A check whenever the header allowed list is set; no providers are listed.
        return new UpgradeNote(
                "header-authentication",
                V8_16_0,
                "HTTP header authentication",
                "HTTP header authentication always compares the address of the server connecting to "
                        + instance.productName + " with the allowed list.",
                "Log in through the gateway, and check that the allowed list contains the gateway's own address.",
                "usernameFromHeader",
                instance.headerAuth ? UpgradeNote.Status.CHECK : UpgradeNote.Status.NOT_APPLICABLE,
                Collections.emptyList());
    }

    private static UpgradeNote pinnedTls(Instance instance) {
        // Takes every provider with a non-blank TLS fingerprint, SAML or not. SAML providers link
        // to their metadata page, and all others link to their OIDC settings page.
        List<UpgradeNote.Affected> affected = instance.idps.stream()
                .filter(idp -> StringUtils.isNotBlank(idp.getTlsFingerprint()))
                .map(idp -> new UpgradeNote.Affected(idp.getName(),
                        "providers/" + idp.getId() + (idp.isSaml() ? "/metadata" : "/oidcsettings")))
                .collect(Collectors.toList());
        return new UpgradeNote(
                "pinned-tls-certificates",
                V8_16_0,
                "Pinned TLS certificates",
                "A TLS certificate pinned for an identity provider's metadata or discovery URL must be the "
                        + "server's own certificate, or one in the chain that issued it.",
                "Refresh the metadata or discovery of each identity provider listed. "
                        + "If the certificate is refused, pin the certificate the server presents.",
                null,
                affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.CHECK,
                affected);
    }

    /**
     * Keeps the SAML providers, applies the note's filter and path, and turns each into a name and
     * link pair in list order. The cast relies on every provider reporting isSaml being a
     * SamlIdpConfiguration; any other class would make it throw ClassCastException.
     */
    private static List<UpgradeNote.Affected> saml(Instance instance,
            Predicate<SamlIdpConfiguration> filter, Function<SamlIdpConfiguration, String> path) {
        return instance.idps.stream()
                .filter(IdpConfiguration::isSaml)
                .map(SamlIdpConfiguration.class::cast)
                .filter(filter)
                .map(idp -> new UpgradeNote.Affected(idp.getName(), path.apply(idp)))
                .collect(Collectors.toList());
    }

    /**
     * Same pattern for OIDC providers, but the link always points to the provider's MFA page,
     * which both MFA notes share.
     */
    private static List<UpgradeNote.Affected> oidc(Instance instance, Predicate<OidcIdpConfiguration> filter) {
        return instance.idps.stream()
                .filter(IdpConfiguration::isOidc)
                .map(OidcIdpConfiguration.class::cast)
                .filter(filter)
                .map(idp -> new UpgradeNote.Affected(idp.getName(), "providers/" + idp.getId() + "/mfa"))
                .collect(Collectors.toList());
    }
}
