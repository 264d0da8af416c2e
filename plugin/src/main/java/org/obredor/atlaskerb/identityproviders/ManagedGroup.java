/*
 * Wraps a single group name so that groups can sit in hash sets and sorted collections, with the
 * name also serving as the printed form.
 */
package org.obredor.atlaskerb.identityproviders;

import java.util.Objects;

/**
 * A host group whose membership an identity provider manages. Equal, and ordered, by name.
 */
public class ManagedGroup implements Comparable<ManagedGroup> {
    private final String name;

    public ManagedGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(ManagedGroup other) {
        // Orders case-sensitively by char values, so "Admins" sorts before "admins". Unlike equals
        // and hashCode, a null name here throws NullPointerException.
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ManagedGroup && Objects.equals(name, ((ManagedGroup) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
