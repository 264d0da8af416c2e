/*
 * Turns a validated SAML response into a sign-in evaluation result. It picks the first assertion
 * that has an AuthnStatement and a bearer subject confirmation. From that assertion's NameID and
 * attribute statements it collects candidate username attributes and hands them to the inherited
 * ResponseEvaluator logic. When the configured username attribute is found, it also builds a
 * UserRecipe of username, display name and e-mail from the same assertion. Group names come from
 * group or role attributes, or from the Microsoft Graph API when a groups.link claim appears, and
 * go to the inherited group evaluation. Attribute names are matched against case-sensitive lookup
 * maps that the constructor fills and this class only reads afterwards.
 */
package org.obredor.atlaskerb.identityproviders.saml.evaluation;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import obredor.shaded.org.opensaml.core.xml.XMLObject;
import obredor.shaded.org.opensaml.saml.saml2.core.Assertion;
import obredor.shaded.org.opensaml.saml.saml2.core.Attribute;
import obredor.shaded.org.opensaml.saml.saml2.core.AttributeStatement;
import obredor.shaded.org.opensaml.saml.saml2.core.NameID;
import obredor.shaded.org.opensaml.saml.saml2.core.SubjectConfirmation;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.obredor.atlaskerb.cache.IdpUserLookupFromFileCache;
import org.obredor.atlaskerb.connector.azure.AzureConnectorPropUtil;
import org.obredor.atlaskerb.connector.azure.AzureGraphApi;
import org.obredor.atlaskerb.connector.model.SecurityGroupFilter;
import org.obredor.atlaskerb.connector.model.UsernameSelectionAttribute;
import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.AttributeInfo;
import org.obredor.atlaskerb.identityproviders.FederatedIdentityResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluator;
import org.obredor.atlaskerb.identityproviders.UserProperty;
import org.obredor.atlaskerb.identityproviders.UserRecipe;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component whose lookup maps are filled once in the constructor, so every evaluation sees
 * the same attribute-name tables.
 */
@Component
public class SAMLResponseEvaluator extends ResponseEvaluator {

    private static final Logger log = LoggerFactory.getLogger(SAMLResponseEvaluator.class);

    /**
     * Maps each recognised attribute name to a human-readable label. It is the union of the
     * category maps below plus a few extra claim URIs, and is exposed through
     * getKnownAttributeNames.
     */
    private final Map<String, String> knownAttributeNames = new HashMap<>();

    /**
     * Category maps keyed by exact attribute name; findAttributes and the find* helpers use only
     * their keys, while the values serve as labels in knownAttributeNames.
     */
    private final Map<String, String> nameAttrs = new HashMap<>();
    private final Map<String, String> windowsAccountNameAttrs = new HashMap<>();
    private final Map<String, String> emailAttrs = new HashMap<>();

    private final Map<String, String> givenNameAttrs = new HashMap<>();
    private final Map<String, String> surnameAttrs = new HashMap<>();

    /**
     * UPN names get priority over all other categories when findAttributes classifies an
     * attribute.
     */
    private final Map<String, String> upnAttrs = new HashMap<>();

    private AzureConnectorPropUtil azureConnectorPropUtil;

    @Autowired
    public void setAzureConnectorPropUtil(AzureConnectorPropUtil azureConnectorPropUtil) {
        this.azureConnectorPropUtil = azureConnectorPropUtil;
    }

    /**
     * Fills the lookup maps. HashMap keys are case-sensitive, so spelling variants such as
     * "givenname" and "givenName" each need their own entry.
     */
    @Inject
    public SAMLResponseEvaluator(@ComponentImport UserManager userManager, final HostAppFactory hostAppFactory,
                                 final UserLookupService userLookupService, final IdpUserLookupFromFileCache idpUserLookupFromFileCache) {
        super(userManager, userLookupService, hostAppFactory, idpUserLookupFromFileCache);

        // Both "cn" and the CommonName claim are treated as a full-name source, labelled "Common
        // Name" rather than "Name".
        nameAttrs.put("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name", "Name");
        nameAttrs.put("name", "Name");
        nameAttrs.put("DisplayName", "Name");
        nameAttrs.put("displayName", "Name");
        nameAttrs.put("cn", "Common Name");

        nameAttrs.put("http://schemas.xmlsoap.org/claims/CommonName", "Common Name");
        nameAttrs.put("http://wso2.org/claims/fullname", "Name");

        givenNameAttrs.put("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname", "GivenName");
        givenNameAttrs.put("givenname", "GivenName");
        givenNameAttrs.put("givenName", "GivenName");
        surnameAttrs.put("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname", "Surname");
        surnameAttrs.put("surname", "Surname");

        emailAttrs.put("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress", "E-Mail");
        emailAttrs.put("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/email", "E-Mail");
        emailAttrs.put("http://schemas.xmlsoap.org/claims/EmailAddress", "E-Mail");
        emailAttrs.put("EmailAddress", "E-Mail");
        emailAttrs.put("emailaddress", "E-Mail");
        emailAttrs.put("email", "E-Mail");
        emailAttrs.put("mail", "E-Mail");
        emailAttrs.put("e-mail", "E-Mail");
        emailAttrs.put("Email", "E-Mail");
        emailAttrs.put("http://wso2.org/claims/emailaddress", "E-Mail");

        // Windows account name gets a category map of its own, so findAttributes can tag it as
        // WINDOWS_ACCOUNT_NAME, but it is not merged into knownAttributeNames with putAll.
        windowsAccountNameAttrs.put("http://schemas.microsoft.com/ws/2008/06/identity/claims/windowsaccountname", UsernameAttribute.WINDOWS_ACCOUNT_NAME.getDisplayName());

        upnAttrs.put("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/upn", "UPN");
        upnAttrs.put("http://schemas.xmlsoap.org/claims/UPN", "UPN");
        upnAttrs.put("upn", "UPN");
        upnAttrs.put("userPrincipalName", "UPN");


        // Later putAll calls overwrite earlier ones on equal keys, but the category maps share no
        // key, so no label is lost.
        knownAttributeNames.putAll(nameAttrs);
        knownAttributeNames.putAll(givenNameAttrs);
        knownAttributeNames.putAll(surnameAttrs);
        knownAttributeNames.putAll(emailAttrs);
        knownAttributeNames.putAll(upnAttrs);

        // Added separately with its own label, and joined by claims that serve only as labels
        // (groups, roles, device binding and two NameID formats) and belong to no category map.
        knownAttributeNames.put("http://schemas.microsoft.com/ws/2008/06/identity/claims/windowsaccountname", "Windows account name");
        knownAttributeNames.put("http://schemas.microsoft.com/2015/12/devicecontext/claims/tokenbindingid", "Token Binding ID");

        knownAttributeNames.put("http://schemas.xmlsoap.org/claims/Group", "Group");
        knownAttributeNames.put("http://schemas.microsoft.com/ws/2008/06/identity/claims/role", "Role");
        knownAttributeNames.put("http://schemas.microsoft.com/ws/2008/06/identity/claims/groups", "Group");
        knownAttributeNames.put("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", "Unspecified NameID");
        knownAttributeNames.put("urn:oasis:names:tc:SAML:2.0:nameid-format:entity", "Entity NameID");
    }

    /**
     * Evaluates one SAML response. Only the first validated bearer assertion is used, and all
     * attribute, name, e-mail and group lookups read from that single assertion. The inherited
     * evaluation receives the UserRecipe, which is null when the configured username attribute was
     * not found.
     */
    public SAMLResponseEvaluationResult evaluate(SamlIdpConfiguration idpConfiguration,
                                                 SamlResponseValidationResult samlResult,
                                                 boolean addDefaultGroups) {
        // Any further assertions in the response are ignored once one passes
        // isValidatedBearerAssertion.
        final Assertion validatedAssertion = findValidatedBearerAssertion(samlResult.getAssertions());
        // An empty list rather than null lets every later loop run without null checks and simply
        // find nothing.
        final List<Assertion> validatedAssertions = validatedAssertion == null ? Collections.emptyList() :
                Collections.singletonList(validatedAssertion);

        // Candidate username attributes are derived before the result object exists, because the
        // result decides which of them matches the configured priority.
        List<AttributeInfo> attributeInfos = findAttributes(validatedAssertions,
                idpConfiguration.getUsernameAttributePriority());

        SAMLResponseEvaluationResult result = new SAMLResponseEvaluationResult(idpConfiguration, attributeInfos, samlResult,
                idpConfiguration.getUsernameAttributePriority(),
                idpConfiguration.getNameAttributeMapping());

        // A UserRecipe is only built when the configured username attribute was found; otherwise
        // null goes to evaluateResult.
        UserRecipe userRecipe = null;
        if (result.isConfiguredUsernameAttributeFound()) {
            userRecipe = findUserRecipe(validatedAssertions, result.getConfiguredUsernameAttributeInfo(),
                    result.getSearchedUsername(),
                    idpConfiguration.getCustomNameAttribute(),
                    idpConfiguration.getCustomGivenNameAttribute(),
                    idpConfiguration.getCustomSurnameAttribute(),
                    idpConfiguration.getNameAttributeMapping(),
                    idpConfiguration.getCustomEmailAttribute());
        }

        // Group evaluation runs on the result of evaluateResult and the value is cast back to the
        // SAML result type. If that chain yields no value, the initial result without evaluation
        // is returned instead.
        return evaluateResult(idpConfiguration, result, userRecipe, addDefaultGroups)
                .map(res -> evaluateSamlGroups(idpConfiguration, validatedAssertions, res))
                .mapTry(SAMLResponseEvaluationResult.class::cast)
                .getOrElse(result);
    }

    /**
     * Returns the first assertion in list order that passes isValidatedBearerAssertion, or null
     * for a null list, an empty list or when none qualifies.
     */
    private static Assertion findValidatedBearerAssertion(final List<Assertion> assertions) {
        if (assertions == null) return null;
        for (final Assertion assertion : assertions) {
            if (isValidatedBearerAssertion(assertion)) {
                return assertion;
            }
        }
        return null;
    }

    // The assertion must have an AuthnStatement and a subject confirmed with the bearer method
    private static boolean isValidatedBearerAssertion(final Assertion assertion) {
        // A null assertion, a missing AuthnStatement list or an empty one all reject the
        // assertion.
        if (assertion == null || assertion.getAuthnStatements() == null || assertion.getAuthnStatements().isEmpty()) {
            return false;
        }

        if (assertion.getSubject() == null) {
            return false;
        }

        final var confirmations = assertion.getSubject().getSubjectConfirmations();
        if (confirmations == null) {
            return false;
        }

        // One bearer confirmation is enough; other confirmation methods on the same subject do not
        // affect the outcome.
        for (final SubjectConfirmation sc : confirmations) {
            if ("urn:oasis:names:tc:SAML:2.0:cm:bearer".equals(sc.getMethod())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds groups in the SAML message of the user, using standard attributes
     * from common identity providers (IDPs).
     *
     * @param assertions a list of assertions containing SAML attributes.
     * @return a Set of strings representing the groups found in the SAML message.
     */
    public Set<String> findSamlGroups(final List<Assertion> assertions, IdpConfiguration idpConfiguration) {
        // A TreeSet keeps group names sorted and drops duplicates, so a group that is both a role
        // and a group claim appears once.
        Set<String> groups = new TreeSet<>();
        for (Assertion assertion : assertions) {
            for (AttributeStatement statement : assertion.getAttributeStatements()) {
                for (Attribute attribute : statement.getAttributes()) {
                    // Group attribute names are matched ignoring case, unlike the case-sensitive
                    // map lookups used for username and name attributes.
                    if (StringUtils.equalsAnyIgnoreCase(attribute.getName(),
                            "Group",
                            "Groups",
                            "Role",
                            "Roles",
                            "http://schemas.microsoft.com/ws/2008/06/identity/claims/role",
                            "http://schemas.microsoft.com/ws/2008/06/identity/claims/groups",
                            "http://schemas.xmlsoap.org/claims/Group",
                            "geVdsGroupIDmemberOf")) {
                        for (XMLObject value : attribute.getAttributeValues()) {
                            groups.add(value.getDOM().getTextContent());
                        }
                    } else if (StringUtils.equalsAnyIgnoreCase(attribute.getName(), "http://schemas.microsoft.com/claims/groups.link")) {
                        // Only the first value of the groups.link attribute is checked for
                        // content; the memberships are then fetched by the user's NameID, not by
                        // this URL.
                        String value = attribute.getAttributeValues().get(0).getDOM().getTextContent();
                        log.debug("Found groups.link attribute with url value found: " + StringUtils.isNotBlank(value));
                        // A blank link value skips the Graph API call, so the set holds only the
                        // groups found in other attributes.
                        if (StringUtils.isNotBlank(value)) {
                            // Get the groups for the user from graph api
                            getMembershipsForUserFromApi((SamlIdpConfiguration) idpConfiguration, assertion, groups);
                        }
                    }
                }
            }
        }
        return groups;
    }

    /**
     * Adds the Graph API memberships of the assertion's NameID user to the given set. Any
     * exception is logged and swallowed, so group evaluation continues with whatever groups were
     * already collected.
     */
    private static void getMembershipsForUserFromApi(SamlIdpConfiguration idpConfiguration, Assertion assertion, Set<String> groups) {
        final String username = assertion.getSubject().getNameID().getValue();
        try {
            // Takes the path segment of hex digits and dashes right before "/saml2" as tenant id.
            // For ".../0a1b-2c3d/saml2", "0a1b-2c3d" is extracted. If the pattern does not match,
            // replaceAll returns the whole URL unchanged.
            String tenantId = idpConfiguration.getIdpURL().replaceAll(".*/([a-f0-9\\-]+)/saml2.*", "$1");

            log.debug("Fetching groups from graph api for user " + username + " in tenant " + tenantId + " and appId " + idpConfiguration.getApplicationId());
            // A client is created per call with the configured application id and client secret,
            // requesting all groups and selecting users by user principal name.
            AzureGraphApi azureGraphApi = new AzureGraphApi(tenantId, idpConfiguration.getApplicationId(), idpConfiguration.getClientSecret(), false, SecurityGroupFilter.ALL_GROUPS, UsernameSelectionAttribute.USER_PRINCIPAL_NAME);
            Collection<MembershipItem> memberships = azureGraphApi.getMembershipsForUser(username);
            log.debug("Found " + memberships.size() + " groups from graph api for user " + username);
            for (MembershipItem membershipItem : memberships) {
                groups.add(membershipItem.getName());
            }
        } catch (Exception e) {
            log.warn("An exception occurred while fetching groups from graph api for user " + username, e);
        }
    }

    /**
     * Feeds the groups from the validated assertions, together with the configured managed groups,
     * into the inherited group evaluation. That evaluation updates the result's group evaluation
     * in place, and the same result object is returned.
     */
    private FederatedIdentityResponseEvaluationResult evaluateSamlGroups(IdpConfiguration idpConfiguration, List<Assertion> validatedAssertions, FederatedIdentityResponseEvaluationResult evaluationResult) {
        evaluateGroups(evaluationResult.getSearchedUsername(),
                idpConfiguration.getManagedGroups(),
                findSamlGroups(validatedAssertions, idpConfiguration),
                evaluationResult.getGroupEvaluation());
        return evaluationResult;
    }

    /**
     * Collects every value that could serve as a username. It adds one NameID entry per bearer
     * confirmation, then one entry per value of every attribute, each tagged with the category
     * that findAttributes matched.
     */
    private List<AttributeInfo> findAttributes(List<Assertion> assertions,
                                               List<Pair<UsernameAttribute, String>> usernameAttributePriority) {
        List<AttributeInfo> attributes = new ArrayList<>();
        for (Assertion assertion : assertions) {
            // The NameID is only offered when the subject has a bearer confirmation; a subject
            // with several bearer confirmations contributes the same NameID entry several times.
            if (assertion.getSubject() != null && assertion.getSubject().getSubjectConfirmations() != null) {
                for (SubjectConfirmation subjectConfirmation : assertion.getSubject().getSubjectConfirmations()) {
                    if (subjectConfirmation.getMethod().equals("urn:oasis:names:tc:SAML:2.0:cm:bearer")) {
                        NameID nameID = assertion.getSubject().getNameID();
                        if (nameID != null) {
                            // Without a Format, the NAME_ID display name stands in as the
                            // attribute name of the NameID entry.
                            String format = nameID.getFormat() != null ? nameID.getFormat() : UsernameAttribute.NAME_ID.getDisplayName();
                            final AttributeInfo attributeInfo = new AttributeInfo(format, nameID.getValue(), UsernameAttribute.NAME_ID);
                            attributes.add(attributeInfo);
                        }
                    }
                }
            }
            if (assertion.getAttributeStatements() != null) {
                for (AttributeStatement attributeStatement : assertion.getAttributeStatements()) {
                    if (attributeStatement.getAttributes() != null) {
                        for (Attribute attribute : attributeStatement.getAttributes()) {
                            // Category order is UPN, then e-mail, then name, then Windows account
                            // name. Attributes outside every map keep a null category unless they
                            // appear in the priority list.
                            UsernameAttribute usernameAttribute = null;
                            if (upnAttrs.containsKey(attribute.getName())) {
                                usernameAttribute = UsernameAttribute.UPN;
                            } else if (emailAttrs.containsKey(attribute.getName())) {
                                usernameAttribute = UsernameAttribute.MAIL;
                            } else if (nameAttrs.containsKey(attribute.getName())) {
                                usernameAttribute = UsernameAttribute.NAME;
                            } else if (windowsAccountNameAttrs.containsKey(attribute.getName())) {
                                usernameAttribute = UsernameAttribute.WINDOWS_ACCOUNT_NAME;
                            }
                            // A name listed in the configured username priority overrides any
                            // category. For example, "mail" listed there is tagged
                            // CUSTOM_SAML_ATTRIBUTE_NAME instead of MAIL.
                            if (usernameAttributePriority != null) {
                                for (Pair<UsernameAttribute, String> u : usernameAttributePriority) {
                                    if (StringUtils.equals(u.getRight(), attribute.getName())) {
                                        usernameAttribute = UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME;
                                        break;
                                    }
                                }
                            }
                            // Each value of a multi-valued attribute becomes its own AttributeInfo
                            // with the same name and category.
                            for (XMLObject valueObject : attribute.getAttributeValues()) {
                                AttributeInfo attributeInfo = new AttributeInfo(attribute.getName(),
                                        Objects.requireNonNull(valueObject.getDOM()).getTextContent(),
                                        usernameAttribute);
                                attributes.add(attributeInfo);
                            }
                        }
                    }
                }
            }
        }
        return attributes;
    }

    /**
     * Builds the username, display name and e-mail properties for user creation or update. The
     * username value is the already resolved searchedUsername, not a fresh lookup.
     */
    private UserRecipe findUserRecipe(List<Assertion> assertions,
                                      AttributeInfo usernameAttribute,
                                      String searchedUsername,
                                      String nameAttribute,
                                      String givenNameAttribute,
                                      String surnameAttribute,
                                      IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping,
                                      String emailAttribute) {

        // Without attribute info, the username property is labelled "unknown" while still carrying
        // searchedUsername as its value.
        if (usernameAttribute == null) {
            usernameAttribute = new AttributeInfo("unknown", "unknown", UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME);
        }

        UserProperty username = new UserProperty(usernameAttribute.getName(), searchedUsername);
        UserProperty name;
        // FULL_NAME mapping uses the full name-resolution rules. Any other mapping reads only the
        // one configured given-name and surname attributes.
        if (IdpConfManager.NAME_ATTRIBUTE_MAPPING.FULL_NAME.equals(nameAttributeMapping)) {
            name = findNameUserAttribute(assertions, nameAttrs.keySet(), givenNameAttrs.keySet(), surnameAttrs.keySet(), nameAttribute);
        } else {
            UserProperty givenName = findUserAttribute(assertions, Collections.singleton(givenNameAttribute));
            UserProperty surname = findUserAttribute(assertions, Collections.singleton(surnameAttribute));

            // Given name and surname are joined with a single space: "Ada" and "Lovelace" give
            // "Ada Lovelace" with both attribute names recorded. A lone part is used as it is, and
            // neither part yields no name.
            if (givenName != null && surname != null) {
                name = new UserProperty(new String[]{givenName.getAttributeNames()[0], surname.getAttributeNames()[0]},
                        givenName.getValue() + " " + surname.getValue());
            } else if (givenName != null) {
                name = new UserProperty(new String[]{givenName.getAttributeNames()[0]}, givenName.getValue());
            } else if (surname != null) {
                name = new UserProperty(new String[]{surname.getAttributeNames()[0]}, surname.getValue());
            } else {
                name = null;
            }
        }

        // E-mail is resolved the same way under both name mappings.
        UserProperty email = findEmailAttribute(assertions, emailAttribute);
        return new UserRecipe(username, name, email);
    }

    /**
     * A non-empty configured attribute is used exclusively, and the value NAME_ID selects the
     * subject's NameID. Otherwise the built-in name, given-name and surname attribute sets are
     * searched.
     */
    private UserProperty findNameUserAttribute(List<Assertion> assertions, Set<String> nameAttrs, Set<String> givenNameAttrs, Set<String> surnameAttrs, String nameAttribute) {
        if (nameAttribute != null && !"".equals(nameAttribute)) {
            if (UsernameAttribute.NAME_ID.name().equals(nameAttribute)) {
                return findNameId(assertions);
            }
            return findUserAttribute(assertions, Collections.singleton(nameAttribute));
        }
        // All three lookups run up front, because the precedence below is decided only once every
        // part is known.
        UserProperty nameProperty = findUserAttribute(assertions, nameAttrs);
        UserProperty givenName = findUserAttribute(assertions, givenNameAttrs);
        UserProperty surname = findUserAttribute(assertions, surnameAttrs);

        // A given name plus surname wins over a full-name attribute. With givenname "Ada", surname
        // "Lovelace" and name "A. L.", the result is "Ada Lovelace". The full name is used only
        // when either part is missing, then a lone given name, then a lone surname.
        if (givenName != null && surname != null) {
            return new UserProperty(new String[]{givenName.getAttributeNames()[0], surname.getAttributeNames()[0]},
                    givenName.getValue() + " " + surname.getValue());
        } else if (nameProperty != null) {
            return nameProperty;
        } else if (givenName != null) {
            return givenName;
        } else if (surname != null) {
            return surname;
        }
        return null;
    }

    /**
     * Returns the NameID of the first assertion whose subject has a bearer confirmation, or null
     * when none does.
     */
    private UserProperty findNameId(List<Assertion> assertions) {
        for (final Assertion assertion : assertions) {
            if (assertion.getSubject() != null && assertion.getSubject().getSubjectConfirmations() != null) {
                for (final SubjectConfirmation subjectConfirmation : assertion.getSubject().getSubjectConfirmations()) {
                    if (subjectConfirmation.getMethod().equals("urn:oasis:names:tc:SAML:2.0:cm:bearer")) {
                        final NameID nameID = assertion.getSubject().getNameID();
                        if (nameID != null) {
                            // The format is passed as given and may be null here, unlike in
                            // findAttributes, which substitutes a default label.
                            return new UserProperty(nameID.getFormat(), nameID.getValue());
                        }
                    }
                }
            }

        }
        return null;
    }

    /**
     * Follows the same rules as findNameUserAttribute: a configured name, with NAME_ID meaning the
     * subject NameID, otherwise any of the built-in e-mail attribute names.
     */
    private UserProperty findEmailAttribute(List<Assertion> assertions, String emailAttribute) {
        if (emailAttribute != null && !emailAttribute.isEmpty()) {
            if (UsernameAttribute.NAME_ID.name().equals(emailAttribute)) {
                return findNameId(assertions);
            }
            return findUserAttribute(assertions, Collections.singleton(emailAttribute));
        } else {
            return findUserAttribute(assertions, emailAttrs.keySet());
        }
    }

    /**
     * Returns the first value of the first matching attribute in document order, so the order of
     * the names in attrNames has no effect. Returns null when nothing matches.
     */
    private UserProperty findUserAttribute(List<Assertion> assertions, Set<String> attrNames) {
        for (Assertion assertion : assertions) {
            for (AttributeStatement attributeStatement : assertion.getAttributeStatements()) {
                for (Attribute attribute : attributeStatement.getAttributes()) {
                    if (attrNames.contains(attribute.getName())) {
                        // The return inside the loop takes only the first value; an attribute with
                        // no values is skipped and the search continues.
                        for (XMLObject xmlObject : attribute.getAttributeValues()) {
                            return new UserProperty(attribute.getName(), xmlObject.getDOM().getTextContent());
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the map itself, so callers see the same entries the constructor filled.
     */
    public Map<String, String> getKnownAttributeNames() {
        return knownAttributeNames;
    }

}
