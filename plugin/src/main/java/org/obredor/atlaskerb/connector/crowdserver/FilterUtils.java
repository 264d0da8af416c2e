package org.obredor.atlaskerb.connector.crowdserver;

import com.google.common.collect.Sets;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserCollection;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserMember;
import org.obredor.atlaskerb.connector.model.filters.ConnectorFilter;
import org.obredor.atlaskerb.connector.model.filters.GroupFilter;
import org.obredor.atlaskerb.connector.model.filters.UserMembershipFilter;
import org.obredor.atlaskerb.connector.model.filters.UserTypeSelectionFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterUtils {

    private static final Logger log = LoggerFactory.getLogger(FilterUtils.class);

    /**
     * Each entry is compiled as a regex that must match the whole name, case-sensitively. An exact
     * case-insensitive equality is the fallback. For example "dev.*" matches "dev-team" but not
     * "DEV-team", and "Admins" matches "admins". An invalid pattern throws PatternSyntaxException.
     */
    public static boolean containsIgnoreCase(Collection<String> regex, String s) {
        return regex.stream().anyMatch(x -> Pattern.compile(x).matcher(s).matches() || StringUtils.equalsIgnoreCase(x, s));
    }

    /**
     * Checks if the given user is accepted by the configured user type setting:
     * members only, members and guests, guests only or all.
     */
    public static boolean isUserTypeAccepted(UserItem u, UserTypeSelectionFilter filter) {
        switch (filter.getMode()) {
            case MEMBERS_ONLY:
                return u.getUserType() == UserItem.UserType.MEMBER;
            case MEMBERS_AND_GUESTS_ONLY:
                final var acceptedTypes = Arrays.asList(UserItem.UserType.MEMBER, UserItem.UserType.GUEST);
                return acceptedTypes.contains(u.getUserType());
            case GUESTS_ONLY:
                final var guestTypes = Collections.singletonList(UserItem.UserType.GUEST);
                return guestTypes.contains(u.getUserType());
        }
        // Any other mode, such as all, accepts every user type.
        return true;
    }

    /**
     * Filter users based on provided user type filter.
     *
     * @param users set of users that should be filtered.
     * @param userTypeFilter filter containing filtering logic
     *
     * @see #isUserTypeAccepted(UserItem, UserTypeSelectionFilter)
     * @return Filtered out set of users from the original one provided in `users` argument.
     */
    public static Set<UserItem> filterUsersByUserType(Set<UserItem> users,
                                                      UserTypeSelectionFilter userTypeFilter) {
        return users.stream()
                .filter(user -> isUserTypeAccepted(user, userTypeFilter))
                .collect(Collectors.toSet());
    }

    /**
     * Retrieves filtered set of provided  users and memberships according to provided filters
     */
    public static Tuple2<Set<UserItem>, Set<MembershipItem>> filterUsersByMemberships(Set<UserItem> users, Set<MembershipItem> memberships, GroupFilter groupFilter, UserMembershipFilter userMembershipFilter) {
        Set<UserItem> filteredUsers;
        Set<UserMember> filteredUserMembers = new HashSet<>();
        log.debug("Filtering with userFilterMode: {}, userIncludedGroups: {}, userExcludedGroups {}, groupsIncludedGroups: {}, groupsExcludedGroups {}, userCount {}, membershipCount {}",
                userMembershipFilter.getMode(), userMembershipFilter.getIncludedGroups(), userMembershipFilter.getExcludedGroups(),
                groupFilter.getIncludedGroups(), groupFilter.getExcludedGroups(),
                users != null? users.size() : "null", memberships != null? memberships.size() : "null");

        // Exclude mode starts from every user. Members of excluded groups are removed below.
        if (userMembershipFilter.getMode() == ConnectorFilter.SelectionMode.EXCLUDE_SUBSET) {
            users.forEach(item -> {
                UserMember member = new UserMember();
                member.setName(item.getName());
                filteredUserMembers.add(member);
            });
        }
        // Include mode adds the members of matching groups. In ALL mode, or when memberships is
        // null, the else branch keeps every user.
        if (userMembershipFilter.getMode() != ConnectorFilter.SelectionMode.ALL && memberships != null) {
            for (MembershipItem membership : memberships) {
                if (userMembershipFilter.getMode() == ConnectorFilter.SelectionMode.INCLUDE_SUBSET && containsIgnoreCase(userMembershipFilter.getIncludedGroups(), membership.getName())) {
                    filteredUserMembers.addAll(membership.getUserCollection().getUsers());
                } else if (userMembershipFilter.getMode() == ConnectorFilter.SelectionMode.EXCLUDE_SUBSET && containsIgnoreCase(userMembershipFilter.getExcludedGroups(), membership.getName())) {
                    // Removal matches by UserMember equality.
                    membership.getUserCollection().getUsers().forEach(filteredUserMembers::remove);
                }
            }
        } else {
            for (UserItem user: users) {
                UserMember userMember = new UserMember();
                userMember.setName(user.getName());
                filteredUserMembers.add(userMember);
            }
        }

        // Names are compared in lower case, so a membership listing "Alice" keeps the user
        // "alice". users must be non-null here.
        Set<String> filteredUserNamesLc = filteredUserMembers.stream()
                .map(user -> user.getName().toLowerCase()).collect(Collectors.toSet());
        filteredUsers = users.stream().filter(user -> filteredUserNamesLc.contains(user.getName().toLowerCase()))
                .collect(Collectors.toSet());
        // memberships may still be null at this point. ALL mode returns them unchanged.
        return Tuple.of(filteredUsers,
                filterAndPruneMemberships(filteredUserNamesLc, memberships, groupFilter, userMembershipFilter));
    }

    /**
     * Return new set of filtered memberships. Filtering logic applies logical subtraction between the set of
     * sourceMembership and filtered users. Newly created collection is encapsulated with newly created
     * reduced set of sourceMemberships.
     *
     * @param filteredUsernames - filtered usernames by user config and user type selection filter
     * @param sourceMemberships - original membership entries
     * @param groupFilter       - user configured filter to include or exclude certain groups.
     * @param userMembershipFilter - if its mode is ALL, the source memberships are returned unchanged
     */
    private static Set<MembershipItem> filterAndPruneMemberships(Set<String> filteredUsernames, Set<MembershipItem> sourceMemberships,
                                                                 GroupFilter groupFilter, UserMembershipFilter userMembershipFilter) {
        final var mode = userMembershipFilter.getMode();
        if (mode == ConnectorFilter.SelectionMode.ALL || sourceMemberships == null) {
            // Under ALL, or without memberships, the group filter is not applied, and the caller's own set is returned.
            return sourceMemberships;
        } else {
            final Set<MembershipItem> result = Sets.newHashSetWithExpectedSize(sourceMemberships.size());
            for (MembershipItem membership : sourceMemberships) {
                // Groups passing the group filter are kept even when none of their members
                // survive, which leaves them with an empty user list.
                if (isGroupNameIncluded(membership.getName(), groupFilter)) {
                    final List<UserMember> members = membership.getUserCollection()
                            .getUsers()
                            .stream()
                            .filter(member -> filteredUsernames.contains(member.getName().toLowerCase()))
                            .collect(Collectors.toList());
                    // New items are built, so the source memberships are never modified.
                    result.add(new MembershipItem(membership.getName(), new UserCollection(members)));
                }
            }
            return result;
        }
    }

    /**
     * Uses the same rules as isGroupNameIncluded, but for membership items.
     */
    public static Predicate<MembershipItem> membershipByGroupPredicate(GroupFilter filter) {
        switch (filter.getMode()) {
            case INCLUDE_SUBSET:
                return m -> containsIgnoreCase(filter.getIncludedGroups(), m.getName());
            case EXCLUDE_SUBSET:
                return m -> ! containsIgnoreCase(filter.getExcludedGroups(), m.getName());
            default:
                return m -> true;
        }
    }

    public static Set<MembershipItem> filterMembershipsByGroup(Set<MembershipItem> memberships, GroupFilter filter) {
        Predicate<MembershipItem> pred = membershipByGroupPredicate(filter);
        return memberships.stream().filter(pred).collect(Collectors.toSet());
    }

    public static Predicate<GroupItem> groupPredicate(GroupFilter filter) {
        return g -> isGroupNameIncluded(g.getName(), filter);
    }

    public static boolean isGroupNameIncluded(String groupName, GroupFilter filter) {
        switch (filter.getMode()) {
            case INCLUDE_SUBSET:
                return containsIgnoreCase(filter.getIncludedGroups(), groupName);
            case EXCLUDE_SUBSET:
                return ! containsIgnoreCase(filter.getExcludedGroups(), groupName);
            default:
                return true;
        }
    }

    public static boolean isMembershipRetrievalRequired(GroupItem groupItem, GroupFilter groupFilter, UserMembershipFilter userFilter) {
        // Required if the group passes the group filter, or if the user filter refers to the group name
        // (its memberships are then needed to filter users).
        Set<String> aggregate = new HashSet<>(groupFilter.getIncludedGroups());
        if (userFilter.getMode() != ConnectorFilter.SelectionMode.ALL) {
            aggregate.addAll(userFilter.getExcludedGroups());
            aggregate.addAll(userFilter.getIncludedGroups());
        }
        final var groupName = groupItem.getName();
        final boolean groupIncluded = isGroupNameIncluded(groupName, groupFilter);
        final boolean requiredForUserFiltering = containsIgnoreCase(aggregate, groupName);

        return groupIncluded || requiredForUserFiltering;
    }

    public static Set<GroupItem> filterGroupsByGroup(Set<GroupItem> groups, GroupFilter filter) {
        Predicate<GroupItem> pred = groupPredicate(filter);
        return groups.stream().filter(pred).collect(Collectors.toSet());
    }
}
