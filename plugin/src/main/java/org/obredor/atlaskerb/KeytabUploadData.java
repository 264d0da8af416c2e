/*
 * Immutable carrier for an uploaded keytab: its raw bytes, its path and an error message, each
 * returned unchanged by its getter.
 */
package org.obredor.atlaskerb;

public class KeytabUploadData {
    private final byte[] bytes;
    private final String path;
    private final String errorMessage;

    public KeytabUploadData(byte[] bytes, String path, String errorMessage) {
        this.bytes = bytes;
        this.path = path;
        this.errorMessage = errorMessage;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getPath() {
        return path;
    }
}
