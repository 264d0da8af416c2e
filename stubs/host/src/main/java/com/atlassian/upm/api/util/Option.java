/*
 * Wraps one value or nothing, with a single shared empty instance; some rejects null, option maps
 * null to none, and get throws on none.
 */
package com.atlassian.upm.api.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;

/** Stand-in for the host's optional value type of the licence API. */
public final class Option<T> implements Iterable<T> {
    private static final Option<?> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new NullPointerException("some(null)");
        }
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> option(T value) {
        return value == null ? none() : some(value);
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }

    public T getOrElse(T other) {
        return value == null ? other : value;
    }

    public <R> Option<R> map(Function<? super T, ? extends R> f) {
        return value == null ? none() : option(f.apply(value));
    }

    @Override
    public Iterator<T> iterator() {
        return value == null ? Collections.emptyIterator() : Collections.singleton(value).iterator();
    }

    @Override
    public String toString() {
        return value == null ? "none()" : "some(" + value + ")";
    }
}
