/*
 * Callback contract for writing a user, group and membership response as a stream: each start/end
 * pair brackets one section and the output methods emit its items. The implementation writes
 * exactly in call order, so callers must keep items between their matching start and end.
 */
package org.obredor.atlaskerb.connector.crowdserver;

import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;

public interface CrowdResponseDocumentHandler extends CrowdSocketKeepalive {
    void startUsers();
    void endUsers();

    void startGroups();
    void endGroups();

    void startMemberships();
    void endMemberships();

    void outputUser(UserItem user);

    void outputGroup(GroupItem group);

    void outputMembership(MembershipItem membership);

    void outputError(String msg, String errorCode);
}
