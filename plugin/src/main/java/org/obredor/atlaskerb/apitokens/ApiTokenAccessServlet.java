/*
 * Serves an admin page that lists the URL paths on which API tokens are accepted, and lets an
 * admin remove or add one per POST. Added paths are reduced to a path relative to this instance's
 * base URL, given a leading slash and URL-encoded before being stored through KerbConfManager.
 * Removals are tried in two spellings. On GET and after each POST, buildModel reads the stored set
 * back and decodes each entry for display, and the same template is rendered.
 */
package org.obredor.atlaskerb.apitokens;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiTokenAccessServlet extends RequireAdminServlet {
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final KerbConfManager kerbConfManager;
    private final HostApp hostApp;


    private final Logger log = LoggerFactory.getLogger(ApiTokenAccessServlet.class);

    public ApiTokenAccessServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        renderer = bucket.getTemplateRenderer();
        applicationProperties = bucket.getApplicationProperties();
        kerbConfManager = bucket.getKerbConfManager();
        hostApp = bucket.getHostApp();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = buildModel(req);
        resp.setContentType("text/html");
        try {
            renderer.render("templates/atlaskerb/api-tokens-access.vm", model, resp.getWriter());
        } catch (IOException e) {
            // Template failures surface as unchecked exceptions rather than through the declared
            // IOException.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The base class's POST handling runs before this page's own changes.
        super.doPostKsso(req,resp);
        try {
            String removeUrl = req.getParameter("removeUrl");
            // Blank or missing values skip removal; a POST may carry both a removal and an
            // addition, and removal runs first.
            if (StringUtils.isNotBlank(removeUrl)) {
                kerbConfManager.removeApiTokenAccessUrls(removeUrl);

                // also remove the variant stored with an unencoded leading slash
                removeUrl = removeUrl.replaceFirst("%2F", "/");
                // Only the first "%2F" is replaced: "%2Frest%2Fapi" is also removed as
                // "/rest%2Fapi".
                kerbConfManager.removeApiTokenAccessUrls(removeUrl);
            }


            String addUrl = req.getParameter("addUrl");
            if (StringUtils.isNotBlank(addUrl)) {
                addUrl = addUrl.trim();
                String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);

                // try to remove a potential baseUrl prefix
                addUrl = StringUtils.removeStart(addUrl, baseUrl);

                // also try to remove the baseUrl prefix without its protocol
                addUrl = StringUtils.removeStart(addUrl, StringUtils.removeStart(baseUrl, "https://"));
                addUrl = StringUtils.removeStart(addUrl, StringUtils.removeStart(baseUrl, "http://"));


                // guess that the provided URL belongs to the local instance
                if (!StringUtils.startsWith(addUrl, "/")) {
                    // Any remaining text is treated as a local path, so "rest/api" becomes
                    // "/rest/api".
                    addUrl = "/" + addUrl;
                }

                // store the URL encoded
                addUrl = HttpUrlUtils.urlEncode(addUrl);

                // Entries are stored in encoded form; buildModel decodes them only for display.
                kerbConfManager.addApiTokenAccessUrls(addUrl);
            }


            Map<String, Object> model = buildModel(req);
            resp.setContentType("text/html");
            renderer.render("templates/atlaskerb/api-tokens-access.vm", model, resp.getWriter());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Map<String, Object> buildModel(HttpServletRequestFacade req) {
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "api-tokens");
        model.put("menuItem", "api-tokens-access");

        model.put("displayName", applicationProperties.getDisplayName());
        model.put("actualBaseUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));

        model.put("isApiTokensEnabled", kerbConfManager.isApiTokensEnabled());

        Set<String> apiTokenAccessUrls = kerbConfManager.getApiTokenAccessUrls();
        // A HashSet, so the listing order is not defined.
        Set<AccessUrlList> apiTokenAccessUrlsOut = new HashSet<>();
        for (String url : apiTokenAccessUrls){
            try {
                // Each entry pairs the stored string with its decoded form.
                apiTokenAccessUrlsOut.add(new AccessUrlList(url, HttpUrlUtils.urlDecode(url)));
            } catch (UnsupportedEncodingException e) {
                // pass also the non-decoded URLs if decoding is not possible
                apiTokenAccessUrlsOut.add(new AccessUrlList(url, url));
            }
        }

        model.put("apiAccessUrls",apiTokenAccessUrlsOut);


        return model;

    }

    /**
     * Template-facing pair of a stored access URL and its readable form; for an entry that could
     * not be decoded, both fields hold the same text.
     */
    public static class AccessUrlList {
        String url;

        String decodedUrl;

        public AccessUrlList(String url, String decodedUrl){
            this.url = url;
            this.decodedUrl = decodedUrl;
        }

        public String getUrl() {
            return url;
        }

        public String getDecodedUrl() {
            return decodedUrl;
        }
    }



}
