/*
 * Builds one Jackson ObjectMapper that uses the nested introspector, and hands it out directly, as
 * a reader or writer, or through Try-wrapped read and write helpers. Jackson consults the
 * introspector whenever it resolves a property name, a creator constructor or an ignored member.
 * For anything the product annotations do not settle, the introspector falls back to Jackson's own
 * annotation handling. The mapper is built once in the constructor and never reconfigured here, so
 * the readers and writers taken from it share its settings.
 */
package com.obtetro.jsonmapping;

import io.vavr.control.Try;


import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectReader;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectWriter;
import obredor.shaded.com.fasterxml.jackson.databind.PropertyName;
import obredor.shaded.com.fasterxml.jackson.databind.SerializationFeature;
import obredor.shaded.com.fasterxml.jackson.databind.cfg.MapperConfig;
import obredor.shaded.com.fasterxml.jackson.databind.introspect.Annotated;
import obredor.shaded.com.fasterxml.jackson.databind.introspect.AnnotatedConstructor;
import obredor.shaded.com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import obredor.shaded.com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import obredor.shaded.com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

/**
 * One Jackson mapper that understands the product's own mapping annotations
 * ({@link JsonMapping.JsonProperty}, {@link JsonMapping.KssoJsonProperty}): an annotated field,
 * accessor or constructor parameter is a JSON property of that name (the Java name when the
 * annotation has none), and a constructor whose parameters are all annotated creates the object.
 * Members of the persistence layer's entity base types (id, entity manager) are never mapped.
 * org.json values ({@code JSONObject}, {@code JSONArray}) are written as the JSON they hold.
 */
public class JsonMappingJackson {

    private final ObjectMapper mapper;

    public JsonMappingJackson() {
        // The org.json module lets JSONObject and JSONArray values pass through as JSON. Turning
        // off FAIL_ON_EMPTY_BEANS writes an object with no mappable properties as {} instead of
        // throwing.
        mapper = new ObjectMapper()
                .setAnnotationIntrospector(new KssoAnnotationIntrospector())
                .registerModule(new JsonOrgModule())
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    public ObjectMapper objectMapper() {
        return mapper;
    }

    public ObjectReader objectReader() {
        return mapper.reader();
    }

    public ObjectWriter objectWriter() {
        return mapper.writer();
    }

    public <T> Try<? extends T> tryReadJavaObjectFromJson(String json, Class<T> clazz) {
        return Try.of(() -> mapper.readValue(json, clazz));
    }

    public String buildJsonString(Object object) throws JsonProcessingException {
        return mapper.writeValueAsString(object);
    }

    public Try<String> tryBuildJsonString(Object object) {
        return Try.of(() -> mapper.writeValueAsString(object));
    }

    private static final class KssoAnnotationIntrospector extends JacksonAnnotationIntrospector {

        /**
         * JsonProperty wins over KssoJsonProperty when a member carries both; null means neither
         * annotation is present.
         */
        private static String name(Annotated a) {
            JsonMapping.JsonProperty jsonProperty = a.getAnnotation(JsonMapping.JsonProperty.class);
            if (jsonProperty != null) {
                return jsonProperty.value();
            }
            JsonMapping.KssoJsonProperty kssoJsonProperty = a.getAnnotation(JsonMapping.KssoJsonProperty.class);
            return kssoJsonProperty != null ? kssoJsonProperty.value() : null;
        }

        private static PropertyName propertyName(Annotated a) {
            String name = name(a);
            // There are three outcomes: null lets Jackson decide, an empty name becomes
            // USE_DEFAULT so the implicit Java name is kept, and any other name is used as given.
            // For example, an empty KssoJsonProperty on getDisplayName yields displayName.
            return name == null ? null : (name.isEmpty() ? PropertyName.USE_DEFAULT : PropertyName.construct(name));
        }

        @Override
        public PropertyName findNameForSerialization(Annotated a) {
            PropertyName name = propertyName(a);
            return name != null ? name : super.findNameForSerialization(a);
        }

        @Override
        public PropertyName findNameForDeserialization(Annotated a) {
            PropertyName name = propertyName(a);
            return name != null ? name : super.findNameForDeserialization(a);
        }

        @Override
        public JsonCreator.Mode findCreatorAnnotation(MapperConfig<?> config, Annotated a) {
            // A constructor becomes a properties-based creator only when it has at least one
            // parameter and every parameter is named by a product annotation. A no-arg
            // constructor, or one with any unannotated parameter, is left to Jackson's defaults.
            // For example, a two-parameter constructor with only one annotated parameter is not
            // chosen here.
            if (a instanceof AnnotatedConstructor) {
                AnnotatedConstructor ctor = (AnnotatedConstructor) a;
                if (ctor.getParameterCount() > 0) {
                    boolean allNamed = true;
                    for (int i = 0; i < ctor.getParameterCount(); i++) {
                        allNamed &= name(ctor.getParameter(i)) != null;
                    }
                    if (allNamed) {
                        return JsonCreator.Mode.PROPERTIES;
                    }
                }
            }
            return super.findCreatorAnnotation(config, a);
        }

        @Override
        public boolean hasIgnoreMarker(AnnotatedMember m) {
            Class<?> declaring = m.getDeclaringClass();
            // The match is on the declaring class's package name. So members inherited from those
            // types are dropped even when mapping a subclass, while the subclass's own members are
            // still mapped.
            if (declaring != null && declaring.getName().startsWith("net.java.ao.")) {
                return true;
            }
            return super.hasIgnoreMarker(m);
        }
    }

}
