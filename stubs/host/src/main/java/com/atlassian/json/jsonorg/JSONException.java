package com.atlassian.json.jsonorg;

/** Stand-in for the host's JSON library: a JSON text or value is not what was asked for. */
public class JSONException extends RuntimeException {
    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
