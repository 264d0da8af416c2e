/*
 * Callback given one MembershipItem per call; NOOP ignores every membership.
 */
package org.obredor.atlaskerb.connector.api;

import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;

public interface MembershipHandler {

    MembershipHandler NOOP = mi -> {};

    void handleMembership(MembershipItem membership);
}
