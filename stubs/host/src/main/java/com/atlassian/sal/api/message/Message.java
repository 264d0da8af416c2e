package com.atlassian.sal.api.message;

import java.io.Serializable;

/** Stand-in for the host's message API: a message key with its arguments. */
public interface Message {
    String getKey();

    Serializable[] getArguments();
}
