/*
 * Static helpers that read and write parts of a stored provider XML document. listOfTuplesToXml
 * writes string pairs as numbered tuple elements with left and right children, and
 * parseRegexTuples reads that same shape back in document order. Other helpers read managed
 * groups, advanced JIT group rules, username-attribute priorities and comma-separated lists.
 * parseProviderDocument loads the file through XmlSecurity's document builder and turns checked
 * parse errors into a RuntimeException.
 */
package org.obredor.atlaskerb.saml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.tuple.Pair;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.enums.GroupComparisonType;
import org.obredor.atlaskerb.identityproviders.enums.GroupRuleEvalutationResult;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.saml.util.JitGroupRule;
import org.obredor.atlaskerb.security.XmlSecurity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SamlXmlParser {

    /**
     * A null list yields an empty element. Each tuple gets a 0-based index as its key attribute,
     * but the readers ignore that key and rely on document order.
     */
    public static Element listOfTuplesToXml(Document document, String elementName, List<Pair<String,String>> tuples) {
        Element parentTupleElement = document.createElement(elementName);
        if(tuples != null) {
            for (int i = 0; i < tuples.size(); i++) {
                Pair<String, String> tuple = tuples.get(i);
                Element tupleElement = document.createElement("tuple");
                tupleElement.setAttribute("key", Integer.toString(i));

                Element left = document.createElement("left");
                Element right = document.createElement("right");

                left.appendChild(document.createTextNode(tuple.getLeft()));
                right.appendChild(document.createTextNode(tuple.getRight()));

                tupleElement.appendChild(left);
                tupleElement.appendChild(right);

                parentTupleElement.appendChild(tupleElement);
            }
        }
        return parentTupleElement;
    }

    public static String getStringFromXMLTag(Element xmlElement, String tagname)
    {
        String valueString = null;
        if(xmlElement==null)
        {
            return null;
        }
        // getElementsByTagName searches all descendants, so the first match at any depth is taken,
        // and its text content joins every nested text node. An empty match such as <left/> gives
        // null, not an empty string.
        Node childNode = xmlElement.getElementsByTagName(tagname).item(0);
        if (childNode != null && childNode.hasChildNodes()) {
            valueString = childNode.getTextContent();
        }
        return valueString;
    }

    /**
     * Non-element children, such as whitespace text between tuples, are skipped; a missing left or
     * right is kept as a null in the pair.
     */
    public static List<Pair<String,String>> parseRegexTuples(NodeList tupleElements) {
        List<Pair<String,String>> regexTuples = new ArrayList<>();
        if (tupleElements != null) {
            for (int i = 0; i < tupleElements.getLength(); i++) {
                Node item = tupleElements.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    Element tupleElement = (Element) item;
                    String left = getStringFromXMLTag(tupleElement, "left");
                    String right = getStringFromXMLTag(tupleElement, "right");
                    regexTuples.add(Pair.of(left, right));
                }
            }
        }
        return regexTuples;
    }

    public static List<Pair<UsernameAttribute,String>> parseUsernameAttributePriority(NodeList elements) {
        List<Pair<UsernameAttribute,String>> tuples = new ArrayList<>();
        if (elements != null) {
            for (int i = 0; i < elements.getLength(); i++) {
                Node item = elements.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    Element tupleElement = (Element) item;
                    String left = getStringFromXMLTag(tupleElement, "left");
                    String right = getStringFromXMLTag(tupleElement, "right");
                    // valueOf throws on a name that is not a UsernameAttribute constant, and on a
                    // null left value, so one bad entry fails the whole parse.
                    tuples.add(Pair.of(UsernameAttribute.valueOf(left),right));
                }
            }
        }
        return tuples;
    }

    /**
     * The TreeMap keeps groups sorted by name, and a repeated name keeps a single entry. Unlike
     * the tuple parsers, the node list must not be null here.
     */
    public static Map<String, ManagedGroup> parseGroups(NodeList elements) {
        Map<String,ManagedGroup> groups = new TreeMap<>();
        for (int i = 0; i < elements.getLength(); i++) {
            Node item = elements.item(i);
            if(item instanceof Element) {
                String name = ((Element) item).getAttribute("name");
                groups.put(name,new ManagedGroup(name));
            }
        }
        return groups;
    }

    public static List<JitGroupRule> parseAdvancedGroupRules(NodeList elements) {
        List<JitGroupRule> advancedGroupRules = new ArrayList<>();
        for (int i = 0; i < elements.getLength(); i++) {
            Node item = elements.item(i);
            if(item instanceof Element) {
                advancedGroupRules.add(parseAdvancedGroupRule(item));
            }
        }
        return advancedGroupRules;
    }

    /**
     * The id must parse as an int, or the exception stops the whole rule list. Each later field is
     * read in its own try, so a missing or bad value leaves the value JitGroupRule already holds.
     */
    private static JitGroupRule parseAdvancedGroupRule(Node item) {
        int id = Integer.parseInt(((Element)item).getAttribute("id"));
        JitGroupRule rule = new JitGroupRule(id);

        try {
            // Searches all descendants of the rule for group elements.
            Set<String> groups = getGroupNames(((Element)item).getElementsByTagName("group"));
            rule.setGroups(groups);
        }
        catch(Exception e) {

        }
        try {
            int priority = Integer.parseInt(((Element)item).getAttribute("priority"));
            rule.setPriority(priority);
        }
        catch(Exception e) {

        }
        try {
            // parseBoolean never throws; any value other than "true" in any case, including a
            // missing attribute, sets the rule to disabled rather than leaving it unchanged.
            boolean isEnabled = Boolean.parseBoolean(((Element)item).getAttribute("isEnabled"));
            rule.setEnabled(isEnabled);
        }
        catch(Exception e) {

        }
        try {
            // An unknown comparison type name throws inside the try, so the rule keeps its current
            // comparison type.
            GroupComparisonType comparisonType = GroupComparisonType.valueOf(((Element)item).getAttribute("comparisonType"));
            rule.setComparisonType(comparisonType);
        }
        catch(Exception e) {

        }

        try {
            GroupRuleEvalutationResult result = GroupRuleEvalutationResult.valueOf(((Element)item).getAttribute("result"));
            rule.setResult(result);
        }
        catch(Exception e) {

        }
        return rule;
    }

    /**
     * The HashSet drops duplicate names and does not keep document order. The cast holds because
     * getElementsByTagName returns only elements.
     */
    private static Set<String> getGroupNames(NodeList elements) {
        Set<String> groupNames = new HashSet<>();
        for (int i = 0; i < elements.getLength(); i++) {
            Node item = elements.item(i);
            groupNames.add(((Element)item).getAttribute("name"));
        }
        return groupNames;
    }

    public static Document parseProviderDocument(File providerFile) {
        try {
            // The builder comes from XmlSecurity instead of a default DocumentBuilderFactory, so
            // its parser settings apply to every provider file.
            return XmlSecurity.secureDocumentBuilder().parse(providerFile);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Splits on commas, trims each part, drops blanks and keeps the order each value was first
     * seen; for example " a, b,,a " gives [a, b]. Null gives a new empty set that can be changed.
     */
    public static LinkedHashSet<String> parseSet(String attribute) {

            if (attribute == null) {
                return new LinkedHashSet<>();
            }
            else {
                LinkedHashSet<String> groups = new LinkedHashSet<>();
                for (String g: attribute.split(",")) {
                    g = g.trim();
                    if (!g.isEmpty())
                        groups.add(g);
                }
                return groups;
            }

    }


    /**
     * Null gives Collections.emptySet(), which cannot be changed, unlike parseSet. A part that is
     * not a number throws NumberFormatException; "3, 5,3" gives [3, 5].
     */
    public static Set<Long> parseLongSet(String attribute) {
        if (attribute == null) {
            return Collections.emptySet();
        }
        else {
            Set<Long> longs = new LinkedHashSet<>();
            for (String g: attribute.split(",")) {
                g = g.trim();
                if (!g.isEmpty())
                    longs.add(Long.parseLong(g));
            }
            return longs;
        }
    }

}
