/*
 * Connects a Google Workspace directory to the connector framework by building a GSuiteApi from a
 * stored directory, turning the edit form post into a validated directory, and writing and reading
 * that directory as an XML element. processEditDirectoryPost fills the model with entered values
 * and error flags for the template, and returns null on any failure. It returns a directory only
 * after listing all groups with the new credentials succeeds. persist and parse are counterparts,
 * using four attributes and a privateKey child element.
 */
package org.obredor.atlaskerb.connector.gsuite;

import com.atlassian.json.jsonorg.JSONObject;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.MultipartHttpRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.api.ConnectorApiException;
import org.obredor.atlaskerb.connector.api.GroupHandler;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ConnectorType for GSuite directory synchronization.
 */
public class GSuiteConnectorType extends ConnectorType {

    /**
     * get the correct API for instance based on directory type
     */
    @Override
    public ConnectorAPI getConnectorApi(Directory directory) {
        // The directory must be a GSuiteDirectory; an empty customer id becomes null, which makes
        // GSuiteApi filter users by domain.
        GSuiteDirectory gd = (GSuiteDirectory) directory;
        return new GSuiteApi(gd.getDomainName(), gd.getCustomerId().orElse(null), gd.getServiceAccountId(), gd.getAdminAccountAddress(), gd.getPrivateKey());
    }

    @Override
    public String getKey() {
        return "GSUITE";
    }

    @Override
    public String getDisplayName() {
        return "Google Workspace";
    }

    @Override
    public String getEditDirectoryTemplate() {
        return "gsuite/edit-connector.vm";
    }

    /**
     * Uses an uploaded authentication json file in order to extract needed information to connect to the api
     */
    @Override
    public Directory processEditDirectoryPost(MultipartHttpRequest multipartRequest, Map<String, Object> model, Directory existingConnector, Directory.Common common) {
        // The trimmed form values are echoed into the model so the form can be redisplayed with
        // what was entered.
        String domainName = multipartRequest.getParameter("domainName").trim();
        String customerId = multipartRequest.getParameter("customerId").trim();
        String adminAccountAddress = multipartRequest.getParameter("adminAccountAddress").trim();
        model.put("domainName", domainName);
        model.put("customerId", customerId);
        model.put("adminAccountAddress", adminAccountAddress);
        String serviceAccountId = null;
        String privateKey = null;
        // When editing, the stored service account id and key act as defaults that an upload or
        // raw parameters may replace.
        if (existingConnector != null) {
            GSuiteDirectory dir = (GSuiteDirectory) existingConnector;
            //Might not get the values, so we use the old one
            serviceAccountId = dir.getServiceAccountId();
            privateKey = dir.getPrivateKey();
        }

        byte[] jsonFile = multipartRequest.getFile("jsonFile");
        String serviceAccountEmail = multipartRequest.getParameter("serviceAccountEmail");
        String privateKeyParam = multipartRequest.getParameter("privateKey");
        //Didn't upload file, but might have supplied raw values
        if (jsonFile == null || jsonFile.length <= 0) {
            model.put("missingJson", true);
            if (serviceAccountEmail != null) {
                serviceAccountId = serviceAccountEmail;
            }
            if (privateKeyParam != null) {
                privateKey = privateKeyParam;
            }
        } else {
            String filename = multipartRequest.getFilename("jsonFile");
            // A file is taken as a key file only if its name is absent or ends in .json, in any
            // letter case, and its first byte is '{'; a file starting with whitespace is reported
            // as notJson.
            if ((filename == null || filename.toLowerCase().endsWith(".json")) && jsonFile[0] == '{') {
                JSONObject json = null;
                try {
                    json = new JSONObject(new String(jsonFile, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    model.put("jsonParseException", e);
                    return null;
                }

                // isNull also covers absent keys, so both private_key and client_email must be
                // present.
                if (json.isNull("private_key") || json.isNull("client_email")) {
                    model.put("invalidJson", true);
                    return null;
                } else {
                    //In case there is a parameter sent in the request, it will be overwritten here, based on the real
                    //private key
                    privateKey = json.getString("private_key");
                    serviceAccountId = json.getString("client_email");
                }
            } else {
                model.put("notJson", true);
                return null;
            }
        }
        model.put("privateKey", privateKey);
        model.put("serviceAccountEmail", serviceAccountId);

        // The set is put in the model before it is filled, so the template sees every entry;
        // customerId is optional and never checked.
        Set<String> missingFields = new HashSet<>();
        model.put("missingFields", missingFields);
        if (domainName.isEmpty()) {
            missingFields.add("domain");
        }
        if (serviceAccountId == null || serviceAccountId.isEmpty() || privateKey ==  null || privateKey.isEmpty()) {
            missingFields.add("jsonFile");
        }
        if (adminAccountAddress.isEmpty()) {
            missingFields.add("adminAccountAddress");
        }
        if (!missingFields.isEmpty()) {
            return null;
        }

        // attempt connection to GSuite to test credentials - fetches groups rather than users.
        try {
            // Tests the credentials by paging through all groups with a handler that discards
            // them; a ConnectorApiException is stored for the template and null is returned, while
            // an interrupt is rethrown unchecked.
            GSuiteApi connectorAPI = new GSuiteApi(domainName, customerId, serviceAccountId, adminAccountAddress, privateKey);
            connectorAPI.findAllGroups(new GroupHandler() {
                @Override
                public void handleGroup(GroupItem group) {

                }
            });
            return new GSuiteDirectory(common, domainName, customerId, serviceAccountId, adminAccountAddress, privateKey);
        } catch (ConnectorApiException e) {
            model.put("jsonException", e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    @Override
    public void persist(Directory directory, Element element) {
        GSuiteDirectory dir = (GSuiteDirectory) directory;
        element.setAttribute("domainName", dir.getDomainName());
        element.setAttribute("customerId", dir.getCustomerId().orElse(null));
        element.setAttribute("serviceAccountId", dir.getServiceAccountId());
        element.setAttribute("adminAccountAddress", dir.getAdminAccountAddress());

        // The key is written as the text of a privateKey child element, which parse reads back.
        org.w3c.dom.Element privateKey = element.getOwnerDocument().createElement("privateKey");
        privateKey.setTextContent(dir.getPrivateKey());

        element.appendChild(privateKey);
    }

    @Override
    public IdpConfiguration.Kind getIdentityProviderKind() {
        return IdpConfiguration.Kind.GOOGLE;
    }

    /**
     * fill the provided model with template variables
     */
    @Override
    public void editDirectory(HttpServletRequestFacade req, Directory directory, Map<String, Object> model) {
        if (directory != null) {
            GSuiteDirectory dir = (GSuiteDirectory) directory;
            model.put("domainName", dir.getDomainName());
            // The template gets an empty string for a missing customer id, and gets the service
            // account id under the serviceAccountEmail name that processEditDirectoryPost reads
            // back; the private key is not put in the model.
            model.put("customerId", dir.getCustomerId().orElse(""));
            model.put("adminAccountAddress", dir.getAdminAccountAddress());
            model.put("serviceAccountEmail", dir.getServiceAccountId());
        }

    }

    @Override
    public Directory parse(Element element, Directory.Common common) {

        String domainName = element.getAttribute("domainName");
        // getAttribute returns an empty string for an absent attribute, so a missing customer id
        // arrives as an empty string rather than null.
        String customerId = element.getAttribute("customerId");
        String serviceAccountId = element.getAttribute("serviceAccountId");
        String adminAccountAddress = element.getAttribute("adminAccountAddress");

        // getElementsByTagName matches descendants at any depth and the first match is used; with
        // none found the key is null.
        NodeList privateKeys = element.getElementsByTagName("privateKey");

        String privateKey = (privateKeys.getLength() == 0) ? null : privateKeys.item(0).getTextContent();

        return new GSuiteDirectory(common, domainName, customerId, serviceAccountId, adminAccountAddress, privateKey);
    }
}
