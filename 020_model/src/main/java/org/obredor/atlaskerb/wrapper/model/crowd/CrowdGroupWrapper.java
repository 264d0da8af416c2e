/*
 * Exposes a directory group's name, directory ID, local and active flags, keyed values and a
 * nullable external ID.
 */
package org.obredor.atlaskerb.wrapper.model.crowd;

import javax.annotation.Nullable;

public interface CrowdGroupWrapper  {

    String getName();
    long getDirectoryId();

    boolean isLocal();

    String getValue(String key);

    @Nullable
    String getExternalId();

    boolean isActive();
}
