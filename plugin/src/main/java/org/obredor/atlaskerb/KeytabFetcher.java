/*
 * Logs in to a Kerberos KDC with a password as the HTTP service principal of a host, and returns
 * the long-term keys that the login derives. fetch builds the principal, temporarily sets the
 * JVM-wide Kerberos kdc, realm and configuration properties, and runs a JAAS login through a
 * private LoginContext subclass. That subclass's callback handler answers with the principal and
 * the password. The in-memory configuration from createConfiguration makes the login store the
 * keys in the subject, where fetch reads them. writeKeys is independent of fetch and writes given
 * keys with a key version number to a keytab file.
 */
package org.obredor.atlaskerb;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.obredor.atlaskerb.keytab.KeytabEntry;
import org.obredor.atlaskerb.keytab.PrincipalName;

public class KeytabFetcher {

    private static final String KDC_PROPERTY = "java.security.krb5.kdc";
    private static final String REALM_PROPERTY = "java.security.krb5.realm";
    private static final String CONF_PROPERTY = "java.security.krb5.conf";

    public KeytabFetchResult fetch(String realm, String host, String kdc, String password) throws LoginException {
        String principal = "HTTP/" + host + "@" + realm;
        Configuration configuration = createConfiguration();

        // Temporarily override the Kerberos system properties, restoring them afterwards
        String oldKdc = System.getProperty(KDC_PROPERTY);
        String oldConf = System.getProperty(CONF_PROPERTY);
        String oldRealm = System.getProperty(REALM_PROPERTY);

        try {

            System.setProperty(KDC_PROPERTY, kdc);
            System.setProperty(CONF_PROPERTY, "/file/does/not/exists");
            System.setProperty(REALM_PROPERTY, realm);

            try {
                LoginContext loginContext = new NameAndPasswordLoginContext(configuration, principal, password);
                loginContext.login();
                // The keys are in the subject only because createConfiguration sets storeKey; they
                // are read from the subject the login context created, since no subject was passed
                // in.
                return new KeytabFetchResult(loginContext.getSubject().getPrivateCredentials(KerberosKey.class));

            }
            catch (LoginException e) {
                // Retry with a trailing newline appended to the password

                LoginContext loginContext = new NameAndPasswordLoginContext(configuration, principal, password + "\n");
                // The constructor above sits outside this try, so a LoginException it throws
                // propagates from fetch; only a failed second login maps to LOGIN_FAILED.
                try {
                    loginContext.login();
                    return new KeytabFetchResult(loginContext.getSubject().getPrivateCredentials(KerberosKey.class));
                } catch (LoginException e1) {
                    return KeytabFetchResult.LOGIN_FAILED;
                }
            }

        } finally {

            // Restore the old kdc, realm & conf properties to isolate the effects
            if (oldKdc != null) {
                // Properties that were unset before are cleared rather than set, since
                // System.setProperty rejects null values.
                System.setProperty(KDC_PROPERTY, oldKdc);
            } else {
                System.clearProperty(KDC_PROPERTY);
            }

            if (oldRealm != null) {
                System.setProperty(REALM_PROPERTY, oldRealm);
            } else {
                System.clearProperty(REALM_PROPERTY);
            }


            if (oldConf != null) {
                System.setProperty(CONF_PROPERTY, oldConf);
            } else {
                System.clearProperty(CONF_PROPERTY);
            }
        }
    }

    /**
     * Each key becomes one entry carrying its parsed principal, the given kvno, its key type and
     * its encoded key bytes. The entries go to test.keytab in the working directory, replacing any
     * existing file of that name.
     */
    public static void writeKeys(Set<KerberosKey> keys, int kvno) throws IOException {
        List<KeytabEntry> entries = new ArrayList<KeytabEntry>();

        for (KerberosKey key : keys) {
            PrincipalName principalName = PrincipalName.parse(key.getPrincipal().getName(), key.getPrincipal().getNameType());
            entries.add(new KeytabEntry(principalName, 0, kvno, key.getKeyType(), key.getEncoded()));
        }
        FileOutputStream out  = new FileOutputStream("test.keytab");
        try {
            new org.obredor.atlaskerb.keytab.Keytab().write(entries, out);
        } finally {
            // Closing in finally releases the file even when writing throws.
            out.close();
        }
    }

    private static Configuration createConfiguration() {
        Map<String, String> options = new HashMap<String, String>();

        // Ticket cache use can be turned on through the useTicketCache system property and is off
        // otherwise. refreshKrb5Config makes the login module reload the Kerberos configuration
        // before logging in, so the properties set in fetch take effect.
        options.put("useTicketCache", System.getProperty("useTicketCache", "false"));
        options.put("storeKey", "true");
        options.put("debuginfo", "true");
        options.put("refreshKrb5Config", "true");

        final AppConfigurationEntry entry = new AppConfigurationEntry(
                "com.sun.security.auth.module.Krb5LoginModule",
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                        options);

        return new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String s) {
                return new AppConfigurationEntry[]{entry};
            }

            @Override
            public void refresh() {

            }
        };
    }

    private static class NameAndPasswordLoginContext extends LoginContext {

        public NameAndPasswordLoginContext(Configuration config, String principal, final String password) throws LoginException {
            // A null subject makes LoginContext create a fresh one for each context, so keys from
            // the first attempt do not carry into the retry.
            super("GSSClientConfig", null, new CallbackHandler() {
                @Override
                public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
                    // Callbacks of other types are ignored rather than rejected with
                    // UnsupportedCallbackException.
                    for (Callback callback : callbacks) {
                        if (callback instanceof NameCallback) {
                            ((NameCallback) callback).setName(principal);
                        } else if (callback instanceof PasswordCallback) {
                            ((PasswordCallback) callback).setPassword(password.toCharArray());
                        }
                    }
                }
            }, config);
        }
    }
}
