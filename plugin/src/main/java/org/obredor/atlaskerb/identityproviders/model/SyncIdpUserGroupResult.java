/*
 * Declares an empty result type with no fields or methods.
 */
package org.obredor.atlaskerb.identityproviders.model;

public class SyncIdpUserGroupResult {

}
