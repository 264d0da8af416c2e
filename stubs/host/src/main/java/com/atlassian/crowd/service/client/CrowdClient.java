package com.atlassian.crowd.service.client;

import com.atlassian.crowd.exception.ApplicationAccessDeniedException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;

/** Stand-in for the host's directory API: CrowdClient. */
public interface CrowdClient {
    /**
     * Declares only these two calls; the real client interface has many more, such as getUser.
     */
    String authenticateSSOUserWithoutValidatingPassword(UserAuthenticationContext context)
            throws ApplicationAccessDeniedException, ApplicationPermissionException, InvalidAuthenticationException,
            InactiveAccountException, OperationFailedException;

    void invalidateSSOToken(String token)
            throws ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException;
}
