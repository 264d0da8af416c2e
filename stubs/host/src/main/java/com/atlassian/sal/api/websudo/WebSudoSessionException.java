package com.atlassian.sal.api.websudo;

/** Stand-in for the host's web sudo exception: the request needs a web sudo session it does not have. */
public class WebSudoSessionException extends Exception {
    public WebSudoSessionException(String message) {
        super(message);
    }
}
