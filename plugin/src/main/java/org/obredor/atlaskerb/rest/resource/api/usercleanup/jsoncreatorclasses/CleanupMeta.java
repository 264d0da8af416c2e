/*
 * Lists all group names, all directory names and the writable directory names as string arrays,
 * with equality based on the array contents.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import java.util.Arrays;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

public class CleanupMeta {
    private String[] allGroupsList;
    private String[] allDirectoriesList;
    private String[] writableDirectoriesList;

    public CleanupMeta() {

    }

    @JsonCreator
    public CleanupMeta(@JsonProperty("allGroupsList") String[] allGroupsList,
                       @JsonProperty("allDirectoriesList") String[] allDirectoriesList,
                       @JsonProperty("writableDirectoriesList") String[] writableDirectoriesList) {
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

    /**
     * Arrays.equals compares element by element and in order, so two instances holding separate
     * but equal arrays are equal; a null array matches only null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CleanupMeta that = (CleanupMeta) o;
        return Arrays.equals(allGroupsList, that.allGroupsList) &&
                Arrays.equals(allDirectoriesList, that.allDirectoriesList) &&
                Arrays.equals(writableDirectoriesList, that.writableDirectoriesList);
    }

    /**
     * Takes the groups hash times 31, then adds the directories hash and the writable hash, each
     * from Arrays.hashCode (0 for null). With all three arrays null, the result is 0.
     */
    @Override
    public int hashCode() {
        int result = Arrays.hashCode(allGroupsList);
        result = 31 * result + Arrays.hashCode(allDirectoriesList) + Arrays.hashCode(writableDirectoriesList);
        return result;
    }
}
