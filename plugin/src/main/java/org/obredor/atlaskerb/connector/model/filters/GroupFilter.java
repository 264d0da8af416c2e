/*
 * Group filter variant of ConnectorFilter; ALL is one shared instance with mode ALL and two
 * immutable empty sets.
 */
package org.obredor.atlaskerb.connector.model.filters;

import java.util.Collections;
import java.util.Set;

public class GroupFilter extends ConnectorFilter {

    public static final GroupFilter ALL = new GroupFilter(SelectionMode.ALL, Collections.emptySet(), Collections.emptySet());

    public GroupFilter(SelectionMode mode, Set<String> includedGroups, Set<String> excludedGroups) {
        super(mode, includedGroups, excludedGroups);
    }
}
