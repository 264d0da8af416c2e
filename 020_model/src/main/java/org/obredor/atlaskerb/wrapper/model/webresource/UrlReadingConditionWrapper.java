package org.obredor.atlaskerb.wrapper.model.webresource;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

public interface UrlReadingConditionWrapper {

    /**
     * Initialises the condition with its parameters.
     * @param params containing necessary parameters for the condition
     * @throws PluginParseException if parameters were found to be invalid
     */
    void init(Map<String, String> params) throws PluginParseException;

    /**
     * Adds the data this condition depends on to the URL being built.
     * @param urlBuilder the builder to append to
     */
    void addToUrlInternal(UrlBuilderWrapper urlBuilder);

    /**
     * Receives only query parameters, not a context map as ConditionWrapper does. Its inputs are
     * limited to what the URL carries.
     */
    boolean shouldDisplayInternal(QueryParamWrapper queryParams);
}
