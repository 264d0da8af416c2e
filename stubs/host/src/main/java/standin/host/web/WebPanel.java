package standin.host.web;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.templaterenderer.TemplateRenderer;

/**
 * Stand-in host: a plug-in's web panel (a web-panel module of its descriptor). The host's page that shows the
 * panel's location renders it from its template, with its context provider's model, when its condition allows.
 */
public record WebPanel(String location, int weight, String template, Condition condition, ContextProvider contextProvider) {

    public void render(TemplateRenderer renderer, Writer out) throws IOException {
        final Map<String, Object> context = new HashMap<>();
        if (condition == null || condition.shouldDisplay(context)) {
            renderer.render(template, contextProvider == null ? context : contextProvider.getContextMap(context), out);
        }
    }
}
