package com.obtetro.servlet.http;

/**
 * A multipart/form-data request: the form fields are read as parameters, the uploaded files with
 * {@link #getFile(String)} and {@link #getFilename(String)}.
 */
public abstract class MultipartHttpRequest extends HttpServletRequestFacade {

    public MultipartHttpRequest(HttpServletRequestFacade request) {
        super(request);
    }

    /** The content of the uploaded file in the named field, or null. */
    public abstract byte[] getFile(String name);

    /** The client's file name of the uploaded file in the named field, or null. */
    public abstract String getFilename(String name);
}
