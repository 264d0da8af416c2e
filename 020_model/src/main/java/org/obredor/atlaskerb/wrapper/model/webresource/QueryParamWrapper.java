/*
 * Looks up a query-string parameter value by key for URL-reading conditions.
 */
package org.obredor.atlaskerb.wrapper.model.webresource;

public interface QueryParamWrapper {

    String get(String key);
}
