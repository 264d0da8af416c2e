/*
 * Admin page that controls who may still use username-and-password login. GET either answers a
 * group search with JSON, when a query parameter is present, or renders disableLogin.vm. POST
 * saves two prevention flags, edits one of two group lists (allow or disallow), sets the allowed
 * attribute on every active user directory and redirects. Which list is non-empty decides the mode
 * shown. Rendering also works out whether the signed-in admin would still pass these rules, so the
 * page can warn them.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.utils.CookieUtil;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.GroupSearchUtil;
import org.obredor.atlaskerb.velocity.model.DirectoryDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisableTraditionalLoginServlet extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    /**
     * Used both as a session attribute name and as a cookie name; the page counts either one being
     * present as a sign of a traditional login.
     */
    public static final String HAS_USED_TRADITIONAL_LOGIN = "hasUsedTraditionalLogin";
    private final Logger log = LoggerFactory.getLogger(DisableTraditionalLoginServlet.class);

    @Inject
    public DisableTraditionalLoginServlet(RequireAdminServletDependencyBucket bucket, @ComponentImport PluginAccessor pluginAccessor) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // A query parameter turns the request into a group search answered with JSON; no page is
        // rendered then.
        String query = req.getParameter("query");
        if (query != null) {
            GroupSearchUtil.printGroupsAsJson(resp, query, userManager);
        } else {
            buildModelAndRenderTemplate(req, resp, new HashMap<>());
        }

    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        super.doPostKsso(req, resp);

        // Unchecked checkboxes send nothing, so a missing parameter stores false.
        kerbConfManager.setTraditionalLoginPrevented(Objects.equals("on", req.getParameter("licensedTraditionalLoginPrevented")));
        kerbConfManager.setTraditionalLoginJsmPrevented(Objects.equals("on", req.getParameter("unlicensedTraditionalLoginPrevented")));

        String addGroup = StringUtils.trim(req.getParameter("addGroup"));
        String removeGroup = req.getParameter("removeGroup");
        // The value "usersInGroupsSelected" picks allow mode; any other value, or none, picks
        // disallow mode. If the other mode's list is non-empty, its empty method is called and the
        // result is written to the chosen list before the add and remove.
        if ("usersInGroupsSelected".equals(req.getParameter("usersInGroups"))) {
            if (!kerbConfManager.getDisallowTraditionalLoginGroups().isEmpty()) {
                kerbConfManager.setAllowTraditionalLoginGroups(kerbConfManager.emptyDisallowTraditionalLoginGroups());
            }
            // Add is applied before remove in the same request, and a blank group name is ignored.
            if (StringUtils.isNotBlank(addGroup)) {
                kerbConfManager.addAllowTraditionalLoginGroups(addGroup);
            }
            if (StringUtils.isNotBlank(removeGroup)) {
                kerbConfManager.removeAllowTraditionalLoginGroups(removeGroup);
            }

        } else {
            if (!kerbConfManager.getAllowTraditionalLoginGroups().isEmpty()) {
                kerbConfManager.setDisallowTraditionalLoginGroups(kerbConfManager.emptyAllowTraditionalLoginGroups());
            }
            if (StringUtils.isNotBlank(addGroup)) {
                kerbConfManager.addDisallowTraditionalLoginGroups(addGroup);
            }
            if (StringUtils.isNotBlank(removeGroup)) {
                kerbConfManager.removeDisallowTraditionalLoginGroups(removeGroup);
            }
        }

        // The cache is cleared first, so the loop sees current directories and attributes rather
        // than cached copies.
        userLookupService.invalidateDirectoriesCache();
        // Every active directory is rewritten on each POST. Its attribute becomes "true" only when
        // the checkbox named with its id sent "on"; otherwise it is set to "false".
        for (Directory directory : userLookupService.getActiveUserDirectories()) {
            String enableButton = req.getParameter("traditionalLoginEnable" + directory.getId());
            try {
                ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
                // Attributes are copied into a mutable map so the one key can change while all
                // others stay; the map then goes on a builder seeded from the existing directory.
                HashMap<String, String> attrs = new HashMap<>(directory.getAttributes());
                if ("on".equals(enableButton)) {
                    attrs.put("ksso.traditional.login.allowed", "true");
                } else {
                    attrs.put("ksso.traditional.login.allowed", "false");
                }
                builder.setAttributes(attrs);
                hostApp.getCrowdDirectoryService().updateDirectory(builder.toDirectory());

            } catch (UnsupportedOperationException u) {
                log.error(ErrorUtils.createErrorMessage("KSSO-X7O8L3EC10", "Unable to update directory " + directory.getName()), u);
            }
        }

        // Redirecting after the save means a browser refresh repeats a GET, not the POST.
        resp.sendRedirect("disableLogin");

    }

    private void buildModelAndRenderTemplate(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> additionalData) throws IOException {
        Map<String, Object> model = buildModel(req);

        model.putAll(additionalData);

        resp.setContentType("text/html");

        renderer.render("templates/atlaskerb/disableLogin.vm", model, resp.getWriter());
    }

    private Map<String, Object> buildModel(HttpServletRequestFacade req) {
        Map<String, Object> model = newModel(req);
        newModel(req);
        model.put("topMenu", "dashboard");
        model.put("menuItem", "disableLogin");

        model.put("licensedTraditionalLoginPrevented", kerbConfManager.isTraditionalLoginPrevented());
        model.put("unlicensedTraditionalLoginPrevented", kerbConfManager.isTraditionalLoginJsmPrevented());
        model.put("homeDirectory", kerbConfManager.getKerberosHomeDirectoryPath());
        model.put("isJsmInstalled", kerbConfManager.isJsmInstalled());
        model.put("showInfoBoxOnJsmLogin", kerbConfManager.isShowInfoBoxOnJsmLogin());

        model.put("directories", userLookupService.getVelocityCompatibleActiveUserDirectories());
        model.put("KSSO_TRADITIONAL_LOGIN_ALLOWED", "ksso.traditional.login.allowed");
        // A non-empty disallow list means disallow mode; when both lists are empty, the page shows
        // allow mode.
        if (!kerbConfManager.getDisallowTraditionalLoginGroups().isEmpty()) {
            model.put("allowGroupsSelected", false);
            model.put("groups", kerbConfManager.getDisallowTraditionalLoginGroups());
        } else {
            model.put("allowGroupsSelected", true);
            model.put("groups", kerbConfManager.getAllowTraditionalLoginGroups());
        }

        prepareAdminWarningIfUsernameLoginWasUsed(req, model);

        return model;
    }

    /**
     * Works out whether the signed-in admin would keep traditional login, either through their
     * directory or through the group rules, and asks for a warning when neither applies.
     */
    private void prepareAdminWarningIfUsernameLoginWasUsed(HttpServletRequestFacade req, Map<String, Object> model) {
        String loggedInUsername = Option.of(userManager.getRemoteUser(req))
                .map(UserProfile::getUsername)
                .getOrNull();

        boolean currentAdminInAnyEnabledDir = false;
        Directory userDir = null;
        // Only the first active directory in which the user resolves counts. The labeled break
        // stops there, so if that directory is not marked "true" this check is false, even when a
        // later directory is marked.
        dirs: if (loggedInUsername != null) {
            for (Directory dir : userLookupService.getActiveUserDirectories()) {
                if (userLookupService.resolveUserInDirectory(dir, loggedInUsername, true).getPrincipal().isPresent()) {
                    currentAdminInAnyEnabledDir = Objects.equals(dir.getAttributes().get("ksso.traditional.login.allowed"), "true");
                    userDir = dir;
                    break dirs;
                }
            }
        }

        boolean currentAdminInAnyEnabledGroup;
        if (!kerbConfManager.getDisallowTraditionalLoginGroups().isEmpty()) {
            model.put("allowGroupsSelected", false);
            model.put("groups", kerbConfManager.getDisallowTraditionalLoginGroups());
            // In disallow mode the admin passes when in none of the listed groups; in allow mode,
            // when in at least one. For example, an allow list [admins] with the admin in admins
            // gives true, and a disallow list [contractors] with the admin outside it also gives
            // true.
            currentAdminInAnyEnabledGroup = kerbConfManager.getDisallowTraditionalLoginGroups().stream()
                    .noneMatch(g -> hostApp.isUserInGroup(loggedInUsername, g));
        } else {
            model.put("allowGroupsSelected", true);
            model.put("groups", kerbConfManager.getAllowTraditionalLoginGroups());
            currentAdminInAnyEnabledGroup = kerbConfManager.getAllowTraditionalLoginGroups().stream()
                    .anyMatch(g -> hostApp.isUserInGroup(loggedInUsername, g));
        }

        List<String> userGroups = hostApp.getAllGroups().stream()
                .map(Group::getName)
                .filter(group -> hostApp.isUserInGroup(loggedInUsername, group))
                .collect(Collectors.toList());

        // True when the session holds the attribute or, failing that, the request carries the
        // cookie; no session is created if none exists.
        boolean hasUsedTraditionalLogin = Option.of(req.getSessionKsso(false))
                .flatMap(s -> Option.of(s.getAttribute(HAS_USED_TRADITIONAL_LOGIN)))
                .orElse(Option.of(CookieUtil.getCookie(req, HAS_USED_TRADITIONAL_LOGIN)))
                .isDefined();

        model.put("displayPreventTraditionalLoginWarning", !currentAdminInAnyEnabledGroup && !currentAdminInAnyEnabledDir);
        model.put("userDir", DirectoryDto.from(userDir));
        model.put("userGroups", userGroups);
        model.put("hasUsedTraditionalLogin", hasUsedTraditionalLogin);
    }
}
