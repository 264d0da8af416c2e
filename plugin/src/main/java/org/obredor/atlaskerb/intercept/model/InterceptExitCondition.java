package org.obredor.atlaskerb.intercept.model;

/*
 * This class should be used for controlling the steps in Requests and logging.
 */
public enum InterceptExitCondition
{
    LOGIN_FAILED("login_failed"),
    LOGIN_SUCCESS("success"),
    NEXT_INTERCEPT("next_intercept"),
    DISPATCH_TO_LOGIN("dispatch"),
    SEND_REDIRECT("redirect"),
    BLOCK_REST_REQUEST("block"),
    PASS_DOWN_FILTER_CHAIN("pass_filter");

    private final String alias;

    InterceptExitCondition(String val)
    {
        this.alias = val;
    }

    public String getAlias()
    {
        return alias;
    }
}
