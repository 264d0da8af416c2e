/*
 * Spring component that backs WebResourceManagerWrapper with the host's WebResourceManager, which
 * is imported and injected through the constructor. requireResource passes the resource key
 * straight through, and getRequiredResources maps the wrapper's URL mode onto Atlassian's UrlMode
 * by name.
 */
package org.obredor.atlaskerb.wrapper.webresource;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceManager;

import javax.inject.Inject;

import org.obredor.atlaskerb.wrapper.model.webresource.UrlModeWrapper;
import org.obredor.atlaskerb.wrapper.model.webresource.WebResourceManagerWrapper;
import org.springframework.stereotype.Component;

@Component
public class WebResourceManagerWrapperImpl implements WebResourceManagerWrapper {


    private final WebResourceManager webResourceManager;

    @Inject
    public WebResourceManagerWrapperImpl(@ComponentImport final WebResourceManager webResourceManager) {
        this.webResourceManager = webResourceManager;
    }


    @Override
    public void requireResource(String resource) {
        webResourceManager.requireResource(resource);
    }

    @Override
    public String getRequiredResources(UrlModeWrapper urlModeWrapper) throws IllegalArgumentException {
        // UrlMode.valueOf matches by constant name, so a wrapper constant named ABSOLUTE maps to
        // UrlMode.ABSOLUTE. A name with no matching UrlMode makes valueOf throw
        // IllegalArgumentException, as the signature declares.
        return webResourceManager.getRequiredResources(UrlMode.valueOf(urlModeWrapper.name()));
    }
}
