/*
 * Builds an Atlassian User from plain values so callers of UserWrapper get one without
 * implementing that interface themselves.
 */
package org.obredor.atlaskerb.wrapper.user;

import com.atlassian.user.User;

import org.obredor.atlaskerb.wrapper.model.user.UserWrapper;

public class UserWrapperImpl implements UserWrapper {

    private User user;

    public UserWrapperImpl(final String username, final String fullName, final String email, final boolean isActive) {

        // The anonymous User captures the constructor arguments, so its name, full name and email
        // are fixed for the wrapper's lifetime and answered without any lookup.
        this.user = new User() {

            @Override
            public String getFullName() {
                return fullName;
            }

            @Override
            public String getEmail() {
                return email;
            }

            @Override
            public String getName() {
                return username;
            }
        };
    }

    @Override
    public User getUser() {
        return user;
    }
}
