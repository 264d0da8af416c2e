/*
 * Callback given one UserItem per call; NOOP ignores every user.
 */
package org.obredor.atlaskerb.connector.api;

import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;

public interface UserHandler {

    UserHandler NOOP = ui -> {};

    void handleUser(UserItem user);
}
