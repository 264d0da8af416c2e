package org.obredor.atlaskerb.connector.gsuite;

import java.util.Optional;

import org.obredor.atlaskerb.connector.model.Directory;

/**
 * A Google Workspace connector: the domain (or customer id) read, the service account that reads
 * it on behalf of an admin account, and the service account's private key. The key is kept out
 * of the properties, which debug info shows.
 */
public class GSuiteDirectory extends Directory {
    public static final String DOMAIN_NAME = "domainName";
    public static final String CUSTOMER_ID = "customerId";
    public static final String SERVICE_ACCOUNT_ID = "serviceAccountId";
    public static final String ADMIN_ACCOUNT_ADDRESS = "adminAccountAddress";

    private final String privateKey;

    public GSuiteDirectory(Directory.Common common, String domainName, String customerId, String serviceAccountId,
                           String adminAccountAddress, String privateKey) {
        super(common);
        putIfSet(DOMAIN_NAME, domainName);
        putIfSet(CUSTOMER_ID, customerId);
        putIfSet(SERVICE_ACCOUNT_ID, serviceAccountId);
        putIfSet(ADMIN_ACCOUNT_ADDRESS, adminAccountAddress);
        this.privateKey = privateKey;
    }

    private void putIfSet(String key, String value) {
        if (value != null) {
            properties.put(key, value);
        }
    }

    public String getDomainName() {
        return properties.getProperty(DOMAIN_NAME);
    }

    public Optional<String> getCustomerId() {
        return Optional.ofNullable(properties.getProperty(CUSTOMER_ID));
    }

    public String getServiceAccountId() {
        return properties.getProperty(SERVICE_ACCOUNT_ID);
    }

    public String getAdminAccountAddress() {
        return properties.getProperty(ADMIN_ACCOUNT_ADDRESS);
    }

    public String getPrivateKey() {
        return privateKey;
    }

    @Override
    public String getDisplayName() {
        return getDomainName();
    }
}
