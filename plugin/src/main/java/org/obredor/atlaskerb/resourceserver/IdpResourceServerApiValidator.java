/*
 * Declares an empty public class with no fields or methods.
 */
package org.obredor.atlaskerb.resourceserver;

public class IdpResourceServerApiValidator {

}
