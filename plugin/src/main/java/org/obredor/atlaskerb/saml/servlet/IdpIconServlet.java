/*
 * Runs an admin page for per-identity-provider icons: GET and POST both end in renderPage, which
 * fills the template model with the providers, the global icon toggle and a map of which providers
 * have a custom icon file. POST parses a multipart request and acts on its "action" parameter to
 * switch icon use on or off, upload an icon or delete icons, then reports the outcome to the
 * template as boolean flags in the model. Icon files sit in "<home>/idp-icons/" and are named
 * "<id>-icon.<ext>". updateIcon, removeOldIcon and createHashMapOverCustomIcons all rely on that
 * naming.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.MultipartHttpRequest;

import io.vavr.collection.List;

import jakarta.inject.Inject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.obredor.atlaskerb.HomeDirectoryResolver;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;

public class IdpIconServlet extends RequireAdminServlet {
    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;
    private final HomeDirectoryResolver homeDirectoryResolver;
    /**
     * The check is case-sensitive and uses the text after the last dot, so "logo.PNG" yields "PNG"
     * and is rejected.
     */
    private final List<String> allowedFileExtensions = List.of("jpg", "jpeg", "png", "svg");

    @Inject
    public IdpIconServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.idpConfManager = bucket.getIdpConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.homeDirectoryResolver = bucket.getKerbConfManager().getHomeDirectoryResolver();

    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        renderPage(req, resp, newModel (req));
    }

    @Override
    protected boolean expectsMultipart() {
        // Makes the base class treat POST bodies as multipart, which doPostKsso needs before it
        // calls getMultipartRequest.
        return true;
    }

    private void renderPage(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");

        ArrayList<IdpConfiguration> providers = new ArrayList<>(idpConfManager.getIdentityProviders());
        // Only whether any provider exists matters here; with none configured the response is a
        // 404 and no template is rendered.
        IdpConfiguration configuration = providers.isEmpty() ? null : providers.get(0);

        if (configuration == null) {
            resp.sendError(404);
            return;
        }
        // Built on every render so the template can choose between a custom icon and the bundled
        // default for each provider.
        HashMap<String, Boolean> hasCustomIcon = createHashMapOverCustomIcons();

        boolean isRequestParamContainingProviders = req.getParameter("providers") != null;

        if (isRequestParamContainingProviders) {
            model.put("topMenu", "SAML");
        } else {
            model.put("topMenu", "dashboard");
        }
        model.put("menuItem", "idp-icon");

        model.put("displayName", applicationProperties.getDisplayName());
        model.put("providers", idpConfManager.getIdentityProviders());
        // Points at the bundled SVG images in the plugin's resources, e.g.
        // "/ctx/download/resources/<pluginKey>/images/svg/".
        model.put("baseBackupUrl", req.getContextPath() + "/download/resources/" + kerbConfManager.getLicenseManager().getPluginKey() + "/images/svg/");
        model.put("useIcon", idpConfManager.isUseIcon());
        model.put("hasCustomIcon", hasCustomIcon);

        getTemplateRenderer().render("templates/saml/idp-icons.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade request, HttpServletResponseFacade resp) throws IOException {
        try {
            MultipartHttpRequest req = getMultipartRequest(request, 512000L);

            Map<String, Object> model = newModel (req);
            String action = req.getParameter("action");
            model.put("action", action);

            // A checkbox is sent only when ticked, so a missing value turns icon use off. This
            // branch returns before idpId is read, so it needs no provider.
            if ("useIcon".equals(action)) {
                idpConfManager.setUseIcon(req.getParameter("useIcon") != null && "on".equals(req.getParameter("useIcon")));
                renderPage(req, resp, model);

                return;
            }

            String id = req.getParameter("idpId");
            // Every action except "useIcon" reaches this point, and the result is used without a
            // null check.
            IdpConfiguration idp = idpConfManager.getIdentityProviderById(id);
            model.put("modifiedIdp", idp.getName());

            if ("uploadIcon".equals(action)) {
                // With no dot, lastIndexOf gives -1, so the whole filename becomes the extension:
                // "logo" yields "logo" and is rejected.
                String fileExtension = req.getFilename("file").substring(req.getFilename("file").lastIndexOf(".") + 1);

                if (!allowedFileExtensions.contains(fileExtension)) {
                    model.put("illegalFileExtension", true);
                    renderPage(req, resp, model);

                    return;
                }

                InputStream iconStream = null;
                byte[] file = req.getFile("file");
                if (file != null && file.length > 0) {
                    iconStream = new ByteArrayInputStream(file);

                    try {
                        // A false result only sets a flag and falls through to the final render,
                        // while an exception renders at once and returns.
                        boolean result = updateIcon(iconStream, id, fileExtension);
                        if (result) {
                            model.put("successfullyUpdatedIcon", true);
                        } else {
                            model.put("failedToUpdateIcon", true);
                        }
                    } catch (Exception e) {
                        model.put("failedToUpdateIcon", true);
                        renderPage(req, resp, model);

                        return;
                    } finally {
                        try {
                            // Closing a ByteArrayInputStream releases nothing, so any error here
                            // is ignored.
                            iconStream.close();
                        } catch (Exception e) {
                            //Do nothing
                        }
                    }
                } else {
                    model.put("missingFile", true);
                    renderPage(req, resp, model);

                    return;
                }
            } else if ("deleteIcon".equals(action)) {
                // An empty extension makes removeOldIcon delete every icon file of this id,
                // whatever its extension.
                removeOldIcon(id, "");
                model.put("successfullyDeletedIcon", true);
            }

            renderPage(req, resp, model);
        } catch (IllegalArgumentException e) {
            // Only on Bamboo does this path re-read useIcon from the unparsed request and render
            // the page. On other products the exception ends the request with nothing rendered.
            if (hostApp.isProductMatch("bamboo")) {
                idpConfManager.setUseIcon(request.getParameter("useIcon") != null && "on".equals(request.getParameter("useIcon")));
                Map<String, Object> model = newModel (request);

                renderPage(request, resp, model);

                return;
            }
        }
    }

    /**
     * Matches the id's own "<id>-icon.<ext>" files. With an extension given, files whose path
     * contains it are kept and the rest deleted.
     */
    private void removeOldIcon(String id, String currentFileExtension) {
        File[] iconFiles = new File(homeDirectoryResolver.getHomeDirectory() + "/idp-icons/").listFiles(pathname -> pathname.getName().startsWith(id + "-icon."));

        if (iconFiles != null) {
            for (File file : iconFiles) {
                // The test uses the full path. After a "svg" upload, "<id>-icon.png" is deleted,
                // and after a "jpg" upload, "<id>-icon.jpeg" is deleted too, because its path
                // lacks "jpg".
                if (!file.toString().contains(currentFileExtension) || currentFileExtension.isEmpty()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Returns false instead of throwing, so doPostKsso can report a failed update through the
     * model.
     */
    private boolean updateIcon(InputStream inputStream, String id, String fileExtension) {
        try {
            if (!new File(homeDirectoryResolver.getHomeDirectory() + "/idp-icons/").exists()) {
                // mkdir creates only the last folder, so the home directory has to exist already.
                new File(homeDirectoryResolver.getHomeDirectory() + "/idp-icons/").mkdir();
            }

            if (!"svg".equals(fileExtension)) {
                // Raster images are decoded and re-encoded with the extension as the ImageIO
                // format name. Bytes ImageIO can't decode give null, the write then throws, and
                // the method returns false.
                BufferedImage bf = ImageIO.read(inputStream);
                ImageIO.write(bf, fileExtension, new File(homeDirectoryResolver.getHomeDirectory() + "/idp-icons/" + id + "-icon." + fileExtension));
            } else {
                // SVG is copied byte for byte because ImageIO has no SVG reader.
                FileUtils.copyInputStreamToFile(inputStream, new File(homeDirectoryResolver.getHomeDirectory() + "/idp-icons/" + id + "-icon." + fileExtension));
            }

            // Old icons are removed only after the new file is written, so a failed write leaves
            // the previous icon in place.
            removeOldIcon(id, fileExtension);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Maps each provider id to whether the icon folder holds an "<id>-icon.<ext>" file. The map
     * stays empty when the folder does not exist.
     */
    private HashMap<String, Boolean> createHashMapOverCustomIcons() {
        HashMap<String, Boolean> hashMap = new HashMap<>();
        File[] iconFiles = new File(homeDirectoryResolver.getHomeDirectory() + "/idp-icons/").listFiles();

        if (iconFiles != null) {
            for (IdpConfiguration idp: idpConfManager.getIdentityProviders()) {
                // Matching on "<id>-icon." keeps id "a" from claiming "ab-icon.png".
                if (Arrays.stream(iconFiles).anyMatch(file -> file.getName().startsWith(idp.getId() + "-icon."))) {
                    hashMap.put(idp.getId(), true);
                } else {
                    hashMap.put(idp.getId(), false);
                }
            }
        }

        return hashMap;
    }
}
