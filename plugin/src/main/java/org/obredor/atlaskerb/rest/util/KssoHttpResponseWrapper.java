/*
 * Runs a block through a wrapper; and chains a second wrapper built from the first one's value,
 * whose value the block finally receives.
 */
package org.obredor.atlaskerb.rest.util;

import com.obtetro.ws.rs.core.KssoHttpResponse;

import io.vavr.CheckedFunction1;

public interface KssoHttpResponseWrapper<A> {
    KssoHttpResponse wrap(CheckedFunction1<A, KssoHttpResponse> block);

    default <B> KssoHttpResponseWrapper<B> and (CheckedFunction1<A, KssoHttpResponseWrapper<B>> other){
        return block -> wrap(resultOfOther -> other.apply(resultOfOther).wrap(block));
    }
}
