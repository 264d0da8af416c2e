/*
 * Describes a rule that assigns a group, with three optional conditions: a required group, a
 * denied group and a username regex. Rules round-trip through JSON. asJSON writes one rule, the
 * JSON constructors read one back, and the static helpers convert whole sets to and from a JSON
 * array string.
 */
package org.obredor.atlaskerb.identityproviders.model;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssignGroupRule {

	private final String requiredGroup;
	private final String deniedGroup;
	private final String usernameRegex;
	private final String assignGroup;

	public AssignGroupRule(String requiredGroup, String deniedGroup, String usernameRegex, String assignGroup) {
		this.requiredGroup = requiredGroup;
		this.deniedGroup = deniedGroup;
		this.usernameRegex = usernameRegex;
		this.assignGroup = assignGroup;
	}

	/**
	 * A missing optional key yields null through the null default of optString. getString throws a
	 * JSONException when assignGroup is absent, so a rule cannot be read without it.
	 */
	public AssignGroupRule(JSONObject json) {
		this.requiredGroup = json.optString("requiredGroup", null);
		this.deniedGroup = json.optString("deniedGroup", null);
		this.usernameRegex = json.optString("usernameRegex", null);
		this.assignGroup = json.getString("assignGroup");
	}

	public AssignGroupRule(String jsonString) {
		this(new JSONObject(jsonString));
	}

	/**
	 * In org.json, putting a null value leaves the key out. Null conditions are therefore omitted
	 * from the output, and optString turns them back into null when the rule is read again.
	 */
	public String asJSON() {
		return new JSONObject()
				.put("requiredGroup", requiredGroup)
				.put("deniedGroup", deniedGroup)
				.put("usernameRegex", usernameRegex)
				.put("assignGroup", assignGroup)
				.toString();
	}

	/**
	 * A HashSet collapses rules with equal fields into one. An element that is not a JSON object
	 * fails the cast with a ClassCastException.
	 */
	public static Set<AssignGroupRule> getAssignRulesFromJSONArray(JSONArray jsonArray) {
		final Set<AssignGroupRule> ruleList = new HashSet<>();
		for (Object o : jsonArray) {
			final JSONObject json = (JSONObject) o;
			ruleList.add(new AssignGroupRule(json));
		}
		return ruleList;
	}

	public static String getAssignRulesAsJSONArray(Set<AssignGroupRule> rules) {
		final JSONArray jsonArray = new JSONArray();
		// Each rule is serialized to a string and parsed again into an object before being added.
		// The output order follows the set's iteration order.
		rules.forEach(rule -> jsonArray.put(new JSONObject(rule.asJSON())));
		return jsonArray.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final AssignGroupRule that = (AssignGroupRule) o;
		// Equality compares the four fields one by one, with two nulls counting as equal.
		return Objects.equals(requiredGroup, that.requiredGroup)
				&& Objects.equals(deniedGroup, that.deniedGroup)
				&& Objects.equals(usernameRegex, that.usernameRegex)
				&& Objects.equals(assignGroup, that.assignGroup);
	}

	@Override
	public int hashCode() {
		// Null fields concatenate as the text "null", so ("a", null, null, "g") hashes the string
		// "anullnullg". Equal rules always build the same string, which keeps the hash consistent
		// with equals.
		return (requiredGroup + deniedGroup + usernameRegex + assignGroup).hashCode();
	}

	public String getRequiredGroup() {
		return requiredGroup;
	}

	public String getDeniedGroup() {
		return deniedGroup;
	}

	public String getUsernameRegex() {
		return usernameRegex;
	}

	public String getAssignGroup() {
		return assignGroup;
	}
}
