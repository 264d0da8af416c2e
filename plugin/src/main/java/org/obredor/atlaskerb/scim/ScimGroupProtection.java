package org.obredor.atlaskerb.scim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * How one SCIM tenant may touch the host's groups. Admin groups (the host's privileged groups plus
 * the extra ones) are protected when protectAdminGroups is set; blocked groups always are. A SCIM
 * group with a protected name becomes a shadow group named prefix + name when a prefix is set.
 */
public class ScimGroupProtection {

    private static final Pattern PREFIX = Pattern.compile("[A-Za-z0-9 ._:\\-]{1,40}");

    private final boolean protectAdminGroups;
    private final List<String> extraAdminGroups;
    private final List<String> blockedGroups;
    private final String shadowGroupPrefix;
    private final boolean softCleanMemberships;

    public ScimGroupProtection(boolean protectAdminGroups, List<String> extraAdminGroups, List<String> blockedGroups,
                               String shadowGroupPrefix, boolean softCleanMemberships) {
        this.protectAdminGroups = protectAdminGroups;
        this.extraAdminGroups = extraAdminGroups == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(extraAdminGroups));
        this.blockedGroups = blockedGroups == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(blockedGroups));
        this.shadowGroupPrefix = StringUtils.defaultString(shadowGroupPrefix);
        this.softCleanMemberships = softCleanMemberships;
    }

    /**
     * Nothing protected, no shadowing, no soft-clean.
     */
    public static ScimGroupProtection none() {
        return new ScimGroupProtection(false, null, null, "", false);
    }

    public boolean isProtectAdminGroups() { return protectAdminGroups; }
    public List<String> getExtraAdminGroups() { return extraAdminGroups; }
    public List<String> getBlockedGroups() { return blockedGroups; }
    public String getShadowGroupPrefix() { return shadowGroupPrefix; }
    public boolean isSoftCleanMemberships() { return softCleanMemberships; }

    /**
     * True when some group is protected and a prefix for shadow groups is set.
     */
    public boolean isShadowingEnabled() {
        return (protectAdminGroups || !blockedGroups.isEmpty()) && StringUtils.isNotBlank(shadowGroupPrefix);
    }

    /**
     * Returns null for a valid prefix (an empty one turns shadowing off), else the message to show.
     */
    public static String validateShadowGroupPrefix(String prefix) {
        if (StringUtils.isEmpty(prefix) || PREFIX.matcher(prefix).matches()) {
            return null;
        }
        return "The shadow group prefix may have at most 40 characters: letters, digits, space, '.', '_', ':' and '-'.";
    }

    /**
     * One name per line; lines are trimmed, blank lines and repeats dropped.
     */
    public static List<String> parseLines(String text) {
        List<String> result = new ArrayList<>();
        for (String line : StringUtils.defaultString(text).split("\\r?\\n")) {
            String name = line.trim();
            if (!name.isEmpty() && !result.contains(name)) {
                result.add(name);
            }
        }
        return result;
    }

    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        json.put("protectAdminGroups", protectAdminGroups);
        json.put("extraAdminGroups", extraAdminGroups);
        json.put("blockedGroups", blockedGroups);
        json.put("shadowGroupPrefix", shadowGroupPrefix);
        json.put("softCleanMemberships", softCleanMemberships);
        return json;
    }

    @Override
    public String toString() {
        return asJson().toString();
    }
}
