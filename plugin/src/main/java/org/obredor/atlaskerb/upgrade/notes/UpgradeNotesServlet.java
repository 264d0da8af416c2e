/*
 * Serves the upgrade notes page to administrators. A GET refreshes the stored state through
 * UpgradeNotes.update and renders the releases, history and unverified count. A POST records a
 * verify, unverify or verify-all action and answers with JSON for AJAX calls or with a redirect
 * otherwise. Each action builds a fresh UpgradeNotes.Instance from the managers, so the notes
 * reflect the configuration at that moment.
 */
package org.obredor.atlaskerb.upgrade.notes;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The upgrade notes page of the administration's support menu, with buttons to verify and
 * unverify notes.
 */
public class UpgradeNotesServlet extends RequireAdminServlet {
    private static final Logger log = LoggerFactory.getLogger(UpgradeNotesServlet.class);

    @Inject
    public UpgradeNotesServlet(RequireAdminServletDependencyBucket dependencyBucket) {
        super(dependencyBucket);
    }

    /**
     * Each call takes a new snapshot of the configuration; doPostKsso may call it several times in
     * one request.
     */
    private UpgradeNotes.Instance instance() {
        return UpgradeNotes.Instance.of(kerbConfManager, idpConfManager, applicationProperties, hostApp);
    }

    /**
     * Only POSTs with an ajax parameter are checked here; all other requests, and AJAX posts that
     * pass, continue to super.serviceKsso.
     */
    @Override
    protected void serviceKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // AJAX posts get a JSON 401 when WebSudo has timed out.
        if ("POST".equalsIgnoreCase(req.getMethod()) &&
                req.getParameter("ajax") != null) {
            try {
                webSudoManager.willExecuteWebSudoRequest(req);
            } catch (WebSudoSessionException e) {
                writeJson(resp, 401,
                        new JSONObject().put("error", "WebSudo has timed out"));
                return;
            }
        }
        super.serviceKsso(req, resp);
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "support");
        model.put("menuItem", "upgrade-notes");
        model.put("displayName", applicationProperties.getDisplayName());

        UpgradeNotes.Instance instance = instance();
        // Each page view calls update, which writes only when the seen version is older than the
        // current release; the returned, cleaned state then feeds the view models below.
        UpgradeNotesState state = UpgradeNotes.update(kerbConfManager, instance, KerbConfManager.getRunningKssoVersion());
        model.put("releases", UpgradeNotesView.releases(instance, state));
        List<UpgradeNotesView.HistoryRow> history = UpgradeNotesView.history(instance, state);
        model.put("history", history);
        model.put("hasHistory", !history.isEmpty());
        model.put("unverifiedCount", state.unverifiedRequired().size());

        resp.setContentType("text/html");
        templateRenderer.render("templates/atlaskerb/upgrade-notes.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        super.doPostKsso(req, resp);

        // A missing logged-in user is recorded as "unknown user" rather than failing the post.
        String user = Option.of(UserManagerUtils.getLoggedInUser(userManager, req))
                .map(UserProfile::getUsername)
                .getOrElse("unknown user");
        // The date is LocalDate's ISO form in the server's default time zone.
        String date = LocalDate.now().toString();
        // A missing action becomes an empty string, which the switch sends to the default branch,
        // so nothing changes but the request is still logged and answered.
        String action = StringUtils.defaultString(req.getParameter("action"));
        String id = req.getParameter("id");

        switch (action) {
            case "verify":
                if (id != null) {
                    UpgradeNotes.verify(kerbConfManager, instance(), Collections.singletonList(id),
                            user, date, "verified");
                }
                break;
            case "unverify":
                if (id != null) {
                    UpgradeNotes.unverify(kerbConfManager, id, user, date);
                }
                break;
            case "verifyAll":
                // A missing version becomes an empty string, which idsOf matches with no note, so
                // verify returns without writing.
                UpgradeNotes.verify(kerbConfManager, instance(),
                        UpgradeNotes.idsOf(instance(), StringUtils.defaultString(req.getParameter("version"))),
                        user, date, "verifiedAll");
                break;
            default:
                break;
        }
        // Control characters in the request parameters are masked in the log.
        log.info("{} changed upgrade note verification: {} {}", user, action.replaceAll("\\p{Cntrl}", "?"),
                Option.of(id).orElse(Option.of(req.getParameter("version"))).getOrElse("")
                        .replaceAll("\\p{Cntrl}", "?"));

        // AJAX posts get the updated note or release as JSON instead of a redirect.
        if (req.getParameter("ajax") != null) {
            respondChanged(resp, action, id, req.getParameter("version"));
            return;
        }
        // Only an existing note gets an anchor in the redirect.
        boolean knownNote = id != null && UpgradeNotes.all(instance()).stream()
                .anyMatch(note -> note.getId().equals(id));
        // An unknown or missing ID redirects to the top of the page, so only IDs of real notes
        // appear in the redirect anchor.
        resp.sendRedirect(knownNote ? "upgrade-notes#note-" + id : "upgrade-notes");
    }

    private void respondChanged(HttpServletResponseFacade resp, String action, String id, String version) throws IOException {
        UpgradeNotes.Instance instance = instance();
        // Reads the state with replaced IDs swapped and unknown ones dropped, after the post has
        // stored its change.
        UpgradeNotesState state = UpgradeNotes.state(kerbConfManager, instance);
        JSONObject response = null;
        if ("verifyAll".equals(action) && version != null) {
            response = UpgradeNotesView.releaseVerified(instance, state, version);
        } else if (("verify".equals(action) || "unverify".equals(action)) && id != null) {
            response = UpgradeNotesView.noteChanged(instance, state, id);
        }
        // A null response, whether from an unknown action, a missing parameter or a view method
        // returning null, becomes a 400.
        if (response == null) {
            resp.sendError(400, "Unknown upgrade note");
            return;
        }
        writeJson(resp, 200, response);
    }

    /**
     * Sets the status, JSON type and UTF-8 before writing, because the encoding only takes effect
     * if it is set before getWriter is first called.
     */
    private static void writeJson(HttpServletResponseFacade resp, int status, JSONObject json) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        resp.getWriter().print(json.toString());
        resp.getWriter().flush();
    }
}
