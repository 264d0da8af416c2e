/*
 * Bridges Atlassian's UrlReadingCondition to UrlReadingConditionWrapper. Subclasses implement only
 * the two Internal methods, while the framework-facing addToUrl and shouldDisplay wrap the
 * UrlBuilder or QueryParams first and then delegate.
 */
package org.obredor.atlaskerb.wrapper.webresource;

import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;

import org.obredor.atlaskerb.wrapper.model.webresource.QueryParamWrapper;
import org.obredor.atlaskerb.wrapper.model.webresource.UrlBuilderWrapper;
import org.obredor.atlaskerb.wrapper.model.webresource.UrlReadingConditionWrapper;

public abstract class UrlReadingConditionWrapperImpl implements UrlReadingCondition, UrlReadingConditionWrapper {

    @Override
    public abstract void addToUrlInternal(UrlBuilderWrapper urlBuilderWrapper);

    public void addToUrl(UrlBuilder urlBuilder) {
        // A fresh wrapper is built on each call around the builder the framework passes in.
        addToUrlInternal(new UrlBuilderWrapperImpl(urlBuilder));
    }

    @Override
    public abstract boolean shouldDisplayInternal(QueryParamWrapper queryParamWrapper);

    @Override
    public boolean shouldDisplay(QueryParams queryParams) {
        // These QueryParams come from the URL that addToUrl helped build, so shouldDisplayInternal
        // reads back the keys addToUrlInternal wrote.
        return shouldDisplayInternal(QueryParamWrapperImpl.of(queryParams));
    }
}
