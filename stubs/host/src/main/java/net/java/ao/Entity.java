package net.java.ao;

/** Stand-in for the host's Active Objects entity with an int primary key column ID. */
public interface Entity extends RawEntity<Integer> {
    int getID();
}
