package com.atlassian.event.api;

/**
 * Stand-in for the host's event publisher: hands an event to each registered listener method
 * (annotated {@link EventListener}, one parameter) whose parameter type the event is an instance of.
 */
public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
