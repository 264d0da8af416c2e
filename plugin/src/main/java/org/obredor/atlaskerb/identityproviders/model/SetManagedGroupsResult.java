/*
 * Pairs the per-group outcomes of additions with those of removals. Instances come only from the
 * from factory, and both lists are stored as passed, not copied.
 */
package org.obredor.atlaskerb.identityproviders.model;

import java.util.List;

public class SetManagedGroupsResult{

    private final List<GroupMembershipChangeResult> addResults;
    private final List<GroupMembershipChangeResult> removeResults;

    private SetManagedGroupsResult(List<GroupMembershipChangeResult> addResults, List<GroupMembershipChangeResult> removeResults) {
        this.addResults = addResults;
        this.removeResults = removeResults;
    }

    public List<GroupMembershipChangeResult> getAddResults() {
        return addResults;
    }

    public List<GroupMembershipChangeResult> getRemoveResults() {
        return removeResults;
    }

    public static SetManagedGroupsResult from(List<GroupMembershipChangeResult> addResults, List<GroupMembershipChangeResult> removeResults) {
        return new SetManagedGroupsResult(addResults, removeResults);
    }

}
