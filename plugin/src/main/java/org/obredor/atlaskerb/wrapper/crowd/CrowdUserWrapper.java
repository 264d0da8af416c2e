/*
 * Delegates each user query to a wrapped Crowd user, giving null for attribute lookups when the
 * user is not a UserWithAttributes.
 */
package org.obredor.atlaskerb.wrapper.crowd;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;

import org.obredor.atlaskerb.wrapper.model.crowd.CrowdUserWrapperAPI;

public class CrowdUserWrapper implements CrowdUserWrapperAPI {

    private final User user;

    public CrowdUserWrapper(final User user) {
        this.user = user;
    }

    /**
     * Acts as a factory: the result wraps the given user and shares no state with this instance,
     * so one wrapper can produce others.
     */
    @Override
    public CrowdUserWrapperAPI newWrapper(final User user) {
        return new CrowdUserWrapper(user);
    }

    @Override
    public long getDirectoryId() {
        return user.getDirectoryId();
    }

    @Override
    public boolean isActive() {
        return user.isActive();
    }

    @Override
    public String getEmailAddress() {
        return user.getEmailAddress();
    }

    @Override
    public String getName() {
        return user.getName();
    }

    @Override
    public String getDisplayName() {
        return user.getDisplayName();
    }

    @Override
    public String getValue(final String name) {
        if (!(user instanceof UserWithAttributes)) {
            return null;
        }
        return ((UserWithAttributes) user).getValue(name);
    }

    /**
     * Ordering is the wrapped user's own, compared against a plain Crowd user rather than against
     * another wrapper.
     */
    @Override
    public int compareTo(final User other) {
        return user.compareTo(other);
    }

    @Override
    public boolean isMarkedAsDeleted() {
        return user.isMarkedAsDeleted();
    }
}
