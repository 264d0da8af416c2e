package org.obredor.atlaskerb.wrapper.model.webresource;

/**
 * Abstraction layer that is supposed to hide certain details in web resources/WRM that can change between versions.
 */
public interface QueryParamWrapperAPI {
    /**
     * Only string values are exposed, matching the String value taken by addToQueryString.
     */
    String get(String key);
}
