/*
 * Contract for a display condition, configured from string parameters by init and then asked, with
 * a context map, whether to display.
 */
package org.obredor.atlaskerb.wrapper.model.web;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

public interface ConditionWrapperAPI {

    public void init(Map<String, String> params) throws PluginParseException;
    public boolean shouldDisplay(Map<String, Object> context);
    public boolean shouldDisplayInternal(Map<String, Object> context);
}
