/*
 * Holds one or more source attribute names together with a value that can be changed after
 * construction.
 */
package org.obredor.atlaskerb.identityproviders;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class UserProperty {
	private final String[] attributeNames;
	private       String   value;

	public UserProperty(String attributeName, String value) {
		this(new String[]{attributeName}, value);
	}

	/**
	 * The array is stored as passed, not copied, so the caller's later changes to it show through.
	 */
	public UserProperty(String[] attributeNames, String value) {
		this.attributeNames = attributeNames;
		this.value = value;
	}

	public String[] getAttributeNames() {
		return attributeNames;
	}

	/**
	 * Arrays.toString gives "[a, b]"; the substring from index 1 to one before the end drops the
	 * brackets, leaving "a, b".
	 */
	public String getAttributeNamesString() {
		return StringUtils.substring(Arrays.toString(attributeNames), 1,-1);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "UserProperty{attributeNames=" + Arrays.toString(attributeNames) + ", value='" + this.value + "'}";
	}
}
