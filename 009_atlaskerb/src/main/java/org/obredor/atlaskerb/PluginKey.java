/*
 * Reads the plugin's identity once, when the class is initialised: the key attribute of the root
 * element in atlassian-plugin.xml, and the version from the Maven pom.properties on the classpath.
 * The key is also reduced to a base part with product suffixes removed. All values are then
 * returned by static getters.
 */
package org.obredor.atlaskerb;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.obredor.atlaskerb.security.XmlSecurity;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

@Component
public class PluginKey {

    private static final String key;
    private static final String keyBasepart;
    private static final String defaultSSOProductKey = "no.obredor.kerberosauth.obredor-usermanagement";
    private static final String version;

    static {
        // Both resource streams are opened in the try header and closed together once parsing and
        // loading finish.
        try (
                InputStream stream = PluginKey.class.getResourceAsStream("/atlassian-plugin.xml");
                InputStream pluginStream = PluginKey.class.getResourceAsStream("/META-INF/maven/no.obredor.kerberosauth/obredor-usermanagement/pom.properties")
        ) {
            Document  doc = XmlSecurity.secureDocumentBuilder().parse(stream);
            key = doc.getDocumentElement().getAttribute("key");

            // Each pattern is a regex whose leading dot matches any character. For example,
            // a.b.confluence becomes a.b.
            keyBasepart = key.replaceAll(".stash", "")
                    .replaceAll(".confluence", "")
                    .replaceAll(".bamboo", "")
                    .replaceAll(".fecru", "");

            Properties props = new Properties();
            props.load(pluginStream);
            version = props.getProperty("version");
        } catch (SAXException | IOException | ParserConfigurationException e) {
            // Any parse or read failure aborts class initialisation, so every later use of
            // PluginKey fails as well.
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
}
