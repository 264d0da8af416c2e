/*
 * Holds one directory connection's configuration for subclasses, which add a display name and fill
 * their own internal properties. A subclass builds it from a Common bundle, whose values the
 * constructor copies over. Setters then let callers replace any filter, transformation or
 * threshold. The security group filter and the four anomaly settings never come from Common: the
 * first stays null and the rest keep the DEFAULT_ values until a setter runs. asJson gathers this
 * state into one JSON object for debug output, leaving out the password and the username selection
 * attribute.
 */
package org.obredor.atlaskerb.connector.model;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;
import org.obredor.atlaskerb.connector.model.filters.GroupFilter;
import org.obredor.atlaskerb.connector.model.filters.UserMembershipFilter;
import org.obredor.atlaskerb.connector.model.filters.UserTypeSelectionFilter;
import org.obredor.atlaskerb.debuginfo.DebugInfo;
import org.obredor.atlaskerb.userlookup.UserLookupTransform;

public abstract class Directory implements DebugInfo {

    /**
     * Starting values for the four anomaly fields below, which the constructor never touches. Each
     * directory therefore begins with protection off, drop thresholds of 10 percent and 0 users,
     * and 5 consecutive rounds.
     */
    public static final boolean DEFAULT_SYNC_ANOMALY_PROTECTION_ENABLED = false;
    public static final int DEFAULT_ABNORMAL_DROP_THRESHOLD_PERCENT = 10;
    public static final int DEFAULT_ABNORMAL_DROP_THRESHOLD_USER_COUNT = 0;
    public static final int DEFAULT_MAX_CONSECUTIVE_ANOMALOUS_SYNC_ROUNDS = 5;

    private final String id;
    private final String kind;
    private final String password;
    private final Set<String> remoteAddresses;
    /**
     * Protected so subclasses can add entries; asJson nests the whole map as an object under
     * "properties".
     */
    protected final Properties properties = new Properties();
    private UserMembershipFilter userMembershipFilter;
    private GroupFilter groupFilter;
    private UserTypeSelectionFilter userTypeFilter;
    private UserLookupTransform usernameTransformation;
    private ObjectTypeFilter objectTypeFilter;
    /**
     * Not carried by Common, so it is null until setSecurityGroupFilter is called.
     */
    private SecurityGroupFilter securityGroupFilter;
    private List<Pair<String, String>> userTransformationRegexes;
    private UsernameSelectionAttribute usernameSelectionAttribute;

    private boolean syncAnomalyProtectionEnabled = DEFAULT_SYNC_ANOMALY_PROTECTION_ENABLED;
    private int abnormalDropThresholdPercent = DEFAULT_ABNORMAL_DROP_THRESHOLD_PERCENT;
    private int abnormalDropThresholdUserCount = DEFAULT_ABNORMAL_DROP_THRESHOLD_USER_COUNT;
    private int maxConsecutiveAnomalousSyncRounds = DEFAULT_MAX_CONSECUTIVE_ANOMALOUS_SYNC_ROUNDS;

    /**
     * Values are stored by reference, so the sets and lists held by common are shared with this
     * object rather than copied.
     */
    public Directory(Common common) {
        this.id = common.getId();
        this.kind = common.getKind();
        this.password = common.getPassword();
        this.remoteAddresses = common.getRemoteAddresses();
        this.groupFilter = common.getGroupFilter();
        this.userMembershipFilter = common.getUserMembershipFilter();
        this.userTypeFilter = common.getUserTypeFilter();
        this.usernameTransformation = common.getUsernameTransformation();
        // A null object type filter from Common becomes USERS_GROUPS_MEMBERSHIPS.
        // getObjectTypeFilter therefore returns non-null unless setObjectTypeFilter(null) is
        // called later.
        this.objectTypeFilter = common.getObjectTypeFilter() != null ? common.getObjectTypeFilter() : ObjectTypeFilter.USERS_GROUPS_MEMBERSHIPS /* Default */;
        this.userTransformationRegexes = common.getUserTransformationRegexes();
        this.usernameSelectionAttribute = common.getUsernameSelectionAttribute();
    }

    /**
     * The user membership, group and user type filters must be non-null here, because asJson is
     * called on each of them. The other values are put directly. org.json removes a key whose
     * value is null, so an unset security group filter or username transformation leaves no key at
     * all rather than a JSON null. Sets and lists become JSON arrays.
     */
    @Override
    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        json.put("properties", properties); // Internal fields
        json.put("kind", kind);
        json.put("id", id);
        json.put("remoteAddresses", remoteAddresses);
        json.put("userMembershipFilter", userMembershipFilter.asJson());
        json.put("groupFilter", groupFilter.asJson());
        json.put("userTypeFilter", userTypeFilter.asJson());
        json.put("usernameTransformation", usernameTransformation);
        json.put("objectTypeFilter", objectTypeFilter);
        json.put("securityGroupFilter", securityGroupFilter);
        json.put("userTransformationRegexes", userTransformationRegexes);
        json.put("syncAnomalyProtectionEnabled", syncAnomalyProtectionEnabled);
        json.put("abnormalDropThresholdPercent", abnormalDropThresholdPercent);
        json.put("abnormalDropThresholdUserCount", abnormalDropThresholdUserCount);
        json.put("maxConsecutiveAnomalousSyncRounds", maxConsecutiveAnomalousSyncRounds);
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
     * Supplied by each subclass; toString places it after the id.
     */
    public abstract String getDisplayName();

    public Set<String> getRemoteAddresses() {
        return remoteAddresses;
    }

    public UserTypeSelectionFilter getUserTypeSelectionFilter() {
        return userTypeFilter;
    }

    public UsernameSelectionAttribute getUsernameSelectionAttribute() {
        return usernameSelectionAttribute;
    }

    public void setUsernameSelectionAttribute(UsernameSelectionAttribute usernameSelectionAttribute) {
        this.usernameSelectionAttribute = usernameSelectionAttribute;
    }

    public UserMembershipFilter getUserMembershipFilter() {
        return userMembershipFilter;
    }

    /**
     * Joins id and display name with a slash; for example, id "ad1" and display name "Main" give
     * "ad1/Main".
     */
    @Override
    public String toString() {
        return getId() + "/" + getDisplayName();
    }

    public void setUserMembershipFilter(UserMembershipFilter userMembershipFilter) {
        this.userMembershipFilter = userMembershipFilter;
    }

    public void setUserTransformationRegexes(List<Pair<String, String>> userTransformationRegexes) {
        this.userTransformationRegexes = userTransformationRegexes;
    }

    public List<Pair<String, String>> getUserTransformationRegexes() {
        return userTransformationRegexes;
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

    public boolean isSyncAnomalyProtectionEnabled() {
        return syncAnomalyProtectionEnabled;
    }

    public void setSyncAnomalyProtectionEnabled(boolean syncAnomalyProtectionEnabled) {
        this.syncAnomalyProtectionEnabled = syncAnomalyProtectionEnabled;
    }

    public int getAbnormalDropThresholdPercent() {
        return abnormalDropThresholdPercent;
    }

    /**
     * Stored as given with no range check, so a value such as 150 or -5 is kept unchanged and
     * exported by asJson.
     */
    public void setAbnormalDropThresholdPercent(int abnormalDropThresholdPercent) {
        this.abnormalDropThresholdPercent = abnormalDropThresholdPercent;
    }

    public int getAbnormalDropThresholdUserCount() {
        return abnormalDropThresholdUserCount;
    }

    public void setAbnormalDropThresholdUserCount(int abnormalDropThresholdUserCount) {
        this.abnormalDropThresholdUserCount = abnormalDropThresholdUserCount;
    }

    public int getMaxConsecutiveAnomalousSyncRounds() {
        return maxConsecutiveAnomalousSyncRounds;
    }

    public void setMaxConsecutiveAnomalousSyncRounds(int maxConsecutiveAnomalousSyncRounds) {
        this.maxConsecutiveAnomalousSyncRounds = maxConsecutiveAnomalousSyncRounds;
    }

    /**
     * Bundle of the settings every directory kind shares, held in final fields. It only stores
     * what it is given, with no null checks or defaults, so the one default, the object type
     * filter, is applied in the Directory constructor.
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
        private final List<Pair<String, String>> userTransformationRegexes;
        private final UsernameSelectionAttribute usernameSelectionAttribute;

        /**
         * Argument order matters because several parameters share a type: id, kind and password
         * are all strings, so passing them in the wrong order still compiles.
         */
        public Common(String id,
                      String kind,
                      String password,
                      Set<String> remoteAddresses,
                      UserMembershipFilter userMembershipFilter,
                      GroupFilter groupFilter,
                      UserTypeSelectionFilter userTypeFilter,
                      ObjectTypeFilter objectTypeFilter,
                      UserLookupTransform usernameTransformation,
                      List<Pair<String, String>> userTransformationRegexes,
                      UsernameSelectionAttribute usernameSelectionAttribute) {
            this.id = id;
            this.kind = kind;
            this.password = password;
            this.remoteAddresses = remoteAddresses;
            this.userMembershipFilter = userMembershipFilter;
            this.groupFilter = groupFilter;
            this.userTypeFilter = userTypeFilter;
            this.objectTypeFilter = objectTypeFilter;
            this.usernameTransformation = usernameTransformation;
            this.userTransformationRegexes = userTransformationRegexes;
            this.usernameSelectionAttribute = usernameSelectionAttribute;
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

        public UsernameSelectionAttribute getUsernameSelectionAttribute() {
            return usernameSelectionAttribute;
        }

        public List<Pair<String, String>> getUserTransformationRegexes() {
            return userTransformationRegexes;
        }
    }
}
