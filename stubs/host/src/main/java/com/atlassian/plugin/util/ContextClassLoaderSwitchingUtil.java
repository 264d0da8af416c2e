package com.atlassian.plugin.util;

import java.util.concurrent.Callable;

/** Stand-in for the host's utility that runs code with another thread context class loader. */
public final class ContextClassLoaderSwitchingUtil {
    public static <T> T runInContext(ClassLoader loader, Callable<T> callable) throws Exception {
        final Thread thread = Thread.currentThread();
        final ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            return callable.call();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private ContextClassLoaderSwitchingUtil() {
    }
}
