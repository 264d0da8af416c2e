/*
 * Spring component that hands out the reader and writer of one JsonMappingJackson and forwards
 * JSON conversion calls to it unchanged.
 */
package org.obredor.atlaskerb.utils;

import com.obtetro.jsonmapping.JsonMappingJackson;

import io.vavr.control.Try;

import obredor.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectReader;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectWriter;

import org.springframework.stereotype.Component;

@Component
public class JsonWrapper {
    /**
     * Created once per component instance; every method below delegates to this same mapper.
     */
    private final JsonMappingJackson jsonMapper = new JsonMappingJackson();

    private ObjectMapper objectMapper() {
        return jsonMapper.objectMapper();
    }

    public ObjectReader objectReader() {
        return jsonMapper.objectReader();
    }

    public ObjectWriter objectWriter() {
        return jsonMapper.objectWriter();
    }

    public <T> Try<? extends T> tryReadJavaObjectFromJson(String json, Class<T> clazz) {
        return jsonMapper.tryReadJavaObjectFromJson(json, clazz);
    }

    public String buildJsonString(Object object) throws JsonProcessingException {
        return jsonMapper.buildJsonString(object);
    }

    /**
     * buildJsonString declares JsonProcessingException, while this variant returns a Try, so
     * callers handle failure as a value.
     */
    public Try<String> tryBuildJsonString(Object object) {
        return jsonMapper.tryBuildJsonString(object);
    }
}
