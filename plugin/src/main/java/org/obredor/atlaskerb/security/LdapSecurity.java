package org.obredor.atlaskerb.security;

import io.vavr.collection.List;
import io.vavr.control.Option;
import io.vavr.control.Try;

import org.apache.directory.api.ldap.model.filter.FilterEncoder;
import org.apache.directory.api.ldap.model.name.Rdn;

public class LdapSecurity {

    /**
     * Replaces special characters with escape characters, the same way rdn.escapeValue(dn) does.
     */
    public static Option<String> escapeDistinguishedNameValues(String distinguishedName) {
        // Splits on every comma that is not preceded by a backslash. In each piece only the value
        // after the first '=' is escaped (for example "a" in "CN=a"), and the pieces are joined
        // again with commas. A null input gives an empty Option.
        return Option.of(distinguishedName)
                .map(s -> s.split("(?<!\\\\),"))
                .map(List::of)
                .map(rdns -> rdns.map(rdn -> rdn.substring(0, rdn.indexOf('=') + 1)
                        + escapeRelativeDistinguishedName(rdn.substring(rdn.indexOf('=') + 1))))
                .map(rdns -> rdns.intersperse(","))
                .map(rdns -> rdns.foldLeft("", String::concat));
    }

    /**
     * Takes a list of components, like in this example "CN=USER", which is a relative distinguished name,
     * and replaces special characters with escaped characters, the same way rdn.escapeValue(dn) does.
     *
     * @param relativeDistinguishedName An RDN between two ',' separators in the entire DN.
     * @return the RDN, escaped.
     */
    public static String escapeRelativeDistinguishedName(String relativeDistinguishedName) {
        return Rdn.escapeValue(relativeDistinguishedName);
    }

    /**
     * Encodes a single value so it can be used safely inside an LDAP search filter.
     */
    public static Try<String> encodeFilterValue(String filterValue) {
        // Try turns any exception from the encoder into a failure instead of throwing.
        return Try.of(() -> FilterEncoder.encodeFilterValue(filterValue));
    }

    /**
     * Fills a filter template with filter arguments, encoding the arguments first. Prevents LDAP
     * search injections.
     * @param filterTemplate A template where some filter arguments will be replaced by trusted arguments.
     * @param args Potentially untrusted filter arguments that need to be encoded.
     * @return The resulting encoded filter.
     */
    public static Try<String> encodeFilter(String filterTemplate, String... args) {
        // Any exception from formatting, for example on a malformed template, becomes a failed
        // Try.
        return Try.of(() -> FilterEncoder.format(filterTemplate, args));
    }
}
