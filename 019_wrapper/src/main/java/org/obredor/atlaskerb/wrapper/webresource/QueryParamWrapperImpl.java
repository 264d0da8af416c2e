/*
 * Exposes Atlassian QueryParams through QueryParamWrapper. The constructor is private, so the
 * static of factory is the only way to build one, and get passes each lookup straight through to
 * the wrapped parameters.
 */
package org.obredor.atlaskerb.wrapper.webresource;

import com.atlassian.plugin.webresource.QueryParams;

import org.obredor.atlaskerb.wrapper.model.webresource.QueryParamWrapper;

public class QueryParamWrapperImpl implements QueryParamWrapper {

    private QueryParams queryParams;

    private QueryParamWrapperImpl(QueryParams queryParams) {
        this.queryParams = queryParams;
    }

    public static QueryParamWrapperImpl of(QueryParams queryParams) {
        return new QueryParamWrapperImpl(queryParams);
    }

    @Override
    public String get(String s) {
        return queryParams.get(s);
    }


}
