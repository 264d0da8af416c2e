package com.atlassian.sal.api.auth;

import java.net.URI;

/** Stand-in for the host's SAL authentication API: LoginUriProvider. */
public interface LoginUriProvider {
    URI getLoginUri(URI returnUri);
}
