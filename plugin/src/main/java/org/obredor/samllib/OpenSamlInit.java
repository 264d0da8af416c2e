package org.obredor.samllib;

import obredor.shaded.org.opensaml.core.config.InitializationException;
import obredor.shaded.org.opensaml.core.config.InitializationService;

/**
 * Initialises OpenSAML (object providers, parser pool, security configuration) once per class
 * loader. OpenSAML finds its initialisers through the thread's context class loader, so that loader
 * is pointed at this library while it runs.
 */
public final class OpenSamlInit {

    private static boolean initialized;

    private OpenSamlInit() {
    }

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(OpenSamlInit.class.getClassLoader());
        try {
            InitializationService.initialize();
            initialized = true;
        } catch (InitializationException e) {
            throw new IllegalStateException("OpenSAML could not be initialised", e);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
