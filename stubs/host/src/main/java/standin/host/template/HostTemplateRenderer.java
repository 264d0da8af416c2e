package standin.host.template;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.springframework.stereotype.Component;

import com.atlassian.templaterenderer.TemplateRenderer;

import standin.host.Settings;

/**
 * Stand-in host: the template renderer, on Velocity 2 with templates from the class path (e.g.
 * "templates/x/page.vm"). The model's values are in the context, plus "baseurl". Inserted
 * references are HTML-escaped unless the reference's name ends in "Html" (e.g.
 * $customTextWithHtml), which the model gives as ready HTML.
 */
@Component
public class HostTemplateRenderer implements TemplateRenderer {
    private final VelocityEngine engine;

    public HostTemplateRenderer() {
        final Properties properties = new Properties();
        properties.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
        properties.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        properties.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        // model keys with dashes (e.g. $additional-bearer-key), as the host's Velocity reads them
        properties.setProperty(RuntimeConstants.PARSER_HYPHEN_ALLOWED, "true");
        // templates read public fields too (e.g. $option.key of an enum constant)
        properties.setProperty(RuntimeConstants.UBERSPECT_CLASSNAME, "org.apache.velocity.util.introspection.UberspectImpl,"
                + "org.apache.velocity.util.introspection.UberspectPublicFields");
        engine = new VelocityEngine(properties);
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> model, Writer writer) throws IOException {
        final Template template = engine.getTemplate(templateName, "UTF-8");
        final Map<String, Object> values = new HashMap<>();
        values.put("baseurl", Settings.baseUrl());
        values.putAll(model);
        final VelocityContext context = new VelocityContext(values);
        final EventCartridge cartridge = new EventCartridge();
        cartridge.addEventHandler((ReferenceInsertionEventHandler) (ctx, reference, value) ->
                value == null || isHtmlReference(reference) ? value : escape(value.toString()));
        cartridge.attachToContext(context);
        template.merge(context, writer);
        writer.flush();
    }

    /** "$fooHtml", "$!{fooWithHtml}", "$a.bHtml" are HTML; the name is the last part before any call. */
    static boolean isHtmlReference(String reference) {
        String name = reference.replaceAll("[$!{}]", "");
        final int paren = name.indexOf('(');
        if (paren >= 0) {
            name = name.substring(0, paren);
        }
        return name.endsWith("Html") || name.endsWith("HTML");
    }

    static String escape(String text) {
        final StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }
}
