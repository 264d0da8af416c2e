/*
 * Serves a test of username transformation rules. It collects numbered
 * regexLookup/regexReplacement request parameters into ordered rule pairs. Each pair is validated
 * through UserMappingUtils and the rules are applied to a trimmed test name. The answer is a JSON
 * body holding per-rule validations and the resulting name with the index of the rule that
 * produced it. Rule lists can also be converted to and from JSON arrays of objects with the same
 * two keys.
 */
package org.obredor.atlaskerb.userlookup;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;

import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.UserMappingUtils;

public class CheckTransformationHelper {

    public static final String JOHN_DOE_EXAMPLE_COM = "john.doe@example.com";
    public static final String REGEX_LOOKUP = "regexLookup";
    public static final String REGEX_REPLACEMENT = "regexReplacement";

    /**
     * Parses the rules and the test text, builds the JSON, then writes and flushes it; a missing
     * or blank test text becomes an empty string.
     */
    public static void checkTransformation(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // Process the regex tuples
        var regexTuples = processRegexTuples(req);

        // Retrieve the username from the parameter or default to an empty string
        var testUsername = Option.of(req.getParameter("transformationTestText"))
                .map(StringUtils::trim)
                .filter(StringUtils::isNotBlank)
                .getOrElse("");

        // Create the JSON response
        var response = createTransformationJsonResponse(testUsername, regexTuples);

        // Set response content type and status
        resp.setContentType("application/json");
        // The status is 200 even when rules are invalid; problems are reported in the validations
        // array of the body.
        resp.setStatus(200);

        // Write the response to the output
        resp.getWriter().print(response);
        resp.flushBuffer();
    }

    /**
     * Each pair becomes one object with the lookup and replacement keys, keeping list order.
     */
    public static JSONArray getRegexTuplesAsJsonArray(List<Tuple2<String, String>> regexTuples) {
        return new JSONArray(regexTuples.map(t -> new JSONObject()
                .put(REGEX_LOOKUP, t._1)
                .put(REGEX_REPLACEMENT, t._2)
        ).toJavaList());
    }

    /**
     * Each element must be a JSON object, which toList turns into a Map; anything else fails the
     * cast, and a missing key gives a null in the pair.
     */
    public static java.util.List<Pair<String, String>> getRegexTuplesFromJsonArray(JSONArray jsonArray) {
        return jsonArray.toList().stream()
                .map(o -> {
                    @SuppressWarnings("unchecked")
                    Map<String, String> hashMap = (Map<String, String>) o;
                    return Pair.of(hashMap.get(REGEX_LOOKUP), hashMap.get(REGEX_REPLACEMENT));
                })
                .collect(Collectors.toList());
    }

    public static List<Tuple2<String, String>> processRegexTuples(HttpServletRequestFacade req) {
        // Rows are read from index 0 upward, so every row index must be present for the rows after
        // it to be read.
        int rowNumber = 0;
        List<Tuple2<String, String>> inputRegexTuples = List.empty();
        var regexLookup = req.getParameter(REGEX_LOOKUP + rowNumber);
        var regexReplacement = req.getParameter(REGEX_REPLACEMENT + rowNumber);
        // Reading stops at the first row where either parameter is absent; with rows 0 and 2 sent
        // but not row 1, row 2 is never read.
        while (regexLookup != null && regexReplacement != null) {
            // Rows with a blank lookup are skipped but still advance the row number, so rule
            // positions can differ from row numbers: a blank row 0 and row 1 "a" yields one rule
            // at position 0.
            if (StringUtils.isNotBlank(regexLookup)) {
                inputRegexTuples = inputRegexTuples.append(Tuple.of(regexLookup, regexReplacement));
            }
            rowNumber++;
            regexLookup = req.getParameter(REGEX_LOOKUP + rowNumber);
            regexReplacement = req.getParameter(REGEX_REPLACEMENT + rowNumber);
        }
        return inputRegexTuples;
    }

    // Create a JSON response
    private static JSONObject createTransformationJsonResponse(String testUsername, List<Tuple2<String, String>> regexTuples) {
        JSONObject jsonObject = new JSONObject();

        JSONArray validations = createValidationsJsonResponse(regexTuples);
        JSONObject result = createResultJsonResponse(testUsername, regexTuples);

        jsonObject.put("validations", validations);
        jsonObject.put("result", result);

        return jsonObject;
    }

    private static JSONArray createValidationsJsonResponse(List<Tuple2<String, String>> regexTuples) {
        JSONArray validations = new JSONArray();
        List<Either<String, Boolean>> regexTransformationResults = UserMappingUtils.validateRegexTransformations(regexTuples);
        int index = 0;
        // Indices follow the order of the results list, counted from 0.
        for (Either<String, Boolean> regexTransformationResult : regexTransformationResults) {
            JSONObject result = new JSONObject();
            result.put("index", index);
            result.put("valid", regexTransformationResult.isRight());
            // Valid rules get an empty message rather than no key.
            result.put("message", regexTransformationResult.isLeft() ? regexTransformationResult.getLeft() : "");
            validations.put(result);
            index++;
        }
        return validations;
    }

    private static JSONObject createResultJsonResponse(String testUsername, List<Tuple2<String, String>> regexTuples) {
        JSONObject result = new JSONObject();

        // Null when no transformation result is available, which leads to the untransformed
        // fallback below.
        var indexAndUsername = UserMappingUtils.transformUsernameWithIndex(testUsername, regexTuples).getOrNull();
        if (indexAndUsername != null) {
            // The pair is unpacked twice, once for the transformed name and once for the index of
            // the rule that produced it.
            String username = indexAndUsername.apply((i, name) -> name);
            result.put("username", username);

            JSONObject rule = new JSONObject();
            int index = indexAndUsername.apply((i, name) -> i);
            rule.put("index", index);
            result.put("rule", rule);
        } else {
            result.put("username", testUsername);

            JSONObject rule = new JSONObject();
            // Index -1 marks that no rule changed the name, which is then reported unchanged.
            rule.put("index", -1);
            result.put("rule", rule);
        }

        return result;
    }
}
