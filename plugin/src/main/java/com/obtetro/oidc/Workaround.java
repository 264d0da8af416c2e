package com.obtetro.oidc;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Option;
import io.vavr.control.Try;

/**
 * Identity providers whose authorization request takes provider-specific parameters: how to ask
 * for multi-factor authentication and how to pass a domain hint. The value under "workaround" in
 * the data names the provider (for Entra ID and Google the {@link OidcStringLiterals} values).
 */
public enum Workaround {
    ADFS("amr_values", "mfa", null),
    AZURE_AD("amr_values", "mfa", "domain_hint"),
    GOOGLE(null, null, "hd");

    private final String mfaParameterName;
    private final String mfaParameterValue;
    private final String domainHintParameterName;

    Workaround(String mfaParameterName, String mfaParameterValue, String domainHintParameterName) {
        this.mfaParameterName = mfaParameterName;
        this.mfaParameterValue = mfaParameterValue;
        this.domainHintParameterName = domainHintParameterName;
    }

    /** The workaround named in the data, if it names one. */
    public static Option<Workaround> option(OidcData data) {
        return Option.of(data)
                .flatMap(d -> d.get("workaround"))
                .flatMap(name -> Try.of(() -> Workaround.valueOf(name)).toOption());
    }

    /** The authorization request parameter that asks this provider for multi-factor authentication. */
    public Option<Tuple2<String, String>> getMfaParameterTuple() {
        return Option.of(mfaParameterName).map(name -> Tuple.of(name, mfaParameterValue));
    }

    /** The name of this provider's domain hint parameter. */
    public Option<String> getDomainHintParameterName() {
        return Option.of(domainHintParameterName);
    }
}
