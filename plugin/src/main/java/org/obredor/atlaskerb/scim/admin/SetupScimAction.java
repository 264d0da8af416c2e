/*
 * Runs a three-step wizard (network, tenant, idp) that creates a SCIM directory, and keeps its
 * progress in the HTTP session under keys prefixed with the tenant id. A GET loads the wizard
 * state from the session, or creates it, stores it and renders the template. A POST reads the
 * current step and the button pressed, builds a new immutable state, stores it and redirects back
 * to the GET, so the page is always drawn from stored state. The tenant step validates the name
 * and secret, rejects clashing names and saves the tenant config. Going back from the idp step
 * deletes that config again.
 */
package org.obredor.atlaskerb.scim.admin;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.HttpSessionFacade;
import com.valvotra.scim.ScimProviderKind;
import com.valvotra.scim.ScimVersion;
import com.valvotra.scim.atlassian.auth.BearerTokenCredentials;
import com.valvotra.scim.atlassian.auth.ScimAuthMethod;

import io.vavr.API;
import io.vavr.collection.List;
import io.vavr.control.Option;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimDirectory;
import org.obredor.atlaskerb.scim.ScimTenantConfig;

public class SetupScimAction extends RequireAdminServlet {
    /**
     * Order matters: head() is the starting step, and getNextStep/getPreviousStep move by index in
     * this list and stop at either end.
     */
    private static final List<String> steps = API.List("network", "tenant", "idp");

    private final TemplateRenderer templateRenderer;
    private final ApplicationProperties applicationProperties;
    private final ScimConfManager scimConfManager;

    public SetupScimAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.templateRenderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.scimConfManager = bucket.getScimConfManager();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // With no tenantId parameter a fresh id is taken from nextId(), so a first visit starts a
        // new tenant.
        String tenantId = Option.of(req.getParameter("tenantId")).getOrElse(() -> scimConfManager.nextId());

        // A new state needs the "kind" parameter; the enum valueOf throws if it is absent or names
        // no ScimProviderKind.
        SetupScimWizardState scimWizardState = SetupScimWizardState.loadFromSession(HttpSessionFacade.of(req.getSession()), tenantId)
                .getOrElse(() -> SetupScimWizardState.newWizardState(tenantId, scimConfManager.nextPassword(),
                        ScimProviderKind.valueOf(req.getParameter("kind"))));

        // Stored even when it was just loaded, so a newly created state exists before the POST,
        // which requires it.
        SetupScimWizardState.storeInSession(HttpSessionFacade.of(req.getSession()), scimWizardState);

        Map<String, Object> model = newModel(req, scimWizardState);
        renderPage(req, resp, model);
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        super.doPostKsso(req, resp);

        String tenantId = req.getParameter("tenantId");
        // A POST without a prior GET for this tenantId in the same session has no state and fails
        // here.
        SetupScimWizardState wizardState = SetupScimWizardState.loadFromSession(HttpSessionFacade.of(req.getSession()), tenantId)
                .getOrElseThrow(() -> new IllegalStateException("No wizard state is stored in session"));

        String currentStep = wizardState.step;
        Map<String, Object> model = newModel(req, wizardState);

        if (currentStep.equals("network")) {
            if (hasParameter(req, "cancel")) {
                SetupScimWizardState.removeFromSession(HttpSessionFacade.of(req.getSession()), wizardState.tenantId);
                // Cancel at the first step removes the session state, makes a best-effort delete
                // whose runtime failures are ignored, and returns to the dashboard.
                try {
                    // Delete the ScimDirectory, which might already have been created in an earlier step
                    scimConfManager.deleteScimDirectoryAndTenantConfig(tenantId);
                } catch (RuntimeException ignored) {
                }
                resp.sendRedirect(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) +
                        "/plugins/servlet/" + PluginKey.getPluginKeyBasepart() + "/dashboard");
            } else if (hasParameter(req, "next")) {
                // A checked HTML checkbox submits "on" and an unchecked one submits nothing, so a
                // missing parameter means disabled.
                boolean scimBaseUrlEndpointEnabled = "on".equals(req.getParameter("scimBaseUrlEndpointEnabled"));
                scimConfManager.setScimBaseUrlEndpointEnabled(scimBaseUrlEndpointEnabled);
                SetupScimWizardState next = wizardState.nextStep();
                SetupScimWizardState.storeInSession(HttpSessionFacade.of(req.getSession()), next);
                reload(resp, tenantId);
            }

        } else if (currentStep.equals("tenant")) {
            // Null parameters become "" through withName/withSecret, so validate() and the name
            // check never see null.
            SetupScimWizardState updatedState = wizardState
                    .withName(StringUtils.trim(req.getParameter("directoryName")))
                    .withSecret(req.getParameter("applicationSecret"));
            // Refreshes the model so a re-rendered page shows what was just entered, not the
            // stored values.
            updateModel(model, updatedState);

            // Validation applies only when neither cancel nor back was pressed. Those buttons take
            // effect whatever the name and secret hold.
            if (updatedState.validate().size() > 0 && !hasParameter(req, "cancel") && !hasParameter(req, "back")) {
                addValidation(model, updatedState);
                renderPage(req, resp, model);

            } else if (hasParameter(req, "cancel")) {
                SetupScimWizardState.removeFromSession(HttpSessionFacade.of(req.getSession()), updatedState.tenantId);
                resp.sendRedirect(scimConfManager.getSCIMConfigUrl(req));
            } else if (hasParameter(req, "back")) {
                SetupScimWizardState next = updatedState.prevStep();
                SetupScimWizardState.storeInSession(HttpSessionFacade.of(req.getSession()), next);
                reload(resp, tenantId);
            } else {
                // The advanced state is stored before the name check, so the clash branch below
                // must store updatedState again or a later GET would show the idp step.
                SetupScimWizardState next = updatedState.nextStep();
                SetupScimWizardState.storeInSession(HttpSessionFacade.of(req.getSession()), next);

                // Each save uses a fresh salt from nextId(), so the same secret saved twice gives
                // different credentials.
                String salt = scimConfManager.nextId();
                BearerTokenCredentials saltedSecret = BearerTokenCredentials.createHash(salt, updatedState.secret);
                ScimTenantConfig cfg = new ScimTenantConfig(tenantId, updatedState.directoryName, saltedSecret, ScimAuthMethod.BEARER, updatedState.kind, false, false);

                // Passing null as the existing directory makes any case-insensitive name match
                // count as a clash.
                if (directoryNameExistsAlready(null, updatedState.directoryName, scimConfManager, hostApp)) {
                    model.put("nameExistsAlready", true);
                    model.put("step", currentStep);
                    SetupScimWizardState.storeInSession(HttpSessionFacade.of(req.getSession()), updatedState);
                    renderPage(req, resp, model);
                    return;
                }

                // Only reached after validation and the clash check pass.
                scimConfManager.saveOrUpdate(cfg);
                reload(resp, tenantId);
            }
        } else { // "idp" step
            // Back from idp undoes the save from the tenant step; submitting the tenant step again
            // saves a new config with a new salt.
            if (hasParameter(req, "back")) {
                // Delete the ScimDirectory and config saved in the previous step
                scimConfManager.deleteScimDirectoryAndTenantConfig(wizardState.tenantId);

                SetupScimWizardState next = wizardState.prevStep();
                SetupScimWizardState.storeInSession(HttpSessionFacade.of(req.getSession()), next);
                reload(resp, tenantId);
            } else {
                // Finishing clears the wizard keys for this tenant and redirects, relative to the
                // current path, to the directory page.
                SetupScimWizardState.removeFromSession(HttpSessionFacade.of(req.getSession()), wizardState.tenantId);
                resp.sendRedirect("directory/" + tenantId);
            }
        }
    }

    /**
     * Returns true when the name is taken. SCIM tenant names are compared ignoring case, and the
     * first match wins. With no SCIM match, the host app is asked for a user directory named
     * "SCIM: " + name. With a match and an existingDirectory, only a different directory counts,
     * so renaming directory 7 to its own current name finds itself and returns false.
     */
    public static boolean directoryNameExistsAlready(
            ScimDirectory existingDirectory, String newDirectoryName, ScimConfManager scimConfManager, HostApp hostApp
    ) {
        ScimDirectory foundDir = scimConfManager.getScimDirectories()
                .filter(d -> newDirectoryName.equalsIgnoreCase(d.getTenantName())).getOrNull();
        if (foundDir == null) {
            // We also consider the case where an entity with name already exist in user management directories
            return isExistingAtlassianUserDirectory(newDirectoryName, hostApp);
        } else if (existingDirectory != null) {
            return isAnotherScimDirectory(existingDirectory, foundDir);
        } else {
            return true;
        }
    }

    private static boolean isAnotherScimDirectory(ScimDirectory existingDirectory, ScimDirectory foundDir) {
        return foundDir.getDirectoryId() != existingDirectory.getDirectoryId(); // we found another directory
    }

    private static boolean isExistingAtlassianUserDirectory(String newDirectoryName, HostApp hostApp) {
        try {
            // A null result and DirectoryNotFoundException both mean no clash.
            return hostApp.getDirectoryManager().findDirectoryByName("SCIM: " + newDirectoryName) != null;
        } catch (DirectoryNotFoundException e) {
            return false;
        }
    }

    @Override
    protected boolean expectsMultipart() {
        return false;
    }

    private Map<String, Object> newModel(HttpServletRequestFacade req, SetupScimWizardState state) {
        Map<String, Object> model = newModel(req);
        model.remove("topMenu"); // hide admin menu
        return updateModel(model, state);
    }

    private Map<String, Object> updateModel(Map<String, Object> model, SetupScimWizardState state) {
        // OKTA_V1 gets SCIM 1.1 and every other kind gets 2.0. The two endpoint URLs below depend
        // on it.
        ScimVersion version = getScimVersion(state.kind);
        model.put("tenantId", state.tenantId);
        model.put("kind", state.kind);
        model.put("kindName", state.kind.getName());
        model.put("directoryName", state.directoryName);
        // The secret as typed goes into the model so the form can show it again.
        model.put("applicationSecret", state.secret);
        model.put("step", state.step);
        model.put("scimApiServerEndpoint", scimConfManager.getApiServerEndpoint(state.tenantId, version));
        model.put("scimBaseUrlEndpoint", scimConfManager.getBaseUrlEndpoint(state.tenantId, version));
        model.put("scimBaseUrlEndpointEnabled", scimConfManager.isScimBaseUrlEndpointEnabled());
        return model;
    }

    private ScimVersion getScimVersion(ScimProviderKind kind) {
        if (kind == ScimProviderKind.OKTA_V1) {
            return ScimVersion.V1_1;
        } else {
            return ScimVersion.V2_0;
        }
    }

    private Map<String, Object> addValidation(Map<String, Object> model, SetupScimWizardState state) {
        model.put("missingFields", state.validate());
        return model;
    }

    private boolean hasParameter(HttpServletRequestFacade req, String param) {
        return req.getParameter(param) != null;
    }

    private void reload(HttpServletResponseFacade resp, String tenantId) throws IOException {
        // Redirect-after-post: the GET re-renders from the state that was just stored in the
        // session.
        resp.sendRedirect("setup-scim" + "?tenantId=" + tenantId);
    }

    private void renderPage(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> model)
            throws IOException {
        model.put("baseUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
        model.put("displayName", applicationProperties.getDisplayName());
        resp.setContentType("text/html");
        // IOExceptions from getWriter and render are rethrown unchecked.
        try {
            templateRenderer.render("templates/atlaskerb/scim/setup-scim.vm", model, resp.getWriter());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Immutable snapshot of the wizard. Every with/next/prev call returns a new instance, which
     * only takes effect once passed to storeInSession.
     */
    static class SetupScimWizardState {
        public final String tenantId, directoryName, secret;
        public final ScimProviderKind kind;
        public final String step;

        SetupScimWizardState(String tenantId, String directoryName, String secret, ScimProviderKind kind, String step) {
            this.tenantId = tenantId;
            this.directoryName = directoryName;
            this.secret = secret;
            this.kind = kind;
            this.step = step;
        }


        /**
         * Keys are "<tenantId>.name" and so on, so wizards for different tenants can run side by
         * side in one session. The kind is stored as its enum name.
         */
        public static void storeInSession(HttpSessionFacade session, SetupScimWizardState state) {
            session.setAttribute(state.tenantId + ".name", state.directoryName);
            session.setAttribute(state.tenantId + ".secret", state.secret);
            session.setAttribute(state.tenantId + ".step", state.step);
            session.setAttribute(state.tenantId + ".kind", state.kind.name());
        }

        /**
         * Yields a state only when all four attributes are present; if any one is missing the
         * result is empty and the caller starts over or fails.
         */
        public static Option<SetupScimWizardState> loadFromSession(HttpSessionFacade session, String tenantId) {
            Option<String> maybeName = Option.of((String) session.getAttribute(tenantId + ".name"));
            Option<String> maybeSecret = Option.of((String) session.getAttribute(tenantId + ".secret"));
            Option<ScimProviderKind> maybeKind = Option.of((String) session.getAttribute(tenantId + ".kind"))
                    .map(s -> ScimProviderKind.valueOf(s));
            Option<String> maybeStep = Option.of((String) session.getAttribute(tenantId + ".step"));
            return API.For(
                    maybeName, maybeSecret, maybeKind, maybeStep
            ).yield((name, secret, kind, step) -> new SetupScimWizardState(tenantId, name, secret, kind, step));
        }

        public static void removeFromSession(HttpSessionFacade session, String tenantId) {
            session.removeAttribute(tenantId + ".name");
            session.removeAttribute(tenantId + ".secret");
            session.removeAttribute(tenantId + ".kind");
            session.removeAttribute(tenantId + ".step");
        }

        /**
         * A new wizard starts at the first step, with the kind's display name as the default
         * directory name and the given secret prefilled.
         */
        public static SetupScimWizardState newWizardState(String tenantId, String applicationSecret, ScimProviderKind kind) {
            return new SetupScimWizardState(
                    tenantId, kind.getName(), applicationSecret, kind, steps.head()
            );
        }

        public SetupScimWizardState withName(String name) {
            return new SetupScimWizardState(tenantId, Option.of(name).getOrElse(""), secret, kind, step);
        }

        public SetupScimWizardState withSecret(String secret) {
            return new SetupScimWizardState(tenantId, directoryName, Option.of(secret).getOrElse(""), kind, step);
        }

        public SetupScimWizardState nextStep() {
            return new SetupScimWizardState(tenantId, directoryName, secret, kind, getNextStep(step));
        }

        public SetupScimWizardState prevStep() {
            return new SetupScimWizardState(tenantId, directoryName, secret, kind, getPreviousStep(step));
        }

        /**
         * Keys are field names and values are error codes; the TreeMap keeps keys sorted.
         */
        public Map<String, String> validate() {
            Map<String, String> validationInfo = new TreeMap<>();

            if (StringUtils.isBlank(directoryName)) {
                validationInfo.put("directoryName", "missing");
            }
            if (StringUtils.isBlank(secret)) {
                validationInfo.put("applicationSecret", "missing");
            }
            // This check runs after the blank check and overwrites it for short values. "" gives
            // length 0, so the result is "tooshort". Six spaces are blank but of length 6, so the
            // result stays "missing".
            if (StringUtils.length(secret) < 6) {
                validationInfo.put("applicationSecret", "tooshort");
            }
            return validationInfo;
        }

        /**
         * The step must be one of steps. Going back from "tenant" (index 1) gives "network", and
         * back from "network" stays there.
         */
        private String getPreviousStep(String step) {
            return steps.head().equals(step) ? steps.head() : steps.get(steps.indexOf(step) - 1);
        }

        /**
         * Going forward from "idp", the last step, stays on "idp".
         */
        private String getNextStep(String step) {
            return steps.last().equals(step) ? steps.last() : steps.get(steps.indexOf(step) + 1);
        }
    }
}
