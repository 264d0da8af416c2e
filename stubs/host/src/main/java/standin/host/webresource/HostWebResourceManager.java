package standin.host.webresource;

import java.util.LinkedHashSet;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.WebResourceManager;

import standin.host.web.HostRequestContext;

/**
 * Stand-in host: web resources. The resources a request requires are kept with the request; the
 * stand-in host serves no front-end bundles, so the HTML it gives for them names each one in a
 * meta element.
 */
@Component
public class HostWebResourceManager implements WebResourceManager {
    private static final String REQUIRED = "standin.host.requiredResources";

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
                html.append("<meta name=\"web-resource\" content=\"").append(key.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\">\n");
            }
            required.clear();
        }
        return html.toString();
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
