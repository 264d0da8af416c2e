/*
 * Wraps the web-resource query parameters so that plugin code reads them through its own
 * interface; instances come only from the static factory because the constructor is private.
 */
package org.obredor.atlaskerb.wrapper.webresource;

import com.atlassian.webresource.api.QueryParams;

import org.obredor.atlaskerb.wrapper.model.webresource.QueryParamWrapperAPI;

public class QueryParamWrapper implements QueryParamWrapperAPI {
    private QueryParams queryParams;

    private QueryParamWrapper(QueryParams queryParams) {
        this.queryParams = queryParams;
    }

    public static QueryParamWrapper of(QueryParams queryParams) {
        return new QueryParamWrapper(queryParams);
    }

    public String get(String name) {
        return queryParams.get(name);
    }
}
