package standin.host;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

/**
 * Stand-in host: the class loader of the plug-in. As in the host, the plug-in's classes live in a loader of their
 * own whose parent holds the host's classes, so the plug-in can reach host classes through its loader's parent.
 * Installed as the system class loader (-Djava.system.class.loader=standin.host.PluginClassLoader); it loads the
 * plug-in's packages itself, from the class path, and leaves every other class to its parent.
 */
public final class PluginClassLoader extends URLClassLoader {
    private static final String[] PLUGIN_PACKAGES = {"org.obredor.", "com.obtetro.", "com.valvotra.", "org.evletor."};

    static {
        registerAsParallelCapable();
    }

    public PluginClassLoader(ClassLoader parent) {
        super(classPath(), parent);
    }

    private static URL[] classPath() {
        return Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator)).map(entry -> {
            try {
                return new File(entry).toURI().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(entry, e);
            }
        }).toArray(URL[]::new);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (Arrays.stream(PLUGIN_PACKAGES).noneMatch(name::startsWith)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                loaded = findClass(name);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    /** Used by the JVM when it adds an agent to the system class path. */
    @SuppressWarnings("unused")
    private void appendToClassPathForInstrumentation(String path) throws MalformedURLException {
        addURL(new File(path).toURI().toURL());
    }
}
