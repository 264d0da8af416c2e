package org.obredor.atlaskerb.utils;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class IOUtils {

    public static InputStream getEmptyInputStream() {
        return new InputStream() {
            @Override
            public int read() {
                return -1;
            }
        };
    }

    public static BufferedInputStream getEmptyBufferedInputStream() {
        return new BufferedInputStream(getEmptyInputStream());
    }
}
