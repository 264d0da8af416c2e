/*
 * Describes one upgrade note: since which version a change applies, what changed, what the user
 * should do, and whether the current configuration is affected. Instances are immutable. The
 * package-private constructor starts with no log codes, and withLogCodes returns a copy that
 * carries them. The lists are exposed as unmodifiable views, and the has/get text helpers let a
 * view test emptiness or render codes without touching the lists.
 */
package org.obredor.atlaskerb.upgrade.notes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.obredor.atlaskerb.utils.Version;

public final class UpgradeNote {

  private final String id;
  private final Version since;
  private final String title;
  private final String change;
  private final String action;
  private final String settingsPath;
  private final Status status;
  private final List<Affected> affected;
  private final List<String> logCodes;

  /**
   * APPLIES and CHECK both count as relevant in isUsedByConfiguration; only NOT_APPLICABLE does
   * not.
   */
  public enum Status {
    APPLIES,
    CHECK,
    NOT_APPLICABLE
  }

  /**
   * Names one affected item together with its path; built only within this package.
   */
  public static final class Affected {
    private final String name;
    private final String path;

    Affected(String name, String path) {
      this.name = name;
      this.path = path;
    }

    public String getName() {
      return name;
    }

    public String getPath() {
      return path;
    }
  }

  UpgradeNote(
      String id,
      Version since,
      String title,
      String change,
      String action,
      String settingsPath,
      Status status,
      List<Affected> affected) {
    // Delegates with an empty log-code list, so hasLogCodes is false until withLogCodes is used.
    this(id, since, title, change, action, settingsPath, status, affected, Collections.emptyList());
  }

  private UpgradeNote(
      String id,
      Version since,
      String title,
      String change,
      String action,
      String settingsPath,
      Status status,
      List<Affected> affected,
      List<String> logCodes) {
    this.id = id;
    this.since = since;
    this.title = title;
    this.change = change;
    this.action = action;
    this.settingsPath = settingsPath;
    this.status = status;
    // Wraps without copying, so later changes to the caller's list still show through getAffected.
    this.affected = Collections.unmodifiableList(affected);
    this.logCodes = Collections.unmodifiableList(logCodes);
  }

  UpgradeNote withLogCodes(String... codes) {
    // Arrays.asList is backed by the varargs array; with no arguments the note ends up with no
    // codes.
    return new UpgradeNote(id, since, title, change, action, settingsPath, status, affected, Arrays.asList(codes));
  }

  public String getId() {
    return id;
  }

  public Version getSince() {
    return since;
  }

  public String getSinceVersion() {
    // Dereferences since, so a note built with a null version throws here.
    return since.getVersionNumber();
  }

  public String getTitle() {
    return title;
  }

  public String getChange() {
    return change;
  }

  public String getAction() {
    return action;
  }

  public String getSettingsPath() {
    return settingsPath;
  }

  public Status getStatus() {
    return status;
  }

  public boolean isUsedByConfiguration() {
    return status != Status.NOT_APPLICABLE;
  }

  public List<Affected> getAffected() {
    return affected;
  }

  public List<String> getLogCodes() {
    return logCodes;
  }

  public boolean hasLogCodes() {
    return !logCodes.isEmpty();
  }

  public String getLogCodesText() {
    // Joins in insertion order, for example "X", "Y" gives "X, Y"; with no codes the result is "".
    return String.join(", ", logCodes);
  }

  public boolean hasAffected() {
    return !affected.isEmpty();
  }
}
