package com.atlassian.sal.api.transaction;

/** Stand-in for the host's transaction callback: the work run inside a transaction. */
@FunctionalInterface
public interface TransactionCallback<T> {
    T doInTransaction();
}
