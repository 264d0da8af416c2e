/*
 * Converts write listeners in both directions between the host type and the product's type. of
 * wraps a host listener as a facade, and asWriteListener wraps a facade as a host listener; each
 * only forwards the two callbacks.
 */
package com.obtetro.servlet;

import jakarta.servlet.WriteListener;

import java.io.IOException;

/** The product's view of a host write listener for non-blocking output. */
public interface WriteListenerFacade {

    void onWritePossible() throws IOException;

    void onError(Throwable t);

    static WriteListenerFacade of(WriteListener listener) {
        return new WriteListenerFacade() {
            @Override
            public void onWritePossible() throws IOException {
                listener.onWritePossible();
            }

            @Override
            public void onError(Throwable t) {
                listener.onError(t);
            }
        };
    }

    default WriteListener asWriteListener() {
        // A round trip through of and then asWriteListener gives a new wrapper, not the host
        // listener that was first passed in.
        WriteListenerFacade self = this;
        return new WriteListener() {
            @Override
            public void onWritePossible() throws IOException {
                self.onWritePossible();
            }

            @Override
            public void onError(Throwable t) {
                self.onError(t);
            }
        };
    }
}
