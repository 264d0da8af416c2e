package org.obredor.atlaskerb.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.afterburner.AfterburnerModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.IOException;

import org.springframework.stereotype.Component;

/**
 * One mapper is built per instance. Its reader and writer are created once and shared; Jackson
 * readers and writers are immutable, so concurrent use is fine.
 */
@Component
public class JsonWrapper {

    private final ObjectMapper objectMapper;

    private final ObjectWriter objectWriter;

    private final ObjectReader objectReader;

    /**
     * Modules add Optional types, java.time types, constructor parameter names for binding, and
     * faster generated accessors.
     */
    public JsonWrapper() {
        this.objectMapper = JsonMapper.builder()
                .addModule(new Jdk8Module())
                .addModule(new JavaTimeModule())
                .addModule(new ParameterNamesModule())
                .addModule(new AfterburnerModule())
                .build();

        this.objectWriter = objectMapper.writer();
        this.objectReader = objectMapper.reader();
    }

    private ObjectMapper objectMapper() {
        return objectMapper;
    }

    public ObjectReader objectReader() {
        return objectReader;
    }

    public ObjectWriter objectWriter() {
        return objectWriter;
    }

    /**
     * Use this method only if NPEs cannot occur, otherwise use tryReadJavaObjectFromJson
     *
     * @param json json
     * @param clazz java object class do be optained
     * @param <T> java object to be obtained
     * @return java object
     * @throws IOException in case of problems
     */
    public <T> T readJavaObjectFromJson(String json, Class<T> clazz) throws IOException {
        return objectReader.readValue(json, clazz);
    }

    /**
     * Null json gives a Failure from Option.toTry instead of an NPE. Parse errors are also
     * returned as Failure.
     */
    public <T> Try<? extends T> tryReadJavaObjectFromJson(String json, Class<T> clazz) {
        return Option.of(json).toTry()
                .mapTry(value -> objectReader.readValue(value, clazz));
    }

    /**
     * Use this method only if NPEs cannot occur, otherwise use tryBuildJsonString
     *
     * @param object java object
     * @return json string
     * @throws JsonProcessingException in case of problems
     */
    public String buildJsonString(Object object) throws JsonProcessingException {
        return objectWriter.writeValueAsString(object);
    }

    /**
     * A null object gives a Failure rather than the JSON text "null".
     */
    public Try<String> tryBuildJsonString(Object object) {
        return Option.of(object).toTry()
                .mapTry(objectWriter::writeValueAsString);
    }


}
