/*
 * Bitbucket adapter for the shared cleanup and login layer in DefaultCleanupHostAppV1. It tells
 * that layer which paths are the login and logout pages, how users map to external ids, how large
 * the license is and where the Kerberos home directory lives. The constructor uses reflection on
 * the parent class loader to find Spring Security's SecurityContextHolder.clearContext and
 * Bitbucket's internal CrowdControl, and if either is missing the bean is not created.
 * invalidateSession clears that security context before delegating to the superclass. License
 * capacity is also read by reflection and falls back to -1.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.model.user.InternalUser;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.extras.api.bitbucket.BitbucketServerLicense;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.UnifiedLicenseInfo;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserCleanupResultV1;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BitbucketComponent
public class BitbucketCleanupHostApp<U extends UserCleanupResultV1> extends DefaultCleanupHostAppV1<U> {
    /**
     * Static clearContext method, resolved once in the constructor and invoked with a null target.
     */
    private final Method clearSecurityContextHolderMethod;
    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * CrowdControl component found at construction, paired with its setUserAttribute method below.
     */
    private final Object crowdControl;

    /**
     * User attribute that resetCaptchaOnSsoLogin sets back to 0.
     */
    public final static String FAILED_AUTHENTICATION_ATTEMPT_COUNT = "failedAuthenticationAttemptCount";
    private final Method crowdControlSetUserAttributeMethod;

    /**
     * Fetched through ComponentLocator in the constructor rather than passed in as a parameter.
     */
    LicenseService licenseService;

    public BitbucketCleanupHostApp(TransactionTemplate transactionTemplate,
                                   ApplicationProperties applicationProperties,
                                   AuthenticationListener authenticationListener,
                                   EventPublisher eventPublisher,
                                   AuthenticationController authenticationController,
                                   CrowdDirectoryService crowdDirectoryService,
                                   CrowdService crowdService, KerbConfManager kerbConfManager, JsonWrapper jsonWrapper) {
        super(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, crowdDirectoryService, crowdService, kerbConfManager, jsonWrapper);
        Object crowdControl = null;
        Method crowdControlSetUserAttributeMethod = null;
        try {
            // These classes are resolved through the parent of this plugin class's loader, not the
            // plugin's own loader.
            ClassLoader loader = getClass().getClassLoader().getParent();
            Class<?> clazz = loader.loadClass("org.springframework.security.core.context.SecurityContextHolder");
            this.clearSecurityContextHolderMethod = clazz.getMethod("clearContext");
            Class<?> crowdControlClass = loader.loadClass("com.atlassian.stash.internal.crowd.CrowdControl");
            crowdControl = ComponentLocator.getComponent(crowdControlClass);
            crowdControlClass.getDeclaredMethods();
            crowdControlSetUserAttributeMethod = crowdControlClass.getMethod("setUserAttribute", User.class, String.class, Object.class);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            // A missing class or method aborts construction, so the component never starts
            // half-initialised.
            throw new RuntimeException("Could not load class", e);
        }
        // The locals are copied here because final fields must be assigned exactly once, after the
        // try block.
        this.crowdControl = crowdControl;
        this.crowdControlSetUserAttributeMethod = crowdControlSetUserAttributeMethod;
        this.licenseService = ComponentLocator.getComponent(LicenseService.class);
    }

    @Override
    public String getLastLoginMillisFromUserWithAttributes(UserWithAttributes user) {
        // Uses the same attribute key that getLastLoginParameter returns.
        return user.getValue("lastAuthenticationTimestamp");
    }

    @Override
    public boolean isPageWithLoginForm(HttpServletRequestFacade req) {
        // "/mvc/login" also counts as a page with a login form, but isMainLoginPage accepts only
        // "/login"; both comparisons are case-sensitive.
        return isMainLoginPage(req) || HttpUrlUtils.getInternalPath(req).equals("/mvc/login");
    }

    @Override
    public boolean isMainLoginPage(HttpServletRequestFacade request) {
        String internalPath = HttpUrlUtils.getInternalPath(request);
        return internalPath.equals("/login");
    }

    @Override
    public Map<String, String> mapNameToExternalId(List<User> userBatch, Map<String, String> userData) {
        // An empty batch returns the map untouched. Otherwise the first user's exact class decides
        // the cast for the whole batch, so the batch must be all InternalUser or all
        // TimestampedUser. Existing entries are kept, and a repeated name overwrites its earlier
        // id.
        if (userBatch.size() == 0) {
            return userData;
        }
        else if (!userBatch.get(0).getClass().equals(InternalUser.class)) {
            userBatch.forEach(user -> userData.put(user.getName(), ((TimestampedUser) user).getExternalId()));
        }
        else {
            userBatch.forEach(user -> userData.put(user.getName(), ((InternalUser) user).getExternalId()));
        }
        return userData;
    }

    @Override
    public boolean isProductMatch(String product) {
        // Case-insensitive, so "Bitbucket" and "BITBUCKET" both match.
        return StringUtils.equalsIgnoreCase("bitbucket", product);
    }

    @Override
    public String getLoginPage() {
        return "/login";
    }

    @Override
    public String getLogoutPage() { return "/logout"; }

    @Override
    public boolean isLogoutPage(HttpServletRequestFacade req) {
        // Unlike the login checks, this comparison ignores case, so "/LOGOUT" also counts.
        return getLogoutPage().equalsIgnoreCase(HttpUrlUtils.getInternalPath(req));
    }

    @Override
    public String getDefaultAdminGroupName() {
        // Returns null unless a group named exactly "stash-administrators" is among all groups.
        if (getAllGroups().stream().anyMatch(group -> group.getName().equals("stash-administrators"))) {
            return "stash-administrators";
        }
        return null;
    }

    @Override
    public UnifiedLicenseInfo getLicenseSize() {
        UnifiedLicenseInfo unifiedLicenseInfo = new UnifiedLicenseInfo();
        int totalBillableUsers = licenseService.getLicensedUsersCount();
        unifiedLicenseInfo.setTotalBillableUsers(totalBillableUsers);

        // Get maximum number of users through reflection
        BitbucketServerLicense bitbucketServerLicense = null;
        // With no license present, the maximum user count is reported as -1, meaning unknown.
        if (licenseService.isPresent()) {
            bitbucketServerLicense = licenseService.get();
        }

        if (bitbucketServerLicense == null) {
            unifiedLicenseInfo.setMaximumNumberOfUsers(-1);
            return unifiedLicenseInfo;
        }
        try {
            ClassLoader loader = getClass().getClassLoader().getParent();
            // The method is looked up through the parent loader. A result that is not an Integer,
            // or any reflection failure, gives -1; failures are logged only at debug.
            Class<?> bitbucketServerLicenseClass = loader.loadClass("com.atlassian.extras.api.bitbucket.BitbucketServerLicense");
            Method getMaximumNumberOfUsersMethod = bitbucketServerLicenseClass.getMethod("getMaximumNumberOfUsers");
            Object maxUsersObj = getMaximumNumberOfUsersMethod.invoke(bitbucketServerLicense);
            int maximumNumberOfUsers = maxUsersObj instanceof Integer ? (int) maxUsersObj : -1;
            unifiedLicenseInfo.setMaximumNumberOfUsers(maximumNumberOfUsers);
        }
        catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            log.debug("Could not get maximum number of users from BitbucketServerLicense", e);
            unifiedLicenseInfo.setMaximumNumberOfUsers(-1);
        }
        return unifiedLicenseInfo;
    }

    @Override
    public Set<String> getUserApplicationRoles(Principal user) {
        // Every user gets the same single role, whoever they are.
        Set<String> strings = new HashSet<>();
        strings.add("bitbucket-user");
        return strings;
    }

    @Override
    public boolean shouldLoginManually(HttpServletRequestFacade req, HttpServletResponseFacade res) {
        String contextPath = req.getContextPath();
        String requestURI = req.getRequestURI();
        // Strips the context path, e.g. context "/bb" with URI "/bb/login" leaves "/login". The
        // result is true only for that page when neither "next" nor "nextUrl" is present.
        String r = requestURI.substring(contextPath.length());
        return r.equals("/login") && req.getParameter("next") == null && req.getParameter("nextUrl") == null;
    }

    @Override
    public void invalidateSession(HttpServletResponseFacade res, HttpServletRequestFacade req) {
        try {
            // If this fails, the exception stops the method before the superclass invalidates the
            // session.
            clearSecurityContextHolderMethod.invoke(null);
        }
        catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException("Failed to invoke SecurityContextHolder.clearContext", e);
        }
        super.invalidateSession(res, req);
    }

    /**
     * Looks up CrowdControl through the class loader of UserAdminService and sets the user's
     * failed-attempt count to 0L. Reflection errors are logged at warn and swallowed, so a login
     * is not blocked by them.
     */
    private void resetCaptchaOnSsoLogin(Principal user) {
        try {
            log.debug("Resetting captcha for user {} during SSO login.", user.getName());
            Object crowdControl = ComponentLocator.getComponent(
                    UserAdminService.class.getClassLoader().loadClass("com.atlassian.stash.internal.crowd.CrowdControl")
            );
            Method setUserAttribute = crowdControl.getClass().getMethod("setUserAttribute", User.class, String.class, Object.class);
            setUserAttribute.invoke(crowdControl, crowdService.getUser(user.getName()), FAILED_AUTHENTICATION_ATTEMPT_COUNT, 0L);
        }
        catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            log.warn("Problem resetting capthca on SSO login", e);
        }
    }

    /**
     * Reads the private "id" field declared in the principal's direct superclass. A missing field
     * becomes a RuntimeException.
     */
    Integer getUserId(Principal user) {
        try {
            Field id = user.getClass().getSuperclass().getDeclaredField("id");
            id.setAccessible(true);
            return (Integer) id.get(user);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getLastLoginParameter() {
        return "lastAuthenticationTimestamp";
    }

    @Override
    public File getHomeDirectory() {
        // Prefers <home>/kerberos when it exists. Otherwise it returns <home>/shared/kerberos
        // without checking that this one exists.
        File localHome = new File(applicationProperties.getHomeDirectory(), "kerberos");
        if (localHome.exists()) {
            return localHome;
        } else {
            return new File(applicationProperties.getHomeDirectory() + "/shared/", "kerberos");
        }
    }

    @Override
    public boolean isRestApiExcluded(String r) {
        // Mirroring and SSH REST paths are excluded in addition to whatever the superclass already
        // excludes.
        return r.startsWith("/rest/mirroring/") || r.startsWith("/rest/ssh/") || super.isRestApiExcluded(r);
    }
}
