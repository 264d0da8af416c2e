/*
 * Shared field checks for identity-provider setup forms. Each method turns one raw string into a
 * vavr Validation that holds either the accepted value or a single IdpValidationError code.
 * Subclasses feed several of these into Validation.combine, so the errors of all failing fields
 * are collected together instead of stopping at the first one.
 */
package org.obredor.atlaskerb.identityproviders.setup;

import io.vavr.control.Option;
import io.vavr.control.Try;
import io.vavr.control.Validation;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.login.RedirectProperties;

abstract class IdpValidator {

    /**
     * Rejects null and any id that IdpConfManager.isValidIdpId refuses, both with IDP_ID. An
     * accepted id is returned as given, without trimming.
     */
    Validation<IdpValidationError, String> validateIdpId(String potentialIdpId) {
        return Option.of(potentialIdpId)
                .filter(IdpConfManager::isValidIdpId)
                .transform(maybePotentialIdpId -> maybePotentialIdpId.isDefined()
                        ? Validation.valid(maybePotentialIdpId.get())
                        : Validation.invalid(IdpValidationError.IDP_ID));
    }

    /**
     * The enum lookup is exact and case-sensitive. A null kind makes valueOf throw inside the Try,
     * so null and unknown names both end as KIND.
     */
    Validation<IdpValidationError, IdpConfiguration.Kind> validateKind(String kind) {
        return Try.of(() -> IdpConfiguration.Kind.valueOf(kind))
                .transform(tryKind -> tryKind.isSuccess()
                        ? Validation.valid(tryKind.get())
                        : Validation.invalid(IdpValidationError.KIND));
    }

    /**
     * Unlike kind, the policy name is upper-cased first, so "none" is accepted. A null policy
     * throws inside the Try and maps to REDIRECT_POLICY. An accepted policy is wrapped in
     * RedirectProperties with fixed defaults: empty sets, IN matching policies and constant flags.
     */
    Validation<IdpValidationError, RedirectProperties> validateRedirectPolicy(String redirectPolicy) {
        return Try.of(() -> IdpConfiguration.RedirectPolicy.valueOf(redirectPolicy.toUpperCase()))
                .mapTry(policy -> new RedirectProperties(policy,
                        Collections.emptySet(),
                        true,
                        false,
                        true,
                        false,
                        Collections.emptySet(),
                        IdpConfiguration.MatchingPolicy.IN,
                        IdpConfiguration.MatchingPolicy.IN,
                        false))
                .transform(redirectPolicyTry -> redirectPolicyTry.isSuccess()
                        ? Validation.valid(redirectPolicyTry.get())
                        : Validation.invalid(IdpValidationError.REDIRECT_POLICY));
    }

    /**
     * Returns the trimmed name. Null, empty or whitespace-only input gives DISPLAY_NAME.
     */
    Validation<IdpValidationError, String> validateName(String name) {
        return Option.of(name)
                .map(StringUtils::trim)
                .filter(StringUtils::isNotBlank)
                .transform(maybeName -> maybeName.isDefined()
                        ? Validation.valid(maybeName.get())
                        : Validation.invalid(IdpValidationError.DISPLAY_NAME));
    }
}
