package org.obredor.atlaskerb.kerberos;

import java.security.Principal;
import java.util.Optional;

/** Keeps track of a user's lookup state;
 * it contains an actual Principal when the user was found and is active.
 */
public class PrincipalEntry {
    private Principal principal;
    private final UserState searchResultState;

    public enum UserState {
        FOUND, NOT_FOUND, INACTIVE
    }

    /**
     * A FOUND entry must have a principal; NOT_FOUND and INACTIVE may have a null principal.
     */
    public PrincipalEntry(Principal principal, UserState searchResult) {
      if (principal == null && searchResult == UserState.FOUND) {
        throw new IllegalStateException("PrincipalEntry for an active user with null principal set. Null principal is only allowed when user is inactive");
      }
      this.principal = principal;
      this.searchResultState = searchResult;
    }

    public Optional<Principal> getPrincipal() {
        return Optional.ofNullable(principal);
    }

    /**
     * The principal can be replaced later, while the user state stays fixed.
     */
    public void setPrincipal(Principal principal) {
        this.principal = principal;
    }

    public UserState getUserState() {
        return searchResultState;
    }
}
