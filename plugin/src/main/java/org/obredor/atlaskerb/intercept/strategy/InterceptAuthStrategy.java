/*
 * Contract for one pluggable authentication step: given the request and response, it returns an
 * InterceptResult telling the caller how the filter chain should proceed, and may throw
 * IOException.
 */
package org.obredor.atlaskerb.intercept.strategy;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;

import org.obredor.atlaskerb.intercept.model.InterceptResult;

/**
 * This interface describes the structure of extendable authentication strategies.
 */
public interface InterceptAuthStrategy {
    InterceptResult apply(HttpServletRequestFacade req, HttpServletResponseFacade res) throws IOException;
}
