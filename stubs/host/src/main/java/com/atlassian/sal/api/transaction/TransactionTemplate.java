package com.atlassian.sal.api.transaction;

/** Stand-in for the host's transaction template: runs a callback inside a transaction. */
public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> action);
}
