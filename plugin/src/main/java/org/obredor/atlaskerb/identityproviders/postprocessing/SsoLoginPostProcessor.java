/*
 * Finishes an SSO login once the identity-provider response has been evaluated. It checks the
 * username attribute and domain outcome, optionally creates incoming groups, then chooses and
 * performs just-in-time creation or update of the user. It writes profile values and stored
 * attributes, syncs group memberships and finally picks SSO login, anonymous browsing or failure.
 * processSsoLoginAttempt passes an SsoPostProcessingResult through these steps in a fixed order;
 * each step reads the IdP configuration and evaluation result from it and returns a copy built
 * with SsoPostProcessingResult.of carrying a new exit condition, message, JIT side effect or
 * principal entry. Directory, user and group writes go through the HostApp obtained at
 * construction.
 */
package org.obredor.atlaskerb.identityproviders.postprocessing;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.security.Principal;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.AttributeInfo;
import org.obredor.atlaskerb.identityproviders.FederatedIdentityResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.GroupEvaluation;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluator;
import org.obredor.atlaskerb.identityproviders.UserRecipe;
import org.obredor.atlaskerb.identityproviders.enums.GroupComparisonType;
import org.obredor.atlaskerb.identityproviders.model.GroupMembershipChangeResult;
import org.obredor.atlaskerb.identityproviders.model.SetManagedGroupsResult;
import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.util.JitGroupRule;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SsoLoginPostProcessor {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Used only to resolve the principal of a user that createUser has just provisioned.
     */
    private final UserManager userManager;
    /**
     * Used only for the application display name in the final login-failure message.
     */
    private final ApplicationProperties applicationProperties;
    /**
     * Obtained once from the factory in the constructor and shared by all steps for user, group,
     * directory and profile operations.
     */
    private final HostApp hostApp;


    @Inject
    public SsoLoginPostProcessor(@ComponentImport UserManager userManager, @ComponentImport ApplicationProperties applicationProperties, HostAppFactory hostAppFactory) {
        this.userManager = userManager;
        this.applicationProperties = applicationProperties;
        hostApp = hostAppFactory.getInstance();
    }

    /**
     * Runs the post-processing steps after an SSO authentication: checks the username attributes, creates incoming groups,
     * evaluates and applies just-in-time provisioning, sets profile values, syncs group memberships and finally decides
     * how the user is logged in.
     *
     * @return the outcome, telling whether to log in via SSO, fall back to anonymous browsing or fail the login.
     */
    public SsoPostProcessingResult processSsoLoginAttempt(@NonNull IdpConfiguration idpConfiguration,
                                                          @NonNull FederatedIdentityResponseEvaluationResult evaluationResult,
                                                          @NonNull String targetUrl) {
        // The attribute check sets the first exit condition. Group creation and profile writes are
        // consumers that do not return a new result. evaluateJitPolicies sets the JIT side effect
        // that jitProvisioning then dispatches on, so moving it after jitProvisioning would make
        // provisioning act on whatever side effect the seeded result carries. decideLoginMethod
        // sets the final exit condition.
        return initiatePostProcessing(idpConfiguration, evaluationResult, targetUrl)
                .then(this::handleEmptyAttributeInfo)

                .sideEffect(this::addGroupsFromIdp)

                // Execute post processors methods which affect JIT actions
                .then(this::evaluateJitPolicies)

                .then(this::jitProvisioning)
                .sideEffect(this::setAdditionalProfileValues)
                .then(this::updateGroupMemberships)
                .then(this::decideLoginMethod);
    }

    /**
     * Seeds the pipeline with a result holding the evaluation result, IdP configuration and target
     * URL; each later step copies it and adds to it.
     */
    private static SsoPostProcessingResult initiatePostProcessing(
            IdpConfiguration idpConfiguration,
            FederatedIdentityResponseEvaluationResult evaluationResult,
            String targetUrl) {
        return SsoPostProcessingResult.of(evaluationResult, idpConfiguration).setTargetUrl(targetUrl).build();
    }

    /**
     * Writes mapped profile values and stored user attributes, but only when the evaluation
     * result's resolved principal entry has a principal. It reads that entry from the evaluation
     * result, not any entry that createUser set on the pipeline result.
     */
    private void setAdditionalProfileValues(SsoPostProcessingResult ssoPostProcessingResult) {
        FederatedIdentityResponseEvaluationResult evaluationResult = ssoPostProcessingResult.getEvaluationResult();
        IdpConfiguration idpConfiguration = ssoPostProcessingResult.getIdpConfiguration();

        String foundUsername = evaluationResult.getFoundUsername();
        if (userPrincipalExists(evaluationResult.getResolvedPrincipalEntry())) {
            // Any exception from the lookups or writes below is caught and logged at debug level,
            // so nothing here can change the login outcome.
            try {
                // Map of attribute name to attribute value as received from the IdP
                Map<String, String> rawUserAttributes = List.ofAll(evaluationResult.getAttributeInfos()).toMap(AttributeInfo::getName, AttributeInfo::getValue);

                // Profile values are written only when the create, update-name or update-email
                // policy is on. Each profile key whose configured attribute name is non-blank is
                // looked up in the raw attributes and written when found. For example, key map
                // {department: dept, title: ""} with attributes {dept: Sales} writes only
                // department=Sales.
                Option.of(idpConfiguration)
                        .filter(idp ->
                                idp.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE ||
                                        idp.getUserUpdateNamePolicy() == IdpConfiguration.UserUpdateNamePolicy.UPDATE_NAME ||
                                        idp.getUserUpdateEmailPolicy() == IdpConfiguration.UserUpdateEmailPolicy.UPDATE_EMAIL)
                        .peek(idp -> HashMap.ofAll(idp.getUserProfileKeyMap())
                                .filterValues(StringUtils::isNotBlank)
                                .mapValues(rawUserAttributes::get)  // Look up the attribute value; empty if the response did not contain it
                                .filterValues(Option::isDefined)
                                .mapValues(Option::get)
                                .forEach((key, value) -> hostApp.setUserProfileValue(foundUsername, key, value))
                        );

                // Stored attributes are applied only when the crowd service returns the user; a
                // null user skips this step without a message.
                User user = hostApp.getCrowdService().getUser(evaluationResult.getFoundUsername());
                if (user != null) {
                    // An empty attribute list yields null rather than an empty map; the
                    // configuration's remove-unused flag is passed through unchanged.
                    hostApp.setUserProperties(user, getUserAttributesMap(evaluationResult.getAttributeInfos(), idpConfiguration), idpConfiguration.isRemoveUnusedUserAttributes());
                }
            } catch(Exception e) {
                log.debug("Failed to get user during setting user properties for user {}.", evaluationResult.getFoundUsername(), e);
            }

        }
    }

    /**
     * Keeps only the attributes that the configuration marks as stored, each under its configured
     * alias. Returns null for a null or empty list, and an empty map when no attribute is stored.
     * When two attributes map to the same alias, the later one wins because HashMap.put
     * overwrites.
     */
    private static java.util.Map<String, String> getUserAttributesMap(java.util.List<AttributeInfo> attributeInfos, IdpConfiguration idpConfiguration) {
        if (attributeInfos == null || attributeInfos.isEmpty()) {
            return null;
        }

        java.util.Map<String, String> userAttributes = new java.util.HashMap<>();

        for (AttributeInfo attributeInfo : attributeInfos) {
            if (idpConfiguration.containsStoredUserAttribute(attributeInfo.getName())) {
                userAttributes.put(idpConfiguration.getStoredUserAttributeNameAlias(attributeInfo.getName()), attributeInfo.getValue());
            }
        }

        return userAttributes;
    }

    /**
     * Runs three checks in order: any attributes at all, then the configured username attribute,
     * then domain rejection. The first failing check returns LOGIN_FAILED or ANONYMOUS_BROWSING;
     * if none fails the result is CONTINUE_PROCESSING.
     */
    SsoPostProcessingResult handleEmptyAttributeInfo(SsoPostProcessingResult ssoPostProcessingResult) {
        FederatedIdentityResponseEvaluationResult evaluationResult = ssoPostProcessingResult.getEvaluationResult();
        IdpConfiguration idpConfiguration = ssoPostProcessingResult.getIdpConfiguration();

        // No attributes at all: anonymous browsing is offered only under
        // KNOWN_DOMAINS_ANONYMOUS_BROWSING with SSO-protected anonymous browsing on. Every other
        // combination fails.
        if (evaluationResult.getAttributeInfos().isEmpty()) {
            log.debug("The response did not contain username attributes");

            if (idpConfiguration.getUsernamePolicy()==IdpConfiguration.UsernamePolicy.KNOWN_DOMAINS_ANONYMOUS_BROWSING &&
                    idpConfiguration.isSsoProtectedAnonymousBrowsingEnabled()) {

                String message = "SSO-Verified Anonymous Access due to domain login restriction fallback";
                log.debug(message);
                return SsoPostProcessingResult.of(ssoPostProcessingResult)
                        .setMessage(message)
                        .setExitCondition(SsoPostProcessingResult.ExitCondition.ANONYMOUS_BROWSING)
                        .build();
            } else {
                return SsoPostProcessingResult.of(ssoPostProcessingResult)
                        .setMessage("The response contained no attribute which could be used as usernames")
                        .setExitCondition(SsoPostProcessingResult.ExitCondition.LOGIN_FAILED)
                        .build();
            }
        }

        // This is the attribute that holds the value of the username specified in the configuration page
        AttributeInfo configuredUsernameAttribute = evaluationResult.getConfiguredUsernameAttributeInfo();
        // The configured attribute is missing. Unlike the check above, anonymous fallback is
        // allowed for every username policy except KNOWN_DOMAINS when browsing is enabled. For
        // example, KNOWN_DOMAINS_ANONYMOUS_BROWSING with browsing on falls back, while
        // KNOWN_DOMAINS always fails.
        if (configuredUsernameAttribute == null) {
            log.debug("The response did not contain the expected username attribute");

            // A user not found error can be handled by anonymous browsing, unless only known domains are allowed
            if (idpConfiguration.getUsernamePolicy()!=IdpConfiguration.UsernamePolicy.KNOWN_DOMAINS &&
                    idpConfiguration.isSsoProtectedAnonymousBrowsingEnabled()) {

                String message = "SSO-Verified Anonymous Access fallback when user not found";
                log.debug(message);
                return SsoPostProcessingResult.of(ssoPostProcessingResult)
                        .setMessage(message)
                        .setExitCondition(SsoPostProcessingResult.ExitCondition.ANONYMOUS_BROWSING)
                        .build();
            } else {
                return SsoPostProcessingResult.of(ssoPostProcessingResult)
                        .setMessage("The response did not contain the expected username attribute")
                        .setExitCondition(SsoPostProcessingResult.ExitCondition.LOGIN_FAILED)
                        .build();
            }
        }

        // either domain is not known, or not allowed by the user domain list
        if (evaluationResult.isUserDomainRejected()) {
            // The strict known-domains policy always fails a rejected domain. The message depends
            // on whether any domain could be extracted from the username.
            if (idpConfiguration.getUsernamePolicy() == IdpConfiguration.UsernamePolicy.KNOWN_DOMAINS) {
                String userDomain = evaluationResult.getUserDomain();

                String message = (userDomain != null)
                        ? "Identity provider does not allow logging in users from domain @" + userDomain
                        : "Identity provider configuration restricts login to usernames with a known domain. The authenticated username does not end with a domain";
                return SsoPostProcessingResult.of(ssoPostProcessingResult)
                        .setMessage(message)
                        .setExitCondition(SsoPostProcessingResult.ExitCondition.LOGIN_FAILED)
                        .build();
            } else if (idpConfiguration.getUsernamePolicy() == IdpConfiguration.UsernamePolicy.KNOWN_DOMAINS_ANONYMOUS_BROWSING) {
                // Falls back only when SSO-protected anonymous browsing is also enabled. A null
                // domain is replaced by explanatory text; domain corp gives "Rejected user domain
                // corp. Fallback to SSO-Verified Anonymous Access."
                if (idpConfiguration.isSsoProtectedAnonymousBrowsingEnabled()) {
                    String message = String.format("Rejected user domain %s. Fallback to SSO-Verified Anonymous Access.",
                            Option.of(evaluationResult.getUserDomain()).getOrElse("because username doesn't end in a domain"));
                    log.debug(message);
                    return SsoPostProcessingResult.of(ssoPostProcessingResult)
                            .setMessage(message)
                            .setExitCondition(SsoPostProcessingResult.ExitCondition.ANONYMOUS_BROWSING)
                            .build();
                } else {
                    // Produces "Login from <domain> not allowed." or, without a domain, "Login not
                    // possible because username doesn't end in a domain".
                    String message = String.format("Login " +
                            Option.of(evaluationResult.getUserDomain())
                                    .map(domain -> "from " + domain + " not allowed.")
                                    .getOrElse("not possible because username doesn't end in a domain"));
                    return SsoPostProcessingResult.of(ssoPostProcessingResult)
                            .setMessage(message)
                            .setExitCondition(SsoPostProcessingResult.ExitCondition.LOGIN_FAILED)
                            .build();
                }
            }
            // Other username policies fall through to the success-branch
        }
        // Reached when all checks pass, or when the domain was rejected under a username policy
        // other than the two known-domain ones.
        return SsoPostProcessingResult.of(ssoPostProcessingResult)
                .setExitCondition(SsoPostProcessingResult.ExitCondition.CONTINUE_PROCESSING)
                .build();
    }

    /**
     * Updates an existing user in the JIT directory with name, email and active state. It fails
     * when neither a profile nor a recipe exists, or when the username, name or email is still
     * null. Under the ADVANCED auto-create policy, advanced group rules can stop it before
     * anything is written. Without a JIT directory it writes nothing and continues with an
     * explanatory message.
     */
    public SsoPostProcessingResult updateUser(SsoPostProcessingResult ssoPostProcessingResult) {
        AuthMethod protocol = ssoPostProcessingResult.getAuthMethod();
        IdpConfiguration idpConfiguration = ssoPostProcessingResult.getIdpConfiguration();
        FederatedIdentityResponseEvaluationResult evaluationResult = ssoPostProcessingResult.getEvaluationResult();
        PrincipalEntry principalEntry = evaluationResult.getResolvedPrincipalEntry();


        IdpConfiguration.UserUpdateNamePolicy userUpdateNamePolicy = idpConfiguration.getUserUpdateNamePolicy();
        IdpConfiguration.UserUpdateEmailPolicy userUpdateEmailPolicy = idpConfiguration.getUserUpdateEmailPolicy();
        IdpConfiguration.UserActivatePolicy userActivatePolicy = idpConfiguration.getUserActivatePolicy();

        UserRecipe userRecipe = evaluationResult.getUserRecipe();
        GroupEvaluation groupEvaluation = evaluationResult.getGroupEvaluation();

        // The directory is looked up again here; if it is absent, no update happens.
        Optional<Directory> jitDirectory = hostApp.findJitDirectory(idpConfiguration.getJitDirectory());
        UserProfile userProfile = evaluationResult.getUserProfile();

        String message = "";
        if (jitDirectory.isPresent()) {
            Directory directory = jitDirectory.get();
            // The normalised username is the one logged, null-checked and passed to the host
            // update.
            String foundUsername = hostApp.normalizeUsername(evaluationResult.getFoundUsername());

            if (userProfile == null) {
                log.debug("Userprofile was not found for {}, using attributes from {}", foundUsername, protocol.getAlias());
            }
            // With neither source there is no name or email to use, so the method fails before
            // computing them.
            if (userProfile == null && userRecipe == null) {
                return SsoPostProcessingResult.of(ssoPostProcessingResult)
                        .appendMessage("Account cannot be updated because of missing user recipe and no existing profile")
                        .setExitCondition(SsoPostProcessingResult.ExitCondition.LOGIN_FAILED)
                        .build();
            }

            // The condition below amounts to (UPDATE_NAME on or no profile) and a recipe name
            // present. With the policy off and a profile present, the profile name is kept. With
            // the policy on but no recipe name, a warning is logged and the profile name is kept.
            // With no profile and no recipe name, fullname stays null and the check further down
            // fails.
            String fullname = null;
            // Take the name from the IdP if `UPDATE_NAME` is configured or no profile exists, and the recipe has a name
            if (
                    !(userUpdateNamePolicy != IdpConfiguration.UserUpdateNamePolicy.UPDATE_NAME && userProfile != null) &&
                    userRecipe != null && userRecipe.hasName()
            ) {
                fullname = userRecipe.getName().getValue();
            } else {
                // fullname attribute was not found or the configuration "user can change name" is set to false.
                if (userProfile != null) {
                    if (userUpdateNamePolicy == IdpConfiguration.UserUpdateNamePolicy.UPDATE_NAME) {
                        log.warn("Unable to update name of user {} because of missing name attribute in {} response", foundUsername, protocol);
                    }
                    fullname = userProfile.getFullName();
                }
            }

            // Same selection as for the name. For example, UPDATE_EMAIL off with a profile present
            // keeps the profile email even when the recipe carries a different one.
            String email = null;
            // Take the email from the IdP if `UPDATE_EMAIL` is configured or no profile exists, and the recipe has an email
            if (
                    !(userUpdateEmailPolicy != IdpConfiguration.UserUpdateEmailPolicy.UPDATE_EMAIL && userProfile != null) &&
                    userRecipe != null && userRecipe.hasEmail()
            ) {
                // Email was found, and is allowed to be updated
                email = userRecipe.getEmail().getValue();

            } else {
                // Email attribute was not found or the configuration "user can change email" is set to false.
                if (userProfile != null) {
                    if (userUpdateEmailPolicy == IdpConfiguration.UserUpdateEmailPolicy.UPDATE_EMAIL) {
                        log.warn("Unable to update email of user {} because of missing email attribute in {} response", foundUsername, protocol);
                    }
                    email = userProfile.getEmail();
                }
            }

            // If any of the three values is still null, the method aborts before touching the
            // directory. The message lists all three values so the missing one is visible.
            if (email == null || fullname == null || foundUsername == null) {
                return SsoPostProcessingResult.of(ssoPostProcessingResult)
                        .appendMessage(ErrorUtils.createErrorMessage("KSSO-UQ25ZMQEQR", String.format("Incomplete user recipe for JIT update: username: %s, email: %s, name: %s, ", foundUsername, email, fullname)))
                        .setExitCondition(SsoPostProcessingResult.ExitCondition.LOGIN_FAILED)
                        .build();
            }

            // A user not marked INACTIVE is kept active. An INACTIVE user is activated only under
            // the ACTIVATE policy with the required groups present. For example, INACTIVE with
            // ACTIVATE on but groups missing gives false, so the account stays inactive.
            boolean isActive = (userActivatePolicy == IdpConfiguration.UserActivatePolicy.ACTIVATE && IdpConfManager.hasRequiredGroupsForCreationOrActivation(idpConfiguration, groupEvaluation))
                    || (principalEntry.getUserState() != PrincipalEntry.UserState.INACTIVE);

            // Check whether active user has groups allowing login
            if(idpConfiguration.getAutoCreateUserPolicy() == IdpConfiguration.AutoCreateUserPolicy.ADVANCED) {
                // Advanced rules run after the values are computed but before the write, so a DENY
                // or ANONYMOUS_BROWSING rule leaves the account untouched. With no matching rule,
                // the incoming result comes back unchanged and its exit condition decides.
                ssoPostProcessingResult = handleAdvancedGroupRule(ssoPostProcessingResult);

                // Directly return the result if it will not continue
                if (ssoPostProcessingResult.getExitCondition() != SsoPostProcessingResult.ExitCondition.CONTINUE_PROCESSING) {
                    return ssoPostProcessingResult;
                }
            }

            hostApp.updateUser(directory, foundUsername, fullname, email, isActive);

            // If user was also activated, update principalEntry.
            if (isActive && principalEntry.getPrincipal().isPresent()) {
                // The entry is rebuilt as FOUND so later steps see an active user; an entry
                // without a principal keeps its old state.
                Principal p = principalEntry.getPrincipal().get();
                principalEntry = new PrincipalEntry(p, PrincipalEntry.UserState.FOUND);
            }
        }
        else {
            // Nothing is written, but processing continues with this message appended.
            message = "JIT directory not present, unable to update user account";
            log.debug(message);
        }
        // Carries the possibly rebuilt principal entry; on the no-directory path this is the entry
        // taken from the evaluation result.
        return SsoPostProcessingResult.of(ssoPostProcessingResult)
                .appendMessage(message)
                .setExitCondition(SsoPostProcessingResult.ExitCondition.CONTINUE_PROCESSING)
                .setPrincipalEntry(principalEntry)
                .build();
    }

    /**
     * Checks a missing recipe, then a missing name, then a missing email; a recipe with both
     * present still gets the generic incomplete message.
     */
    @NotNull
    private String createUserRecipeErrorMessageForUpdate(UserRecipe userRecipe) {
        if(userRecipe == null) {
            return "Account cannot be updated because of missing user recipe";
        }

        if(userRecipe.getName() == null) {
            return "Account cannot be updated because no name attributes were included in the SSO response";
        }

        if(userRecipe.getEmail() == null) {
            return "Account cannot be updated because no email attribute was included in the SSO response";
        }

        return "Account cannot be updated because of incomplete user recipe";
    }

    /**
     * Dispatches on the side effect chosen by evaluateJitPolicies; NONE or any other value passes
     * the result through untouched.
     */
    SsoPostProcessingResult jitProvisioning(SsoPostProcessingResult processingRes) {
        if (processingRes.getJitSideEffect() == SsoPostProcessingResult.SsoJitSideEffect.CREATE_USER) {
            return createUser(processingRes);
        } else if (processingRes.getJitSideEffect() == SsoPostProcessingResult.SsoJitSideEffect.UPDATE_USER) {
            return updateUser(processingRes);
        } else {
            // Do not do anything - just return the result
            return processingRes;
        }
    }

    /**
     * Uses the evaluation result's resolved principal entry. A principal means SSO login;
     * otherwise anonymous browsing when enabled; otherwise failure.
     */
    SsoPostProcessingResult decideLoginMethod(SsoPostProcessingResult ssoPostProcessingResult) {

        FederatedIdentityResponseEvaluationResult evaluationResult = ssoPostProcessingResult.getEvaluationResult();
        IdpConfiguration idpConfiguration = ssoPostProcessingResult.getIdpConfiguration();
        PrincipalEntry principalEntry = evaluationResult.getResolvedPrincipalEntry();
        String username = evaluationResult.getSearchedUsername();

        SsoPostProcessingResult.Builder ssoProcessingResultBuilder = SsoPostProcessingResult.of(ssoPostProcessingResult);

        if (userPrincipalExists(principalEntry)) {
            // User found in the post-processing phase: proceed with login
            return ssoProcessingResultBuilder
                    .setMessage("Post processing successful. Proceed to login.")
                    .setExitCondition(SsoPostProcessingResult.ExitCondition.SSO_LOGIN)
                    .build();
        }

        // Without a principal, anonymous browsing wins over failure whenever it is enabled,
        // whatever the username policy.
        if (idpConfiguration.isSsoProtectedAnonymousBrowsingEnabled()) {
            String message = String.format("Principal for %s not found. Fallback to anonymous browsing", username);
            log.debug(message);
            return ssoProcessingResultBuilder
                    .setMessage(message)
                    .setExitCondition(SsoPostProcessingResult.ExitCondition.ANONYMOUS_BROWSING)
                    .build();
        }

        // Names the host application by its display name along with the searched username.
        String message = String.format("Account not found in %s for %s. Unable to authenticate user", applicationProperties.getDisplayName(), username);
        log.debug(message);
        return ssoProcessingResultBuilder
                .setMessage(message)
                .setExitCondition(SsoPostProcessingResult.ExitCondition.LOGIN_FAILED)
                .build();

    }


    /**
     * When create-all-incoming-groups is on, creates each IdP group name that the host app does
     * not know yet. Runs before provisioning and membership sync, which both assign IdP-derived
     * groups to the user.
     */
    private void addGroupsFromIdp(SsoPostProcessingResult ssoPostProcessingResult) {
        IdpConfiguration idpConfiguration = ssoPostProcessingResult.getIdpConfiguration();

        if (idpConfiguration.isCreateAllIncomingGroups()) {
            FederatedIdentityResponseEvaluationResult evaluationResult = ssoPostProcessingResult.getEvaluationResult();
            Set<String> idpGroups = evaluationResult.getGroupEvaluation().getAllIdpGroupNames();

            for (String idpGroup : idpGroups) {
                if (!hostApp.isExistingGroup(idpGroup)) {
                    hostApp.addGroup(idpGroup);
                }
            }
        }
    }


    /**
     * Creates the user with the recipe's normalised username, name and email, plus the configured
     * groups filtered for this IdP username. It relies on createUser having checked isComplete. An
     * existing user only produces a warning, so createUser goes on to resolve that account.
     */
    private void addUser(UserRecipe userRecipe, Directory dir, IdpConfiguration idpConfiguration, String usernameFromIdp , GroupEvaluation groupEvaluation) {
        try {
            hostApp.addUser(
                    dir,
                    hostApp.normalizeUsername(userRecipe.getUsername().getValue()),
                    userRecipe.getName().getValue(),
                    userRecipe.getEmail().getValue(), idpConfiguration.getFilteredGroupsForUser(usernameFromIdp, groupEvaluation.getAllIdpGroupNames(), hostApp), true);
        } catch(UserAlreadyExistsException e) {
            log.warn("Was unable to create user {} with just-in-time provisioning " +
                    "because the user already exist locally. Make sure your user directores are synchronized. ", hostApp.normalizeUsername(userRecipe.getUsername().getValue()));

        }
    }

    /**
     * Acts only for a resolved principal. With create-all-incoming-groups on, it first syncs the
     * user's IdP groups, optionally removing non-IdP groups, and fails the login if the sync
     * returns false. It then applies managed groups and default groups from the filtered group
     * set, returning the input unchanged only when both succeed.
     */
    private SsoPostProcessingResult updateGroupMemberships(SsoPostProcessingResult ssoPostProcessingResult) {
        FederatedIdentityResponseEvaluationResult evaluationResult = ssoPostProcessingResult.getEvaluationResult();
        PrincipalEntry principalEntry = evaluationResult.getResolvedPrincipalEntry();
        IdpConfiguration idpConfiguration = evaluationResult.getIdpConfiguration();
        String usernameFromIdp = evaluationResult.getSearchedUsername();
        GroupEvaluation groupEvaluation = evaluationResult.getGroupEvaluation();
        if (userPrincipalExists(principalEntry) && principalEntry.getPrincipal().isPresent()) {
            Principal principal = principalEntry.getPrincipal().get();
            if (idpConfiguration.isCreateAllIncomingGroups()) {
                if (!groupEvaluation.syncUserIdpGroups(
                        hostApp,
                        principal,
                        idpConfiguration.isRemoveNonIdpGroupsFromUser(),
                        idpConfiguration.getFilteredGroupsForUser(usernameFromIdp, groupEvaluation.getAllIdpGroupNames(), hostApp))) {

                    String message = "Failed updating group memberships for user.";
                    return SsoPostProcessingResult.of(ssoPostProcessingResult)
                            .setMessage(message)
                            .setExitCondition(SsoPostProcessingResult.ExitCondition.LOGIN_FAILED)
                            .build();
                }
            }

            // This filtered set is computed again here and shared by the managed-group and
            // default-group calls.
            Set<String> defaultGroupsForUser = idpConfiguration.getFilteredGroupsForUser(usernameFromIdp, groupEvaluation.getAllIdpGroupNames(), hostApp);
            SetManagedGroupsResult setManagedGroupsResult = groupEvaluation.setManagedGroups(
                    hostApp,
                    principal,
                    defaultGroupsForUser);

            // Succeeds only when no add or remove result has code FAILED; one FAILED removal among
            // five successful adds makes this false.
            boolean setManagedGroupsSuccessful =
		    setManagedGroupsResult.getRemoveResults().stream().noneMatch(groupMembershipChangeResult -> groupMembershipChangeResult.code == GroupMembershipChangeResult.ResultCode.FAILED) &&
		    setManagedGroupsResult.getAddResults().stream().noneMatch(groupMembershipChangeResult -> groupMembershipChangeResult.code == GroupMembershipChangeResult.ResultCode.FAILED);

            // setDefaultGroups runs only when managed groups succeeded, because && short-circuits.
            if (setManagedGroupsSuccessful && groupEvaluation.setDefaultGroups(hostApp, principal, defaultGroupsForUser)) {
                return ssoPostProcessingResult;
            }

        }

        // Reached both when there is no principal and when the managed or default group update did
        // not succeed. In both cases processing continues rather than failing.
        String message = "Not syncing group memberships because user not found. Continue processing.";
        log.debug(message);
        return SsoPostProcessingResult.of(ssoPostProcessingResult)
                .setMessage(message)
                .setExitCondition(SsoPostProcessingResult.ExitCondition.CONTINUE_PROCESSING)
                .build();
    }

    /**
     * Tries the advanced JIT group rules by ascending priority. The first enabled rule with a
     * non-empty group list whose condition matches decides: LOGIN continues, ANONYMOUS_BROWSING
     * falls back, DENY fails. If no rule matches, the input result is returned as is.
     */
    private SsoPostProcessingResult handleAdvancedGroupRule(SsoPostProcessingResult ssoPostProcessingResult) {
        GroupEvaluation groupEvaluation = ssoPostProcessingResult.getEvaluationResult().getGroupEvaluation();
        java.util.List<JitGroupRule> rules = ssoPostProcessingResult.getIdpConfiguration().getAdvancedGroupRules();
        // List.sort sorts the list returned by the configuration in place; the sort is stable, so
        // rules of equal priority keep their configured order.
        rules.sort(Comparator.comparing(JitGroupRule::getPriority));

        // A null group evaluation or a null group set is treated as an empty list of IdP group
        // names.
        List<String> idpGroupNames = Option.of(groupEvaluation)
                .flatMap(evaluation -> Option.of(evaluation.getAllIdpGroupNames()))
                .map(List::ofAll)
                .getOrElse(List.empty());

        for (JitGroupRule rule : rules) {
            if (rule.getGroups().isEmpty() || !rule.isEnabled()) {
                continue;
            }

            List<String> ruleGroups = List.ofAll(rule.getGroups());

            boolean match;
            // IN matches when isListIntersection reports an overlap; NOT IN matches when it
            // reports none.
            if (rule.getComparisonType() == GroupComparisonType.IN) {
                // It is enough that one element matches
                match = ListParseUtils.isListIntersection(idpGroupNames, ruleGroups);
            } else {
                // "NOT IN": none of the elements may be in the intersection.
                match = !ListParseUtils.isListIntersection(idpGroupNames, ruleGroups);
            }

            if (!match) {
                continue;
            }

            // A result value outside these three cases leaves the switch, and the loop moves on to
            // the next rule.
            switch (rule.getResult()) {
                case LOGIN: {
	                return SsoPostProcessingResult.of(ssoPostProcessingResult)
		                .setExitCondition(SsoPostProcessingResult.ExitCondition.CONTINUE_PROCESSING)
		                .build();
                }
                case ANONYMOUS_BROWSING: {
                    return SsoPostProcessingResult.of(ssoPostProcessingResult)
                            .setExitCondition(SsoPostProcessingResult.ExitCondition.ANONYMOUS_BROWSING)
                            .build();
                }
                case DENY: {
                    return SsoPostProcessingResult.of(ssoPostProcessingResult)
                            .setExitCondition(SsoPostProcessingResult.ExitCondition.LOGIN_FAILED)
                            .setMessage("Login denied due to advanced group based JIT rules")
                            .build();
                }
            }
        }

        return ssoPostProcessingResult;
    }

    /**
     * Creates the account in the JIT directory when the recipe is complete and the required groups
     * are present, then records the new principal as FOUND. Missing required groups lead to
     * anonymous browsing when enabled, or to failure under ANY_GROUP or MATCHED_GROUPS. Any
     * exception during creation is logged with a random correlation ID and fails the login.
     */
    private SsoPostProcessingResult createUser(SsoPostProcessingResult ssoPostProcessingResult) {
        IdpConfiguration idpConfiguration = ssoPostProcessingResult.getIdpConfiguration();
        FederatedIdentityResponseEvaluationResult evaluationResult = ssoPostProcessingResult.getEvaluationResult();
        String usernameFromIdp = evaluationResult.getSearchedUsername();
        // Stays null when there is no JIT directory or when creation is skipped without failing;
        // it is set on the returned result as it is.
        PrincipalEntry principalEntry = null;
        Optional<Directory> jitDirectory = hostApp.findJitDirectory(idpConfiguration.getJitDirectory());
        UserRecipe userRecipe = evaluationResult.getUserRecipe();

        SsoPostProcessingResult.Builder ssoProcessingResultBuilder = SsoPostProcessingResult.of(ssoPostProcessingResult);

        if (jitDirectory.isPresent()) {
            Directory directory = jitDirectory.get();
            // A null or incomplete recipe fails before any write; the message comes from
            // ResponseEvaluator.
            if (userRecipe == null || !userRecipe.isComplete()) {
                String message = ResponseEvaluator.createUserRecipeErrorMessage(userRecipe);
                return ssoProcessingResultBuilder
                        .setMessage(message)
                        .setExitCondition(SsoPostProcessingResult.ExitCondition.LOGIN_FAILED)
                        .build();
            }

            // A user that does not exist should be created if allowed
            try {
                // The required-group check comes first, so a user lacking the required groups
                // never reaches the advanced rules.
                if (IdpConfManager.hasRequiredGroupsForCreationOrActivation(idpConfiguration, evaluationResult.getGroupEvaluation())) {
                    // Check whether the user has groups allowing login
                    if(idpConfiguration.getAutoCreateUserPolicy() == IdpConfiguration.AutoCreateUserPolicy.ADVANCED) {
                        // Same gate as in updateUser: a DENY or ANONYMOUS_BROWSING rule stops
                        // here, before the account is created.
                        ssoPostProcessingResult = handleAdvancedGroupRule(ssoPostProcessingResult);

                        // Directly return the result if it will not continue
                        if (ssoPostProcessingResult.getExitCondition() != SsoPostProcessingResult.ExitCondition.CONTINUE_PROCESSING) {
                            return ssoPostProcessingResult;
                        }
                    }

                    addUser(userRecipe, directory, idpConfiguration, usernameFromIdp, evaluationResult.getGroupEvaluation());
                    // Resolves the account just created, or the existing one when addUser only
                    // logged a duplicate.
                    principalEntry = new PrincipalEntry(userManager.resolve(userRecipe.getUsername().getValue()), PrincipalEntry.UserState.FOUND);
                    log.debug("Created account for IDP user " + userRecipe.getUsername());

                } else {
	// Required groups for creation or activation not present:
	// decide whether to anonymously login or fail the login with an error because user was not created
	if (idpConfiguration.isSsoProtectedAnonymousBrowsingEnabled()) {
	    // Anonymous browsing takes precedence over the policy-specific failures below.
	    return ssoProcessingResultBuilder
		    .setMessage("Not creating user due to required groups. Fallback anonymous browsing")
		    .setExitCondition(SsoPostProcessingResult.ExitCondition.ANONYMOUS_BROWSING)
		    .build();
	    }

	    // Any group is required
	    if(idpConfiguration.getAutoCreateUserPolicy() == IdpConfiguration.AutoCreateUserPolicy.ANY_GROUP) {
		// Under ANY_GROUP or MATCHED_GROUPS the login fails with a policy-specific message. Any
		// other policy without anonymous browsing falls through and continues with a null
		// principal entry.
		String message = "Account could not be created. User did not have any groups in the response from " + idpConfiguration.getName();
		return ssoProcessingResultBuilder
			.setMessage(message)
			.setExitCondition(SsoPostProcessingResult.ExitCondition.LOGIN_FAILED)
			.build();
		    }

	    // Matched groups are required
	    if(idpConfiguration.getAutoCreateUserPolicy() == IdpConfiguration.AutoCreateUserPolicy.MATCHED_GROUPS) {
		String message = "Account could not be created. User did not have any matched auto create groups in the user info endpoint from " + idpConfiguration.getName();
		return ssoProcessingResultBuilder
			.setMessage(message)
			.setExitCondition(SsoPostProcessingResult.ExitCondition.LOGIN_FAILED)
			.build();
		    }
	}
	} catch(Exception e) {
            // The UUID appears in both the returned message and the error log, so a failure shown
            // to the user can be matched to its stack trace.
            UUID uuid = UUID.randomUUID();

            String message = "Failed creating account for IDP user "
                    + userRecipe.getUsername().getValue()
                    + " in directory \"" + directory.getName() + "\" "
                    + "(Log correlation ID: " + uuid + "). "
                    + idpConfiguration.getMessageIfJitDirIsAD(userRecipe, hostApp);
            log.error(message, e);
            return ssoProcessingResultBuilder
                    .setMessage(message)
                    .setExitCondition(SsoPostProcessingResult.ExitCondition.LOGIN_FAILED)
                    .build();
            }
        }
        // Reached after a successful creation, when there is no JIT directory, or when creation
        // was skipped under a policy other than ANY_GROUP or MATCHED_GROUPS.
        return ssoProcessingResultBuilder
                .setPrincipalEntry(principalEntry)
                .setExitCondition(SsoPostProcessingResult.ExitCondition.CONTINUE_PROCESSING)
                .build();
    }

    /**
     * IDs are compared with equals, so an update requires the user to have resolved in exactly the
     * configured JIT directory.
     */
    private boolean userDirectoryMatchesJitDirectory(Directory directory, FederatedIdentityResponseEvaluationResult evaluationResult) {
        return directory.getId().equals(evaluationResult.getResolvedUserDirectory().getId());
    }

    /**
     * Decides whether the user should be updated or created by just-in-time provisioning,
     * or fails the login if JIT policies are configured without a JIT directory.
     * @param ssoPostProcessingResult the result of the previous post-processing steps
     */
    SsoPostProcessingResult evaluateJitPolicies(SsoPostProcessingResult ssoPostProcessingResult) {
        // Decides in this order: update, create, configuration error, skip. Update needs a
        // resolved principal and create needs a missing one, so at most one of them is chosen.
        FederatedIdentityResponseEvaluationResult evaluationResult = ssoPostProcessingResult.getEvaluationResult();
        IdpConfiguration idpConfiguration = ssoPostProcessingResult.getIdpConfiguration();
        PrincipalEntry principalEntry = evaluationResult.getResolvedPrincipalEntry();

        Optional<Directory> jitDirectory = hostApp.findJitDirectory(idpConfiguration.getJitDirectory());

        // This branch and the create branch set only the side effect and keep the exit condition
        // from the earlier step.
        if (shouldDoJitUpdateUser(jitDirectory, evaluationResult, principalEntry, idpConfiguration)) {
            return SsoPostProcessingResult.of(ssoPostProcessingResult)
                    .setJitSideEffect(SsoPostProcessingResult.SsoJitSideEffect.UPDATE_USER)
                    .build();
        }

        if (shouldDoJitCreateUser(jitDirectory, idpConfiguration, principalEntry)) {
            return SsoPostProcessingResult.of(ssoPostProcessingResult)
                    .setJitSideEffect(SsoPostProcessingResult.SsoJitSideEffect.CREATE_USER)
                    .build();
        }

        // JIT directory not set but JIT policy is configured
        if (!jitDirectory.isPresent() && hasJitPoliciesConfigured(idpConfiguration)) {
            // Any JIT policy without a resolvable JIT directory fails the login, even for a user
            // who already exists.
            String errorMessage = String.format("Could not create, activate or update user %s with Just-in-time provisioning (JIT). JIT directory is not specified.", evaluationResult.getSearchedUsername());
            log.error(errorMessage);
            return SsoPostProcessingResult.of(ssoPostProcessingResult)
                    .setMessage(errorMessage)
                    .setExitCondition(SsoPostProcessingResult.ExitCondition.LOGIN_FAILED)
                    .build();

        }

        String message = "Skipping JIT  provisioning.";
        log.debug(message);
        // Also reached with a JIT directory when no branch applies. Examples are an existing user
        // in another directory or without an update policy, and a missing user without the CREATE
        // policy.
        return SsoPostProcessingResult.of(ssoPostProcessingResult)
                .setMessage(message)
                .setExitCondition(SsoPostProcessingResult.ExitCondition.CONTINUE_PROCESSING)
                .setJitSideEffect(SsoPostProcessingResult.SsoJitSideEffect.NONE)
                .build();
    }

    /**
     * Needs a JIT directory, no resolved principal and the CREATE policy; the activation policy
     * plays no part here.
     */
    private static boolean shouldDoJitCreateUser(Optional<Directory> jitDirectory, IdpConfiguration idpConfiguration, PrincipalEntry principalEntry) {
        return jitDirectory.isPresent()
                && !userPrincipalExists(principalEntry)
                && idpConfiguration.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE;
    }

    /**
     * A null entry or one without a principal counts as no user.
     */
    private static boolean userPrincipalExists(PrincipalEntry principalEntry) {
        return principalEntry != null && principalEntry.getPrincipal().isPresent();
    }

    /**
     * True when any of the four JIT policies is on; it differs from
     * hasJitUpdateUserPolicyConfigured only by also counting CREATE.
     */
    private static boolean hasJitPoliciesConfigured(IdpConfiguration idpConfiguration) {
        return idpConfiguration.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE ||
                idpConfiguration.getUserUpdateNamePolicy() == IdpConfiguration.UserUpdateNamePolicy.UPDATE_NAME ||
                idpConfiguration.getUserUpdateEmailPolicy() == IdpConfiguration.UserUpdateEmailPolicy.UPDATE_EMAIL ||
                idpConfiguration.getUserActivatePolicy() == IdpConfiguration.UserActivatePolicy.ACTIVATE;
    }

    /**
     * The conditions short-circuit in order, so jitDirectory.get() and the resolved-directory
     * comparison run only after the directory and principal checks have passed.
     */
    private boolean shouldDoJitUpdateUser(Optional<Directory> jitDirectory, FederatedIdentityResponseEvaluationResult evaluationResult, PrincipalEntry principalEntry, IdpConfiguration idpConfiguration) {
        return jitDirectory.isPresent()
                && userPrincipalExists(principalEntry)
                && userDirectoryMatchesJitDirectory(jitDirectory.get(), evaluationResult)
                && isUserStateFoundOrInactive(principalEntry)
                && hasJitUpdateUserPolicyConfigured(idpConfiguration);
    }

    /**
     * Only the update policies count: name, email or activation.
     */
    private static boolean hasJitUpdateUserPolicyConfigured(IdpConfiguration idpConfiguration) {
        return idpConfiguration.getUserUpdateNamePolicy() == IdpConfiguration.UserUpdateNamePolicy.UPDATE_NAME ||
                idpConfiguration.getUserUpdateEmailPolicy() == IdpConfiguration.UserUpdateEmailPolicy.UPDATE_EMAIL ||
                idpConfiguration.getUserActivatePolicy() == IdpConfiguration.UserActivatePolicy.ACTIVATE;
    }

    /**
     * Any state other than FOUND or INACTIVE rules out an update, even when a principal is
     * present.
     */
    private static boolean isUserStateFoundOrInactive(PrincipalEntry principalEntry) {
        return principalEntry.getUserState() == PrincipalEntry.UserState.FOUND ||
                principalEntry.getUserState() == PrincipalEntry.UserState.INACTIVE;
    }
}
