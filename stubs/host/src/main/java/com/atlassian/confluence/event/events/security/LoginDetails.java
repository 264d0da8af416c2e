package com.atlassian.confluence.event.events.security;

/** Stand-in for the wiki's login details carried by its login event. */
public final class LoginDetails {
    public enum LoginSource { DIRECT, SSO }

    public enum CaptchaState { PASSED, NOT_SHOWN }

    private final LoginSource loginSource;
    private final CaptchaState captchaState;

    public LoginDetails(LoginSource loginSource, CaptchaState captchaState) {
        this.loginSource = loginSource;
        this.captchaState = captchaState;
    }
}
