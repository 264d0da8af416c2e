/*
 * Builds an HTML snippet of script and stylesheet tags, plus rendered template output, for
 * injection into the login page. prepareInjectScript first requires the login entry point
 * resources for either the legacy or the current login experience. It then finds the URLs of
 * specific resources in the web resource manager's required-resource HTML using regular
 * expressions and appends matching tags to a StringWriter. Each path found is kept in a field and
 * reused on later calls, so the regex search repeats only while a path is still null. With
 * federated SSO enabled, it fills a model from the SSO context provider and configuration, then
 * renders the login condition template, preceded by a JSM signup email template when an email or
 * unblocked list is given.
 */
package org.obredor.atlaskerb.saml.util;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.saml.DiscoverIdpHelper;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SSOLoginHookContextProvider;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.TraditionalLoginUtils;
import org.obredor.atlaskerb.wrapper.model.webresource.UrlModeWrapper;
import org.obredor.atlaskerb.wrapper.webresource.WebResourceManagerWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptInjector {
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final TemplateRenderer templateRenderer;
    private final KerbConfManager kerbConfManager;
    private final WebResourceManagerWrapper webResourceManager;
    private final IdpConfManager idpConfManager;
    private final UserLookupService userLookupService;
    private final HostApp hostApp;

    /**
     * Cached resource URLs, one per injected tag. Null means not yet found; once a pattern
     * matches, the URL is kept for every later call on this instance.
     */
    private String disableJsPath = null;
    private String disableCssPath = null;
    private String samlJsPath = null;
    private String runtimeJsPath = null;
    private String contextPathJsPath = null;


    public ScriptInjector(WebResourceManagerWrapper webResourceManager, TemplateRenderer templateRenderer, KerbConfManager kerbConfManager, IdpConfManager idpConfManager, HostAppFactory hostAppFactory, RequireAdminServletDependencyBucket bucket) {
        this.templateRenderer = templateRenderer;
        this.kerbConfManager = kerbConfManager;
        this.webResourceManager = webResourceManager;
        this.idpConfManager = idpConfManager;
        this.hostApp = hostAppFactory.getInstance();
        this.userLookupService = bucket.getUserLookupService();
    }

    public StringWriter prepareInjectScript(HttpServletRequestFacade req, HttpServletResponseFacade resp, boolean isTraditionalLoginDisabled, boolean enableFederatedSSO, boolean manualLogin, boolean shouldDisableRedirect, int samlRedirectDelay, String emailFromHeader, String jsmSignupEmailUnblockedList, String jsmUrlFormUrlparts) throws IOException {
        StringWriter inject = new StringWriter();
        // Only the mode flags and delay are logged; the email values are not.
        log.debug("Writing js and css enhancment. isTraditionalLoginDisabled: " + isTraditionalLoginDisabled + " enableFederatedSSO: " + enableFederatedSSO + " manualLogin: " + manualLogin + " samlRedirectDelay: " + samlRedirectDelay);

        // The requireResource calls come before any appendResource call, because appendResource
        // searches the manager's required-resource output for the URLs these calls add.
        if (hostApp.shouldUseLegacyLoginExperience()) {
            webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-saml-legacy-login");
        } else {
            webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-saml-login");
        }

        if (isTraditionalLoginDisabled) {
            if (hostApp.shouldUseLegacyLoginExperience()) {
                webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-disable-legacy-login");
                // In the legacy experience the disable-login stylesheet and script are injected as
                // tags, CSS first. In the current experience below, the entry point is only
                // required and no tag is appended here.
                disableCssPath = appendResource(inject, disableCssPath,"href=\"(.*disable-legacy-login.*\\.css).*");
                disableJsPath = appendResource(inject, disableJsPath, "src=\"(.*disable-legacy-login.*\\.js).*");
            } else {
                webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-disable-login");
            }
        }

        // Inject the plugin's runtime script found among the required resources.
        runtimeJsPath = appendResource(inject, runtimeJsPath, "src=\"(.*" + PluginKey.getPluginKeyBasepart() + ":runtime.*\\.js).*");

        // The context-path script is looked up and injected only for host apps that report needing
        // it in web resources.
        if(hostApp.shouldIncludeContextPathInWebResource()) {
            contextPathJsPath = appendResource(inject, contextPathJsPath, "src=\"(.*com.atlassian.plugins.atlassian-plugins-webresource-plugin:context-path.*\\.js).*");
        }

        if (enableFederatedSSO) {
            // The script pattern follows the same legacy or current choice made when the login
            // entry point was required, so it looks for the resource that was actually added.
            String jsScriptFilePattern = (hostApp.shouldUseLegacyLoginExperience()) ? "src=\"(.*saml-legacy-login.*\\.js).*" : "src=\"(.*saml-login.*\\.js).*";
            samlJsPath = appendResource(inject, samlJsPath, jsScriptFilePattern);

            boolean isJsm = hostApp.isJsmLoginPage(req);
            // DiscoverIdpHelper receives the JSM flag computed just above, and the context
            // provider uses it to build the base model that the following lines extend.
            DiscoverIdpHelper discoverIdpHelper = new DiscoverIdpHelper(hostApp, userLookupService, idpConfManager, isJsm);
            Map<String, Object> model = SSOLoginHookContextProvider.getContextMap(req, resp, kerbConfManager, idpConfManager, hostApp, userLookupService, discoverIdpHelper);
            model.put("shouldLoginManually", manualLogin);
            model.put("shouldDisableRedirect", shouldDisableRedirect);
            model.put("shouldUseLegacyLoginExperience", hostApp.shouldUseLegacyLoginExperience());
            model.put("useIdpPriority", idpConfManager.isUseIdpPriority());
            model.put("identityProviders", idpConfManager.getIdentityProvidersSortedByLoginDisplayPosition());
            model.put("customTextOnLoginPageWithHtml", kerbConfManager.getCustomTextBoxOnLoginPageContent());
            model.put("showCustomTextBoxOnLoginPage", kerbConfManager.isCustomTextBoxOnLoginPageEnabled());
            model.put("anonymousBrowsingLogoutPagePath", hostApp.getAnonymousBrowsingLogoutPagePath());

            // Keys for the JSM customer login page are added only there. Both forgot-password
            // entries hold the same service desk path.
            if (hostApp.isJsmLoginPage(req)) {
                model.put("isJsm", true);
                model.put("showInfoBoxOnJsmLogin", kerbConfManager.isShowInfoBoxOnJsmLogin());
                model.put("isTraditionalLoginJsmPrevented", kerbConfManager.isTraditionalLoginJsmPrevented());
                model.put("jsmCustomInfoBoxContentWithHtml", kerbConfManager.getJsmCustomInfoBoxContent());
                model.put("isAllTraditionalLoginPrevented", TraditionalLoginUtils.isTraditionalLoginPreventedForAllUsers(kerbConfManager, userLookupService));
                model.put("forgotPasswordLinkHrefPattern", "/servicedesk/customer/user/forgotpassword");
                model.put("forgotPasswordUrl", "/servicedesk/customer/user/forgotpassword");
            }

            // The signup email template is rendered only when either the header email or the
            // unblocked list is non-blank. All three JSM signup values are then put in the model,
            // even if some are blank.
            if(StringUtils.isNotBlank(emailFromHeader) || StringUtils.isNotBlank(jsmSignupEmailUnblockedList)) {
                model.put("emailFromHeader", emailFromHeader);
                model.put("jsmSignupEmailUnblockedList", jsmSignupEmailUnblockedList);
                model.put("jsmUrlFormUrlparts", jsmUrlFormUrlparts);
                try {
                    templateRenderer.render("templates/atlaskerb/jsm-signup-email.vm", model, inject);
                } catch (IOException e) {
                    // An IOException from this template is rethrown unchecked, while one from the
                    // final render below propagates as the method's declared IOException.
                    throw new RuntimeException(e);
                }
            }

            // Written into the same writer after any signup email output, so the result holds tags
            // first, then email markup, then the login condition markup.
            templateRenderer.render("templates/atlaskerb/login-page/saml-login-condition.vm", model, inject);
        }
        return inject;
    }

    /**
     * Returns the URL that was used, or null when none matched. The caller stores it, so a null
     * result means the search runs again on the next call. The resource list is fetched even when
     * a cached value is present.
     */
    private String appendResource(StringWriter inject, String presetValue, String searchGroup) {
        String resources = webResourceManager.getRequiredResources(UrlModeWrapper.RELATIVE);

        String src;

        if (presetValue != null) {
            src = presetValue;
        } else {
            src = interpretRegexAndReturnGroup(resources, searchGroup);
        }

        // A URL ending in ".js" becomes a script tag, and anything else a stylesheet link. For
        // example, "/s/x/disable-legacy-login.css" yields a link tag with that href.
        if (src != null) {
            if (src.endsWith(".js")) {
                inject.append("<script src=\"").append(src).append("\"></script>");
            } else {
                inject.append("<link type=\"text/css\" rel=\"stylesheet\" href=\"").append(src).append("\">");
            }
        }

        return src;
    }


    /**
     * Returns capture group 1 of the first match. Since the leading .* is greedy and does not
     * cross line breaks, the group runs from the first src=" or href=" that matches to the last
     * qualifying suffix on that line.
     */
    private static String interpretRegexAndReturnGroup(String text, String regexPattern) {
        Matcher m = Pattern.compile(regexPattern).matcher(text);
        if (m.find()){
            return m.group(1);
        } else {
            return null;
        }
    }
}
