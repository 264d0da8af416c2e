package org.obredor.atlaskerb.wrapper.model.webresource;

/**
 * Abstraction layer that is supposed to hide certain UrlMode details that can change between versions.
 */
public enum UrlModeWrapper {
    /**
     * Passed to getRequiredResources to choose how generated resource URLs are formed.
     */
    ABSOLUTE, // http://<server>:<port>/<contextpath>/download/resources/<webres_key>:<module_key>/<HASH>/<file_path>
    RELATIVE, // /<contextpath>/download/resources/<webres_key>:<module_key>/<HASH>/<file_path>
    AUTO      // WRM determines whether to generate relative or absolute urls depending on the request parameters.
}
