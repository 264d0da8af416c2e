/*
 * Three outcomes of a group rule: login, anonymous browsing, deny.
 */
package org.obredor.atlaskerb.identityproviders.enums;

public enum GroupRuleEvalutationResult {
	LOGIN,
	ANONYMOUS_BROWSING,
	DENY;
}
