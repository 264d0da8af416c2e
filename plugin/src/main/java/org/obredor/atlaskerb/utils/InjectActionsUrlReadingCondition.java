/*
 * Decides whether a web resource is included, based on the host product and the page URL. init
 * reads the configured product list and URL suffix. addToUrlInternal evaluates shouldDoInject
 * against the current request and records true or false in the resource URL, and
 * shouldDisplayInternal later returns that recorded flag. HostApp is obtained once from the
 * factory in the constructor.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.web.context.HttpContext;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.wrapper.model.webresource.QueryParamWrapperAPI;
import org.obredor.atlaskerb.wrapper.model.webresource.UrlBuilderWrapperAPI;
import org.obredor.atlaskerb.wrapper.webresource.UrlReadingConditionWrapper;

public class InjectActionsUrlReadingCondition extends UrlReadingConditionWrapper {

  private static final String INJECT_ACTIONS = "injectActions";

  private final HostApp     hostApp;
  private       Set<String> products;
  private final HttpContext httpContext;
  private       String        urlEndsWith;

  @Inject public InjectActionsUrlReadingCondition(@ComponentImport HttpContext httpContext, HostAppFactory hostAppFactory) {
    this.hostApp = hostAppFactory.getInstance();
    this.httpContext = httpContext;
  }

  /**
   * init must run before the URL is built; until then both settings are null and shouldDoInject
   * returns false.
   */
  public void init(Map<String, String> params) {
    urlEndsWith = params.get("urlEndsWith");
    final String products = params.get("products");
    if (products != null) {
      // The value is trimmed, then split on commas together with any spaces around them, so " a ,
      // b " gives {"a", "b"}.
      this.products = new HashSet<>(Arrays.asList(products.trim().split("\\s*,\\s*")));
    }
  }

  /**
   * Runs while the page renders: reads the page request from HttpContext, where a null request
   * gives false, and carries the outcome in the resource URL.
   */
  @Override public void addToUrlInternal(UrlBuilderWrapperAPI urlBuilderWrapper) {
    urlBuilderWrapper.addToQueryString(INJECT_ACTIONS, String.valueOf(shouldDoInject(HttpServletRequestFacade.of(httpContext.getRequest()))));
  }

  /**
   * Runs again when the resource is downloaded, so it reads the outcome from the URL, not the
   * current request.
   */
  public boolean shouldDisplayInternal(QueryParamWrapperAPI parameters) {
    // A missing parameter parses as false.
    return Boolean.parseBoolean(parameters.get(INJECT_ACTIONS));
  }

  private boolean isProductMatch() {
    // With no products parameter there is no match, so the resource is never injected.
    return products != null && products.stream().anyMatch(hostApp::isProductMatch);
  }

  public boolean shouldDoInject(HttpServletRequestFacade request) {
    // All four checks must pass. The null checks come before getRequestURI, so a missing request
    // or suffix returns false without throwing. For example, the suffix "/login.jsp" matches the
    // URI "/ctx/login.jsp".
    return isProductMatch() && request != null && urlEndsWith != null && request.getRequestURI().endsWith(urlEndsWith);
  }

}
