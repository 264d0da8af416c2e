/*
 * Admin page for the texts shown when traditional login is disabled and for the info box on the
 * service-management login page. GET and POST both build a model with newModel and finish in
 * renderView. renderView reads every value back from KerbConfManager, so the page shows what was
 * stored, not what was submitted. POST saves the two disabled-login messages, the info box flag
 * and, when it has changed and is accepted, the info box content, then renders.
 */
package org.obredor.atlaskerb;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.utils.ValidationUtils;

public class CustomizableTextsAction extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final IdpConfManager idpConfManager;

    public CustomizableTextsAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.idpConfManager = bucket.getIdpConfManager();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {

        Map<String, Object> model = newModel(req);

        renderView(resp, model);

    }

    /**
     * Both handlers call this last, so entries doPostKsso already put in the model, such as
     * rejected HTML, stay next to the stored values and their defaults.
     */
    private void renderView(HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        model.put("topMenu", "dashboard");
        model.put("menuItem", "customizable-texts");

        model.put("traditionalLoginDisabledMessage", kerbConfManager.getTraditionalLoginDisabledMessage());
        model.put("allTraditionalLoginDisabledMessage", kerbConfManager.getAllTraditionalLoginDisabledMessage());
        model.put("defaultTraditionalLoginDisabledMessage", kerbConfManager.getTraditionalLoginDisabledDefaultMessage());
        model.put("defaultAllTraditionalLoginDisabledMessage", kerbConfManager.getAllTraditionalLoginDisabledDefaultMessage());
        model.put("isJsmInstalled", kerbConfManager.isJsmInstalled());
        model.put("showInfoBoxOnJsmLogin", kerbConfManager.isShowInfoBoxOnJsmLogin());

        model.put("jsmCustomInfoBoxContentWithHtml", kerbConfManager.getJsmCustomInfoBoxContent());

        resp.setContentType("text/html");

        renderer.render("templates/atlaskerb/customizableTexts.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp)
            throws IOException {

        Map<String, Object> model = newModel(req);

        // A blank or missing message is never stored as empty: trim keeps null as null, isBlank
        // accepts it, and the configured default message is saved instead.
        String traditionalLoginDisabledMessage = StringUtils.trim(req.getParameter("traditionalLoginDisabledMessage"));
        kerbConfManager.setTraditionalLoginDisabledMessage(StringUtils.isBlank(traditionalLoginDisabledMessage) ? kerbConfManager.getTraditionalLoginDisabledDefaultMessage() : traditionalLoginDisabledMessage);

        String allTraditionalLoginDisabledMessage = StringUtils.trim(req.getParameter("allTraditionalLoginDisabledMessage"));
        kerbConfManager.setAllTraditionalLoginDisabledMessage(StringUtils.isBlank(allTraditionalLoginDisabledMessage) ? kerbConfManager.getAllTraditionalLoginDisabledDefaultMessage() : allTraditionalLoginDisabledMessage);

        // Only the browser checkbox value "on" enables the box; an unchecked box sends no
        // parameter, which disables it.
        String isEnableJsmInfoBox = req.getParameter("showInfoBoxOnJsmLogin");
        kerbConfManager.setShowInfoBoxOnJsmLogin("on".equals(isEnableJsmInfoBox));

        String jsmCustomInfoBoxContent = StringUtils.trim(req.getParameter("jsmCustomInfoBoxContent"));
        // Any non-blank skipHtmlValidation parameter lets the content be saved even when
        // ValidationUtils rejects it.
        boolean skipHtmlValidation = StringUtils.isNotBlank(req.getParameter("skipHtmlValidation"));
        // Validation and saving happen only when the trimmed submission differs from the stored
        // content, so resubmitting unchanged content is never validated again.
        if (!kerbConfManager.getJsmCustomInfoBoxContent().equals(StringUtils.trim(jsmCustomInfoBoxContent))) {
            if (ValidationUtils.isValidHtml(StringUtils.trim(jsmCustomInfoBoxContent)) || skipHtmlValidation) {
                kerbConfManager.setJsmCustomInfoBoxContent(StringUtils.trim(jsmCustomInfoBoxContent));
            } else {
                // Rejected content is not saved and the stored value stays; the untrimmed
                // submission goes to the template under this key.
                model.put("invalidHtmlDoNotRender", jsmCustomInfoBoxContent);
            }

        }

        renderView(resp, model);
    }
}
