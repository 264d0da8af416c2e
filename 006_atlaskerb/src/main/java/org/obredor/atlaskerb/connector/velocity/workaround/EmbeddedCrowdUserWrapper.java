/*
 * Passes a Crowd User's basic fields through to callers; attribute lookup is guarded by a type
 * check, and ordering is delegated to the wrapped user.
 */
package org.obredor.atlaskerb.connector.velocity.workaround;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;

public class EmbeddedCrowdUserWrapper {
    private final User user;

    public EmbeddedCrowdUserWrapper(User user) {
        this.user = user;
    }

    public long getDirectoryId() {
        return user.getDirectoryId();
    }

    public boolean isActive() {
        return user.isActive();
    }

    public String getEmailAddress() {
        return user.getEmailAddress();
    }

    public String getName() {
        return user.getName();
    }

    public String getDisplayName() {
        return user.getDisplayName();
    }

    /**
     * Returns null for users that are not UserWithAttributes, so callers cannot tell a missing
     * attribute from an unsupported user type.
     */
    public String getValue(String value) {
        if(!(user instanceof UserWithAttributes)) {
            return null;
        }
        return ((UserWithAttributes)user).getValue(value);
    }

    /**
     * Ordering comes from the wrapped user's compareTo; this class does not itself declare
     * Comparable.
     */
    public int compareTo(User o) {
        return user.compareTo(o);
    }
}
