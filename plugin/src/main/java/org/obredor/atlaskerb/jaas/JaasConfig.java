package org.obredor.atlaskerb.jaas;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * JAAS configuration with one entry, "atlaskerb": the JDK Kerberos login module reading the
 * service principal's keys from the keytab, as an acceptor (no KDC contact, no prompt).
 */
public class JaasConfig extends Configuration {
    public static final String ENTRY_NAME = "atlaskerb";

    private final File keytab;
    private final String principal;

    public JaasConfig(File keytab, String principal) {
        this.keytab = keytab;
        this.principal = principal;
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        if (!ENTRY_NAME.equals(name)) {
            return null;
        }
        Map<String, String> options = new HashMap<>();
        options.put("useKeyTab", "true");
        options.put("keyTab", keytab.getAbsolutePath());
        options.put("principal", principal);
        options.put("storeKey", "true");
        options.put("doNotPrompt", "true");
        options.put("isInitiator", "false");
        options.put("refreshKrb5Config", "true");
        return new AppConfigurationEntry[]{new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
    }
}
