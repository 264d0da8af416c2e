/*
 * Wraps the JAX-RS Response and ResponseBuilder so that product code receives a KssoHttpResponse.
 * The static factories start a Builder over a builder taken from Response.ok, Response.serverError
 * or Response.status. Each Builder setter forwards to that inner builder and returns the same
 * Builder, so chained calls keep the narrower type. build and buildKssoHttpResponse both build the
 * inner response and wrap it, and every getter on the result reads from that inner response.
 * Beyond the two delegate references, no state of its own is kept.
 */
package com.obtetro.ws.rs.core;

import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.EntityTag;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.Link;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Variant;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** A REST response built by the product's own code; it is a JAX-RS response over a built one. */
public class KssoHttpResponse extends Response {

    /** The statuses the product answers with. */
    public enum KssoHttpStatus {
        /**
         * Each constant carries the JAX-RS Status of the same name; toStatus hands it to
         * Response.status when a Builder is created through status(KssoHttpStatus).
         */
        OK(Status.OK),
        BAD_REQUEST(Status.BAD_REQUEST),
        UNAUTHORIZED(Status.UNAUTHORIZED),
        FORBIDDEN(Status.FORBIDDEN),
        NOT_FOUND(Status.NOT_FOUND),
        INTERNAL_SERVER_ERROR(Status.INTERNAL_SERVER_ERROR);

        private final Status status;

        KssoHttpStatus(Status status) {
            this.status = status;
        }

        public Status toStatus() {
            return status;
        }
    }

    /** A response builder; entityKsso and buildKssoHttpResponse are the product's own calls. */
    public static final class Builder extends ResponseBuilder {
        /**
         * Holds every setting made through this Builder; the Builder itself keeps nothing else.
         */
        private final ResponseBuilder delegate;

        /**
         * Private, so a Builder is created only by the outer class's static factories.
         */
        private Builder(ResponseBuilder delegate) {
            this.delegate = delegate;
        }

        /**
         * Same effect as entity(Object), but typed for a String entity and returning Builder for
         * further chaining.
         */
        public Builder entityKsso(String entity) {
            delegate.entity(entity);
            return this;
        }

        /**
         * Wraps whatever the delegate's build returns; the wrapper adds no checks of its own.
         */
        public KssoHttpResponse buildKssoHttpResponse() {
            return new KssoHttpResponse(delegate.build());
        }

        @Override
        public Response build() {
            // Overridden so that code holding a plain ResponseBuilder reference still gets a
            // KssoHttpResponse from build.
            return buildKssoHttpResponse();
        }

        @Override
        public ResponseBuilder clone() {
            // Clones the delegate and wraps the copy, so settings made on the clone stay out of
            // this Builder, and the clone is again a Builder.
            return new Builder(delegate.clone());
        }

        @Override
        public Builder status(int status) {
            // Covariant return type: this and the setters below forward to the delegate and return
            // this, so a chain such as status(...).header(...).type(...) stays typed as Builder
            // and can end in buildKssoHttpResponse.
            delegate.status(status);
            return this;
        }

        @Override
        public Builder status(int status, String reasonPhrase) {
            delegate.status(status, reasonPhrase);
            return this;
        }

        @Override
        public Builder entity(Object entity) {
            delegate.entity(entity);
            return this;
        }

        @Override
        public Builder entity(Object entity, Annotation[] annotations) {
            // The annotations go to the delegate with the entity.
            delegate.entity(entity, annotations);
            return this;
        }

        @Override
        public Builder allow(String... methods) {
            delegate.allow(methods);
            return this;
        }

        @Override
        public Builder allow(Set<String> methods) {
            delegate.allow(methods);
            return this;
        }

        @Override
        public Builder cacheControl(CacheControl cacheControl) {
            delegate.cacheControl(cacheControl);
            return this;
        }

        @Override
        public Builder encoding(String encoding) {
            delegate.encoding(encoding);
            return this;
        }

        @Override
        public Builder header(String name, Object value) {
            // Headers accumulate in the delegate; replaceAll further down swaps the whole header
            // set at once.
            delegate.header(name, value);
            return this;
        }

        @Override
        public Builder replaceAll(MultivaluedMap<String, Object> headers) {
            delegate.replaceAll(headers);
            return this;
        }

        @Override
        public Builder language(String language) {
            delegate.language(language);
            return this;
        }

        @Override
        public Builder language(Locale language) {
            delegate.language(language);
            return this;
        }

        @Override
        public Builder type(MediaType type) {
            delegate.type(type);
            return this;
        }

        @Override
        public Builder type(String type) {
            delegate.type(type);
            return this;
        }

        @Override
        public Builder variant(Variant variant) {
            delegate.variant(variant);
            return this;
        }

        @Override
        public Builder contentLocation(URI location) {
            delegate.contentLocation(location);
            return this;
        }

        /**
         * Cookies are added to the delegate's response headers like the other settings; nothing is
         * checked here.
         */
        @Override
        public Builder cookie(NewCookie... cookies) {
            delegate.cookie(cookies);
            return this;
        }

        @Override
        public Builder expires(Date expires) {
            delegate.expires(expires);
            return this;
        }

        @Override
        public Builder lastModified(Date lastModified) {
            delegate.lastModified(lastModified);
            return this;
        }

        @Override
        public Builder location(URI location) {
            delegate.location(location);
            return this;
        }

        @Override
        public Builder tag(EntityTag tag) {
            delegate.tag(tag);
            return this;
        }

        @Override
        public Builder tag(String tag) {
            delegate.tag(tag);
            return this;
        }

        @Override
        public Builder variants(Variant... variants) {
            delegate.variants(variants);
            return this;
        }

        @Override
        public Builder variants(List<Variant> variants) {
            delegate.variants(variants);
            return this;
        }

        @Override
        public Builder links(Link... links) {
            delegate.links(links);
            return this;
        }

        @Override
        public Builder link(URI uri, String rel) {
            delegate.link(uri, rel);
            return this;
        }

        @Override
        public Builder link(String uri, String rel) {
            delegate.link(uri, rel);
            return this;
        }
    }

    /**
     * Starts with status 200 and the given String as entity, already set through entityKsso.
     */
    public static Builder ok(String entity) {
        return new Builder(Response.ok()).entityKsso(entity);
    }

    public static Builder serverError() {
        // Starts with status 500 and no entity.
        return new Builder(Response.serverError());
    }

    public static Builder status(KssoHttpStatus status) {
        // Only the statuses listed in KssoHttpStatus can be picked here; any other code goes
        // through status(int) on the returned Builder.
        return new Builder(Response.status(status.toStatus()));
    }

    /**
     * The built JAX-RS response that answers every getter below.
     */
    private final Response delegate;

    /**
     * Private, so instances come only from Builder.buildKssoHttpResponse.
     */
    private KssoHttpResponse(Response delegate) {
        this.delegate = delegate;
    }

    @Override
    public int getStatus() {
        // Each getter forwards unchanged, so status, headers, links and entity are exactly those
        // of the delegate.
        return delegate.getStatus();
    }

    @Override
    public StatusType getStatusInfo() {
        return delegate.getStatusInfo();
    }

    @Override
    public Object getEntity() {
        return delegate.getEntity();
    }

    @Override
    public <T> T readEntity(Class<T> entityType) {
        // The readEntity forms, bufferEntity and close all act on the delegate's entity, so
        // closing this object closes the delegate.
        return delegate.readEntity(entityType);
    }

    @Override
    public <T> T readEntity(GenericType<T> entityType) {
        return delegate.readEntity(entityType);
    }

    @Override
    public <T> T readEntity(Class<T> entityType, Annotation[] annotations) {
        return delegate.readEntity(entityType, annotations);
    }

    @Override
    public <T> T readEntity(GenericType<T> entityType, Annotation[] annotations) {
        return delegate.readEntity(entityType, annotations);
    }

    @Override
    public boolean hasEntity() {
        return delegate.hasEntity();
    }

    @Override
    public boolean bufferEntity() {
        return delegate.bufferEntity();
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public MediaType getMediaType() {
        return delegate.getMediaType();
    }

    @Override
    public Locale getLanguage() {
        return delegate.getLanguage();
    }

    @Override
    public int getLength() {
        return delegate.getLength();
    }

    @Override
    public Set<String> getAllowedMethods() {
        return delegate.getAllowedMethods();
    }

    @Override
    public Map<String, NewCookie> getCookies() {
        return delegate.getCookies();
    }

    @Override
    public EntityTag getEntityTag() {
        return delegate.getEntityTag();
    }

    @Override
    public Date getDate() {
        return delegate.getDate();
    }

    @Override
    public Date getLastModified() {
        return delegate.getLastModified();
    }

    @Override
    public URI getLocation() {
        return delegate.getLocation();
    }

    @Override
    public Set<Link> getLinks() {
        return delegate.getLinks();
    }

    @Override
    public boolean hasLink(String relation) {
        return delegate.hasLink(relation);
    }

    @Override
    public Link getLink(String relation) {
        return delegate.getLink(relation);
    }

    @Override
    public Link.Builder getLinkBuilder(String relation) {
        return delegate.getLinkBuilder(relation);
    }

    @Override
    public MultivaluedMap<String, Object> getMetadata() {
        // Returns what the delegate returns; this class makes no copy.
        return delegate.getMetadata();
    }

    @Override
    public MultivaluedMap<String, String> getStringHeaders() {
        return delegate.getStringHeaders();
    }

    @Override
    public String getHeaderString(String name) {
        return delegate.getHeaderString(name);
    }
}
