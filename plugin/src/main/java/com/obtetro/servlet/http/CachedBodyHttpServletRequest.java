/*
 * Buffers the whole request body in memory the first time getInputStream or getReader is called.
 * Every later stream or reader is served from that copy and starts again at its first byte. The
 * first read goes through the wrapped request's stream, and later calls never read that stream
 * again.
 */
package com.obtetro.servlet.http;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A request whose body is read once, on first use, and kept, so that it can be read again by the
 * product and later by the host.
 */
public class CachedBodyHttpServletRequest extends HttpServletRequestFacade {

    /**
     * Null until the first read. An empty body becomes a zero-length array, so even then the
     * underlying stream is read only once.
     */
    private byte[] body;

    public CachedBodyHttpServletRequest(HttpServletRequestFacade request) {
        super(request);
    }

    private byte[] body() throws IOException {
        if (body == null) {
            body = super.getInputStream().readAllBytes();
        }
        return body;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(body());
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                // True once every cached byte has been read; for an empty body it is true right
                // away.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException("the cached body is read blocking");
            }

            @Override
            public int read() {
                return in.read();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return in.read(b, off, len);
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        String encoding = getCharacterEncoding();
        // With no declared encoding the body is decoded as UTF-8; a declared encoding such as
        // ISO-8859-1 is looked up by name.
        Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        return new BufferedReader(new InputStreamReader(getInputStream(), charset));
    }
}
