package org.obredor.atlaskerb.rest.util;

import io.vavr.CheckedFunction1;

import jakarta.ws.rs.core.Response;

/**
 * A Response Wrapped which executes the code in a try block, then converts exceptions in those code blocks into a
 * {@link Response}.
 */
public interface ResponseWrapper<A> {
    Response wrap(CheckedFunction1<A, Response> block);

    /**
     * This wrapper runs first and its value selects the inner wrapper, which then wraps block, so
     * outer checks happen before inner ones.
     */
    default <B> ResponseWrapper<B> and(CheckedFunction1<A, ResponseWrapper<B>> other) {
        return block -> wrap((A resultOfOther) -> other.apply(resultOfOther).wrap(block));
    }
}
