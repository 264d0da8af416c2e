package standin.host.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

/**
 * Stand-in host: events. Publishing calls, on the publishing thread, each registered listener's
 * {@link EventListener} methods whose one parameter accepts the event. A failing listener is
 * logged and does not stop the others.
 */
@Component
public class HostEventPublisher implements EventPublisher {
    private static final Logger log = LoggerFactory.getLogger(HostEventPublisher.class);

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void publish(Object event) {
        if (event == null) {
            throw new NullPointerException("event");
        }
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        log.error("Event listener {} failed on {}", method, event, e.getCause());
                    } catch (IllegalAccessException e) {
                        log.error("Event listener {} cannot be called", method, e);
                    }
                }
            }
        }
    }

    @Override
    public void register(Object listener) {
        // A null listener, or an object with no listener methods, is simply added here; the
        // library's publisher rejects these when they are registered (NullPointerException for
        // null, IllegalArgumentException for a non-listener).
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }
}
