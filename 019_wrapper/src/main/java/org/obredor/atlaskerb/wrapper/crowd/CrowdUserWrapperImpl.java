/*
 * Adapts a Crowd User to the plugin's user interface by delegating each accessor to the wrapped
 * user. Attribute lookup works only when the user carries attributes, and the deleted flag is
 * fixed to false.
 */
package org.obredor.atlaskerb.wrapper.crowd;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;

import org.obredor.atlaskerb.wrapper.model.crowd.CrowdUserWrapper;

public class CrowdUserWrapperImpl implements CrowdUserWrapper {

    private final User user;

    public CrowdUserWrapperImpl(User user){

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

    public String getValue(String value) {
        // A plain User has no attribute store, so every key yields null.
        if(!(user instanceof UserWithAttributes)){
            return null;
        }
        return ((UserWithAttributes)user).getValue(value);
    }

    @Override
    public int compareTo(User other) {
        // Ordering follows the wrapped user's own compareTo against the other user.
        return user.compareTo(other);
    }

    @Override
    public boolean isMarkedAsDeleted() {
        return false;
    }

}
