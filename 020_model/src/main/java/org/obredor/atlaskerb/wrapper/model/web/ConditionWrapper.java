package org.obredor.atlaskerb.wrapper.model.web;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

public interface ConditionWrapper {

    /**
     * Initialises the condition with its parameters.
     * @param params containing necessary parameters for the condition
     * @throws PluginParseException if parameters were found to be invalid
     */
    void init(Map<String, String> params) throws PluginParseException;

    boolean shouldDisplay(Map<String, Object> context);

    /**
     * Takes the same context map as shouldDisplay. The interface itself does not tie the two
     * results together.
     */
    boolean shouldDisplayInternal(Map<String, Object> context);

}
