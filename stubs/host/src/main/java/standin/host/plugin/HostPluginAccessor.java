package standin.host.plugin;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.metadata.PluginMetadataManager;

/**
 * Stand-in host: the installed plug-ins. The stand-in host runs one plug-in, the one whose
 * descriptor /atlassian-plugin.xml is on the class path; a user installed it.
 */
@Component
public class HostPluginAccessor implements PluginAccessor, PluginMetadataManager {
    private volatile Plugin plugin;

    /** The plug-in of the descriptor on the class path, or null when there is none. */
    public Plugin installedPlugin() {
        if (plugin == null) {
            plugin = read();
        }
        return plugin;
    }

    @Override
    public Plugin getPlugin(String key) {
        final Plugin installed = installedPlugin();
        return installed != null && installed.getKey().equals(key) ? installed : null;
    }

    @Override
    public Collection<Plugin> getPlugins() {
        final Plugin installed = installedPlugin();
        // A host's plug-in accessor lists every installed plug-in, system ones included; this list
        // holds only the class path plug-in, or nothing.
        return installed == null ? List.of() : List.of(installed);
    }

    @Override
    public boolean isUserInstalled(Plugin p) {
        // Only the class path plug-in counts as user-installed, unlike a host, where any plug-in
        // not bundled with the product does.
        return p != null && p.equals(installedPlugin());
    }

    private static Plugin read() {
        try (InputStream in = HostPluginAccessor.class.getResourceAsStream("/atlassian-plugin.xml")) {
            if (in == null) {
                return null;
            }
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            final Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            final PluginInformation information = new PluginInformation();
            final Element info = first(root, "plugin-info");
            if (info != null) {
                information.setVersion(text(first(info, "version")));
                final Element vendor = first(info, "vendor");
                information.setVendorName(vendor == null ? null : vendor.getAttribute("name"));
                final NodeList params = info.getElementsByTagName("param");
                for (int i = 0; i < params.getLength(); i++) {
                    final Element param = (Element) params.item(i);
                    information.addParameter(param.getAttribute("name"), param.getTextContent().trim());
                }
            }
            return new InstalledPlugin(root.getAttribute("key"), root.getAttribute("name"), information);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read /atlassian-plugin.xml", e);
        }
    }

    private static Element first(Element parent, String name) {
        final NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }

    /** The plug-in the host runs; it is enabled while the host runs. */
    private record InstalledPlugin(String key, String name, PluginInformation information) implements Plugin {
        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public PluginInformation getPluginInformation() {
            return information;
        }

        @Override
        public PluginState getPluginState() {
            // The state is fixed at ENABLED, whereas a plug-in's state normally follows its
            // lifecycle, for example disabled.
            return PluginState.ENABLED;
        }
    }
}
