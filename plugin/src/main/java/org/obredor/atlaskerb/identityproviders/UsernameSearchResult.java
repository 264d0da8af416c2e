/*
 * Records the outcome of a username lookup in a directory. Three factories set which fields are
 * filled: resolved sets all three, inactive leaves out the profile, and notFound sets only the
 * directory. The predicates then read the state back from which fields are null.
 */
package org.obredor.atlaskerb.identityproviders;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.sal.api.user.UserProfile;

import org.obredor.atlaskerb.kerberos.PrincipalEntry;

public class UsernameSearchResult {

	private final Directory directory;
	private final PrincipalEntry resolvedUserPrincipalEntry;
	private final UserProfile userProfile;

	/**
	 * The constructor is private, so the factories decide which combinations of null fields can
	 * arise.
	 */
	private UsernameSearchResult(Directory directory, PrincipalEntry resolvedUserPrincipalEntry, UserProfile userProfile) {
		this.directory = directory;
		this.resolvedUserPrincipalEntry = resolvedUserPrincipalEntry;
		this.userProfile = userProfile;
	}

	public static UsernameSearchResult inactive(Directory directory, PrincipalEntry principalEntry) {
		return new UsernameSearchResult(directory, principalEntry, null);
	}

	public static UsernameSearchResult notFound(Directory directory) {
		return new UsernameSearchResult(directory, null, null);
	}

	public static UsernameSearchResult resolved(Directory directory, PrincipalEntry principalEntry, UserProfile userProfile) {
		return new UsernameSearchResult(directory, principalEntry, userProfile);
	}

	public Directory getDirectory() {
		return directory;
	}

	public PrincipalEntry getResolvedUserPrincipalEntry() {
		return resolvedUserPrincipalEntry;
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

	/**
	 * A resolved result built with a null profile also reads as inactive, because only the null
	 * pattern is checked.
	 */
	public boolean isInactive() {
		return directory != null && resolvedUserPrincipalEntry != null && userProfile == null;
	}

	/**
	 * notFound(null) fails this check because the directory is null, but it still passes
	 * isNotFoundWithoutDirectoryCheck.
	 */
	public boolean isNotFound() {
		return directory != null && resolvedUserPrincipalEntry == null && userProfile == null;
	}

	/**
	 * This is the same test as isNotFound without requiring a directory, so a result with no
	 * directory still counts as not found.
	 */
	public boolean isNotFoundWithoutDirectoryCheck() {
		return resolvedUserPrincipalEntry == null && userProfile == null;
	}

	public boolean isResolved() {
		return directory != null && resolvedUserPrincipalEntry != null && userProfile != null;
	}

}
