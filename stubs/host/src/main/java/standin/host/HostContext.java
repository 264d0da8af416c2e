package standin.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;

/**
 * Stand-in host: the host's Spring context, for the static lookups of host APIs (component locator,
 * mail factory). The launcher sets it before the context is refreshed.
 */
public final class HostContext {
    private static volatile ApplicationContext context;

    public static void set(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ApplicationContext get() {
        return context;
    }

    /** The single (or primary) bean of the type, or null when there is none or no context yet. */
    public static <T> T getComponent(Class<T> type) {
        if (context == null) {
            return null;
        }
        try {
            return context.getBean(type);
        } catch (NoSuchBeanDefinitionException e) {
            final Collection<T> all = getComponents(type);
            return all.isEmpty() ? null : all.iterator().next();
        }
    }

    public static <T> Collection<T> getComponents(Class<T> type) {
        final List<T> result = new ArrayList<>();
        if (context != null) {
            result.addAll(context.getBeansOfType(type).values());
        }
        return result;
    }

    private HostContext() {
    }
}
