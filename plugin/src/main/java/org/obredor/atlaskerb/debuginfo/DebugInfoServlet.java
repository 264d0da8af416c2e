/*
 * Servlet built on RequireAdminServlet that shows the current debug JSON: it builds the JSON fresh
 * on each GET, pretty-prints it with four-space indentation and renders it through the debuginfo
 * Velocity template.
 */
package org.obredor.atlaskerb.debuginfo;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugInfoServlet extends RequireAdminServlet {

    private static final Logger log = LoggerFactory.getLogger(DebugInfoServlet.class);

    private final DebugInfoWriter debugInfoWriter;

    @Inject
    public DebugInfoServlet(RequireAdminServletDependencyBucket bucket, DebugInfoWriter debugInfoWriter) {
        super(bucket);
        this.debugInfoWriter = debugInfoWriter;
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // Built on every request rather than read from the written file; getDebugJson has already
        // masked secrets or replaced everything with an error object.
        JSONObject debugInfo = debugInfoWriter.getDebugJson();

        resp.setContentType("text/html");
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "support");
        model.put("menuItem", "debuginfo");
        model.put("debugInfo", debugInfo.toString(4));
        try {
            templateRenderer.render("templates/debuginfo.vm", model, resp.getWriter());
        } catch (IOException e) {
            // Render failures surface as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
