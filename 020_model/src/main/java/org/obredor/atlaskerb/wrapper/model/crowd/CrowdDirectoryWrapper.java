package org.obredor.atlaskerb.wrapper.model.crowd;

import java.util.Map;

public interface CrowdDirectoryWrapper {

    /**
     * Reports whether the directory is present, which is a separate question from isActive().
     */
    boolean exists();

    /**
     * @return the ID of the directory
     */
    long getId();

    /**
     * @return the name of the directory
     */
    String getName();

    /**
     * @return the description of the directory
     */
    String getDescription();

    String getType();
    Map<String, String> getAttributes();

    boolean isActive();
}
