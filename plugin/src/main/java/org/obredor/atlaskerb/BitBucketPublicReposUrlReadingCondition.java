/*
 * URL-reading condition with the same test as the plain web-item condition: the request path minus
 * the context path must be exactly /repos and visibility must be public. With no current request
 * it is false. Nothing is added to the URL builder, and init ignores its parameters.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.web.context.HttpContext;

import io.vavr.control.Option;

import java.util.Map;

import org.obredor.atlaskerb.wrapper.model.webresource.QueryParamWrapperAPI;
import org.obredor.atlaskerb.wrapper.model.webresource.UrlBuilderWrapperAPI;
import org.obredor.atlaskerb.wrapper.webresource.UrlReadingConditionWrapper;

public class BitBucketPublicReposUrlReadingCondition extends UrlReadingConditionWrapper {
  private final HttpContext httpContext;

  public BitBucketPublicReposUrlReadingCondition(@ComponentImport HttpContext httpContext) {
    this.httpContext = httpContext;
  }

  public void init(Map<String, String> params) throws PluginParseException {}

  public void addToUrlInternal(UrlBuilderWrapperAPI urlBuilderWrapper) {}

  /**
   * Example: context /bitbucket and URI /bitbucket/repos leave /repos, so visibility=public yields
   * true.
   */
  public boolean shouldDisplayInternal(QueryParamWrapperAPI parameters) {
    return Option.of(httpContext.getRequest())
        .map(req -> req.getRequestURI().substring(req.getContextPath().length()).equals("/repos")
            && "public".equals(req.getParameter("visibility")))
        .getOrElse(false);
  }
}
