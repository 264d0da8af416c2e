/*
 * Runs an admin-only, multi-step wizard that creates a SAML or OIDC identity provider
 * configuration. A multipart POST rebuilds the wizard state from direct form fields and hidden
 * "copyState_" fields, lets the current step validate and store its input, and then renders the
 * next step, the previous step or the same step. A GET reloads a saved draft, keyed by the last
 * path segment, and re-renders the step the draft was left at. Every render saves the draft. The
 * last step builds and stores the configuration, deletes the draft and redirects to a test page.
 * Steps share data only through two maps: copyState (strings carried between pages) and the
 * template model.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.jsonmapping.JsonMapping;
import com.obtetro.oidc.OidcProcedureData;

import io.vavr.collection.HashSet;
import io.vavr.control.Option;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.MultipartHttpRequest;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.TestKerberosAction;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.OidcProcedureFactoryWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class AddIdpAction extends RequireAdminServlet {

    private static final Logger log = LoggerFactory.getLogger(AddIdpAction.class);

    /**
     * These fields are carried from page to page and into the draft; a field not listed here is
     * not copied by doGet, copyState() or Step.render. The LinkedHashSet keeps the declared order.
     * Of these, only "name" is stored Base64-encoded in the draft and in the hidden fields, and it
     * is decoded whenever it is read back.
     */
    private final static Set<String> PARAMETER_NAMES = new LinkedHashSet<>(Arrays.asList("kind", "id",
            "importSource", "adfsServer", "azureTenantDomainName", "metadataURL", "metadataImported", "importMetadataURL", "metadataTlsFingerprint",
            "name", "location", "usePostBinding", "importedSigningCert", "signingCerts", "userNotFoundPolicy", "userUpdatePolicy",
            "userActivatePolicy", "defaultGroups", "ssoProtocol", "oidcDiscoveryUrl", "clientId", "clientSecret", "savedIdpUrlVariables", "scopesSupported", "defaultScopes", "oidcScopes", "singleLogoutServiceURL"));

    /**
     * One StepManager serves every request to this servlet. Its steps hold no per-request data,
     * since all request state travels in the model and copyState maps passed to each call.
     */
    private final StepManager stepManager = new StepManager();
    private final HostApp hostApp;

    private final TemplateRenderer templateRenderer;
    private final IdpConfManager confManager;
    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final OidcProcedureFactoryWrapper oidcProcedureFactoryWrapper;

    /**
     * Collaborators are all taken from the dependency bucket once, and the host application
     * instance is resolved here rather than per request.
     */
    @Inject
    public AddIdpAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        templateRenderer = bucket.getTemplateRenderer();
        confManager = bucket.getIdpConfManager();
        applicationProperties = bucket.getApplicationProperties();
        hostApp = bucket.getHostAppFactory().getInstance();
        connectorConfManager = bucket.getConnectorConfManager();
        this.oidcProcedureFactoryWrapper = bucket.getOidcProcedureFactoryWrapper();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String r = req.getRequestURI();
        // The draft id is the text after the last slash, so a URI ending in "/setup-idp/7" yields
        // "7"; a URI with no slash yields the whole string.
        String id = r.substring(r.lastIndexOf("/") + 1);
        Properties draft = confManager.readProviderDraft(id);
        // When no draft exists under that id, the admin is sent back to the identity provider
        // configuration page instead of into the wizard.
        if (draft == null) {
            resp.sendRedirect(confManager.getIdpConfigUrl(req));
        } else {
            Map<String, String> copyState = new HashMap<>();
            // Only listed parameters that are present in the draft are copied, so absent fields
            // stay absent rather than becoming empty strings.
            for (String name : PARAMETER_NAMES) {
                String value = draft.getProperty(name);
                if (value != null) {
                    if ("name".equals(name)) {
                        // The draft holds the name Base64-encoded (see Step.render). Decoding and
                        // encoding both use the platform default charset, so the round trip gives
                        // back the same text.
                        value = new String(Base64.decodeBase64(value));
                    }
                    copyState.put(name, value);
                }
            }

            Map<String, Object> model = newModel(req);
            // Values go into the model both as top-level entries, for the template fields, and as
            // one copyState map, for the hidden fields.
            model.putAll(copyState);
            model.put("copyState", copyState);
            model.remove("topMenu");
            // The draft records which step it was saved at, so the wizard resumes on that page.
            Step step = stepManager.get(draft.getProperty("step"));
            step.render(req, resp, model, copyState);
        }
    }

    @Override
    protected boolean expectsMultipart() {
        // Returning true makes the base servlet expect multipart bodies, which doPost then reads
        // through getMultipartRequest so that metadata and certificate files can be uploaded.
        return true;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse resp)
            throws ServletException, IOException {

        MultipartHttpRequest req = getMultipartRequest(request, 1000000L);
        Map<String, Object> model = newModel(req);
        model.remove("topMenu");
        // Builds wizard state from this POST, preferring fields typed on the current page over the
        // hidden copies carried from earlier pages.
        Map<String, String> copyState = copyState(req, model);
        Step step = stepManager.get(req.getParameter("step"));
        // Cancel throws the draft away. "Later" leaves it stored, so a GET on the draft URL can
        // resume the wizard.
        if (req.getParameter("cancel") != null) {
            confManager.deleteProviderDraft(copyState.get("id"));
            resp.sendRedirect(confManager.getIdpConfigUrl(req));
            return;
        } else if (req.getParameter("later") != null) {
            resp.sendRedirect(confManager.getIdpConfigUrl(req));
            return;
        }
        // A missing or unknown step name restarts the wizard at the setup page.
        if (step != null) {
            // showStep=true re-displays the named step without validating anything, so the admin
            // can jump straight to a page.
            if ("true".equals(req.getParameter("showStep"))) {
                step.render(req, resp, model, copyState);
            } else {
                // The kind field must hold a valid enum constant name here; valueOf throws on null
                // or on an unknown name.
                IdpConfiguration.Kind kind = IdpConfiguration.Kind.valueOf(copyState.get("kind"));
                Step targetStep;

                // Going back skips process(), so the current page's input is not validated, though
                // copyState() has already kept it.
                if (req.getParameter("back") != null) {
                    targetStep = step.previous(kind);
                } else {
                    // process() returns false to keep the admin on the same page, usually after
                    // putting an error flag into the model for the template to show.
                    boolean processResult = step.process(req, resp, model, copyState);
                    if (processResult) {
                        targetStep = step.next(kind);
                    } else {
                        targetStep = step;
                    }

                }
                // next() and previous() return null past either end of the step list. The summary
                // step has already sent its own redirect, so nothing more is rendered.
                if (targetStep != null) {
                    targetStep.render(req, resp, model, copyState);
                }
            }
        } else {
            resp.sendRedirect("setup-idp");
        }
    }

    /**
     * A field submitted directly on the current page wins; otherwise the hidden "copyState_" copy
     * is used. Only that fallback is Base64-decoded for "name", because the hidden field carries
     * the encoded form while a visible name input carries plain text.
     */
    public String getParameter(String name, HttpServletRequest request) {
        String value = request.getParameter(name);
        if (value == null) {
            value = request.getParameter("copyState_" + name);
            if ("name".equals(name) && value != null) {
                value = new String(Base64.decodeBase64(value));
            }
        }
        return value;
    }

    /**
     * Only directly submitted values are put into the model here; values taken from hidden fields
     * go into copyState alone, and Step.render copies them into the model later.
     */
    private Map<String, String> copyState(HttpServletRequest req, Map<String, Object> model) {
        Map<String, String> copyState = new HashMap<>();
        for (String parameterName : PARAMETER_NAMES) {
            String value = req.getParameter(parameterName);
            if (value != null) {
                model.put(parameterName, value);
            } else {
                value = req.getParameter("copyState_" + parameterName);
            }
            if (value != null) {
                if ("name".equals(parameterName)) {
                    value = new String(Base64.decodeBase64(value));
                }
                copyState.put(parameterName, value);
            }
        }
        model.put("copyState", copyState);
        return copyState;
	}

	/**
	 * Parses each comma-separated Base64 certificate and builds a JSON summary per certificate
	 * (subject, issuer, validity, algorithm, key size, fingerprint) for the template's
	 * "validationCerts" list. A null or empty string gives an empty list.
	 */
	private void addX509Certs(Map<String, Object> model, String signingCertsString) {
		List<byte[]> signingCerts = decodeBase64EncodedCerts(signingCertsString);
		CertTool certTool = new CertTool();
        var validationCerts = io.vavr.collection.List.ofAll(signingCerts).map(bytes -> {
            X509Certificate cert = certTool.parse(bytes);
            JSONObject certJson = new JSONObject();
            certJson.put("subjectDn", cert.getSubjectDN().getName());
            certJson.put("issuerDn", cert.getIssuerDN().getName());
            certJson.put("notBefore", cert.getNotBefore().toString());
            certJson.put("notAfter", cert.getNotAfter().toString());
            certJson.put("sigAlgName", cert.getSigAlgName());
            certJson.put("keySize", String.valueOf(certTool.getKeySize(cert)));
            certJson.put("fingerPrint", certTool.fingerPrint(bytes));
            return certJson;
        }).asJava();
		model.put("validationCerts", validationCerts);
	}

	/**
	 * Splits on commas and Base64-decodes each piece, so "AAA,BBB" gives two byte arrays. This is
	 * the reverse of ImportStep.formatImportedCerts.
	 */
	private List<byte[]> decodeBase64EncodedCerts(String signingCerts) {
		List<byte[]> certs = new ArrayList<>();
		if (signingCerts != null && !signingCerts.isEmpty()) {
			for (String base64 : signingCerts.split(",")) {
				certs.add(Base64.decodeBase64(base64));
			}
		}
		return certs;
	}

	/**
	 * A blank or missing value defaults to UPN; any other value must match an enum constant name,
	 * or valueOf throws.
	 */
	private IdpConfiguration.UsernameAttribute getUsernameAttribute(MultipartHttpRequest req) {
		String usernameAttribute = getParameter("usernameAttribute", req);
		if (usernameAttribute != null && !usernameAttribute.isEmpty()) {
			return IdpConfiguration.UsernameAttribute.valueOf(usernameAttribute);
		} else {
			return IdpConfiguration.UsernameAttribute.UPN;
		}
	}

	/**
	 * A blank or missing value defaults to ANY; any other value must match an enum constant name
	 * exactly.
	 */
	private IdpConfiguration.UsernamePolicy getUsernamePolicy(MultipartHttpRequest req) {
		String usernamePolicyAttribute = getParameter("usernamePolicy", req);
		if (usernamePolicyAttribute != null && !usernamePolicyAttribute.isEmpty()) {
			return IdpConfiguration.UsernamePolicy.valueOf(usernamePolicyAttribute);
		} else {
			return IdpConfiguration.UsernamePolicy.ANY;
		}
	}

	/**
	 * Reads the raw "userNotFound" model entry. A blank or missing value means REJECT.
	 */
	private IdpConfiguration.UserNotFoundPolicy getUserNotFound(Map<String, Object> model) {
		String userNotFound = (String) model.get("userNotFound");
		if (userNotFound != null && !userNotFound.isEmpty()) {
			return IdpConfiguration.UserNotFoundPolicy.valueOf(userNotFound);
		} else {
			return IdpConfiguration.UserNotFoundPolicy.REJECT;
		}

	}

	/**
	 * Splits on commas, trims each entry and drops blanks. Duplicates collapse while first-seen
	 * order is kept, so " a, b,,a " gives [a, b]. A null input gives an empty set.
	 */
	private Set<String> parseSet(String list) {
		Set<String> groups = new LinkedHashSet<>();
		if (list != null) {
			for (String g : list.split(",")) {
				g = g.trim();
				if (!g.isEmpty()) {
					groups.add(g);
				}
			}
		}
		return groups;
	}

	/**
	 * Joins the entries with ", " and puts no separator after the last one, so [a, b] becomes "a,
	 * b" and an empty set becomes "".
	 */
	private String toString(Set<String> defaultGroups) {
		StringBuilder sb = new StringBuilder();
		for (Iterator<String> iterator = defaultGroups.iterator(); iterator.hasNext();) {
			sb.append(iterator.next());
			if (iterator.hasNext()) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

    /**
     * The order of this list is the wizard order: kind, protocol, users, prepare, import,
     * location, certificate, summary. Inserting or moving a step changes what next() and
     * previous() return for its neighbours.
     */
    class StepManager {
        private final List<Step> steps = new ArrayList<>();
        public StepManager() {
            steps.add(new KindStep(this));
            steps.add(new ProtocolStep(this));
            steps.add(new UsersStep(this));
            steps.add(new PrepareStep(this));
            steps.add(new ImportStep(this));
            steps.add(new LocationStep(this));
            steps.add(new CertificateStep(this));
            steps.add(new SummaryStep(this));

        }

        /**
         * Steps are compared by identity. The loop stops at index 1, so the first step and any
         * unknown step have no previous step (null).
         */
        protected Step getPreviousStep(Step step) {
            for (int i = steps.size() - 1; i >= 1; i--) {
                Step next = steps.get(i);
                if (next == step) {
                    return steps.get(i-1);
                }
            }
            return null;
        }

        /**
         * Returns the step after the given one, or null for the last step or a step not in the
         * list.
         */
        protected Step getNextStep(Step step) {
            for (Iterator<Step> iterator = steps.iterator(); iterator.hasNext();) {
                Step next = iterator.next();
                if (next == step && iterator.hasNext()) {
                    return iterator.next();
                }
            }
            return null;
        }

        /**
         * A null or unknown name matches nothing and returns null, which doPost treats as "restart
         * the wizard".
         */
        protected Step get(String name) {
            for (Step step : steps) {
                if (step.getName().equals(name)) {
                    return step;
                }
            }
            return null;
        }

    }

    /**
     * One wizard page. process() validates the page's input, stores it into copyState and returns
     * true to move forward. addToModel() adds data the template needs. next() and previous() take
     * the provider kind so a subclass could branch on it, but the base versions ignore it.
     */
    abstract class Step {
        private final String name;
        private final StepManager stepManager;

        public Step(String name, StepManager stepManager) {
            this.name = name;
            this.stepManager = stepManager;
        }
        abstract boolean process(MultipartHttpRequest req, HttpServletResponse resp, Map<String, Object> model, Map<String, String> copyState);

        public String getName() {
            return name;
        }

        /**
         * No-op hook; subclasses override it to supply page-specific template data.
         */
        public void addToModel(HttpServletRequest req, Map<String, Object> model) {

        }

        public Step next(IdpConfiguration.Kind kind) {
            return stepManager.getNextStep(this);
        }

        public Step previous(IdpConfiguration.Kind kind) {
            return stepManager.getPreviousStep(this);
        }

        /**
         * Fills the model for this page, preferring values from the current request and falling
         * back to copyState. It then saves the draft and either redirects or renders the setup
         * template.
         */
        public void render(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model, Map<String, String> copyState) {
            try {
                model.put("step", getName());
                model.put("displayName", applicationProperties.getDisplayName());
                for (String parameterName : PARAMETER_NAMES) {
                    String value = req.getParameter(parameterName);
                    if (value == null) {
                        value = copyState.get(parameterName);
                    }
                    if (value != null) {
                        if ("name".equals(parameterName)) {
                            // copyState carries the name Base64-encoded, so the hidden field and
                            // the saved draft hold it in encoded form; doGet and getParameter
                            // decode it again.
                            copyState.put("name", Base64.encodeBase64String(value.getBytes()));
                        }
                        model.put(parameterName, value);
                    }
                }
                // Runs after the generic parameters are in the model, because step hooks read
                // values such as "kind" from it.
                addToModel(req, model);
                String id = copyState.get("id");
                // When a provider with this id already exists (for example after the summary step
                // saved it), the admin is sent to that provider's overview instead of seeing the
                // wizard again.
                if (confManager.getIdentityProviderById(id) != null) {
                        resp.sendRedirect(confManager.getProviderOverviewURL(id, req));

                } else {
                    // The draft is saved on every render, together with this step, which is what
                    // lets a later GET resume on this page.
                    confManager.saveProviderDraft(copyState, this);
                    // The first render after a POST to the bare setup URL redirects to
                    // "setup-idp/<id>", so the URL carries the draft id that doGet reads. Later
                    // renders already come from that URL and produce the page.
                    if (!req.getRequestURI().contains("setup-idp/")) {
                        resp.sendRedirect("setup-idp/" + id);
                        return;
                    } else {
                        resp.setContentType("text/html");
                        TestKerberosAction.checkSupportedBrowser(model, req.getHeader("User-Agent"));
                        templateRenderer.render("templates/saml/setup-idp.vm", model, resp.getWriter());
                    }
                }
            } catch (Exception e) {
                log.error("An error occured when showing step in setup: " + e.getMessage(), e);
            }
        }
    }

    class KindStep extends Step {
        public KindStep(StepManager stepManager) {
            super("kind", stepManager);
        }

        @Override
        boolean process(MultipartHttpRequest req, HttpServletResponse resp, Map<String, Object> model, Map<String, String> copyState) {
            // Makes sure signing keys exist for the requesting host name before any later step
            // needs them, for example the certificate shown on the prepare page.
            confManager.ensureKeysExist(req.getServerName());
            // An id is assigned only once, so moving back and forth through the wizard keeps the
            // same draft id.
            if (!copyState.containsKey("id")) {
                copyState.put("id", confManager.nextId());
            }
            Set<IdpConfiguration.SSOProtocol> supportedProtocols = IdpConfiguration.Kind.valueOf(copyState.get("kind")).getSupportedProtocols();
            // When the chosen kind supports a single protocol, that protocol is preset, so the
            // protocol page already has its answer.
            if (supportedProtocols.size() == 1) {
                for (IdpConfiguration.SSOProtocol ssoProtocol : supportedProtocols) {
                    copyState.put("ssoProtocol", ssoProtocol.name());
                }
            }
            return true;
        }

        @Override
        public void addToModel(HttpServletRequest req, Map<String, Object> model) {
            model.put("kinds", IdpConfiguration.Kind.values());
        }
    }

    class ProtocolStep extends Step {
        public ProtocolStep(StepManager stepManager) {
            super("protocol", stepManager);
        }

        @Override
        public void addToModel(HttpServletRequest req, Map<String, Object> model) {
            // Reads the kind as a string and then replaces the model entry with the enum constant,
            // so the template sees the enum.
            IdpConfiguration.Kind kind = IdpConfiguration.Kind.valueOf((String) model.get("kind"));
            Set<IdpConfiguration.SSOProtocol> supportedProtocols = kind.getSupportedProtocols();
            model.put("supportsSaml", supportedProtocols.contains(IdpConfiguration.SSOProtocol.SAML));
            model.put("supportsOidc", supportedProtocols.contains(IdpConfiguration.SSOProtocol.OIDC));

            model.put("kind", kind);
            super.addToModel(req, model);
        }

        @Override
        boolean process(MultipartHttpRequest req, HttpServletResponse resp, Map<String, Object> model, Map<String, String> copyState) {
            String id = copyState.get("id");
            String ssoProtocol = getParameter("ssoProtocol", req);
            // With no protocol chosen, the admin stays on this page.
            if (ssoProtocol == null) {
                return false;
            }
            copyState.put("ssoProtocol", ssoProtocol);
            return true;
        }
    }

    class PrepareStep extends Step {

        public PrepareStep(StepManager stepManager) {
            super("prepare", stepManager);
        }

        @Override
        boolean process(MultipartHttpRequest req, HttpServletResponse resp, Map<String, Object> model, Map<String, String> copyState) {
            return true;
        }

        /**
         * Exposes the service-provider values the admin must enter at the identity provider:
         * callback and login URLs, the metadata URL, the signing certificate in PEM form, and
         * matching connector information for the chosen kind.
         */
        @Override
        public void addToModel(HttpServletRequest req, Map<String, Object> model) {
            IdpConfiguration.Kind kind = IdpConfiguration.Kind.valueOf((String) model.get("kind"));
            model.put("connectorTypes", connectorConfManager.getConnectorTypes());
            model.put("matchingConnectors", connectorConfManager.findMatchingConnectors(kind));
            model.put("matchingConnectorType", connectorConfManager.findMatchingConnectorType(kind));

            model.put("kindEnum", kind);
            model.put("oidcCallbackUrl", ResumeOidcLoginServlet.getCallbackUrl(applicationProperties));
            String id = (String) model.get("id");
            String serviceProviderLoginURL = confManager.getServiceProviderLoginURL(req, id);
            model.put("providerId", id);
            model.put("serverName", req.getServerName());
            model.put("acsUrl", serviceProviderLoginURL);
            model.put("metadataURL", confManager.getServiceProviderMetadataURL(req, id));
            model.put("downloadCertURL", confManager.getSAMLRequestCertURL(req));
            model.put("certPem", new CertTool().formatCertificate(Base64.encodeBase64String(confManager.getSigningCert())));
            model.put("oneLoginAcsURLValidator", "^" + serviceProviderLoginURL.replace(".", "\\.").replace("/", "\\/") + "$");
            // Set whenever the wizard is not being used over HTTPS.
            model.put("insecure", !"https".equals(req.getScheme()));
        }

        @Override
        public Step next(IdpConfiguration.Kind kind) {
            return super.next(kind);
        }

        @Override
        public Step previous(IdpConfiguration.Kind kind) {
            return super.previous(kind);
        }
    }

    class ImportStep extends Step {
        private final MetadataParser metadataParser;

        public ImportStep(StepManager stepManager) {
            super("import", stepManager);
            metadataParser = new MetadataParser();
        }

        @Override
        boolean process(MultipartHttpRequest req, HttpServletResponse resp, Map<String, Object> model, Map<String, String> copyState) {
            IdpConfiguration.Kind kind = IdpConfiguration.Kind.valueOf(copyState.get("kind"));
            if (StringUtils.equalsIgnoreCase("OIDC", copyState.get("ssoProtocol"))) {
                // The discovery URL is trimmed; when it is missing, an empty string is passed on
                // and the check below rejects it.
                Option<String> maybeDiscoveryUrl = Option.of(copyState.get("oidcDiscoveryUrl")).map(StringUtils::trim);

                var maybeOidcProcedureData = oidcProcedureFactoryWrapper.createOidcProcedure(io.vavr.collection.HashMap.of("discovery_url", maybeDiscoveryUrl.getOrElse(""),
                        "workaround", kind.getOidcLibRepresentation()));

                // Either a failure to build the procedure or a missing URL marks the discovery URL
                // as invalid, and the admin stays on this page.
                if (maybeOidcProcedureData.isLeft() || maybeDiscoveryUrl.isEmpty()) {
                    log.warn("Invalid discovery: "+maybeDiscoveryUrl.getOrElse("Empty_Discovery_URL")+ " ("+ (maybeOidcProcedureData.isLeft() ? maybeOidcProcedureData.getLeft() : "")+")");
                    model.put("invalidDiscoveryUrl", true);
                    return false;
                } else {
                    String discoveryUrl = "";
                    // The GITHUB kind skips fetching a discovery document, and its stored
                    // discovery URL ends up as an empty string.
                    if (kind != IdpConfiguration.Kind.GITHUB) {
                        discoveryUrl = maybeDiscoveryUrl.get();
                        var maybeDiscovery = maybeOidcProcedureData.flatMap(OidcProcedureData::discover);
                        if (maybeDiscovery.isLeft()) {
                            log.warn("Unable to fetch a valid discovery document from the provided URL: "+ maybeDiscoveryUrl.getOrElse("")+ " ("+maybeDiscovery.getLeft()+")");
                            model.put("invalidDiscoveryUrl", true);
                            return false;
                        } else {
                            maybeOidcProcedureData = maybeDiscovery;
                        }
                    }
                    // Scopes come from the fetched discovery document, or for GITHUB from the
                    // procedure data itself.
                    var scopesSupported = maybeOidcProcedureData.get().getScopesSupported();
                    copyState.put("oidcDiscoveryUrl", discoveryUrl);
                    copyState.put("metadataImported", "true");
                    // Overwrites any earlier name with the kind's default name; the location page
                    // lets the admin change it.
                    copyState.put("name", kind.defaultName());
                    copyState.put("scopesSupported", new JSONArray(scopesSupported.toJavaList()).toString());
                    var upgradeScopes = HashSet.of("openid", "address","email","profile","phone","name", "groups", "read:user", "user:email");
                    // The default scopes are the supported scopes that also appear in the fixed
                    // list above, so supported [openid, email, offline_access] gives defaults
                    // [openid, email].
                    copyState.put("defaultScopes" ,new JSONArray(scopesSupported.filter(upgradeScopes::contains).toJavaSet()).toString());
                    model.put("metadataImported", true);
                    return true;
                }
            } else {
                try {

                    // Skipping the import clears the imported flag, so later pages ask for
                    // location and certificates by hand.
                    if (req.getParameter("skipImport") != null) {
                        copyState.remove("metadataImported");
                        model.remove("metadataImported");
                        return true;
                    }

                    String importSource = getParameter("importSource", req);
                    String metadataURL = null;
                    String defaultName = null;
                    if ("importFromADFS".equals(importSource)) {
                        String adfsServer = getParameter("adfsServer", req).trim();
                        if (adfsServer.isEmpty()) {
                            model.put("hostRequired", true);
                            return false;
                        }

                        if (adfsServer.toLowerCase().startsWith("https://")) {
                            adfsServer = adfsServer.substring("https://".length());
                        } else if (adfsServer.toLowerCase().startsWith("http://")) {
                            adfsServer = adfsServer.substring("http://".length());
                        }
                        model.put("adfsServer", adfsServer);
                        metadataURL = "https://" + adfsServer + "/federationmetadata/2007-06/federationmetadata.xml";
                        defaultName = kind.defaultName();
                    } else if ("importFromAzureTenant".equals(importSource)) {
                        String azureTenantDomainName = getParameter("azureTenantDomainName", req);
                        // The tenant domain is inserted into the tenant's federation metadata path
                        // on Microsoft's login host.
                        metadataURL = "https://login.microsoftonline.com/" + azureTenantDomainName + "/FederationMetadata/2007-06/FederationMetadata.xml";
                        defaultName = kind.defaultName();
                    } else if ("importFromURL".equals(importSource)) {
                        metadataURL = getParameter("importMetadataURL", req);
                        model.put("metadataURL", metadataURL);
                        // validates the URL syntax
                        new java.net.URI(metadataURL);
                        defaultName = kind.defaultName();
                    }

                    String fingerprint = getParameter("metadataTlsFingerprint", req);

                    InputStream metadataInputStream = null;
                    // Connection attempts time out after 10 seconds and reads after 30 seconds, so
                    // a dead host cannot hold the request open indefinitely.
                    if (metadataURL != null && !metadataURL.isEmpty()) {
                        model.put("attemptedMetadataURL", metadataURL);
                        metadataURL = metadataURL.trim();
                        URL url = new URL(metadataURL);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setConnectTimeout(10_000);
                        con.setReadTimeout(30_000);
                        if (fingerprint != null) {
                            // The fingerprint is upper-cased and cleaned before it is both shown
                            // back to the admin and handed to the TLS check.
                            fingerprint = IdpMetadataServlet.cleanString(fingerprint.toUpperCase());
                            model.put("metadataFingerprint", fingerprint);
                        }
                        // HTTPS connections use the fingerprint socket factory even when the
                        // fingerprint is null; plain HTTP connections get no TLS check at all.
                        if (con instanceof HttpsURLConnection) {
                            HttpsURLConnection cons = (HttpsURLConnection) con;
                            cons.setSSLSocketFactory(new FingerprintSSLSocketFactory(fingerprint));
                        }
                        try {
                            metadataInputStream = con.getInputStream();
                        } catch (SSLHandshakeException e) {

                            model.put("untrustedServer", url.getProtocol() + "://" + url.getHost());
                            PluginKey pluginKey = new PluginKey();
                            model.put("pluginKey", PluginKey.getPluginKey());
                            if (e.getCause() instanceof FingerprintSSLSocketFactory.FingerPrintException) {
                                X509Certificate[] certs = ((FingerprintSSLSocketFactory.FingerPrintException) e.getCause()).getX509Certificates();
                                var validationCerts = io.vavr.collection.List.ofAll(Arrays.asList(certs)).map(cert -> {
                                    JSONObject certJson = new JSONObject();
                                    certJson.put("subjectDn", cert.getSubjectDN().getName());
                                    return certJson;
                                }).asJava();
                                model.put("untrustedCerts", validationCerts);
                            }
                            if (fingerprint != null) {
                                model.put("wrongFingerPrint", fingerprint);
                            }
                            return false;
                        }
                    }
                    // Sources are tried in order: a URL fetch first, then pasted XML, then an
                    // uploaded file.
                    if (metadataInputStream == null) {
                        if ("importFromPaste".equals(importSource)) {
                            String paste = req.getParameter("paste");
                            metadataInputStream = new ByteArrayInputStream(paste.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    if (metadataInputStream == null) {
                        byte[] bytes = req.getFile("file");
                        // For Google uploads, the name is set only when the file name contains
                        // both "GoogleIDPMetadata-" and ".xml".
                        if (kind == IdpConfiguration.Kind.GOOGLE) {
                            String filename = req.getFilename("file");
                            if (filename != null) {
                                String metadataPrefix = "GoogleIDPMetadata-";
                                int start = filename.indexOf(metadataPrefix);
                                int end = filename.indexOf(".xml");
                                if (start != -1 && end != -1) {
                                    String appName = filename.substring(start + metadataPrefix.length(), end);
                                    if (appName.contains(" (")) {
                                        appName = appName.substring(0, appName.indexOf(" ("));
                                    }
                                    defaultName = kind.defaultName();
                                }
                            }
                        }
                        if (bytes != null && bytes.length > 0) {
                            metadataInputStream = new ByteArrayInputStream(bytes);
                        }
                    }
                    // With no metadata from any source, the page is simply shown again.
                    if (metadataInputStream == null) {
                        return false;
                    }

                    EntityDescriptor metadata;
                    // Any parse failure is shown to the admin through "parseException". The
                    // finally block closes the stream on both success and failure.
                    try {
                        metadata = metadataParser.parse(metadataInputStream);
                    } catch (Exception e) {
                        model.put("parseException", e);
                        return false;
                    } finally {
                        try {
                            metadataInputStream.close();
                        } catch (IOException e) {
                            log.debug("Could not close metadata stream", e);
                        }
                    }

                    // The metadata must contain an IdP SSO descriptor and a usable SSO location;
                    // otherwise a specific error flag keeps the admin on this page.
                    IDPSSODescriptor idp = metadataParser.getIDPDescriptorForSaml(metadata);
                    if (idp == null) {
                        model.put("missingIdp", true);
                        return false;
                    }

                    List<byte[]> signingCerts = metadataParser.getSigningCerts(idp);

                    MetadataParser.IdpSsoLocation idpLocation = metadataParser.getIdpSsoLocation(idp);
                    if (idpLocation == null) {
                        model.put("idpLocationRequired", true);
                        return false;
                    }
                    // The single logout URL is optional and is stored only when the metadata has
                    // one.
                    String idpSingleLogoutServiceURL = metadataParser.getIdpSingleLogoutServiceURL(idp);
                    if (idpSingleLogoutServiceURL != null) {
                        copyState.put("singleLogoutServiceURL", idpSingleLogoutServiceURL);
                    }
                    if (defaultName == null) {
                        defaultName = kind.defaultName();
                    }
                    if (defaultName != null) {
                        copyState.put("name", defaultName);
                    }

                    copyState.put("location", idpLocation.getLocation());
                    // The binding is stored as the string "true" or "false". Certificates are
                    // stored comma-joined and Base64-encoded, the format decodeBase64EncodedCerts
                    // reads.
                    copyState.put("usePostBinding", "" + idpLocation.usePostBinding());
                    copyState.put("signingCerts", formatImportedCerts(signingCerts));
                    // A metadata URL is stored only for URL-based imports (URL, ADFS, Azure);
                    // pasted and uploaded metadata leave any earlier value unchanged.
                    if (metadataURL != null) {
                        copyState.put("metadataURL", metadataURL);
                    }
                    copyState.put("metadataImported", "true");
                } catch (IOException | URISyntaxException e) {
                    model.put("ioException", e);
                    return false;
                }
                return true;
            }
        }

        /**
         * Joins each certificate's Base64 text with commas and puts no comma before the first one;
         * an empty list gives "".
         */
        private String formatImportedCerts(List<byte[]> signingCerts) {
            StringBuilder sb = new StringBuilder();
            for (byte[] signingCert : signingCerts) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(Base64.encodeBase64String(signingCert));
            }
            return sb.toString();
        }

        private List<String> getNeededIdpUrlVariables(String discoveryUrl) {
            String[] matches = StringUtils.substringsBetween(discoveryUrl, "{", "}");
            if (matches != null) {
                return Arrays.asList(matches);
            }

            return new ArrayList<>();
        }

        /**
         * Parses the saved variables from their JSON string in the model; getOrNull yields null
         * when reading fails.
         */
        private Map<String, String> getSavedIdpUrlVariables(Map<String, Object> model, String defaultDiscoveryUrl) {
            final String savedIdpUrlVariablesJson = (String) model.get("savedIdpUrlVariables");
            return (Map) JsonMapping.Read.stringMapFromJson(savedIdpUrlVariablesJson).getOrNull();
        }

        /**
         * A discovery URL already in the model wins; otherwise the kind's suggested well-known URL
         * is used.
         */
        private String getDiscoveryUrl(Map<String, Object> model, IdpConfiguration.Kind kind) {
            return (String) model.getOrDefault("oidcDiscoveryUrl", kind.getSuggestedWellknownUrl());
        }

        @Override
        public void addToModel(HttpServletRequest req, Map<String, Object> model) {
            // Placeholders are taken from the kind's default URL, not from what the admin typed,
            // so the template always knows which variables the suggestion needs.
            var kind = IdpConfiguration.Kind.valueOf((String) model.get("kind"));
            var discoveryUrl = getDiscoveryUrl(model, kind);
            var defaultDiscoveryUrl = kind.getSuggestedWellknownUrl();

            model.put("savedIdpUrlVariables", getSavedIdpUrlVariables(model, defaultDiscoveryUrl));
            model.put("oidcDiscoveryUrl", discoveryUrl);
            model.put("defaultDiscoveryUrl", defaultDiscoveryUrl);
            model.put("neededIdpUrlVariables", getNeededIdpUrlVariables(defaultDiscoveryUrl));
            model.put("kindName", kind.defaultName());

            super.addToModel(req, model);
        }
    }

    class LocationStep extends Step {
        public LocationStep(StepManager stepManager) {
            super("location", stepManager);
        }

        @Override
        boolean process(MultipartHttpRequest req, HttpServletResponse resp, Map<String, Object> model, Map<String, String> copyState) {
            String name = (String) model.get("name");
            if (name == null || name.trim().isEmpty()) {
                model.put("nameRequired", true);
                return false;
            }
            if (StringUtils.equalsIgnoreCase("SAML", copyState.get("ssoProtocol"))) {
                String location = (String) model.get("location");
                if (location == null || location.trim().isEmpty()) {
                    model.put("locationRequired", true);
                    return false;
                }
                if (!validateURL(location)) {
                    model.put("locationInvalid", true);
                    return false;
                }
            }
            if (StringUtils.equalsIgnoreCase("OIDC", copyState.get("ssoProtocol"))) {
                String oidcScopesString = getParameter("oidcScopes", req);
                copyState.put("oidcScopes", oidcScopesString);

                copyState.put("oidcScopes", oidcScopesString);
            }
            return true;
        }
        private boolean validateURL(String url) {
            try {
                java.net.URI uri = new URI(url);
                String scheme = uri.getScheme();
                return scheme != null && (scheme.equals("https") || scheme.equals("http"));
            } catch (URISyntaxException e) {
                return false;
            }
        }

        @Override
        public void addToModel(HttpServletRequest req, Map<String, Object> model) {

        }
    }

    class CertificateStep extends Step {
        public CertificateStep(StepManager stepManager) {
            super("certificate", stepManager);
        }

        @Override
        boolean process(MultipartHttpRequest req, HttpServletResponse resp, Map<String, Object> model, Map<String, String> copyState) {
            if (StringUtils.equalsIgnoreCase("SAML", copyState.get("ssoProtocol"))) {
                String certChoice = req.getParameter("certChoice");

                StringBuilder certs = new StringBuilder();
                String signingCerts = getParameter("signingCerts", req);
                if (signingCerts != null) {
                    certs.append(signingCerts);
                }

                if (req.getParameter("uploadSubmit") != null) {
                    byte[] signingCertFile = req.getFile("signingCertFile");
                    if (signingCertFile != null) {
                        try {
                            // parseCert is used only as a validity check; any exception rejects
                            // the file without touching the stored list.
                            confManager.parseCert(signingCertFile);
                        } catch (Exception e) {
                            return false;
                        }

                        if (certs.length() > 0) {
                            certs.append(",");
                        }

                        certs.append(Base64.encodeBase64String(signingCertFile));
                        copyState.put("signingCerts", certs.toString());
                    }
                    return false;
                } else if (req.getParameter("pasteSubmit") != null) {
                    String pastedSigningCert = req.getParameter("pastedSigningCert");

                    if (pastedSigningCert == null || pastedSigningCert.trim().isEmpty()) {
                        return false;
                    }

                    // The pasted text is normalised with CertTool.unwrapCert before it is decoded,
                    // checked and stored as Base64.
                    pastedSigningCert = CertTool.unwrapCert(pastedSigningCert);

                    try {
                        confManager.parseCert(Base64.decodeBase64(pastedSigningCert));
                    } catch (Exception e) {
                        return false;
                    }

                    if (certs.length() > 0) {
                        certs.append(",");
                    }

                    certs.append(pastedSigningCert);
                    copyState.put("signingCerts", certs.toString());
                    return false;
                }

                if (certs.length() == 0) {
                    return false;
                }
                return true;
            }

            if (StringUtils.equalsIgnoreCase("OIDC", copyState.get("ssoProtocol"))) {
               // Both client id and client secret must be non-empty after trimming; other
               // protocols pass this step unchecked.
               String clientId = req.getParameter("clientId").trim();
                String clientSecret = req.getParameter("clientSecret").trim();
                if (clientId.isEmpty() || clientSecret.isEmpty()) {
                    return false;
                }
                copyState.put("clientId", clientId);
                copyState.put("clientSecret", clientSecret);
            }
            return true;
        }

        @Override
        public void addToModel(HttpServletRequest req, Map<String, Object> model) {
            addX509Certs(model, (String)model.get("signingCerts"));
        }
    }

    class UsersStep extends Step {
        public UsersStep(StepManager stepManager) {
            super("users", stepManager);
        }

        @Override
        boolean process(MultipartHttpRequest req, HttpServletResponse resp, Map<String, Object> model, Map<String, String> copyState) {
            String defaultGroups = confManager.commaSeparated(parseSet(getParameter("defaultGroups", req)));
            copyState.put("defaultGroups", defaultGroups);
            return true;
        }

        @Override
        public void addToModel(HttpServletRequest req, Map<String, Object> model) {
            var userNotFoundPolicyEnum = IdpConfiguration.UserNotFoundPolicy.REJECT;
            String userNotFoundPolicy = (String) model.get("userNotFoundPolicy");
            if (userNotFoundPolicy != null) {
                userNotFoundPolicyEnum = IdpConfiguration.UserNotFoundPolicy.valueOf(userNotFoundPolicy);
            }
            model.put("userNotFoundPolicyEnum", userNotFoundPolicyEnum);
            model.put("canAddUser", hostApp.canAddUser());

            IdpConfiguration.Kind kind = IdpConfiguration.Kind.valueOf((String) model.get("kind"));
            model.put("kind", kind);
            model.put("connectorTypes", connectorConfManager.getConnectorTypes());
            model.put("matchingConnectors", connectorConfManager.findMatchingConnectors(kind));
            model.put("matchingConnectorType", connectorConfManager.findMatchingConnectorType(kind));
        }
    }

    class SummaryStep extends Step {
        public SummaryStep(StepManager stepManager) {
            super("summary", stepManager);
        }

        @Override
        boolean process(MultipartHttpRequest req, HttpServletResponse resp, Map<String, Object> model, Map<String, String> copyState) {
            IdpConfiguration.Kind kind = IdpConfiguration.Kind.valueOf(getParameter("kind", req));
            String id = copyState.get("id");
            String name = getParameter("name", req);

            var userNotFoundPolicy = IdpConfiguration.UserNotFoundPolicy.REJECT;
            String userNotFoundPolicyStr = getParameter("userNotFoundPolicy", req);
            if (userNotFoundPolicyStr != null) {
                userNotFoundPolicy = IdpConfiguration.UserNotFoundPolicy.valueOf(userNotFoundPolicyStr);
            }

            // Existing users are updated only when missing users are created (CREATE); otherwise
            // no updates are made.
            var userUpdatePolicy = (userNotFoundPolicy == IdpConfiguration.UserNotFoundPolicy.CREATE) ? IdpConfiguration.UserUpdatePolicy.UPDATE
                    : IdpConfiguration.UserUpdatePolicy.NONE;

            var userActivatePolicy = IdpConfiguration.UserActivatePolicy.NONE;

            var usernamePolicy = IdpConfiguration.UsernamePolicy.ANY;
            var userLookupAttribute = IdpConfiguration.UserLookupAttribute.USERNAME;
            // ADFS providers look users up by user principal name; every other kind looks them up
            // by username.
            if (kind == IdpConfiguration.Kind.ADFS) {
                userLookupAttribute = IdpConfiguration.UserLookupAttribute.USER_PRINCIPAL_NAME;
            }
            Set<String> defaultGroups = parseSet(getParameter("defaultGroups", req));

            IdpConfiguration config;
            // Any protocol other than SAML takes the OIDC branch below.
            if (StringUtils.equalsIgnoreCase("SAML", copyState.get("ssoProtocol"))) {
                String location = getParameter("location", req);
                boolean usePostBinding = StringUtils.equals("true", getParameter("usePostBinding", req));
                String idpSingleLogoutServiceURL = getParameter("singleLogoutServiceURL", req);
                String idpSingleLogoutReturnURL = getParameter("singleLogoutReturnURL", req);
                List<byte[]> signingCerts = decodeBase64EncodedCerts(getParameter("signingCerts", req));
                String metadataURL = getParameter("metadataURL", req);
                String fingerprint = getParameter("metadataTlsFingerprint", req);
                var samlBuilder = IdpConfigurationBuilder.saml(id, kind).setName(name).setIdpUrl(location)
                        .setUsePostBinding(usePostBinding)
                        .setIdpSingleLogoutServiceURL(idpSingleLogoutServiceURL)
                        .setSingleLogoutReturnURL(idpSingleLogoutReturnURL)
                        .setSigningCerts(signingCerts)
                        .setUsernameAttribute(kind.getDefaultUsernameAttribute(IdpConfiguration.SSOProtocol.SAML))
                        .setCustomUsernameAttributeName(kind.getSamlCustomUsernameAttributeName())
                        .setUsernamePolicy(usernamePolicy)
                        .setUserNotFoundPolicy(userNotFoundPolicy)
                        .setUserUpdatePolicy(userUpdatePolicy)
                        .setUserActivatePolicy(userActivatePolicy)
                        .setDefaultGroups(defaultGroups)
                        .setServerName(req.getServerName())
                        .setUserLookupAttribute(userLookupAttribute);

                // The TLS fingerprint is recorded only together with a non-blank metadata URL.
                if (StringUtils.isNotBlank(metadataURL)) {
                    samlBuilder.setMetadataURL(metadataURL);
                    if (StringUtils.isNotBlank(fingerprint)) {
                        samlBuilder.setTlsFingerprint(fingerprint);
                    }
                }
                // When the host application has a default just-in-time directory, its id is
                // recorded on the provider.
                hostApp.getDefaultJitDirectory().ifPresent(directory -> samlBuilder.setJitDirectory(directory.getId()));
                config = samlBuilder.build();

            } else {
                String oidcDiscoveryUrl = getParameter("oidcDiscoveryUrl", req);
                String oidcClientId = getParameter("clientId", req);
                String oidcClientSecret = getParameter("clientSecret", req);
                String oidcScopesString = getParameter("oidcScopes", req);

                var oidcScopes = parseSet(oidcScopesString);
                var usernameAttribute = kind.getDefaultUsernameAttribute(IdpConfiguration.SSOProtocol.OIDC);
                var builder = IdpConfigurationBuilder.oidc(id, IdpConfiguration.Kind.valueOf(kind.name()))
                        .setName(name)
                        .setUsernameAttribute(usernameAttribute)
                        .setUsernamePolicy(usernamePolicy)
                            .setUserNotFoundPolicy(userNotFoundPolicy)
                            .setUserUpdatePolicy(userUpdatePolicy)
                            .setUserActivatePolicy(userActivatePolicy)
                            .setCustomUsernameAttributeName(kind.getOidcCustomUsernameAttributeName())
                            .setUserLookupAttribute(userLookupAttribute)
                            .setDefaultGroups(defaultGroups)
                            .setOidcDiscoveryUrl(oidcDiscoveryUrl)
                            .setOidcClientId(oidcClientId)
                            .setOidcClientSecret(oidcClientSecret)
                            .setScopes(oidcScopes);

                hostApp.getDefaultJitDirectory().ifPresent(directory -> builder.setJitDirectory(directory.getId()));

                config = builder.build();
            }
            // The configuration is stored before the draft is deleted, so a failure while adding
            // leaves the draft available to resume.
            confManager.addIdpConfiguration(config);

            confManager.deleteProviderDraft(config.getId());

            try {
                // The "?added" suffix is appended to the provider's non-admin test URL; an
                // IOException here is rethrown unchecked.
                resp.sendRedirect(confManager.getServiceProviderNonAdminTestURL(req, id) + "?added");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return true;
        }

        @Override
        public void addToModel(HttpServletRequest req, Map<String, Object> model) {
            addX509Certs(model, getParameter("signingCerts", req));
            model.put("defaultGroupsSet", parseSet(getParameter("defaultGroups", req)));
        }
    }

}
