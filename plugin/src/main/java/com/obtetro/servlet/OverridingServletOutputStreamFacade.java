/*
 * Sends every print and println call through write(byte[], int, int) instead of letting the base
 * class pass it to the next stream's own print. It does this by turning the value into text and
 * encoding that text as UTF-8. A subclass that rewrites the body then overrides only the write
 * calls, and the whole body reaches it as bytes.
 */
package com.obtetro.servlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A stream facade whose print and println calls are turned into bytes and sent through this
 * stream's own {@link #write(byte[], int, int)}, so a subclass that overrides only the write calls
 * sees the whole body.
 */
public class OverridingServletOutputStreamFacade extends ServletOutputStreamFacade {

    public OverridingServletOutputStreamFacade(ServletOutputStreamFacade next) {
        super(next);
    }

    private void text(String s) throws IOException {
        // String.valueOf turns a null string into the text "null", so print((String) null) writes
        // those four bytes rather than throwing.
        byte[] bytes = String.valueOf(s).getBytes(StandardCharsets.UTF_8);
        write(bytes, 0, bytes.length);
    }

    @Override
    public void print(String s) throws IOException {
        text(s);
    }

    @Override
    public void print(boolean b) throws IOException {
        text(String.valueOf(b));
    }

    @Override
    public void print(char c) throws IOException {
        text(String.valueOf(c));
    }

    @Override
    public void print(int i) throws IOException {
        text(String.valueOf(i));
    }

    @Override
    public void print(long l) throws IOException {
        text(String.valueOf(l));
    }

    @Override
    public void print(float f) throws IOException {
        text(String.valueOf(f));
    }

    @Override
    public void print(double d) throws IOException {
        text(String.valueOf(d));
    }

    @Override
    public void println() throws IOException {
        // The line end is CR LF.
        text("\r\n");
    }

    @Override
    public void println(String s) throws IOException {
        text(s + "\r\n");
    }

    @Override
    public void println(boolean b) throws IOException {
        text(b + "\r\n");
    }

    @Override
    public void println(char c) throws IOException {
        text(c + "\r\n");
    }

    @Override
    public void println(int i) throws IOException {
        // println(7) builds "7\r\n" and writes three bytes: '7', CR, LF.
        text(i + "\r\n");
    }

    @Override
    public void println(long l) throws IOException {
        text(l + "\r\n");
    }

    @Override
    public void println(float f) throws IOException {
        text(f + "\r\n");
    }

    @Override
    public void println(double d) throws IOException {
        text(d + "\r\n");
    }
}
