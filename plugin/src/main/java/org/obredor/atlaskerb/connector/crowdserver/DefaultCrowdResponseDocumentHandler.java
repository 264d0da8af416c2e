/*
 * Streams a UTF-8 XML document straight into a servlet response as callbacks arrive, without
 * building it in memory. startDocument sets the content type and writes the XML declaration, the
 * section and item methods write elements, and endDocument flushes. Every public writer is
 * synchronized, so a keepalive from another thread lands only between whole elements. Each write
 * counts bytes that have actually reached the response, and keepalive writes a comment once more
 * than a minute has passed without such bytes.
 */
package org.obredor.atlaskerb.connector.crowdserver;

import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.text.StringEscapeUtils;
import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserMember;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCrowdResponseDocumentHandler implements CrowdResponseDocumentHandler, CrowdSocketKeepalive {

    /**
     * One minute in nanoseconds, compared against System.nanoTime differences.
     */
    private static final long KEEPALIVE_INTERVAL = TimeUnit.MINUTES.toNanos(1);

    private static final Logger log = LoggerFactory.getLogger(DefaultCrowdResponseDocumentHandler.class);

    private final PrintWriter pw;
    private final CountingOutputStream cos;
    /**
     * lastWrite is a System.nanoTime value and lastCount is the byte count seen at that time; they
     * move together only when the count grows.
     */
    private long lastWrite = 0;
    private long lastCount = 0;

    private DefaultCrowdResponseDocumentHandler(final OutputStream os) {
        this.cos = new CountingOutputStream(os);
        this.pw = new PrintWriter(new OutputStreamWriter(cos, StandardCharsets.UTF_8));
        // Starting the clock here makes the first keepalive interval count from creation.
        lastWrite = System.nanoTime();
    }

    /**
     * The only way to get an instance; an IOException from getOutputStream is rethrown unchecked.
     */
    public static DefaultCrowdResponseDocumentHandler startDocument(final HttpServletResponseFacade res) {
        try {
            res.setContentType("text/xml;charset=UTF-8");
            final DefaultCrowdResponseDocumentHandler handler = new DefaultCrowdResponseDocumentHandler(res.getOutputStream());
            handler.setXmlHeader();
            return handler;
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized void setXmlHeader() {
        try {
            pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        }
        finally {
            updateLastWriteTime();
        }
    }

    /**
     * Flushes buffered text to the response; the stream is not closed here.
     */
    public synchronized void endDocument() {
        pw.flush();
        updateLastWriteTime();
    }

    @Override
    public synchronized void startUsers() {
        try {
            pw.println("<users expand=\"users\">");
        }
        finally {
            updateLastWriteTime();
        }
    }

    @Override
    public synchronized void endUsers() {
        try {
            pw.println("</users>");
        }
        finally {
            updateLastWriteTime();
        }
    }

    @Override
    public synchronized void startGroups() {
        try {
            pw.println("<groups expand=\"groups\">");
        }
        finally {
            updateLastWriteTime();
        }
    }

    @Override
    public synchronized void endGroups() {
        try {
            pw.println("</groups>");
        }
        finally {
            updateLastWriteTime();
        }
    }

    @Override
    public synchronized void startMemberships() {
        try {
            pw.println("<memberships>");
        }
        finally {
            updateLastWriteTime();
        }
    }

    @Override
    public synchronized void endMemberships() {
        try {
            pw.println("</memberships>");
        }
        finally {
            updateLastWriteTime();
        }
    }

    @Override
    public synchronized void outputUser(final UserItem user) {
        try {
            // escapeXml11 also escapes double quotes, so a name containing one cannot end the
            // attribute early.
            pw.println("<user name=\"" + StringEscapeUtils.escapeXml11(user.getName()) + "\">");

            textElem(user.getFirstName(), "first-name");
            textElem(user.getLastName(), "last-name");
            textElem(user.getDisplayName(), "display-name");
            textElem(user.getEmail(), "email");
            textElem(user.getKey(), "key");
            textElem(Boolean.toString(user.isActive()), "active");

            pw.println("<attributes/>");
            pw.println("</user>");
        }
        finally {
            updateLastWriteTime();
        }
    }

    @Override
    public synchronized void outputGroup(final GroupItem group) {
        try {
            pw.println("<group name=\"" + StringEscapeUtils.escapeXml11(group.getName()) +  "\">");

            textElem(group.getDescription(), "description");
            textElem(group.getType(), "type");
            textElem(Boolean.toString(group.isActive()), "active");

            pw.println("<attributes/>");
            pw.println("</group>");
        }
        finally {
            updateLastWriteTime();
        }
    }

    @Override
    public synchronized void outputMembership(MembershipItem membership) {
        try {
            pw.println("<membership group=\"" + StringEscapeUtils.escapeXml11(membership.getName())  + "\">");
            pw.println("<users>");

            // An empty user list still writes an empty users element.
            for (UserMember member : membership.getUserCollection().getUsers()) {
                pw.println("<user name=\"" + StringEscapeUtils.escapeXml11(member.getName()) + "\" />");
            }

            pw.println("</users>");
            pw.println("</membership>");
        }
        finally {
            updateLastWriteTime();
        }
    }

    @Override
    public synchronized void outputError(String message, String reason) {
        try {
            pw.println("<error>");

            textElem(reason, "reason");
            textElem(message, "message");

            pw.println("</error>");
        }
        finally {
            updateLastWriteTime();
        }
    }

    @Override
    public synchronized void keepalive() {
        // Example: 30 s after the last counted write nothing is sent; at 61 s a comment is written
        // and flushed.
        final long nanosSinceLastWrite = System.nanoTime() - lastWrite;

        if (nanosSinceLastWrite > KEEPALIVE_INTERVAL) {
            log.debug("sending keepalive");
            pw.println("<!-- keepalive -->");
            pw.flush();
            updateLastWriteTime();
        }
    }

    /**
     * The PrintWriter buffers, so small writes may not reach the counting stream yet; only a
     * higher count refreshes lastWrite, which keeps keepalive working after writes that are still
     * held in the buffer.
     */
    private void updateLastWriteTime() {
        final int bytesWritten = cos.getCount();

        if (bytesWritten > lastCount) {
            lastWrite = System.nanoTime();
            lastCount = bytesWritten;
        }
    }

    /**
     * escapeXml11 returns null for null input, so a null value is written as the text null.
     */
    private void textElem(final String text, final String tagName) {
        pw.println("<" + StringEscapeUtils.escapeXml11(tagName) + ">" + StringEscapeUtils.escapeXml11(text) + "</" + StringEscapeUtils.escapeXml11(tagName) + ">");
    }

}
