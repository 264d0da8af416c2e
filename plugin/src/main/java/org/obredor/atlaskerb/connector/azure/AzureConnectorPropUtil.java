/*
 * Decides where an Azure application's client secret comes from and returns it: a per-application
 * environment property wins, then a static property, otherwise the secret stored with the
 * directory (KSSO_FILE). getClientSecret and getClientSecretProcessEnv both rely on
 * getConfigurationLocation, which reads the Spring Environment given through setEnvironment, so
 * that must be set first.
 */
package org.obredor.atlaskerb.connector.azure;

import io.vavr.control.Option;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class AzureConnectorPropUtil implements EnvironmentAware {

    private Environment environment;

    /**
     * Written in place of the real secret when the secret lives in the environment.
     */
    public static final String USING_ENVIRONMENT_PROPERTY = "USING_ENVIRONMENT_PROPERTY";
    public static final String secretPropertyPathStatic = "ORG_OBREDOR_ATLASKERB_CONNECTOR_AZURE_AZUREADCONNECTORTYPE_STATIC_CLIENTSECRET";

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public enum CONFIGURATION_LOCATION {
        STATIC_ENV_PROPERTY("Static Environment Property"),
        PER_CONNECTOR_ENV_PROPERTY("Per Connector Environment Property"),
        KSSO_FILE("KSSO File");

        private final String description;

        CONFIGURATION_LOCATION(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    public static String getClientSecretPropertyPath() {
        return secretPropertyPathStatic;
    }

    /**
     * Example: application id "ab-12" gives
     * ORG_OBREDOR_ATLASKERB_CONNECTOR_AZURE_AZUREADCONNECTORTYPE_ab_12_CLIENTSECRET. Case is kept
     * and dashes become underscores.
     */
    public static String getClientSecretPropertyPath(String applicationId) {
        // The prefix drops the last 20 characters, STATIC_CLIENTSECRET plus its leading
        // underscore, leaving a name that ends in AZUREADCONNECTORTYPE.
        return String.format(
                "%s_%s_CLIENTSECRET",
                secretPropertyPathStatic.substring(0, secretPropertyPathStatic.length() - "STATIC_CLIENTSECRET".length() - 1), // remove the _STATIC_* suffix
                applicationId.replace('-', '_')
        );
    }

    public CONFIGURATION_LOCATION getConfigurationLocation(final String applicationId) {
        final String secretPerIdp = environment.getProperty(getClientSecretPropertyPath(applicationId));
        String staticSecret = environment.getProperty(getClientSecretPropertyPath());
        // A blank static property is read again with the process environment variable of the same
        // name as default; Environment.getProperty returns that default only when the key cannot
        // be resolved.
        if (StringUtils.isBlank(staticSecret)) {
            staticSecret = environment.getProperty(getClientSecretPropertyPath(), System.getenv(getClientSecretPropertyPath()));
        }
        final String finalStaticSecret = staticSecret;

        // A non-blank per-application value gives PER_CONNECTOR_ENV_PROPERTY, else a non-blank
        // static value gives STATIC_ENV_PROPERTY, else KSSO_FILE.
        return Option.of(secretPerIdp)
                .filter(StringUtils::isNotBlank)
                .map(s -> CONFIGURATION_LOCATION.PER_CONNECTOR_ENV_PROPERTY)
                .getOrElse(() -> Option.of(finalStaticSecret)
                        .filter(StringUtils::isNotBlank)
                        .map(s -> CONFIGURATION_LOCATION.STATIC_ENV_PROPERTY)
                        .getOrElse(CONFIGURATION_LOCATION.KSSO_FILE));
    }

    public String getClientSecret(final String applicationId, final String applicationSecret) {
        CONFIGURATION_LOCATION location = getConfigurationLocation(applicationId);

        switch (location) {
            case STATIC_ENV_PROPERTY:
                // Reads the static secret with the same process-environment fallback used to
                // choose this location.
                return environment.getProperty(getClientSecretPropertyPath(), System.getenv(getClientSecretPropertyPath()));
            case PER_CONNECTOR_ENV_PROPERTY:
                return environment.getProperty(getClientSecretPropertyPath(applicationId));
            default:
                // KSSO_FILE returns the caller's stored secret unchanged.
                return applicationSecret;
        }
    }

    public String getClientSecretProcessEnv(final String applicationId, final String applicationSecret) {
        CONFIGURATION_LOCATION location = getConfigurationLocation(applicationId);

        // Gives the marker for both environment locations and null for KSSO_FILE.
        if (location == CONFIGURATION_LOCATION.PER_CONNECTOR_ENV_PROPERTY ||
                location == CONFIGURATION_LOCATION.STATIC_ENV_PROPERTY
        ) {
            return AzureConnectorPropUtil.USING_ENVIRONMENT_PROPERTY;
        } else {
            return null;
        }
    }

}
