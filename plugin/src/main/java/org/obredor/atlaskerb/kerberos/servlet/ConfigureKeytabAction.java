/*
 * Manages the Kerberos keytab through an admin page. GET renders the keytab template with the
 * current keytab state and the service accounts guessed from active MS AD directories. POST reads
 * a multipart request and does one of two things: it removes one entry from an uploaded keytab, or
 * it accepts a new keytab as uploaded bytes or as a server file path. New keytabs are parsed and
 * must hold at least one HTTP service principal before they are stored. Uploaded bytes replace or
 * merge with the existing upload, while a path is stored as a file reference. Validation failures
 * re-render the same page through renderError, which shares render with GET. Successful stores
 * flush the keytab caches and redirect.
 */
package org.obredor.atlaskerb.kerberos.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.MultipartHttpRequest;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.obredor.atlaskerb.FetchKeysAction;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.Keytab;
import org.obredor.atlaskerb.KeytabUploadData;
import org.obredor.atlaskerb.LdapPrincipalSearcher;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.kerberos.AtlDirectoryManager;
import org.obredor.atlaskerb.kerberos.keytab.KeytabEntry;
import org.obredor.atlaskerb.kerberos.keytab.KeytabReader;
import org.evletor.serberuhs.keytab.KeytabInfo;
import org.evletor.serberuhs.keytab.KeytabParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle keytab upload
 * 
 */
public class ConfigureKeytabAction extends RequireAdminServlet {

  private final LdapPrincipalSearcher ldapPrincipalSearcher;
  private final AtlDirectoryManager directoryManager;
  private final KerbConfManager kerbConfManager;
  private final TemplateRenderer renderer;
  private final ApplicationProperties applicationProperties;
  private final Logger log = LoggerFactory.getLogger(ConfigureKeytabAction.class);

  @Inject
  public ConfigureKeytabAction(final RequireAdminServletDependencyBucket bucket,
                               final LdapPrincipalSearcher ldapPrincipalSearcher, AtlDirectoryManager directoryManager) {
    super(bucket);
    kerbConfManager = bucket.getKerbConfManager();
    renderer = bucket.getTemplateRenderer();
    applicationProperties = bucket.getApplicationProperties();
    this.ldapPrincipalSearcher = ldapPrincipalSearcher;
    this.directoryManager = directoryManager;
  }

  protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    Map<String, Object> model = newModel(req);
    render(req, resp, model);
  }

  /**
   * Shared by GET and renderError, so the model passed in may already carry an "error" entry,
   * which is kept.
   */
  private void render(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> model)
          throws IOException {

    resp.setContentType("text/html");
    model.put("fetchSources", Collections.emptyList());
    model.put("purge", req.getParameter("purge") != null);
    File file = kerbConfManager.getKeytabFile();
    boolean keytabConfigured = kerbConfManager.isKeytabConfigured();
    boolean uploaded = kerbConfManager.isKeytabUploaded();
    // The path is shown only for a keytab configured by file path; for uploaded content it stays
    // null.
    String keytabFile = !uploaded && file != null ? file.getAbsolutePath() : null;

    model.put("displayName", applicationProperties.getDisplayName());
    model.put("wizard", req.getParameter("wizard") != null);
    model.put("keytabFile", keytabFile);
    model.put("keytabConfigured", keytabConfigured);
    model.put("existingUploadedKeys", uploaded && keytabConfigured);
    model.put("productName", kerbConfManager.getApplicationProperties().getDisplayName());
    // guessServiceAccounts receives a separate fresh model from newModel, not the page model being
    // filled here.
    model.put("userDirectories", FetchKeysAction.guessServiceAccounts(
            req,
            directoryManager,
            newModel(req),
            ldapPrincipalSearcher,
            directoryManager.getActiveMsAdDirectories()));

    if (keytabConfigured) {
      Keytab keytab = new Keytab(kerbConfManager.getKeytabInfos());
      model.put("keytab", keytab);
    }
    renderer.render("templates/atlaskerb/keytab.vm", model, resp.getWriter());
  }

  @Override
  protected boolean expectsMultipart() {
    return true;
  }

  @Override
  protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    super.doPostKsso(req, resp);

    // Captured before anything is stored, so the final redirect can tell a first keytab from a
    // replacement.
    boolean existedBeforeUpload = kerbConfManager.isKeytabConfigured();
    MultipartHttpRequest multipartRequest = getMultipartRequest(req, 100_000L);

    String removeKey = multipartRequest.getParameter("remove-key-entry");
    // Entry removal applies only to uploaded keytabs; with a path-based keytab the request falls
    // through to the upload handling below.
    if (removeKey != null && kerbConfManager.isKeytabUploaded()) {
      KeytabReader keytabParser = new KeytabReader();

      List<KeytabEntry> existingEntries = keytabParser.read(kerbConfManager.getKeytabFile());
      List<KeytabEntry> keep = new ArrayList<>();
      for (KeytabEntry existingEntry : existingEntries) {
        // Every entry whose key matches is dropped, so duplicate keys are all removed together.
        if (!removeKey.equals(existingEntry.getEntryKey())) {
          keep.add(existingEntry);
        }
      }

      // The keytab is rewritten only if something was removed, e.g. three entries with one match
      // keep two and are rewritten; with no match nothing is stored, but the redirect still
      // happens.
      if (keep.size() != existingEntries.size()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keytabParser.write(keep, out);
        kerbConfManager.setKeytabContent(out.toByteArray());
      }
      resp.sendRedirect("keytab");
      return;
    }

    KeytabUploadData uploadedKeytab = getKeytabUploadData(multipartRequest);
    if (uploadedKeytab.getErrorMessage() != null) {
      renderError(req, resp, uploadedKeytab.getErrorMessage());
      return;
    }

    // Either uploaded bytes or a path is required before any validation or storage happens.
    if (uploadedKeytab.getBytes() == null && uploadedKeytab.getPath() == null) {
      renderError(req, resp, "No keytab data in request");
      return;
    }

    if (uploadedKeytab.getPath() != null) {
      // The path is checked for existence and then readability, so the admin sees which of the two
      // failed.
      File keytabFile = new File(uploadedKeytab.getPath());
      if (!keytabFile.exists()) {
        renderError(req, resp, "The specified file could not be found");
        return;
      }
      if (!keytabFile.canRead()) {
        renderError(
                req,
                resp,
                applicationProperties.getDisplayName() + " does not have file permissions to read " + keytabFile
                        .getAbsolutePath());
        return;
      }
    }

    // Uploaded bytes take precedence over a path, matching getKeytabUploadData, which sets only
    // one of them; the stream is closed right after validation.
    InputStream toValidate = uploadedKeytab.getBytes() != null ? new ByteArrayInputStream(uploadedKeytab.getBytes())
            : new FileInputStream(uploadedKeytab.getPath());

    String error = validateKeytab(toValidate);
    toValidate.close();
    if (error != null) {
      renderError(req, resp, error);
      return;
    }

    if (uploadedKeytab.getBytes() != null) {

      // Merging needs both the "merge" choice and an existing uploaded keytab; otherwise the
      // uploaded bytes replace what is stored.
      if ("merge".equals(multipartRequest.getParameter("replace_or_merge")) && kerbConfManager.isKeytabUploaded()) {

        File existingFile = kerbConfManager.getKeytabFile();
        try {
          KeytabReader keytabParser = new KeytabReader();
          Set<String> keys = new HashSet<>();

          List<KeytabEntry> existingEntries = keytabParser.read(existingFile);

          for (KeytabEntry existingEntry : existingEntries) {
            keys.add(existingEntry.getEntryKey());
          }

          List<KeytabEntry> newEntries = keytabParser.read(new ByteArrayInputStream(uploadedKeytab.getBytes()));

          List<KeytabEntry> merged = new ArrayList<>();

          // New entries whose key already exists are dropped, so existing entries win. Unique new
          // entries come first, followed by all existing ones. Example: existing A,B plus upload
          // B,C gives C,A,B, with the old B kept.
          for (KeytabEntry newEntry : newEntries) {
            if (!keys.contains(newEntry.getEntryKey())) {
              merged.add(newEntry);
            }
          }

          merged.addAll(existingEntries);

          ByteArrayOutputStream out = new ByteArrayOutputStream();

          keytabParser.write(merged, out);

          kerbConfManager.setKeytabContent(out.toByteArray());
        } catch (Exception e) {
          // A read or write failure during the merge aborts the request with an unchecked
          // exception instead of rendering an error message.
          throw new RuntimeException(e);
        }
      } else {
        kerbConfManager.setKeytabContent(uploadedKeytab.getBytes());
      }
    } else if (uploadedKeytab.getPath() != null) {
      kerbConfManager.setKeytabFile(new File(uploadedKeytab.getPath()));
    }

    // Runs after either kind of store, so later readers see the new keytab content or file.
    kerbConfManager.flushKeytabCaches();

    String configUrl = "test?keytab";

    // A first keytab leads to the test page; a replacement returns to the keytab page with the
    // purge flag, which render exposes to the template.
    if (existedBeforeUpload) {
      configUrl = "keytab?purge";
    }

    resp.sendRedirect(configUrl);
  }

  /**
   * A file part wins over a path. A path is trimmed, so a blank one becomes "" and later fails the
   * existence check. With neither present, the only result carrying an error message is returned.
   */
  public KeytabUploadData getKeytabUploadData(MultipartHttpRequest req) {
    byte[] file = req.getFile("file");
    if (file != null) {
      return new KeytabUploadData(file, null, null);
    } else {
      String path = req.getParameter("path");
      if (path != null) {
        path = path.trim();
        return new KeytabUploadData(null, path, null);
      } else {
        return new KeytabUploadData(null, null, "Missing keytab file path in request");
      }
    }
  }

  /**
   * Re-renders the normal keytab page with a fresh model holding only the error message on top of
   * what render adds.
   */
  private void renderError(HttpServletRequestFacade req, HttpServletResponseFacade resp, String error)
          throws IOException {
    Map<String, Object> model = newModel(req);
    model.put("error", error);
    render(req, resp, model);
  }

  /**
   * Returns null when the keytab is acceptable, otherwise a message for the admin. A parse failure
   * is logged with its exception. Zero entries is rejected. At least one entry's service part must
   * be exactly "HTTP" or "http"; other casings do not count.
   */
  private String validateKeytab(InputStream is) {
    List<KeytabInfo> infos;
    try {
      infos = new KeytabParser().parse(is);
    } catch (Exception e) {
      log.error("Exception parsing keytab file", e);
      return "Exception parsing keytab file. Are you sure this is a valid keytab file?";
    }
    if (infos.size() == 0) {
      return "Keytab must have at least one entry";
    } else {
      List<KeytabInfo> httpInfos = new ArrayList<>();
      // Names are collected sorted and de-duplicated only for the error message; the empty Keytab
      // is used just to format each name.
      Set<String> spns = new TreeSet<>();
      Keytab keytab = new Keytab(Collections.emptyList());

      for (KeytabInfo info : infos) {
        spns.add(keytab.nameOf(info));
        if (info.getServicePart().equals("HTTP") || info.getServicePart().equals("http")) {
          httpInfos.add(info);
        }
      }

      if (httpInfos.isEmpty()) {
        return "At least one Service Principal Name in the keytab must start with 'HTTP/'. Found only: " + spns;
      }
    }

    return null;
  }
}
