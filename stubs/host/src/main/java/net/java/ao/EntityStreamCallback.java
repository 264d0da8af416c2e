package net.java.ao;

/** Stand-in for the host's Active Objects callback that receives rows one by one. */
@FunctionalInterface
public interface EntityStreamCallback<T extends RawEntity<K>, K> {
    void onRowRead(T entity);
}
