/*
 * Lists the host's directories of type CROWD and classifies each one as ATLASSIAN_CROWD or
 * JIRA_CROWD. addCrowdDirectoriesToModel gets the directories from HostApp and wraps each in a
 * CrowdDir, whose constructor calls crowdTypeAnalysis. It then puts both lists into the model map.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;

public class CrowdUtil {

  /**
   * Uses the stored "crowdType" attribute if present; otherwise guesses whether the directory is an Atlassian Crowd
   * or a Jira Crowd directory from its name and server URL.
   */
  public static CrowdType crowdTypeAnalysis(Directory directory) {
    String crowdType = directory.getAttributes().get("crowdType");
    // Any stored value other than JIRA_CROWD, including an unrecognised one, counts as
    // ATLASSIAN_CROWD.
    if (crowdType != null) {
      if (crowdType.equals(CrowdType.JIRA_CROWD.toString())) {
        return CrowdType.JIRA_CROWD;
      }
      return CrowdType.ATLASSIAN_CROWD;
    }

    // containsIgnoreCase returns false for null, so a directory with no server URL attribute does
    // not throw. A match on either the name or the URL is enough.
    if (StringUtils.containsIgnoreCase(directory.getName(), "jira")
        || StringUtils.containsIgnoreCase(directory.getAttributes().get("crowd.server.url"), "jira")) {
      return CrowdType.JIRA_CROWD;
    }
    
    return CrowdType.ATLASSIAN_CROWD;
  }


  public static void addCrowdDirectoriesToModel(Map<String, Object> model, HostApp hostApp) {
    // Only directories of type CROWD are kept. CrowdDir summaries and the raw Directory objects go
    // into the model as two lists in the same order.
    List<Directory> crowdDirectories = hostApp.getCrowdDirectoryService().findAllDirectories().stream().filter(dir -> dir.getType() == DirectoryType.CROWD).collect(Collectors.toList());
    List<CrowdDir> crowdDirs = new ArrayList<>();
    for (Directory directory : crowdDirectories) {
      crowdDirs.add(new CrowdDir(directory));
    }
    model.put("crowdDirs", crowdDirs);
    model.put("crowdDirectories", crowdDirectories);
  }


  public enum CrowdType {
    ATLASSIAN_CROWD("ATLASSIAN_CROWD"),
    JIRA_CROWD("JIRA_CROWD");

    private final String value;

    CrowdType(String s) {
      value = s;
    }

    /**
     * Returns the same text as the constant's name, and crowdTypeAnalysis compares the stored
     * attribute against that text.
     */
    public String toString() {
      return this.value;
    }
  }

  /**
   * Copies a directory's name, id, active flag and computed type once, when it is constructed.
   */
  public static class CrowdDir {

    private final String name;
    private final Long   id;
    private final boolean isActive;
    private final CrowdType   crowdType;

    public CrowdDir(Directory directory) {
      this.name = directory.getName();
      this.id = directory.getId();
      this.isActive = directory.isActive();
      this.crowdType = CrowdUtil.crowdTypeAnalysis(directory);
    }

    public String getName() {
      return name;
    }

    public Long getId() {
      return id;
    }

    public boolean getActive() {
      return isActive;
    }

    public CrowdType crowdType() {
      return crowdType;
    }

  }
}
