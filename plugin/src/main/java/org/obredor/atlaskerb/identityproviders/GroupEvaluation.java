/*
 * Collects the outcome of matching a user's IdP groups against the host application's groups, then
 * applies it to the user through HostApp. Callers fill the state first: setAllIdpGroupNames,
 * addManagedGroups and the unmanaged and unknown sets, which are TreeSets and iterate sorted. Then
 * one of three apply methods runs: syncUserIdpGroups adds the user to every IdP group and may
 * strip others, setManagedGroups adds and removes by the managed GroupResult flags only, and
 * setDefaultGroups assigns a fixed set.
 */
package org.obredor.atlaskerb.identityproviders;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.model.GroupMembershipChangeResult;
import org.obredor.atlaskerb.identityproviders.model.SetManagedGroupsResult;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupEvaluation {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Null until setAllIdpGroupNames is called; syncUserIdpGroups iterates it, so it must be set
     * first. The setter keeps the caller's set itself, not a copy.
     */
    private Set<String> allIdpGroupNames;
    private final List<GroupResult> managedGroups = new ArrayList<>();
    private final Set<String> unmanagedIdpGroups = new TreeSet<>();
    private final Set<String> unknownIdpGroups = new TreeSet<>();

    public Set<String> getAllIdpGroupNames() {
        return allIdpGroupNames;
    }

    public void setAllIdpGroupNames(Set<String> allIdpGroupNames) {
        this.allIdpGroupNames = allIdpGroupNames;
    }

    public void addManagedGroups(GroupResult groupResult) {
        managedGroups.add(groupResult);
    }

    public List<GroupResult> getManagedGroups() {
        return managedGroups;
    }

    public void addUnmanagedIdpGroup(String idpGroup) {
        unmanagedIdpGroups.add(idpGroup);
    }

    public void addUnknownIdpGroup(String group) {
        unknownIdpGroups.add(group);
    }

    public Set<String> getUnknownIdpGroups() {
        return unknownIdpGroups;
    }

    public Set<String> getUnmanagedIdpGroups() {
        return unmanagedIdpGroups;
    }

    /**
     * A group is added only when the IdP lists the user and the user is not yet in it:
     * userInGroup=false with idpGroupMember=true gives an add, while true/true is skipped.
     */
    private Set<String> getGroupAdds() {
        if (managedGroups.isEmpty()) {
            return Collections.emptySet();
        } else {
            final Set<String> adds = new HashSet<>();
            for (final GroupResult result : managedGroups) {
                if (!result.isUserInGroup() && result.isIdpGroupMember()) {
                    adds.add(result.getName());
                }
            }
            return adds;
        }
    }

    /**
     * Mirror of getGroupAdds: removal needs the user in the group, the IdP not listing it, and the
     * name absent from defaultGroupsForUser, so a default group such as "users" survives even when
     * the IdP omits it.
     */
    private Set<String> getGroupRemoves(Set<String> defaultGroupsForUser) {
        if (managedGroups.isEmpty()) {
            return Collections.emptySet();
        } else {
            final Set<String> removes = new HashSet<>();
            for (final GroupResult result : managedGroups) {
                if (result.isUserInGroup() && !result.isIdpGroupMember() && !defaultGroupsForUser.contains(result.getName())) {
                    removes.add(result.getName());
                }
            }
            return removes;
        }
    }

    public boolean syncUserIdpGroups(final HostApp hostApp, Principal principal, final boolean removeNonIdpGroupsFromUser, final Set<String> defaultGroups) {
        boolean success = true;
        final String username = UserManagerUtils.nullsafeUsernameOrAnonymous(principal);

        log.debug("syncUserIdpGroups {}", username);

        log.debug("Adding {} to groups {}", username, allIdpGroupNames);
        for (final String group : allIdpGroupNames) {
            // A FAILED code marks the whole sync unsuccessful, but the loop continues so later
            // groups are still attempted.
            if (hostApp.addToGroupOnLogin(principal, group).getCode() == GroupMembershipChangeResult.ResultCode.FAILED) {
                success = false;
                log.debug("Failed adding user {} to group {}", username, group);
            }
        }

        if (removeNonIdpGroupsFromUser) {
            // Merging the defaults into the keep-set stops removeNonIdpGroupsFromUser from
            // stripping them; this also changes the set given to setAllIdpGroupNames, which is
            // shared with its caller.
            allIdpGroupNames.addAll(defaultGroups);
            // Removal runs only when every add succeeded; after a failed add no groups are taken
            // away and false is returned.
            if (success) {
                success = hostApp.removeNonIdpGroupsFromUser(principal, allIdpGroupNames);
            }
        }
        return success;
    }

    public SetManagedGroupsResult setManagedGroups(final HostApp hostApp, final Principal principal, final Set<String> defaultGroupsForUser) {
        final List<GroupMembershipChangeResult> addResults = new ArrayList<>();
        final List<GroupMembershipChangeResult> removeResults = new ArrayList<>();

        // All adds run before any removes, neither loop stops on failure, and every outcome is
        // collected into the returned result.
        for (final String add : getGroupAdds()) {
            addResults.add(hostApp.addToGroupOnLogin(principal, add));
        }
        for (final String remove : getGroupRemoves(defaultGroupsForUser)) {
            removeResults.add(hostApp.removeUserFromGroup(principal, remove));
        }
        return SetManagedGroupsResult.from(addResults, removeResults);
    }

    public boolean setDefaultGroups(final HostApp hostApp, final Principal principal, final Set<String> defaultGroups) {
        // Only a thrown exception stops the loop and returns false, leaving later groups
        // unassigned; the change result returned by addToGroupOnLogin is not read here.
        for (final String group : defaultGroups) {
            try {
                hostApp.addToGroupOnLogin(principal, group);
            } catch (final Exception e) {
                log.warn("Assigning default groups at login. Could not assign {} to {}. Error: {}", principal.getName(), group, e.getMessage());
                return false;
            }
        }
        return true;
    }

}
