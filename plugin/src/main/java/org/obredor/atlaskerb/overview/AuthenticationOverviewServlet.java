/*
 * Declares an empty public class with no fields or methods.
 */
package org.obredor.atlaskerb.overview;

public class AuthenticationOverviewServlet {


}
