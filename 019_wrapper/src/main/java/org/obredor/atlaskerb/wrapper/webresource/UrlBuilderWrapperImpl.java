/*
 * Forwards UrlBuilderWrapper calls to a wrapped Atlassian UrlBuilder, so code written against the
 * wrapper can add values to the resource hash or the query string; each call passes its arguments
 * through unchanged.
 */
package org.obredor.atlaskerb.wrapper.webresource;

import com.atlassian.plugin.webresource.url.UrlBuilder;

import org.obredor.atlaskerb.wrapper.model.webresource.UrlBuilderWrapper;

public class UrlBuilderWrapperImpl implements UrlBuilderWrapper {

    private UrlBuilder urlBuilder;

    public UrlBuilderWrapperImpl(UrlBuilder urlBuilder) {
        this.urlBuilder = urlBuilder;
    }

    @Override
    public void addToHash(String s, Object o) {
        urlBuilder.addToHash(s, o);
    }

    @Override
    public void addToQueryString(String key, String value) {
        urlBuilder.addToQueryString(key, value);
    }
}
