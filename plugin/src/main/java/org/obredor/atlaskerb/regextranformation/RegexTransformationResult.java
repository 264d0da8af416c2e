/*
 * Carries one regex transformation: the text given, the pattern and replacement applied, and the
 * transformed result or an error message. Instances cannot change after construction. equals gives
 * blank results and errors special handling, while hashCode, toString and toJson use all five
 * fields as stored.
 */
package org.obredor.atlaskerb.regextranformation;

import com.atlassian.json.jsonorg.JSONObject;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the input, pattern and replacement of a regex transformation together with its result and
 * error message.
 */
public class RegexTransformationResult {
    private final String textInput;
    private final String result;
    private final String errorMessage;
    private final String regexPattern;
    private final String regexReplacement;

    /**
     * Stores each argument exactly as given, without checks or trimming.
     */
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

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RegexTransformationResult other = (RegexTransformationResult) o;
        // Result and error text are compared by value only when both sides are non-blank.
        // Otherwise they match only when both are null, so two empty strings count as unequal.
        boolean resultEquals = other.getResult() == null && result == null;
        boolean errorEquals = other.getErrorMessage() == null && errorMessage == null;

        // Example: results "abc" and "abc" match by value. Two empty strings skip this branch and
        // fail the null check, so they are unequal. null against "x" also stays unequal, because
        // only one side is null.
        if (!StringUtils.isAnyBlank(other.result, result))
            resultEquals = other.getResult().equals(result);
        if (!StringUtils.isAnyBlank(other.getErrorMessage(), errorMessage))
            errorEquals = other.getErrorMessage().equals(errorMessage);

        // textInput of this object must be non-null, or equals throws NullPointerException.
        return textInput.equals(other.getTextInput()) &&
                resultEquals &&
                errorEquals &&
                Objects.equals(regexPattern, other.getRegexPattern()) &&
                Objects.equals(regexReplacement, other.getRegexReplacement());
    }

    @Override
    public int hashCode() {
        // Hashes all five fields raw. Objects that equals accepts always have results and errors
        // that are either both null or equal non-blank strings, so their hashes still agree.
        return Objects.hash(textInput, result, errorMessage, regexPattern, regexReplacement);
    }

    @Override
    public String toString() {
        // A null field prints as 'null' inside the quotes, so here it looks the same as the text
        // "null".
        return "RegexTransformationResult{" +
                "textInput='" + textInput + '\'' +
                ", result='" + result + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", regexPattern='" + regexPattern + '\'' +
                ", regexReplacement='" + regexReplacement + '\'' +
                '}';
    }

    /**
     * Builds a new object on each call, with keys named after the fields, so the JSON mirrors the
     * constructor arguments.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        json.put("textInput", this.textInput);
        json.put("result", this.result);
        json.put("errorMessage", this.errorMessage);
        json.put("regexPattern", this.regexPattern);
        json.put("regexReplacement", this.regexReplacement);
        return json;
    }
}
