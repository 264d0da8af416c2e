/*
 * Admin page for the login screen's identity-provider list and its custom texts: GET builds a
 * model and renders the Velocity view, while POST first writes every submitted text field,
 * checkbox and position move through the configuration managers, then renders the same view. Both
 * paths go through renderView, so the page always shows the values read back after any POST
 * writes. KerbConfManager holds the texts and flags, and IdpConfManager holds the providers and
 * their login display positions. The rendered tab comes from the "tab" request parameter.
 */
package org.obredor.atlaskerb.identityproviders;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.utils.ValidationUtils;

public class LoginPageCustomizationServlet extends RequireAdminServlet
{
    /**
     * All three managers are taken from the dependency bucket once at construction and shared by
     * the GET and POST paths.
     */
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final IdpConfManager idpConfManager;

    public LoginPageCustomizationServlet(final RequireAdminServletDependencyBucket bucket)
    {
        super(bucket);
        kerbConfManager = bucket.getKerbConfManager();
        renderer = bucket.getTemplateRenderer();
        idpConfManager = bucket.getIdpConfManager();
    }

    protected void doGetKsso(final HttpServletRequestFacade req, final HttpServletResponseFacade resp) throws IOException
    {
        // A GET makes no changes, so the model holds only what newModel adds from the request
        // before renderView fills in the stored settings.
        Map<String, Object> model = newModel(req);
        renderView(req, resp, model);
    }

    private void renderView(final HttpServletRequestFacade req, final HttpServletResponseFacade resp, final Map<String, Object> model) throws IOException
    {
        model.put("topMenu", "SAML");
        model.put("menuItem", "login-page-customization");
        model.put("shouldUseLegacyLoginExperience", hostApp.shouldUseLegacyLoginExperience());
        model.put("isUseIcon", idpConfManager.isUseIcon());
        // For a context path of "/app" this gives "/app/plugins/servlet/" plus the plugin key base
        // part plus "/providers/", to which the template appends per-provider icon paths.
        model.put("baseIconUrl", req.getContextPath() + "/plugins/servlet/" + PluginKey.getPluginKeyBasepart() + "/providers/");

        // Java binds && before ||, so positions are re-validated on every POST, but on a GET only
        // when the host app reports that modification on GET is supported. This runs before the
        // providers are read on the next line, so the sorted list reflects the repaired positions.
        if (hostApp.isModificationOnGetSupported() && req.getMethod().equalsIgnoreCase("GET") || req.getMethod().equalsIgnoreCase("POST")) {
            idpConfManager.validateAndUpdateIdpDisplayPositions();
        }
        model.put("providers", idpConfManager.getIdentityProvidersSortedByLoginDisplayPosition());
        model.put("isAtLeastOneManualRedirect", idpConfManager.isAtLeastOneManualRedirect());

        model.put("sharedLoginTitle", kerbConfManager.getCustomSharedLoginTitle());
        model.put("sharedLoginSubtitle", kerbConfManager.getCustomSharedLoginSubtitle());
        model.put("sharedLoginAlternativeDivider", kerbConfManager.getCustomSharedLoginAlternativeDivider());
        model.put("sharedCannotLoginText", kerbConfManager.getCustomSharedCannotLoginText());
        model.put("sharedCreateAccountText", kerbConfManager.getCustomSharedCreateAccountText());
        model.put("automaticTraditionalLoginButtonText", kerbConfManager.getCustomAutomaticTraditionalLoginButtonText());
        model.put("manualUsernameLoginSubtitle", kerbConfManager.getCustomManualUsernameLoginSubtitle());
        model.put("manualUsernamePlaceholderText", kerbConfManager.getCustomManualUsernamePlaceholderText());
        model.put("manualContinueButtonText", kerbConfManager.getCustomManualContinueButtonText());
        model.put("redirectRedirectionText", kerbConfManager.getCustomRedirectRedirectionText());
        model.put("redirectCancelRedirectButtonText", kerbConfManager.getCustomRedirectCancelRedirectButtonText());
        model.put("redirectRedirectionHint", kerbConfManager.getCustomRedirectRedirectionHint());

        // Unlike the shared texts above, the use-SSO button text has its own key in the model and
        // its own form field.
        model.put("useSsoButtonText", kerbConfManager.getCustomAtlassianUseSsoButtonText());

        model.put("samlLoginUsernamePlaceholder", kerbConfManager.getSamlLoginUsernamePlaceholder());
        model.put("usernameFieldText", kerbConfManager.getUsernameFieldText());
        model.put("nextButtonText", kerbConfManager.getNextButtonText());
        model.put("idpListTitleText", kerbConfManager.getIdpListTitleText());

        // The default values are passed alongside the current ones, which lets the template show
        // both the built-in text and any override.
        model.put("defaultSamlLoginUsernamePlaceholder", kerbConfManager.getDefaultSamlLoginUsernamePlaceholder());
        model.put("defaultErrorPageMessage", kerbConfManager.getDefaultErrorPageMessage());
        model.put("defaultUsernameFieldText", kerbConfManager.getDefaultUsernameFieldText());
        model.put("defaultNextButtonText", kerbConfManager.getDefaultNextButtonText());
        model.put("defaultIdpListTitleText", kerbConfManager.getDefaultIdpListTitleText());
        model.put("errorPageMessage", kerbConfManager.getErrorPageMessage());

        model.put("customTextOnLoginPage", kerbConfManager.getCustomTextBoxOnLoginPageContent());
        model.put("isShowCustomTextBoxOnLoginPage", kerbConfManager.isCustomTextBoxOnLoginPageEnabled());

        model.put("websudoSsoEnabled", kerbConfManager.isWebsudoSSO());
        model.put("websudoSendUsernameToSso", kerbConfManager.isWebsudoSendUsernameToSso());

        // Without a "tab" parameter the page opens on the "idp" tab. Any other value is passed to
        // the template unchanged.
        if (req.getParameter("tab") != null) {
            model.put("currentTab", req.getParameter("tab"));
        }
        else
        {
            model.put("currentTab", "idp");
        }

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/login-page-customization/login-page-customization.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(final HttpServletRequestFacade req, final HttpServletResponseFacade resp) throws IOException
    {
        // Every text field below is written on each POST, whether or not it changed. A field
        // missing from the form is read as null and passed to its setter as null.
        Map<String, Object> model = newModel(req);

        // Handle shared login text
        final String sharedLoginTitle = req.getParameter("login-screen-title");
        final String sharedLoginSubtitle = req.getParameter("sso-login-subtitle");
        final String sharedLoginAlternativeDivider = req.getParameter("login-alternative-divider");
        final String sharedLoginAlternativeDividerAtlassian = req.getParameter("login-alternative-divider-atlassian");
        final String sharedCannotLoginText = req.getParameter("cannot-login-button");
        final String sharedCreateAccountText = req.getParameter("create-account-button");

        kerbConfManager.setCustomSharedLoginTitle(sharedLoginTitle);
        kerbConfManager.setCustomSharedLoginSubtitle(sharedLoginSubtitle);
        // Two form fields feed one setting. If the submitted divider equals the stored one, the
        // value of the "login-alternative-divider-atlassian" field is saved instead. For example,
        // stored "or" with submitted "or" and Atlassian field "OR" stores "OR".
        kerbConfManager.setCustomSharedLoginAlternativeDivider(kerbConfManager.getCustomSharedLoginAlternativeDivider().equals(sharedLoginAlternativeDivider) ? sharedLoginAlternativeDividerAtlassian : sharedLoginAlternativeDivider);
        kerbConfManager.setCustomSharedCannotLoginText(sharedCannotLoginText);
        kerbConfManager.setCustomSharedCreateAccountText(sharedCreateAccountText);

        // Handle automatic traditional login button text
        final String automaticTraditionalLoginButtonText = req.getParameter("traditional-login-button");
        kerbConfManager.setCustomAutomaticTraditionalLoginButtonText(automaticTraditionalLoginButtonText);

        // Handle manual username login text
        final String manualUsernameLoginSubtitle = req.getParameter("username-login-subtitle");
        final String manualUsernamePlaceholderText = req.getParameter("username-placeholder-text");
        final String manualContinueButtonText = req.getParameter("continue-button");

        kerbConfManager.setCustomManualUsernameLoginSubtitle(manualUsernameLoginSubtitle);
        kerbConfManager.setCustomManualUsernamePlaceholderText(manualUsernamePlaceholderText);
        kerbConfManager.setCustomManualContinueButtonText(manualContinueButtonText);

        // Handle redirect login text
        final String redirectRedirectionText = req.getParameter("redirection-text");
        final String redirectCancelButtonText = req.getParameter("cancel-button");
        final String redirectRedirectionHint = req.getParameter("progress-bar-hint");

        kerbConfManager.setCustomRedirectRedirectionText(redirectRedirectionText);
        kerbConfManager.setCustomRedirectCancelButtonText(redirectCancelButtonText);
        kerbConfManager.setCustomRedirectRedirectionHint(redirectRedirectionHint);

        // Handle use-sso button text
        final String useSsoButtonText = req.getParameter("use-sso-button-text");
        kerbConfManager.setCustomAtlassianUseSsoButtonText(useSsoButtonText);

        // Handle customized strings (in atlaskerb).
        final String samlLoginUsernamePlaceholder = req.getParameter("samlLoginUsernamePlaceholder");
        final String usernameFieldText = req.getParameter("usernameFieldText");
        final String nextButtonText = req.getParameter("nextButtonText");
        final String idpListTitleText = req.getParameter("idpListTitleText");

        final String customTextOnLoginPage = req.getParameter("customTextOnLoginPage");
        final String errorMessage = req.getParameter("errorMessage");
        // Any non-blank value turns off the HTML check for the custom text box, as it does for the
        // checkbox-style flags below.
        final boolean skipHtmlValidation = StringUtils.isNotBlank(req.getParameter("skipHtmlValidation"));
        final String isShowCustomTextBoxOnLoginPage = req.getParameter("showCustomTextBoxOnLoginPage");

        // These four strings are trimmed before saving, so "  Next  " is stored as "Next".
        // StringUtils.trim passes null through.
        kerbConfManager.setSamlLoginUsernamePlaceholder(StringUtils.trim(samlLoginUsernamePlaceholder));
        kerbConfManager.setUsernameFieldText(StringUtils.trim(usernameFieldText));
        kerbConfManager.setNextButtonText(StringUtils.trim(nextButtonText));
        kerbConfManager.setIdpListTitleText((StringUtils.trim(idpListTitleText)));

        // Handle move login page display positions
        final String moveDownIdp = req.getParameter("move-idp-down");
        // Both move parameters are processed if present, down first and then up. Each move goes
        // through changeLoginPageDisplayPositions, which swaps positions with the neighbouring
        // provider.
        if (moveDownIdp != null)
        {
            changeLoginPageDisplayPositions(moveDownIdp, false);
        }
        final String moveUpIdp = req.getParameter("move-idp-up");
        if (moveUpIdp != null)
        {
            changeLoginPageDisplayPositions(moveUpIdp, true);
        }

        final String websudoSsoEnabled = req.getParameter("websudoSsoEnabled");
        // Checkboxes are read by presence. An unticked box sends no parameter, so isNotBlank
        // yields false and the flag is cleared.
        kerbConfManager.setWebsudoSSO(StringUtils.isNotBlank(websudoSsoEnabled));

        final String websudoSendUsernameToSso = req.getParameter("websudoSendUsernameToSso");
        kerbConfManager.setWebsudoSendUsernameToSso(StringUtils.isNotBlank(websudoSendUsernameToSso));

        // The HTML check runs only when the trimmed submission differs from the stored content. If
        // the check fails and skipHtmlValidation is not set, nothing is saved, and the raw
        // submission goes into the model under "invalidHtmlDoNotRender".
        if (!kerbConfManager.getCustomTextBoxOnLoginPageContent().equals(StringUtils.trim(customTextOnLoginPage))) {
            if (ValidationUtils.isValidHtml(StringUtils.trim(customTextOnLoginPage)) || skipHtmlValidation) {
                kerbConfManager.setCustomTextBoxOnLoginPageContent(StringUtils.trim(customTextOnLoginPage));
            }
            else
            {
                model.put("invalidHtmlDoNotRender", customTextOnLoginPage);
            }
        }

        kerbConfManager.setCustomTextBoxOnLoginPageEnabled(StringUtils.isNotBlank(isShowCustomTextBoxOnLoginPage));
        // The error page message is written last. renderView is called afterwards so the response
        // reflects all the writes above.
        kerbConfManager.setErrorPageMessage(StringUtils.trim(errorMessage));

        renderView(req, resp, model);
    }

    /**
     * Moves a provider one slot by swapping positions with whichever provider holds the target
     * position. "Up" lowers the number: a provider at position 3 moving up swaps with the one at
     * 2, and moving down swaps with the one at 4. If no provider holds the target, for instance
     * when moving the first one up, or if the id is unknown, nothing is swapped. Either way,
     * positions are re-validated at the end.
     */
    private void changeLoginPageDisplayPositions(final String identityProviderId, final boolean increasePosition)
    {
        IdpConfiguration selectedIdpConfiguration = idpConfManager.getIdentityProviderById(identityProviderId);
        if (selectedIdpConfiguration != null)
        {
            int currentPosition = selectedIdpConfiguration.getLoginPageDisplayPosition();
            int targetPosition = increasePosition ? currentPosition - 1 : currentPosition + 1;

            for (IdpConfiguration idpConfiguration : idpConfManager.getIdentityProviders())
            {
                if (idpConfiguration != null && idpConfiguration.getLoginPageDisplayPosition() == targetPosition)
                {
                    // The neighbour is rebuilt with the selected provider's old position and saved
                    // first. The selected provider, built from the copy fetched before the loop,
                    // then takes the target position, and the loop stops after this one swap.
                    IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(idpConfiguration);
                    builder.setLoginPageDisplayPosition(currentPosition);
                    idpConfManager.updateIdpConfiguration(builder.build());

                    IdpConfigurationBuilder<?, ?> selectedIdpBuilder = IdpConfigurationBuilder.ofGeneric(selectedIdpConfiguration);
                    selectedIdpBuilder.setLoginPageDisplayPosition(targetPosition);
                    idpConfManager.updateIdpConfiguration(selectedIdpBuilder.build());
                    break;
                }
            }
        }
        idpConfManager.validateAndUpdateIdpDisplayPositions();
    }
}
