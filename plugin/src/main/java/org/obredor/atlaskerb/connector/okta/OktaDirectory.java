/*
 * Stores an Okta directory's domain and API token in the inherited properties under DOMAIN and
 * TOKEN, next to the common directory settings.
 */
package org.obredor.atlaskerb.connector.okta;

import org.obredor.atlaskerb.connector.model.Directory;

public class OktaDirectory extends Directory {
  public static final String DOMAIN = "domain";
  public static final String TOKEN = "token";

  public OktaDirectory(Common common, String domain, String token) {
    super(common);
    properties.setProperty(DOMAIN, domain);
    properties.setProperty(TOKEN, token);

  }

  /**
   * The domain doubles as the directory's display name.
   */
  @Override public String getDisplayName() {
    return getDomain();
  }

  public String getDomain() {
    return properties.getProperty(DOMAIN);
  }

  public String getToken() {
    return properties.getProperty(TOKEN);
  }

}
