/*
 * Membership filter variant of ConnectorFilter with the same shape as GroupFilter; its shared ALL
 * instance has mode ALL and two immutable empty sets.
 */
package org.obredor.atlaskerb.connector.model.filters;

import java.util.Collections;
import java.util.Set;

public class UserMembershipFilter extends ConnectorFilter {

    public static final UserMembershipFilter ALL = new UserMembershipFilter(SelectionMode.ALL, Collections.emptySet(), Collections.emptySet());

    public UserMembershipFilter(SelectionMode mode, Set<String> includedGroups, Set<String> excludedGroups) {
        super(mode, includedGroups, excludedGroups);
    }
}
