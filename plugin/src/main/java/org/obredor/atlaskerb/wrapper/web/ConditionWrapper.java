/*
 * Adapts the platform web-item condition so that subclasses decide visibility in
 * shouldDisplayInternal, which receives the same parameter map that shouldDisplay gets.
 */
package org.obredor.atlaskerb.wrapper.web;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.obredor.atlaskerb.wrapper.model.web.ConditionWrapperAPI;

public abstract class ConditionWrapper implements ConditionWrapperAPI, Condition {
    /**
     * Module parameters are ignored here, so a subclass that needs them has to override init.
     */
    public void init(Map<String, String> map) throws PluginParseException {

    }

    public boolean shouldDisplay(Map<String, Object> parameters) {
        return shouldDisplayInternal(parameters);
    }

    public abstract boolean shouldDisplayInternal(Map<String, Object> parameters);
}
