/*
 * Serves a page that lists the host's internal user directories and, on POST, creates, removes or
 * renames one of them. Both GET and POST end in modelAndRender, which fills the template model
 * with the requesting user's directory and every directory of type INTERNAL. Each POST action runs
 * inside a TransactionTemplate callback and returns null on success or the exception's message.
 * All actions whose parameters are present run in the order create, remove, rename, and each one
 * overwrites errorMessage, so only the last action's result is shown; a later success clears an
 * earlier failure.
 */
package org.obredor.atlaskerb.dircopy;

import com.atlassian.crowd.directory.InternalDirectory;
import com.atlassian.crowd.embedded.api.ApplicationFactory;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.ImmutableMap;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.valvotra.scim.atlassian.hostapp.DefaultScimHostApp;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.velocity.model.DirectoryDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageInternalDirectoriesServlet extends RequireAdminServlet {

    private static final Logger log = LoggerFactory.getLogger(ManageInternalDirectoriesServlet.class);

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final HostApp hostApp;
    private final DirectoryManager directoryManager;
    private final TransactionTemplate transactionTemplate;

    @Inject
    public ManageInternalDirectoriesServlet(RequireAdminServletDependencyBucket requireAdminServletDependencyBucket, @ComponentImport TransactionTemplate transactionTemplate) {
        super(requireAdminServletDependencyBucket);
        this.renderer = requireAdminServletDependencyBucket.getTemplateRenderer();
        this.applicationProperties = requireAdminServletDependencyBucket.getApplicationProperties();
        this.hostApp = requireAdminServletDependencyBucket.getHostApp();
        this.directoryManager = hostApp.getDirectoryManager();
        this.transactionTemplate = transactionTemplate;
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // A null message means the page renders without an error.
        modelAndRender(req, resp, null);
    }

    private void modelAndRender(HttpServletRequestFacade req, HttpServletResponseFacade resp, String errorMessage) throws IOException {
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "dark-features");
        model.put("menuItem", "manageInternalDirectories");

        model.put("contextPath", req.getContextPath());
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("errorMessage", errorMessage);

        String username = getLoggedInUsername(req);
        // The same lookup is repeated in doPostKsso to block removal of this directory; the
        // username is null when the request has no remote user.
        Directory adminUserDir = hostApp.getDirectoryForUser(username);
        model.put("adminUserDir", adminUserDir);

        // Directories of any type other than INTERNAL are left out, so only those can be picked
        // for rename or removal on the page.
        List<Directory> internalDirectories = hostApp.getCrowdDirectoryService()
            .findAllDirectories().stream()
            .filter(directory -> DirectoryType.INTERNAL.equals(directory.getType()))
            .collect(Collectors.toList());
            
        model.put("internalDirectories", DirectoryDto.getVelocityCompatibleUserDirectories(internalDirectories));
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/manageInternalDirectories.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The base class handling runs before any action parameter is read.
        super.doPostKsso(req, resp);
        String errorMessage = null;

        String directoryName = req.getParameter("directoryName");
        // A missing or blank name skips creation entirely.
        if (StringUtils.isNotBlank(directoryName)) {
            errorMessage = createDirectory(directoryName);
        }

        String removeDirectoryId = req.getParameter("removeDirectoryId");
        if (StringUtils.isNotBlank(removeDirectoryId)) {
            String username = getLoggedInUsername(req);
            Directory adminUserDir = hostApp.getDirectoryForUser(username);
            // The check compares the ID as text. For example, a user whose directory ID is 10000
            // who sends removeDirectoryId=10000 gets the refusal message and nothing is removed.
            if (!removeDirectoryId.equals(adminUserDir.getId().toString())) {
                errorMessage = removeDirectory(removeDirectoryId);
            } else {
                errorMessage = "You cannot remove the directory you are currently using.";
            }
        }

        String editDirectoryId = req.getParameter("editDirectoryId");
        String editDirectoryName = req.getParameter("editDirectoryName");
        // A rename runs only when both the ID and a non-blank new name are sent.
        if (StringUtils.isNotBlank(editDirectoryId) && StringUtils.isNotBlank(editDirectoryName)) {
            errorMessage = renameDirectory(editDirectoryId, editDirectoryName);
        }

        modelAndRender(req, resp, errorMessage);
    }

    private String renameDirectory(String editDirectoryId, String editDirectoryName) {
        // This parse happens outside the try block, so a non-numeric ID throws
        // NumberFormatException out of the request instead of being returned as a message.
        Directory directory = hostApp.getCrowdDirectoryService().findDirectoryById(Long.parseLong(editDirectoryId));
        
        // The builder starts from the existing directory, so every field except the name is
        // carried over into the update.
        ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
        builder.setName(editDirectoryName);

        // Exceptions are caught inside the callback, so the callback returns normally and the
        // caller receives the exception's text as the error message.
        return transactionTemplate.execute(() -> {
            try {
                hostApp.getDirectoryManager().updateDirectory(builder.toDirectory());
                return null;
            } catch (Exception e) {
                return e.getMessage();
            }
        });
    }

    private String removeDirectory(String removeDirectoryId) {
        return transactionTemplate.execute(() -> {
            try {
                // Here the ID is parsed inside the try block, so an invalid ID becomes an error
                // message.
                Directory directory = hostApp.getCrowdDirectoryService()
                    .findDirectoryById(Long.parseLong(removeDirectoryId));
                
                ApplicationManager applicationManager = ComponentLocator.getComponent(ApplicationManager.class);
                Application application = ComponentLocator.getComponent(ApplicationFactory.class).getApplication();
                // On a host whose application name is "JIRA", the application mapping is left
                // alone; elsewhere the directory is detached from the application before it is
                // deleted.
                if(!"JIRA".equals(application.getName())) {
                    applicationManager.removeDirectoryFromApplication(directory, application);
                }

                hostApp.getDirectoryManager().removeDirectory(directory);
                return null;
            } catch(Exception e) {
                return e.getMessage();
            }
        });
    }

    private String createDirectory(String directoryName) {
        // A new directory is built from scratch as INTERNAL, backed by the InternalDirectory
        // implementation, with nested groups turned on.
        ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder();
        builder.setType(DirectoryType.INTERNAL);
        builder.setName(directoryName);
        builder.setImplementationClass(InternalDirectory.class.getName());
        ImmutableMap<String, String> attrs = ImmutableMap.<String, String>builder()
            .put("useNestedGroups", "true")
            .put("user_encryption_method", "atlassian-security")
            .build();
        builder.setAttributes(attrs);
        // The same ALL_OPS set is passed again as an array when the directory is mapped, so the
        // directory and its mapping allow the same operations.
        builder.setAllowedOperations(DefaultScimHostApp.ALL_OPS);

        Directory newDir = builder.toDirectory();

        return transactionTemplate.execute(() -> {
            try {
                Directory addedDirectory = hostApp.getDirectoryManager().addDirectory(newDir);
                
                // This check uses isProductMatch("jira"), while removal compares the application
                // name with "JIRA". On a non-matching host, the directory returned by
                // addDirectory, not the unsaved builder result, is mapped to the application with
                // the boolean argument true.
                if (!hostApp.isProductMatch("jira")) {
                    ApplicationManager applicationManager = ComponentLocator.getComponent(ApplicationManager.class);
                    applicationManager.addDirectoryMapping(
                        ComponentLocator.getComponent(ApplicationFactory.class).getApplication(),
                        addedDirectory,
                        true,
                        DefaultScimHostApp.ALL_OPS.toArray(new OperationType[0])
                    );
                }
                
                return null;
            } catch(Exception e) {
                return e.getMessage();
            }
        });
    }

    private String getLoggedInUsername(HttpServletRequestFacade req) {
        // Option.of turns a missing remote user into an empty Option, so the method returns null
        // instead of throwing.
        return Option.of(userManager.getRemoteUser(req))
            .map(UserProfile::getUsername)
            .getOrNull();
    }
}
