package org.obredor.atlaskerb.wrapper.model.webresource;

/**
 * Abstraction layer that is supposed to hide certain details in web resources/WRM that can change between versions.
 */
public interface WebResourceManagerWrapperAPI {
    void requireResource(String resourceKey);

    /**
     * Declares IllegalArgumentException, so callers passing a url mode should be ready for it.
     */
    String getRequiredResources(UrlModeWrapper urlMode) throws IllegalArgumentException;
}
