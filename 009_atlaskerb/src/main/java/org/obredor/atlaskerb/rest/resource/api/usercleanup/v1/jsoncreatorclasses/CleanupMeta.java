/*
 * Holds three lists sent as cleanup metadata: all group names, all directories, and the
 * directories that are writable. equals and hashCode compare the arrays by content, not by
 * reference.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class CleanupMeta {

  public CleanupMeta () {}

  @JsonCreator
  public CleanupMeta(
      @JsonProperty("allGroupsList") String[] allGroupsList,
      @JsonProperty("allDirectoriesList") String[] allDirectoriesList,
      @JsonProperty("writableDirectoriesList") String[] writableDirectoriesList
  ) {
    this.allGroupsList = allGroupsList;
    this.allDirectoriesList = allDirectoriesList;
    this.writableDirectoriesList = writableDirectoriesList;
  }

  @JsonProperty
  public String[] getAllGroupsList() {
    return allGroupsList;
  }

  @JsonProperty
  public String[] getAllDirectoriesList() {
    return allDirectoriesList;
  }

  @JsonProperty
  public String[] getWritableDirectoriesList() {
    return writableDirectoriesList;
  }

  private String[] allGroupsList;
  private String[] allDirectoriesList;
  private String[] writableDirectoriesList;

  /**
   * Arrays.equals compares elements in order, so the same names in a different order are unequal.
   * A null array equals only another null array.
   */
  @Override public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    CleanupMeta that = (CleanupMeta) o;

    if (!Arrays.equals(allGroupsList, that.allGroupsList)) {
      return false;
    }
    if (!Arrays.equals(allDirectoriesList, that.allDirectoriesList)) {
      return false;
    }
    return Arrays.equals(writableDirectoriesList, that.writableDirectoriesList);

  }

  /**
   * The hash is computed as 31·h(groups) + h(allDirs) + h(writableDirs). So swapping the two
   * directory arrays gives the same hash, for example allDirs {"a"} and writable {"b"} against
   * allDirs {"b"} and writable {"a"}, even though equals returns false for them.
   */
  @Override public int hashCode() {
    int result = Arrays.hashCode(allGroupsList);
    result = 31 * result + Arrays.hashCode(allDirectoriesList) + Arrays.hashCode(writableDirectoriesList);
    return result;
  }
}
