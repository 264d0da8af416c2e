package com.atlassian.confluence.user.actions;

/** Stand-in for the wiki's profile picture of a user. */
public final class ProfilePictureInfo {
    private final String uriReference;

    public ProfilePictureInfo(String uriReference) {
        this.uriReference = uriReference;
    }

    public String getUriReference() {
        return uriReference;
    }
}
