/*
 * Builds a fixed Confluence user from four plain values and exposes it through the plugin's user
 * wrapper interface.
 */
package org.obredor.atlaskerb.wrapper.user;

import com.atlassian.user.User;

import org.obredor.atlaskerb.wrapper.model.user.AtlassianUserWrapperAPI;

public class ConfluenceUserWrapper implements AtlassianUserWrapperAPI {

    private User user;

    public ConfluenceUserWrapper(String username, String fullName, String email, boolean isActive) {
        // The anonymous user captures the constructor arguments, so its getters return those same
        // values for the object's whole life and nothing can change them afterwards.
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

            @Override
            public boolean isEnabled() {
                return isActive;
            }
        };
    }

    public User getUser() {
        return user;
    }
}
