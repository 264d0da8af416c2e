/*
 * Turns a user principal name into a username by applying ordered regex pattern and replacement
 * pairs, and backs the admin screen that edits those pairs. A setting in the form [(pattern,
 * replacement), ...] is parsed into pairs. Each pair goes through regexTransformPairToResult,
 * which needs a full match and turns \L or \U before $n group references into marker text.
 * changeCasing later lowercases or uppercases the text between those markers.
 * transformUsernameWithIndex stops at the first pair with a non-blank result, while the validation
 * and JSON methods run every pair so each one can be reported on its own.
 */
package org.obredor.atlaskerb;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;

import java.util.ArrayList;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.json.JSONArray;
import org.obredor.atlaskerb.userlookup.regextransformation.RegexTransformationResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserMappingUtils {
    private static final Logger log = LoggerFactory.getLogger(UserMappingUtils.class);
    /**
     * Marker strings placed around group references that need case conversion; changeCasing splits
     * on them, so they must not occur in the input text itself.
     */
    private static final String lowerStart = "_lower_case_start_";
    private static final String lowerEnd = "_lower_case_end_";
    /**
     * Regex for a literal backslash followed by L, escaped once for the Java literal and once for
     * the regex; patternUpper does the same for U.
     */
    private static final String patternLower = "\\\\L";
    private static final String upperStart = "_upper_case_start_";
    private static final String upperEnd = "_upper_case_end_";
    private static final String patternUpper = "\\\\U";

    public static RegexTransformationResult regexTransformPairToResult(String textInput, String regexPattern, String regexReplacement) {
        String transformedUsername = null;
        String regexErrorMessage = null;
        // When both fields are blank the pair is unused: result and error are both empty strings,
        // so callers looking for the first non-blank result skip it. A failed match leaves the
        // result null with no error, and an exception from the pattern or replacement leaves the
        // result null with its message as the error.
        if (StringUtils.isBlank(regexPattern) && StringUtils.isBlank(regexReplacement)) {
            transformedUsername = "";
            regexErrorMessage = "";
        } else if (!StringUtils.isBlank(regexPattern) && !StringUtils.isBlank(regexReplacement)) {
            try {
                transformedUsername = interpretRegexAndReplace(textInput, regexPattern, regexReplacement);
            } catch (Exception e) {
                regexErrorMessage = e.getMessage();
            }
        } else {
            regexErrorMessage = "Both fields must have a value";
        }
        return new RegexTransformationResult(textInput, transformedUsername, regexErrorMessage, regexPattern, regexReplacement);
    }

    private static Either<String, Boolean> validateRegex(String regexPattern, String regexReplacement) {
        Pattern pattern;
        try {
            pattern = Pattern.compile(regexPattern);
        } catch (PatternSyntaxException pse) {
            return Either.left("Invalid expression: "+pse.getDescription());
        }
        String transformedReplacement = transformReplacementCasingRules(regexReplacement);
        // Against an empty string the replacement is applied only if the pattern can match empty
        // input; otherwise replaceFirst returns the empty string unchanged and the casing check
        // below sees no markers.
        String textReplaced = pattern.matcher("").replaceFirst(transformedReplacement);
        try {
            // The casing pass is run only to see whether it throws; its output is thrown away.
            changeCasing(textReplaced, new StringBuilder());
        } catch (Exception e) {
            return Either.left("Unable to change casing for username: "+textReplaced);
        }
        return Either.right(true);
    }

    /**
     * Each element is Right(true) or Left with a message, in the same order as the input tuples.
     */
    public static List<Either<String, Boolean>> validateRegexTransformations(List<Tuple2<String, String>> regexTuples) {
        return regexTuples.map(tuple -> validateRegex(tuple._1, tuple._2));
    }

    public static java.util.List<RegexTransformationResult> regexTransformations(String userPrincipalName, java.util.List<Pair<String, String>> regexTuples) {
        return regexTuples.stream().map(pair -> regexTransformPairToResult(userPrincipalName, pair.getLeft(), pair.getRight())).collect(Collectors.toList());
    }

    /**
     * The first non-blank transformed UPN, or empty if no transformation produces one
     */
    public static Optional<String> transformUsername(String username, java.util.List<Pair<String, String>> regexTuples) {
        return transformUsernameWithIndex(username,
                List.ofAll(regexTuples).map(pair -> Tuple.of(pair.getLeft(), pair.getRight())))
                .map(tuple -> tuple.apply((index, result) -> result))
                .toJavaOptional();
    }

    /**
     * A tuple of the first match and the index of that match
     */
    public static Option<Tuple2<Integer, String>> transformUsernameWithIndex(String username, List<Tuple2<String, String>> regexTuples) {
        int index = 0;
        for (Tuple2<String, String> regexTuple : regexTuples) {
            // Blank pairs give an empty result, and non-matching or failing pairs give null, so
            // all of them are passed over; the index still counts every pair, starting at 0.
            String result = regexTransformPairToResult(username, regexTuple._1, regexTuple._2).getResult();
            if (StringUtils.isNotBlank(result)) {
                return Option.of(Tuple.of(index, result));
            }
            index++;
        }
        return Option.none();
    }

    private static String interpretRegexAndReplace(String text, String regexPattern, String regexReplacement) {
        String transformedReplacement = transformReplacementCasingRules(regexReplacement);
        Matcher m = Pattern.compile(regexPattern).matcher(text);
        // The whole text must match, not just a part of it; null is then returned, which callers
        // treat as no result.
        if (!m.matches()) {
            return null;
        }
        // Markers from transformReplacementCasingRules come through as literal text around the
        // expanded groups. For example, pattern (.*)@.* with replacement \L$1 on JOHN@X gives
        // _lower_case_start_JOHN_lower_case_end_ before casing.
        String textReplaced = m.replaceFirst(transformedReplacement);
        StringBuilder newText = new StringBuilder();
        try {
            newText = changeCasing(textReplaced, newText);
        } catch (Exception e) {
            log.warn("Unable to change casing for username: "+textReplaced);
            // If casing fails, the replaced text is returned with any markers still in it instead
            // of failing the lookup.
            return textReplaced;
        }
        return newText.toString();
    }

    // Fix upper and lower casing so that content is between chars unlikely to match so that input is not affected
    // We don't know how many groups the pattern matched so look for all possibilities up to $9
    private static String transformReplacementCasingRules(String regexReplacement) {
        // Only a run of $n references directly after \L is wrapped, so \L$1$2 becomes
        // lowerStart$1$2lowerEnd. The $1 in this call's replacement is this regex's own group, so
        // the user's $1$2 is copied through for the later replaceFirst to expand.
        String transformedLower = regexReplacement.replaceAll(
                patternLower + "((?:\\$[\\d])+)",
                lowerStart + "$1" + lowerEnd
        );
        return transformedLower.replaceAll(
                patternUpper + "((?:\\$[\\d])+)",
                upperStart + "$1" + upperEnd
        );
    }

    /**
     * The lower pass finishes before the upper pass starts. After splitting on lowerStart, each
     * later piece has its text up to the first lowerEnd lowercased and the rest kept as is; for
     * example, pieces "" and "JOHN_lower_case_end_@X" give john@X. The builder passed in collects
     * only the lower pass, and the upper pass fills a new builder, which is the one returned.
     */
    private static @NonNull StringBuilder changeCasing(String textReplaced, StringBuilder newText) {
        // Split on lower start
        String[] splitted = textReplaced.split(lowerStart);
        for (String part : splitted) {
            if (part.contains(lowerEnd)) {
                String[] parts2 = part.split(lowerEnd);
                for (int i = 0; i < parts2.length; i++) {
                    if (i == 0) { // First has casing applied
                        newText.append(parts2[i].toLowerCase());
                    } else {
                        newText.append(parts2[i]);
                    }
                }
            } else { // No casing applied, just attach the split
                newText.append(part);
            }
        }
        // Split the new text on upper start
        splitted = newText.toString().split(upperStart);
        newText = new StringBuilder();
        for (String part : splitted) {
            if (part.contains(upperEnd)) {
                String[] parts2 = part.split(upperEnd);
                for (int i = 0; i < parts2.length; i++) {
                    if (i == 0) { // First has casing applied
                        newText.append(parts2[i].toUpperCase());
                    } else {
                        newText.append(parts2[i]);
                    }
                }
            } else { // No casing applied, just attach the split
                newText.append(part);
            }
        }
        return newText;
    }

    public static String extractStringFromBrackets(String multiRegexString) {
        if (StringUtils.isBlank(multiRegexString)) {
            return "";
        }

        // The whole value must start with [ and end with ]. Because . does not match line breaks
        // by default, a value that spans several lines gives an empty string.
        Pattern pattern = Pattern.compile("^\\[(.*)\\]$");
        Matcher matcher = pattern.matcher(multiRegexString);

        if (matcher.find()) {
            return matcher.group(1).trim();
        }

        return "";
    }

    public static java.util.List<Pair<String, String>> parseMultiRegex(String multiRegexString) {
        java.util.List<Pair<String, String>> regexTuples = new ArrayList<>();

        String extractedString = extractStringFromBrackets(multiRegexString);

        if (!StringUtils.isBlank(extractedString)) {
            // A pair runs from an opening parenthesis to the first comma, then on to the next
            // closing parenthesis. So the pattern cannot hold a comma, the replacement cannot hold
            // ')', and text outside such pairs is ignored. For example, [(^(.*)@.*$, $1)] gives
            // the pattern ^(.*)@.*$ and the replacement $1.
            Pattern pattern = Pattern.compile("\\(([^,]+),([^\\)]+)\\)");
            Matcher matcher = pattern.matcher(extractedString);

            while (matcher.find()) {
                String regex = matcher.group(1).trim();
                String replacement = matcher.group(2).trim();

                regexTuples.add(Pair.of(regex, replacement));
            }
        }
        return regexTuples;
    }

    public static JSONArray getRegexTransformations(java.util.List<Pair<String, String>> regexTuples) {
        JSONArray regexTransformations = new JSONArray();
        // Every pair is previewed against this fixed sample principal name, and each result's JSON
        // is added in input order, including pairs that fail or do not match.
        String userPrincipalName = "john.doe@example.com";

        java.util.List<RegexTransformationResult> validations = regexTransformations(userPrincipalName, regexTuples);
        validations.forEach(result -> regexTransformations.put(result.toJson()));

        return regexTransformations;
    }
}
