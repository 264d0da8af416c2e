package com.obtetro.commons.fileupload;

/** One part of a multipart/form-data request: a form field or an uploaded file. */
public interface FileItemFacade {

    boolean isFormField();

    String getFieldName();

    /** The content as text (a form field's value). */
    String getString();

    /** The content as bytes (an uploaded file). */
    byte[] get();

    /** The client's file name of an uploaded file, null for a form field. */
    String getName();
}
