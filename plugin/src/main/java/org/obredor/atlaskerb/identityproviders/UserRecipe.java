/*
 * Groups the username, name and email properties of a user and reports which of them are present.
 */
package org.obredor.atlaskerb.identityproviders;

import org.apache.commons.lang3.StringUtils;

public class UserRecipe {

	private final UserProperty username;
	private final UserProperty name;
	private final UserProperty email;

	public UserRecipe(UserProperty username, UserProperty name, UserProperty email) {
		this.username = username;
		this.name = name;
		this.email = email;
	}

	public UserProperty getEmail() {
		return email;
	}

	public UserProperty getName() {
		return name;
	}

	public UserProperty getUsername() {
		return username;
	}

	/**
	 * The checks are uneven. Name needs a non-blank value, but username and email count as present
	 * whenever the object is non-null, even if its value is blank.
	 */
	public boolean isComplete() {
		return hasUsername() && hasEmail() && hasName();
	}

	public boolean hasName() {
		return name != null && StringUtils.isNotBlank(name.getValue());
	}

	public boolean hasUsername() {
		return username != null;
	}

	public boolean hasEmail() {
		return email != null;
	}
}
