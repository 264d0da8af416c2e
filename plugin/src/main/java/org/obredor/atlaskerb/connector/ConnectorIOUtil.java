/*
 * Static helpers for connector I/O. They read a stream into a string while honouring thread
 * interruption, shorten HTTP bodies for logs, and open URL connections with fixed connect and read
 * timeouts.
 */
package org.obredor.atlaskerb.connector;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectorIOUtil {
    private ConnectorIOUtil() {}

    public static String toString(InputStream is, String encoding) throws IOException, InterruptedException {
        StringWriter sw = new StringWriter();
        char[] buf = new char[4096];
        InputStreamReader in = new InputStreamReader(is, encoding);
        int n;
        while (-1 != (n = in.read(buf))) {
            // The interrupt flag is checked only after each read returns, so a read that is
            // blocked is not cut short here.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("IO read interrupted");
            }

            sw.write(buf, 0, n);
        }
        return sw.toString();
    }

    /**
     * Return a short, single-line excerpt of an HTTP body suitable for logging.
     */
    public static String excerpt(String body) {
        if (body == null) {
            return "(no body)";
        }

        // Only the first 2000 characters are flattened. For example, a 3000-character body whose
        // flattened text exceeds 500 characters returns the first 500 plus "... (truncated, 3000
        // chars total)". If collapsing the whitespace brings it to 500 or fewer, no truncation
        // note is added.
        String flattened = body.substring(0, Math.min(body.length(), 2000)).replaceAll("\\s+", " ").trim();

        if (flattened.length() <= 500) {
            return flattened;
        }

        return flattened.substring(0, 500) + "... (truncated, " + body.length() + " chars total)";
    }

    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(10000); // 10 seconds
        con.setReadTimeout(60000);    // 60 seconds
        return con;
    }
}
