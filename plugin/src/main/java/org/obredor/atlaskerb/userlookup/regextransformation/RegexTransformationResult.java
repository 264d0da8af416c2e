/*
 * Immutable value for one regex transformation attempt: the input text, the pattern and
 * replacement used, and either a result or an error message. It provides equality, a debug string
 * and a JSON form whose five keys match the field names.
 */
package org.obredor.atlaskerb.userlookup.regextransformation;

import com.atlassian.json.jsonorg.JSONObject;

import jakarta.annotation.Nullable;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class RegexTransformationResult {

    private final String textInput;
    private final String result;
    private final String errorMessage;
    private final String regexPattern;
    private final String regexReplacement;

    public RegexTransformationResult(String textInput, String result, String errorMessage, String regexPattern, String regexReplacement) {
        this.textInput = textInput;
        this.result = result;
        this.errorMessage = errorMessage;
        this.regexPattern = regexPattern;
        this.regexReplacement = regexReplacement;
    }

    public String getTextInput() {
        return textInput;
    }

    @Nullable
    public String getResult() {
        return result;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    @Nullable
    public String getRegexPattern() {
        return regexPattern;
    }

    @Nullable
    public String getRegexReplacement() {
        return regexReplacement;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RegexTransformationResult other = (RegexTransformationResult) o;
        // Both flags start from the case where both sides are null. When both sides are non-blank,
        // the string comparison below replaces that value.
        boolean resultEquals = other.getResult() == null && result == null;
        boolean errorEquals = other.getErrorMessage() == null && errorMessage == null;

        // Reads other.result directly here but uses other.getErrorMessage() for the error field.
        // Both give the field value, because equals has already required exactly the same class.
        if (!StringUtils.isAnyBlank(other.result, result)) {
            resultEquals = other.getResult().equals(result);
        }
        if (!StringUtils.isAnyBlank(other.getErrorMessage(), errorMessage)) {
            errorEquals = other.getErrorMessage().equals(errorMessage);
        }

        // textInput is dereferenced directly, so this object must have a non-null input. Pattern
        // and replacement are compared with the null-aware Objects.equals.
        return textInput.equals(other.getTextInput()) &&
                resultEquals &&
                errorEquals &&
                Objects.equals(regexPattern, other.getRegexPattern()) &&
                Objects.equals(regexReplacement, other.getRegexReplacement());

    }

    @Override
    public int hashCode() {
        // Hashes all five fields, which are the same fields that equals compares.
        return Objects.hash(textInput, result, errorMessage, regexPattern, regexReplacement);
    }

    @Override
    public String toString() {
        return "RegexTransformationResult{" +
                "textInput='" + textInput + '\'' +
                ", result='" + result + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", regexPattern='" + regexPattern + '\'' +
                ", regexReplacement='" + regexReplacement + '\'' +
                '}';
    }

    /**
     * Builds a new object on each call.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("textInput", textInput);
        json.put("result", result);
        json.put("errorMessage", errorMessage);
        json.put("regexPattern", regexPattern);
        json.put("regexReplacement", regexReplacement);
        return json;
    }
}
