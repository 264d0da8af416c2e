package com.obtetro.jsonmapping;

import io.vavr.control.Try;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import obredor.shaded.com.fasterxml.jackson.databind.DeserializationFeature;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product's object/JSON mapping: objects are mapped by Jackson ({@link JsonMappingJackson})
 * and handed out as org.json objects.
 */
public final class JsonMapping {

    private static final JsonMappingJackson JACKSON = new JsonMappingJackson();

    private JsonMapping() {
    }

    /** Marks a type that is mapped to and from JSON. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface JsonMapper {
    }

    /** Marks a type that is mapped to and from JSON. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface KssoJsonMapper {
    }

    /** A JSON property of the given name. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
    public @interface JsonProperty {
        String value();
    }

    /** A JSON property; without a name, the Java name is used. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
    public @interface KssoJsonProperty {
        String value() default "";
    }

    /** Java objects to JSON. */
    public static final class Write {
        private Write() {
        }

        public static Try<JSONObject> objectAsJson(Object object) {
            return Try.of(() -> new JSONObject(JACKSON.objectMapper().writeValueAsString(object)));
        }

        /** Maps the object as the given type, e.g. an entity proxy by its entity interface. */
        public static Try<JSONObject> objectAsJson(Object object, Class<?> type) {
            return Try.of(() -> new JSONObject(JACKSON.objectMapper().writerFor(type).writeValueAsString(object)));
        }

        public static Try<JSONObject> stringAsJson(String json) {
            return Try.of(() -> new JSONObject(json));
        }

        public static Try<JSONObject> mapAsJson(Map<String, ?> map) {
            return objectAsJson(map);
        }
    }

    /** JSON to Java objects. */
    public static final class Read {
        private Read() {
        }

        /** Properties the type does not know (e.g. derived ones written out) are skipped. */
        public static <T> Try<T> valueFromJson(String json, Class<T> type) {
            return Try.of(() -> JACKSON.objectMapper().readerFor(type)
                    .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .readValue(json));
        }

        public static <T> Try<T> valueFromJson(JSONObject json, Class<T> type) {
            return Try.of(() -> json.toString()).flatMap(string -> valueFromJson(string, type));
        }

        public static Try<Map<String, Object>> mapFromJsonObject(JSONObject json) {
            return Try.of(json::toMap);
        }

        /** Sets the JSON's properties on an existing instance through the type's annotated setters or fields. */
        public static <T> Try<T> populateInstanceFromJson(JSONObject json, T instance, Class<T> type) {
            return Try.of(() -> {
                for (Method method : type.getMethods()) {
                    String name = propertyName(method);
                    if (name == null || method.getParameterCount() != 1 || !method.getName().startsWith("set")
                            || !json.has(name)) {
                        continue;
                    }
                    Object value = json.isNull(name) ? null : json.get(name);
                    if (value instanceof JSONObject || value instanceof JSONArray) {
                        value = JACKSON.objectMapper().readTree(value.toString());
                    }
                    method.invoke(instance, JACKSON.objectMapper().convertValue(value, method.getParameterTypes()[0]));
                }
                return instance;
            });
        }

        private static String propertyName(Method method) {
            JsonProperty jsonProperty = method.getAnnotation(JsonProperty.class);
            if (jsonProperty != null) {
                return jsonProperty.value();
            }
            KssoJsonProperty kssoJsonProperty = method.getAnnotation(KssoJsonProperty.class);
            if (kssoJsonProperty == null) {
                return null;
            }
            if (!kssoJsonProperty.value().isEmpty()) {
                return kssoJsonProperty.value();
            }
            String bare = method.getName().substring(3);
            return bare.isEmpty() ? null : Character.toLowerCase(bare.charAt(0)) + bare.substring(1);
        }

        /** A JSON object of strings as a map; a blank or malformed text is a failure. */
        public static Try<Map<String, String>> stringMapFromJson(String json) {
            return Try.of(() -> {
                JSONObject object = new JSONObject(json);
                Map<String, String> map = new HashMap<>();
                for (String key : object.keySet()) {
                    map.put(key, object.isNull(key) ? null : String.valueOf(object.get(key)));
                }
                return map;
            });
        }

        public static Try<JSONObject> jsonObjectFromFile(File file) {
            return Try.of(() -> new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8)));
        }
    }
}
