package org.obredor.atlaskerb.usercleanup;

/**
 * This exception is just to break from a loop
 **/
public class BreakException extends RuntimeException{
}
