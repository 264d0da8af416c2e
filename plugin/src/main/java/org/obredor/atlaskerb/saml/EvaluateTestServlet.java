/*
 * Serves the admin page that starts an identity-provider login test and evaluates a recorded one,
 * for both SAML and OIDC providers. GET looks up the provider from the request. runTest then
 * either starts a new test login, when a run parameter is present, or loads the recorded test
 * named in the path and hands it to the SAML or OIDC evaluateTest. POST first applies and persists
 * any configuration change posted by the page's forms. It then either saves the attribute-mapping
 * settings and redirects to the result page, or re-evaluates the test with the posted, unsaved
 * values as a preview. Each evaluateTest fills one template model map, evaluates the recorded
 * response against a test copy of the configuration, stores the outcome, renders a debug-info
 * fragment from that model and finally renders the result template.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.collection.HashMap;
import io.vavr.control.Option;
import io.vavr.control.Try;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import obredor.shaded.org.opensaml.saml.saml2.core.AuthnRequest;
import obredor.shaded.org.opensaml.saml.saml2.core.Response;
import obredor.shaded.org.opensaml.xmlsec.signature.impl.X509CertificateImpl;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.AttributeInfo;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.UserRecipe;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.oidc.InitiateOidcLogin;
import org.obredor.atlaskerb.identityproviders.oidc.OidcDataCache;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLoginBrowserBinding;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcResponseEvaluator;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluator;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.kerberos.servlet.TestKerberosAction;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.TestUtils;
import org.obredor.atlaskerb.wrapper.upm.PluginLicenseWrapper;
import org.obredor.samllib.spi.AuthnState;
import org.obredor.samllib.spi.AuthnStateCache;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.obredor.samllib.validation.SamlResponseValidator;
import org.obredor.samllib.validation.ValidationResult;
import org.obredor.samllib.xml.XmlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes the Evaluate page for a recorded SAML or OIDC login test
 */
public class EvaluateTestServlet extends RequireAdminServlet {
    /**
     * Renders both the debug-info fragment and the final result page from the same model map.
     */
    private final TemplateRenderer renderer;
    private final UserManager userManager;
    /**
     * Source of provider configurations, recorded test files and test properties; every
     * configuration change made by this servlet is persisted through it.
     */
    private final IdpConfManager idpConfManager;
    private final KerbConfManager kerbConfManager;
    private final SAMLResponseEvaluator samlResponseEvaluator;
    private final OidcResponseEvaluator oidcResponseEvaluator;
    private final PluginLicenseManager licenseManager;
    private final ApplicationProperties applicationProperties;
    private final UserLookupService userLookupService;
    private final HostApp hostApp;
    private final OidcDataCache oidcDataCache;
    private final ServiceProviderFactory serviceProviderFactory;
    private final ConnectorConfManager connectorConfManager;
    /**
     * Obtained once from the bucket's factory at construction and reused for every OIDC test login
     * started by runTest.
     */
    private final OidcLibWrapper oidcLibWrapper;
    private final InitiateOidcLogin initiateOidcLogin;

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Most collaborators come from the shared admin-servlet bucket; only the two evaluators, the
     * OIDC data cache, the service-provider factory and the OIDC login initiator are injected
     * separately.
     */
    @Inject
    public EvaluateTestServlet(RequireAdminServletDependencyBucket bucket,
                               SAMLResponseEvaluator samlResponseEvaluator,
                               OidcResponseEvaluator oidcResponseEvaluator, OidcDataCache oidcDataCache,
                               ServiceProviderFactory serviceProviderFactory, InitiateOidcLogin initiateOidcLogin) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.userManager = bucket.getUserManager();
        this.idpConfManager = bucket.getIdpConfManager();
        this.kerbConfManager = bucket.getKerbConfManager();
        this.licenseManager = bucket.getPluginLicenseManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.userLookupService = bucket.getUserLookupService();
        this.hostApp = bucket.getHostApp();
        this.connectorConfManager = bucket.getConnectorConfManager();
        this.samlResponseEvaluator = samlResponseEvaluator;
        this.oidcResponseEvaluator = oidcResponseEvaluator;
        this.oidcDataCache = oidcDataCache;
        this.serviceProviderFactory = serviceProviderFactory;
        this.oidcLibWrapper = bucket.getOidcLibWrapperFactory().getInstance();
        this.initiateOidcLogin = initiateOidcLogin;
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException {
        // The provider id is taken from the request; an unknown id ends the request with 404
        // before any test logic runs.
        IdpConfiguration idp = idpConfManager.getIdentityProviderById(IdpConfManager.IdpServletUtil.getId(request));
        if (idp == null) {
            response.sendError(404);
            return;
        }
        // GET passes the stored configuration values unchanged, so the page shows the result as
        // the saved settings produce it. The dirty flag can still be true, for example when the
        // stored username attribute priority is empty.
        runTest(idp, request, response,
                idp.getUsernameAttributePriority(), getUserLookupAttributeFromConfig(idp),
                idp.getUserLookupTransform(), idp.getCustomNameAttribute(), idp.getCustomGivenNameAttribute(),
                idp.getCustomSurnameAttribute(), idp.getNameAttributeMapping(), idp.getCustomEmailAttribute());
    }

    /**
     * Returns the stored user lookup attribute, except that a CREATE user-not-found policy forces
     * USERNAME. Because isSettingsDirty compares against this value, a posted USERNAME counts as
     * unchanged under CREATE whatever the stored field holds.
     */
    private IdpConfiguration.UserLookupAttribute getUserLookupAttributeFromConfig(IdpConfiguration idp) {
        IdpConfiguration.UserLookupAttribute userLookupAttribute = idp.getUserLookupAttribute();
        if(idp.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE) {
            userLookupAttribute = IdpConfiguration.UserLookupAttribute.USERNAME;
        }
        return userLookupAttribute;
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException {
        // POST dispatches on which form parameters are present; each form submits only its own
        // fields, so the order of the checks below decides which action wins.
        IdpConfiguration current = idpConfManager.getIdentityProviderById(IdpConfManager.IdpServletUtil.getId(request));
        if (current == null) {
            response.sendError(404);
            return;
        }
        IdpConfigurationBuilder<?,?> builder = IdpConfigurationBuilder.ofGeneric(current);

        // A null result means a stored-attribute form was handled and persisted, and the post ends
        // there with nothing further written.
        current = setStoredUserAttributes(request, builder, current);
        if (current == null) return;

        // The enable toggle is persisted on its own and answered with a redirect to the same URI,
        // so a browser refresh repeats a GET rather than the POST.
        if ("true".equals(request.getParameter("saveIsIdpEnabled"))) {
            builder.setEnabled("on".equals(request.getParameter("isIdpEnabled")));
            current = builder.build();
            idpConfManager.updateIdpConfiguration(current);
            response.sendRedirect(request.getRequestURI());
            return;
        }

        // Adding a known domain and allowing all domains are exclusive; a blank or whitespace-only
        // domain is ignored after trimming.
        if (request.getParameter("addKnownDomain") != null) {
            String domain = StringUtils.trim(request.getParameter("domain"));
            if (StringUtils.isNotEmpty(domain)) {
                builder.getKnownDomains().add(domain);
            }
        } else if (request.getParameter("allowAllDomains") != null) {
            builder.setUsernamePolicy(IdpConfiguration.UsernamePolicy.ANY);
        }
        // Managed groups are only ever added here: the stored list is merged with the names from
        // manage_group_ parameters in a TreeSet, which sorts them and drops duplicates by
        // ManagedGroup's ordering.
        if (request.getParameter("manageGroups") != null) {
            Set<ManagedGroup> managed = new TreeSet<>(current.getManagedGroups());
            getGroupUpdates(request).stream().map(ManagedGroup::new).forEach(managed::add);
            builder.setManagedGroups(new ArrayList<>(managed));
        }

        // We've introduced new fields => the 'current' from before this if-else clause is now outdated.
        current = builder.build();
        // Domain and group edits are saved immediately, even when the request continues into the
        // preview branch below.
        idpConfManager.updateIdpConfiguration(current);

        // The first priority entry comes from the form and the later entries are copied from the
        // stored configuration. For example, stored entries A, B, C with form choice X give X, B,
        // C; a single stored entry A gives just X.
        UsernameAttribute usernameAttribute = getUsernameAttribute(request);
        String customUsernameAttributeName = StringUtils.trim(request.getParameter("customUsernameAttributeName"));
        List<Pair<UsernameAttribute, String>> newUsernameAttributePriority = new ArrayList<>();
        newUsernameAttributePriority.add(Pair.of(usernameAttribute, customUsernameAttributeName));

        copyFallbackAttributesFromCurrent(current,newUsernameAttributePriority);

        // Enum.valueOf requires the form to send the exact constant name; a missing parameter
        // throws NullPointerException and an unknown name throws IllegalArgumentException.
        IdpConfiguration.UserLookupAttribute userLookupAttribute =
                IdpConfiguration.UserLookupAttribute.valueOf(request.getParameter("userLookupAttribute"));

        // trimToNull turns empty selectors into null, which is what the dirty checks and
        // addCommonAttributes treat as no custom attribute.
        String customNameAttribute = StringUtils.trimToNull(request.getParameter("customNameAttributeSelector"));
        String customGivenNameAttribute = StringUtils.trimToNull(request.getParameter("customGivenNameAttributeSelector"));
        String customSurnameAttribute = StringUtils.trimToNull(request.getParameter("customSurnameAttributeSelector"));
        String customEmailAttribute = StringUtils.trimToNull(request.getParameter("customEmailAttributeSelector"));
        // Only the exact value firstAndLastName selects FIRST_AND_LAST_NAME; a missing, empty or
        // any other value falls back to FULL_NAME.
        IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping =
                StringUtils.trimToNull(request.getParameter("nameAttributeMapping")) != null && "firstAndLastName".equals(StringUtils.trimToNull(request.getParameter("nameAttributeMapping")))
                        ? IdpConfManager.NAME_ATTRIBUTE_MAPPING.FIRST_AND_LAST_NAME
                        : IdpConfManager.NAME_ATTRIBUTE_MAPPING.FULL_NAME;

        // Saving persists the mapping values and redirects to the relative result URL for the same
        // test id. Without saveSettings the same values are only used to evaluate the recorded
        // test as a preview, and the page reports them through dirtySettings.
        if (request.getParameter("saveSettings") != null) {
            // A fresh builder from the just-saved configuration keeps the domain and group edits.
            // The user lookup transform is not set here, so the stored one is kept.
            IdpConfigurationBuilder<?,?> b = IdpConfigurationBuilder.ofGeneric(current);
            b.setUsernameAttributePriority(newUsernameAttributePriority);
            b.setUserLookupAttribute(userLookupAttribute);
            b.setCustomNameAttribute(customNameAttribute);
            b.setCustomGivenNameAttribute(customGivenNameAttribute);
            b.setCustomSurnameAttribute(customSurnameAttribute);
            b.setNameAttributeMapping(nameAttributeMapping);
            b.setCustomEmailAttribute(customEmailAttribute);

            idpConfManager.updateIdpConfiguration(b.build());
            response.sendRedirect("evaluate-test/" + getTestIdFromRequest(request) + "/result");
        } else {
            runTest(current, request, response, newUsernameAttributePriority, userLookupAttribute,
                    current.getUserLookupTransform(), customNameAttribute, customGivenNameAttribute,
                    customSurnameAttribute, nameAttributeMapping, customEmailAttribute);
        }

    }

    @Nullable
    private IdpConfiguration setStoredUserAttributes(HttpServletRequestFacade request,
                                                     IdpConfigurationBuilder<?,?> builder,
                                                     IdpConfiguration current) {
        // The presence of storedUserAttribute marks the stored-attribute form. A checked
        // setStoredUserAttribute replaces any existing entry for that attribute with one mapping
        // it to the posted alias; unchecked removes it if present.
        String storedUserAttribute = request.getParameter("storedUserAttribute");
        if (storedUserAttribute != null) {
            JSONArray storedUserAttributes = current.getStoredUserAttributes();
            if ("on".equals(request.getParameter("setStoredUserAttribute"))) {
                String storedUserAttributeNameAlias = request.getParameter("storedUserAttributeNameAlias");
                // Removing before putting keeps the array from holding two objects for the same
                // attribute key.
                removeKeyFromJsonArray(storedUserAttributes, storedUserAttribute);
                storedUserAttributes.put(new JSONObject()
                        .put(storedUserAttribute, storedUserAttributeNameAlias));
            } else if (current.containsStoredUserAttribute(storedUserAttribute)){
                removeKeyFromJsonArray(storedUserAttributes, storedUserAttribute);
            }
            builder.setStoredUserAttributes(storedUserAttributes);
            current = builder.build();
            idpConfManager.updateIdpConfiguration(current);
            // Returning null tells doPostKsso that this request is fully handled.
            return null;
        } else if (request.getParameter("removeUnusedUserAttributesFormPosted") != null) {
            builder.setRemoveUnusedUserAttributes("on".equals(request.getParameter("removeUnusedUserAttributes")));
            current = builder.build();
            idpConfManager.updateIdpConfiguration(current);
            return null;
        }
        return current;
    }

    /**
     * The stored attributes are a JSONArray of one-key objects, mapping attribute name to alias.
     * This removes entries whose object has the given key, mutating the array in place.
     */
    private static void removeKeyFromJsonArray(JSONArray jsonArray, String keyToRemove) {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if(jsonObject.has(keyToRemove)) {
                jsonArray.remove(i);
            }
        }
    }

    /**
     * Appends the stored second and third priority entries, when they exist, after the posted
     * first entry. A null or single-entry stored list adds nothing.
     */
    private static void copyFallbackAttributesFromCurrent(IdpConfiguration current, List<Pair<UsernameAttribute, String>> newUsernameAttributePriority) {
        List<Pair<UsernameAttribute, String>> currentUsernameAttributePriority = current.getUsernameAttributePriority();
        if(currentUsernameAttributePriority != null) {
            if (currentUsernameAttributePriority.size() > 1) newUsernameAttributePriority.add(currentUsernameAttributePriority.get(1));
            if (currentUsernameAttributePriority.size() > 2) newUsernameAttributePriority.add(currentUsernameAttributePriority.get(2));
        }
    }

    /**
     * A blank value or a name that matches no constant maps to CUSTOM_SAML_ATTRIBUTE_NAME. The
     * value is upper-cased first, so lower-case form values match upper-case constant names.
     */
    private UsernameAttribute getUsernameAttribute(HttpServletRequestFacade request) {
        String usernameAttribute = request.getParameter("usernameAttribute");
        if(StringUtils.isBlank(usernameAttribute)) {
            return UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME;
        }
        else {
            try {
                return UsernameAttribute.valueOf(StringUtils.upperCase(usernameAttribute));

            } catch (IllegalArgumentException e) {
                return UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME;
            }
        }
    }


    /**
     * Same mapping as getUsernameAttribute, applied to a plain attribute name: unknown names
     * become CUSTOM_SAML_ATTRIBUTE_NAME.
     */
    private UsernameAttribute getUsernameAttributeOf(String attributeName) {
        try {
            return UsernameAttribute.valueOf(StringUtils.upperCase(attributeName));
        } catch (IllegalArgumentException e) {
            return UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME;
        }
    }

    @NotNull
    private Set<String> getGroupUpdates(HttpServletRequestFacade request) {
        Set<String> addGroups = new TreeSet<>();
        Enumeration<String> parameterNames = request.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String param = parameterNames.nextElement();
            if (param.startsWith("manage_group_"))
                addGroups.add(param.substring("manage_group_".length()));
        }
        return addGroups;
    }

    private void runTest(IdpConfiguration idp, HttpServletRequestFacade req, HttpServletResponseFacade resp,
                         List<Pair<UsernameAttribute, String>> newUsernameAttributePriority,
                         IdpConfiguration.UserLookupAttribute userLookupAttribute,
                         IdpConfiguration.UserLookupTransform userLookupTransform,
                         String customNameAttribute, String customGivenNameAttribute,
                         String customSurnameAttribute,
                         IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping,
                         String customEmailAttribute) throws IOException {
        // A run parameter starts a new test login instead of showing a result. SAML redirects to
        // the service-provider login URL with a test query flag. OIDC builds an authorization
        // request and first binds its state to the browser, so that the callback can be matched to
        // this session.
        if (req.getParameter("run") != null) {
            if (idp.isSaml()) {
                resp.sendRedirect(idpConfManager.getServiceProviderLoginUrl(req, idp.getId()) + "?test");
            } else if(idp.isOidc()) {
                String callbackUrl = ResumeOidcLoginServlet.getCallbackUrl(applicationProperties);
                OidcIdpConfiguration oidcIdpConfiguration = (OidcIdpConfiguration) idp;
                // The login is started in test mode with the null arguments left empty; only the
                // callback URL, configuration, caches and library wrapper are supplied.
                InitiateOidcLogin.OidcLoginResult result = initiateOidcLogin
                        .run(oidcIdpConfiguration, idpConfManager, callbackUrl, null, null, oidcDataCache, null,
                        oidcLibWrapper, TestUtils.isTest(req), false);

                if (result.isSuccess())
                {
                    OidcLoginBrowserBinding.bind(req, resp, result.getState(), HttpUrlUtils.applicationUsesHttps(applicationProperties));
                    resp.sendRedirect(result.getAuthorizationUrl());
                }
                else
                {
                    // If the OIDC login cannot be initiated, the browser is redirected to an empty
                    // relative location instead of the authorization URL.
                    resp.sendRedirect("");
                }
            }
        } else {
            // Without run, the recorded test id comes from the request path. SAML and OIDC records
            // live in separate stores, so the lookup follows the provider type, and a missing
            // record gives 404.
            String id = getTestIdFromRequest(req);
            if (id != null) {
                TestRecord record = idp.isSaml() ? idpConfManager.getRecordedTest(idp.getId(), id) :
                        idpConfManager.getRecordedOIDCTest(idp.getId(), id) ;
                if (record == null) {
                    resp.sendError(404);
                    return;
                }
                if(idp.isSaml()) {
                    evaluateTest((SamlIdpConfiguration) idp, record, req, resp, newUsernameAttributePriority, userLookupAttribute,
                            userLookupTransform, customNameAttribute, customGivenNameAttribute, customSurnameAttribute,
                            nameAttributeMapping, customEmailAttribute);
                } else if (idp.isOidc()) {
                    evaluateTest((OidcIdpConfiguration) idp, record, req, resp, newUsernameAttributePriority, userLookupAttribute,
                            userLookupTransform, customNameAttribute, customGivenNameAttribute, customSurnameAttribute,
                            nameAttributeMapping, customEmailAttribute);
                }
            } else {
                resp.sendError(404);
            }
        }
    }

    /**
     * Only when the host reports a non-standard authenticator does the model get both class names,
     * letting the template show the installed and the expected authenticator side by side.
     */
    private void checkNonstandardSeraphAuthenticator(Map<String, Object> model) {
        String nonStandardAuthenticator = hostApp.getNonStandardAuthenticatorClassName();
        if ( nonStandardAuthenticator != null) {
            model.put("nonStandardSeraphAuthenticator",nonStandardAuthenticator);
            model.put("standardSeraphAuthenticator", hostApp.getStandardAuthenticatorClassName());
        }
    }

    /**
     * Builds the SAML result page. The model gets page chrome, licence state and the posted
     * attribute settings. The recorded AuthnRequest and Response files, when present, are
     * formatted. The response is validated and evaluated against a test configuration, and the
     * outcome, including the success flag, is stored before rendering.
     */
    private void evaluateTest(SamlIdpConfiguration idp, TestRecord record, HttpServletRequestFacade req,
                              HttpServletResponseFacade resp,
                              List<Pair<UsernameAttribute, String>> newUsernameAttributePriority,
                              IdpConfiguration.UserLookupAttribute userLookupAttribute,
                              IdpConfiguration.UserLookupTransform userLookupTransform,
                              String customNameAttribute, String customGivenNameAttribute,
                              String customSurnameAttribute,
                              IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping,
                              String customEmailAttribute) throws IOException {

        resp.setContentType("text/html");
        // The result reflects the test state at the time of viewing, so the page is marked private
        // and not cached.
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");

        Map<String, Object> model = newModel(req);
        checkNonstandardSeraphAuthenticator(model);
        model.put("validationResult", null);
        model.put("knownAttributeNames", samlResponseEvaluator.getKnownAttributeNames());
        model.put("topMenu", "SAML");
        model.put("menuItem", "providerTest");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("crowdURL", req.getContextPath() + "/plugins/servlet/embedded-crowd/directories/list");
        model.put("userLookupService", userLookupService);
        model.put("idp", idp);
        model.put("dateTool", new DateTool());
        // dirtySettings tells the page that the values shown differ from the stored configuration,
        // meaning the result is a preview.
        model.put("dirtySettings",isSettingsDirty(idp, newUsernameAttributePriority, userLookupAttribute,
                userLookupTransform, customNameAttribute, customGivenNameAttribute, customSurnameAttribute, customEmailAttribute));
        model.put("samlConfigURL", idpConfManager.getIdpConfigUrl(req));
        model.put("connectorTypes", connectorConfManager.getConnectorTypes());
        model.put("matchingConnectors", connectorConfManager.findMatchingConnectors(idp.getKind()));
        model.put("matchingConnectorType", connectorConfManager.findMatchingConnectorType(idp.getKind()));
        checkLicensing(model);

        model.put("providerUrl", idpConfManager.getProviderAdminUrl(idp.getId(), req));
        model.put("loginUrl", idpConfManager.getServiceProviderLoginUrl(req, idp.getId()));
        // The first priority entry is exposed as the enum itself, while the second and third are
        // exposed as display names; templates must treat these keys differently.
        if (newUsernameAttributePriority != null && newUsernameAttributePriority.size() > 0) {
            model.put("usernameAttribute", newUsernameAttributePriority.get(0).getLeft());
            model.put("customUsernameAttributeName", newUsernameAttributePriority.get(0).getRight());
        }
        if (newUsernameAttributePriority != null && newUsernameAttributePriority.size() > 1) {
            model.put("usernameAttribute2", newUsernameAttributePriority.get(1).getLeft().getDisplayName());
            model.put("customUsernameAttributeName2", newUsernameAttributePriority.get(1).getRight());
            model.put("CUSTOM_SAML_ATTRIBUTE_NAME", UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME.getDisplayName());
        }
        if (newUsernameAttributePriority != null && newUsernameAttributePriority.size() > 2) {
            model.put("usernameAttribute3", newUsernameAttributePriority.get(2).getLeft().getDisplayName());
            model.put("customUsernameAttributeName3", newUsernameAttributePriority.get(2).getRight());
        }

        // The stored first username attribute is shown next to the posted one so the page can show
        // what would change on save.
        if (idp.getUsernameAttributePriority() != null && idp.getUsernameAttributePriority().size() > 0) {
            model.put("currentUsernameAttribute", idp.getUsernameAttributePriority().get(0).getLeft().getDisplayName());
        }
        addCommonAttributes(userLookupAttribute, userLookupTransform, customNameAttribute, customGivenNameAttribute,
                customSurnameAttribute, customEmailAttribute, model);
        model.put("customUsernameAttributeKey", UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME);
        // The request file is optional; when absent, the page simply has no requestXML.
        File requestFile = idpConfManager.getRecordedTestRequestFile(idp.getId(), record.getId());
        if (requestFile.exists()) {
            AuthnRequest authnRequest = parseRequestFile(requestFile);
            model.put("requestXML", XmlUtils.formatXml(authnRequest.getDOM()));
        }
        File responseFile = idpConfManager.getRecordedTestResponseFile(idp.getId(), record.getId());
        if (responseFile.exists()) {
            Response response = parseResponseFile(responseFile);
            model.put("responseXML", XmlUtils.formatXml(response.getDOM()));
            ServiceProviderSpi instance = serviceProviderFactory.getInstance(idp);

            Properties props = idpConfManager.getTestProperties(idp.getId(), record);
            // Validation runs at the recorded response time, so a test viewed later is judged as
            // at the moment it arrived. Without a responseTime property the page is flagged
            // incompleteResponse and the current time is used instead.
            Instant now = Option.of(props.getProperty("responseTime"))
                    .onEmpty(() -> model.put("incompleteResponse", true))
                    .map(responseTime -> Instant.from(DateTimeFormatter.ISO_DATE_TIME.parse(responseTime)))
                    .getOrElse(Instant.now());

            // A new cache per page view is seeded with an AuthnState under the record id. The
            // validator's state lookup for this recorded exchange then finds an entry on every
            // view, independent of any live login state.
            AuthnStateCache authnStateCache = new TestPageAuthnStateCache();
            authnStateCache.put(record.getId(), new AuthnState());
            SamlResponseValidationResult result = new SamlResponseValidationResult(req, resp, instance, now);
            new SamlResponseValidator(null, authnStateCache, instance).validate(response, result);

            // Decrypted assertions exist only after validation, so their formatted XML can be
            // added only at this point.
            if(result.hasDecryptedAssertions()) {
                model.put("hasDecryptedAssertions", true);
                model.put("decryptedAssertionsXML",
                        result.getDecryptedAssertions().stream()
                                .map(assertion -> XmlUtils.formatXml(assertion.getDOM()))
                                .collect(Collectors.toList()));
            }

            // Each validation result is rebuilt with a parsedCert entry. Its model is copied into
            // a new map, so the validator's own models are left untouched.
            List<ValidationResult> validationResults = io.vavr.collection.List.ofAll(result.getResults()).map(res ->  {
                Map<String, Object> resModel = res.getModel();

                // Any failing step yields an empty JSONObject: no cert key (None becomes a failed
                // Try), a non-X509CertificateImpl value, a null PEM value, or a parse error. The
                // template can therefore rely on parsedCert always being present.
                var parsedCert = HashMap.ofAll(resModel)
                        .get("cert")
                        .toTry()
                        .mapTry(cert -> (X509CertificateImpl) cert)
                        .mapTry(certImpl -> certImpl.getValue())
                        .filterTry(Objects::nonNull)
                        .mapTry(pem -> CertTool.parse(pem))
                        .mapTry(cert -> {
                            JSONObject certJson = new JSONObject();
                            certJson.put("subjectDn", cert.getSubjectDN().getName());
                            certJson.put("issuerDn", cert.getIssuerDN().getName());
                            certJson.put("notBefore", cert.getNotBefore().toString());
                            certJson.put("notAfter", cert.getNotAfter().toString());
                            certJson.put("sigAlgName", cert.getSigAlgName());
                            certJson.put("keySize", String.valueOf(CertTool.getKeySize(cert)));
                            certJson.put("fingerPrint", CertTool.fingerPrint(cert.getEncoded()));

                            return certJson;
                        })
                        .getOrElse(new JSONObject());

                Map<String, Object> newMap = new java.util.HashMap<>(resModel);
                newMap.put("parsedCert", parsedCert);
                return new ValidationResult(res.getMessage(), res.getType(), newMap);
            }).asJava();

            model.put("samlValidationResults", validationResults);

            // From here idp is the preview configuration with the posted values. Evaluation, group
            // checks, the login URL, result storage and the JIT directory check all use it, not
            // the stored one.
            idp = (SamlIdpConfiguration) buildTestIdpConfiguration(newUsernameAttributePriority, userLookupAttribute,
                    userLookupTransform, customNameAttribute, customGivenNameAttribute, customSurnameAttribute,
                    nameAttributeMapping, customEmailAttribute, new IdpConfigurationBuilder.Saml(idp));
            SAMLResponseEvaluationResult evaluationResult = samlResponseEvaluator.evaluate(idp, result, false);
            model.put("evaluationResult", evaluationResult);
            // The check is case-insensitive, because the URL is lower-cased before comparing its
            // prefix.
            boolean serviceUrlWithHttps = StringUtils.startsWith(StringUtils.lowerCase(idpConfManager.getServiceProviderLoginUrl(req, idp.getId())), "https");
            model.put("notHttps", !serviceUrlWithHttps);
            AttributeInfo configuredAttribute = evaluationResult.getConfiguredUsernameAttributeInfo();
            // Without a configured username attribute no user is resolved, and the model gets no
            // success flag at all.
            if (configuredAttribute != null) {
                model.put("configuredUsernameAttribute", configuredAttribute);
                boolean userDomainRejected = evaluationResult.isUserDomainRejected();
                model.put("userDomainRejected", userDomainRejected);

                boolean success = false;
                String username = null;
                // An existing user succeeds only when it can log in, its domain is not rejected
                // and its state is FOUND. With no principal entry, a complete user recipe
                // (just-in-time creation) succeeds when the domain is not rejected.
                if (evaluationResult.getResolvedPrincipalEntry() != null) {
                    PrincipalEntry pe = evaluationResult.getResolvedPrincipalEntry();
                    UserRecipe userRecipe = evaluationResult.getUserRecipe();
                    if(userRecipe != null) {
                        model.put("userRecipe", userRecipe);
                    }
                    // An incomplete recipe beside a resolved entry means just-in-time creation
                    // would lack user data; this is only reported and does not affect success.
                    if(userRecipe != null && !userRecipe.isComplete()) {
                        model.put("missingUserInfoForJIT", true);
                    }
                    if (pe.getPrincipal().isPresent()) {
                        Principal user = pe.getPrincipal().get();
                        username = user.getName();
                        // getDirectoryForUser is called twice: once for the null check and once
                        // for the name. A user with no directory shows Not found.
                        model.put("usersDirectoryName", hostApp.getDirectoryForUser(user.getName()) != null
                                ? hostApp.getDirectoryForUser(user.getName()).getName() : "Not found");
                        model.put("userPrincipal", user);
                        model.put("userPrincipalName", username);
                        model.put("userProfile", userManager.getUserProfile(user.getName()));
                        model.put("contextPath", req.getContextPath());
                        boolean canLogin = hostApp.canLogin(user, req);
                        model.put("canLogin", canLogin);
                        success = canLogin && !userDomainRejected && pe.getUserState() == PrincipalEntry.UserState.FOUND;
                    }
                    // Set whenever a principal entry exists, even without a resolved principal;
                    // only the INACTIVE state makes it false.
                    model.put("isActive", pe.getUserState() != PrincipalEntry.UserState.INACTIVE);
                } else if (evaluationResult.getUserRecipe() != null) {
                    UserRecipe userRecipe = evaluationResult.getUserRecipe();
                    model.put("userRecipe", userRecipe);
                    if (userRecipe.isComplete()) {
                        username = userRecipe.getUsername().getValue();
                        success = !userDomainRejected;
                    }
                }

                // Groups are evaluated only when a username is known. Overlong names are flagged
                // against the same limit of 20 that checkIfAdIsUsedForJit reports.
                if (username != null) {
                    if (username.length() > 20) {
                        model.put("currentUsernameTooLongForJiTInAD", true);
                    }
                    // If we have a username, let's try to build a GroupEvaluation
                    samlResponseEvaluator.evaluateGroups(username, idp.getManagedGroups(),
                            samlResponseEvaluator.findSamlGroups(result.getAssertions(), idp), evaluationResult.getGroupEvaluation());
                    // Sanity check: Fail if there are required groups and not part of them:
                    boolean requiredGroupsForCreation = IdpConfManager.hasRequiredGroupsForCreationOrActivation(idp, evaluationResult.getGroupEvaluation());
                    model.put("hasRequiredGroupsForCreation", requiredGroupsForCreation);
                    model.put("success", success && requiredGroupsForCreation);
                } else {
                    model.put("success", success);
                }
            }
            // Results are stored even when evaluation found no username, so the record reflects
            // every evaluated view.
            idpConfManager.updateAndStoreTestresults(idp.getId(), result, evaluationResult);
        }
        // The record is reloaded after storing so the page shows the stored results, not the copy
        // loaded by runTest.
        record = idp.isSaml() ? idpConfManager.getRecordedTest(idp.getId(), record.getId()) :
                idpConfManager.getRecordedOIDCTest(idp.getId(), record.getId()) ;
        model.put("record", record);

        // The debug fragment is rendered from the model as it stands. Entries added after this
        // point, such as the JIT directory flags, do not appear in it.
        TestKerberosAction.addDebugInfo(req, model, connectorConfManager, idpConfManager, kerbConfManager,
                applicationProperties, userLookupService, hostApp, "SAML");

        StringWriter debuginfo = new StringWriter();
        renderer.render("templates/atlaskerb/debuginfo.vm", model, debuginfo);
        model.put("debugInfo", debuginfo);

        checkIfAdIsUsedForJit(idp, model);

        renderer.render("templates/idp-login-test/saml-test-result.vm", model, resp.getWriter());
    }

    private void checkIfAdIsUsedForJit(IdpConfiguration idp, Map<String, Object> model) {
        // A provider without a JIT directory looks up id -1. The warning is set only when a
        // directory is found and its type is CONNECTOR, and the same 20-character limit is given
        // to the template.
        Directory jitDir = hostApp.getCrowdDirectoryService()
                .findDirectoryById(idp.getJitDirectory().orElse(-1L));
        if (jitDir != null && jitDir.getType() == DirectoryType.CONNECTOR) {
            model.put("maxUsernameLengthJitInAd", 20);
            model.put("adJitUsernameLengthWarning", true);
        }
    }

    /**
     * Builds the OIDC result page along the same lines as the SAML variant. The recorded data are
     * test properties, procedure snapshots and a JSON profile instead of XML, and there is no
     * signature validation step.
     */
    private void evaluateTest(OidcIdpConfiguration idp, TestRecord record, HttpServletRequestFacade req,
                              HttpServletResponseFacade resp,
                              List<Pair<UsernameAttribute, String>> newUsernameAttributePriority,
                              IdpConfiguration.UserLookupAttribute userLookupAttribute,
                              IdpConfiguration.UserLookupTransform userLookupTransform,
                              String customNameAttribute, String customGivenNameAttribute,
                              String customSurnameAttribute,
                              IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping,
                              String customEmailAttribute) throws IOException {

        resp.setContentType("text/html");
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");

        Map<String, Object> model = newModel(req);
        checkNonstandardSeraphAuthenticator(model);
        model.put("validationResult", null);
        model.put("topMenu", "SAML");
        model.put("menuItem", "providerTest");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("crowdURL", req.getContextPath() + "/plugins/servlet/embedded-crowd/directories/list");
        model.put("userLookupService", userLookupService);
        model.put("idp", idp);
        model.put("dateTool", new DateTool());
        model.put("dirtySettings",isOidcSettingsDirty(idp, newUsernameAttributePriority, userLookupAttribute,
                userLookupTransform, customNameAttribute, customGivenNameAttribute, customSurnameAttribute, customEmailAttribute));
        model.put("connectorTypes", connectorConfManager.getConnectorTypes());
        model.put("matchingConnectors", connectorConfManager.findMatchingConnectors(idp.getKind()));
        model.put("matchingConnectorType", connectorConfManager.findMatchingConnectorType(idp.getKind()));
        checkLicensing(model);

        if (newUsernameAttributePriority != null && newUsernameAttributePriority.size() > 0) {
            model.put("usernameAttribute", newUsernameAttributePriority.get(0).getLeft());
            model.put("customUsernameAttributeName", newUsernameAttributePriority.get(0).getRight());
        }
        if (newUsernameAttributePriority != null && newUsernameAttributePriority.size() > 1) {
            model.put("usernameAttribute2", newUsernameAttributePriority.get(1).getLeft().getDisplayName());
            model.put("customUsernameAttributeName2", newUsernameAttributePriority.get(1).getRight());
            model.put("CUSTOM_SAML_ATTRIBUTE_NAME", UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME.getDisplayName());
        }
        if (newUsernameAttributePriority != null && newUsernameAttributePriority.size() > 2) {
            model.put("usernameAttribute3", newUsernameAttributePriority.get(2).getLeft().getDisplayName());
            model.put("customUsernameAttributeName3", newUsernameAttributePriority.get(2).getRight());
        }

        if (idp.getUsernameAttributePriority() != null && idp.getUsernameAttributePriority().size() > 0) {
            model.put("currentUsernameAttribute", idp.getUsernameAttributePriority().get(0).getLeft().getDisplayName());
        }
        model.put("customUsernameAttributeKey", UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME);
        addCommonAttributes(userLookupAttribute, userLookupTransform, customNameAttribute, customGivenNameAttribute,
                customSurnameAttribute, customEmailAttribute, model);

        String idpId = idp.getId();
        // The record is copied into an effectively final variable for the lambda, because record
        // is reassigned further down.
        TestRecord finalRecord = record;
        //<editor-fold defaultstate="collapsed" desc="reading and adding oidc test properties">
        var ignoredResult = Try.of(() -> idpConfManager.getTestProperties(idpId, finalRecord))
                .onSuccess(testProperties -> {
                    boolean isError = Option.of(testProperties.getProperty("error")).isDefined();
                    if (isError) {
                        model.put("isErrorTestResult", true);
                        model.put("errorCode", testProperties.getProperty("errorCode"));
                        model.put("errorMessage", testProperties.getProperty("errorMessage"));
                        model.put("oidcTestError", testProperties.getProperty("error"));
                    }

                    model.put("responseTime", testProperties.getProperty("responseTime"));
                });
        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="reading and adding oidc procedure file, before request">
        File beforeRequestProcedureFile = idpConfManager.getRecordedTestOidcProcedureFileBeforeRequest(idp.getId(), record.getId());
        File initProcedureFile = idpConfManager.getRecordedTestStartedOIDCProcedureFile(idp.getId(), record.getId());
        if (beforeRequestProcedureFile.exists()){
            Try<String> oidcProcedureJson = TestUtils.readOidcProcedureJsonRepresentationFromFile(beforeRequestProcedureFile);
            oidcProcedureJson.onSuccess(jsonString -> model.put("oidcProcedureJsonBeforeRequest", jsonString));
        } else if (initProcedureFile.exists()){
            Try<String> oidcProcedureJson = TestUtils.readOidcProcedureJsonRepresentationFromFile(initProcedureFile);
            oidcProcedureJson.onSuccess(jsonString -> model.put("oidcProcedureJsonBeforeRequest", jsonString));
        }
        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="reading and adding oidc procedure file, after response">
        File afterResponseProcedureFile = idpConfManager.getRecordedTestOidcProcedureFileAfterResponse(idp.getId(), record.getId());
        if (afterResponseProcedureFile.exists()){
            Try<String> oidcProcedureJson = TestUtils.readOidcProcedureJsonRepresentationFromFile(afterResponseProcedureFile);
            oidcProcedureJson.onSuccess(jsonString -> model.put("oidcProcedureJsonAfterResponse", jsonString));
        }
        //</editor-fold>
        File responseFile = idpConfManager.getRecordedOidcTestResponseFile(idp.getId(), record.getId());
        if (responseFile.exists()) {
            JSONObject profileJson = parseJsonProfile(responseFile);
            model.put("profile", profileJson);

            // From here idp is the preview configuration built from the posted values, as in the
            // SAML variant.
            idp = (OidcIdpConfiguration) buildTestIdpConfiguration(newUsernameAttributePriority, userLookupAttribute,
                    userLookupTransform, customNameAttribute, customGivenNameAttribute, customSurnameAttribute,
                    nameAttributeMapping, customEmailAttribute, new IdpConfigurationBuilder.Oidc(idp));
            OidcResponseEvaluationResult evaluationResult = oidcResponseEvaluator.evaluate(idp, profileJson, false);
            model.put("evaluationResult", evaluationResult);
            boolean serviceUrlWithHttps = StringUtils.startsWith(StringUtils.lowerCase(idpConfManager.getServiceProviderLoginUrl(req, idp.getId())), "https");
            model.put("notHttps", !serviceUrlWithHttps);

            AttributeInfo configuredAttribute = evaluationResult.getConfiguredUsernameAttributeInfo();
            if (configuredAttribute != null) {
                model.put("configuredUsernameAttribute", configuredAttribute);
                boolean userDomainRejected = evaluationResult.isUserDomainRejected();
                model.put("userDomainRejected", userDomainRejected);

                boolean success = false;
                String username = null;
                if (evaluationResult.getResolvedPrincipalEntry() != null) {
                    PrincipalEntry pe = evaluationResult.getResolvedPrincipalEntry();
                    UserRecipe userRecipe = evaluationResult.getUserRecipe();
                    if(userRecipe != null) {
                        model.put("userRecipe", userRecipe);
                    }
                    if(userRecipe != null && !userRecipe.isComplete()) {
                        model.put("missingUserInfoForJIT", true);
                    }
                    if (pe.getPrincipal().isPresent()) {
                        Principal user = pe.getPrincipal().get();
                        username = user.getName();
                        model.put("usersDirectoryName", hostApp.getDirectoryForUser(user.getName()) != null
                                ? hostApp.getDirectoryForUser(user.getName()).getName() : "Not found");
                        model.put("userPrincipal", user);
                        model.put("userPrincipalName", username);
                        model.put("userProfile", userManager.getUserProfile(user.getName()));
                        model.put("contextPath", req.getContextPath());
                        boolean canLogin = hostApp.canLogin(user, req);
                        model.put("canLogin", canLogin);
                        success = canLogin && !userDomainRejected && pe.getUserState() == PrincipalEntry.UserState.FOUND;
                    }
                    model.put("isActive", pe.getUserState() != PrincipalEntry.UserState.INACTIVE);
                } else if (evaluationResult.getUserRecipe() != null) {
                    UserRecipe userRecipe = evaluationResult.getUserRecipe();
                    model.put("userRecipe", userRecipe);
                    if (userRecipe.isComplete()) {
                        username = userRecipe.getUsername().getValue();
                        success = !userDomainRejected;
                    }
                }

                if (username != null) {

                    if(username.length() > 20) {
                        model.put("currentUsernameTooLongForJiTInAD", true);
                    }

                    // Groups come from the profile attributes configured as group sources. They
                    // are evaluated into the result's group evaluation before the required-groups
                    // check reads it.
                    List<ManagedGroup> managedOrAutoGroups = idp.getManagedGroups();
                    oidcResponseEvaluator.evaluateGroups(username, managedOrAutoGroups,
                            oidcResponseEvaluator.findOidcGroups(profileJson, idp.getIdpGroupsAttributes()), evaluationResult.getGroupEvaluation());
                    // Sanity check: Fail if there are required groups and not part of them:
                    boolean requiredGroupsForCreation = IdpConfManager.hasRequiredGroupsForCreationOrActivation(idp, evaluationResult.getGroupEvaluation());
                    model.put("hasRequiredGroupsForCreation", requiredGroupsForCreation);

                    // Auto-create-groups
                    model.put("isCreateAllIncomingGroups", idp.isCreateAllIncomingGroups());
                    if (idp.isCreateAllIncomingGroups()) {
                        model.put("autoCreateUserPolicy", idp.getAutoCreateUserPolicy().getKey());
                    }

                    model.put("success", success && requiredGroupsForCreation);
                } else {
                    model.put("success", success);
                }
            }

            // Results are stored by record id for OIDC, whereas the SAML path passes the
            // validation result instead.
            idpConfManager.updateAndStoreTestresults(idp.getId(), record.getId(), evaluationResult);
        }

        // Here the debug info is added before the record is reloaded, so it is built from the
        // model without the record entry.
        TestKerberosAction.addDebugInfo(req, model, connectorConfManager, idpConfManager, kerbConfManager,
                applicationProperties, userLookupService, hostApp, "OIDC");

        record = idp.isSaml() ? idpConfManager.getRecordedTest(idp.getId(), record.getId()) :
                idpConfManager.getRecordedOIDCTest(idp.getId(), record.getId()) ;
        model.put("record", record);

        StringWriter debuginfo = new StringWriter();
        renderer.render("templates/atlaskerb/debuginfo.vm", model, debuginfo);
        model.put("debugInfo", debuginfo);

        checkIfAdIsUsedForJit(idp, model);

        renderer.render("templates/idp-login-test/oidc-test-result.vm", model, resp.getWriter());
    }

    /**
     * Applies the eight mapping values onto a builder already holding the stored configuration and
     * returns a separate configuration for evaluation. Unlike the save path in doPostKsso, this
     * also sets the user lookup transform.
     */
    private IdpConfiguration buildTestIdpConfiguration(List<Pair<UsernameAttribute, String>> newUsernameAttributePriority, IdpConfiguration.UserLookupAttribute userLookupAttribute, IdpConfiguration.UserLookupTransform userLookupTransform, String customNameAttribute, String customGivenNameAttribute, String customSurnameAttribute, IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping, String customEmailAttribute, IdpConfigurationBuilder builder) {
        builder.setUsernameAttributePriority(newUsernameAttributePriority);
        builder.setUserLookupAttribute(userLookupAttribute);
        builder.setUserLookupTransform(userLookupTransform);
        builder.setCustomNameAttribute(customNameAttribute);
        builder.setCustomGivenNameAttribute(customGivenNameAttribute);
        builder.setCustomSurnameAttribute(customSurnameAttribute);
        builder.setNameAttributeMapping(nameAttributeMapping);
        builder.setCustomEmailAttribute(customEmailAttribute);
        return builder.build();
    }

    /**
     * Puts the posted lookup and attribute-mapping values into the model with the list of possible
     * lookup attributes. hasCustomUserAttribute is true only for a custom name or email selector;
     * given name and surname do not count.
     */
    public void addCommonAttributes(IdpConfiguration.UserLookupAttribute userLookupAttribute, IdpConfiguration.UserLookupTransform userLookupTransform, String customNameAttribute, String customGivenNameAttribute, String customSurnameAttribute, String customEmailAttribute, Map<String, Object> model) {
        model.put("userLookupAttribute", userLookupAttribute);
        model.put("userLookupTransform", userLookupTransform);
        model.put("userLookupAttributes", IdpConfiguration.UserLookupAttribute.getValues());
        model.put("customNameAttribute", customNameAttribute);
        model.put("customGivenNameAttribute", customGivenNameAttribute);
        model.put("customSurnameAttribute", customSurnameAttribute);
        model.put("customEmailAttribute", customEmailAttribute);
        model.put("hasCustomUserAttribute", customNameAttribute != null || customEmailAttribute != null);
        model.put("hasLDAPDirectories", userLookupService.hasActiveLDAPDirectories());
    }

    /**
     * Dirty means any posted value differs from the stored configuration. Only the first username
     * priority entry is compared, since the second and third are always copied from the stored
     * configuration on POST.
     */
    private boolean isSettingsDirty(IdpConfiguration idp, List<Pair<UsernameAttribute, String>> newUsernameAttributePriority, IdpConfiguration.UserLookupAttribute userLookupAttribute, IdpConfiguration.UserLookupTransform userLookupTransform, String customNameAttribute, String customGivenNameAttribute, String customSurnameAttribute, String customEmailAttribute) {
        return isFirstUsernameAttributeDirty(idp, newUsernameAttributePriority)
                || userLookupAttribute != getUserLookupAttributeFromConfig(idp)
                || userLookupTransform != idp.getUserLookupTransform()
                || !StringUtils.equals(idp.getCustomNameAttribute(), customNameAttribute)
                || !StringUtils.equals(idp.getCustomGivenNameAttribute(), customGivenNameAttribute)
                || !StringUtils.equals(idp.getCustomSurnameAttribute(), customSurnameAttribute)
                || !StringUtils.equals(idp.getCustomEmailAttribute(), customEmailAttribute);
    }

    /**
     * A null or empty list on either side counts as dirty. Otherwise the attribute kinds are
     * compared, and the custom name matters only for a custom attribute. For example, stored
     * custom uid against posted custom mail is dirty, while differing names under the same
     * non-custom kind are not.
     */
    private static boolean isFirstUsernameAttributeDirty(IdpConfiguration idp, List<Pair<UsernameAttribute, String>> newUsernameAttributePriority) {
        List<Pair<UsernameAttribute, String>> currentUsernameAttributePriority = idp.getUsernameAttributePriority();
        if (currentUsernameAttributePriority == null || newUsernameAttributePriority == null
                || currentUsernameAttributePriority.size() < 1 || newUsernameAttributePriority.size() < 1) {
            return true;
        } else {
            return currentUsernameAttributePriority.get(0).getLeft() != newUsernameAttributePriority.get(0).getLeft()
                    || currentUsernameAttributePriority.get(0).getLeft() == UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME && !StringUtils.equals(currentUsernameAttributePriority.get(0).getRight(), newUsernameAttributePriority.get(0).getRight());
        }
    }

    /**
     * Applies the same checks as isSettingsDirty, to an OIDC provider.
     */
    private boolean isOidcSettingsDirty(IdpConfiguration idp, List<Pair<UsernameAttribute, String>> usernameAttributePriority, IdpConfiguration.UserLookupAttribute userLookupAttribute, IdpConfiguration.UserLookupTransform userLookupTransform, String customNameAttribute, String customGivenNameAttribute, String customSurnameAttribute, String customEmailAttribute) {
        return isFirstUsernameAttributeDirty(idp, usernameAttributePriority)
                || userLookupAttribute != getUserLookupAttributeFromConfig(idp)
                || userLookupTransform != idp.getUserLookupTransform()
                || !StringUtils.equals(idp.getCustomNameAttribute(), customNameAttribute)
                || !StringUtils.equals(idp.getCustomGivenNameAttribute(), customGivenNameAttribute)
                || !StringUtils.equals(idp.getCustomSurnameAttribute(), customSurnameAttribute)
                || !StringUtils.equals(idp.getCustomEmailAttribute(), customEmailAttribute);
    }

    /**
     * Extracts the path segment after evaluate-test/. For example, /x/evaluate-test/42/result
     * yields 42. The pattern needs a slash after the id; a path without one is returned unchanged,
     * and a null request gives an empty string.
     */
    private static String getTestIdFromRequest(HttpServletRequestFacade req) {
        return Option.of(req)
                .map(HttpServletRequestFacade::getPathInfo)
                .map(pathInfo -> pathInfo.replaceAll("(.*evaluate-test/)(.+?)(/.*)", "$2"))
                .getOrElse("");
    }

    /**
     * The recorded file must hold a SAML Response as its root element; any other parsed type fails
     * the cast.
     */
    private Response parseResponseFile(File responseFile) {
        return (Response) XmlUtils.parse(responseFile);
    }

    /**
     * The recorded file must hold an AuthnRequest as its root element; any other parsed type fails
     * the cast.
     */
    private AuthnRequest parseRequestFile(File requestFile) {
        return (AuthnRequest) XmlUtils.parse(requestFile);
    }

    /**
     * Reads the recorded profile as UTF-8 text, one character at a time while the reader reports
     * ready, and parses it as a JSON object. I/O errors are rethrown unchecked, and malformed JSON
     * fails in the JSONObject constructor.
     */
    public static JSONObject parseJsonProfile(File responseFile) {
        try (FileInputStream stream = new FileInputStream(responseFile);
             InputStreamReader inputStreamReader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {

            StringBuilder jsonStringBuilder = new StringBuilder();
            while (inputStreamReader.ready()) {
                jsonStringBuilder.append((char) inputStreamReader.read());
            }
            final String jsonString = jsonStringBuilder.toString();
            return new JSONObject(jsonString);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With a licence present the page gets the wrapped licence and its validity flag; without one
     * it gets only licenseMissing.
     */
    private void checkLicensing(Map<String, Object> model) {
        if (licenseManager.getLicense().isDefined()) {
            PluginLicenseWrapper license = new PluginLicenseWrapper(licenseManager.getLicense().get());
            model.put("license", license);
            model.put("licenseValid", license.isValid());

        } else {
            model.put("licenseMissing", Boolean.TRUE);
        }
    }

    /**
     * In-memory state cache for one page view, so test validation has a pending state to consume.
     * It is created fresh in evaluateTest and never shared between requests.
     */
    private static class TestPageAuthnStateCache implements AuthnStateCache {
        private final Map<String, AuthnState> cache = new java.util.HashMap<>();

        @Override
        public void put(String authnRequestId, AuthnState state) {
            cache.put(authnRequestId, state);
        }

        @Override
        public AuthnState remove(String authnRequestId) {
            // Removing returns the stored state once; a second remove for the same id returns
            // null.
            return cache.remove(authnRequestId);
        }
    }

}
