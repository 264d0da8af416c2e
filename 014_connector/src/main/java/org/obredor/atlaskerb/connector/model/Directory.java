/*
 * Holds the settings shared by every kind of directory: identity, password, allowed remote
 * addresses and the filters that decide which users, groups and memberships are taken. Subclasses
 * pass a Common, the immutable bundle of constructor values, and add their own entries to the
 * protected properties. Most filters start from Common and can be replaced through setters later.
 * asJson writes the whole configuration, including those properties, as one JSON object for debug
 * output.
 */
package org.obredor.atlaskerb.connector.model;

import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;
import org.obredor.atlaskerb.DebugInfo;
import org.obredor.atlaskerb.connector.model.filters.GroupFilter;
import org.obredor.atlaskerb.connector.model.filters.UserMembershipFilter;
import org.obredor.atlaskerb.connector.model.filters.UserTypeSelectionFilter;

public abstract class Directory implements DebugInfo {

    private final String id;
    private final String kind;
    private final String password;
    private final Set<String> remoteAddresses;

    /**
     * Left empty here; subclasses fill it, and asJson writes it under "properties".
     */
    protected final Properties properties = new Properties();

    private UserMembershipFilter userMembershipFilter;
    private GroupFilter groupFilter;

    private UserTypeSelectionFilter userTypeFilter;

    private UserLookupTransform usernameTransformation;

    private ObjectTypeFilter objectTypeFilter;

    /**
     * Not part of Common, so it stays null until setSecurityGroupFilter is called.
     */
    private SecurityGroupFilter securityGroupFilter;

    public Directory(Common common) {
        this.id = common.getId();
        this.kind = common.getKind();
        this.password = common.getPassword();
        this.remoteAddresses = common.getRemoteAddresses();

        this.groupFilter = common.getGroupFilter();
        this.userMembershipFilter = common.getUserMembershipFilter();
        this.userTypeFilter = common.getUserTypeFilter();
        this.usernameTransformation = common.getUsernameTransformation();
        // A missing object type filter falls back to users, groups and memberships, so
        // getObjectTypeFilter is never null right after construction, though the setter can still
        // store null.
        this.objectTypeFilter = common.getObjectTypeFilter() != null ? common.getObjectTypeFilter() : ObjectTypeFilter.USERS_GROUPS_MEMBERSHIPS;

    }

    @Override
    public JSONObject asJson() {
        // Calls asJson on the membership, group and user type filters, so those three must be
        // non-null here. The other values are put as they are, and with org.json a null value
        // removes the key, so an unset securityGroupFilter or usernameTransformation is left out
        // of the output.
        JSONObject json = new JSONObject();
        json.put("properties", properties);
        json.put("kind", this.kind);
        json.put("id", this.id);
        json.put("remoteAddresses", this.remoteAddresses);
        json.put("userMembershipFilter", this.userMembershipFilter.asJson());
        json.put("groupFilter", this.groupFilter.asJson());
        json.put("userTypeFilter", this.userTypeFilter.asJson());
        json.put("usernameTransformation", this.usernameTransformation);
        json.put("objectTypeFilter", this.objectTypeFilter);
        json.put("securityGroupFilter", this.securityGroupFilter);
        return json;
    }

    public String getKind() {
        return kind;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Supplied by each subclass; toString joins it to the id as "id/displayName", e.g. "d1/Main".
     */
    public abstract String getDisplayName();

    public Set<String> getRemoteAddresses() {
        return remoteAddresses;
    }

    public UserTypeSelectionFilter getUserTypeSelectionFilter() {
        return userTypeFilter;
    }

    public UserMembershipFilter getUserMembershipFilter() {
        return userMembershipFilter;
    }

    @Override
    public String toString() {
        return getId() + "/" + getDisplayName();
    }

    public void setUserMembershipFilter(UserMembershipFilter userMembershipFilter) {
        this.userMembershipFilter = userMembershipFilter;
    }

    public GroupFilter getGroupFilter() {
        return groupFilter;
    }

    public void setGroupFilter(GroupFilter groupFilter) {
        this.groupFilter = groupFilter;
    }


    public void setUserTypeFilter(UserTypeSelectionFilter userTypeFilter) {
        this.userTypeFilter = userTypeFilter;
    }

    public UserLookupTransform getUsernameTransformation() {
        return usernameTransformation;
    }

    public void setUsernameTransformation(UserLookupTransform usernameTransformation) {
        this.usernameTransformation = usernameTransformation;
    }

    public ObjectTypeFilter getObjectTypeFilter() {
        return objectTypeFilter;
    }

    public void setObjectTypeFilter(ObjectTypeFilter objectTypeFilter) {
        this.objectTypeFilter = objectTypeFilter;
    }

    public SecurityGroupFilter getSecurityGroupFilter() {
        return securityGroupFilter;
    }

    public void setSecurityGroupFilter(SecurityGroupFilter securityGroupFilter) {
        this.securityGroupFilter = securityGroupFilter;
    }

    /**
     * Groups the nine values every Directory subclass passes up to the base constructor. All
     * fields are final, so the bundle cannot change after it is built, although the remote address
     * set it refers to is held by reference.
     */
    public static class Common {
        private final String id;
        private final String kind;
        private final String password;
        private final Set<String> remoteAddresses;
        private final UserMembershipFilter userMembershipFilter;
        private final GroupFilter groupFilter;
        private final UserTypeSelectionFilter userTypeFilter;
        private final ObjectTypeFilter objectTypeFilter;
        private final UserLookupTransform usernameTransformation;

        /**
         * Nothing is checked or defaulted here; null handling, such as the object type fallback,
         * happens in the Directory constructor.
         */
        public Common(String id, String kind, String password, Set<String> remoteAddresses, UserMembershipFilter userMembershipFilter, GroupFilter groupFilter, UserTypeSelectionFilter userTypeFilter, ObjectTypeFilter objectTypeFilter, UserLookupTransform usernameTransformation) {
            this.id = id;
            this.kind = kind;
            this.password = password;
            this.remoteAddresses = remoteAddresses;
            this.userMembershipFilter = userMembershipFilter;
            this.groupFilter = groupFilter;
            this.userTypeFilter = userTypeFilter;
            this.objectTypeFilter = objectTypeFilter;
            this.usernameTransformation = usernameTransformation;
        }

        public String getId() {
            return id;
        }

        public String getKind() {
            return kind;
        }

        public String getPassword() {
            return password;
        }

        public Set<String> getRemoteAddresses() {
            return remoteAddresses;
        }

        public UserMembershipFilter getUserMembershipFilter() {
            return userMembershipFilter;
        }

        public GroupFilter getGroupFilter() {
            return groupFilter;
        }

        public UserTypeSelectionFilter getUserTypeFilter() {
            return userTypeFilter;
        }

        public ObjectTypeFilter getObjectTypeFilter() {
            return objectTypeFilter;
        }

        public UserLookupTransform getUsernameTransformation() {
            return usernameTransformation;
        }
    }
}
