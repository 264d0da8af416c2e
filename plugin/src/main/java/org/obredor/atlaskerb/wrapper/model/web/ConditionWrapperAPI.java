package org.obredor.atlaskerb.wrapper.model.web;

import java.util.Map;

/**
 * Abstraction layer that is supposed to hide certain conditions details that can change between versions.
 */
public interface ConditionWrapperAPI {
    /**
     * Configuration params are string-valued; the display checks take an object-valued context
     * map.
     */
    void init(Map<String, String> params);

    boolean shouldDisplay(Map<String, Object> context);

    boolean shouldDisplayInternal(Map<String, Object> context);
}
