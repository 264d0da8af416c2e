/*
 * Wraps one stored SSO test record: an id, a modification time, and a Properties bag of string
 * values. The getters turn those strings into addresses, dates, a response evaluation code and a
 * protocol, supplying defaults where a value is missing. asJson gathers every getter's result into
 * one JSON entry keyed by the id, for the debug info output.
 */
package org.obredor.atlaskerb.saml;

import io.vavr.collection.HashMap;
import io.vavr.collection.Map;
import io.vavr.control.Try;

import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;
import org.obredor.atlaskerb.debuginfo.DebugInfo;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;

public class TestRecord implements DebugInfo {

    protected final String id;
    protected final Date lastModified;
    protected final Properties props;

    public TestRecord(final String id, final Date lastModified, final Properties props) {
        this.id = id;
        // Copies the date so later changes to the caller's Date cannot alter the record; a null
        // date throws a NullPointerException here.
        this.lastModified = new Date(lastModified.getTime());
        this.props = props;
    }

    public String getId() {
        return id;
    }

    public Date getLastModified() {
        return new Date(lastModified.getTime());
    }

    public Properties getProps() {
        // The original is used as the defaults of a new, empty Properties object. getProperty
        // still sees every value, but keySet and get do not, and writes to the result leave the
        // record unchanged.
        return new Properties(props);
    }

    public String getRequestAddress() {
        return props.getProperty("requestAddress");
    }

    public String getResponseAddress() {
        return props.getProperty("responseAddress");
    }

    public Date getRequestTime() {
        // Parses the stored value as ISO 8601 date-time text with Joda-Time.
        return ISODateTimeFormat.dateTimeParser().parseDateTime(props.getProperty("requestTime")).toDate();
    }

    public Date getResponseTime() {
        final String responseTime = props.getProperty("responseTime");
        // A trailing bracketed part, such as "[x]" at the end, is removed before parsing. A
        // missing property stays null through replaceAll, so this method returns null instead of
        // throwing.
        final String cleaned = StringUtils.replaceAll(responseTime, "\\[.*\\]$", "");
        return cleaned == null ? null : ISODateTimeFormat.dateTimeParser().parseDateTime(cleaned).toDate();
    }

    public ResponseEvaluationCode getCode() {
        final String code = props.getProperty("code");
        // With no code stored, the record is treated as still waiting for the identity provider's
        // response.
        if (code == null) {
            return ResponseEvaluationCode.WAITING_FOR_RESPONSE;
        }
        // An unknown code name makes valueOf throw an IllegalArgumentException.
        return ResponseEvaluationCode.valueOf(code);
    }

    public IdpConfiguration.Protocol getSsoProtocol() {
        // Try turns both failures, a missing property and an unrecognised name, into UNKNOWN; this
        // getter is therefore never null.
        return Try.of(() -> props.getProperty("ssoProtocol"))
                .mapTry(IdpConfiguration.Protocol::valueOf)
                .getOrElse(IdpConfiguration.Protocol.UNKNOWN);
    }

    public String getUsername() {
        return props.getProperty("username");
    }

    public String getFullname() {
        return props.getProperty("fullname");
    }

    @Override
    public JSONObject asJson() {
        final JSONObject json = new JSONObject();
        // The map has exactly ten pairs, and the code entry reads as the enum name with its
        // display name in parentheses.
        Map<String, Object> record = HashMap.of(
                "id", id,
                "lastModified", lastModified,
                "ssoProtocol", getSsoProtocol(),
                "username", getUsername(),
                "fullName", getFullname(),
                "code", getCode().toString() + "(" + getCode().getDisplayName() + ")",
                "requestTime", getRequestTime(),
                "responseTime", getResponseTime(),
                "requestAddress", getRequestAddress(),
                "responseAddress", getResponseAddress()
        );
        // The key embeds the id, for example "testRecord[42]", so several records can be merged
        // into one JSON object.
        json.put("testRecord[" + id + "]", record.toJavaMap());
        return json;
    }

}
