/*
 * Switches the current thread's context class loader to the loader of CrowdService and returns a
 * Scope whose close restores the previous loader on that same thread. Open it in
 * try-with-resources so the old loader returns even on exceptions. Scope's close declares no
 * checked exception.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.crowd.embedded.api.CrowdService;

public final class CrowdClassLoaderUtil {

    private CrowdClassLoaderUtil() {
    }

    public static Scope withCrowdClassLoader() {
        final Thread                   thread              = Thread.currentThread();
        final ClassLoader previousClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(CrowdService.class.getClassLoader());
        return () -> thread.setContextClassLoader(previousClassLoader);
    }

    @FunctionalInterface
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }
}
