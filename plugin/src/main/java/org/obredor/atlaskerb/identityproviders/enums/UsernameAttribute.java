/*
 * Lists the attributes that can supply a username. Each constant pairs a label for display with a
 * lowercase key.
 */
package org.obredor.atlaskerb.identityproviders.enums;

public enum UsernameAttribute {
	MAIL("E-Mail", "mail"),
	NAME("Name", "name"),
	PREFERRED_USERNAME("preferred_username", "preferred_username"),
	SUB("sub", "sub"),
	NAME_ID("Subject's Name ID", "name_id"),
	UPN("User Principal Name", "upn"),
	USERNAME("username", "username"),
	WINDOWS_ACCOUNT_NAME("Windows Account Name", "windows_account_name"),
	CUSTOM_SAML_ATTRIBUTE_NAME("Custom username attribute", "custom_username_attribute_name");

	/**
	 * displayName is the text shown to users, and value is the key, for example UPN has "User
	 * Principal Name" and "upn".
	 */
	private final String displayName;
	private final String value;

	UsernameAttribute(String displayName, String value) {
		this.displayName = displayName;
		this.value = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getValue() {
		return value;
	}
}
