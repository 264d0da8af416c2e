/*
 * Five named transformation kinds for user lookup.
 */
package org.obredor.atlaskerb.userlookup;

public enum UserLookupTransform {
  NONE, REGEX, NAME_PART, SUFFIX, LOOKUP_MAPPING
}
