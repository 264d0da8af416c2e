/*
 * Builds a chain of body streams that ends at a host servlet stream. Each instance holds either
 * the host stream or the next facade, and every write, print, flush, close, readiness and listener
 * call goes to whichever is set. A subclass placed in the chain intercepts the calls it overrides
 * and forwards the rest through super. asServletOutputStream turns the head of the chain back into
 * a servlet stream whose calls all start at that head. The base print and println calls go to the
 * next stream's print, not through write; OverridingServletOutputStreamFacade changes that.
 */
package com.obtetro.servlet;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A response body stream that passes every call on to a host servlet stream or to another facade.
 * Subclasses override single calls to rewrite the body; {@link #asServletOutputStream()} hands the
 * result back to the host as a servlet stream.
 */
public class ServletOutputStreamFacade extends OutputStream {

    /**
     * Each constructor sets one of host and next and leaves the other null. Every forwarding
     * method uses host when it is set and otherwise next.
     */
    private final ServletOutputStream host;
    private final ServletOutputStreamFacade next;

    public ServletOutputStreamFacade(ServletOutputStreamFacade next) {
        this.host = null;
        this.next = next;
    }

    protected ServletOutputStreamFacade(ServletOutputStream host) {
        this.host = host;
        this.next = null;
    }

    /**
     * Makes the end of a chain; the response facade hands this out as its default body stream.
     */
    public static ServletOutputStreamFacade of(ServletOutputStream stream) {
        return new ServletOutputStreamFacade(stream);
    }

    /** This stream as a host servlet stream; the host stream itself when nothing is overridden. */
    public ServletOutputStream asServletOutputStream() {
        // A plain base instance over the host adds nothing, so the host stream is returned as is
        // and no extra layer of calls is made. A subclass, or a base instance over another facade,
        // has to be wrapped so that its overrides run.
        if (getClass() == ServletOutputStreamFacade.class && host != null) {
            return host;
        }
        // The adapter keeps a reference to this facade, so every call on the returned stream
        // starts at this facade and goes down the chain from here.
        ServletOutputStreamFacade self = this;
        return new ServletOutputStream() {
            @Override
            public boolean isReady() {
                return self.isReady();
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
                // The host listener is adapted to a facade here and adapted back at the host end
                // of the chain by setWriteListenerFacade. It therefore passes through two
                // delegating layers rather than arriving as the same object.
                self.setWriteListenerFacade(WriteListenerFacade.of(writeListener));
            }

            @Override
            public void write(int b) throws IOException {
                self.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                self.write(b, off, len);
            }

            @Override
            public void write(byte[] b) throws IOException {
                // Goes to this facade's write(byte[]), which calls write(b, 0, b.length), so an
                // override of the three-argument write sees these bytes too.
                self.write(b);
            }

            @Override
            public void print(String s) throws IOException {
                self.print(s);
            }

            @Override
            public void print(boolean b) throws IOException {
                self.print(b);
            }

            @Override
            public void print(char c) throws IOException {
                self.print(c);
            }

            @Override
            public void print(int i) throws IOException {
                self.print(i);
            }

            @Override
            public void print(long l) throws IOException {
                self.print(l);
            }

            @Override
            public void print(float f) throws IOException {
                self.print(f);
            }

            @Override
            public void print(double d) throws IOException {
                self.print(d);
            }

            @Override
            public void println() throws IOException {
                self.println();
            }

            @Override
            public void println(String s) throws IOException {
                self.println(s);
            }

            @Override
            public void println(boolean b) throws IOException {
                self.println(b);
            }

            @Override
            public void println(char c) throws IOException {
                self.println(c);
            }

            @Override
            public void println(int i) throws IOException {
                self.println(i);
            }

            @Override
            public void println(long l) throws IOException {
                self.println(l);
            }

            @Override
            public void println(float f) throws IOException {
                self.println(f);
            }

            @Override
            public void println(double d) throws IOException {
                self.println(d);
            }

            @Override
            public void flush() throws IOException {
                self.flush();
            }

            @Override
            public void close() throws IOException {
                self.close();
            }
        };
    }

    @Override
    public void write(int b) throws IOException {
        if (host != null) host.write(b); else next.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (host != null) host.write(b, off, len); else next.write(b, off, len);
    }

    @Override
    public void write(byte[] b) throws IOException {
        // through write(b, off, len), as OutputStream does, so that a subclass rewriting that call sees these bytes too
        write(b, 0, b.length);
    }

    /**
     * Forwards the value as a value, so with a host at the end the host's own print encodes it. A
     * subclass that rewrites only the write calls does not see these bytes unless it also
     * overrides print and println.
     */
    public void print(String s) throws IOException {
        if (host != null) host.print(s); else next.print(s);
    }

    public void print(boolean b) throws IOException {
        if (host != null) host.print(b); else next.print(b);
    }

    public void print(char c) throws IOException {
        if (host != null) host.print(c); else next.print(c);
    }

    public void print(int i) throws IOException {
        if (host != null) host.print(i); else next.print(i);
    }

    public void print(long l) throws IOException {
        if (host != null) host.print(l); else next.print(l);
    }

    public void print(float f) throws IOException {
        if (host != null) host.print(f); else next.print(f);
    }

    public void print(double d) throws IOException {
        if (host != null) host.print(d); else next.print(d);
    }

    public void println() throws IOException {
        if (host != null) host.println(); else next.println();
    }

    public void println(String s) throws IOException {
        if (host != null) host.println(s); else next.println(s);
    }

    public void println(boolean b) throws IOException {
        if (host != null) host.println(b); else next.println(b);
    }

    public void println(char c) throws IOException {
        if (host != null) host.println(c); else next.println(c);
    }

    public void println(int i) throws IOException {
        if (host != null) host.println(i); else next.println(i);
    }

    public void println(long l) throws IOException {
        if (host != null) host.println(l); else next.println(l);
    }

    public void println(float f) throws IOException {
        if (host != null) host.println(f); else next.println(f);
    }

    public void println(double d) throws IOException {
        if (host != null) host.println(d); else next.println(d);
    }

    /**
     * Asks the host stream at the end of the chain, so a subclass that buffers output still
     * reports the host's readiness unless it overrides this.
     */
    public boolean isReady() {
        return host != null ? host.isReady() : next.isReady();
    }

    public void setWriteListenerFacade(WriteListenerFacade writeListener) {
        // At the host end the facade listener is turned back into a host listener, because the
        // host stream accepts only that type.
        if (host != null) host.setWriteListener(writeListener.asWriteListener()); else next.setWriteListenerFacade(writeListener);
    }

    @Override
    public void flush() throws IOException {
        if (host != null) host.flush(); else next.flush();
    }

    @Override
    public void close() throws IOException {
        // Close goes down the chain like every other call, so each subclass that overrides it must
        // call super for the host stream to be closed.
        if (host != null) host.close(); else next.close();
    }
}
