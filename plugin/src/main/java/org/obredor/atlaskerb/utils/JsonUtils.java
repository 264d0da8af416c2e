package org.obredor.atlaskerb.utils;

import io.vavr.Value;
import io.vavr.collection.List;
import io.vavr.control.Option;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public final class JsonUtils {
    /**
     * Generate a String Set from a JSON Object.
     *
     * First we do a "None" check on the given JSON Object and attribute, Then we
     * get the JSONArray at the given attribute. The JSONArray can be null, and
     * instead of returning Option[JSONArray], we can convert the Null to None,
     * through the 'Option.of'-method. Then we pass this null checked JSONArray
     * to a List, so we can filter and get the results.
     *
     * @param       attribute       Which Attribute to extract.
     * @param       attributeObject The JSON Object to extract from.
     *
     * @return      A Set of the array's non-null values as Strings, empty if absent.
     */
    public static Set<String> getStringSetFromJSONObject(final String attribute, final JSONObject attributeObject) {
        return Option
                .of(attributeObject)
                .flatMap(ao -> Option.of(attribute).flatMap(a -> Option.of(ao.optJSONArray(a))))
                .map(List::ofAll)
                .map(list -> list.filter(Objects::nonNull).filter(o -> !JSONObject.NULL.equals(o))
                        .map(String::valueOf)
                )
                .map(Value::toJavaSet)
                .getOrElse(Collections.emptySet());
    }

    /**
     * Generate a Option[T] from a JSON Object.
     *
     * We just do a optEnum-method on the given JSON Object, with this Attribute, and
     * pass the result through from Option.of(), to avoid NPE if needed.
     *
     * @param       clazz           Which Enum from we wish to use.
     * @param       attribute       Which Attribute to extract.
     * @param       attributeObject The JSON Object to extract from.
     *
     * @return      The enum value if found, else None.
     */
    public static <T extends Enum<T>> Option<T> getEnumFromJSONObject(Class<T> clazz,
                                                                      String attribute,
                                                                      JSONObject attributeObject ) {
        return Option
                .of(attributeObject.optEnum(clazz, attribute));
    }

}
