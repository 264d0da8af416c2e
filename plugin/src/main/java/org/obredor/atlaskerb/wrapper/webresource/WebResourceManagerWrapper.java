/*
 * Spring component that receives the host's WebResourceManager by injection and exposes it to
 * plugin code, both to require resources for the current page and to return the markup for the
 * resources already required.
 */
package org.obredor.atlaskerb.wrapper.webresource;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.WebResourceManager;

import javax.inject.Inject;

import org.obredor.atlaskerb.wrapper.model.webresource.UrlModeWrapper;
import org.obredor.atlaskerb.wrapper.model.webresource.WebResourceManagerWrapperAPI;
import org.springframework.stereotype.Component;

@Component
public class WebResourceManagerWrapper implements WebResourceManagerWrapperAPI {

    private final WebResourceManager webResourceManager;

    @Inject
    public WebResourceManagerWrapper(@ComponentImport WebResourceManager webResourceManager) {
        this.webResourceManager = webResourceManager;
    }

    public void requireResource(String resource) {
        webResourceManager.requireResource(resource);
    }

    @Override
    public String getRequiredResources(UrlModeWrapper urlModeWrapper) throws IllegalArgumentException {
        // The wrapper enum is mapped to UrlMode by constant name, so its constants must match
        // UrlMode's names; a name with no match makes valueOf throw IllegalArgumentException.
        return webResourceManager.getRequiredResources(UrlMode.valueOf(urlModeWrapper.name()));
    }
}
