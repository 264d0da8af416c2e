package com.obtetro.oidc;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;

/** Small helpers of the OIDC library. */
final class Util {

    private Util() {
    }

    /** An error text with its code, e.g. ("OIDC-1", "Bad") gives "[OIDC-1] Bad". */
    static String createErrorMessage(String code, String message) {
        return String.format("[%s] %s", code, message);
    }

    /** A random UUID as text. */
    static String UUID() {
        return java.util.UUID.randomUUID().toString();
    }

    static <K, V> HashMap<K, V> nullSafe(HashMap<K, V> map) {
        return map == null ? HashMap.empty() : map;
    }

    static <T> List<T> nullSafe(List<T> list) {
        return list == null ? List.empty() : list;
    }
}
