package org.obredor.atlaskerb.rest.json;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyReader;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import com.obtetro.jsonmapping.JsonMappingJackson;

/**
 * Reads JSON request bodies into the plug-in's own body classes with the plug-in's (shaded) Jackson, so that
 * their shaded @JsonCreator/@JsonProperty annotations are honoured. An empty body reads as null.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
public class ShadedJsonBodyReader implements MessageBodyReader<Object> {
    private final JsonMappingJackson jsonMapper = new JsonMappingJackson();

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type.getName().startsWith("org.obredor.");
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                           MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        final byte[] body = entityStream.readAllBytes();
        return body.length == 0 ? null : jsonMapper.objectMapper().readValue(body, type);
    }
}
