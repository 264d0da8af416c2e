package com.atlassian.sal.api.component;

import java.util.Collection;

import standin.host.HostContext;

/** Stand-in for the host's static component lookup: answers from the host's Spring context. */
public abstract class ComponentLocator {
    public static <T> T getComponent(Class<T> type) {
        return HostContext.getComponent(type);
    }

    public static <T> Collection<T> getComponents(Class<T> type) {
        return HostContext.getComponents(type);
    }
}
