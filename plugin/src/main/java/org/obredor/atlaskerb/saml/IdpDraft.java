/*
 * Holds a saved identity provider draft: its id, last-modified time and raw properties, from which
 * the provider kind is read.
 */
package org.obredor.atlaskerb.saml;

import java.util.Date;
import java.util.Properties;

import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

public class IdpDraft {
    private final Date lastModified;
    private final String id;
    private final Properties properties;

    public IdpDraft(Date lastModified, String id, Properties properties) {
        // Copies the time into a new Date so that later changes to the caller's object do not
        // reach it; a null date throws here.
        this.lastModified = new Date(lastModified.getTime());
        this.id = id;
        this.properties = properties;
    }

    public IdpConfiguration.Kind getKind() {
        // Throws if the "kind" property is missing or does not name an IdpConfiguration.Kind
        // constant.
        return IdpConfiguration.Kind.valueOf(properties.getProperty("kind"));
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getId() {
        return id;
    }
}
