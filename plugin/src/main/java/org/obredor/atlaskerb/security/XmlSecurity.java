/*
 * Builds JAXP XML parsers and transformers configured to refuse document type declarations,
 * external entities, external DTDs, XInclude and external stylesheets. Each call creates a new
 * factory, so no configured object is shared between callers.
 */
package org.obredor.atlaskerb.security;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * XML parsers and transformers that resolve no DTDs, external entities or stylesheets (XXE safe).
 */
public final class XmlSecurity {

    private XmlSecurity() {
    }

    public static DocumentBuilder secureDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // If the platform parser does not recognise one of these feature names, setFeature throws
        // ParserConfigurationException and no builder is returned. With this feature on, any
        // DOCTYPE makes parsing fail, and that also blocks inline entity declarations.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    public static Transformer secureTransformer() throws TransformerConfigurationException {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // An empty string allows no protocol at all, so a DTD or stylesheet that points to any
        // external location fails instead of being fetched.
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = factory.newTransformer();
        // The identity transformer from newTransformer() copies its source unchanged apart from
        // this indentation.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        return transformer;
    }
}
