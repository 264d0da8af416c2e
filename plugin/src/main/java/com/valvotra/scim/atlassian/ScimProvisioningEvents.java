package com.valvotra.scim.atlassian;

import com.valvotra.scim.ScimLib;

import io.vavr.collection.List;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The latest provisioning events per tenant, kept in memory, oldest first. At most MAX_EVENTS
 * per tenant are kept.
 */
public class ScimProvisioningEvents implements ScimLib.Listener {

    static final int MAX_EVENTS = 500;

    private final Map<String, List<Item>> events = new ConcurrentHashMap<>();

    /**
     * One provisioning request: when, the HTTP method, the resource path (e.g. "Users/abc"), the
     * user or group name when known, the HTTP status and a message.
     */
    public static class Item {
        private final Date time;
        private final String method;
        private final String resource;
        private final String name;
        private final int status;
        private final String message;

        Item(Date time, String method, String resource, String name, int status, String message) {
            this.time = time;
            this.method = method;
            this.resource = resource;
            this.name = name;
            this.status = status;
            this.message = message;
        }

        public Date getTime() { return time; }
        public String getMethod() { return method; }
        public String getResource() { return resource; }
        public String getName() { return name; }
        public int getStatus() { return status; }
        public String getMessage() { return message; }
        public boolean isSuccess() { return status < 400; }
    }

    public ScimProvisioningEvents() {
    }

    @Override
    public void onProvisioningEvent(String tenantId, String method, String resource, String name, int status, String message) {
        Item item = new Item(new Date(), method, resource, name, status, message);
        events.merge(tenantId, List.of(item), (old, add) -> {
            List<Item> all = old.appendAll(add);
            return all.size() > MAX_EVENTS ? all.drop(all.size() - MAX_EVENTS) : all;
        });
    }

    public List<Item> getEvents(String tenantId) {
        return events.getOrDefault(tenantId, List.empty());
    }

    public void clear(String tenantId) {
        events.remove(tenantId);
    }

    /**
     * Drops the events of every tenant not in the list.
     */
    public void pruneTenants(List<String> tenantIds) {
        events.keySet().removeIf(tenantId -> !tenantIds.contains(tenantId));
    }
}
