/*
 * Web-item condition that holds only when the current request path, minus the context path, is
 * exactly /repos and the visibility parameter is public; with no current request it is false.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.web.context.HttpContext;

import io.vavr.control.Option;

import java.util.Map;

import org.obredor.atlaskerb.wrapper.web.ConditionWrapper;

public class BitBucketPublicReposCondition extends ConditionWrapper {
    private final HttpContext httpContext;

    public BitBucketPublicReposCondition(@ComponentImport HttpContext httpContext) {
        this.httpContext = httpContext;
    }

    public void init(Map<String, String> params) throws PluginParseException {
    }

    /**
     * Example: context /bitbucket and URI /bitbucket/repos leave /repos, so visibility=public
     * gives true.
     */
    public boolean shouldDisplayInternal(Map<String, Object> parameters) {
        return Option
                .of(httpContext.getRequest())
                .map(req ->
                        req.getRequestURI().substring(req.getContextPath().length()).equals("/repos")
                                && "public".equals(req.getParameter("visibility")))
                .getOrElse(false);
    }
}
