/*
 * Admin page servlet for the just-in-time user provisioning settings of one identity provider. A
 * GET gathers the provider, its user profile key mapping, the configured JIT directory and the
 * directories that can receive new users, then renders them with the idp-jit template. A POST with
 * action editUserLookupSettings turns the submitted checkboxes and text fields into policies and
 * attribute names and saves them through a builder copied from the stored configuration. Every
 * POST then redirects either to a test result URL or back to the page. Profile-key form fields
 * share one name prefix on both paths.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.UserActivatePolicy;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.UserNotFoundPolicy;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.UserUpdateEmailPolicy;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.UserUpdateNamePolicy;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimDirectory;
import org.obredor.atlaskerb.wrapper.crowd.CrowdDirectoryWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdpJITServlet extends RequireAdminServlet {
	/**
	 * Joins a host profile key to its form field name, so key phone becomes field profile-phone;
	 * renderPage passes it to the template and doPostKsso reads the fields back with it.
	 */
	private static final String USER_PROFILE_PREFIX = "profile-";

	private final IdpConfManager idpConfManager;
	private final ApplicationProperties applicationProperties;
	private final HostApp hostApp;

	private final Logger log = LoggerFactory.getLogger(IdpJITServlet.class);
	private final ConnectorConfManager connectorConfManager;

	private final ScimConfManager scimConfManager;


	public IdpJITServlet ( RequireAdminServletDependencyBucket bucket ) {
		super(bucket);

		this.idpConfManager = bucket.getIdpConfManager();
		this.applicationProperties = bucket.getApplicationProperties();
		this.hostApp = bucket.getHostApp();
		this.connectorConfManager = bucket.getConnectorConfManager();
		this.scimConfManager = bucket.getScimConfManager();
	}

	@Override
	protected void doGetKsso ( HttpServletRequestFacade req, HttpServletResponseFacade resp ) throws IOException {
		renderPage(req, resp, newModel(req));
	}

	private void renderPage ( HttpServletRequestFacade req, HttpServletResponseFacade resp, Map < String, Object > model ) throws IOException {
		resp.setContentType("text/html");
		String requestedID = IdpConfManager.IdpServletUtil.getId(req);
		IdpConfiguration configuration = this.idpConfManager.getIdentityProviderById(requestedID);
		if ( configuration == null ) {
			resp.sendError(404);
			return;
		}

		List<String> userProfileKeys = hostApp.getUserProfileKeys().toJavaList();
		Map<String,String> userProfileKeyMap = configuration.getUserProfileKeyMap();

		// Host profile keys missing from the provider's map are put in with an empty value, so
		// each key has an entry for the template.
		for(String key : hostApp.getUserProfileKeys().toJavaList()){
			if(!userProfileKeyMap.containsKey(key)){
				userProfileKeyMap.put(key, "");
			}
		}

		// True only when SSO-protected anonymous browsing is on and unknown users are created; it
		// is stored as an info flag for the template.
		boolean authenticatedAnonymousBrowsingAndCreateEnabledSimultaneously = configuration.isSsoProtectedAnonymousBrowsingEnabled() && configuration.getUserNotFoundPolicy().equals(IdpConfiguration.UserNotFoundPolicy.CREATE);
		model.put("infoAuthenticatedAnonymousBrowsingEnabled", authenticatedAnonymousBrowsingAndCreateEnabledSimultaneously);
		model.put("idp", configuration);
		// -1 is used when no JIT directory is set, both in the model and in the lookup below.
		model.put("jitDirectory", configuration.getJitDirectory().orElse(Long.valueOf(-1L)));

		// When the lookup returns null, the directory-specific keys below are left out and the
		// directory drops out of the candidate list.
		Directory configuredJitDirectory = hostApp.getCrowdDirectoryService().findDirectoryById(configuration.getJitDirectory().orElse(Long.valueOf(-1L)).longValue());

		if(configuredJitDirectory != null ){
			// The flag is true when the host cannot update users in the chosen directory; the
			// ldap.user.username attribute is passed as the directory's username format.
			model.put("jitDirectoryNotWritableWarning", !hostApp.isDirectoryCanUpdateUser(configuredJitDirectory)  );

			model.put("jitDirectoryType", configuredJitDirectory.getType());
			model.put("jitDirectoryName", configuredJitDirectory.getName());
			model.put("jitDirectoryUsernameFormat", configuredJitDirectory.getAttributes().get("ldap.user.username"));
		}


		model.put("displayName", this.applicationProperties.getDisplayName());
		model.put("canAddUser", this.hostApp.canAddUser());
		model.put("userProfilePrefix", USER_PROFILE_PREFIX);
		model.put("userProfileKeys", userProfileKeys);
		model.put("userProfileKeyMap", userProfileKeyMap);

		// Available user directories for JIT provisioning
		Set<Directory> writableAndActiveUserDirectories = hostApp.getWritableAndActiveUserDirectories();

		// The candidates are the writable, active directories plus the configured one even if it
		// is not writable, with nulls dropped and duplicates merged by id. A connector directory
		// stays only when its username attribute is sAMAccountName, and every other type passes
		// unchanged.
		Set<CrowdDirectoryWrapper> jitUserDirectories = io.vavr.collection.List.ofAll(writableAndActiveUserDirectories)
				.append(configuredJitDirectory)
				.map(Option::of)
				.filter(Option::isDefined)
				.map(Option::get)
				.distinctBy(Directory::getId)
				.filter(directory -> directory.getType() != DirectoryType.CONNECTOR ||
						(directory.getType() == DirectoryType.CONNECTOR
								&& "sAMAccountName".equals(directory.getAttributes().get("ldap.user.username"))))
				.map(CrowdDirectoryWrapper::new)
				.toJavaSet();

		// Skip SCIM directories that do not link users on create
		Set<CrowdDirectoryWrapper> possibleJitUserDirectories = new HashSet<>();

		// A directory whose id matches a SCIM directory is offered only when that SCIM config
		// links users on create; a directory with no SCIM entry is always offered.
		for(CrowdDirectoryWrapper directory : jitUserDirectories){
			ScimDirectory dir = scimConfManager.getScimDirectories().find(scimDir -> scimDir.getDirectoryId() == directory.getId()).getOrNull();
			if(dir != null && !dir.getConfig().isLinkUsersOnCreate() ){
				continue;
			}
			possibleJitUserDirectories.add(directory);
		}

		model.put("possibleJitUserDirectories", possibleJitUserDirectories);

		// If the saved directory is not among the offered candidates, a flag is set so the
		// template can report that the current choice is not listed.
		if(configuredJitDirectory != null){
			boolean selectedDirectoryInPossibleDirectories = false;
			for (CrowdDirectoryWrapper directory : possibleJitUserDirectories) {
				if (directory.getId() == configuredJitDirectory.getId()) {
					selectedDirectoryInPossibleDirectories = true;
					break;
				}
			}
			if (!selectedDirectoryInPossibleDirectories) {
				model.put("selectedDirectoryNotInPossibleDirectories", true);
			}
		}

		model.put("topMenu", "SAML");
		model.put("menuItem", "jit");

		// Connectors are matched against the provider's kind.
		model.put("matchingConnectors", connectorConfManager.findMatchingConnectors(configuration.getKind()) );


		getTemplateRenderer().render("templates/saml/idp-jit.vm", model, resp.getWriter());
	}

	@Override
	protected void doPostKsso ( HttpServletRequestFacade req, HttpServletResponseFacade resp ) throws IOException {
		String id = IdpConfManager.IdpServletUtil.getId(req);
		String action = req.getParameter("action");

		// Any other action saves nothing and only redirects.
		if ("editUserLookupSettings".equals(action)) {
			// Each checkbox maps to a policy by presence: any non-empty value selects the active
			// policy, and an absent field gives REJECT or NONE.
			UserNotFoundPolicy userNotFoundPolicy = StringUtils.isNotEmpty(req.getParameter("createJITUsers")) ? UserNotFoundPolicy.CREATE : UserNotFoundPolicy.REJECT;

			UserUpdateNamePolicy userUpdateNamePolicy = StringUtils.isNotEmpty(req.getParameter("updateJitName")) ? UserUpdateNamePolicy.UPDATE_NAME : UserUpdateNamePolicy.NONE;

			UserUpdateEmailPolicy  userUpdateEmailPolicy= StringUtils.isNotEmpty(req.getParameter("updateJITEmail")) ? UserUpdateEmailPolicy.UPDATE_EMAIL : UserUpdateEmailPolicy.NONE;

			UserActivatePolicy userActivatePolicy = StringUtils.isNotEmpty(req.getParameter("activateJITUsers")) ? UserActivatePolicy.ACTIVATE : UserActivatePolicy.NONE;

			// trimToNull turns blank input into null, so a blank field passes null to the builder.
			String customNameAttribute = StringUtils.trimToNull(req.getParameter("customNameAttribute"));

			String customGivenNameAttribute = StringUtils.trimToNull(req.getParameter("customGivenNameAttribute"));

			String customSurnameAttribute = StringUtils.trimToNull(req.getParameter("customSurnameAttribute"));

			String customEmailAttribute = StringUtils.trimToNull(req.getParameter("customEmailAttribute"));

			// Only the exact value FIRST_AND_LAST_NAME selects that mapping; anything else,
			// including a missing field, gives FULL_NAME.
			IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping = "FIRST_AND_LAST_NAME".equals(StringUtils.trimToNull(req.getParameter("nameAttributeMapping"))) ? IdpConfManager.NAME_ATTRIBUTE_MAPPING.FIRST_AND_LAST_NAME : IdpConfManager.NAME_ATTRIBUTE_MAPPING.FULL_NAME;

			// Maps each host key to the value of field profile-key and drops blank or absent
			// values. For example profile-phone=mobile maps phone to mobile, while an empty
			// profile-email leaves email out.
			Map<String, String> userProfileKeyMapping = hostApp.getUserProfileKeys()
					.toMap(key -> key, key -> USER_PROFILE_PREFIX + key)
					.mapValues(req::getParameter)
					.mapValues(Option::of)
					.mapValues(maybeVal -> maybeVal.getOrElse(""))
					.filterValues(StringUtils::isNotBlank)
					.toJavaMap();

			IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(this.idpConfManager.getIdentityProviderById(id));
			builder.setUserNotFoundPolicy(userNotFoundPolicy);
			builder.setUserUpdateNamePolicy(userUpdateNamePolicy);
			builder.setUserUpdateEmailPolicy(userUpdateEmailPolicy);
			builder.setUserActivatePolicy(userActivatePolicy);

			builder.setCustomNameAttribute(customNameAttribute);
			builder.setCustomGivenNameAttribute(customGivenNameAttribute);
			builder.setCustomSurnameAttribute(customSurnameAttribute);
			builder.setCustomEmailAttribute(customEmailAttribute);
			builder.setUserProfileKeyMapping(userProfileKeyMapping);
			builder.setNameAttributeMapping(nameAttributeMapping);

			// The directory is set only when JITDirectory parses as a long. A missing field or a
			// bad number logs the error message and leaves the copied value in place.
			Option.of(req.getParameter("JITDirectory"))
					.toTry()
					.mapTry(Long::parseLong)
					.onFailure(throwable -> log.error(throwable.getMessage()))
					.peek(builder::setJitDirectory);

			this.idpConfManager.updateIdpConfiguration(builder.build());
		}

		// A test parameter sends the admin to that test's result page under the service provider
		// evaluate URL, whether or not anything was saved.
		String testId = req.getParameter("test");
		if (testId != null) {
			resp.sendRedirect(this.idpConfManager.getServiceProviderEvaluateTestUrl(req, id) + "/" + testId + "/result");
		} else {
			resp.sendRedirect("jit");
		}
	}
}
