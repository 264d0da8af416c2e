/*
 * Converts OAuth resource server settings between three forms: the DTO, the OAuthResourceServer
 * domain object built through its Builder, and the UI representation, which is always built from a
 * DTO. The two directions mirror each other field by field. Regex pairs travel as an array of JSON
 * strings with "left" and "right" keys, and the allow lists are arrays on the DTO side but sets on
 * the domain side. Only the DTO-to-domain direction reports failure, as a KssoException; the regex
 * helpers log and fall back to empty results instead of throwing.
 */
package org.obredor.atlaskerb.resourceserver.config.model.mapper;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;
import org.obredor.atlaskerb.resourceserver.config.model.OAuthResourceServer;
import org.obredor.atlaskerb.resourceserver.config.model.dto.OAuthResourceServerConfigDTO;
import org.obredor.atlaskerb.resourceserver.config.model.dto.OAuthResourceServerUiRepresentation;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OAuthResourceServerConfigMapper {

    private final JsonWrapper jsonWrapper;
    private final Logger log = LoggerFactory.getLogger(OAuthResourceServerConfigMapper.class);

    @Inject
    public OAuthResourceServerConfigMapper(JsonWrapper jsonWrapper) {
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * Copies every DTO field into the Builder. Any exception on the way, including one from the
     * Builder itself, is logged and rethrown as a KssoException with a fixed error code, so
     * callers see one exception type for any malformed input.
     */
    public OAuthResourceServer fromJsonDtoToJavaConfig(OAuthResourceServerConfigDTO dataTransferObject) throws ErrorUtils.KssoException {
        try {
            // Set.of rejects a null array, null elements and duplicates, so an allow list such as
            // ["iss-a", "iss-a"] fails the whole conversion through the catch below. Bad regex
            // entries only become an empty list, because parseRegexPairsFromJsonString handles its
            // own errors.
            return new OAuthResourceServer.Builder()
                    .setId(dataTransferObject.getId())
                    .setEnabled(dataTransferObject.isEnabled())
                    .setKind(dataTransferObject.getKind())
                    .setName(dataTransferObject.getName())
                    .setUserLookupAttribute(dataTransferObject.getUserLookupAttribute())
                    .setUsernameAttribute(dataTransferObject.getUsernameAttribute())
                    .setUserLookupTransform(dataTransferObject.getUserLookupTransform())
                    .setCustomUsernameAttributeName(dataTransferObject.getCustomUsernameAttributeName())
                    .setUserTransformationRegexes(parseRegexPairsFromJsonString(dataTransferObject.getUserLookupTransformationRegexes()))
                    .setClientId(dataTransferObject.getClientId())
                    .setClientSecret(dataTransferObject.getClientSecret())
                    .setDiscoveryUrl(dataTransferObject.getDiscoveryUrl())
                    .setIssuerAllowList(Set.of(dataTransferObject.getIssuerAllowList()))
                    .setClientAllowList(Set.of(dataTransferObject.getClientAllowList()))
                    .setTokenValidationMethod(dataTransferObject.getTokenValidationMethod())
                    .setCustomApiScopeClaimKey(dataTransferObject.getCustomApiScopeClaimKey())
                    .setCustomApiScopeClaimValue(dataTransferObject.getCustomApiScopeClaimValue())
                    .setCustomClientIdClaim(dataTransferObject.getCustomClientIdClaimKey())
                    .setCustomAudienceClaimValue(dataTransferObject.getCustomAudienceClaimValue())
                    .setFallbackAuthzHeader(dataTransferObject.getFallbackAuthzHeader())
                    .build();
        } catch (Exception e) {
            ErrorUtils.KssoError error = ErrorUtils.KssoError.of("KSSO-X0E9NCACDI", "Failed to parse JSON configuration for OAuth Resource server");
            log.error(error.asMessage(), e);
            throw new ErrorUtils.KssoException(error, e);
        }
    }

    /**
     * Wraps the DTO directly; the overload below converts a domain object to a DTO first, so both
     * paths give the UI the same DTO-based view.
     */
    public OAuthResourceServerUiRepresentation asUiRepresentation(OAuthResourceServerConfigDTO dto) {
        return new OAuthResourceServerUiRepresentation(dto);
    }

    public OAuthResourceServerUiRepresentation asUiRepresentation(OAuthResourceServer server) {
        return new OAuthResourceServerUiRepresentation(fromJavaConfigToJsonDTO(server));
    }

    /**
     * Inverse of fromJsonDtoToJavaConfig: the sets become arrays in the set's iteration order and
     * the regex pairs become JSON strings. Nothing here is wrapped in a KssoException, so a null
     * allow-list set throws straight to the caller.
     */
    public OAuthResourceServerConfigDTO fromJavaConfigToJsonDTO(OAuthResourceServer config) {
        return new OAuthResourceServerConfigDTO(
                config.getId(),
                config.isEnabled(),
                config.getKind(),
                config.getName(),
                config.getUserLookupAttribute(),
                config.getUsernameAttribute(),
                config.getUserLookupTransform(),
                config.getCustomUsernameAttributeName(),
                jsonStringArrayFromRegexPairs(config.getUserTransformationRegexes()),
                config.getClientId(),
                config.getClientSecret(),
                config.getDiscoveryUrl(),
                config.getIssuerAllowList().toArray(new String[0]),
                config.getClientAllowList().toArray(new String[0]),
                config.getTokenValidationMethod(),
                config.getCustomApiScopeClaimValue(),
                config.getCustomApiScopeClaimKey(),
                config.getCustomClientIdClaimKey(),
                config.getCustomAudienceClaimValue(),
                config.getFallbackAuthzHeader()
        );
    }

    /**
     * Gives the same result as asUiRepresentation(OAuthResourceServer); the overview servlet uses
     * this one as a method reference for each server.
     */
    public OAuthResourceServerUiRepresentation fromJavaConfigToUiRepresentation(OAuthResourceServer config) {
        return asUiRepresentation(fromJavaConfigToJsonDTO(config));
    }

    /**
     * Each array element must be a JSON object with values under "left" and "right". For example,
     * the element {"left":"^(.*)$","right":"$1"} becomes the Pair ("^(.*)$", "$1").
     */
    public List<Pair<String, String>> parseRegexPairsFromJsonString(String[] jsonStringArray) {
        try {
            return Arrays.stream(jsonStringArray)
                    .map(JSONObject::new)
                    .map(json -> Pair.of(json.getString("left"), json.getString("right")))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Parsing is all or nothing: one unparsable element, a missing key or a null array
            // discards every pair and returns an empty list, so transformations disappear instead
            // of failing the caller.
            log.error("Failed to parse regex pairs...", e);
            return Collections.emptyList();
        }
    }

    // Inverse of the above function
    public String[] jsonStringArrayFromRegexPairs(List<Pair<String, String>> pairs) {
        // Null and empty both map to an empty array, which parseRegexPairsFromJsonString turns
        // back into an empty list, so "no pairs" survives the round trip.
        if (pairs == null || pairs.isEmpty()) {
            return new String[0];
        } else {
            try {
                return pairs.stream()
                        .map(pair -> {
                            var json = new JSONObject();
                            // org.json drops a key whose value is null. A pair with a null side is
                            // therefore written without that key, and parsing it back yields an
                            // empty list.
                            json.put("left", pair.getLeft());
                            json.put("right", pair.getRight());
                            return json;
                        })
                        .map(JSONObject::toString)
                        .toArray(String[]::new);
            } catch (Exception e) {
                // As in the parse direction, any failure yields an empty array rather than a
                // partial one.
                log.error("Failed to serialize regex pairs to json: ", e);
                return new String[0];
            }
        }
    }
}
