/*
 * Records required web resources by module key and renders them for a URL mode.
 */
package org.obredor.atlaskerb.wrapper.model.webresource;

public interface WebResourceManagerWrapper {

    void requireResource(String moduleKey);

    String getRequiredResources(UrlModeWrapper urlMode) throws IllegalArgumentException;
}
