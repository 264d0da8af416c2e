/*
 * Helpers that move SAML XML between files or streams, OpenSAML objects and DOM text. The two
 * parse methods unmarshal through the global OpenSAML parser pool, and the typed file readers cast
 * the result. The writers either keep the DOM byte-exact for signed content or re-indent it for
 * people to read.
 */
package org.obredor.samllib.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import obredor.shaded.net.shibboleth.utilities.java.support.xml.SerializeSupport;
import obredor.shaded.org.opensaml.core.xml.XMLObject;
import obredor.shaded.org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import obredor.shaded.org.opensaml.core.xml.util.XMLObjectSupport;
import obredor.shaded.org.opensaml.saml.saml2.core.AuthnRequest;
import obredor.shaded.org.opensaml.saml.saml2.core.Response;

import org.obredor.atlaskerb.security.XmlSecurity;
import org.w3c.dom.Element;

/**
 * Reading SAML XML files into OpenSAML objects and writing DOM elements out, plain or indented.
 * Failures are unchecked.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /** Indented, for display. */
    public static String formatXml(Element element) {
        try {
            // Built by XmlSecurity rather than a plain TransformerFactory; the properties set next
            // control declaration and indent size only.
            Transformer transformer = XmlSecurity.secureTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // The Apache-specific property that sets how many spaces each nesting level gets.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Could not format XML", e);
        }
    }

    /** Exactly as it is, so signatures stay valid. */
    public static String serializeXml(Element element) {
        return SerializeSupport.nodeToString(element);
    }

    public static void writeNode(Element element, OutputStream out) {
        SerializeSupport.writeNode(element, out);
    }

    /**
     * Unchecked exceptions from parsing pass through unchanged; checked ones, such as an
     * unreadable file or unmarshalling errors, are wrapped with the file path.
     */
    public static XMLObject parse(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return parse(in);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Could not read SAML XML from " + file, e);
        }
    }

    /**
     * Needs OpenSAML initialised so that the registry holds a parser pool.
     */
    static XMLObject parse(InputStream in) throws Exception {
        return XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(), in);
    }

    /**
     * A file whose root is not an AuthnRequest fails here with ClassCastException.
     */
    public static AuthnRequest parseRequestFile(File file) {
        return (AuthnRequest) parse(file);
    }

    /**
     * Same cast rule as parseRequestFile, for a Response root.
     */
    public static Response parseResponseFile(File file) {
        return (Response) parse(file);
    }
}
