/*
 * Adapts the shared cleanup host-app behaviour to Bitbucket by supplying its login and logout
 * paths, product name, admin group, last-login attribute, Kerberos home directory and extra
 * excluded REST prefixes. At construction it uses reflection to load Spring Security's
 * SecurityContextHolder and Bitbucket's CrowdControl through the parent class loader, so a missing
 * class or method stops the component from being created. invalidateSession invokes the cached
 * clearContext handle before delegating to the superclass. Principal-specific helpers also use
 * reflection: one reads a private id field, and one resets the failed-login counter.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.model.user.InternalUser;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.UnifiedLicenseInfo;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserCleanupResultV1;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The scanner annotation registers this as a Bitbucket component, and the type parameter lets
 * subclasses fix the REST result version, as the V2 subclass does.
 */
@BitbucketComponent
public class BitbucketCleanupHostApp<U extends UserCleanupResultV1> extends DefaultCleanupHostApp<U> {

    /**
     * Reflective handle to the static SecurityContextHolder.clearContext, resolved once at
     * construction so invalidateSession can call it with a null target.
     */
    private final Method clearSecurityContextHolderMethod;
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final Object crowdControl;

    /**
     * Crowd user attribute key whose value resetCaptchaOnSsoLogin sets to 0L.
     */
    public static final String FAILED_AUTHENTICATION_ATTEMPT_COUNT = "failedAuthenticationAttemptCount";
    private final Method crowdControlSetUserAttributeMethod;

    public BitbucketCleanupHostApp(TransactionTemplate transactionTemplate, ApplicationProperties applicationProperties, AuthenticationListener authenticationListener, EventPublisher eventPublisher, AuthenticationController authenticationController, CrowdDirectoryService crowdDirectoryService, CrowdService crowdService, KerbConfManager kerbConfManager, JsonWrapper jsonWrapper) {
        super(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, crowdDirectoryService, crowdService, kerbConfManager, jsonWrapper);
        Method crowdControlSetUserAttributeMethod;
        Object crowdControl;
        try {
            // Host classes are resolved through the parent of this plugin's class loader rather
            // than through the plugin's own loader.
            ClassLoader loader = getClass().getClassLoader().getParent();
            Class<?> clazz = loader
                    .loadClass("org.springframework.security.core.context.SecurityContextHolder");
            clearSecurityContextHolderMethod = clazz.getMethod("clearContext");

            Class<?> crowdControlClass = loader.loadClass("com.atlassian.stash.internal.crowd.CrowdControl");
            crowdControl = ComponentLocator.getComponent(crowdControlClass);
            crowdControlClass.getDeclaredMethods();
            // The lookup needs the exact parameter types (User, String, Object); otherwise
            // NoSuchMethodException is thrown and construction fails.
            crowdControlSetUserAttributeMethod = crowdControlClass.getMethod("setUserAttribute", User.class, String.class, Object.class);

        } catch (ClassNotFoundException | NoSuchMethodException e) {
            // Wrapping the checked lookup errors in an unchecked exception makes a missing class
            // or method fail component creation instead of failing later.
            throw new RuntimeException("Could not load class", e);
        }
        this.crowdControl = crowdControl;
        this.crowdControlSetUserAttributeMethod = crowdControlSetUserAttributeMethod;
    }

    @Override
    public String getLastLoginMillisFromUserWithAttributes(UserWithAttributes user) {
        // Returns the stored attribute string without parsing it; the key is the same one
        // getLastLoginParameter reports.
        return user.getValue("lastAuthenticationTimestamp");
    }

    @Override
    public boolean isPageWithLoginForm(HttpServletRequest req) {
        // Two paths count as login-form pages, the main /login and /mvc/login, and both are
        // compared case-sensitively.
        return isMainLoginPage(req) || HttpUrlUtils.getInternalPath(req).equals("/mvc/login") ;
    }

    @Override
    public boolean isMainLoginPage(HttpServletRequest request) {
        String internalPath = HttpUrlUtils.getInternalPath(request);
        return internalPath.equals("/login");
    }

    @Override
    public Map<String, String> mapNameToExternalId(List<com.atlassian.crowd.embedded.api.User> userBatch, Map<String, String> userData) {
        // An empty batch returns userData unchanged, which also keeps get(0) below from failing.
        if (userBatch.size() == 0) {
            return userData;
        }
        // Only the first user's exact class chooses the cast for the whole batch, so the batch is
        // expected to hold one user type; names are put into the caller's map, which is also
        // returned.
        if (!userBatch.get(0).getClass().equals(InternalUser.class)) {
            userBatch.forEach(u -> userData.put(u.getName(), ((TimestampedUser) u).getExternalId()));
        } else {
            userBatch.forEach(u -> userData.put(u.getName(), ((InternalUser) u).getExternalId()));
        }
        return userData;
    }

    @Override
    public boolean isProductMatch(String product) {
        // Null-safe and case-insensitive, so "Bitbucket" matches and a null product gives false.
        return StringUtils.equalsIgnoreCase("bitbucket", product);
    }

    @Override
    public String getLoginPage() {
        return "/login";
    }

    @Override
    public String getLogoutPage() {
        return "/logout";
    }

    @Override
    public boolean isLogoutPage(HttpServletRequest req) {
        // Unlike isMainLoginPage this check ignores case, so "/LOGOUT" also matches.
        return getLogoutPage().equalsIgnoreCase(HttpUrlUtils.getInternalPath(req));
    }

    @Override
    public String getDefaultAdminGroupName() {
        // Returns null unless some group is named exactly "stash-administrators"; the match is
        // case-sensitive.
        if (getAllGroups().stream().anyMatch(group -> group.getName().equals("stash-administrators"))) {
            return "stash-administrators";
        }
        return null;
    }

    @Override
    public UnifiedLicenseInfo getLicenseSize() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Set<String> getUserApplicationRoles(Principal user) {
        // Every principal gets the same single role, returned in a new mutable set on each call.
        Set<String> strings = new HashSet<>();
        strings.add("bitbucket-user");
        return strings;
    }

    @Override
    public boolean shouldLoginManually(HttpServletRequest req, HttpServletResponse res) {
        // The context path is stripped first: with context "/bitbucket" and URI "/bitbucket/login"
        // the result is "/login", and a manual login is chosen only when neither next nor nextUrl
        // is present.
        String r = req.getRequestURI().substring(req.getContextPath().length());
        return r.equals("/login") && req.getParameter("next") == null && req.getParameter("nextUrl") == null;
    }

    @Override
    public void invalidateSession(HttpServletResponse res, HttpServletRequest req) {
        try {
            // Spring's security context is cleared before the superclass ends the session; a
            // reflection failure is rethrown unchecked.
            clearSecurityContextHolderMethod.invoke(null);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException("Failed to invoke SecurityContextHolder.clearContext", e);
        }
        super.invalidateSession(res, req);
    }

    /**
     * Sets the user's failed-authentication count to 0L through CrowdControl; any reflection
     * failure is only logged, so the login goes on.
     */
    private void resetCaptchaOnSsoLogin(Principal user) {
        try {
            log.debug("Resetting captcha for user {} during SSO login.", user.getName());
            // CrowdControl is resolved here through the class loader of Bitbucket's
            // UserAdminService.
            Object crowdControl = ComponentLocator.getComponent(UserAdminService.class.getClassLoader().loadClass("com.atlassian.stash.internal.crowd.CrowdControl"));
            Method setUserAttribute = crowdControl.getClass().getMethod("setUserAttribute", User.class, String.class, Object.class);
            setUserAttribute.invoke(crowdControl, crowdService.getUser(user.getName()), FAILED_AUTHENTICATION_ATTEMPT_COUNT, 0L);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            log.warn("Problem resetting capthca on SSO login", e);
        }
    }

    /**
     * Reads the private Integer field "id" declared on the principal's direct superclass; if that
     * class declares no such field, a RuntimeException is thrown.
     */
    Integer getUserId(Principal user) {
        try {
            Field id = user.getClass().getSuperclass().getDeclaredField("id");
            id.setAccessible(true);
            return ((Integer) id.get(user));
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
        // Prefers <home>/kerberos when it exists; for example, home /var/bb gives /var/bb/kerberos
        // if present, otherwise /var/bb/shared/kerberos, which is returned without checking that
        // it exists.
        File localHome = new File(applicationProperties.getHomeDirectory(), "kerberos");
        if(localHome.exists()) {
            return localHome;
        }
        return new File(applicationProperties.getHomeDirectory() + "/shared/", "kerberos");
    }

    @Override
    public boolean isRestApiExcluded(String uri) {
        // Plain prefix checks on top of the superclass exclusions, so "/rest/ssh/keys" is excluded
        // but "/rest/ssh" without a trailing slash falls through to the superclass.
        return uri.startsWith("/rest/mirroring/") || uri.startsWith("/rest/ssh/") || super.isRestApiExcluded(uri);
    }
}
