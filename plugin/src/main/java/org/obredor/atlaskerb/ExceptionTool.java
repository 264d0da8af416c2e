package org.obredor.atlaskerb;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception helpers for the diagnostics pages and their templates.
 */
public class ExceptionTool {

    /**
     * The innermost cause; the throwable itself when it has none.
     */
    public Throwable getRootException(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }

    /**
     * The full stack trace, causes included.
     */
    public String toString(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
