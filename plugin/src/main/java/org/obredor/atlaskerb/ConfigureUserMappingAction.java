/*
 * Admin page that chooses how a Kerberos principal is turned into a username (regex
 * transformations, an added suffix, a mapping file, or no change) and tests that lookup against
 * the active user directories. GET loads the stored settings into the model and renders. POST
 * either hands a transformation check to a helper, or runs a test with the submitted settings
 * without saving them, or saves the chosen mode and re-renders from the stored values. The
 * principal under test lives in a field, not in the request, so it survives page reloads.
 * renderView must come last, because it reads model keys that the earlier steps set.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.obredor.atlaskerb.cache.KerberosUserLookupFromFileCache;
import org.obredor.atlaskerb.userlookup.CheckTransformationHelper;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.userlookup.UserLookupTransform;
import org.obredor.atlaskerb.userlookup.UsernameTransformAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configure search criteria used to look up user in Crowd.
 */
public class ConfigureUserMappingAction extends RequireAdminServlet {

  private final Logger log = LoggerFactory.getLogger(getClass());
  private final KerbConfManager kerbConfManager;
  private final TemplateRenderer renderer;
  private final UserManager userManager;
  private final ApplicationProperties applicationProperties;
  private final UserLookupService userLookupService;
  /**
   * Set on the first GET to the logged-in admin's principal and replaced by each test run. Because
   * it is a field on the servlet object, the last tested principal persists across requests.
   */
  private String testUsername;
  private KerberosUserLookupFromFileCache kerberosUserLookupFromFileCache;

  @Inject
  public ConfigureUserMappingAction(RequireAdminServletDependencyBucket bucket, KerberosUserLookupFromFileCache kerberosUserLookupFromFileCache) {
    super(bucket);
    this.kerbConfManager = bucket.getKerbConfManager();
    this.renderer = bucket.getTemplateRenderer();
    this.userManager = bucket.getUserManager();
    this.applicationProperties = bucket.getApplicationProperties();
    this.userLookupService = bucket.getUserLookupService();
    this.kerberosUserLookupFromFileCache = kerberosUserLookupFromFileCache;
  }

  /**
   * For each active directory, works out the candidate lookup names for each transform action,
   * then orders and filters them. It stores them as an ordered set keyed by directory name, so
   * directory order and candidate order are kept and duplicate names collapse. A later directory
   * with the same name replaces the earlier entry.
   */
  private void generateLookupDirectories(Map<String, Object> model, String kerberosPrincipal) {
    Map<String, Set<String>> lookupMap = new LinkedHashMap<>();
    model.put("lookupMap", lookupMap);

    final List<Directory> activeUserDirectories = userLookupService.getActiveUserDirectories();

    // A missing flag counts as false; addRegexToModel normally sets it before rendering.
    boolean onlyRegexTransformationLookup = model.get("onlyRegexTransformationLookup") != null && (boolean) model.get("onlyRegexTransformationLookup");

    for (Directory directory : activeUserDirectories) {
      Map<UsernameTransformAction, String> lookupNames = userLookupService.findLookupNamesInDir(
          kerberosPrincipal,
          directory,
          kerbConfManager.getKerberosMultiRegex(),
          kerbConfManager.getAdditionalUserSuffix()
      );

      Collection<UsernameTransformAction> sortedLookupNames = userLookupService.sortAndFilterUTAs(lookupNames, onlyRegexTransformationLookup);

      lookupMap.put(directory.getName(), sortedLookupNames.stream().map(lookupNames::get).collect(Collectors.toCollection(LinkedHashSet::new)));
    }
  }

  private void renderView(HttpServletResponseFacade resp, String loggedInKerberosPrincipal, Map<String, Object> model) throws IOException {
    model.put("displayName", applicationProperties.getDisplayName());
    model.put("userNameAttributeLookupEnabled", kerbConfManager.isUserNameAttributeLookupEnabled());

    model.put("kerberosPrincipal", testUsername);
    model.put("usernameIsLoggedInUser", StringUtils.equals(testUsername, loggedInKerberosPrincipal));

    if (testUsername != null && testUsername.contains("@")) {
      generateLookupDirectories(model, testUsername);
    } else {
      model.put("invalidSpn", true);
    }

    // After POST this key holds the enum name as a String and is parsed back here. When it is
    // absent, the mode is derived from the stored settings in priority order: regex, then a
    // non-blank suffix, then the mapping file, then none.
    UserLookupTransform userLookupTransform = model.get("userLookupTransform") != null ? UserLookupTransform.valueOf((String) model.get("userLookupTransform")) : null;
    if (userLookupTransform == null) {
      if (kerbConfManager.isRegexLookupEnabled()) {
        userLookupTransform = UserLookupTransform.REGEX;
      } else if (StringUtils.isNotBlank(kerbConfManager.getAdditionalUserSuffix())) {
        userLookupTransform = UserLookupTransform.SUFFIX;
      } else if (kerbConfManager.isLookupUsernameFromMappingFile()) {
        userLookupTransform = UserLookupTransform.LOOKUP_MAPPING;
      } else {
        userLookupTransform = UserLookupTransform.NONE;
      }
      model.put("userLookupTransform", userLookupTransform);
    }

    model.put("filenameKerberosUserLookup", hostApp.getHomeDirectory() + File.separator + "kerberosUsernameLookupFromFile.json");

    resp.setContentType("text/html");
    renderer.render("templates/atlaskerb/usermapping.vm", model, resp.getWriter());
  }

  @SuppressWarnings("unchecked")
  private void addRegexToModel(Map<String, Object> model, String multiRegexJson, boolean onlyRegexTransformationLookup) {
    model.put("onlyRegexTransformationLookup", onlyRegexTransformationLookup);
    model.put("additionalUserSuffix", null);
    try {
      if (StringUtils.isNotBlank(multiRegexJson)) {
        model.put("regexTransformationsWithHtml", UserMappingUtils.getRegexTransformations(CheckTransformationHelper.getRegexTuplesFromJsonArray(new JSONArray(multiRegexJson))));
      } else {
        model.put("regexTransformationsWithHtml", "[]");
      }
    } catch (Exception e) {
      log.error("Error parsing regular expression", e);
      model.put("regexTransformationsWithHtml", "[]");
    }
  }

  /**
   * Stores the chosen lookup mode. The regex, none and suffix branches each clear the settings of
   * the other modes. The mapping-file branch sets only its own flag and reloads the mapping file
   * from the home directory.
   */
  private void updateKerbconfManager(String multiRegexJson, UserLookupTransform userLookupTransform, String additionalUserSuffix, String usernameAttributeLookup, boolean onlyRegexTransformationLookup) {

    if (userLookupTransform.equals(UserLookupTransform.REGEX) && multiRegexJson != null) {
      multiRegexJson = StringUtils.trimToNull(multiRegexJson);
      kerbConfManager.setKerberosMultiRegex(multiRegexJson);
      kerbConfManager.setAdditionalUserSuffix(null);
      kerbConfManager.setOnlyRegexTransformationLookup(onlyRegexTransformationLookup);
      kerbConfManager.setLookupUsernameFromMappingFile(false);
    } else if (userLookupTransform.equals(UserLookupTransform.NONE)) {
      kerbConfManager.setAdditionalUserSuffix(null);
      kerbConfManager.setOnlyRegexTransformationLookup(false);
      kerbConfManager.setLookupUsernameFromMappingFile(false);
    } else if (userLookupTransform.equals(UserLookupTransform.LOOKUP_MAPPING)) {
      kerbConfManager.setLookupUsernameFromMappingFile(true);
      kerberosUserLookupFromFileCache.tryReadCacheFile(hostApp.getHomeDirectory());
    } else if (additionalUserSuffix != null) {
      additionalUserSuffix = StringUtils.trimToNull(additionalUserSuffix);
      kerbConfManager.setAdditionalUserSuffix(additionalUserSuffix);
      kerbConfManager.setOnlyRegexTransformationLookup(false);
      kerbConfManager.setLookupUsernameFromMappingFile(false);
    }

    // The parameter's presence flips the stored flag rather than setting it, so an enabled lookup
    // plus a present parameter ends up disabled.
    if (usernameAttributeLookup != null) {
      kerbConfManager.setUserNameAttributeLookupEnabled(!kerbConfManager.isUserNameAttributeLookupEnabled());
    }
    // Runs on every call, whichever branch ran above, so the regex flag always matches the
    // submitted mode.
    kerbConfManager.setRegexLookupEnabled(userLookupTransform.equals(UserLookupTransform.REGEX));
  }

  private String generateKerberosPrincipal(String remoteUsername) {
    return Option.of(remoteUsername).map(username -> {
      Keytab keytab = new Keytab(kerbConfManager.getKeytabInfos());
      Set<String> realms = keytab.realms();

      if (realms.isEmpty()) {
        return null;
      }

      String principalSuffix = "@" + realms.iterator().next();

      if (username.contains("@")) {
        return username.substring(0, username.indexOf("@")) + principalSuffix;
      } else {
        return username + principalSuffix;
      }
    }).getOrNull();
  }

  @Override
  protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    String loggedInUsername = Option.of(userManager.getRemoteUser(req))
        .map(UserProfile::getUsername)
        .getOrNull();

    String loggedInKerberosPrincipal = generateKerberosPrincipal(loggedInUsername);
    //Display loggedin user as default, but remember user after page update
    if (testUsername == null) {
      testUsername = loggedInKerberosPrincipal;
    }

    Map<String, Object> model = newModel(req);

    // This must come before the suffix is put, because addRegexToModel nulls additionalUserSuffix.
    addRegexToModel(model, kerbConfManager.getKerberosMultiRegex(), kerbConfManager.isOnlyRegexTransformationLookup());
    model.put("additionalUserSuffix", kerbConfManager.getAdditionalUserSuffix());

    renderView(resp, loggedInKerberosPrincipal, model);
  }

  private void addAdditionalUserSuffixToModel(Map<String, Object> model, String additionalUserSuffix) {
    model.put("additionalUserSuffix", additionalUserSuffix);
    model.put("kerberosMultiRegex", null);
  }

  @Override
  protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    // A transformation check is answered entirely by the helper, and nothing is saved or rendered
    // here.
    if (req.getParameter("checkTransformation") != null) {
      CheckTransformationHelper.checkTransformation(req, resp);
      return;
    }
    // The regex rows in the form are collected and serialised to a JSON array string on every
    // POST.
    String multiRegexJson = CheckTransformationHelper.getRegexTuplesAsJsonArray(CheckTransformationHelper.processRegexTuples(req)).toString();

    String loggedInUsername = Option.of(userManager.getRemoteUser(req))
        .map(UserProfile::getUsername)
        .getOrNull();
    String loggedInKerberosPrincipal = generateKerberosPrincipal(loggedInUsername);

    Map<String, Object> model = newModel(req);
    String additionalUserSuffix = req.getParameter("additionalUserSuffix");
    // A missing or unknown mode name makes valueOf throw, so the request fails before anything is
    // saved.
    UserLookupTransform userLookupTransform = UserLookupTransform.valueOf(req.getParameter("userLookupTransform"));
    // Stored as a String name; renderView parses it back.
    model.put("userLookupTransform", userLookupTransform.name());
    String userNameAttributeLookup = req.getParameter("userNameAttributeLookup");
    boolean onlyRegexTransformationLookup = "on".equals(req.getParameter("onlyRegexTransformationLookup"));

    // Test branch: renders with the submitted settings but does not store them.
    if (req.getParameter("testUserNameAttributeLookup") != null || req.getParameter("runTestLoggedInUser") != null) {
      model.put("testing", true);
      // The typed principal is trimmed, and the logged-in-user test replaces it with the admin's
      // own principal.
      String kerberosPrincipal = req.getParameter("kerberosPrincipal").trim();
      if (req.getParameter("runTestLoggedInUser") != null) {
        kerberosPrincipal = loggedInKerberosPrincipal;
      }

      testUsername = kerberosPrincipal; //save to fetch further details on page refresh

      // Default regex list, replaced below when regex mode is submitted.
      model.put("regexTransformationsWithHtml", "[]");

      if (userLookupTransform.equals(UserLookupTransform.REGEX) && multiRegexJson != null) {
        multiRegexJson = StringUtils.trimToNull(multiRegexJson);
        addRegexToModel(model, multiRegexJson, onlyRegexTransformationLookup);
      } else if (StringUtils.isNotBlank(additionalUserSuffix)) {
        additionalUserSuffix = StringUtils.trimToNull(additionalUserSuffix);
        addAdditionalUserSuffixToModel(model, additionalUserSuffix);
      }

    } else {
      // Save branch. A failure is logged and shown as an error message, and the model is then
      // refilled from the stored settings, so the page shows what was actually saved.
      try {
        updateKerbconfManager(multiRegexJson, userLookupTransform, additionalUserSuffix, userNameAttributeLookup, onlyRegexTransformationLookup);
      } catch (Exception e) {
        log.error("Error updating configuration", e);
        model.put("errorMessage", "Error updating configuration: " + e.getMessage() + ". Check logs for details.");
      }
      addRegexToModel(model, kerbConfManager.getKerberosMultiRegex(), kerbConfManager.isOnlyRegexTransformationLookup());
      model.put("additionalUserSuffix", kerbConfManager.getAdditionalUserSuffix());
      model.put("regexEnabled", kerbConfManager.isRegexLookupEnabled());
    }
    renderView(resp, loggedInKerberosPrincipal, model);
  }
}
