package com.atlassian.crowd.search;

/** Stand-in for the host's directory search API: EntityDescriptor. */
public final class EntityDescriptor {
    /** The kinds of entity a search can return or match. */
    public enum Type {
        USER, GROUP
    }

    private static final EntityDescriptor USER = new EntityDescriptor(Type.USER);
    private static final EntityDescriptor GROUP = new EntityDescriptor(Type.GROUP);

    private final Type entityType;

    private EntityDescriptor(Type entityType) {
        this.entityType = entityType;
    }

    public static EntityDescriptor user() {
        return USER;
    }

    public static EntityDescriptor group() {
        return GROUP;
    }

    public Type getEntityType() {
        return entityType;
    }
}
