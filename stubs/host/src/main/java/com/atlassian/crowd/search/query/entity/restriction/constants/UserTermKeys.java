package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyImpl;
import java.util.Date;

/** Stand-in for the host's directory search API: UserTermKeys. */
public final class UserTermKeys {
    /**
     * The real class also has FIRST_NAME, LAST_NAME and UPDATED_DATE keys, which this stub leaves
     * out.
     */
    public static final Property<String> USERNAME = new PropertyImpl<>("name", String.class);
    public static final Property<String> EMAIL = new PropertyImpl<>("email", String.class);
    public static final Property<String> DISPLAY_NAME = new PropertyImpl<>("displayName", String.class);
    public static final Property<Boolean> ACTIVE = new PropertyImpl<>("active", Boolean.class);
    public static final Property<Date> CREATED_DATE = new PropertyImpl<>("createdDate", Date.class);

    private UserTermKeys() {
    }
}
