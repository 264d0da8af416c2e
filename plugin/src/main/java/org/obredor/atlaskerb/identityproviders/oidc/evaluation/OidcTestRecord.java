/*
 * Presents one OIDC test login, read from the string properties of a stored test record. Each
 * getter reads its property on every call, parsing ISO timestamps and status codes with fallbacks
 * instead of failing on absent values. `asJson` collects all fields, plus error details when an
 * error was stored, into one JSON object keyed by the record id.
 */
package org.obredor.atlaskerb.identityproviders.oidc.evaluation;

import io.vavr.collection.HashMap;
import io.vavr.collection.Map;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.Date;
import java.util.Properties;

import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.saml.TestRecord;

public class OidcTestRecord extends TestRecord {
    public OidcTestRecord(String id, Date lastModified, Properties props) {
        super(id, lastModified, props);
    }

    public static OidcTestRecord ofTestRecord(TestRecord testRecord) {
        // Builds the OIDC view from the same id, timestamp and properties as the given record.
        return new OidcTestRecord(testRecord.getId(), testRecord.getLastModified(), testRecord.getProps());
    }

    public String getTargetUrl()
    {
        return props.getProperty("targetUrl");
    }

    @Override
    public String getResponseAddress()
    {
        return props.getProperty("responseAddress");
    }

    public String getErrorCode()
    {
        return props.getProperty("errorCode");
    }

    public String getErrorMessage()
    {
        return props.getProperty("errorMessage");
    }

    public String getError()
    {
        return props.getProperty("error");
    }

    @Override
    public Date getRequestTime()
    {
        // An absent `requestTime` yields null, while a malformed string makes the Joda parser
        // throw. `getResponseTime` below behaves the same way.
        return Option.of(props.getProperty("requestTime"))
                .map(time -> ISODateTimeFormat.dateTimeParser().parseDateTime(time).toDate())
                .getOrNull();
    }

    @Override
    public Date getResponseTime()
    {
        String responseTime = props.getProperty("responseTime");
        return responseTime == null ? null : ISODateTimeFormat.dateTimeParser().parseDateTime(responseTime).toDate();
    }

    @Override
    public ResponseEvaluationCode getCode()
    {
        // No stored code means the test is still waiting for the identity provider. A value that
        // is not a constant name maps to `UNKNOWN` instead of throwing.
        String code = props.getProperty("code");
        if (code == null) {
            return ResponseEvaluationCode.WAITING_FOR_RESPONSE;
        }

        return Try.of(() -> ResponseEvaluationCode.valueOf(code)).getOrElse(ResponseEvaluationCode.UNKNOWN);
    }

    @Override
    public IdpConfiguration.Protocol getSsoProtocol()
    {
        return IdpConfiguration.Protocol.OIDC;
    }

    @Override
    public String getUsername()
    {
        return props.getProperty("username");
    }

    @Override
    public String getFullname()
    {
        return props.getProperty("fullname");
    }

    @Override
    public JSONObject asJson()
    {
        JSONObject json = new JSONObject();

        // Error fields are added only when an "error" property exists. `isErrorTestResult` marks
        // the record as an error result for consumers of the JSON.
        Map<String, Object> errorData = Option.of(props.getProperty("error")).isDefined()
                ? HashMap.of(
                "isErrorTestResult", true,
                "errorCode", getErrorCode(),
                "errorMessage", getErrorMessage(),
                "oidcTestError", getError()
        ) : HashMap.empty();

        Map<String, Object> record = HashMap.of(
                "id", id,
                "ssoProtocol", getSsoProtocol(),
                "lastModified", lastModified,
                "username", getUsername(),
                "fullName", getFullname(),
                "code", getCode().toString() + "(" + getCode().getDisplayName() + ")",
                "requestTime", getRequestTime(),
                "responseTime", getResponseTime(),
                "requestAddress", getRequestAddress(),
                "responseAddress", getResponseAddress()
        );

        // The key embeds the id, so id "42" gives `oidcTestRecord[42]`. The error entries are
        // merged in; their keys do not overlap the base record's keys.
        json.put("oidcTestRecord[" + id + "]", record.merge(errorData).toJavaMap());
        return json;
    }
}
