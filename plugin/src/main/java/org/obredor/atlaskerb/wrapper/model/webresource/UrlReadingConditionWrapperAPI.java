package org.obredor.atlaskerb.wrapper.model.webresource;

import java.util.Map;

/**
 * Abstraction layer that is supposed to hide certain UrlReadingCondition details that can change between versions.
 */
public interface UrlReadingConditionWrapperAPI {
    void init(Map<String, String> params);

    /**
     * Whatever this writes into the builder is what shouldDisplayInternal later reads from
     * queryParams.
     */
    void addToUrlInternal(UrlBuilderWrapperAPI builder);

    boolean shouldDisplayInternal(QueryParamWrapperAPI queryParams);
}
