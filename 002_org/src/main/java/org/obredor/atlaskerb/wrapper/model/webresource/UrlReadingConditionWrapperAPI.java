/*
 * Contract for a condition configured by init that writes into a URL builder and decides display
 * from query parameters.
 */
package org.obredor.atlaskerb.wrapper.model.webresource;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

public interface UrlReadingConditionWrapperAPI {

    void init(Map<String, String> params) throws PluginParseException;
    void addToUrlInternal(UrlBuilderWrapperAPI urlBuilder);
    boolean shouldDisplayInternal(QueryParamWrapperAPI queryParams);
}
