/*
 * Unchecked exception carrying the HTTP status code, the status message and an optional JSON error
 * body of a failed connector call, each readable through a getter.
 */
package org.obredor.atlaskerb.connector.api;

import com.atlassian.json.jsonorg.JSONObject;

public class ConnectorApiException extends RuntimeException
{
    private final JSONObject error;
    private final int responseCode;
    private final String responseMessage;

    public ConnectorApiException( int responseCode, String responseMessage, JSONObject error )
    {
        // Example: 403, "Forbidden" and a null error give the message HTTP 403 'Forbidden' <null
        // error>.
        super( String.format( "HTTP %s '%s' %s", responseCode, responseMessage, error == null ? "<null error>" : error.toString() ) );
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.error = error;
    }

    public JSONObject getError()
    {
        return error;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public String getResponseMessage()
    {
        return responseMessage;
    }
}
