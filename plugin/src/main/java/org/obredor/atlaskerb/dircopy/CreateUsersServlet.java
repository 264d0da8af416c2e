/*
 * Serves an admin page that creates many users at once in a directory the admin picks. GET renders
 * the form with both counts at zero. POST reads an optional uploaded text file of comma-separated
 * user lines, or generates the requested number of random users when the file yields none, and
 * adds each user to the chosen directory with an optional group. It then re-renders the same page
 * with the number requested and the number that succeeded. Both paths build their model in
 * modelAndRender, which also lists the available groups and the writable directories for the form.
 */
package org.obredor.atlaskerb.dircopy;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.MultipartHttpRequest;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.utils.GroupSearchUtil;
import org.obredor.atlaskerb.velocity.model.DirectoryDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateUsersServlet extends RequireAdminServlet {

    private static final Logger log = LoggerFactory.getLogger(CreateUsersServlet.class);
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final HostApp hostApp;
    private final DirectoryManager directoryManager;

    @Inject
    public CreateUsersServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.hostApp = bucket.getHostApp();
        this.directoryManager = hostApp.getDirectoryManager();
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // Zero for both counts means no creation has been attempted yet; POST reuses this renderer
        // with real counts.
        modelAndRender(req, resp, 0, 0);
    }

    /**
     * Builds and renders the page model for both GET and POST; for example, 10 users requested
     * with 2 names already present renders as usersForCreation=10, usersCreated=8.
     */
    private void modelAndRender(
            HttpServletRequestFacade req,
            HttpServletResponseFacade resp,
            int usersForCreation,
            int usersCreated) throws IOException {

        // Model
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "dark-features");
        model.put("menuItem", "createUsers");
        model.put("contextPath", req.getContextPath());
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("usersCreated", usersCreated);
        model.put("usersForCreation", usersForCreation);

        // Groups for the add-to-group dropdown
        List<Map<String, String>> groups = GroupSearchUtil.getGroupsAsListMap("", userManager);
        model.put("groups", groups);

        // Directories that are writable
        List<Directory> directories = hostApp.getCrowdDirectoryService().findAllDirectories();
        // Only directories the host app reports as writable are offered, because the chosen
        // directory is where users get created.
        List<Directory> writableDirectories = directories.stream()
                .filter(hostApp::isWritableDirectory)
                .collect(Collectors.toList());
        // Sorting the DTOs by id keeps the dropdown order stable between requests.
        List<DirectoryDto> writableDirectoryDtos = writableDirectories.stream()
                .map(DirectoryDto::from)
                .sorted(Comparator.comparingLong(DirectoryDto::getId))
                .collect(Collectors.toList());
        model.put("writableDirectories", writableDirectoryDtos);

        // Render
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/createUsers.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The superclass POST handler runs before any input is read.
        super.doPostKsso(req, resp);

        // Parse input
        MultipartHttpRequest multipartRequest = getMultipartRequest(req, 100_000L);
        ArrayList<UserForCreation> usersForCreation = new ArrayList<>();
        byte[] file = multipartRequest.getFile("usersFile");
        // The file field is optional; without it the list stays empty and the random-user count
        // decides what happens.
        if (file != null) {
            String usersFile = new String(file, StandardCharsets.UTF_8);
            usersForCreation = getUsersFromFile(usersFile);
        }
        // Long.parseLong throws NumberFormatException for a missing or non-numeric directoryId,
        // and nothing in this method catches it.
        long directoryId = Long.parseLong(multipartRequest.getParameter("directoryId"));
        String addToGroup = multipartRequest.getParameter("addToGroup");
        Set<String> groupSet = new HashSet<>();
        // A blank group name leaves the set empty, so users are created without any group.
        if (StringUtils.isNotBlank(addToGroup)) {
            groupSet.add(addToGroup);
        }

        int numberOfRandomUsers = Integer.parseInt(multipartRequest.getParameter("numberOfRandomUsers"));
        // File users take precedence: a file with 3 valid lines and numberOfRandomUsers=5 creates
        // only those 3, while an empty or comment-only file with 5 generates 5 random users.
        if (usersForCreation.isEmpty() && numberOfRandomUsers > 0) {
            usersForCreation = createRandomUsers(numberOfRandomUsers);
        }

        int usersCreated = createUsersInDirectory(usersForCreation, directoryId, groupSet);
        modelAndRender(req, resp, usersForCreation.size(), usersCreated);
    }

    /**
     * Resolves the directory once; if it does not exist, it returns 0 before attempting any user.
     * Each per-user failure is logged and skipped, so one bad entry does not stop the rest, and
     * the count rises only after addUser returns normally.
     */
    private int createUsersInDirectory(ArrayList<UserForCreation> usersForCreation, long directoryId, Set<String> groupSet) {
        Directory createInDirectory = null;
        int usersCreated = 0;
        try {
            createInDirectory = directoryManager.findDirectoryById(directoryId);
        } catch (DirectoryNotFoundException e) {
            log.error("Could not find directory with id " + directoryId, e);
            return usersCreated; // 0
        }
        for (UserForCreation userForCreation : usersForCreation) {
            try {
                hostApp.addUser(createInDirectory, userForCreation.name, userForCreation.displayName,
                        userForCreation.email, groupSet, true);
            } catch (UserAlreadyExistsException e) {
                log.error("User already existed " + userForCreation.name, e);
                continue;
            } catch (Exception e) {
                log.error("Unable to create user  " + userForCreation.name, e);
                continue;
            }
            usersCreated++;
            log.info("Created user " + userForCreation.name);
        }
        return usersCreated;
    }

    private ArrayList<UserForCreation> createRandomUsers(int numberOfRandomUsers) {
        ArrayList<UserForCreation> usersForCreation;
        usersForCreation = new ArrayList<>();
        for (int i = 0; i < numberOfRandomUsers; i++) {
            // Generate a random username using a UUID
            String username = "generated_user_" + UUID.randomUUID().toString().substring(0, 8);
            // Capitalize and replace underscores with spaces for the display name
            String displayName = StringUtils.replaceChars(StringUtils.capitalize(username), "_", " ");
            // Generate an email address
            String email = username + "@example.com";
            // Add the generated user information to the list
            usersForCreation.add(new UserForCreation(username, displayName, email));
        }
        return usersForCreation;
    }

    private static class UserForCreation {
        private final String name;
        private final String displayName;
        private final String email;

        public UserForCreation(String name, String displayName, String email) {
            this.name = name;
            this.displayName = displayName;
            this.email = email;
        }
    }

    /**
     * Expects one user per line as "name, Display Name, email". Blank lines and lines starting
     * with # are skipped, and every field is trimmed, which also drops a trailing \r from CRLF
     * files. A line with fewer than three fields throws ArrayIndexOutOfBoundsException, fields
     * after the third are ignored, and a comma inside a display name shifts the email field.
     */
    private ArrayList<UserForCreation> getUsersFromFile(String usersFile) {
        String[] lines = usersFile.split("\n");
        ArrayList<UserForCreation> usersForCreation = new ArrayList<>();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split(",");
            String username = parts[0].trim();
            String displayName = parts[1].trim();
            String email = parts[2].trim();
            usersForCreation.add(new UserForCreation(username, displayName, email));
        }
        return usersForCreation;
    }

    @Override
    protected boolean expectsMultipart() {
        return true;
    }
}
