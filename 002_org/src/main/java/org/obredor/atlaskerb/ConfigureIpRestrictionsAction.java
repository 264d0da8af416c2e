/*
 * Admin page for IP restrictions, with a global filter and a separate REST filter, each having a
 * restriction type plus an unblocked and a blocked list. GET renders the stored settings together
 * with the requester's address and whether it passes each filter. POST either saves the
 * restriction form, or sets the proxy header used to identify the client. The restriction lists
 * are validated as regular expressions before they are stored. Invalid input re-renders the page
 * with the submitted text and an error flag; valid input redirects back to "iprestrict".
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.utils.HttpUrlUtils;

@Scanned
public class ConfigureIpRestrictionsAction extends RequireAdminServlet {
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;


    @Inject
    public ConfigureIpRestrictionsAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        final Map<String, Object> model = newModel(req);
        doCommonModelSetup(req, model);
        resp.setContentType("text/html");

        renderer.render("templates/atlaskerb/ip_restrict.vm", model, resp.getWriter());
    }

    protected void doCommonModelSetup ( HttpServletRequest req, Map<String, Object> model ) {
        // The address checked against both filters comes from kerbConfManager and is kept apart
        // from getRemoteAddr below, so the page can show both values.
        final String enforceIP = kerbConfManager.getRemoteIpAddress(req);
        final IpRestrictionConfig restrictionCfg = kerbConfManager.getIpRestrictionConfig();

        model.put("isIpValidGlobal", restrictionCfg.globalIpFilter().isRemoteAddressEnabled(enforceIP));
        model.put("isIpValidRest", restrictionCfg.restIpFilter().isRemoteAddressEnabled(enforceIP));

        populateModel(model, restrictionCfg);

        model.put("restAuthEnabled", kerbConfManager.isRestAuthEnabled());
        model.put("isProxied", kerbConfManager.getPreferredProxyHeader() != null);
        model.put("enforceIP", enforceIP);
        model.put("userIP", req.getRemoteAddr());
        model.put("xForwardedFor", req.getHeader("X-Forwarded-For"));
        model.put("hasRemoteIpValve", HttpUrlUtils.isRemoteIpValveConfigured());
        model.put("displayName", applicationProperties.getDisplayName());
    }

    /**
     * Writes the stored type names and the list arrays joined into strings; doPost overwrites the
     * list keys afterwards when it re-renders invalid input.
     */
    static void populateModel(Map<String, Object> model, final IpRestrictionConfig restrictionCfg) {
        model.put("globalIpRestrictionType", restrictionCfg.getGlobalRestrictionType().name());
        model.put("globalIpUnblockedlist", KerbConfManager.arrayToString(restrictionCfg.getGlobalIpUnblockedlist()));
        model.put("globalIpBlockedlist", KerbConfManager.arrayToString(restrictionCfg.getGlobalIpBlockedlist()));
        model.put("restIpRestrictionType", restrictionCfg.getRestRestrictionType().name());
        model.put("restIpUnblockedlist", KerbConfManager.arrayToString(restrictionCfg.getRestIpUnblockedlist()));
        model.put("restIpBlockedlist", KerbConfManager.arrayToString(restrictionCfg.getRestIpBlockedlist()));
    }


    protected void doPost(HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        if(req.getParameter("iprestrict")!=null) {
            final String globalType = req.getParameter("global_type");
            final String globalUnblockedList = req.getParameter("global_unblockedlist");
            final String globalBlockedList = req.getParameter("global_blockedlist");
            // The global type is stored before the lists are validated, so it is saved even when
            // the form comes back with a regex error.
            kerbConfManager.setGlobalIpRestrictionType(KerbConfManager.IpRestrictionType.getValueByNameOrAlias(globalType));
            final Map<String, Object> model = newModel(req);

            // Both global lists must be valid for either to be saved, so one bad pattern leaves
            // both stored lists as they were.
            boolean isValidRegex = RegexValidationUtil.validRegex(globalUnblockedList) && RegexValidationUtil.validRegex(globalBlockedList);
            if(!isValidRegex){
                model.put("globalRegexError","true");
            } else {
                kerbConfManager.setglobalIpUnblockedlist(globalUnblockedList);
                kerbConfManager.setglobalIpBlockedlist(globalBlockedList);
            }

            final String restType = req.getParameter("rest_type");
            final String restUnblockedList = req.getParameter("rest_unblockedlist");
            final String restBlockedList = req.getParameter("rest_blockedlist");
            // The REST part is processed only when rest_type is sent; a REST regex error also
            // clears isValidRegex, so the page is re-rendered.
            if(restType != null) {
                kerbConfManager.setRestIpRestrictionType(KerbConfManager.IpRestrictionType.getValueByNameOrAlias(restType));
                if(RegexValidationUtil.validRegex(restUnblockedList) && RegexValidationUtil.validRegex(restBlockedList)) {
                    kerbConfManager.setrestIpUnblockedlist(restUnblockedList);
                    kerbConfManager.setrestIpBlockedlist(restBlockedList);
                } else {
                    isValidRegex = false;
                    model.put("restRegexError","true");
                }
            }

            if(!isValidRegex) {
                // Common setup runs first so that the raw submitted lists put afterwards replace
                // the stored values from populateModel, showing the admin exactly what they typed.
                doCommonModelSetup(req, model);

                model.put("globalIpUnblockedlist",globalUnblockedList);
                model.put("globalIpBlockedlist",globalBlockedList);
                model.put("restIpUnblockedlist",restUnblockedList);
                model.put("restIpBlockedlist",restBlockedList);

                resp.setContentType("text/html");
                renderer.render("templates/atlaskerb/ip_restrict.vm", model, resp.getWriter());
                return;
            }

            // With every submitted list valid, redirect so that reloading does not resubmit the
            // form.
            resp.sendRedirect("iprestrict");
            return;
        }

        final String forwarded = req.getParameter("forwarded");
        if(forwarded!=null){
            // Only the exact value "YES" selects x-forwarded-for; any other value clears the
            // preferred proxy header to null.
            kerbConfManager.setPreferredProxyHeader("YES".equals(forwarded)?"x-forwarded-for":null);
            resp.sendRedirect("iprestrict");
        }
    }
}
