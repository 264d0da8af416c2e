package standin.host.webresource;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;

import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.WebResourceManager;

import standin.host.web.HostRequestContext;

/**
 * Stand-in host: web resources. The resources a request requires are kept with the request. The launcher adds the
 * download resources of the descriptor's web-resource modules; the HTML given for a required module has a script
 * element for each of its scripts, served from the plug-in at {@link #PATH}/(complete key)/(name). A module the
 * descriptor has no resources for is named in a meta element.
 */
@Component
public class HostWebResourceManager implements WebResourceManager {
    public static final String PATH = "/download/resources";
    private static final String REQUIRED = "standin.host.requiredResources";

    /** Complete module key to its resources' names and locations in the plug-in. */
    private final Map<String, Map<String, String>> resources = new ConcurrentHashMap<>();

    public void addResource(String moduleCompleteKey, String name, String location) {
        resources.computeIfAbsent(moduleCompleteKey, key -> new LinkedHashMap<>()).put(name, location);
    }

    @Override
    public void requireResource(String moduleCompleteKey) {
        final Set<String> required = required(HostRequestContext.request());
        if (required != null) {
            required.add(moduleCompleteKey);
        }
    }

    @Override
    public String getRequiredResources(UrlMode urlMode) {
        final Set<String> required = required(HostRequestContext.request());
        final StringBuilder html = new StringBuilder();
        if (required != null) {
            for (String key : required) {
                final Map<String, String> files = resources.get(key);
                if (files == null) {
                    html.append("<meta name=\"web-resource\" content=\"").append(escape(key)).append("\">\n");
                    continue;
                }
                for (String name : files.keySet()) {
                    if (name.endsWith(".js")) {
                        html.append("<script src=\"").append(escape(HostRequestContext.request().getContextPath() + PATH + "/" + key + "/" + name))
                                .append("\"></script>\n");
                    }
                }
            }
            required.clear();
        }
        return html.toString();
    }

    /** Serves the resources at {@link #PATH}/(complete key)/(name). */
    public HttpServlet servlet() {
        return new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                final String[] keyAndName = String.valueOf(req.getPathInfo()).substring(1).split("/", 2);
                final String location = keyAndName.length < 2 ? null : resources.getOrDefault(keyAndName[0], Map.of()).get(keyAndName[1]);
                try (InputStream in = location == null ? null : ClassLoader.getSystemClassLoader().getResourceAsStream(location)) {
                    if (in == null) {
                        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                        return;
                    }
                    resp.setContentType(getServletContext().getMimeType(keyAndName[1]));
                    in.transferTo(resp.getOutputStream());
                }
            }
        };
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    @SuppressWarnings("unchecked")
    private static Set<String> required(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        Set<String> required = (Set<String>) request.getAttribute(REQUIRED);
        if (required == null) {
            required = new LinkedHashSet<>();
            request.setAttribute(REQUIRED, required);
        }
        return required;
    }
}
