/*
 * Routes each SCIM request to a tenant's ScimServerSpi and renders the result as SCIM 2.0 or 1.1
 * JSON. serviceKsso reads the tenant, version, resource and id from the URI, resolves the tenant
 * through the abstract getScimServerSpi, checks the Authorization header, then dispatches on
 * resource and HTTP method. List reads are filtered, paged and projected here rather than in the
 * spi, and returned resources get a meta.location built from the request URL. Writes and failures
 * after the tenant is found are reported through ScimLib.fire, and errors become SCIM error bodies
 * whose shape follows the version.
 */
package com.valvotra.scim;

import com.obtetro.servlet.http.HttpServletFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.valvotra.scim.spi.ScimServerSpi;

import io.vavr.control.Either;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SCIM endpoint: {@code .../<tenantId>/<v2|v1>/Users[/<id>]} and {@code .../Groups[/<id>]}
 * with GET (read, or list with filter, startIndex and count), POST (create), PUT (replace),
 * PATCH and DELETE, plus ServiceProviderConfig and ResourceTypes. The tenant comes from the path
 * segment before the version; every request must pass the tenant's credential check.
 */
public abstract class ScimServlet extends HttpServletFacade {

    private static final Logger log = LoggerFactory.getLogger(ScimServlet.class);

    static final String ERROR_SCHEMA = "urn:ietf:params:scim:api:messages:2.0:Error";
    static final String LIST_SCHEMA = "urn:ietf:params:scim:api:messages:2.0:ListResponse";
    static final String V1_SCHEMA = "urn:scim:schemas:core:1.0";
    /**
     * Caps the page size of list responses and is advertised as the filter maxResults in
     * ServiceProviderConfig; a larger count is cut down to it.
     */
    static final int MAX_COUNT = 1000;

    public ScimServlet() {
    }

    /**
     * The tenant's server, or Left with the reason why there is none.
     */
    protected abstract Either<String, ScimServerSpi> getScimServerSpi(String tenantId);

    @Override
    public void serviceKsso(HttpServletRequestFacade req, HttpServletResponseFacade res) throws IOException {
        // split drops trailing empty strings but keeps a leading one, so
        // "/a/scim/acme/v2/Users/42" gives ["", "a", "scim", "acme", "v2", "Users", "42"].
        List<String> segments = Arrays.asList(StringUtils.defaultString(req.getRequestURI()).split("/"));
        int v = 1;
        // Stops at the first version segment that follows a non-empty segment, which becomes the
        // tenant id; in the example v stops at index 4 ("v2") with tenant "acme", while a version
        // right after an empty segment is skipped because no tenant precedes it.
        while (v < segments.size() && (ScimVersion.fromPathValue(segments.get(v)) == null || segments.get(v - 1).isEmpty())) {
            v++;
        }
        // When no version segment is found, the 404 below is rendered in the SCIM 2.0 error
        // format.
        ScimVersion version = v < segments.size() ? ScimVersion.fromPathValue(segments.get(v)) : ScimVersion.V2_0;
        if (v >= segments.size()) {
            sendError(res, version, new ScimException(404, null, "No SCIM tenant in the path"));
            return;
        }
        // Tenant and id are URL-decoded but resource is not, so it must match "Users", "Groups"
        // and the other names literally and with the same case.
        String tenantId = URLDecoder.decode(segments.get(v - 1), StandardCharsets.UTF_8);
        // A path ending at the version leaves resource empty, which falls through to the Unknown
        // resource 404.
        String resource = v + 1 < segments.size() ? segments.get(v + 1) : "";
        String id = v + 2 < segments.size() ? URLDecoder.decode(segments.get(v + 2), StandardCharsets.UTF_8) : null;
        String method = req.getMethod().toUpperCase();
        // resourcePath, such as "Users/42", only labels events and the log line.
        String resourcePath = resource + (id == null ? "" : "/" + id);
        // For a request URL ending ".../scim/acme/v2/Users/42" the base is ".../scim/acme/v2", and
        // every meta.location is built on it.
        String base = StringUtils.substringBefore(req.getRequestURL().toString(), "/" + version.pathValue() + "/")
                + "/" + version.pathValue();

        // A tenant that cannot be resolved yields 404 with the given reason and, unlike later
        // failures, fires no event.
        Either<String, ScimServerSpi> maybeSpi = getScimServerSpi(tenantId);
        if (maybeSpi.isLeft()) {
            sendError(res, version, new ScimException(404, null, maybeSpi.getLeft()));
            return;
        }
        ScimServerSpi spi = maybeSpi.get();
        // Authorization is checked before any body is read, so an unauthorized body is never
        // parsed; the 401 carries a Bearer challenge and is recorded with no name.
        if (!spi.isAuthorized(req.getHeader("Authorization"))) {
            res.setHeader("WWW-Authenticate", "Bearer realm=\"SCIM\"");
            sendError(res, version, new ScimException(401, null, "Authorization failure"));
            ScimLib.fire(tenantId, method, resourcePath, null, 401, "Authorization failure");
            return;
        }

        JSONObject body = null;
        try {
            // Only POST, PUT and PATCH read a body; for GET and DELETE body stays null.
            if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
                String text = IOUtils.toString(req.getReader());
                // A blank body counts as an empty object; malformed JSON throws JSONException,
                // which the catch below turns into 400 invalidSyntax.
                body = new JSONObject(StringUtils.defaultIfBlank(text, "{}"));
            }
            JSONObject answer;
            int status = 200;
            // These two endpoints are answered without calling the spi and need GET; any other
            // method on them falls through to the Unknown resource 404.
            if (resource.equals("ServiceProviderConfig") && method.equals("GET")) {
                answer = serviceProviderConfig();
            } else if (resource.equals("ResourceTypes") && method.equals("GET")) {
                answer = listResponse(List.of(resourceType("User", "Users", "urn:ietf:params:scim:schemas:core:2.0:User"),
                        resourceType("Group", "Groups", "urn:ietf:params:scim:schemas:core:2.0:Group")), 1, 2);
            } else if (!resource.equals("Users") && !resource.equals("Groups")) {
                throw new ScimException(404, null, "Unknown resource " + resource);
            } else if (id == null && method.equals("GET")) {
                answer = list(spi, resource, req, base);
            } else if (id == null && method.equals("POST")) {
                answer = withLocation(spi.create(resource, body), base, resource);
                status = 201;
            } else if (id == null) {
                throw new ScimException(405, null, method + " needs a resource id");
            } else if (method.equals("GET")) {
                answer = withLocation(spi.get(resource, id), base, resource);
            } else if (method.equals("PUT")) {
                answer = withLocation(spi.replace(resource, id, body), base, resource);
            } else if (method.equals("PATCH")) {
                // PATCH is read, modify, replace: the fetched resource goes through
                // ScimPatch.apply and is then written back whole, so the patch takes effect only
                // through changes apply makes to that object.
                JSONObject current = spi.get(resource, id);
                ScimPatch.apply(current, body);
                answer = withLocation(spi.replace(resource, id, current), base, resource);
            } else if (method.equals("DELETE")) {
                // DELETE answers 204 with no body, since send writes only the status when answer
                // is null.
                spi.delete(resource, id);
                answer = null;
                status = 204;
            } else {
                throw new ScimException(405, null, method + " is not supported");
            }
            // Successful reads are not recorded; for DELETE the name comes from body, which is
            // null, so its event carries no name.
            if (!method.equals("GET")) {
                ScimLib.fire(tenantId, method, resourcePath, nameOf(answer != null ? answer : body), status, "OK");
            }
            send(res, version, status, answer);
        } catch (ScimException e) {
            ScimLib.fire(tenantId, method, resourcePath, nameOf(body), e.getStatus(), e.getMessage());
            sendError(res, version, e);
        } catch (JSONException | ClassCastException e) {
            ScimLib.fire(tenantId, method, resourcePath, nameOf(body), 400, e.getMessage());
            sendError(res, version, new ScimException(400, "invalidSyntax", e.getMessage()));
        } catch (RuntimeException e) {
            log.error("SCIM {} {} for tenant {} failed", method, resourcePath, tenantId, e);
            // String.valueOf records a null exception message as "null"; the stack trace goes only
            // to the log.
            ScimLib.fire(tenantId, method, resourcePath, nameOf(body), 500, String.valueOf(e.getMessage()));
            sendError(res, version, new ScimException(500, null, "Internal error: " + e.getMessage()));
        }
    }

    private JSONObject list(ScimServerSpi spi, String resource, HttpServletRequestFacade req, String base) {
        // Filtering runs over the full list the spi returns, before paging, so totalResults counts
        // all matches rather than the page.
        Predicate<JSONObject> filter = StringUtils.isBlank(req.getParameter("filter")) ? r -> true : ScimFilter.parse(req.getParameter("filter"));
        // startIndex is 1-based and raised to at least 1; count defaults to MAX_COUNT and is
        // clamped to 0..MAX_COUNT.
        int startIndex = Math.max(1, intParam(req, "startIndex", 1));
        int count = Math.min(MAX_COUNT, Math.max(0, intParam(req, "count", MAX_COUNT)));
        List<JSONObject> all = spi.list(resource).stream().filter(filter).collect(Collectors.toList());
        List<JSONObject> page = new ArrayList<>();
        // With 10 matches, startIndex=3 and count=2, i runs over 2 and 3, giving matches three and
        // four with totalResults 10 and itemsPerPage 2; a startIndex past the end or count=0 gives
        // an empty page.
        for (int i = startIndex - 1; i < all.size() && page.size() < count; i++) {
            // Location and projection are applied only to page entries, and they change the
            // objects the spi returned.
            page.add(project(withLocation(all.get(i), base, resource), req.getParameter("attributes"), req.getParameter("excludedAttributes")));
        }
        return listResponse(page, startIndex, all.size());
    }

    private static int intParam(HttpServletRequestFacade req, String name, int defaultValue) {
        try {
            // Blank or absent parameters give the default and spaces are trimmed; a non-number
            // such as "ten" for count becomes 400 invalidValue "Bad count".
            return StringUtils.isBlank(req.getParameter(name)) ? defaultValue : Integer.parseInt(req.getParameter(name).trim());
        } catch (NumberFormatException e) {
            throw new ScimException(400, "invalidValue", "Bad " + name);
        }
    }

    /**
     * Keeps only the requested top-level attributes (id, schemas and meta always stay), or drops
     * the excluded ones.
     */
    private static JSONObject project(JSONObject resource, String attributes, String excluded) {
        // attributes wins when both parameters are given, and excludedAttributes is then ignored.
        if (StringUtils.isNotBlank(attributes)) {
            List<String> keep = new ArrayList<>(List.of("id", "schemas", "meta"));
            for (String a : attributes.split(",")) {
                // Only the part before a dot is kept, so "name.givenName" keeps the whole name
                // object; lowercasing makes the match ignore case, so "USERNAME" keeps userName.
                keep.add(StringUtils.substringBefore(a.trim(), ".").toLowerCase());
            }
            resource.keySet().removeIf(k -> !keep.contains(k.toLowerCase()) && !keep.contains(k));
        } else if (StringUtils.isNotBlank(excluded)) {
            for (String a : excluded.split(",")) {
                // Each excluded name is resolved to the resource's actual key through
                // ScimPatch.keyOf before removal.
                resource.remove(ScimPatch.keyOf(resource, a.trim()));
            }
        }
        return resource;
    }

    private static JSONObject withLocation(JSONObject resource, String base, String resourceType) {
        // An existing meta object is kept and only its location set; a resource without id gets a
        // location ending in "/".
        JSONObject meta = resource.optJSONObject("meta");
        if (meta == null) {
            meta = new JSONObject();
            resource.put("meta", meta);
        }
        meta.put("location", base + "/" + resourceType + "/" + resource.optString("id"));
        return resource;
    }

    private static String nameOf(JSONObject resource) {
        if (resource == null) {
            return null;
        }
        // Users are named by userName and groups by displayName; a resource with neither gives
        // null.
        return resource.has("userName") ? resource.optString("userName") : resource.optString("displayName", null);
    }

    /**
     * total is the match count before paging and itemsPerPage the page length, so they differ
     * whenever the page holds fewer than all matches.
     */
    private static JSONObject listResponse(List<JSONObject> resources, int startIndex, int total) {
        JSONObject list = new JSONObject();
        list.put("schemas", new JSONArray().put(LIST_SCHEMA));
        list.put("totalResults", total);
        list.put("startIndex", startIndex);
        list.put("itemsPerPage", resources.size());
        list.put("Resources", new JSONArray(resources));
        return list;
    }

    private static JSONObject resourceType(String name, String endpoint, String schema) {
        return new JSONObject().put("schemas", new JSONArray().put("urn:ietf:params:scim:schemas:core:2.0:ResourceType"))
                .put("id", name).put("name", name).put("endpoint", "/" + endpoint).put("schema", schema);
    }

    /**
     * Advertises patch and filtering, with maxResults equal to MAX_COUNT, and lists both bearer
     * and basic schemes whatever the tenant's configured method; bulk, password change, sorting
     * and ETags are reported unsupported.
     */
    private static JSONObject serviceProviderConfig() {
        JSONObject supported = new JSONObject().put("supported", true);
        JSONObject unsupported = new JSONObject().put("supported", false);
        return new JSONObject()
                .put("schemas", new JSONArray().put("urn:ietf:params:scim:schemas:core:2.0:ServiceProviderConfig"))
                .put("patch", supported)
                .put("bulk", new JSONObject().put("supported", false).put("maxOperations", 0).put("maxPayloadSize", 0))
                .put("filter", new JSONObject().put("supported", true).put("maxResults", MAX_COUNT))
                .put("changePassword", unsupported)
                .put("sort", unsupported)
                .put("etag", unsupported)
                .put("authenticationSchemes", new JSONArray()
                        .put(new JSONObject().put("type", "oauthbearertoken").put("name", "OAuth Bearer Token").put("description", "Bearer token"))
                        .put(new JSONObject().put("type", "httpbasic").put("name", "HTTP Basic").put("description", "HTTP Basic")));
    }

    private static void send(HttpServletResponseFacade res, ScimVersion version, int status, JSONObject answer) throws IOException {
        res.setStatus(status);
        if (answer == null) {
            return;
        }
        // For SCIM 1.1 only the top-level schemas array is replaced by the 1.0 core schema;
        // schemas inside list entries stay as they are.
        if (version == ScimVersion.V1_1 && answer.has("schemas")) {
            answer.put("schemas", new JSONArray().put(V1_SCHEMA));
        }
        // SCIM 1.1 answers use plain application/json, 2.0 answers application/scim+json.
        res.setContentType(version == ScimVersion.V1_1 ? "application/json" : "application/scim+json");
        res.setCharacterEncoding("UTF-8");
        res.getWriter().write(answer.toString());
    }

    private static void sendError(HttpServletResponseFacade res, ScimVersion version, ScimException e) throws IOException {
        JSONObject error;
        // SCIM 1.1 errors are an Errors array with description and code; 2.0 errors use the Error
        // message schema with status as a string and scimType only when set.
        if (version == ScimVersion.V1_1) {
            error = new JSONObject().put("Errors", new JSONArray().put(new JSONObject()
                    .put("description", e.getMessage()).put("code", String.valueOf(e.getStatus()))));
        } else {
            error = new JSONObject().put("schemas", new JSONArray().put(ERROR_SCHEMA))
                    .put("status", String.valueOf(e.getStatus())).put("detail", e.getMessage());
            if (e.getScimType() != null) {
                error.put("scimType", e.getScimType());
            }
        }
        res.setStatus(e.getStatus());
        res.setContentType(version == ScimVersion.V1_1 ? "application/json" : "application/scim+json");
        res.setCharacterEncoding("UTF-8");
        res.getWriter().write(error.toString());
    }
}
