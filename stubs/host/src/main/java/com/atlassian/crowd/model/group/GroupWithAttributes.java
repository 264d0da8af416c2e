package com.atlassian.crowd.model.group;

import com.atlassian.crowd.embedded.api.Attributes;

/** Stand-in for the host's directory model API: GroupWithAttributes. */
public interface GroupWithAttributes extends Group, Attributes {
}
