package net.java.ao;

/** Stand-in for the host's Active Objects entity base: one row, with primary key type K. */
public interface RawEntity<K> {
    /** Writes the changed values of the row. */
    void save();
}
