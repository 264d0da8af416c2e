/*
 * Checks UserLookupService.sortAndFilterUTAs on the host's own bean: with no weights the produced
 * order is kept, and once weights are written into the service's weight map the regex name leads
 * and the rest follow by descending weight.
 */
package org.obredor.atlaskerb.userlookup;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.testhost.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The rule user lookup rests on: lookup names are tried by their success count, a regex name always first. */
class UserLookupWeightingTest {

    @Test
    void namesAreTriedByWeightWithRegexFirst() throws Exception {
        try (TestHost host = TestHost.start("jira")) {
            final UserLookupService lookup = host.bean(UserLookupService.class);
            // LinkedHashMap keeps insertion order, which stands for the order the names were
            // produced in.
            final Map<UsernameTransformAction, String> names = new LinkedHashMap<>();
            names.put(UsernameTransformAction.USERNAME_FROM_MAPPING_FILE, "a.smith@EXAMPLE.COM");
            names.put(UsernameTransformAction.REGEX, "asmith");
            names.put(UsernameTransformAction.USERNAME, "a.smith");
            names.put(UsernameTransformAction.USERNAME_LOWERCASE, "a.smith");
            assertEquals(List.copyOf(names.keySet()), List.copyOf(lookup.sortAndFilterUTAs(names, false)), "no successes yet: as produced");

            // Writes straight into the weight map the service sorts by, giving USERNAME_LOWERCASE
            // 3 and USERNAME 1. The mapping-file name has no weight and so ends last, while REGEX
            // leads despite having none.
            lookup.getUtaWeights().put(UsernameTransformAction.USERNAME_LOWERCASE, 3);
            lookup.getUtaWeights().put(UsernameTransformAction.USERNAME, 1);
            assertEquals(List.of(UsernameTransformAction.REGEX, UsernameTransformAction.USERNAME_LOWERCASE, UsernameTransformAction.USERNAME,
                    UsernameTransformAction.USERNAME_FROM_MAPPING_FILE), List.copyOf(lookup.sortAndFilterUTAs(names, false)));
        }
    }
}
