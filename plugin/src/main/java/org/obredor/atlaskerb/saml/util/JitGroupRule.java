/*
 * Holds the settings of one just-in-time group rule as plain mutable fields. Only the id is fixed
 * at construction. The other values start at defaults (IN comparison, LOGIN result, disabled, no
 * groups, priority equal to the id) and are changed through the setters.
 */
package org.obredor.atlaskerb.saml.util;

import java.util.LinkedHashSet;
import java.util.Set;

import org.obredor.atlaskerb.identityproviders.enums.GroupComparisonType;
import org.obredor.atlaskerb.identityproviders.enums.GroupRuleEvalutationResult;

/**
 * An advanced just-in-time group rule: when the identity provider's groups are (or are not) in
 * this rule's groups, the login gets the rule's result. Rules run by priority, lowest first.
 */
public class JitGroupRule {
    private final int id;
    private int priority;
    /**
     * A LinkedHashSet keeps group names in the order they were added, and the set starts empty.
     */
    private Set<String> groups = new LinkedHashSet<>();
    /**
     * The default is false, so a new rule stays off until setEnabled(true) is called.
     */
    private boolean enabled;
    private GroupComparisonType comparisonType = GroupComparisonType.IN;
    private GroupRuleEvalutationResult result = GroupRuleEvalutationResult.LOGIN;

    public JitGroupRule(int id) {
        this.id = id;
        // The priority starts equal to the id, for example id 3 gives priority 3; setPriority can
        // change it later without touching the id.
        this.priority = id;
    }

    public int getId() {
        return id;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Returns the stored set itself rather than a copy, so changes made through it change this
     * rule.
     */
    public Set<String> getGroups() {
        return groups;
    }

    public void setGroups(Set<String> groups) {
        // A null argument becomes a new empty set, so getGroups never returns null; a non-null set
        // is stored as given.
        this.groups = groups == null ? new LinkedHashSet<>() : groups;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public GroupComparisonType getComparisonType() {
        return comparisonType;
    }

    public void setComparisonType(GroupComparisonType comparisonType) {
        this.comparisonType = comparisonType;
    }

    public GroupRuleEvalutationResult getResult() {
        return result;
    }

    public void setResult(GroupRuleEvalutationResult result) {
        this.result = result;
    }
}
