/*
 * Serves an admin page for editing the texts shown on the SAML login and error pages. A GET
 * renders the stored values. A POST saves the submitted values through KerbConfManager and then
 * renders the same page. Both paths start from newModel(req) and end in renderView, which reads
 * each current value and its default from KerbConfManager into the model for the Velocity
 * template.
 */
package org.obredor.atlaskerb.identityproviders;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.utils.ValidationUtils;

public class IdpCustomizableTextsServlet extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final IdpConfManager idpConfManager;

    public IdpCustomizableTextsServlet(RequireAdminServletDependencyBucket dependencyBucket) {
        super(dependencyBucket);
        this.kerbConfManager = dependencyBucket.getKerbConfManager();
        this.renderer = dependencyBucket.getTemplateRenderer();
        this.idpConfManager = dependencyBucket.getIdpConfManager();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);
        renderView(req, resp, model);
    }

    /**
     * Runs after any POST updates have been saved, so the model carries the stored state rather
     * than the raw form input; each editable text is paired with a default-prefixed key filled
     * from the matching getDefault method.
     */
    private void renderView(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException {
        model.put("topMenu", "SAML");
        model.put("menuItem", "idp-customizable-texts");
        model.put("errorPageMessage", kerbConfManager.getErrorPageMessage());
        model.put("samlLoginUsernamePlaceholder", kerbConfManager.getSamlLoginUsernamePlaceholder());
        model.put("usernameFieldText", kerbConfManager.getUsernameFieldText());
        model.put("nextButtonText", kerbConfManager.getNextButtonText());
        model.put("idpListTitleText", kerbConfManager.getIdpListTitleText());
        model.put("defaultSamlLoginUsernamePlaceholder", kerbConfManager.getDefaultSamlLoginUsernamePlaceholder());
        model.put("defaultErrorPageMessage", kerbConfManager.getDefaultErrorPageMessage());
        model.put("defaultUsernameFieldText", kerbConfManager.getDefaultUsernameFieldText());
        model.put("defaultNextButtonText", kerbConfManager.getDefaultNextButtonText());
        model.put("defaultIdpListTitleText", kerbConfManager.getDefaultIdpListTitleText());
        model.put("customTextOnLoginPage", kerbConfManager.getCustomTextBoxOnLoginPageContent());
        model.put("isShowCustomTextBoxOnLoginPage", kerbConfManager.isCustomTextBoxOnLoginPageEnabled());

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/idpCustomizableTexts.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);

        // An absent parameter yields null, and StringUtils.trim passes null through, so the
        // setters below receive null for any field missing from the form.
        String errorMessage = req.getParameter("errorMessage");
        String samlLoginUsernamePlaceholder = req.getParameter("samlLoginUsernamePlaceholder");
        String usernameFieldText = req.getParameter("usernameFieldText");
        String nextButtonText = req.getParameter("nextButtonText");
        String idpListTitleText = req.getParameter("idpListTitleText");
        String customTextOnLoginPage = req.getParameter("customTextOnLoginPage");
        String isShowCustomTextBoxOnLoginPage = req.getParameter("showCustomTextBoxOnLoginPage");
        // Any non-blank value, not only "true", turns the HTML check off.
        boolean skipHtmlValidation = StringUtils.isNotBlank(req.getParameter("skipHtmlValidation"));


        // These five texts are saved on every POST with no HTML validation.
        kerbConfManager.setErrorPageMessage(StringUtils.trim(errorMessage));
        kerbConfManager.setSamlLoginUsernamePlaceholder(StringUtils.trim(samlLoginUsernamePlaceholder));
        kerbConfManager.setUsernameFieldText(StringUtils.trim(usernameFieldText));
        kerbConfManager.setNextButtonText(StringUtils.trim(nextButtonText));
        kerbConfManager.setIdpListTitleText(StringUtils.trim(idpListTitleText));

        // The custom text is validated and written only when its trimmed form differs from the
        // stored content; for example, stored "<p>Hi</p>" and submitted " <p>Hi</p> " trim to
        // equal strings, so nothing is checked or saved. A missing parameter trims to null, which
        // never equals the stored string, so it goes on to validation.
        if (!kerbConfManager.getCustomTextBoxOnLoginPageContent().equals(StringUtils.trim(customTextOnLoginPage))) {
            if (ValidationUtils.isValidHtml(StringUtils.trim(customTextOnLoginPage)) || skipHtmlValidation) {
                kerbConfManager.setCustomTextBoxOnLoginPageContent(StringUtils.trim(customTextOnLoginPage));
            } else {
                // On failed validation the stored content stays unchanged, and the untrimmed
                // submission is handed to the template under this separate key.
                model.put("invalidHtmlDoNotRender", customTextOnLoginPage);
            }
        }
        // Set from whether the parameter is non-blank, regardless of whether the text above was
        // accepted, so an absent or blank value disables the box.
        kerbConfManager.setCustomTextBoxOnLoginPageEnabled(StringUtils.isNotBlank(isShowCustomTextBoxOnLoginPage));

        renderView(req, resp, model);
    }


}
