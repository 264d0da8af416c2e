/*
 * Passes each API token setting straight through to KerbConfManager, with no validation, caching
 * or conversion of its own, and names the stored configuration keys in an enum.
 */
package org.obredor.atlaskerb.apitokens;

import java.util.List;

import org.obredor.atlaskerb.KerbConfManager;

/**
 * Gets and stores the configuration options for api tokens, delegating to the KerbConfManager.
 */
public class ApiTokenConfManager {
    private final KerbConfManager kerbConfManager;

    public ApiTokenConfManager(KerbConfManager kerbConfManager) {
        this.kerbConfManager = kerbConfManager;
    }

    /**
     * Maps each setting to its stored key string; the legacy and current IP list keys are separate
     * entries, so both spellings can be addressed.
     */
    public enum API_TOKEN_KEYS {
        API_TOKENS_ENABLED("apiTokensEnabled"),
        USER_API_TOKEN_ENABLED("userApiTokenEnabled"),
        API_TOKEN_USER_PERMISSION("apiTokenUserPermission"),
        API_TOKEN_ALLOWED_USER_GROUPS("apiTokenAllowedUserGroups"),
        LEGACY_API_TOKEN_IP_BLOCKEDLIST("apiTokenIpBlacklist"),
        LEGACY_API_TOKEN_IP_UNBLOCKEDLIST("apiTokenIpWhitelist"),
        API_TOKEN_IP_BLOCKEDLIST("version5ApiTokenIpBlockedList"),
        API_TOKEN_IP_UNBLOCKEDLIST("version5ApiTokenIpUnblockedList"),
        API_TOKEN_IP_RESTRICTION_TYPE("apiTokenIpRestrictionType"),
        API_TOKEN_USER_MAX_TIME_RESTRICTION("apiTokensUserMaxTimeRestriction");

        public final String key;

        API_TOKEN_KEYS(String key) {
            this.key = key;
        }

        /**
         * Exact, case-sensitive match of the stored key:
         * API_TOKENS_ENABLED.hasAlias("apiTokensEnabled") is true, while "ApiTokensEnabled" or
         * null give false.
         */
        public boolean hasAlias(String alias) {
            return this.key.equals(alias);
        }
    }

    public boolean isApiTokensEnabled() {
        return kerbConfManager.isApiTokensEnabled();
    }

    public void setApiTokensEnabled(boolean value) {
        kerbConfManager.setApiTokensEnabled(value);
    }

    public ApiTokenUtil.TokenUserPermission getApiTokenUserPermission() {
        return kerbConfManager.getApiTokenUserPermission();
    }

    public void setApiTokenUserPermission(ApiTokenUtil.TokenUserPermission value) {
        kerbConfManager.setApiTokenUserPermission(value);
    }

    public List<String> getApiTokenAllowedUserGroups() {
        return kerbConfManager.getApiTokenAllowedUserGroups();
    }

    /**
     * Takes the groups as one comma-separated string, while the getter returns a List; this class
     * does no splitting or joining itself.
     */
    public void setApiTokenAllowedUserGroups(String commaSeparatedAllowedGroups) {
        kerbConfManager.setApiTokenAllowedUserGroups(commaSeparatedAllowedGroups);
    }

    /**
     * The IP lists are written as single strings and passed on unchanged.
     */
    public void setApiTokenIpUnblockedList(String unblockedlist) {
        kerbConfManager.setApiTokenIpUnblockedList(unblockedlist);
    }

    public void setApiTokenIpBlockedList(String blockedlist) {
        kerbConfManager.setApiTokenIpBlockedList(blockedlist);
    }

    public void setApiTokenIpRestrictionType(KerbConfManager.IpRestrictionType ipRestrictionType) {
        kerbConfManager.setApiTokenIpRestrictionType(ipRestrictionType);
    }


}
