package org.obredor.atlaskerb.wrapper.web;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.obredor.atlaskerb.wrapper.model.web.ConditionWrapper;

/**
 * Adapts the Atlassian Condition API to a ConditionWrapper by delegating to shouldDisplayInternal.
 */
public abstract class ConditionWrapperImpl implements Condition, ConditionWrapper {

    /**
     * Configuration parameters are ignored by default. Subclasses override this only when they
     * need them.
     */
    @Override
    public void init(Map<String, String> map) throws PluginParseException {
        //Do nothing, to be overridden when necessary
    }

    @Override
    public abstract boolean shouldDisplayInternal(Map<String, Object> conditionContext);

    /**
     * This is the Atlassian entry point. The context map passes unchanged to the subclass's
     * shouldDisplayInternal.
     */
    public boolean shouldDisplay(Map<String, Object> conditionContext) {
        return shouldDisplayInternal(conditionContext);
    }

}
