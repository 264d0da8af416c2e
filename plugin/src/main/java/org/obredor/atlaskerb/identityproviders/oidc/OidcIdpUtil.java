/*
 * Works out where an OIDC identity provider's client secret comes from and returns either the
 * secret or a marker. getConfigurationLocation checks three places in order: a per-IdP Spring
 * environment property named from the IdP id, then one static property shared by all IdPs, then
 * the secret stored in the IdP configuration. getClientSecret and getClientSecretProcessEnv both
 * branch on that result. The Spring environment must be injected through setEnvironment before
 * either lookup runs.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import io.vavr.control.Option;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class OidcIdpUtil implements EnvironmentAware {
    /**
     * Injected by Spring through setEnvironment and null until then, so every instance lookup
     * needs the bean to be fully initialised first.
     */
    private Environment environment;

    /**
     * Returned by getClientSecretProcessEnv in place of the real secret whenever the secret lives
     * in the environment.
     */
    public static final String USING_ENVIRONMENT_PROPERTY = "USING_ENVIRONMENT_PROPERTY";
    /**
     * Shared property name, read both as a Spring property and as an OS environment variable of
     * the same name.
     */
    public static final String secretPropertyPathStatic = "ORG_OBREDOR_ATLASKERB_IDENTITYPROVIDERS_OIDCSTATIC_CLIENTSECRET";

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public enum CONFIGURATION_LOCATION {
        STATIC_ENV_PROPERTY("Static Environment Property"),
        PER_IDP_ENV_PROPERTY("Per IDP Environment Property"),
        KSSO_FILE("KSSO File");

        private final String description;

        CONFIGURATION_LOCATION(String description) {
            this.description = description;
        }

        /**
         * Gives the readable label, for example "KSSO File", instead of the constant name.
         */
        @Override
        public String toString() {
            return description;
        }
    }

    public enum IssuerValidationPolicyForAuthResponse {
        REQUIRE_ISS_URL_PARAM, IGNORE_ISS_URL_PARAM
    }

    public static String getClientSecretPropertyPath() {
        return secretPropertyPathStatic;
    }

    /**
     * Builds the per-IdP property name. Only hyphens in the id are replaced and case is kept, so
     * id "my-idp" gives ORG_OBREDOR_ATLASKERB_IDENTITYPROVIDERS_OIDC_my_idp_CLIENTSECRET.
     */
    public static String getClientSecretPropertyPath(OidcIdpConfiguration idpConf) {
        return String.format("%s_%s_CLIENTSECRET",
                "ORG_OBREDOR_ATLASKERB_IDENTITYPROVIDERS_OIDC",
                idpConf.getId().replace('-', '_'));
    }

    /**
     * Priority is per-IdP, then static, then file, and a blank value counts as absent. Example:
     * per-IdP property " " and static "abc" gives STATIC_ENV_PROPERTY. Both unset gives KSSO_FILE.
     */
    public CONFIGURATION_LOCATION getConfigurationLocation(final OidcIdpConfiguration idpConf) {
        final var secretPerIdp = environment.getProperty(getClientSecretPropertyPath(idpConf));
        var staticSecret = environment.getProperty(getClientSecretPropertyPath());
        if(StringUtils.isBlank(staticSecret)) {
            // The OS variable is only a default, so it is used only when the Spring property is
            // missing (null). A property that is present but blank stays blank.
            staticSecret = environment.getProperty(getClientSecretPropertyPath(), System.getenv(getClientSecretPropertyPath()));
        }

        // Lambdas need an effectively final copy of the reassigned variable.
        final String finalStaticSecret = staticSecret;
        return Option.of(secretPerIdp)
                .filter(StringUtils::isNotBlank)
                .map(s -> CONFIGURATION_LOCATION.PER_IDP_ENV_PROPERTY)
                .getOrElse(() -> Option.of(finalStaticSecret)
                    .filter(StringUtils::isNotBlank)
                    .map(s -> CONFIGURATION_LOCATION.STATIC_ENV_PROPERTY)
                    .getOrElse(CONFIGURATION_LOCATION.KSSO_FILE));
    }

    public String getClientSecret(final OidcIdpConfiguration idpConf) {
        final CONFIGURATION_LOCATION location = getConfigurationLocation(idpConf);

        // The location is resolved first and the value is then read again. KSSO_FILE returns
        // whatever the configuration holds, which may itself be blank.
        return switch (location) {
            case KSSO_FILE -> idpConf.getClientSecret();
            case STATIC_ENV_PROPERTY -> environment.getProperty(getClientSecretPropertyPath(), System.getenv(getClientSecretPropertyPath()));
            case PER_IDP_ENV_PROPERTY -> environment.getProperty(getClientSecretPropertyPath(idpConf));
        };
    }

    /**
     * Returns the client secret stored in the configuration, or a marker string when the secret
     * is to be read from an environment property instead.
     *
     * @param idpConf the given IDP to get client secret for
     * @return the configured client secret, or {@link #USING_ENVIRONMENT_PROPERTY} if the secret comes from the environment
     */
    public String getClientSecretProcessEnv(final OidcIdpConfiguration idpConf) {
        final var location = getConfigurationLocation(idpConf);
        return location == CONFIGURATION_LOCATION.PER_IDP_ENV_PROPERTY || location == CONFIGURATION_LOCATION.STATIC_ENV_PROPERTY ?
                USING_ENVIRONMENT_PROPERTY : idpConf.getClientSecret();
    }
}
