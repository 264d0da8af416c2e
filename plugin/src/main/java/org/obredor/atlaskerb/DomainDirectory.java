/*
 * Pairs a user directory with its LDAP root details and derives an upper-case realm from the
 * default naming context.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;

import org.obredor.atlaskerb.wrapper.crowd.CrowdDirectoryWrapper;

public class DomainDirectory {

    private final Directory directory;
    private final String realm;
    private final String defaultNamingContext;
    private final String forestFunctionalLevel;


    public DomainDirectory(Directory directory, String defaultNamingContext, String forestFunctionalLevel) {

        this.directory = directory;
        this.defaultNamingContext = defaultNamingContext;
        this.forestFunctionalLevel = forestFunctionalLevel;
        // For example, "DC=Corp,DC=Example,DC=com" is lowercased, loses each "dc=" to become
        // "corp,example,com", has its commas turned into dots and is upper-cased to
        // "CORP.EXAMPLE.COM". A null naming context gives a null realm.
        this.realm = defaultNamingContext == null ?
                null :
                defaultNamingContext.toLowerCase()
                        .replace("dc=", "")
                        .replace(',', '.').toUpperCase();
    }

    public Directory getDirectory() {
        return directory;
    }

    public CrowdDirectoryWrapper getVelocityCompatibleDirectory() { return new CrowdDirectoryWrapper(directory); }

    public String getRealm() {
        return realm;
    }

    public String getDefaultNamingContext() {
        return defaultNamingContext;
    }

    /**
     * The directory counts as Active Directory whenever a forest functional level was supplied; a
     * null level means it does not.
     */
    public boolean isActiveDirectory() {
        return forestFunctionalLevel != null;
    }
}
