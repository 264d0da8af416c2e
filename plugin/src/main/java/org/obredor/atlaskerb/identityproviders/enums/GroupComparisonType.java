/*
 * Two constants, IN and NOT_IN, naming the kinds of group comparison.
 */
package org.obredor.atlaskerb.identityproviders.enums;

public enum GroupComparisonType {
	IN,
	NOT_IN
}
