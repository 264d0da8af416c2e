/*
 * Immutable holder of one identity provider's login redirect settings: the redirect policy, the
 * group and user-directory matching rules, and the login-hint, visibility and logout flags. Values
 * are set once through either constructor and read through getters, and asJson renders them as a
 * JSON object for the DebugInfo output.
 */
package org.obredor.atlaskerb.saml.login;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.debuginfo.DebugInfo;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

public class RedirectProperties implements DebugInfo {

    private final IdpConfiguration.RedirectPolicy redirectPolicy;
    /**
     * Group names matched under groupMatchingPolicy. The caller's set is stored as given, so this
     * object and the caller share it.
     */
    private final Set<String> redirectGroups;
    private final boolean sendLoginHint;
    private final boolean redirectWhenUserIsNotFound;
    private final boolean knownAutoRedirect;
    private final boolean visible;
    private final boolean ssoOnLogout;
    /**
     * Directory ids matched under directoryMatchingPolicy. Like redirectGroups, the set is held by
     * reference.
     */
    private final Set<Long> matchedUserDirectoryIds;
    private final IdpConfiguration.MatchingPolicy groupMatchingPolicy;
    private final IdpConfiguration.MatchingPolicy directoryMatchingPolicy;

    /**
     * The argument order differs from the field order: redirectWhenUserIsNotFound comes last,
     * after the two matching policies, so positional callers must keep that order.
     */
    public RedirectProperties(IdpConfiguration.RedirectPolicy redirectPolicy, Set<String> redirectGroups,
                              boolean sendLoginHint, boolean knownAutoRedirect, boolean visible, boolean ssoOnLogout,
                              Set<Long> matchedUserDirectoryIds,
                              IdpConfiguration.MatchingPolicy groupMatchingPolicy,
                              IdpConfiguration.MatchingPolicy directoryMatchingPolicy, boolean redirectWhenUserIsNotFound) {
        this.redirectPolicy = redirectPolicy;
        this.redirectGroups = redirectGroups;
        this.sendLoginHint = sendLoginHint;
        this.knownAutoRedirect = knownAutoRedirect;
        this.visible = visible;
        this.ssoOnLogout = ssoOnLogout;
        this.matchedUserDirectoryIds = matchedUserDirectoryIds;
        this.groupMatchingPolicy = groupMatchingPolicy;
        this.directoryMatchingPolicy = directoryMatchingPolicy;
        this.redirectWhenUserIsNotFound = redirectWhenUserIsNotFound;
    }

    /**
     * Copies through the other object's getters. Since those getters return the fields directly,
     * both objects share the same redirectGroups and matchedUserDirectoryIds sets.
     */
    public RedirectProperties(RedirectProperties otherRedirectProperties) {
        this.redirectPolicy = otherRedirectProperties.getRedirectPolicy();
        this.redirectGroups = otherRedirectProperties.getRedirectGroups();
        this.sendLoginHint = otherRedirectProperties.isSendLoginHint();
        this.knownAutoRedirect = otherRedirectProperties.isKnownAutoRedirect();
        this.visible = otherRedirectProperties.isVisible();
        this.matchedUserDirectoryIds = otherRedirectProperties.getMatchedUserDirectoryIds();
        this.groupMatchingPolicy = otherRedirectProperties.getGroupMatchingPolicy();
        this.directoryMatchingPolicy = otherRedirectProperties.getDirectoryMatchingPolicy();
        this.ssoOnLogout = otherRedirectProperties.isSsoOnLogout();
        this.redirectWhenUserIsNotFound = otherRedirectProperties.isRedirectWhenUserIsNotFound();
    }

    public IdpConfiguration.RedirectPolicy getRedirectPolicy() {
        return redirectPolicy;
    }

    public Set<String> getRedirectGroups() {
        return redirectGroups;
    }

    public boolean isSendLoginHint() {
        return sendLoginHint;
    }

    public boolean isRedirectWhenUserIsNotFound() {
        return redirectWhenUserIsNotFound;
    }

    public boolean isKnownAutoRedirect() {
        return knownAutoRedirect;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSsoOnLogout() {
        return ssoOnLogout;
    }

    public Set<Long> getMatchedUserDirectoryIds() {
        return matchedUserDirectoryIds;
    }

    public IdpConfiguration.MatchingPolicy getGroupMatchingPolicy() {
        return groupMatchingPolicy;
    }

    public IdpConfiguration.MatchingPolicy getDirectoryMatchingPolicy() {
        return directoryMatchingPolicy;
    }

    @Override
    public JSONObject asJson() {
        final JSONObject json = new JSONObject();
        // name() is called on the policy, so a null redirectPolicy throws NullPointerException
        // here.
        json.put("redirectPolicy", getRedirectPolicy().name());
        // Group names become a JSON array. The directory ids and matching policies below are
        // passed to put as they are, leaving their rendering to the JSON library.
        json.put("redirectGroups", new JSONArray(getRedirectGroups()));
        json.put("sendLoginHint", isSendLoginHint());
        json.put("knownAutoRedirect", isKnownAutoRedirect());
        json.put("visible", isVisible());
        json.put("matchedUserDirectoryIds", getMatchedUserDirectoryIds());
        json.put("groupMatchingPolicy", getGroupMatchingPolicy());
        json.put("directoryMatchingPolicy", getDirectoryMatchingPolicy());
        json.put("redirectWhenUserIsNotFound", isRedirectWhenUserIsNotFound());
        json.put("ssoOnLogout", isSsoOnLogout());
        return json;
    }

}
