package standin.host.upm;

import org.springframework.stereotype.Component;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import standin.host.plugin.HostPluginAccessor;

/** Stand-in host: the plug-in licence manager. The stand-in host has no licences: it always answers none. */
@Component
public class HostPluginLicenseManager implements PluginLicenseManager {
    private final HostPluginAccessor pluginAccessor;

    public HostPluginLicenseManager(HostPluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        // UPM gives the plug-in's installed licence if any; here every plug-in reads as
        // unlicensed.
        return Option.none();
    }

    @Override
    public String getPluginKey() {
        return pluginAccessor.installedPlugin() == null ? null : pluginAccessor.installedPlugin().getKey();
    }
}
