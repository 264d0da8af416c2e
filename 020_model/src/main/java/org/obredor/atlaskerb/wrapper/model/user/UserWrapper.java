/*
 * Exposes the underlying platform User from the com.atlassian.user API.
 */
package org.obredor.atlaskerb.wrapper.model.user;

import com.atlassian.user.User;

public interface UserWrapper {

    User getUser();

}
