package com.atlassian.bamboo.util;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the build server's per-request cache (called by reflection). */
public final class RequestCacheThreadLocal {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Map<String, Object> getRequestCache() {
        return CACHE.get();
    }

    private RequestCacheThreadLocal() {
    }
}
