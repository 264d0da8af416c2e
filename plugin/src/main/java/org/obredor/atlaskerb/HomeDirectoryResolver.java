/*
 * Abstraction that supplies a home directory as a File, with the lookup left to implementations.
 */
package org.obredor.atlaskerb;

import java.io.File;

public interface HomeDirectoryResolver {
    File getHomeDirectory();
}
