/*
 * Loads the plugin's identity once, when the class is first initialized. It reads the root
 * element's "key" attribute from /atlassian-plugin.xml with the hardened builder from XmlSecurity,
 * derives a host-neutral base key from it, and reads "version" from the Maven pom.properties.
 * Static getters return these fixed values. The prefix helpers add or strip
 * "no.obredor.kerberosauth:" on plugin settings keys. Any parse or read failure is rethrown
 * unchecked, so the class cannot initialize and every later use of it fails.
 */
package org.obredor.atlaskerb;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.security.XmlSecurity;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

@Component
public class PluginKey {
    private static final String key;
    private static final String keyBasepart;
    public static final String DEFAULT_SETTINGS_PREFIX = "no.obredor.kerberosauth" + ":";

    /**
     * A fixed product key that does not depend on the key read from the XML.
     */
    private static final String defaultSSOProductKey = "no.obredor.kerberosauth.kerberosauth-plugin";
    private static final String version;

    static {

        // Both resources are opened in one try-with-resources, so they are closed once loading
        // ends, including when loading fails.
        try (InputStream stream = PluginKey.class.getResourceAsStream("/atlassian-plugin.xml");
             InputStream pluginStream = PluginKey.class.getResourceAsStream("/META-INF/maven/no.obredor.kerberosauth/kerberosauth-plugin/pom.properties")) {

            Document doc = XmlSecurity.secureDocumentBuilder().parse(stream);
            key = doc.getDocumentElement().getAttribute("key");
            // Drops host-specific suffixes so every host shares one base key, e.g.
            // "no.obredor.kerberosauth.stash" becomes "no.obredor.kerberosauth".
            keyBasepart = key.replaceAll(".stash", "").replaceAll(".confluence", "").replaceAll(".bamboo", "");

            Properties props = new Properties();
            props.load(pluginStream);
            // The version is null if pom.properties has no "version" entry.
            version = props.getProperty("version");
        } catch (SAXException | IOException | ParserConfigurationException e) {
            // Throwing from a static initializer surfaces first as ExceptionInInitializerError and
            // afterwards as NoClassDefFoundError, with no partial state left behind.
            throw new RuntimeException(e);
        }
    }


    public static String getPluginKey() {
        return key;
    }

    public static String getPluginKeyBasepart() {
        return keyBasepart;
    }

    public static String getDefaultSSOProductKey() {
        return defaultSSOProductKey;
    }

    public static String getVersion() {
        return version;
    }

    /**
     * For example, "foo" becomes "no.obredor.kerberosauth:foo", which stripPluginPrefixForKey
     * turns back into "foo".
     */
    public static String wrapKeyWithPrefixForPluginSettings(final String key) {
        return DEFAULT_SETTINGS_PREFIX + key;
    }

    public static String stripPluginPrefixForKey(String keyWithPrefix) {
        if (hasPluginPrefix(keyWithPrefix)) {
            // E.g. "no.obredor.kerberosauth:foo" returns "foo".
            return StringUtils.substring(keyWithPrefix, DEFAULT_SETTINGS_PREFIX.length());
        }

        return keyWithPrefix;
    }

    /**
     * StringUtils.startsWith returns false for null, so a null key counts as unprefixed and
     * stripPluginPrefixForKey returns it unchanged.
     */
    public static boolean hasPluginPrefix(String keyWithMaybePrefix) {
        return StringUtils.startsWith(keyWithMaybePrefix, DEFAULT_SETTINGS_PREFIX);
    }

}
