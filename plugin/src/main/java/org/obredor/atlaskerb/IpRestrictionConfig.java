/*
 * Reads the IP restriction settings from plugin settings once, in the constructor, and turns them
 * into four IpRestrictionFilter instances: global, REST, API token and basic auth. Each scope has
 * a restriction type and a blocked and an unblocked address list. The REST filter wraps the global
 * filter, so an unrestricted REST setting falls back to the global decision. The getters return
 * the parsed lists and filters as they were built. Nothing is read from settings after
 * construction, so a settings change takes effect only through a new instance.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.pluginsettings.PluginSettings;

import io.vavr.control.Option;

import org.obredor.atlaskerb.utils.ListParseUtils;

public class IpRestrictionConfig {

    /**
     * Global scope type; it is UNRESTRICTED when the setting is absent.
     */
    private final KerbConfManager.IpRestrictionType globalRestrictionType;
    private String[] oldGlobalIpBlockedlist;
    private String[] oldGlobalIpUnblockedlist;
    private final String[] globalIpBlockedlist;
    private final String[] globalIpUnblockedlist;
    /**
     * Global filter, which the REST filter also uses as its parent.
     */
    private final IpRestrictionFilter globalFilter;

    private final KerbConfManager.IpRestrictionType restRestrictionType;
    private String[] oldRestIpBlockedlist;
    private String[] oldRestIpUnblockedlist;
    private final String[] restIpBlockedlist;
    private final String[] restIpUnblockedlist;
    /**
     * Inheriting filter that defers to globalFilter whenever restRestrictionType is UNRESTRICTED.
     */
    private final IpRestrictionFilter restFilter;

    private final KerbConfManager.IpRestrictionType apiTokenRestrictionType;
    private String[] oldApiTokenIpBlockedList;
    private String[] oldApiTokenIpUnblockedList;
    private final String[] apiTokenIpBlockedList;
    private final String[] apiTokenIpUnblockedList;
    private final IpRestrictionFilter apiTokenFilter;

    private final KerbConfManager.IpRestrictionType basicAuthIpRestrictionType;
    /**
     * Newline-separated basic auth lists. They are parsed and returned by the deprecated getters,
     * but basicAuthFilter does not use them; it uses the comma-separated strict or open lists.
     */
    private final String[] basicAuthIpBlockedList;
    private final String[] basicAuthIpStrictBlockedList;
    private final String[] basicAuthIpStrictUnblockedList;
    private final String[] basicAuthIpOpenBlockedList;
    private final String[] basicAuthIpOpenUnblockedList;
    private final String[] basicAuthIpUnblockedList;
    private final IpRestrictionFilter basicAuthFilter;

    public IpRestrictionConfig(PluginSettings settings) {
        // A missing setting gives an empty Option, so the type defaults to UNRESTRICTED; only a
        // stored value goes through parseConfigValue.
        globalRestrictionType = Option.of((String) settings.get(KerbConfManager.KEYS.GLOBAL_IP_RESTRICTION_TYPE.key))
                .map(KerbConfManager.IpRestrictionType::parseConfigValue)
                .getOrElse(KerbConfManager.IpRestrictionType.UNRESTRICTED);
        // The global and REST lists are stored newline-separated, unlike the comma-separated basic
        // auth strict and open lists.
        globalIpBlockedlist =ListParseUtils.parseArrayFromNewlines((String) settings.get(KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST.key));
        globalIpUnblockedlist =ListParseUtils.parseArrayFromNewlines((String) settings.get(KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST.key));
        // The filter takes the unblocked list first and the blocked list second; swapping them
        // would invert every OPEN and STRICT decision.
        globalFilter = new IpRestrictionFilter(globalIpUnblockedlist,
                globalIpBlockedlist,
                globalRestrictionType);

        restRestrictionType = Option.of((String) settings.get(KerbConfManager.KEYS.REST_IP_RESTRICTION_TYPE.key))
                .map(KerbConfManager.IpRestrictionType::parseConfigValue)
                .getOrElse(KerbConfManager.IpRestrictionType.UNRESTRICTED);
        restIpBlockedlist =ListParseUtils.parseArrayFromNewlines((String) settings.get(KerbConfManager.KEYS.REST_IP_BLOCKEDLIST.key));
        restIpUnblockedlist =ListParseUtils.parseArrayFromNewlines((String) settings.get(KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST.key));
        // This must be built after globalFilter, which it takes as its parent. When the REST type
        // is UNRESTRICTED, a REST request is judged by the global type and lists rather than
        // simply admitted.
        restFilter = new IpRestrictionFilter.InheritingFilter(restIpUnblockedlist,
                restIpBlockedlist,
                restRestrictionType,
                globalFilter);

        apiTokenRestrictionType = Option.of((String) settings.get(KerbConfManager.KEYS.API_TOKEN_IP_RESTRICTION_TYPE.key))
                .map(KerbConfManager.IpRestrictionType::parseConfigValue)
                .getOrElse(KerbConfManager.IpRestrictionType.UNRESTRICTED);
        apiTokenIpBlockedList = ListParseUtils.parseArrayFromNewlines((String) settings.get(KerbConfManager.KEYS.API_TOKEN_IP_BLOCKEDLIST.key));
        apiTokenIpUnblockedList = ListParseUtils.parseArrayFromNewlines((String) settings.get(KerbConfManager.KEYS.API_TOKEN_IP_UNBLOCKEDLIST.key));
        // A plain filter with no parent, so an UNRESTRICTED API token type admits every address
        // whatever the global setting is.
        apiTokenFilter = new IpRestrictionFilter(apiTokenIpUnblockedList,
                apiTokenIpBlockedList,
                apiTokenRestrictionType);

        // Basic auth defaults to STRICT when no type is configured
        basicAuthIpRestrictionType = Option.of((String) settings.get(KerbConfManager.KEYS.BASIC_AUTH_IP_RESTRICTION_TYPE.key))
                .map(KerbConfManager.IpRestrictionType::parseConfigValue)
                .getOrElse(KerbConfManager.IpRestrictionType.STRICT);
        // Strict mode and open mode each have their own pair of comma-separated lists; the branch
        // below picks one pair by type.
        basicAuthIpStrictBlockedList = ListParseUtils.parseArrayFromCommaSeparated((String) settings.get(KerbConfManager.KEYS.BASIC_AUTH_IP_STRICT_BLOCKEDLIST.key));
        basicAuthIpStrictUnblockedList = ListParseUtils.parseArrayFromCommaSeparated((String) settings.get(KerbConfManager.KEYS.BASIC_AUTH_IP_STRICT_UNBLOCKEDLIST.key));
        basicAuthIpOpenBlockedList = ListParseUtils.parseArrayFromCommaSeparated((String) settings.get(KerbConfManager.KEYS.BASIC_AUTH_IP_OPEN_BLOCKEDLIST.key));
        basicAuthIpOpenUnblockedList = ListParseUtils.parseArrayFromCommaSeparated((String) settings.get(KerbConfManager.KEYS.BASIC_AUTH_IP_OPEN_UNBLOCKEDLIST.key));
        basicAuthIpUnblockedList = ListParseUtils.parseArrayFromNewlines((String) settings.get(KerbConfManager.KEYS.BASIC_AUTH_IP_UNBLOCKEDLIST.key));
        basicAuthIpBlockedList = ListParseUtils.parseArrayFromNewlines((String) settings.get(KerbConfManager.KEYS.BASIC_AUTH_IP_BLOCKEDLIST.key));

        // OPEN selects the open lists. Every other type, including the STRICT default, uses the
        // strict lists. Under UNRESTRICTED the filter ignores whichever lists it holds.
        if(KerbConfManager.IpRestrictionType.OPEN.equals(basicAuthIpRestrictionType)){
            basicAuthFilter =  new IpRestrictionFilter(basicAuthIpOpenUnblockedList,
                    basicAuthIpOpenBlockedList,
                    basicAuthIpRestrictionType);
        } else {
            // Strict or any other restriction type
            basicAuthFilter =  new IpRestrictionFilter(basicAuthIpStrictUnblockedList,
                    basicAuthIpStrictBlockedList,
                    basicAuthIpRestrictionType);
        }
    }

    public IpRestrictionFilter getGlobalIpFilter() {
        return globalFilter;
    }

    /**
     * Returns the same array instance that globalFilter holds, so writing into it changes that
     * filter's decisions.
     */
    public String[] getGlobalIpBlockedList() {
        return globalIpBlockedlist;
    }

    public String[] getGlobalIpUnblockedList() {
        return globalIpUnblockedlist;
    }

    public KerbConfManager.IpRestrictionType getGlobalRestrictionType() {
        return globalRestrictionType;
    }

    public IpRestrictionFilter getRestIpFilter() {
        return restFilter;
    }

    public KerbConfManager.IpRestrictionType getRestRestrictionType() {
        return restRestrictionType;
    }

    public String[] getRestIpBlockedList() {
        return restIpBlockedlist;
    }

    public String[] getRestIpUnblockedList() {
        return restIpUnblockedlist;
    }

    public KerbConfManager.IpRestrictionType getApiTokenRestrictionType() {
        return apiTokenRestrictionType;
    }

    public String[] getApiTokenIpBlockedList() {
        return apiTokenIpBlockedList;
    }

    public String[] getApiTokenIpUnblockedList() {
        return apiTokenIpUnblockedList;
    }
    public IpRestrictionFilter getApiTokenFilter() {
        return apiTokenFilter;
    }

    public KerbConfManager.IpRestrictionType getBasicAuthIpRestrictionType() {
        return basicAuthIpRestrictionType;
    }

    /**
     * Returns the newline-separated list, which basicAuthFilter never consults.
     */
    @Deprecated
    public String[] getBasicAuthIpBlockedList() {
        return basicAuthIpBlockedList;
    }
    @Deprecated
    public String[] getBasicAuthIpUnblockedList() {
        return basicAuthIpUnblockedList;
    }
    public String[] getBasicAuthIpStrictBlockedList() {
        return basicAuthIpStrictBlockedList;
    }
    public String[] getBasicAuthIpStrictUnblockedList() {
        return basicAuthIpStrictUnblockedList;
    }
    public String[] getBasicAuthIpOpenBlockedList() {
        return basicAuthIpOpenBlockedList;
    }
    public String[] getBasicAuthIpOpenUnblockedList() {
        return basicAuthIpOpenUnblockedList;
    }

    /**
     * Built from whichever list pair the type selected at construction.
     */
    public IpRestrictionFilter getBasicAuthFilter() {
        return basicAuthFilter;
    }

}
