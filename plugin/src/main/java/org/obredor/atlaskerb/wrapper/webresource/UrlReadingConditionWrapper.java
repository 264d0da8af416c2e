/*
 * Bridges the platform URL-reading condition to plugin-side abstract hooks: addToUrl wraps the
 * UrlBuilder and calls addToUrlInternal, and shouldDisplay wraps the QueryParams and calls
 * shouldDisplayInternal.
 */
package org.obredor.atlaskerb.wrapper.webresource;

import com.atlassian.webresource.api.QueryParams;
import com.atlassian.webresource.api.url.UrlBuilder;
import com.atlassian.webresource.spi.condition.UrlReadingCondition;

import org.obredor.atlaskerb.wrapper.model.webresource.QueryParamWrapperAPI;
import org.obredor.atlaskerb.wrapper.model.webresource.UrlBuilderWrapperAPI;
import org.obredor.atlaskerb.wrapper.model.webresource.UrlReadingConditionWrapperAPI;

public abstract class UrlReadingConditionWrapper implements UrlReadingCondition, UrlReadingConditionWrapperAPI {
    public void addToUrl(UrlBuilder urlBuilder) {
        addToUrlInternal(new UrlBuilderWrapper(urlBuilder));
    }

    /**
     * The query parameters seen here are the ones written into the URL by addToUrlInternal, so the
     * two hooks must agree on parameter names.
     */
    public boolean shouldDisplay(QueryParams queryParams) {
        return shouldDisplayInternal(QueryParamWrapper.of(queryParams));
    }

    public abstract void addToUrlInternal(UrlBuilderWrapperAPI urlBuilder);

    public abstract boolean shouldDisplayInternal(QueryParamWrapperAPI queryParams);
}
