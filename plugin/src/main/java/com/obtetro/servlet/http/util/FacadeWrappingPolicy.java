package com.obtetro.servlet.http.util;

/**
 * How a facade constructor treats a request or response that is already a facade: KEEP_WRAPPED
 * delegates to it as given (its overrides stay in effect), UNWRAP delegates to the host object
 * underneath it.
 */
public enum FacadeWrappingPolicy {
    KEEP_WRAPPED,
    UNWRAP
}
